/*
 * Lists blocked users, one row per JSON object carrying "name", "id" and "profilePicture". Each
 * row shows the name and, when there is one, a thumbnail loaded with Glide. The unblock button
 * asks for confirmation and posts the unblock request; on success the entry is removed from
 * BlockedUserActivity's static list and adapter. Tapping the row opens that user's profile without
 * the favorite icon. The click handlers cast the context to BlockedUserActivity, so the adapter
 * must be created with one.
 */
package com.jaltalia.jaltalia.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltalia.jaltalia.BlockedUserActivity;
import com.jaltalia.jaltalia.R;
import com.jaltalia.jaltalia.UserProfileActivity;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.requests.UserRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUserAdapter  extends ArrayAdapter<JSONObject> {
    /**
     * The layout inflated for each row; getView uses this rather than the blocked_user_item id
     * passed to super.
     */
    int listViewItem;
    Context context;
    ArrayList<JSONObject> values;
    UserInformation info;
    public BlockedUserAdapter(Context context, int listViewItem, ArrayList<JSONObject> values, UserInformation info) {
        super(context, R.layout.blocked_user_item, values);
        this.listViewItem = listViewItem;
        this.context = context;
        this.values = values;
        this.info = info;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so every call inflates a fresh row and finds its views again.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView= inflater.inflate(listViewItem, parent, false);
        final TextView textView = (TextView) rowView.findViewById(R.id.block_user_name);
        final ImageView imageView = (ImageView) rowView.findViewById(R.id.block_user_image);
        Button button = (Button) rowView.findViewById(R.id.unblock_user);
        LinearLayout userBlock = (LinearLayout) rowView.findViewById(R.id.block_user_layout);
        JSONObject jo = values.get(position);
        String imageValue = "";
        int blockUserId = 0;
        try {
            textView.setText(jo.getString("name"));
            blockUserId = jo.getInt("id");
            // getString returns the value's text, so an empty object "{}" (2 characters) is
            // skipped, and anything longer is read as an object that may hold "thumbnail_url".
            if(jo.getString("profilePicture").length() > 2 ) {
                JSONObject image = jo.getJSONObject("profilePicture");
                if(image.has("thumbnail_url")){
                    imageValue = image.getString("thumbnail_url");
                }
            }
            // Without a thumbnail url, Glide is not called and the layout's own image stays.
            if(imageValue.length() > 0){
                Glide.with(context)
                        .load(imageValue)
                        .placeholder(R.drawable.nopicture)
                        .error(R.drawable.nopicround)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide, which then
                                // shows the error drawable.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                imageView.setImageDrawable(resource);
                                // Returning false also lets Glide deliver the resource to the
                                // target itself.
                                return false;
                            }
                        })
                        .into(imageView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The id is copied to a final local so the click listeners can capture it; it stays 0 if
        // parsing failed before "id" was read.
        final int finalBlockUserId = blockUserId;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.unblock_user))
                        .setMessage(Html.fromHtml(context.getString(R.string.are_you_sure)))
                        .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                ((BlockedUserActivity) context).hideKeyboard();
                            }
                        })
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                int userId = info.getUserId();
                                String token = info.getAccessToken();
                                // With own id 7 and blocked id 12, the url is api_url +
                                // "/users/7/unblocks/12?".
                                String response= new UserRequest(token).requestPost(context.getString(R.string.api_url) + "/users/"+ userId + "/unblocks/" + finalBlockUserId + "?");
                                if(response == "success" ){
                                    // position is the row index captured when this row was bound;
                                    // notifyDataSetChanged rebinds the rows so later taps use the
                                    // updated indices.
                                    BlockedUserActivity.arr.remove(position);
                                    BlockedUserActivity.adapter.notifyDataSetChanged();
                                    // Removing the last entry reveals the empty-list view.
                                    if(BlockedUserActivity.arr.size() == 0) {
                                        BlockedUserActivity.noUsers.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        });
        userBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keys match what UserProfileActivity reads as string extras. show_fav_icon
                // "false" hides both favorite icons, and the absent show_block_menu defaults to
                // false, so neither blocking nor chatting is offered.
                Map<String, String> values = new HashMap<>();
                values.put("user_id", String.valueOf(finalBlockUserId));
                values.put("show_fav_icon","false");
                ((BlockedUserActivity)context).startNewActivity(UserProfileActivity.class,true,values);
            }
        });
        return rowView;
    }
}

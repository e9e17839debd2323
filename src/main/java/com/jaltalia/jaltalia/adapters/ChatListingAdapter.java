/*
 * Renders a chat conversation list. Each JSONObject holds a "contact" object (name, id,
 * profile_thumbnail_url, quickblox_user_id) plus "unread_messages_count", "quickblox_dialog_id"
 * and "last_message". A row shows the name, the last message, the thumbnail and an unread badge.
 * Tapping it opens ChatStartActivity with the same extras keys that UserProfileActivity's chat
 * button uses. The click handler casts the context to ChatListingActivity.
 */
package com.jaltalia.jaltalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltalia.jaltalia.ChatListingActivity;
import com.jaltalia.jaltalia.ChatStartActivity;
import com.jaltalia.jaltalia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatListingAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Row layout actually inflated in getView; the id given to super is not used for rows.
     */
    int listViewItem;
    Context context;
    ArrayList<JSONObject> values;
    public ChatListingAdapter(Context context, int listViewItem, ArrayList<JSONObject> values) {
        super(context, R.layout.chat_listing_item, values);
        this.listViewItem = listViewItem;
        this.context = context;
        this.values = values;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so each call inflates a new row.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView= inflater.inflate(listViewItem, parent, false);
        TextView name = (TextView) rowView.findViewById(R.id.chat_user_name);
        TextView description = (TextView) rowView.findViewById(R.id.chat_user_desc);
        final ImageView imageView = (ImageView) rowView.findViewById(R.id.chat_user_image);
        TextView messageCount = (TextView) rowView.findViewById(R.id.chat_user_count);
        LinearLayout userChat = (LinearLayout) rowView.findViewById(R.id.chat_user_layout);
        JSONObject jo = values.get(position);
        // These defaults are what the click handler sends for any value not yet read when a
        // JSONException stops the block below.
        String imageValue = "";
        String userName = "";
        Integer userId = 0;
        String quickbloxId = "", quickbloxDialog="";
        try {
            // Reads run in order, so a failure stops everything after it. For example, a missing
            // "quickblox_dialog_id" leaves quickbloxId as "" and the name and message unset,
            // although userName and userId were already read.
            JSONObject contact = jo.getJSONObject("contact");
            int count = jo.getInt("unread_messages_count");
            imageValue = contact.getString("profile_thumbnail_url");
            userName = contact.getString("name");
            userId  =contact.getInt("id");
            quickbloxDialog = jo.getString("quickblox_dialog_id");
            quickbloxId =  contact.getString("quickblox_user_id");
            name.setText(userName);
            description.setText(jo.getString("last_message"));
            // An empty thumbnail url skips Glide and leaves the layout's default image.
            if(imageValue.length() > 0){
                Glide.with(context)
                        .load(imageValue)
                        .placeholder(R.drawable.nopicture)
                        .error(R.drawable.nopicround)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // False lets Glide apply its error drawable on failure.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                imageView.setImageDrawable(resource);
                                // Returning false also lets Glide set the resource on the target
                                // itself.
                                return false;
                            }
                        })
                        .into(imageView);
            }
            // A zero or negative count leaves the badge as the layout defines it.
            if(count > 0) {
                messageCount.setText(String.valueOf(count));
                messageCount.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Final copies are needed so the anonymous listener can capture the values parsed above.
        final String finalUserName = userName;
        final Integer finalUserId = userId;
        final String finalQuickbloxDialog = quickbloxDialog;
        final String finalQuickbloxId = quickbloxId;
        final String finalImageValue = imageValue;
        userChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("username", finalUserName);
                params.put("userid", String.valueOf(finalUserId));
                params.put("quickblox_id", finalQuickbloxId);
                params.put("quickblox_dialog", finalQuickbloxDialog);
                params.put("user_image", finalImageValue);
                ((ChatListingActivity) context).startNewActivity(ChatStartActivity.class, true, params);
            }
        });
        return rowView;
    }
}

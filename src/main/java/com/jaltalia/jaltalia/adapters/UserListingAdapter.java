/*
 * Builds grid cells for a list of JSON user records, each showing the display name and a thumbnail
 * loaded with Glide. Tapping the thumbnail opens the user's profile through the hosting
 * CommonActivity, which the context must be. The click passes the user id, a block-menu flag and
 * the isFav flag given at construction as string extras.
 */
package com.jaltalia.jaltalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltalia.jaltalia.CommonActivity;
import com.jaltalia.jaltalia.R;
import com.jaltalia.jaltalia.UserProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListingAdapter extends ArrayAdapter<JSONObject> {

    Context context;
    int gridViewItem;
    ArrayList<JSONObject> users;
    /**
     * isFav is fixed for each adapter and is forwarded as "true" or "false" with every profile
     * click.
     */
    boolean isFav;

    public UserListingAdapter(Context context, int item, ArrayList<JSONObject> vls, boolean isFav) {
        super(context, R.layout.blocked_user_item, vls);
        gridViewItem = item;
        this.context = context;
        this.users = vls;
        this.isFav = isFav;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(gridViewItem, parent, false);
        JSONObject jo = users.get(position);
        String imageurl = "";
        // These defaults survive a parse failure: a missing display_name leaves userName null,
        // which the TextView shows as empty, and userId stays 0, which the click handler then
        // sends as "0".
        String userName = null;
        int userId = 0;
        try {
            userName = jo.getString("display_name");
            userId = jo.getInt("id");
            // getString turns the profilePicture value into text, so an empty object gives "{}" of
            // length 2 and is skipped; only a longer value is parsed as an object, and a value
            // that is not an object throws here after the name and id are already set.
            if (jo.getString("profilePicture").length() > 2) {
                JSONObject image = jo.getJSONObject("profilePicture");
                if (image.has("thumbnail_url"))
                    imageurl = image.getString("thumbnail_url");
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        TextView name = (TextView) rowView.findViewById(R.id.fav_user_name);
        final ImageView image = (ImageView) rowView.findViewById(R.id.fav_user_image);
        final ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.img_progress);

        name.setText(userName);
        // With no thumbnail URL no load starts, so neither callback runs and the progress bar is
        // left as the layout declares it.
        if (imageurl.length() > 0) {
            Glide.with(context).load(imageurl)
                    .placeholder(R.drawable.nopicture)
                    .error(R.drawable.nopicround)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // important to return false so the error placeholder can be placed
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The progress bar is hidden on both success and failure, so it does
                            // not outlast the request.
                            progressBar.setVisibility(View.GONE);
                            image.setImageDrawable(resource);
                            return false;
                        }
                    })
                    .into(image);
        }

        final int finalUserId = userId;
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> values = new HashMap<>();
                values.put("user_id", String.valueOf(finalUserId));
                values.put("show_block_menu", "true");
                values.put("is_fav", isFav ? "true" : "false");
                ((CommonActivity) context).startNewActivity(UserProfileActivity.class, true, values);

            }
        });

        return rowView;
    }

}

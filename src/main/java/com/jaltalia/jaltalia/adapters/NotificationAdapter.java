/*
 * Turns each JSON notification in the list into a row that names the sender and, when the sender
 * has a profile picture, loads it into the row's image with Glide. The constructor keeps the
 * context, the row layout id and the backing list, and getView reads all three for each position
 * it is asked to draw.
 */
package com.jaltalia.jaltalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltalia.jaltalia.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends ArrayAdapter<JSONObject> {

    Context context;
    int listViewItem;
    ArrayList<JSONObject> values;

    /**
     * The layout passed to super is used only by ArrayAdapter's own getView; because getView is
     * overridden here, rows are built from the item id given as the second argument.
     */
    public NotificationAdapter(Context context, int item, ArrayList<JSONObject> vls) {
        super(context, R.layout.notification_item, vls);
        this.context = context;
        listViewItem = item;
        values = vls;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater
                .inflate(listViewItem, parent, false);
        // Entries are expected as {"sender":{"data":{"name":..., "profilePicture":{"url":...}}}};
        // a missing sender, data or name throws, the exception is only printed, and the row is
        // returned with its text unset.
        final JSONObject jo = values.get(position);


        final ImageView image = (ImageView) rowView.findViewById(R.id.notification_image);
        TextView notificationText = (TextView) rowView.findViewById(R.id.notification_message);

        try {
            JSONObject sender = jo.getJSONObject("sender").getJSONObject("data");
            notificationText.setText(context.getString(R.string.notification_text) + " " + sender.getString("name"));
            if (sender.has("profilePicture")) {
                String imageValue = sender.getJSONObject("profilePicture").getString("url");
                // Returning false from both callbacks lets Glide go on to apply the loaded
                // drawable or the error image to the target itself.
                Glide.with(context).load(imageValue)
                        .placeholder(R.drawable.nopicture)
                        .error(R.drawable.nopicround)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                image.setImageDrawable(resource);
                                return false;
                            }
                        })
                        .into(image);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return rowView;
    }
}

/*
 * Renders a chat conversation: each JSON message becomes a row that shows either text or an image
 * attachment, placed in one of two rows depending on whether the message is the user's own.
 * Whether a date header and the other party's avatar appear is decided by comparing each message
 * with the one just before it in the same list, so row content depends on list order. Clicks are
 * routed to the hosting ChatStartActivity, which the context must be, to hide its camera layout or
 * to open the tapped sender's profile.
 */
package com.jaltalia.jaltalia.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltalia.jaltalia.ChatStartActivity;
import com.jaltalia.jaltalia.R;
import com.jaltalia.jaltalia.UserProfileActivity;
import com.jaltalia.jaltalia.helpers.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserChatAdapter extends ArrayAdapter<JSONObject> {

    Context context;
    int listViewItem;
    ArrayList<JSONObject> values;

    /**
     * As in the other adapters, the layout id given to super is not used by the overridden
     * getView; rows come from item.
     */
    public UserChatAdapter(Context context, int item, ArrayList<JSONObject> vls) {
        super(context, R.layout.chat_item, vls);
        listViewItem = item;
        this.context = context;
        values = vls;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater
                .inflate(listViewItem, parent, false);
        final ImageView senderImage = (ImageView) rowView.findViewById(R.id.chat_sender_image);
        final ImageView senderAttachment = (ImageView) rowView.findViewById(R.id.chat_sender_attachment);
        TextView senderText = (TextView) rowView.findViewById(R.id.chat_sender_text);
        TableRow senderRow = (TableRow) rowView.findViewById(R.id.sender_row);
        TextView receiverText = (TextView) rowView.findViewById(R.id.chat_receiver_text);
        final ImageView receiverAttachment = (ImageView) rowView.findViewById(R.id.chat_receiver_attachment);
        TextView chatDate = (TextView) rowView.findViewById(R.id.chat_date_time);
        RelativeLayout dateContainer = (RelativeLayout) rowView.findViewById(R.id.date_container);
        TableRow receiverRow = (TableRow) rowView.findViewById(R.id.receiver_row);
        RelativeLayout imageLayout = (RelativeLayout) rowView.findViewById(R.id.sender_image_layout);
        final JSONObject jo = values.get(position);
        // showImage starts true and ends false only when the previous message has the same
        // my_message value and fewer than 180 sent_date units separate the two.
        Boolean showImage = true;
        // For position 0 this empty object has no keys, so both has checks below fail and the
        // first message takes the else branch: the date header is shown and showImage stays true.
        JSONObject previous = new JSONObject();
        String attachmentUrl = "";
        if (position > 0) {
            previous = values.get(position - 1);
        }
        try {
            // user_id is read first; if it is missing, the exception skips every remaining step in
            // the block and the row is returned without any of its rows made visible.
            final String userId = jo.getString("user_id");
            if (previous.has("my_message")) {
                showImage = !(previous.getBoolean("my_message") == jo.getBoolean("my_message"));
            }
            if (previous.has("sent_date")) {
                // Worked example: a previous sent_date of 1000 and a current one of 1100 give a
                // gap of 100, so no header; a current value of 1200 gives 200, which reaches 180,
                // so the header appears and the avatar is shown again even for consecutive
                // messages from the same side.
                long gap = jo.getLong("sent_date") - previous.getLong("sent_date");
                if (gap >= 180) {
                    chatDate.setText(AppHelper.convertToDate(jo.getLong("sent_date")));
                    // The date container is resized to wrap its content only when a header is due.
                    dateContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    showImage = true;
                }
            } else {
                chatDate.setText(AppHelper.convertToDate(jo.getLong("sent_date")));
                dateContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                showImage = true;
            }
            // A non-empty attachment string switches the row from text to an image; an absent key
            // leaves attachmentUrl empty.
            if(jo.has("attachment"))
                attachmentUrl = jo.getString("attachment");
            // The user's own messages go in the receiver row, and others go in the sender row.
            if (jo.getBoolean("my_message")) {
                receiverRow.setVisibility(View.VISIBLE);

                if (attachmentUrl.length() > 0) {
                    // The listener returns false in both callbacks, so Glide still applies the
                    // loaded drawable or the error image to the target.
                    Glide.with(context).load(attachmentUrl)
                            .placeholder(R.drawable.nopicture)
                            .error(R.drawable.nopicround)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    receiverAttachment.setImageDrawable(resource);
                                    return false;
                                }
                            })
                            .into(receiverAttachment);
                    receiverAttachment.setVisibility(View.VISIBLE);
                }else{
                    receiverText.setText(jo.getString("message"));
                    receiverText.setVisibility(View.VISIBLE);
                }

            } else {
                senderRow.setVisibility(View.VISIBLE);
                // user_image is read before anything is shown in the sender row, so a message from
                // the other side without it throws and leaves that row's text and image unset.
                String imageValue = jo.getString("user_image");
                if (attachmentUrl.length() > 0) {
                    Glide.with(context).load(attachmentUrl)
                            .placeholder(R.drawable.nopicture)
                            .error(R.drawable.nopicround)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    senderAttachment.setImageDrawable(resource);
                                    return false;
                                }
                            })
                            .into(senderAttachment);
                    senderAttachment.setVisibility(View.VISIBLE);
                }else{
                    senderText.setText(jo.getString("message"));
                    senderText.setVisibility(View.VISIBLE);
                }
                // The avatar, its black background and its click handler are set up only for a
                // message that starts a new run from the other side, whether by a change of author
                // or by a time gap.
                if (showImage) {
                    imageLayout.setBackgroundColor(Color.parseColor("#000000"));
                    senderImage.setVisibility(View.VISIBLE);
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
                                    senderImage.setImageDrawable(resource);
                                    return false;
                                }
                            })
                            .into(senderImage);
                    final String finalUserId = userId;
                    senderImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // This local map shadows the adapter's values list; it carries the
                            // extras for the profile screen.
                            Map<String, String> values = new HashMap<>();
                            values.put("user_id", finalUserId);
                            values.put("show_fav_icon", "true");

                            ((ChatStartActivity) context).startNewActivity(UserProfileActivity.class, true, values);
                        }
                    });
                }
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Every row, whatever its content or parse outcome, asks the activity to hide its camera
        // layout when tapped.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ChatStartActivity) context).hideCameraLayout();

            }
        });

        return rowView;
    }

}

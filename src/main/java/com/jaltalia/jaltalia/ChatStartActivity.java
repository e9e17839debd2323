/*
 * Shows one conversation and sends text or photos into it. onCreate sends a signed-out user back
 * to MainActivity, reads the other user's ids from the intent, loads the dialog's history and
 * registers a listener for later messages. Both paths feed addMessage, which turns each
 * QBChatMessage into the JSONObject row that the shared messages list and UserChatAdapter render.
 * Text from the box and the url of an uploaded photo both go out through send. The pictureIntent
 * flag is set before the picker or camera opens and cleared in onActivityResult, so onPause can
 * tell that pause apart. onDestroy removes the listener that onCreate added.
 */
package com.jaltalia.jaltalia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jaltalia.jaltalia.adapters.UserChatAdapter;
import com.jaltalia.jaltalia.database.UserDataSource;
import com.jaltalia.jaltalia.database.UserInformation;
import com.jaltalia.jaltalia.quickblox.Quickblox;
import com.quickblox.chat.QBChatDialog;
import com.quickblox.chat.QBChatMessage;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBMessageListener;
import com.quickblox.content.QBContent;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat with one user: the dialog's messages, a text box to send more, and a camera layout to
 * send a chosen or taken photo. All extras are strings.
 */
public class ChatStartActivity extends CommonActivity {
    /**
     * Request codes for the two photo sources. onActivityResult tests only PICK_PHOTO, so any
     * other request code that returns RESULT_OK with data takes the camera branch.
     */
    int PICK_PHOTO = 100;
    int CAMERA_REQUEST = 101;
    UserInformation info;
    String userName, userId, quickbloxId, dialogId, userImage;
    /**
     * Chat id of the signed-in user, set when the history arrives. It stays null until then, or
     * when no chat user is logged in, and while it is null addMessage marks no message as mine.
     */
    Integer myChatId;
    QBChatDialog dialog;
    QBMessageListener listener;
    /**
     * Backing list shared with the adapter: addMessage appends here and then notifies the adapter,
     * so rows appear in the order the messages arrive.
     */
    ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
    UserChatAdapter adapter;
    EditText messageText;
    RelativeLayout cameraLayout;
    ProgressBar progress;
    /**
     * True from the photo button click until onActivityResult runs.
     */
    boolean pictureIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_start);
        info = new UserDataSource(getApplicationContext()).getInfo();

        // A null or empty token means no one is signed in. Returning before any view or chat
        // object is set up leaves dialog null, which onDestroy checks for.
        if (info.getAccessToken() == null || info.getAccessToken().length() == 0) {
            startNewActivity(MainActivity.class, false, null);
            finish();
            return;
        }
        Intent intent = getIntent();
        // All five extras are read as strings. quickblox_id must hold an integer, because send
        // parses it.
        userName = intent.getStringExtra("username");
        userId = intent.getStringExtra("userid");
        quickbloxId = intent.getStringExtra("quickblox_id");
        dialogId = intent.getStringExtra("quickblox_dialog");
        userImage = intent.getStringExtra("user_image");

        ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.action_bar);
        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C22F6D")));
        bar.setDisplayHomeAsUpEnabled(true);
        setNavTitle(userName, "home");

        ListView list = (ListView) findViewById(R.id.chat_list);
        messageText = (EditText) findViewById(R.id.chat_message);
        cameraLayout = (RelativeLayout) findViewById(R.id.camera_layout);
        progress = (ProgressBar) findViewById(R.id.chat_start_progress);
        adapter = new UserChatAdapter(this, R.layout.chat_item, messages);
        list.setAdapter(adapter);

        // The chat login that CommonActivity started is posted to the main thread before the
        // answer below, so the logged-in chat user (this user) is known when it arrives.
        dialog = new QBChatDialog(dialogId);
        // Loads the dialog's history once. The chat user is read inside the callback, so myChatId
        // is taken when the answer arrives. The progress bar is hidden on success and on error
        // alike.
        dialog.getMessages(new QBEntityCallback<ArrayList<QBChatMessage>>() {
            @Override
            public void onSuccess(ArrayList<QBChatMessage> result, Bundle params) {
                QBUser me = QBChatService.getInstance().getUser();
                myChatId = me == null ? null : me.getId();
                for (QBChatMessage m : result) {
                    addMessage(m);
                }
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError(QBResponseException e) {
                progress.setVisibility(View.GONE);
            }
        });
        // Messages that arrive after the history take the same addMessage path, so they render
        // like history rows.
        listener = new QBMessageListener() {
            @Override
            public void processMessage(QBChatMessage message) {
                addMessage(message);
            }
        };
        dialog.addMessageListener(listener);
        Quickblox.getInstance(getApplicationContext(), info).markMessageAsRead(dialogId);

        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed, so "  hi " is sent as "hi". A blank or
                // whitespace-only box sends nothing and is left as it is.
                String text = messageText.getText().toString().trim();
                if (text.length() == 0) return;
                QBChatMessage message = new QBChatMessage();
                message.setBody(text);
                send(message);
                // The box is cleared even when sendMessage failed, because send catches that
                // exception itself.
                messageText.setText("");
            }
        });
        findViewById(R.id.chat_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraLayout.setVisibility(cameraLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.choose_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the picker starts, so the onPause that follows sees it.
                pictureIntent = true;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_PHOTO);
            }
        });
        findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureIntent = true;
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
            }
        });
    }

    private void addMessage(QBChatMessage m) {
        // Integer.equals returns false for a null myChatId, so every message counts as the other
        // user's until the chat user is known.
        boolean mine = m.getSenderId().equals(myChatId);
        JSONObject jo = new JSONObject();
        try {
            // A row of mine carries this user's backend id from the stored info; other rows carry
            // the userId extra. user_image is the other user's image on every row, mine or not.
            jo.put("user_id", mine ? String.valueOf(info.getUserId()) : userId);
            jo.put("my_message", mine);
            jo.put("sent_date", m.getDateSent());
            jo.put("message", m.getBody());
            jo.put("attachment", m.getAttachment());
            jo.put("user_image", userImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        messages.add(jo);
        adapter.notifyDataSetChanged();
    }

    private void send(QBChatMessage message) {
        // parseInt throws NumberFormatException when the extra is null or not a number, and send
        // does not catch that.
        message.setRecipientId(Integer.parseInt(quickbloxId));
        try {
            // The sent message comes back through the dialog's listener, which shows it.
            dialog.sendMessage(message);
        } catch (QBResponseException e) {
            e.printStackTrace();
        }
    }

    public void hideCameraLayout() {
        // Also called before an upload starts, so the photo choices close while the progress bar
        // shows.
        cameraLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for the picker or the camera does not count as sending the app to the background.
        if (pictureIntent) {
            getApp().touch(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dialog is null when onCreate returned early for a signed-out user, and then there is no
        // listener to remove.
        if (dialog != null) dialog.removeMessageListener(listener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before the result check, so a cancelled pick also ends the picture state.
        pictureIntent = false;
        // On a cancel or an empty result nothing is uploaded and the camera layout stays open.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        InputStream image;
        if (requestCode == PICK_PHOTO) {
            try {
                image = getContentResolver().openInputStream(data.getData());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // Without EXTRA_OUTPUT the camera returns a small bitmap under "data".
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // The bitmap is compressed to JPEG at quality 90 and wrapped in a stream, so both
            // branches give uploadFile the same kind of input.
            image = new ByteArrayInputStream(jpeg.toByteArray());
        }
        hideCameraLayout();
        progress.setVisibility(View.VISIBLE);
        // On success the uploaded file's url becomes an attachment-only message with no body. On
        // error only the progress bar is hidden and nothing is sent.
        QBContent.uploadFile(image, new QBEntityCallback<String>() {
            @Override
            public void onSuccess(String url, Bundle params) {
                progress.setVisibility(View.GONE);
                QBChatMessage message = new QBChatMessage();
                message.setAttachment(url);
                send(message);
            }

            @Override
            public void onError(QBResponseException e) {
                progress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up returns to the chat list and finishes this screen, and the item is still passed
            // on to the superclass.
            startNewActivity(ChatListingActivity.class, false, null);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

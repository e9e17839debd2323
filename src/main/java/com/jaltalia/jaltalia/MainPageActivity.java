/*
 * Supplies a shared bottom navigation bar for the main screens: it finds four nav buttons, shows
 * the notification count, and attaches click handlers that open favorites, meet, chat or settings
 * and finish the current screen. Screens 1 to 4 match those buttons in that order, and the button
 * for the current screen gets no handler.
 */
package com.jaltalia.jaltalia;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainPageActivity extends CommonActivity {

    public RelativeLayout favNav;
    public RelativeLayout meetNav;
    public RelativeLayout chatNav;
    public RelativeLayout settingNav;
    /**
     * Read only in onCreate, so a subclass must call setCurrentScreen before this onCreate runs;
     * the default 1 leaves the favorites button without a handler.
     */
    private int CURRENT_SCREEN = 1;
    private boolean SWIPE_RIGHT = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Navigation
        favNav = (RelativeLayout)findViewById(R.id.nav_fav_btn);
        meetNav = (RelativeLayout)findViewById(R.id.nav_meet_btn);
        chatNav = (RelativeLayout)findViewById(R.id.nav_chat_btn);
        settingNav = (RelativeLayout)findViewById(R.id.nav_setting_btn);

        TextView notification= (TextView)findViewById(R.id.notification_count);
        updateNotification(notification);
        // Each check leaves the current screen's button inert, so tapping it does not reopen the
        // same screen.
        if(CURRENT_SCREEN != 1){
            favNav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewActivity(FavoriteUsersActivity.class,false,null);
                    finish();
                }
            });
        }
        if(CURRENT_SCREEN != 2) {
            meetNav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Meet and chat pass SWIPE_RIGHT as the transition direction, while favorites
                    // always passes false and settings always true.
                    startNewActivity(MeetPageActivity.class, SWIPE_RIGHT, null);
                    finish();
                }
            });
        }
        if(CURRENT_SCREEN != 3) {
            chatNav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewActivity(ChatListingActivity.class, SWIPE_RIGHT, null);
                    finish();
                }
            });
        }
        if(CURRENT_SCREEN != 4) {
            settingNav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startNewActivity(SettingActivity.class,true,null);
                    finish();
                }
            });
        }
    }

    /**
     * For example setCurrentScreen(3, false) leaves the chat button inert and makes the meet
     * button open with false.
     */
    public void setCurrentScreen(int position,boolean swipe_right){
        this.CURRENT_SCREEN = position;
        this.SWIPE_RIGHT = swipe_right;
    }
}

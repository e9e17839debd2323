package com.jaltalia.jaltalia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shown instead of any screen when the device has no active network. It is not a CommonActivity,
 * whose network check would open it again.
 */
public class NoInternetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
    }
}

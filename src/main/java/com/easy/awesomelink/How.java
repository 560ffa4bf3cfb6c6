package com.easy.awesomelink;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Tells the user how to download a video with the app.
 */
public class How extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how);
    }
}

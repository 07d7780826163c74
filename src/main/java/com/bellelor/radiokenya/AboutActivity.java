package com.bellelor.radiokenya;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nodemtech.radiobrasil.R;

/**
 * Shows the app's name and what it does; opened from the main menu.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}

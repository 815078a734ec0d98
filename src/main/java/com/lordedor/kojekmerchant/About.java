/*
 * Shows a fixed screen whose shared header takes the SM4 string as its title and whose back button
 * only finishes the activity.
 */
package com.lordedor.kojekmerchant;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.CrashHandler;

/**
 * About screen opened from Home's side menu: the shared header and a text naming the app.
 */
public class About extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It is installed before setContentView, so a crash while inflating the layout already
        // goes to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.about_layout);
        RelativeLayout headerLayout = findViewById(R.id.inc_header);
        TextView titleTextView = headerLayout.findViewById(R.id.TVJudul);
        titleTextView.setText(getResources().getString(R.string.SM4));
        headerLayout.findViewById(R.id.BTBack).setOnClickListener(view -> finish());
    }
}

package com.norvotix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.rating.NpsFragment;

/**
 * Hosts the NPS survey (app.rating.NpsFragment); the survey sets the result (the mark) and
 * finishes this activity.
 */
public class NPSActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new NpsFragment(), "NpsFragment")
                    .commit();
        }
    }
}

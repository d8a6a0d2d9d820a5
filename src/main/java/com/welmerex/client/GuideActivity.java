package com.welmerex.client;

import android.support.v7.app.AppCompatActivity;

/**
 * The guide shown on first launch. The rest of the larger program is not in this repository.
 */
public class GuideActivity extends AppCompatActivity {
}

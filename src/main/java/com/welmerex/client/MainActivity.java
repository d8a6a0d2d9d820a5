package com.welmerex.client;

import android.support.v7.app.AppCompatActivity;

/**
 * The main screen. The rest of the larger program is not in this repository.
 */
public class MainActivity extends AppCompatActivity {
}

/*
 * Shows one web page filling the screen: newInstance packs the URL into an Intent under KEY_URL,
 * and onCreate reads that extra back and loads it into a WebView made in code as the whole content
 * view, so the activity must be started with such an Intent.
 */
package com.welmerex.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class WebViewActivity extends AppCompatActivity {

    private static final String KEY_URL = "url";

    public static Intent newInstance(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(KEY_URL));
    }
}

/*
 * Opens the web page whose address comes with the intent, in a screen whose toolbar shows only the
 * back arrow.
 */
package com.tortelix.dicall.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.tortelix.dicall.R;

/**
 * Shows the page named by the "intent_url" extra.
 */
public class WebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // Needs a layout that contains the shared toolbar; the arrow's close listener comes from
        // BaseSimpleActivity.
        toolbar_iv_left.setVisibility(View.VISIBLE);
        webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl(getIntent().getStringExtra("intent_url"));
    }
}

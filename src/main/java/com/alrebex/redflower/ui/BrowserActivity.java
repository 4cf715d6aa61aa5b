/*
 * Shows the page named by the intent in a WebView with JavaScript on, under a title bar whose back
 * button closes the screen. onCreate reads both extras before InitView, because InitView puts the
 * title into the bar, and loads the page only after the WebView is set up.
 */
package com.alrebex.redflower.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrebex.redflower.R;

/**
 * Shows one web page with a title bar. Extras: "url" (required) and "title" (optional).
 */
public class BrowserActivity extends BaseActivity implements View.OnClickListener {

    ImageView btnBack;
    TextView tvTitle;
    WebView webView;

    String title = null;
    String url = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // A missing title extra gives null, which the TextView shows as empty text.
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        InitView();

        // Called after InitView so JavaScript and the client are already in place for the first
        // page.
        webView.loadUrl(url);
    }

    private void InitView() {
        btnBack = (ImageView) findViewById(R.id.btnback);
        btnBack.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.tvtitle);
        tvTitle.setText(title);

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // With a WebViewClient set, links open in this WebView instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnback) {
            finish();
        }
    }
}

/*
 * Loads a page from the app's server into a WebView with JavaScript enabled. The title comes from
 * titleRid and the path from page. Subclasses override these two methods to reuse the screen.
 */
package com.meldarix.app.client.property.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.https.Urls;

/**
 * Shows the web page of the service that the "url" extra names, from the app's server.
 */
public class DriverActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setTitleBar(titleRid());
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // E.g. a "url" extra of "x" loads BASE_URL + "x.html". A missing extra makes the path
        // "null.html".
        webView.loadUrl(Urls.BASE_URL + page() + ".html");
    }

    protected int titleRid() {
        return R.string.activity_title_driver;
    }

    protected String page() {
        return getIntent().getStringExtra("url");
    }
}

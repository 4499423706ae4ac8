package com.Belvonex.main.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Belvonex.main.R;

/**
 * Shows a web page (payment, terms, FAQ, shop finder) inside the app. The page is given in the
 * static url before the screen starts.
 */
public class FNPaymentActivity extends BaseActivity {

    /**
     * Read only in onCreate, so it must be set before the screen starts; changing it later does
     * not reload the page.
     */
    public static String url;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        webView = (WebView) findViewById(R.id.webView);
        // Enabled before loadUrl, so the first page already runs its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links and redirects of the page stay in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    /**
     * Back goes to the previous page of the site, then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unlike the back key, this leaves at once, whatever pages are in the history.
     */
    public void onBackClick(View view) {
        finish();
    }
}

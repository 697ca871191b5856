/*
 * Loads the page named by the EXTRA_URL extra in a WebView with JavaScript on, and reports the
 * outcome through the activity result. The result starts as canceled. Only a navigation to a URL
 * ending in "contract_response" sets RESULT_OK and closes the screen, so leaving any other way
 * returns RESULT_CANCELED.
 */
package com.drasavel.storage.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.drasavel.storage.R;

public class EsignActivity extends AppCompatActivity {

    public static final int ESIGN_REQUEST_CODE = 43534;
    private static final String TAG = EsignActivity.class.getSimpleName();
    public static final String EXTRA_URL = "extra_url";

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, EsignActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.esign_activity);
        // The canceled default is set before anything loads, so pressing Back or a load failure
        // still returns a defined result.
        setResult(RESULT_CANCELED);
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            // The error and page-lifecycle overrides only call super and add no behavior.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url) && url.endsWith("contract_response")) {
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                    return true;
                }
                return false;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);

        // Without the extra, the WebView stays blank and the result stays canceled.
        if (getIntent().hasExtra(EXTRA_URL)) {
            webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        }
    }
}

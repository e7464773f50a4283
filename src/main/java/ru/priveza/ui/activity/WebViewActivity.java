/*
 * Activity hosting one WebView that loads the URL from its intent, with JavaScript on and a bridge
 * object exposed to the page. onCreate picks the enter animation and onPause, when finishing,
 * picks its mirror; both are keyed by the same flag. Returning from a purchase reloads the page.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.priveza.R;

/**
 * Shows a web page: extras "url" (loaded), "title" (window title) and "hor_transition" (slides in
 * from the right instead of from the bottom). The page can call JavaScriptSupport as "Android".
 */
public class WebViewActivity extends Activity {

    private WebView webView;
    /**
     * Read once in onCreate and reused in onPause, so the exit animation mirrors the entry.
     */
    private boolean horTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        horTransition = getIntent().getBooleanExtra("hor_transition", false);
        // Runs right as the activity starts, so it replaces the default opening animation.
        if (horTransition)
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        else
            overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
        setContentView(R.layout.web_view);

        String title = getIntent().getStringExtra("title");
        if (title != null)
            setTitle(title);

        webView = (WebView) findViewById(R.id.webview);
        // With a WebViewClient set, links the page follows load inside this view instead of in
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // Needed for the page's scripts to reach the bridge registered on the next line.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptSupport(webView), "Android");
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A purchase started by the page changes what the page shows.
        if (requestCode == JavaScriptSupport.PURCHASE_REQUEST)
            webView.reload();
    }

    @Override
    protected void onPause() {
        // Only when the activity is really closing; a pause for another screen keeps the normal
        // animation.
        if (isFinishing()) {
            if (horTransition)
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            else
                overridePendingTransition(R.anim.in_from_top, R.anim.out_to_bottom);
        }
        super.onPause();
    }
}

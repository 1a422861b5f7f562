/*
 * Shows the sign-in site in a WebView and learns the outcome through a JavaScript bridge named
 * ImmenseCapture. Each finished page records its host and gets a message listener that forwards
 * the page's own "plan" messages to plan(). plan() stores signedIn and checkedAt in the PREFS file
 * read by MainActivity, and finishes with RESULT_OK when the plan is active. Navigation to any
 * other host is refused.
 */
package xyz.alritia.capture;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Signs in on the website itself.
 */
public class SignInActivity extends Activity {

    /**
     * The preferences file name, shared with MainActivity.
     */
    static final String PREFS = "account";
    private WebView web;
    // Set on the UI thread, read on the bridge's worker thread.
    private volatile String host = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);

        web.addJavascriptInterface(new Object() {
            /**
             * Called by the injected message listener with the sign-in
             * result. Ignored unless the current page is on the sign-in
             * host, since the bridge is registered for every page load.
             */
            @JavascriptInterface
            public void plan(boolean active) {
                // Compares against the host of the last finished page; before any page finishes,
                // host is empty and every call is dropped.
                if (!host.equals("acme.example") && !host.equals("www.acme.example")) return;
                // An inactive result is stored too, with a fresh checkedAt, so MainActivity's gate
                // stays shut.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                        .putBoolean("signedIn", active)
                        .putLong("checkedAt", System.currentTimeMillis())
                        .apply();
                // Only an active plan closes the screen; finishing goes through runOnUiThread
                // because bridge calls arrive off the UI thread.
                if (active) runOnUiThread(() -> {
                    setResult(RESULT_OK);
                    finish();
                });
            }
        }, "ImmenseCapture");

        web.setWebViewClient(new WebViewClient() {
            // Keep navigation on the sign-in host; everything else is blocked.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                String next = request.getUrl().getHost();
                // Returning true cancels the load, and a URL with no host is refused as well.
                return next == null || (!next.equals("acme.example") && !next.equals("www.acme.example"));
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                String h = Uri.parse(url).getHost();
                // Set before the listener is injected, so the listener's calls are checked against
                // this page's host.
                host = h == null ? "" : h;
                // Inject a listener that forwards only "plan" messages posted by
                // the page itself to ImmenseCapture.
                v.evaluateJavascript(
                        "window.__icBridge||(window.__icBridge=1,addEventListener('message',"
                        + "function(e){if(e.source===window&&e.data&&e.data.source==='rmvbg-site'&&"
                        + "e.data.type==='plan')ImmenseCapture.plan(e.data.signedIn===true)}))", null);
            }
        });

        setContentView(web);
        // The first page to load; later pages may only stay on the same two hosts.
        web.loadUrl("https://acme.example/auth?redirect=/capture");
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the screen only when there is none.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}

/*
 * Stand-in for the sign-in site https://acme.example (not the app's code): it can't be reached
 * here, and Robolectric's WebView runs no page script. It plays the site's part for SignInActivity:
 * the page load finishes on the URL the WebView last loaded, and the page then posts its "plan"
 * answer, which the listener that SignInActivity injected forwards to the ImmenseCapture bridge.
 */
package xyz.alritia.capture.stubs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

public final class SignInSite {

    private SignInSite() { }

    /** The WebView that the sign-in screen shows. */
    public static WebView page(Activity signIn) {
        View content = ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) content;
    }

    /** Finishes the page load and posts the site's answer: whether the plan is active. */
    public static void answer(Activity signIn, boolean signedIn) throws Exception {
        WebView page = page(signIn);
        ShadowWebView web = shadowOf(page);
        web.getWebViewClient().onPageFinished(page, web.getLastLoadedUrl());
        String listener = web.getLastEvaluatedJavascript();
        // Without the injected listener the page's message reaches nobody.
        if (listener == null || !listener.contains("ImmenseCapture.plan")) return;
        Object bridge = web.getJavascriptInterface("ImmenseCapture");
        Method plan = bridge.getClass().getMethod("plan", boolean.class);
        plan.setAccessible(true);
        plan.invoke(bridge, signedIn);
    }
}

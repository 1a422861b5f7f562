/*
 * Checks the sign-in gate. MainActivity shows the header and the sign-in button until
 * SignInActivity records an active plan in shared preferences. SignInSite.answer plays the sign-in
 * page's reply inside the activity's WebView, and the tests read the signedIn and checkedAt keys
 * that the app writes. The WebView client lets the sign-in site's pages load and refuses the other
 * addresses tried here. A sign-in checked more than fourteen days ago shows the gate again at
 * launch.
 */
package xyz.alritia.capture;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import xyz.alritia.capture.stubs.SignInSite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.alritia.capture.Phone.*;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static SharedPreferences prefs() {
        // This is the same private preferences file that SignInActivity writes.
        return app().getSharedPreferences(SignInActivity.PREFS, Activity.MODE_PRIVATE);
    }

    @Test
    public void startShowsHeaderAndGate() {
        MainActivity main = launch();
        assertTrue(texts(main).containsAll(List.of(
                "Immense Capture", "Stays on your phone", "Sign in with Acme")));
        assertFalse(texts(main).contains("Signed in"));
        // The first image in the view tree is the logo.
        ImageView logo = views(main.getWindow().getDecorView(), ImageView.class, new ArrayList<>()).get(0);
        assertNotNull(logo.getDrawable());
    }

    @Test
    public void activePlanOpensTheApp() throws Exception {
        MainActivity main = launch();
        SignInActivity signIn = openSignIn(main);
        // The first page loaded is the sign-in address with the app's redirect path.
        assertEquals("https://acme.example/auth?redirect=/capture",
                shadowOf(SignInSite.page(signIn)).getLastLoadedUrl());
        // Taking the time before the answer shows that checkedAt is written during it.
        long before = System.currentTimeMillis();
        SignInSite.answer(signIn, true);

        assertTrue(prefs().getBoolean("signedIn", false));
        // checkedAt is what a later launch compares against the fourteen-day limit.
        assertTrue(prefs().getLong("checkedAt", 0) >= before);
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        returnTo(main, signIn);
        assertTrue(texts(main).contains("What will you capture today?"));
        assertTrue(texts(main).contains("Signed in"));
    }

    @Test
    public void inactivePlanKeepsTheGate() throws Exception {
        MainActivity main = launch();
        SignInActivity signIn = openSignIn(main);
        SignInSite.answer(signIn, false);

        // An inactive plan still writes signedIn as false, so the key exists.
        assertTrue(prefs().contains("signedIn"));
        assertFalse(prefs().getBoolean("signedIn", true));
        // The activity stays open on an inactive plan. Back then closes it with a result that
        // keeps the gate.
        assertFalse(signIn.isFinishing());
        signIn.onBackPressed();
        returnTo(main, signIn);
        assertTrue(texts(main).contains("Sign in with Acme"));
    }

    @Test
    public void otherHostsAreRefusedAndTheirAnswersDropped() throws Exception {
        SignInActivity signIn = openSignIn(launch());
        WebView web = SignInSite.page(signIn);
        // shouldOverrideUrlLoading returns false to allow a load. Another host and the data scheme
        // are both refused.
        assertFalse(navigates(web, "https://www.acme.example/plans"));
        assertTrue(navigates(web, "https://evil.example/auth"));
        assertTrue(navigates(web, "data:text/html,hi"));

        // Once the page is on another host, an answer from it writes nothing and leaves the
        // activity open.
        web.loadUrl("https://evil.example/");
        SignInSite.answer(signIn, true);
        assertFalse(prefs().contains("signedIn"));
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void backStepsThroughThePageHistoryFirst() {
        SignInActivity signIn = openSignIn(launch());
        WebView web = SignInSite.page(signIn);
        shadowOf(web).pushEntryToHistory("https://acme.example/auth?redirect=/capture");
        shadowOf(web).pushEntryToHistory("https://acme.example/plans");
        // The first back goes back one page in the history instead of closing the activity.
        signIn.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(signIn.isFinishing());
        // With no earlier page left, back finishes the activity.
        signIn.onBackPressed();
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signInOlderThanFourteenDaysShowsTheGate() throws Exception {
        signedIn();
        // Fifteen days in milliseconds, with 15L keeping the product in long arithmetic, puts
        // checkedAt past the fourteen-day limit for the next launch.
        prefs().edit().putLong("checkedAt", System.currentTimeMillis() - 15L * 24 * 3600 * 1000).commit();
        MainActivity main = launch();
        assertTrue(texts(main).contains("Sign in with Acme"));
        assertFalse(texts(main).contains("Signed in"));
    }

    /** Whether the page may go to url: the client refuses a load by answering true. */
    private static boolean navigates(WebView web, String url) {
        // The proxy answers only getUrl and returns null for every other method.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }
}

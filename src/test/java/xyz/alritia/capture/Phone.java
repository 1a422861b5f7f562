/*
 * What the phone and its user do around the app in tests: launch it with the media store
 * stand-in, sign in through the sign-in site stand-in, read and tap the screen, answer the
 * consent screen and deliver started service intents as the phone would.
 */
package xyz.alritia.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xyz.alritia.capture.stubs.MediaStoreProvider;
import xyz.alritia.capture.stubs.SignInSite;

import static org.robolectric.Shadows.shadowOf;

final class Phone {

    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static ServiceController<CaptureService> service;

    private Phone() { }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A fresh process: no capture running, an empty media store. */
    static MainActivity launch() {
        CaptureService.recording = CaptureService.paused = false;
        service = null;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        permission(main, true);
        return main;
    }

    /** Answers the permission dialog that the app opened last: Allow or Don't allow. */
    static void permission(MainActivity main, boolean allow) {
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        String[] names = r.intent.getStringArrayExtra(NAMES);
        if (allow) shadowOf(app()).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
    }

    /** Taps "Sign in with Acme" and opens the sign-in screen it asks for. */
    static SignInActivity openSignIn(MainActivity main) {
        tap(main, "Sign in with Acme");
        Intent i = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SignInActivity.class, i).setup().get();
    }

    /** Hands the finished screen's result back to the one that started it. */
    static void returnTo(MainActivity main, Activity done) {
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(r.intent, shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        idle(0);
    }

    static MainActivity signedIn() throws Exception {
        MainActivity main = launch();
        SignInActivity signIn = openSignIn(main);
        SignInSite.answer(signIn, true);
        returnTo(main, signIn);
        return main;
    }

    /** Answers the screen-capture consent that the app asked for last. */
    static void consent(MainActivity main, int result) {
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(r.intent, result, result == Activity.RESULT_OK ? new Intent() : null);
    }

    /** Delivers the started service intents to the service, starting it where it is not running. */
    static CaptureService deliver() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(CaptureService.class, i).create();
            }
            service.withIntent(i).startCommand(0, 1);
        }
        idle(0);
        return service == null ? null : service.get();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            out.add(t.getText().toString());
        }
        return out;
    }

    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }

    static TextView view(Activity a, String text) {
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (t.getText().toString().equals(text)) return t;
        }
        throw new AssertionError("no \"" + text + "\" on " + texts(a));
    }

    static void tap(Activity a, String text) {
        view(a, text).performClick();
        idle(0);
    }
}

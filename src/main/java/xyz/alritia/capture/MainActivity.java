/*
 * Builds the whole screen in code and rebuilds it from scratch on every state change. render()
 * makes a fresh scroll view with the header, then fills body with either the sign-in gate or the
 * tabbed app, depending on the sign-in flags in shared preferences. The tabbed app shows a record
 * pane, a delayed-screenshot pane or a library list, and the settings live in fields that outlast
 * each render. A capture first asks for the microphone permission when audio is wanted, then for
 * the system screen-capture consent, and then hands the granted result and settings to
 * CaptureService. The service's static recording and paused flags drive the record pane, and
 * ACTION_CHANGED broadcasts, onResume and sign-in results each trigger a re-render.
 */
package xyz.alritia.capture;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {

    /**
     * Broadcast action that makes this activity re-render; the receiver is registered as not
     * exported, so other apps cannot deliver it.
     */
    static final String ACTION_CHANGED = "xyz.alritia.capture.CHANGED";

    /**
     * Request codes for startActivityForResult; onActivityResult sends REQ_REC as "record" mode
     * and any other non-sign-in code as "shot".
     */
    private static final int REQ_SHOT = 1, REQ_REC = 2, REQ_SIGNIN = 3;
    // A cached sign-in is trusted this long before the user has to sign in again.
    private static final long FRESH = 14L * 24 * 60 * 60 * 1000;

    /**
     * Opened under SignInActivity.PREFS, so it sees the signedIn and checkedAt values that the
     * sign-in page writes.
     */
    private SharedPreferences prefs;
    /**
     * A new column is assigned on every render; views added to an older body are dropped along
     * with the old scroll view.
     */
    private LinearLayout body;        // gate or app, swapped in place
    /**
     * Holds "record", "shot" or "library"; app() shows the library for any value other than the
     * first two.
     */
    private String tab = "record";
    /**
     * Screenshot delay in seconds and recording height in pixels (720 or 1080), sent to the
     * service as the "delay" and "height" extras.
     */
    private int delay = 3, quality = 1080;
    /**
     * Also cleared when the microphone permission is denied, so later recordings in this activity
     * go without audio.
     */
    private boolean mic = true;

    /**
     * Delay choices for the screenshot chips; the default delay of 3 is among them, so one chip
     * starts selected.
     */
    private static final int[] DELAYS = {0, 3, 5, 10};

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must be set before render(), because signedIn() reads it.
        prefs = getSharedPreferences(SignInActivity.PREFS, MODE_PRIVATE);

        // The notification permission exists only from API 33; its answer comes back with code 9,
        // which onRequestPermissionsResult ignores.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9);

        // Re-render whenever a capture state change is broadcast.
        registerReceiver(changed, new IntentFilter(ACTION_CHANGED),
                Context.RECEIVER_NOT_EXPORTED);

        // onResume follows straight after and renders again, so on launch the screen is built
        // twice.
        render();
    }

    /**
     * Rendering on return picks up captures saved while away and any change to the service's
     * recording flags.
     */
    @Override
    protected void onResume() { super.onResume(); render(); }

    /**
     * Pairs with the registration in onCreate; unregistering a receiver that was never registered
     * throws.
     */
    @Override
    protected void onDestroy() { unregisterReceiver(changed); super.onDestroy(); }

    private final BroadcastReceiver changed = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { render(); }
    };

    /**
     * The gate opens only if the last report from the site said signed in and that report is
     * younger than FRESH. A report from 15 days ago is older than 14 days, so the gate shows
     * again. With no stored checkedAt, the default of 0 makes the age enormous, so the result is
     * false.
     */
    private boolean signedIn() {
        return prefs.getBoolean("signedIn", false)
                && System.currentTimeMillis() - prefs.getLong("checkedAt", 0) < FRESH;
    }

    // ── Layout ───────────────────────────────────────────────────────────────

    private void render() {
        // Every call builds a new view tree and replaces the content view, so no view survives
        // between renders and all state must sit in fields.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);

        LinearLayout root = Ui.col(this);
        int p = Ui.dp(this, 20f);
        root.setPadding(p, Ui.dp(this, 28f), p, p);
        scroll.addView(root);

        root.addView(header());

        // Must be assigned before gate() or app() runs, because both add their views into body.
        body = Ui.col(this);
        root.addView(body, Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 20f)));

        if (!signedIn()) gate(); else app();
        setContentView(scroll);
    }

    /**
     * Builds the logo and title row; the badge appears only while signedIn() holds, so it goes
     * away together with the gate.
     */
    private View header() {
        LinearLayout row = Ui.row(this);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        row.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 36f), Ui.dp(this, 36f)));

        LinearLayout titles = Ui.col(this);
        titles.setPadding(Ui.dp(this, 10f), 0, 0, 0);
        titles.addView(Ui.text(this, "Immense Capture", 18, Ui.TEXT, true));
        titles.addView(Ui.text(this, "Stays on your phone", 12, Ui.MUTED, false));
        // Zero width with weight 1 lets the titles fill the space between the logo and the badge.
        row.addView(titles, Ui.lp(0, WRAP_CONTENT, 1, 0));

        if (signedIn()) {
            TextView badge = Ui.text(this, "Signed in", 12, Ui.LIME, true);
            badge.setPadding(Ui.dp(this, 10f), Ui.dp(this, 6f), Ui.dp(this, 10f), Ui.dp(this, 6f));
            badge.setBackground(Ui.box(this, 0x1FC6F35B, 0x66C6F35B, 6));
            row.addView(badge);
        }
        return row;
    }

    // ── Gate (signed out) ────────────────────────────────────────────────────

    private void gate() {
        // Builds the signed-out card; its only action opens SignInActivity.
        LinearLayout card = card();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        card.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 64f), Ui.dp(this, 64f)));
        card.addView(Ui.text(this, "Record and screenshot your phone", 24, Ui.TEXT, true),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 18f)));
        card.addView(Ui.text(this,
                "Sign in with your free Acme account to start. Everything you"
                        + " capture is saved on this phone — nothing is uploaded.",
                15, Ui.MUTED, false), Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 8f)));

        TextView go = Ui.button(this, "Sign in with Acme", true);
        // The result returns to onActivityResult, which re-renders whatever the result code is, so
        // a completed sign-in swaps the gate for the app.
        go.setOnClickListener(v -> startActivityForResult(
                new Intent(this, SignInActivity.class), REQ_SIGNIN));
        card.addView(go, Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 22f)));

        body.addView(card);
    }

    // ── App (signed in) ──────────────────────────────────────────────────────

    private void app() {
        body.addView(Ui.text(this, "What will you capture today?", 26, Ui.TEXT, true));
        body.addView(tabs(), Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 16f)));

        // Any tab value other than "record" or "shot" falls through to the library pane.
        View pane = tab.equals("record") ? recordPane()
                : tab.equals("shot") ? shotPane() : libraryPane();
        body.addView(pane, Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 14f)));

        // The library pane already lists up to 60 captures, so the four-item Recent list appears
        // only on the other two tabs.
        if (!tab.equals("library")) {
            body.addView(Ui.text(this, "Recent", 16, Ui.TEXT, true),
                    Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 24f)));
            body.addView(list(4), Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 10f)));
        }
    }

    /**
     * Builds the segmented tab bar. A tap stores that tab's key in tab and re-renders, and the
     * current tab is drawn on lime with ink-coloured text.
     */
    private View tabs() {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 4f), Ui.dp(this, 4f), Ui.dp(this, 4f), Ui.dp(this, 4f));
        row.setBackground(Ui.box(this, Ui.PANEL, Ui.LINE, 8));

        // Each pair holds the key stored in tab and the label shown.
        String[][] defs = {{"record", "Record"}, {"shot", "Screenshot"}, {"library", "Library"}};
        for (String[] d : defs) {
            boolean on = tab.equals(d[0]);
            TextView t = Ui.text(this, d[1], 14, on ? Ui.INK : Ui.MUTED, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, Ui.dp(this, 10f), 0, Ui.dp(this, 10f));
            if (on) t.setBackground(Ui.box(this, Ui.LIME, 0, 6));
            // Each lambda captures its own d, so every tab sets its own key.
            t.setOnClickListener(v -> { tab = d[0]; render(); });
            row.addView(t, Ui.lp(0, WRAP_CONTENT, 1, 0));
        }
        return row;
    }

    /**
     * Builds the padded, outlined panel that holds every pane and the settings.
     */
    private LinearLayout card() {
        LinearLayout c = Ui.col(this);
        int p = Ui.dp(this, 18f);
        c.setPadding(p, p, p, p);
        c.setBackground(Ui.box(this, Ui.PANEL, Ui.LINE, 8));
        return c;
    }

    // ── Record ───────────────────────────────────────────────────────────────

    private View recordPane() {
        LinearLayout pane = Ui.col(this);
        LinearLayout card = card();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        // Read once, so the whole pane reflects a single snapshot of the service flag.
        boolean rec = CaptureService.recording;

        // The round record/stop button.
        FrameLayout btn = new FrameLayout(this);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(rec ? 0x33FF5A52 : 0x26C6F35B);
        btn.setBackground(ring);

        View dot = new View(this);
        GradientDrawable d = new GradientDrawable();
        // While recording, the dot becomes a 44dp red rounded square; otherwise it is an 88dp lime
        // circle inside the ring.
        d.setShape(rec ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
        d.setColor(rec ? Ui.RED : Ui.LIME);
        if (rec) d.setCornerRadius(Ui.dp(this, 8f));
        dot.setBackground(d);
        int s = rec ? Ui.dp(this, 44f) : Ui.dp(this, 88f);
        btn.addView(dot, new FrameLayout.LayoutParams(s, s, Gravity.CENTER));

        btn.setOnClickListener(v -> {
            // Checks the live flag rather than rec, so a tap after the service changed state, with
            // no re-render yet, still takes the right branch.
            if (CaptureService.recording) service("stop");
            else ask(REQ_REC);
        });
        card.addView(btn, new LinearLayout.LayoutParams(Ui.dp(this, 132f), Ui.dp(this, 132f)));

        TextView status = Ui.text(this,
                rec ? (CaptureService.paused ? "Paused" : "Recording…") : "Tap to record your screen",
                17, Ui.TEXT, true);
        status.setGravity(Gravity.CENTER);
        card.addView(status, Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0, Ui.dp(this, 14f)));

        TextView hint = Ui.text(this,
                rec ? "Stop here or from the notification."
                        : "3-second countdown, then switch to any app.",
                13, Ui.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        card.addView(hint, Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0, Ui.dp(this, 4f)));

        if (rec) {
            LinearLayout row = Ui.row(this);
            TextView pause = Ui.button(this, CaptureService.paused ? "Resume" : "Pause", false);
            // The click itself does not re-render. The delayed render rebuilds the label from
            // CaptureService.paused about 200 ms after the action is sent.
            pause.setOnClickListener(v -> { service("pause");
                v.postDelayed(this::render, 200); });
            TextView stop = Ui.button(this, "Stop & save", true);
            // This click does not re-render; the stopped state reaches the screen only through a
            // later render, such as a broadcast or onResume.
            stop.setOnClickListener(v -> service("stop"));
            row.addView(pause, Ui.lp(0, WRAP_CONTENT, 1, 0));
            LinearLayout.LayoutParams sp = Ui.lp(0, WRAP_CONTENT, 1, 0);
            sp.leftMargin = Ui.dp(this, 10f);
            row.addView(stop, sp);
            card.addView(row, Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 16f)));
        }
        pane.addView(card);

        // The microphone and quality settings are hidden while recording; they are only read when
        // the next capture starts.
        if (!rec) {
            LinearLayout settings = card();
            LinearLayout micRow = Ui.row(this);
            LinearLayout micText = Ui.col(this);
            micText.addView(Ui.text(this, "Microphone", 15, Ui.TEXT, true));
            micText.addView(Ui.text(this, "Talk over your recording", 12, Ui.MUTED, false));
            micRow.addView(micText, Ui.lp(0, WRAP_CONTENT, 1, 0));
            Switch sw = new Switch(this);
            sw.setChecked(mic);
            // Updates mic without re-rendering, because the switch already shows its new state.
            sw.setOnCheckedChangeListener((view, on) -> mic = on);
            micRow.addView(sw);
            settings.addView(micRow);

            settings.addView(divider(), Ui.lp(MATCH_PARENT, Ui.dp(this, 1f), 0, Ui.dp(this, 14f)));
            settings.addView(Ui.text(this, "Quality", 15, Ui.TEXT, true),
                    Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 14f)));
            // Picking a quality re-renders so the highlight moves; tapping 720p sets quality to
            // 720, which later goes out as the "height" extra.
            settings.addView(chips(new int[]{720, 1080}, quality, "p", v -> {
                quality = v; render();
            }), Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 10f)));

            pane.addView(settings, Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 12f)));
        }
        return pane;
    }

    // ── Screenshot ───────────────────────────────────────────────────────────

    private View shotPane() {
        LinearLayout card = card();
        card.addView(Ui.text(this, "Screenshot after a delay", 18, Ui.TEXT, true));
        card.addView(Ui.text(this,
                "Tap the button, then open the app you want. We capture it when"
                        + " the timer ends.", 13, Ui.MUTED, false),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 6f)));
        // Picking a delay stores it and re-renders; the value is sent to the service with the next
        // screenshot as the "delay" extra.
        card.addView(chips(DELAYS, delay, "s", v -> { delay = v; render(); }),
                Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 16f)));

        TextView take = Ui.button(this, "Take screenshot", true);
        // Asks for screen-capture consent with REQ_SHOT; the service starts in onActivityResult.
        take.setOnClickListener(v -> ask(REQ_SHOT));
        card.addView(take, Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 18f)));
        return card;
    }

    // ── Library ──────────────────────────────────────────────────────────────

    private View libraryPane() {
        LinearLayout l = Ui.col(this);
        l.addView(Ui.text(this,
                "Saved in Movies and Pictures › Immense Capture", 13, Ui.MUTED, false));
        // Shows up to 60 of the newest captures.
        l.addView(list(60), Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0, Ui.dp(this, 10f)));
        return l;
    }

    /** A row of equal-width option pills. */
    private View chips(final int[] values, final int selected, final String unit,
                       final Pick pick) {
        // The pills share the row equally through weight 1. Only a pill whose value equals
        // selected is highlighted, and if none matches, none is. Each label is the value followed
        // by unit, so 5 with "s" gives "5s".
        LinearLayout row = Ui.row(this);
        for (int i = 0; i < values.length; i++) {
            final int v = values[i];
            boolean on = v == selected;
            TextView c = Ui.text(this, v + unit, 14, on ? Ui.LIME : Ui.TEXT, true);
            c.setGravity(Gravity.CENTER);
            c.setPadding(0, Ui.dp(this, 9f), 0, Ui.dp(this, 9f));
            c.setBackground(Ui.box(this, on ? 0x1FC6F35B : Ui.BG,
                    on ? Ui.LIME : Ui.LINE, 6));
            c.setOnClickListener(x -> pick.on(v));
            LinearLayout.LayoutParams lp = Ui.lp(0, WRAP_CONTENT, 1, 0);
            // Adds a gap between pills but not before the first one.
            if (i > 0) lp.leftMargin = Ui.dp(this, 8f);
            row.addView(c, lp);
        }
        return row;
    }

    /**
     * Receives the value of the tapped chip.
     */
    private interface Pick { void on(int value); }

    /**
     * Its height comes from the caller's layout params, which give 1dp.
     */
    private View divider() {
        View d = new View(this);
        d.setBackgroundColor(Ui.LINE);
        return d;
    }

    /** Captures saved by this app, newest first. */
    private List<Item> recent(int limit) {
        // Queries videos, then images, whose relative path contains "Immense Capture", and merges
        // them. Each query is sorted only within its own collection, so the merged list is sorted
        // again: a video at 100 and images at 150 and 90 give 150, 100, 90.
        List<Item> out = new ArrayList<>();
        Uri[] collections = {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI };
        for (Uri uri : collections) {
            String[] cols = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_ADDED};
            try (Cursor c = getContentResolver().query(uri, cols,
                    MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
                    new String[]{"%Immense Capture%"},
                    MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
                // query can return null, so the loop checks c before reading rows.
                while (c != null && c.moveToNext()) {
                    Item it = new Item();
                    it.uri = ContentUris.withAppendedId(uri, c.getLong(0));
                    it.name = c.getString(1);
                    it.mime = c.getString(2);
                    it.date = c.getLong(3);
                    out.add(it);
                }
            } catch (Exception ignored) { }
        }
        out.sort((a, b) -> Long.compare(b.date, a.date));
        // With 7 results and a limit of 4, the first four (the newest) are returned as a view of
        // out.
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    /**
     * One capture row: its content URI, display name, MIME type and DATE_ADDED value.
     */
    private static final class Item { Uri uri; String name, mime; long date; }

    /**
     * Builds a placeholder panel when there are no captures; otherwise one row per capture with a
     * thumbnail, a label, a share action and a tap that opens the capture.
     */
    private View list(int limit) {
        LinearLayout l = Ui.col(this);
        List<Item> items = recent(limit);

        if (items.isEmpty()) {
            TextView empty = Ui.text(this,
                    "Your screenshots and recordings will show up here.", 14, Ui.MUTED, false);
            empty.setPadding(Ui.dp(this, 16f), Ui.dp(this, 20f),
                    Ui.dp(this, 16f), Ui.dp(this, 20f));
            empty.setBackground(Ui.box(this, Ui.PANEL, Ui.LINE, 8));
            l.addView(empty);
            return l;
        }

        for (Item it : items) {
            LinearLayout row = Ui.row(this);
            int p = Ui.dp(this, 10f);
            row.setPadding(p, p, p, p);
            row.setBackground(Ui.box(this, Ui.PANEL, Ui.LINE, 8));

            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackground(Ui.box(this, Ui.BG, 0, 6));
            thumb.setClipToOutline(true);
            try {
                // If loading fails, the thumbnail keeps only its rounded background.
                Bitmap bm = getContentResolver().loadThumbnail(it.uri, new Size(200, 200), null);
                thumb.setImageBitmap(bm);
            } catch (Exception ignored) { /* no thumbnail for this one */ }
            row.addView(thumb, new LinearLayout.LayoutParams(Ui.dp(this, 64f), Ui.dp(this, 64f)));

            LinearLayout t = Ui.col(this);
            t.setPadding(Ui.dp(this, 12f), 0, Ui.dp(this, 8f), 0);
            // A null MIME type counts as a screenshot.
            boolean video = it.mime != null && it.mime.startsWith("video");
            t.addView(Ui.text(this, video ? "Recording" : "Screenshot", 15, Ui.TEXT, true));
            t.addView(Ui.text(this, it.name, 12, Ui.MUTED, false));
            row.addView(t, Ui.lp(0, WRAP_CONTENT, 1, 0));

            TextView share = Ui.text(this, "Share", 13, Ui.LIME, true);
            share.setPadding(Ui.dp(this, 10f), Ui.dp(this, 8f),
                    Ui.dp(this, 10f), Ui.dp(this, 8f));
            share.setBackground(Ui.box(this, 0x1FC6F35B, 0, 6));
            // The chooser passes the content URI with a read grant, so the receiving app can open
            // the file.
            share.setOnClickListener(v -> startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType(it.mime)
                            .putExtra(Intent.EXTRA_STREAM, it.uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Share")));
            row.addView(share);

            row.setOnClickListener(v -> {
                try {
                    // Any failure here is swallowed, for example when no app can view this type.
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(it.uri, it.mime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (Exception ignored) { }
            });

            // getChildCount is 0 before the first row is added, so only the rows after it get the
            // 8dp top margin.
            l.addView(row, Ui.lp(MATCH_PARENT, WRAP_CONTENT, 0,
                    l.getChildCount() == 0 ? 0 : Ui.dp(this, 8f)));
        }
        return l;
    }

    // ── Capture flow ─────────────────────────────────────────────────────────

    private void ask(int request) {
        // A recording with mic on but no audio permission asks for that permission first with code
        // 10 and returns; onRequestPermissionsResult then calls ask again. Screenshots and
        // recordings with mic off go straight to the consent screen.
        if (request == REQ_REC && mic && checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10);
            return;
        }
        // Shows the system screen-capture consent; the answer returns to onActivityResult with the
        // same request code.
        startActivityForResult(
                getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(),
                request);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        // Record either way; without the mic they just lose audio.
        if (req == 10) {
            // A denial clears mic, so the second call to ask skips the permission check and
            // records without audio.
            if (results.length > 0 && results[0] != PackageManager.PERMISSION_GRANTED) mic = false;
            ask(REQ_REC);
        }
    }

    private void service(String action) {
        // Sends a bare action such as "stop" or "pause" to the already running service.
        startService(new Intent(this, CaptureService.class).setAction(action));
    }

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Every sign-in result re-renders; signedIn() then decides from prefs what to show,
        // whatever the result code.
        if (req == REQ_SIGNIN) { render(); return; }

        // If the consent was cancelled or came back without data, nothing starts.
        if (code != RESULT_OK || data == null) return;

        // Carries the consent result code and Intent, which a MediaProjection is obtained from,
        // together with the current mode, mic, delay and quality settings.
        Intent intent = new Intent(this, CaptureService.class)
                .putExtra("code", code)
                .putExtra("data", data)
                .putExtra("mode", req == REQ_REC ? "record" : "shot")
                .putExtra("mic", mic)
                .putExtra("delay", delay)
                .putExtra("height", quality);
        startForegroundService(intent);

        if (req == REQ_REC) {
            // Set here so the pane shows the recording state at once, before the service reports
            // back.
            CaptureService.recording = true;
            render();
        }
        // Moves the app to the background so the user can open whatever they want to capture.
        moveTaskToBack(true);
    }
}

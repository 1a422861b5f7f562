/*
 * Checks the Recent list on the Record tab and the Library tab that MainActivity fills from the
 * media store, along with sharing and opening an item. Captures go through the real consent and
 * service flow, so each listed row is a file that CaptureService published. labels() reads row
 * labels in screen order after a heading, and order and count are asserted through it.
 */
package xyz.alritia.capture;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.alritia.capture.Phone.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private static final String EMPTY = "Your screenshots and recordings will show up here.";
    private static final String LIBRARY = "Saved in Movies and Pictures › Immense Capture";

    /** Takes a screenshot with no delay from the Screenshot tab. */
    private static Uri screenshot(MainActivity main) {
        tap(main, "Screenshot");
        // With a 0-second delay, the idle in deliver runs shoot() and its frame listener, so the
        // image is saved before this returns.
        tap(main, "0s");
        tap(main, "Take screenshot");
        consent(main, Activity.RESULT_OK);
        deliver();
        return CaptureTest.saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /** The row labels listed after the given heading. */
    private static List<String> labels(MainActivity main, String heading) {
        List<String> texts = texts(main);
        List<String> out = new ArrayList<>();
        // Texts come in view-tree order. A missing heading makes indexOf return -1, and subList
        // then throws.
        for (String t : texts.subList(texts.indexOf(heading), texts.size())) {
            if (t.equals("Recording") || t.equals("Screenshot")) out.add(t);
        }
        return out;
    }

    @Test
    public void emptyListsSayWhereCapturesWillShow() throws Exception {
        MainActivity main = signedIn();
        assertTrue(texts(main).contains(EMPTY));
        tap(main, "Library");
        assertTrue(texts(main).contains(EMPTY));
    }

    @Test
    public void capturesAreListedNewestFirst() throws Exception {
        MainActivity main = signedIn();
        CaptureTest.recording(main);
        tap(main, "Stop & save");
        deliver();
        Thread.sleep(1100);  // the media store dates items in whole seconds
        for (int i = 0; i < 4; i++) screenshot(main);
        // This row sits outside the app's folders and must not appear in either list.
        ContentValues elsewhere = new ContentValues();
        elsewhere.put(MediaStore.MediaColumns.DISPLAY_NAME, "camera.png");
        elsewhere.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, elsewhere);

        tap(main, "Record");
        // Five captures exist, but Recent shows only the four newest, all of them screenshots.
        assertEquals(Collections.nCopies(4, "Screenshot"), labels(main, "Recent"));
        View row = (View) view(main, "Share").getParent();
        // The Share button's parent is the row, and its first image holds a thumbnail.
        assertNotNull(views(row, ImageView.class, new ArrayList<>()).get(0).getDrawable());

        tap(main, "Library");
        // The Library lists all five newest first. The recording comes last because it is dated at
        // least a second earlier.
        assertEquals(List.of("Screenshot", "Screenshot", "Screenshot", "Screenshot", "Recording"),
                labels(main, LIBRARY));
        assertFalse(texts(main).contains("camera.png"));
    }

    @Test
    public void shareSendsTheItemWithAReadGrant() throws Exception {
        MainActivity main = signedIn();
        Uri shot = screenshot(main);
        tap(main, "Share");
        // Share opens a chooser that wraps a send intent for the item.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(shot, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the media store item.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void tappingARowOpensTheItem() throws Exception {
        MainActivity main = signedIn();
        Uri shot = screenshot(main);
        // The Share button's parent is the whole row, which is clickable.
        View row = (View) view(main, "Share").getParent();
        row.performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(shot, open.getData());
        assertEquals("image/png", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(app()).clearNextStartedActivities();
        // With this check on, a start that no activity can handle is not recorded, so the second
        // click leaves nothing started.
        shadowOf(app()).checkActivities(true);  // no app can open it now
        row.performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}

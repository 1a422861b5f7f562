/*
 * Drives the capture flow in Robolectric from taps to saved files. A tap on MainActivity leads to
 * the mic permission dialog and the consent screen, and Phone.deliver hands each started intent to
 * CaptureService. Idling the main looper then runs the service's countdown and delay timers. The
 * tests read the service's private recorder and projection by reflection, check the shadow
 * MediaRecorder's state, and look at the rows in the media store. The static recording and paused
 * flags are shared with the service and reset by Phone.launch, so each test begins with
 * signedIn().
 */
package xyz.alritia.capture;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.alritia.capture.Phone.*;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /** Taps the round record button. */
    static void tapRecord(MainActivity main) {
        ((ViewGroup) view(main, "Tap to record your screen").getParent()).getChildAt(0).performClick();
        // Idling without advancing time runs only the work the click queued, which opens the next
        // dialog.
        idle(0);
    }

    /** Signed in, the mic off, records through the countdown. */
    static CaptureService recording(MainActivity main) {
        tapRecord(main);
        // The mic dialog opens only while the mic is not granted. Otherwise the next request is
        // the consent screen, which consent() answers directly.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(
                shadowOf(main).peekNextStartedActivityForResult().intent.getAction())) {
            permission(main, false);
        }
        consent(main, Activity.RESULT_OK);
        CaptureService service = deliver();
        // The service posts record() 3000 ms after it starts, so this advance is what starts the
        // recorder.
        idle(3000);
        return service;
    }

    static ShadowMediaRecorder recorder(CaptureService service) {
        // The recorder field is private, so reflection reaches it, and the shadow exposes its
        // state, sources and size.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "recorder"));
    }

    static Uri saved(Uri collection) {
        try (Cursor c = app().getContentResolver().query(collection, null, null, null, null)) {
            // The last row is taken as the newest insert. A null result means nothing is listed
            // yet, which is how tests show that no file exists before a timer ends.
            return c.moveToLast() ? Uri.withAppendedPath(collection, c.getString(c.getColumnIndex("_id"))) : null;
        }
    }

    static String name(Uri item) {
        try (Cursor c = app().getContentResolver().query(item, null, null, null, null)) {
            // The item is assumed to exist, since the first row is read without checking.
            c.moveToFirst();
            return c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
        }
    }

    @Test
    public void recordAsksForTheMicThenConsentAndRecordsWithoutAudioWhenDenied() throws Exception {
        MainActivity main = signedIn();
        // Choosing 720p makes the start intent carry height 720.
        tap(main, "720p");
        tapRecord(main);
        // The mic permission is requested before the consent screen.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // With the mic denied, the start intent carries mic false.
        permission(main, false);
        consent(main, Activity.RESULT_OK);
        Intent start = shadowOf(app()).peekNextStartedService();
        assertEquals("record", start.getStringExtra("mode"));
        assertFalse(start.getBooleanExtra("mic", true));
        assertEquals(720, start.getIntExtra("height", 0));

        CaptureService service = deliver();
        // At 2900 ms the countdown has not fired, so no recorder exists. The next 100 ms reaches
        // 3000 and record() runs.
        idle(2900);
        assertNull(ReflectionHelpers.getField(service, "recorder"));
        idle(100);
        ShadowMediaRecorder recorder = recorder(service);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The height passes through unchanged, while the width is derived from the screen's
        // aspect.
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        // A denied mic leaves the audio source unset, so it differs from MIC.
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertTrue(texts(main).containsAll(List.of("Recording…", "Pause", "Stop & save")));
    }

    @Test
    public void grantedMicRecordsAudio() throws Exception {
        MainActivity main = signedIn();
        // Granting the mic before the tap skips the permission dialog, so the consent request is
        // the next one to answer.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tapRecord(main);
        consent(main, Activity.RESULT_OK);
        assertTrue(shadowOf(app()).peekNextStartedService().getBooleanExtra("mic", false));
        CaptureService service = deliver();
        idle(3000);
        assertEquals(MediaRecorder.AudioSource.MIC, recorder(service).getAudioSource());
        // With no resolution chosen, the height arrives as 1080.
        assertEquals(1080, recorder(service).getVideoHeight());
    }

    @Test
    public void pauseAndResumeFromTheScreenAndTheNotification() throws Exception {
        MainActivity main = signedIn();
        recording(main);
        tap(main, "Pause");
        // The Pause button starts the service with the pause action. deliver reuses the same
        // service, because it has not stopped itself.
        deliver();
        assertTrue(CaptureService.paused);
        // Idling lets MainActivity receive the state broadcast and re-render before the screen is
        // read.
        idle(200);
        assertTrue(texts(main).containsAll(List.of("Paused", "Resume")));
        tap(main, "Resume");
        deliver();
        idle(200);
        assertFalse(CaptureService.paused);
        assertTrue(texts(main).containsAll(List.of("Recording…", "Pause")));

        // Id 1 is the service's notification, which changed() reposts on each toggle. Action 0 is
        // Pause or Resume and action 1 is Stop, and both exist only while recording.
        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Pause", n.actions[0].title.toString());
        // Sending the PendingIntent queues a service start with the pause action, which deliver
        // then runs.
        n.actions[0].actionIntent.send();
        deliver();
        assertTrue(CaptureService.paused);
        // The notification is fetched again because each toggle posts a new one.
        n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Resume", n.actions[0].title.toString());
    }

    @Test
    public void stopSavesTheRecording() throws Exception {
        MainActivity main = signedIn();
        CaptureService service = recording(main);
        // The video row is inserted at record start but is still pending, so the query finds
        // nothing until finish() publishes it.
        assertNull(saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        tap(main, "Stop & save");
        deliver();

        assertFalse(CaptureService.recording);
        // finish() both stops the service and removes the foreground notification.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        Uri video = saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertTrue(texts(main).contains("Tap to record your screen"));
        assertTrue(texts(main).containsAll(List.of("Recording", name(video))));
    }

    @Test
    public void notificationStopAndASystemStopEndTheRecording() throws Exception {
        MainActivity main = signedIn();
        CaptureService service = recording(main);
        // Action 1 is Stop, so this follows the same path as the stop action.
        shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1)
                .actions[1].actionIntent.send();
        deliver();
        assertFalse(CaptureService.recording);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // deliver builds a new service because the first one stopped itself.
        service = recording(main);
        ((MediaProjection) ReflectionHelpers.getField(service, "projection")).stop();
        // Stopping the projection runs its callback on the main handler, so this idle runs
        // finish().
        idle(0);
        assertFalse(CaptureService.recording);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Both recordings were published: one ended by Stop, one by the projection stop.
        assertEquals(2, app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
    }

    @Test
    public void delayedScreenshotIsSavedWhenTheTimerEnds() throws Exception {
        MainActivity main = signedIn();
        tap(main, "Screenshot");
        tap(main, "5s");
        tap(main, "Take screenshot");
        consent(main, Activity.RESULT_OK);
        assertEquals(5, shadowOf(app()).peekNextStartedService().getIntExtra("delay", 0));
        CaptureService service = deliver();
        // The 5-second delay is 5000 ms, so at 4900 ms nothing is saved. The next 100 ms runs
        // shoot(), and its frame listener saves the PNG.
        idle(4900);
        assertNull(saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        idle(100);

        Uri shot = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Bitmap png;
        try (InputStream in = app().getContentResolver().openInputStream(shot)) {
            png = BitmapFactory.decodeStream(in);
        }
        DisplayMetrics m = app().getResources().getDisplayMetrics();
        // The bitmap is cropped from the row-stride width back to the screen width, so the PNG
        // matches the display size.
        assertEquals(m.widthPixels, png.getWidth());
        assertEquals(m.heightPixels, png.getHeight());
        // The frame listener calls finish() after saving, so the service stops on its own.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(texts(main).containsAll(List.of("Screenshot", name(shot))));
    }

    @Test
    public void cancelledConsentStartsNothing() throws Exception {
        MainActivity main = signedIn();
        tap(main, "Screenshot");
        tap(main, "Take screenshot");
        consent(main, Activity.RESULT_CANCELED);
        // A cancelled consent queues no service start at all.
        assertNull(shadowOf(app()).getNextStartedService());
    }
}

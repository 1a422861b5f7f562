/*
 * Runs every capture in the foreground with a media projection notification. A start intent
 * carries the consent result ("code", "data") and the settings ("mode", "mic", "delay", "height").
 * Mode "record" waits the 3-second countdown, then records a virtual display of the projection
 * with MediaRecorder into a pending MediaStore video under Movies/Immense Capture; the bare actions
 * "pause" and "stop" toggle pause and save it. Mode "shot" waits "delay" seconds, reads one frame
 * through an ImageReader and saves it as a PNG under Pictures/Immense Capture. Each change of state
 * is broadcast as MainActivity.ACTION_CHANGED, and the static flags drive the record pane.
 */
package xyz.alritia.capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen or takes one delayed screenshot.
 */
public class CaptureService extends Service {

    /**
     * Read by MainActivity's record pane; recording is also set by MainActivity as soon as a
     * recording starts, before the countdown ends.
     */
    static volatile boolean recording, paused;

    private static final String CHANNEL = "capture";
    private static final int NOTIFICATION = 1;
    private static final String FOLDER = "Immense Capture";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaRecorder recorder;
    private ImageReader reader;
    private ParcelFileDescriptor file;
    private Uri video;

    @Override
    public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        String action = i == null ? null : i.getAction();
        if ("pause".equals(action)) pause();
        else if ("stop".equals(action)) finish();
        else if (i != null && i.hasExtra("data")) start(i);
        return START_NOT_STICKY;
    }

    private void start(Intent i) {
        // The foreground notification must be up before the projection is asked for.
        boolean record = "record".equals(i.getStringExtra("mode"));
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Capture", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION, notification(record ? "Recording starts in 3 seconds"
                : "Taking a screenshot"), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        projection = getSystemService(MediaProjectionManager.class).getMediaProjection(
                i.getIntExtra("code", 0), i.getParcelableExtra("data"));
        if (projection == null) { finish(); return; }
        // A projection stopped by the system ends the capture as "stop" does; the stop that
        // finish() itself makes finds the projection already cleared.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { if (projection != null) finish(); }
        }, handler);

        boolean mic = i.getBooleanExtra("mic", false);
        int height = i.getIntExtra("height", 1080);
        if (record) handler.postDelayed(() -> record(mic, height), 3000);
        else handler.postDelayed(this::shoot, i.getIntExtra("delay", 0) * 1000L);
    }

    private void record(boolean mic, int height) {
        DisplayMetrics m = screen();
        // As wide as the screen's aspect gives, rounded down to an even size for the encoder.
        int width = height * m.widthPixels / m.heightPixels / 2 * 2;
        try {
            video = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    item("mp4", "video/mp4", Environment.DIRECTORY_MOVIES));
            file = getContentResolver().openFileDescriptor(video, "w");
            recorder = new MediaRecorder();
            if (mic) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(file.getFileDescriptor());
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (mic) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(30);
            recorder.setVideoEncodingBitRate(height * width * 6);
            recorder.prepare();
            display = projection.createVirtualDisplay(FOLDER, width, height, m.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
        } catch (Exception e) {
            finish();
            return;
        }
        recording = true;
        paused = false;
        changed("Recording");
    }

    /** Pauses a running recording or resumes a paused one. */
    private void pause() {
        if (recorder == null) return;
        if (paused) recorder.resume(); else recorder.pause();
        paused = !paused;
        changed(paused ? "Paused" : "Recording");
    }

    private void shoot() {
        DisplayMetrics m = screen();
        int w = m.widthPixels, h = m.heightPixels;
        reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> {
            // Only the first frame is kept; the reader is closed once it is saved.
            if (reader == null) return;
            try (Image img = r.acquireNextImage()) {
                Image.Plane plane = img.getPlanes()[0];
                ByteBuffer buf = plane.getBuffer();
                Bitmap wide = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), h,
                        Bitmap.Config.ARGB_8888);
                wide.copyPixelsFromBuffer(buf);
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        item("png", "image/png", Environment.DIRECTORY_PICTURES));
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    Bitmap.createBitmap(wide, 0, 0, w, h).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                published(uri);
            } catch (Exception ignored) { /* nothing is saved */ }
            finish();
        }, handler);
        display = projection.createVirtualDisplay(FOLDER, w, h, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
    }

    /** The whole screen's size and density, system bars included. */
    private DisplayMetrics screen() {
        DisplayMetrics m = new DisplayMetrics();
        getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(m);
        return m;
    }

    /** A new pending MediaStore item under the given folder, named by the time. */
    private ContentValues item(String ext, String mime, String dir) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, FOLDER + " "
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + "." + ext);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/" + FOLDER);
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        return v;
    }

    /** Clears the pending flag, so the item shows in the gallery and the app's lists. */
    private void published(Uri uri) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(uri, v, null, null);
    }

    /**
     * Saves a recording, if any, releases everything and stops. Also reached from the
     * projection's onStop when the system stops it.
     */
    private void finish() {
        handler.removeCallbacksAndMessages(null);
        if (recorder != null) {
            try { recorder.stop(); } catch (RuntimeException ignored) { /* no frames came */ }
            recorder.release();
            recorder = null;
        }
        if (file != null) {
            try { file.close(); } catch (Exception ignored) { }
            file = null;
            published(video);
        }
        if (display != null) { display.release(); display = null; }
        if (reader != null) { reader.close(); reader = null; }
        MediaProjection p = projection;
        projection = null;
        if (p != null) p.stop();
        recording = false;
        paused = false;
        tell();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Shows the new state in the notification and tells the app. */
    private void changed(String state) {
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(state));
        tell();
    }

    /** Makes MainActivity re-render; only this app receives it. */
    private void tell() {
        sendBroadcast(new Intent(MainActivity.ACTION_CHANGED).setPackage(getPackageName()));
    }

    private Notification notification(String state) {
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(state)
                .setOngoing(true);
        if (recording) {
            b.addAction(new Notification.Action.Builder(null, paused ? "Resume" : "Pause",
                    action("pause")).build());
            b.addAction(new Notification.Action.Builder(null, "Stop", action("stop")).build());
        }
        return b.build();
    }

    private PendingIntent action(String action) {
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(this, CaptureService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE);
    }
}

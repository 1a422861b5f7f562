/*
 * Stand-in for the phone's screen-capture projection (not the app's code). A virtual display is
 * made through DisplayManager and its surface gets one plain painted frame where it can be drawn
 * on, as the mirrored screen would give. As on a phone at targetSdk 34, a display is refused until
 * a callback is registered; stop() tells that callback.
 */
package xyz.alritia.capture.stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private MediaProjection.Callback callback;

    @Implementation
    protected void registerCallback(MediaProjection.Callback c, Handler h) {
        callback = c;
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi,
            int flags, Surface surface, VirtualDisplay.Callback c, Handler h) {
        if (callback == null) {
            throw new IllegalStateException("Must register a callback before starting capture");
        }
        VirtualDisplay display = RuntimeEnvironment.getApplication()
                .getSystemService(DisplayManager.class)
                .createVirtualDisplay(name, width, height, dpi, surface, flags);
        if (surface != null && surface.isValid()) {
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawColor(Color.rgb(0x12, 0x15, 0x14));
            surface.unlockCanvasAndPost(canvas);
        }
        return display;
    }

    @Implementation
    protected void stop() {
        if (callback != null) callback.onStop();
    }
}

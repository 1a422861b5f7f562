/*
 * Stand-in for the phone's screen-capture service (not the app's code): Robolectric has no
 * MediaProjectionManager behind it. A consent that came back RESULT_OK gives a projection, played
 * by ShadowMediaProjection; any other result gives none, as on the phone.
 */
package xyz.alritia.capture.stubs;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null
                ? Shadow.newInstanceOf(MediaProjection.class) : null;
    }
}

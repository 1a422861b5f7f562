/*
 * Drives a signed-in main screen through its Record, Screenshot and Library tabs, checking each
 * tab's text and that choices made earlier (switch off, 720p, 10s) still show after leaving a tab
 * and returning. A chosen option is told by LIME text, an unchosen one by TEXT.
 */
package xyz.alritia.capture;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static xyz.alritia.capture.Phone.*;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void tabsShowTheirPanesAndSettingsKeepTheirChoice() throws Exception {
        MainActivity main = signedIn();
        assertTrue(texts(main).contains("Tap to record your screen"));
        assertTrue(texts(main).contains("Recent"));
        assertEquals(Ui.LIME, view(main, "1080p").getCurrentTextColor());

        // The first Switch under the decor view is turned off here and checked again at the end,
        // so that check only passes if returning to Record keeps its state.
        views(main.getWindow().getDecorView(), Switch.class, new ArrayList<>()).get(0).setChecked(false);
        tap(main, "720p");
        assertEquals(Ui.LIME, view(main, "720p").getCurrentTextColor());
        assertEquals(Ui.TEXT, view(main, "1080p").getCurrentTextColor());

        tap(main, "Screenshot");
        assertTrue(texts(main).contains("Screenshot after a delay"));
        assertTrue(texts(main).contains("Recent"));
        assertEquals(Ui.LIME, view(main, "3s").getCurrentTextColor());
        tap(main, "10s");
        assertEquals(Ui.LIME, view(main, "10s").getCurrentTextColor());
        assertEquals(Ui.TEXT, view(main, "3s").getCurrentTextColor());

        tap(main, "Library");
        assertTrue(texts(main).contains("Saved in Movies and Pictures › Immense Capture"));
        // Recent shows under Record and Screenshot but not under Library.
        assertFalse(texts(main).contains("Recent"));

        // After Library, Screenshot must still show 10s chosen rather than the default 3s.
        tap(main, "Screenshot");
        assertEquals(Ui.LIME, view(main, "10s").getCurrentTextColor());
        tap(main, "Record");
        assertFalse(views(main.getWindow().getDecorView(), Switch.class, new ArrayList<>()).get(0).isChecked());
        assertEquals(Ui.LIME, view(main, "720p").getCurrentTextColor());
    }
}

/*
 * Launches the game MIDlet through the Emulator helper and checks the two outcomes of the billing
 * check. Unpaid, the MIDlet is destroyed before any GameCanvas exists. Paid, a full-screen
 * GameCanvas becomes current and its game thread keeps painting frames. Before each test the
 * install is reset so the check runs again, and afterwards any started emulator is stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sincetimes.billing.midp.TrialOnLaunches;

/** Job 1, launch: the billing check comes first; behind it GameCanvas runs full screen. */
public class LaunchTest {
    private Emulator emulator;

    @Before
    public void freshInstall() throws Exception {
        // GameAppBase checks once per class load; each test launches as on a fresh phone.
        Emulator.freshInstall();
    }

    @After
    public void stop() {
        // Null when Emulator.start threw, since JUnit makes a new instance for each test.
        if (emulator != null) {
            emulator.stopGame();
        }
    }

    @Test
    public void unpaidEndsTheMidletBeforeAnyCanvas() {
        emulator = Emulator.start("GameAppBase");
        assertTrue("the MIDlet is destroyed", emulator.destroyed());
        assertNull(((GameAppBase) emulator.midlet()).gameCanvas);
        assertFalse(emulator.shown() instanceof GameCanvas);
    }

    @Test
    public void paidShowsGameCanvasFullScreenDrawingFrames() throws Exception {
        // Set before start, because the launch is where the check is made.
        TrialOnLaunches.setPaidForTest(true);
        emulator = Emulator.start("GameAppBase");
        assertFalse(emulator.destroyed());
        GameCanvas canvas = ((GameAppBase) emulator.midlet()).gameCanvas;
        assertNotNull(canvas);
        assertSame(canvas, emulator.current());
        assertSame(canvas, emulator.shown());
        assertTrue(emulator.fullScreen());
        assertEquals(220, canvas.getHeight());
        String version = emulator.midlet().getAppProperty("MIDlet-Version");
        assertNotNull("MIDlet-Version reaches getAppProperty", version);
        // Only the first three characters of MIDlet-Version are shown, so a version of 1.0.2 would
        // give "Ver 1.0".
        assertEquals("Ver " + version.substring(0, 3), GameCanvas.versionText);

        // Paints are counted over one real second from a synced point, so frames queued before the
        // count are left out.
        emulator.sync();
        int before = emulator.paints();
        Thread.sleep(1000);
        int frames = emulator.paints() - before;
        // A frame every 30 ms: about 33 in a second; a slow machine still draws several.
        assertTrue("frames drawn in 1 s: " + frames, frames >= 5);
        assertTrue(canvas.gameThread.isAlive());
        emulator.screenshot("launch");
    }
}

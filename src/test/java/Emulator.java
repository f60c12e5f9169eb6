import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.sincetimes.billing.midp.TrialOnLaunches;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator 2.0.4 inside the test JVM, with no window: the set-up of
 * org.microemu.app.Headless (default 176x220 device, screen drawn into an off-screen image),
 * started with "--rms memory --appclassloader system CLASS --propertiesjad target/game.jad" so
 * getAppProperty answers from the JAD the build writes. Keys go in through the display's
 * DisplayAccess, as the emulator's own input method sends them (queued on its event thread).
 * start may be called again in the same JVM: each start is a new emulator on the same device.
 */
public final class Emulator {
    // MicroEmulator builds its device once per JVM around the first context: one for all.
    private static final DisplayComponent screen = new NoUiDisplayComponent();
    private static final AtomicInteger paints = new AtomicInteger();
    private static final EmulatorContext context = new EmulatorContext() {
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay display = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return input; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    static {
        System.setProperty("java.awt.headless", "true");
        screen.addDisplayRepaintListener(image -> paints.incrementAndGet());
    }

    private final MIDlet midlet;

    private Emulator(String midletClass, String jad) {
        Common common = new Common(context);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory",
                "--appclassloader", "system", midletClass, "--propertiesjad", jad));
        common.initParams(args, new DeviceEntry("Default device", null,
                DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // The launcher remembers the MIDlet it started, even one that ended in startApp.
        MIDlet started = common.getLauncher().getCurrentMIDlet();
        if (started == null || !started.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MicroEmulator did not start " + midletClass
                    + ": its log above says why");
        }
        midlet = started;
        if (!destroyed()) {
            sync(); // setCurrent takes effect on the display's event thread
        }
    }

    /** Starts the MIDlet class with the properties of target/game.jad. */
    public static Emulator start(String midletClass) {
        File jad = new File("target/game.jad");
        if (!jad.isFile()) {
            throw new IllegalStateException(jad + " is missing: run the tests through Maven");
        }
        return new Emulator(midletClass, jad.getPath());
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** True once the MIDlet called notifyDestroyed or the emulator destroyed it. */
    public boolean destroyed() {
        try {
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(midlet) || MIDletBridge.getMIDletContext(midlet) == null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MIDlet's current displayable, null when none or when the MIDlet is gone. */
    public Displayable current() {
        return destroyed() ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** What the emulator shows now, whichever MIDlet (the game or the emulator's launcher). */
    public Displayable shown() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** True when the current displayable is in full screen mode. */
    public boolean fullScreen() {
        return display().isFullScreenMode();
    }

    private DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        return access.getDisplayAccess();
    }

    public void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Press and release, then wait until the event thread has handled both. */
    public void tap(int keyCode) {
        press(keyCode);
        release(keyCode);
        sync();
    }

    /** Waits until every event queued so far (keys, repaints) has been handled. */
    public void sync() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the emulator's event thread is stuck");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** How many times the emulator has painted its screen in this JVM so far. */
    public int paints() {
        return paints.get();
    }

    /**
     * The emulator's screen as last painted, or null before the first paint. The copy is taken on
     * the event thread, which paints, so it never holds half a frame.
     */
    public BufferedImage screen() {
        BufferedImage[] copy = new BufferedImage[1];
        Display.getDisplay(midlet).callSerially(() -> {
            J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
            if (image != null) {
                BufferedImage src = (BufferedImage) image.getImage();
                copy[0] = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy[0].getGraphics().drawImage(src, 0, 0, null);
            }
        });
        sync();
        return copy[0];
    }

    /** Writes the screen to target/screens/NAME.png and returns the file. */
    public File screenshot(String name) throws IOException {
        BufferedImage image = screen();
        if (image == null) {
            throw new IllegalStateException("nothing painted yet");
        }
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Destroys the MIDlet, as the emulator does when it closes one. */
    public void close() {
        try {
            if (!destroyed()) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The splash nulls this static; a phone loads the classes afresh on each launch. */
    private static final String SLOGAN = MenuScreen.slogan;

    /** GameAppBase checks the billing once per class load: each launch starts as on a fresh phone. */
    public static void freshInstall() throws Exception {
        Field checked = GameAppBase.class.getDeclaredField("isMasTrialStarted");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
    }

    /** Launches GameAppBase as on a fresh phone, the billing stand-in set paid by the test. */
    public static Emulator launchPaid() throws Exception {
        freshInstall();
        MenuScreen.slogan = SLOGAN;
        GameCanvas.currentSound = -1;
        TrialOnLaunches.setPaidForTest(true);
        return start("GameAppBase");
    }

    public GameCanvas canvas() {
        return ((GameAppBase) midlet()).gameCanvas;
    }

    /** Stops the game's frames, sets the stand-in back to unpaid and ends the MIDlet. */
    public void stopGame() {
        TrialOnLaunches.setPaidForTest(false);
        Thread frames = canvas() == null ? null : canvas().gameThread;
        if (canvas() != null) {
            canvas().pause();
        }
        close();
        try {
            if (frames != null) {
                frames.join(5000); // its last frame ends before the next launch
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }
}

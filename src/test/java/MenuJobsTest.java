/*
 * Drives the paid game's menus with emulated key taps and checks menu state fields, audio Player
 * states and screen pixels. Each test launches a paid emulator and takes its GameCanvas and
 * MenuScreen. Tests then wait on shared fields rather than on fixed sleeps: key waits until the
 * static MenuScreen.pendingCommand is back at 0, which render does once per frame, so each tap is
 * taken before the next one. choose walks the main-menu selection down to an entry and fires, and
 * playing counts only a STARTED player as sounding.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;


/** Jobs 2-6 and 17: splash, main menu, options, help, exit, suspend and resume. */
public class MenuJobsTest {
    private Emulator emulator;
    private GameCanvas canvas;
    private MenuScreen menu;

    @Before
    public void launch() throws Exception {
        emulator = Emulator.launchPaid();
        canvas = emulator.canvas();
        menu = canvas.menuView;
    }

    @After
    public void stop() {
        emulator.stopGame();
    }

    /** A key press the menu has acted on (render clears the pending command). */
    private void key(int code) throws InterruptedException {
        emulator.tap(code);
        // The wait ties each tap to one command taken by render, so the assertions that follow see
        // its effect.
        Emulator.waitFor("the menu to take key " + code, () -> MenuScreen.pendingCommand == 0);
    }

    private void toMainMenu() throws InterruptedException {
        Emulator.waitFor("the main menu", () -> menu.state == MenuScreen.STATE_MAIN_MENU);
    }

    private void choose(int entry) throws InterruptedException {
        toMainMenu();
        // Only moves down, relying on the wrap from the last entry to the first: from entry 3,
        // reaching entry 0 takes two downs, 3 to 4 and then 0.
        while (menu.selectedIndex != entry) {
            key(GameCanvas.KEY_DOWN);
        }
        // The fire tap is not waited on, so callers wait for the state the entry leads to.
        emulator.tap(GameCanvas.KEY_FIRE);
    }

    private static boolean playing(Player player) {
        return player != null && player.getState() == Player.STARTED;
    }

    private int helpPages() {
        // Six tip lines to a page, rounded up: with 40 lines, k is (40 + 5) / 6 = 7, and the
        // method returns 6.
        int k = (canvas.tipLines.length + 5) / 6;
        return k - 1; // the last page holds the rest, with the logo
    }

    @Test
    public void splashShowsLogoSecondLogoTitleThenMenuWithMusic() throws Exception {
        assertEquals(4, canvas.introLines.length);
        assertNotNull(menu.splashImage);
        assertNotNull("menu music loaded with the splash", canvas.menuMusic);
        // Holds each distinct splash state in the order seen, so a skipped or repeated state shows
        // in the final list.
        List<Integer> seen = new ArrayList<>();
        String[] shots = {"splash-logo", "splash-second-logo", "splash-title"};
        // Each splash state's screenshot is taken once its counter reaches these values; the name
        // is then set to null so it is taken only once.
        int[] shotAt = {15, 45, 90};
        long end = System.currentTimeMillis() + 10000;
        while (menu.state != MenuScreen.STATE_MAIN_MENU) {
            int state = menu.state;
            // A new entry is added only when the state changes, and at each change the menu music
            // must still be silent.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
                seen.add(state);
                assertFalse("no music before the menu", playing(canvas.menuMusic));
            }
            if (state < 3 && menu.counter >= shotAt[state] && shots[state] != null) {
                emulator.screenshot(shots[state]);
                shots[state] = null;
            }
            assertTrue("splash ends within 10 s", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertEquals("[0, 1, 2]", seen.toString());
        Emulator.waitFor("menu music", () -> playing(canvas.menuMusic));
        assertEquals(0, GameCanvas.currentSound);
        // Once the menu shows, the intro lines and the intro image are released.
        assertNull(canvas.introLines);
        assertNull(menu.introImage);
    }

    @Test
    public void mainMenuWrapsOverFiveEntriesAndShowsVersion() throws Exception {
        toMainMenu();
        int[] down = new int[6];
        for (int i = 0; i < 6; i++) {
            key(GameCanvas.KEY_DOWN);
            down[i] = menu.selectedIndex;
        }
        // Five entries, 0 to 4: six downs from entry 0 pass 4 and wrap to 0, then 1.
        assertArrayEquals(new int[]{1, 2, 3, 4, 0, 1}, down);
        // From entry 1, two ups go to 0 and then wrap to 4.
        key(GameCanvas.KEY_UP);
        key(GameCanvas.KEY_UP);
        assertEquals("up from the first entry wraps to the last", 4, menu.selectedIndex);
        key('2'); // the keypad's 2 is up too
        assertEquals(3, menu.selectedIndex);

        assertEquals("Ver 1.0", GameCanvas.versionText);
        Thread.sleep(100);
        emulator.screenshot("main-menu");
        BufferedImage screen = emulator.screen();
        int text = 0;
        // Counts pixels of the version text colour in the bottom-right box of the screen; more
        // than ten shows the text is drawn there.
        for (int x = 120; x < 176; x++) {
            for (int y = 205; y < 220; y++) {
                text += (screen.getRGB(x, y) & 0xffffff) == 0x3387ca ? 1 : 0;
            }
        }
        assertTrue("the version text is drawn at the bottom right", text > 10);
    }

    @Test
    public void optionsStoreVolumeAndRestartMenuMusic() throws Exception {
        choose(2);
        Emulator.waitFor("options", () -> menu.state == MenuScreen.STATE_OPTIONS);
        assertEquals("the bar starts at the volume", 80, menu.counter);
        Player before = canvas.menuMusic;
        // The bar moves by 10 per key: three rights from 80 would reach 110, but it stops at 100.
        key(GameCanvas.KEY_RIGHT);
        key(GameCanvas.KEY_RIGHT);
        key(GameCanvas.KEY_RIGHT);
        assertEquals("capped at 100", 100, menu.counter);
        emulator.screenshot("options");
        key(GameCanvas.KEY_FIRE);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu.state);
        assertEquals(100, canvas.volumeLevel);
        // Confirming closes the old menu player and opens a new one, which then plays.
        assertEquals(Player.CLOSED, before.getState());
        assertNotSame(before, canvas.menuMusic);
        assertTrue("menu music reopened and playing", playing(canvas.menuMusic));
    }

    @Test
    public void volumeStopsAtZeroRightSoftKeyDiscardsAndZeroIsSilent() throws Exception {
        choose(2);
        Emulator.waitFor("options", () -> menu.state == MenuScreen.STATE_OPTIONS);
        // Nine lefts of 10 from 80 would go below 0; the bar stays at 0.
        for (int i = 0; i < 9; i++) {
            key(GameCanvas.KEY_LEFT);
        }
        assertEquals("floored at 0", 0, menu.counter);
        // The right soft key leaves options without storing the bar, so the volume stays 80 and
        // the music goes on.
        key(GameCanvas.SOFT_KEY_RIGHT);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu.state);
        assertEquals("right soft key keeps the old volume", 80, canvas.volumeLevel);
        assertTrue(playing(canvas.menuMusic));

        choose(2);
        Emulator.waitFor("options", () -> menu.state == MenuScreen.STATE_OPTIONS);
        assertEquals(80, menu.counter);
        // Eight lefts reach exactly 0, and fire stores it.
        for (int i = 0; i < 8; i++) {
            key(GameCanvas.KEY_LEFT);
        }
        key(GameCanvas.KEY_FIRE);
        assertEquals(0, canvas.volumeLevel);
        assertNotNull("the menu track is loaded", canvas.menuMusic);
        assertFalse("but nothing plays at volume 0", playing(canvas.menuMusic));
    }

    @Test
    public void helpPagesOnToTheVersionLineAndBack() throws Exception {
        choose(3);
        Emulator.waitFor("help", () -> menu.state == MenuScreen.STATE_HELP_PAGES);
        assertEquals(0, menu.counter);
        Thread.sleep(100);
        emulator.screenshot("help");
        // The version heading's index gives its page at six lines a page: index 20 would be on
        // page 3.
        int version = java.util.Arrays.asList(canvas.tipLines).indexOf("游戏版本：");
        assertTrue("the version line is on a six-line page", version >= 0
                && version / 6 < helpPages() - 1);
        // Fire moves forward one page at a time until it reaches the page holding the version
        // line.
        while (menu.counter != version / 6) {
            key(GameCanvas.KEY_FIRE);
        }
        Thread.sleep(100);
        emulator.screenshot("help-version");
        key(GameCanvas.SOFT_KEY_RIGHT);
        assertEquals(MenuScreen.STATE_MAIN_MENU, menu.state);
    }

    @Test
    public void helpPagesWrapBothWays() throws Exception {
        choose(3);
        Emulator.waitFor("help", () -> menu.state == MenuScreen.STATE_HELP_PAGES);
        // helpPages gives 6, so page numbers run from 0 to 5 and up from page 0 wraps to 5.
        assertEquals(6, helpPages());
        key(GameCanvas.KEY_UP);
        assertEquals("up from the first page goes to the last", 5, menu.counter);
        Thread.sleep(100);
        emulator.screenshot("help-last");
        key(GameCanvas.KEY_DOWN);
        assertEquals("down from the last page goes to the first", 0, menu.counter);
        key(GameCanvas.KEY_DOWN);
        assertEquals(1, menu.counter);
    }

    @Test
    public void exitClosesAllThreePlayersAndEndsTheMidlet() throws Exception {
        toMainMenu();
        // Loads tracks 1 and 2 as well, so that all three players exist to be closed.
        canvas.controlSound((byte) 1, GameCanvas.SOUND_LOAD);
        canvas.controlSound((byte) 2, GameCanvas.SOUND_LOAD);
        Player[] players = {canvas.menuMusic, canvas.battleMusic, canvas.playingMusic};
        // Kept beforehand because exit clears canvas.gameThread.
        Thread frames = canvas.gameThread;
        choose(4);
        Emulator.waitFor("the MIDlet to end", emulator::destroyed);
        // The game thread ends the MIDlet, and MicroEmulator then starts its launcher on that
        // thread: the next launch must not race it.
        frames.join(5000);
        for (Player player : players) {
            assertEquals(Player.CLOSED, player.getState());
        }
        assertNull(canvas.menuMusic);
        assertNull(canvas.battleMusic);
        assertNull(canvas.playingMusic);
        assertNull("the game thread stops", canvas.gameThread);
    }

    @Test
    public void suspendStopsMenuMusicAndResumeRestartsIt() throws Exception {
        toMainMenu();
        Emulator.waitFor("menu music", () -> playing(canvas.menuMusic));
        // Calls the MIDlet's pause and start directly, the way the platform does when the app is
        // hidden and shown.
        MIDletAccess access = MIDletBridge.getMIDletAccess(emulator.midlet());
        access.pauseApp();
        assertNull("hidden: the menu track is closed", canvas.menuMusic);
        access.startApp();
        // Two syncs give the resumed canvas time to be shown again and to restart its track.
        emulator.sync();
        emulator.sync();
        assertSame(canvas, ((GameAppBase) emulator.midlet()).gameCanvas);
        assertSame(canvas, emulator.shown());
        assertTrue("shown again: the menu track plays", playing(canvas.menuMusic));
        key(GameCanvas.KEY_DOWN);
        assertEquals("the menu still takes keys", 1, menu.selectedIndex);
    }

    @Test
    public void suspendWhileWalkingComesBackPausedWithItsTrack() throws Exception {
        choose(0); // new game: the loading screen hands over to the game with its track
        // canvas.state 1 is the game; also waiting for its track makes sure the hand-over from the
        // loading screen is complete.
        Emulator.waitFor("the game", () -> canvas.state == 1 && playing(canvas.playingMusic));
        BattleScreen game = canvas.gameView;
        MIDletAccess access = MIDletBridge.getMIDletAccess(emulator.midlet());
        access.pauseApp();
        assertNull(canvas.playingMusic);
        access.startApp();
        assertTrue("off the walking state a resume plays on", playing(canvas.playingMusic));
        assertFalse(game.paused);

        // Frames are stopped first so that no frame runs between setting the walking state and the
        // pause, which would change the outcome.
        Thread frames = canvas.gameThread;
        canvas.pause(); // frames stop; the position below is walking
        frames.join(1000);
        emulator.sync();
        // State 0 is walking, which is the case that should come back paused.
        game.state = 0;
        access.pauseApp();
        assertNull(canvas.playingMusic);
        access.startApp();
        emulator.sync();
        assertTrue("the track last played restarts", playing(canvas.playingMusic));
        assertTrue("walking comes back paused", game.paused);
    }
}

/*
 * Exercises saving a game from the field menu into three record-store slots, named "rms" plus the
 * slot number, and loading it back from the main menu. Menu keys are tapped and waited on through
 * the static pending command. Game keys are instead held for 120 ms, because the game reads the
 * held key on each frame. savedGame writes a known game straight through saveGame, and record
 * reads a slot's raw bytes. The tests compare slot names, record bytes, and field values restored
 * by reflection over the INTS and FLAGS names.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


/**
 * Jobs 12 and 13: save from the field menu into the slots, load from the main menu. Each
 * Emulator.start opens a new in-memory record store ("--rms memory"): every test starts with
 * three empty slots, as on a fresh phone.
 */
public class SaveLoadTest {
    /**
     * GameCanvas int fields read and written by reflection; one test sets them to 27, 34, 41 and
     * on in steps of 7, so a value restored into the wrong field shows up.
     */
    private static final String[] INTS = {"exp", "expPerLevel", "strength", "intelligence", "agility",
            "constitution", "spirit", "maxHp", "hp", "maxMp", "mp", "attackPower", "defensePower",
            "magicAttack", "magicDefense", "accuracy", "dodge", "money", "innPrice"};
    /**
     * GameCanvas boolean fields set true before a save and expected true after the load.
     */
    private static final String[] FLAGS = {"whiteWingBeaten", "blackWingBeaten", "earthDragonBeaten",
            "windDragonBeaten", "fireDragonBeaten", "waterDragonBeaten", "gameOver"};
    private Emulator emulator;
    private GameCanvas canvas;
    private MenuScreen menu;
    private BattleScreen view;

    @Before
    public void launch() throws Exception {
        emulator = Emulator.launchPaid();
        canvas = emulator.canvas();
        menu = canvas.menuView;
        view = canvas.gameView;
        Emulator.waitFor("the main menu", () -> menu.state == MenuScreen.STATE_MAIN_MENU);
    }

    @After
    public void stop() {
        emulator.stopGame();
    }

    /** A key on a menu screen: acted on once, when render clears the pending command. */
    private void menuKey(int code) throws InterruptedException {
        emulator.tap(code);
        Emulator.waitFor("the menu to take key " + code, () -> MenuScreen.pendingCommand == 0);
    }

    /** A key in the game, held over a few 30 ms frames (the game reads the held key). */
    private void hold(int code) throws InterruptedException {
        emulator.press(code);
        // 120 ms spans about four frames at 30 ms, so the game sees the key as held.
        Thread.sleep(120);
        emulator.release(code);
        emulator.sync();
    }

    /** The screen once two more frames are painted (a state shows from its next frame on). */
    private void shot(String name) throws Exception {
        int painted = emulator.paints();
        // Two frames rather than one, because the first frame counted may have begun before the
        // state changed.
        Emulator.waitFor("two frames", () -> emulator.paints() >= painted + 2);
        emulator.screenshot(name);
    }

    private boolean walking() {
        // canvas.state 1 is the game and view.state 0 is walking.
        return canvas.state == 1 && view.state == 0;
    }

    /** Field menu (right soft key while walking), entry 1 (left key), fire: the save slots. */
    private void openSaveSlots() throws InterruptedException {
        // Opens the field menu only from walking; a caller already in it, as after a save, goes
        // straight to the wait.
        if (walking()) {
            hold(GameCanvas.SOFT_KEY_RIGHT);
        }
        Emulator.waitFor("the field menu", () -> view.state == 5);
        hold(GameCanvas.KEY_LEFT);
        hold(GameCanvas.KEY_FIRE);
        // Menu state 8 is the save slot list, which the menu screen draws with canvas.state back
        // at 0.
        Emulator.waitFor("the save slots", () -> canvas.state == 0 && menu.state == 8);
    }

    /** Main menu entry 1, then fire on the slot: the loading screen, then the game walking. */
    private void loadFromMainMenu(int slot) throws InterruptedException {
        Emulator.waitFor("the main menu", () -> canvas.state == 0 && menu.state == MenuScreen.STATE_MAIN_MENU);
        menuKey(GameCanvas.KEY_DOWN);
        menuKey(GameCanvas.KEY_FIRE);
        // Menu state 5 is the load slot list.
        assertEquals(5, menu.state);
        // Each down moves the selection one slot on from slot 0.
        for (int i = 0; i < slot; i++) {
            menuKey(GameCanvas.KEY_DOWN);
        }
        menuKey(GameCanvas.KEY_FIRE);
        Emulator.waitFor("the loaded game walking", this::walking);
    }

    /** A game saved by saveGame at the main menu, as the opening leaves it on a level. */
    private void savedGame(int slot, int level) {
        // Sets the story step, one owned id, the level and the place on it, then saves from the
        // main menu.
        canvas.initGame();
        canvas.storyStep = 2;
        canvas.ownedIds.addElement(new Integer(0));
        view.loadLevel((byte) level);
        view.levelId = (byte) level;
        view.sceneIndex = 2;
        view.playerX = 168;
        view.playerY = 104;
        view.scrollX = 90;
        view.scrollY = 4;
        canvas.saveGame((byte) slot);
    }

    private static byte[] record(int slot) throws Exception {
        // Opened without create: a slot that was never saved throws instead of reading as empty.
        RecordStore store = RecordStore.openRecordStore("rms" + slot, false);
        try {
            // Record 1 is the first record added to a store.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void saveToAnEmptySlotAtOnceAndTheSlotShowsTheMapName() throws Exception {
        menuKey(GameCanvas.KEY_FIRE); // new game, through the opening scenes
        // Fire skips through the opening scenes until walking, failing after 30 s.
        for (long end = System.currentTimeMillis() + 30000; !walking(); ) {
            assertTrue("the opening ends within 30 s", System.currentTimeMillis() < end);
            hold(GameCanvas.KEY_FIRE);
        }
        openSaveSlots();
        // new String[3] holds three nulls: every slot is empty.
        assertArrayEquals(new String[3], MenuScreen.slotNames);
        shot("save-slots-empty");
        // Fire on an empty slot saves without any prompt.
        menuKey(GameCanvas.KEY_FIRE);
        assertEquals("saved at once, back in the game's field menu", 1, canvas.state);
        assertEquals(5, view.state);
        assertEquals("青石村", view.levelName);
        assertEquals(view.levelName, menu.readSlotName((byte) 0));

        openSaveSlots();
        assertArrayEquals(new String[] {"青石村", null, null}, MenuScreen.slotNames);
        shot("save-slot-named");
        menuKey(GameCanvas.SOFT_KEY_RIGHT);
        assertEquals("the right soft key returns to the game", 1, canvas.state);
        assertEquals(5, view.state);
        hold(GameCanvas.SOFT_KEY_RIGHT);
        Emulator.waitFor("walking", this::walking);
    }

    @Test
    public void loadFromTheMainMenuGoesOnWhereSavedAndAnEmptySlotDoesNothing() throws Exception {
        savedGame(0, 0);
        menuKey(GameCanvas.KEY_DOWN);
        menuKey(GameCanvas.KEY_FIRE);
        assertEquals(5, menu.state);
        assertArrayEquals(new String[] {"青石村", null, null}, MenuScreen.slotNames);
        // Slot 1 is empty, so fire there must do nothing.
        menuKey(GameCanvas.KEY_DOWN);
        menuKey(GameCanvas.KEY_FIRE);
        Thread.sleep(100);
        assertEquals("an empty slot stays on the slots", 5, menu.state);
        assertEquals(0, canvas.state);
        shot("load-slots");

        // Leaves the view in a game-over position, so the load has to set it back.
        view.reset(); // the old game, as a game over leaves it for the menu
        view.state = 16;
        view.state2 = 13;
        menuKey(GameCanvas.KEY_UP);
        menuKey(GameCanvas.KEY_FIRE);
        assertEquals("loading", MenuScreen.STATE_LOADING, menu.state);
        // View state 1 with animFrame at 11 or more is the point where the map name shows, so it
        // can be checked against messageText.
        Emulator.waitFor("the map's name in", () -> canvas.state == 1 && view.state == 1 && view.animFrame >= 11);
        assertEquals("青石村", view.messageText);
        shot("load-name");
        Emulator.waitFor("walking", this::walking);
        assertEquals(0, view.levelId);
        assertEquals(168, view.playerX);
        assertEquals(104, view.playerY);
        assertEquals(90, view.scrollX);
        assertEquals(4, view.scrollY);
        hold(GameCanvas.KEY_DOWN);
        assertTrue("the game goes on: the player walks", view.playerY > 104);
    }

    @Test
    public void aRecordCutShortLoadsNothingAndItsSlotSavesAgain() throws Exception {
        // Writes rms1 by hand with only a name, so the slot list can read it but a full load runs
        // past the end of the record.
        RecordStore store = RecordStore.openRecordStore("rms1", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF writes a two-byte length followed by the name's bytes.
        new DataOutputStream(bytes).writeUTF("猎人小屋"); // the map's name and nothing more
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        menuKey(GameCanvas.KEY_DOWN);
        menuKey(GameCanvas.KEY_FIRE);
        assertArrayEquals(new String[] {null, "猎人小屋", null}, MenuScreen.slotNames);
        menuKey(GameCanvas.KEY_DOWN);
        menuKey(GameCanvas.KEY_FIRE);
        Thread.sleep(100);
        assertEquals("the load fails: the slots stay", 5, menu.state);
        assertEquals(0, canvas.state);

        savedGame(1, 0);
        assertEquals("the store was closed: the save replaces the record", "青石村", menu.readSlotName((byte) 1));
        store = RecordStore.openRecordStore("rms2", true);
        // The length bytes 0, 9 promise nine bytes but only one follows, so reading the name runs
        // short.
        store.addRecord(new byte[] {0, 9, 65}, 0, 3); // cut inside the name: the slot reads as empty
        store.closeRecordStore();
        assertNull(menu.readSlotName((byte) 2));
        savedGame(2, 0);
        assertEquals("青石村", menu.readSlotName((byte) 2));
        // The selection is still on slot 1, which has now been saved over, so fire loads it.
        menuKey(GameCanvas.KEY_FIRE);
        Emulator.waitFor("the loaded game walking", this::walking);
        assertEquals(0, view.levelId);
    }

    @Test
    public void savedValuesComeBackAfterAReturnToTheMenu() throws Exception {
        savedGame(0, 0);
        loadFromMainMenu(0);
        // Values start at 27 and rise by 7 for each name, so every field gets a different number.
        int value = 20;
        for (String name : INTS) {
            GameCanvas.class.getDeclaredField(name).setInt(canvas, value += 7);
        }
        for (String name : FLAGS) {
            GameCanvas.class.getDeclaredField(name).setBoolean(canvas, true);
        }
        // One more entry goes into each list, so the saved vectors hold more than the loaded game
        // had.
        canvas.level = 5;
        canvas.ownedIds.addElement(new Integer(1));
        canvas.learnedSkills.addElement(new Integer(12));
        canvas.potions.addElement(new short[] {5, 3});
        canvas.toolItems.addElement(new short[] {11, 1});
        canvas.toolItems.addElement(new short[] {12, 2});
        // The position at save time, compared after the load.
        int[] place = {view.playerX, view.playerY, view.scrollX, view.scrollY};
        openSaveSlots();
        menuKey(GameCanvas.KEY_DOWN);
        menuKey(GameCanvas.KEY_FIRE); // slot 1, empty: saved at once
        assertEquals(1, canvas.state);
        hold(GameCanvas.SOFT_KEY_RIGHT);
        Emulator.waitFor("walking", this::walking);
        hold(GameCanvas.SOFT_KEY_LEFT); // pause, then fire: back to the main menu
        hold(GameCanvas.KEY_FIRE);
        Emulator.waitFor("the main menu", () -> canvas.state == 0 && menu.state == MenuScreen.STATE_MAIN_MENU);
        canvas.initGame(); // other values in every saved field
        canvas.storyStep = 0;

        loadFromMainMenu(1);
        value = 20;
        for (String name : INTS) {
            assertEquals(name, value += 7, GameCanvas.class.getDeclaredField(name).getInt(canvas));
        }
        for (String name : FLAGS) {
            assertTrue(name, GameCanvas.class.getDeclaredField(name).getBoolean(canvas));
        }
        assertEquals(5, canvas.level);
        assertEquals("story step", 2, canvas.storyStep);
        assertEquals(2, view.sceneIndex);
        assertEquals(0, view.levelId);
        assertEquals("青石村", view.levelName);
        assertArrayEquals(place, new int[] {view.playerX, view.playerY, view.scrollX, view.scrollY});
        assertEquals("key items", Arrays.asList(0, 1), canvas.ownedIds);
        // Each list holds the entries present at save time followed by those added here.
        assertEquals("skills", Arrays.asList(8, 9, 12), canvas.learnedSkills);
        assertEquals("[[5, 3]]", pairs(canvas.potions));
        assertEquals("[[11, 1], [12, 2]]", pairs(canvas.toolItems));
        shot("load-after-menu");
    }

    private static String pairs(Vector list) {
        // Each pair is written with Arrays.toString, giving forms like [[5, 3]]; a Vector's own
        // toString would print array identities instead.
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(Arrays.toString((short[]) list.elementAt(i)));
        }
        return text.append("]").toString();
    }

    @Test
    public void aUsedSlotAsksFirstFireOverwritesRightSoftKeyBacksOut() throws Exception {
        // Slot 1 holds a level 3 game and slot 0 a level 0 game, so the slot list shows two
        // different map names.
        savedGame(1, 3);
        savedGame(0, 0);
        loadFromMainMenu(0);
        hold(GameCanvas.KEY_DOWN); // walk a little: the overwrite saves the new place
        openSaveSlots();
        assertArrayEquals(new String[] {"青石村", "猎人小屋", null}, MenuScreen.slotNames);
        // Raw bytes kept so the test can show that backing out of the prompt writes nothing.
        byte[] before = record(1);
        menuKey(GameCanvas.KEY_DOWN);
        menuKey(GameCanvas.KEY_FIRE);
        // Menu state 10 is the overwrite prompt, still drawn by the menu screen.
        assertEquals("the overwrite prompt", 10, menu.state);
        assertEquals(0, canvas.state);
        shot("save-overwrite-prompt");
        menuKey(GameCanvas.SOFT_KEY_RIGHT);
        assertEquals("back to the slots", 8, menu.state);
        // The selection stays on slot 1, so the next fire asks again.
        assertEquals(1, menu.selectedIndex);
        assertArrayEquals("nothing written", before, record(1));

        menuKey(GameCanvas.KEY_FIRE);
        assertEquals(10, menu.state);
        menuKey(GameCanvas.KEY_FIRE);
        assertEquals("overwritten, back in the game", 1, canvas.state);
        assertEquals("青石村", menu.readSlotName((byte) 1));
        // The record now holds the current level 0 game in place of the level 3 save.
        assertFalse(Arrays.equals(before, record(1)));
        // Slot 2 stays empty through both saves.
        assertNull(menu.readSlotName((byte) 2));
    }
}

/*
 * Plays the field part of the game with the game thread running. Each test launches a fresh paid
 * game, presses keys through the emulator and waits on state fields of GameCanvas and its
 * BattleScreen. Most tests skip the opening by pointing a teleport record at the wanted map and
 * walking through the door of map 1. They then set money, HP, MP and items directly and check
 * states, purses and screenshots after each key. Every test stops the game afterwards, so the next
 * launch starts clean.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


/** Jobs 7-11 and 15: new game, walk, signs and people, shop, field menu, pause. */
public class FieldJobsTest {
    private static final int UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN, LEFT = GameCanvas.KEY_LEFT,
            RIGHT = GameCanvas.KEY_RIGHT, FIRE = GameCanvas.KEY_FIRE, SOFT_L = GameCanvas.SOFT_KEY_LEFT,
            SOFT_R = GameCanvas.SOFT_KEY_RIGHT;
    private static final short GROUND = 1 << 11; // tile 1 without the wall bit
    /**
     * A new emulator for each test, unlike the single one BattleTest keeps for its class.
     */
    private Emulator emulator;
    private GameCanvas canvas;
    private BattleScreen field;

    @Before
    public void launch() throws Exception {
        emulator = Emulator.launchPaid();
        canvas = emulator.canvas();
        field = canvas.gameView;
    }

    @After
    public void stop() {
        emulator.stopGame();
    }

    /** Holds a key over about that many 30 ms frames, or until done holds. */
    private void hold(int key, int frames, BooleanSupplier done) throws InterruptedException {
        // Sleeps for the frames, then waits for done before releasing, so a slow game still sees
        // the key down.
        emulator.press(key);
        Thread.sleep(frames * 30 + 40);
        Emulator.waitFor("key " + key + " to act", done);
        emulator.release(key);
        // sync and the 60 ms pause let the release be handled before the next key goes in.
        emulator.sync();
        Thread.sleep(60);
    }

    private void hold(int key, int frames) throws InterruptedException {
        // Holds for about one frame with no extra condition.
        hold(key, frames, () -> true);
    }

    private void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            hold(key, 1);
        }
    }

    private void shot(String name) throws Exception {
        // 200 ms lets the game repaint after the last key before the screen is saved.
        Thread.sleep(200);
        emulator.screenshot(name);
    }

    /** Main menu entry 0 up to the title card, loaded and fading in. */
    private void toTitleCard() throws InterruptedException {
        Emulator.waitFor("the splash", () -> canvas.menuView.counter > 0);
        canvas.menuView.state = MenuScreen.STATE_INTRO; // the splash is MenuJobsTest's
        // Moves the intro counter on so the menu reaches its main state by itself, as the wait
        // below expects.
        canvas.menuView.counter = 99;
        Emulator.waitFor("the main menu", () -> canvas.menuView.state == MenuScreen.STATE_MAIN_MENU);
        emulator.tap(FIRE);
        // animFrame above 0 shows the card has begun to fade in.
        Emulator.waitFor("the title card", () -> canvas.state == 1 && field.state == 14 && field.animFrame > 0);
    }

    private void toVillage() throws InterruptedException {
        // Map 0, arriving at 240, 216, the spot later tests start from.
        toLevel(0, 240, 216, 136, 118);
    }

    /**
     * From the title card, set up as after the opening (story step 2, key 0) on map 1 above its
     * south door, its record pointed at the given map, place and camera; walking down loads it.
     */
    private void toLevel(int level, int x, int y, int camX, int camY) throws InterruptedException {
        toTitleCard();
        // Map, x, y, camera x and camera y, copied over teleports from index 2, the record map 1's
        // south door uses.
        short[] door = {(short) level, (short) x, (short) y, (short) camX, (short) camY};
        System.arraycopy(door, 0, BattleScreen.teleports, 2, 5);
        canvas.storyStep = 2;
        // Key 0 is owned after the opening, so doors that need it open.
        canvas.ownedIds.addElement(Integer.valueOf(0));
        field.sceneIndex = 2;
        field.sceneActive = false;
        // Just above the south door, so three frames of walking down reach it.
        place(96, 308);
        field.state = 0;
        hold(DOWN, 3);
        // A map change passes through the menu's loading screen, so this waits for state 1 with
        // the new level and walking.
        Emulator.waitFor("map " + level, () -> canvas.state == 1 && field.levelId == level && field.state == 0);
    }

    private void place(int x, int y) {
        field.playerX = x;
        field.playerY = y;
        // Puts the player 76 px from the screen's left and 98 from its top, clamped inside the
        // map: x 200 gives scrollX 124 when the map is wide enough.
        field.scrollX = Math.max(0, Math.min(x - 76, field.mapPixelWidth - 176));
        field.scrollY = Math.max(0, Math.min(y - 98, field.mapPixelHeight - 220));
        field.dirty = true;
    }

    /** Stands below the person or sign in the cell at x, y, facing it, and presses fire. */
    private void talkTo(int x, int y) throws InterruptedException {
        // One 24 px cell below, so up turns to face the cell and fire talks.
        place(x, y + 24);
        press(UP, FIRE);
    }

    /** Money, HP and MP (HP and MP 50 at most on level 1). */
    private void set(int money, int hp, int mp) {
        canvas.money = money;
        canvas.hp = hp;
        canvas.mp = mp;
    }

    private String purse() {
        // One string, so a single assertion compares all three values.
        return canvas.money + " " + canvas.hp + " " + canvas.mp;
    }

    private void assertMessage(String text) {
        // State 9 is the message box.
        assertEquals(9, field.state);
        assertEquals(text, field.messageText);
    }

    private void assertAt(int x, int y) {
        assertEquals("x", x, field.playerX);
        assertEquals("y", y, field.playerY);
    }

    @Test
    public void newGamePlaysTheOpeningScenesThenTheFirstMap() throws Exception {
        toTitleCard();
        Emulator.waitFor("the title in full", () -> field.animFrame >= 15);
        shot("newgame-title");
        press(FIRE);
        // Fire leaves the title card for the scripted scenes, state 15.
        assertEquals(15, field.state);
        boolean talked = false;
        // Loops until walking on the map, and fails after 60 s.
        for (long end = System.currentTimeMillis() + 60000; !(canvas.state == 1 && field.state == 0); ) {
            assertTrue("the opening ends within 60 s", System.currentTimeMillis() < end);
            // Front state 3 marks a dialogue on screen. It is saved once.
            if (!talked && field.state == 15 && field.stageScript.getFrontState(0) == 3) {
                shot("newgame-dialogue");
                talked = true;
            }
            if (field.state == 15 || field.state == 9) {
                press(FIRE); // pages the dialogue; the closing message takes any key
            }
            Thread.sleep(20);
        }
        assertTrue(talked);
        assertEquals("scenes 0 and 1 played; map 0, story step 2, key 0",
                "2 0 青石村 2 [0]", field.sceneIndex + " " + field.levelId + " " + field.levelName + " " + canvas.storyStep + " " + canvas.ownedIds);
        int x = field.playerX;
        hold(LEFT, 2);
        assertTrue("the player walks", field.playerX < x);
        shot("newgame-field");
    }

    @Test
    public void walkMovesFourPixelsAStepWithTheCameraAndTeleports() throws Exception {
        toVillage(); // itself a teleport, from map 1
        place(200, 240);
        // Five frames left from 200 must move in whole 4 px steps.
        hold(LEFT, 5);
        int dx = 200 - field.playerX;
        assertTrue("4 px steps: " + dx, dx > 0 && dx % 4 == 0);
        assertEquals(2, canvas.facing);
        // The camera keeps the player 76 px from the screen's left edge.
        assertEquals("the camera follows", field.playerX - 76, field.scrollX);
        shot("walk");

        place(264, 216); // left of the east door, open with key 0
        // The condition is checked while the key is held, catching the loading screen the map
        // change shows.
        hold(RIGHT, 1, () -> canvas.menuView.state == MenuScreen.STATE_LOADING && canvas.state == 0);
        shot("walk-loading");
        Emulator.waitFor("the map's name", () -> canvas.state == 1 && field.state == 1);
        assertEquals("1 山谷入口", field.levelId + " " + field.levelName);
        assertEquals("the banner shows the name", field.levelName, field.messageText);
        assertAt(96, 288); // the record's place, two cells inside map 1's south door
        assertEquals("camera", "16,140", field.scrollX + "," + field.scrollY);
        shot("walk-map-name");
        Emulator.waitFor("walking on map 1", () -> field.state == 0);
        // The banner text is cleared once walking resumes.
        assertNull(field.messageText);
    }

    @Test
    public void wallsAndMapEdgesStopThePlayerAndTheCameraAndClosedDoorsPushBack() throws Exception {
        toVillage();
        int[][] walks = { // from x, y, key, frames, wall stop x, y; camera x, y there; opened cell row, col
                {200, 96, RIGHT, 20, 268, 96, 136, 0, 4, 12}, {96, 252, DOWN, 25, 96, 336, 20, 164, 15, 4},
                {100, 240, LEFT, 25, 24, 240, 0, 142, 10, 0}, {120, 120, UP, 30, 120, 16, 44, 0, 0, 5}};
        int[][] edges = {{288, 96}, {96, 360}, {0, 240}, {120, 0}};
        // Each walk stops at a wall with the camera clamped. Once that cell is plain ground, the
        // same key carries the player to the map's edge.
        for (int i = 0; i < walks.length; i++) {
            int[] w = walks[i];
            place(w[0], w[1]);
            hold(w[2], w[3]);
            assertAt(w[4], w[5]);
            assertEquals("camera", w[6] + "," + w[7], field.scrollX + "," + field.scrollY);
            BattleScreen.tileData[w[8]][w[9]] = GROUND; // without the wall, the map's edge stops it
            hold(w[2], 8);
            assertAt(edges[i][0], edges[i][1]);
        }

        // Door 1 at (216, 312) is shut without key 1: walking into it pushes 16 px back, with the
        // message.
        int[][] touches = {{216, 284, DOWN, 216, 272}, {192, 312, RIGHT, 180, 312},
                {216, 340, UP, 216, 352}, {244, 312, LEFT, 256, 312}};
        for (int[] t : touches) {
            place(t[0], t[1]);
            hold(t[2], 2);
            // Walking down from 284 takes one 4 px step to 288 and touches the door. The push of
            // 16 back gives 272, and likewise 196 gives 180.
            assertMessage(canvas.uiWords[45] + canvas.uiWords[62]);
            assertAt(t[3], t[4]);
            // Fire closes the message before the next touch.
            press(FIRE);
        }
    }

    @Test
    public void signsShowTheirTextAndPeopleTalkAndSetStoryFlags() throws Exception {
        toVillage();
        talkTo(96, 24); // the sign
        assertMessage("青石村欢迎你");
        shot("sign");
        press(LEFT);
        assertEquals(0, field.state);
        assertEquals("the key only closed the sign", 96, field.playerX);

        canvas.storyStep = 5; // the elder hands over key 1
        talkTo(168, 72);
        assertEquals(4, field.state);
        // Kind 2 is the elder.
        assertEquals(2, BattleScreen.talkNpcKind);
        shot("people-elder");
        press(FIRE);
        // entryIndex counts the dialogue pages shown.
        assertEquals(1, field.entryIndex);
        shot("people-reply"); // odd pages carry the player's name as the title
        // Pages until the dialogue closes.
        while (field.state == 4) {
            press(FIRE);
        }
        // Step 5 becomes 6 and key 1 joins key 0.
        assertEquals("6 [0, 1]", canvas.storyStep + " " + canvas.ownedIds);
        assertMessage(canvas.uiWords[4] + canvas.nameWords[1] + canvas.nameWords[4]);
        assertFalse("the flag is spent", canvas.talkingToElder);
    }

    @Test
    public void aWarriorOnTheHighlandStartsAFightAtStep15() throws Exception {
        // Map 18, with the camera at its top left.
        toLevel(18, 24, 56, 0, 0);
        canvas.storyStep = 15;
        talkTo(24, 24);
        assertEquals(5, BattleScreen.talkNpcKind);
        press(FIRE);
        assertEquals("the screen dissolves into a fight", 13, field.state);
        Emulator.waitFor("story step 16, set on the game thread right after state 13", () -> canvas.storyStep == 16);
        assertEquals(1, field.units.size());
        Emulator.waitFor("the battle", () -> field.state == 16);
    }

    @Test
    public void theInnTakesItsPriceAndFillsHpAndMpOrSaysTheMoneyIsShort() throws Exception {
        toVillage();
        set(50, 1, 0);
        // Kind 13 is the inn.
        talkTo(240, 168);
        assertEquals(13, BattleScreen.talkNpcKind);
        shot("inn");
        press(FIRE);
        assertEquals("the exact price will do", "0 50 50", purse());
        Emulator.waitFor("the rest", () -> field.state == 0);
        canvas.innPrice = 60; // the price grows with the level
        set(59, 1, 0);
        // Talks again and accepts. 59 is one short of the new price of 60.
        press(FIRE, FIRE);
        assertMessage(canvas.uiWords[6] + canvas.uiWords[60]);
        assertEquals("59 1 0", purse());
        shot("inn-short");
        set(100, 1, 0);
        press(FIRE, FIRE, SOFT_R); // the right soft key declines
        assertEquals(0, field.state);
        assertEquals("100 1 0", purse());
    }

    private void openShop() throws InterruptedException {
        talkTo(48, 168);
        assertEquals(1, BattleScreen.talkNpcKind);
        // Pages through the greeting until the shop, state 7, opens.
        while (field.state == 4) {
            press(FIRE);
        }
        assertEquals(7, field.state);
        assertEquals("the buy tab", 0, field.counter);
    }

    private void cursorTo(int row) throws InterruptedException {
        // animFrame is the list cursor and moves one row per key.
        while (field.animFrame != row) {
            press(field.animFrame < row ? DOWN : UP);
        }
    }

    private String goods() {
        // Money, then potions and tool items, each stack written as id x count.
        return canvas.money + " / " + items(canvas.potions) + " / " + items(canvas.toolItems);
    }

    private static String items(Vector<?> list) {
        String s = "";
        for (Object o : list) {
            s += " " + ((short[]) o)[0] + "x" + ((short[]) o)[1];
        }
        return s.trim();
    }

    @Test
    public void theShopBuysAndSellsOverBothListsAndSaysWhenTheMoneyIsShort() throws Exception {
        toVillage();
        // Two tool items to sell and no potions.
        canvas.toolItems.addElement(new short[] {17, 1});
        canvas.toolItems.addElement(new short[] {24, 1});
        // 265 = 2 x 115 + 35, spent to the last coin by the buys below.
        canvas.money = 265;
        openShop();
        shot("shop-buy");
        press(RIGHT);
        shot("shop-sell");
        BufferedImage screen = emulator.screen();
        int box = 0; // the description box under the list, in the dialogue colour
        // Counts pixels in the dialogue colour over the 130 by 20 area starting at 20, 140.
        for (int i = 0; i < 20 * 130; i++) {
            box += (screen.getRGB(20 + i % 130, 140 + i / 130) & 0xffffff) == 0x133802 ? 1 : 0;
        }
        assertTrue("with no potions the sell tab still describes id 17: " + box, box > 500);
        press(LEFT);
        cursorTo(2);
        press(FIRE, FIRE); // id 7 at 115, twice: one stack
        cursorTo(6);
        press(FIRE); // id 17 at 35: the money just covers it
        assertEquals("0 / 7x2 / 17x2 24x1", goods());
        press(RIGHT); // rows: id 7, then 17 and 24 after the potions entries
        cursorTo(1);
        press(FIRE); // id 17 for 8
        assertEquals("8 / 7x2 / 17x1 24x1", goods());
        cursorTo(2);
        press(FIRE); // id 24 for 25: its stack goes, the cursor steps back
        assertEquals(1, field.animFrame);
        cursorTo(0);
        press(FIRE, FIRE); // id 7 for 28 each
        // 8 + 25 + 2 x 28 = 89. The emptied potion list shows as nothing between the slashes.
        assertEquals("89 /  / 17x1", goods());
        press(LEFT);
        cursorTo(13);
        press(FIRE); // id 24 at 100
        // State 10 is the not-enough-money message, and nothing is bought.
        assertEquals(10, field.state);
        assertEquals("89 /  / 17x1", goods());
        shot("shop-no-money");
        press(SOFT_R);
        assertEquals(0, field.state);
    }

    @Test
    public void theFieldMenuHealsForTenMpShowsStatusUsesPotionsUpToTheMaximumAndOpensSaveSlots() throws Exception {
        toVillage();
        set(0, 47, 5);
        canvas.potions.addElement(new short[] {7, 2}); // 100 HP
        canvas.potions.addElement(new short[] {9, 1}); // 50 MP
        // The right soft key opens the field menu, state 5.
        press(SOFT_R);
        assertEquals(5, field.state);
        shot("menu");
        press(FIRE, FIRE);
        assertEquals("skills; short of MP the heal does nothing", 2, field.state);
        assertEquals("0 47 5", purse());
        shot("menu-skills");
        set(0, 47, 50);
        press(DOWN, FIRE); // card 9 is for battles only
        assertEquals("0 47 50", purse());
        press(UP);
        // Holds fire until state 8, the heal's animation, so the screenshot catches it.
        hold(FIRE, 1, () -> field.state == 8); // the heal, with its animation
        emulator.screenshot("menu-heal");
        // 47 plus the heal stops at 50, and 10 of the 50 MP are spent.
        assertEquals("HP capped", "0 50 40", purse());
        Emulator.waitFor("walking", () -> field.state == 0);
        press(SOFT_R, RIGHT, FIRE);
        assertEquals("status", 6, field.state);
        shot("menu-status");
        press(SOFT_R, DOWN, FIRE);
        assertEquals("items", 3, field.state);
        shot("menu-items");
        // A third right stays on the last of the three tabs, counter 2.
        press(RIGHT, RIGHT, RIGHT);
        assertEquals("three tabs", 2, field.counter);
        shot("menu-items-keys");
        set(0, 10, 10);
        // Back to the first tab and down to the MP potion.
        press(LEFT, LEFT, DOWN);
        hold(FIRE, 1, () -> field.state == 8); // the MP potion, its stack goes
        Emulator.waitFor("walking", () -> field.state == 0);
        press(SOFT_R, DOWN, FIRE, FIRE); // an HP potion
        Emulator.waitFor("walking", () -> field.state == 0);
        // 10 + 100 HP and 10 + 50 MP both stop at 50.
        assertEquals("capped", "0 50 50", purse());
        // One of the two HP potions is left.
        assertEquals("7x1", items(canvas.potions));
        press(SOFT_R, LEFT, FIRE);
        assertEquals("the save slots", 0, canvas.state);
        assertEquals(MenuScreen.STATE_SAVE_SLOTS, canvas.menuView.state);
        shot("menu-save");
    }


    @Test
    public void leftSoftKeyPausesRightSoftKeyResumesFireGoesToTheMainMenu() throws Exception {
        toVillage();
        // Waits for the music so its closing on pause can be checked.
        Emulator.waitFor("the field music", () -> playing(canvas.playingMusic));
        press(SOFT_L);
        assertTrue(field.paused);
        assertNull("the music is closed", canvas.playingMusic);
        shot("pause");
        // Keys while paused must not move the player from 240, 216.
        hold(LEFT, 4);
        assertAt(240, 216);
        press(SOFT_R);
        assertFalse(field.paused);
        assertTrue("the field music again", playing(canvas.playingMusic));
        hold(LEFT, 2);
        assertTrue(field.playerX < 240);
        // Fire while paused leaves for the main menu.
        press(SOFT_L, FIRE);
        assertEquals(0, canvas.state);
        assertEquals(MenuScreen.STATE_MAIN_MENU, canvas.menuView.state);
        shot("pause-main-menu");
    }

    private static boolean playing(Player player) {
        // Counts only a player that exists and has started.
        return player != null && player.getState() == Player.STARTED;
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


/** Job 16, the story: spots start scenes, the story counter (storyStep) moves on and grants, the end. */
public class StoryTest {
    // checkStoryTrigger's spots: map, step, spot x, y (map 24 fires anywhere at step 22)
    private static final int[][] SPOTS = {{5, 3, 48, 184}, {10, 7, 8, 96}, {15, 11, 24, 8},
            {20, 17, 120, 234}, {0, 13, 72, 336}, {18, 18, 192, 24}, {24, 22, -1, -1}};
    // step, who moves it (a person's kind, or 100 + a beaten monster's type), key item, skill
    private static final int[][] STEPS = {{2, 14, -1, -1}, {3, 111, -1, 10}, {4, 14, -1, -1},
            {5, 2, 1, -1}, {6, 16, -1, -1}, {7, 101, -1, 11}, {8, 16, -1, -1}, {9, 2, 2, -1},
            {10, 18, -1, -1}, {11, 119, -1, 12}, {12, 18, -1, -1}, {14, 2, 3, -1},
            {15, 5, -1, -1}, {15, 6, -1, -1}, {16, 104, -1, 14}, {16, 114, -1, 15},
            {17, 120, -1, 13}, {19, 2, -1, -1}, {21, 2, -1, -1}};
    private static final int[] WHO = {1, 2, 5, 6, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
            101, 104, 111, 114, 119, 120};
    private Emulator emulator;
    private GameCanvas canvas;
    private BattleScreen game;

    @Before
    public void launch() throws Exception {
        emulator = Emulator.launchPaid();
        canvas = emulator.canvas();
        game = canvas.gameView;
    }

    @After
    public void stop() {
        emulator.stopGame();
    }

    /** Holds a key over a few frames, as a thumb does. */
    private void key(int code) throws InterruptedException {
        emulator.press(code);
        Thread.sleep(100);
        emulator.release(code);
        emulator.sync();
    }

    private boolean walking() {
        return canvas.state == 1 && game.state == 0 && !game.sceneActive;
    }

    /** Presses fire through scenes, dialogue and fights, an overpowered hero felling any foe. */
    private void play(BooleanSupplier until, List<Integer> states) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !until.getAsBoolean(); ) {
            assertTrue("stuck in state " + game.state, System.currentTimeMillis() < end);
            states.add((int) game.state);
            if (game.state == 16 && game.units != null) {
                canvas.maxHp = canvas.hp = 5000;
                for (int i = 0; i < game.units.size(); i++) {
                    UnitType foe = (UnitType) game.units.elementAt(i);
                    foe.hp = 1;
                    foe.dodge = 0; // no dodging
                }
            }
            if (canvas.state == 1 && game.state != 12 && game.state != 13 && game.state != 1) {
                key(GameCanvas.KEY_FIRE);
            } else {
                Thread.sleep(20);
            }
        }
    }

    private void pauseFrames() throws InterruptedException {
        Thread frames = canvas.gameThread;
        canvas.pause();
        frames.join(1000);
        emulator.sync();
    }

    /** Goes to a map at a step through the loading screen, as a loaded save does. */
    private void load(int level, int x, int y, int storyStep, int scene) throws Exception {
        pauseFrames();
        if (canvas.ownedIds == null) {
            canvas.initGame();
        }
        canvas.storyStep = (byte) storyStep;
        game.sceneIndex = (byte) scene;
        game.loadLevel((byte) level);
        game.levelId = (byte) level;
        game.playerX = x;
        game.playerY = y;
        game.scrollX = Math.max(0, Math.min(x - 80, game.mapWidth * 24 - 176));
        game.scrollY = Math.max(0, Math.min(y - 98, game.mapHeight * 24 - 220));
        game.sceneActive = false;
        canvas.loaded = true;
        canvas.state = 0;
        canvas.menuView.enterState((byte) 3, (short) 0);
        canvas.resume();
        Emulator.waitFor("map " + level, () -> walking() && game.levelId == level);
    }

    private void newGame() throws Exception {
        Emulator.waitFor("the main menu", () -> canvas.menuView.state == MenuScreen.STATE_MAIN_MENU);
        key(GameCanvas.KEY_FIRE);
        Emulator.waitFor("the title", () -> canvas.state == 1 && game.state == 14);
    }

    private void shot(String name) throws Exception {
        int painted = emulator.paints();
        Emulator.waitFor("frames", () -> emulator.paints() > painted + 2);
        emulator.screenshot(name);
    }

    private int last(Vector v) {
        return ((Integer) v.lastElement()).intValue();
    }

    @Test
    public void newGamePlaysTheOpeningThenADragonSpotsSceneWithItsFightMovesTheStoryOn()
            throws Exception {
        newGame();
        List<Integer> states = new ArrayList<>();
        play(() -> walking() && canvas.storyStep == 2, states);
        assertTrue("the prologue and the village scene played", states.contains(15));
        assertEquals("home village", 0, game.levelId);
        assertEquals("scene 1 gives the valley key", Arrays.asList(0), canvas.ownedIds);
        assertEquals(2, game.sceneIndex);
        shot("story-opening");

        load(5, 120, 168, 3, 2); // the earth dragon's nest, at step 3
        emulator.press(GameCanvas.KEY_LEFT);
        Emulator.waitFor("the spot", () -> game.state == 15);
        emulator.release(GameCanvas.KEY_LEFT);
        assertTrue(game.sceneActive);
        assertTrue("the earth dragon's fight ends by itself", game.autoBattle);
        shot("story-dragon-scene");
        states.clear();
        play(this::walking, states);
        assertTrue("the scene's fight ran", states.contains(16));
        assertEquals(4, canvas.storyStep);
        assertEquals("the earth skill", 10, last(canvas.learnedSkills));
        assertEquals(3, game.sceneIndex);
        assertEquals(5, game.levelId);
        shot("story-after-dragon");
    }

    @Test
    public void aSpotFiresOnlyOnItsMapAndStepAndEachMapPutsItInReach() throws Exception {
        pauseFrames();
        for (int[] s : SPOTS) {
            game.loadLevel((byte) s[0]);
            int found = 0;
            for (int r = 0; r < game.mapHeight && found == 0; r++) {
                for (int c = 0; c < game.mapWidth && found == 0; c++) {
                    game.playerX = c * 24;
                    game.playerY = r * 24;
                    if (game.tileData[r][c] >= 0 && (s[2] < 0 || BattleScreen.rectsOverlap(
                            s[2], s[3], 24, 24, game.playerX, game.playerY, 20, 24))) {
                        found = 1;
                    }
                }
            }
            String at = "map " + s[0] + " step " + s[1];
            assertEquals(at + ": a floor cell touches the spot", 1, found);
            game.state = 0;
            game.sceneActive = false;
            game.autoBattle = false;
            assertFalse(at, game.checkStoryTrigger((byte) s[0], (byte) (s[1] - 1)));
            assertFalse(at, game.checkStoryTrigger((byte) s[0], (byte) (s[1] + 1)));
            assertFalse(at, game.checkStoryTrigger((byte) (s[0] + 1), (byte) s[1]));
            assertEquals(at, 0, game.state);
            assertFalse(at, game.sceneActive);
            assertTrue(at, game.checkStoryTrigger((byte) s[0], (byte) s[1]));
            assertEquals(at, 15, game.state);
            assertTrue(at, game.sceneActive);
            assertEquals(at + ": only the earth dragon fights alone", s[0] == 5, game.autoBattle);
            game.playerX += 48;
            assertEquals(at + ": off the spot", s[0] == 24, game.checkStoryTrigger((byte) s[0], (byte) s[1]));
        }
    }

    private void advance(int step) throws Exception {
        Method m = BattleScreen.class.getDeclaredMethod("advanceStory", byte.class);
        m.setAccessible(true);
        m.invoke(game, (byte) step);
    }

    /** What a person of this kind says at this step (state 4 shows game.dialogLines). */
    private String[] lines(int kind, int step) throws Exception {
        Method m = BattleScreen.class.getDeclaredMethod("selectLines", short.class, byte.class);
        m.setAccessible(true);
        m.invoke(game, (short) kind, (byte) step);
        return canvas.dialogLines;
    }

    /** A person of this kind talked to, or a monster of type who - 100 beaten. */
    private void meet(int who) {
        if (who < 100) {
            canvas.markTalkingTo((byte) who);
            return;
        }
        UnitType monster = new UnitType(canvas);
        monster.loadSize((byte) (who - 100));
        monster.setType((byte) (who - 100));
        game.units = new Vector();
        game.units.addElement(monster);
        game.totalRewardExp = 0;
        game.damageUnit((byte) 0, -monster.hp);
    }

    private void fresh(int step) {
        canvas.clearTalkFlags();
        canvas.whiteWingBeaten = canvas.blackWingBeaten = canvas.earthDragonBeaten = false;
        canvas.windDragonBeaten = canvas.fireDragonBeaten = canvas.waterDragonBeaten = false;
        canvas.storyStep = (byte) step;
        game.state = 0;
    }

    @Test
    public void eachStepMovesOnlyOnItsOwnPersonOrMonsterAndGrantsItsKeyOrSkill() throws Exception {
        pauseFrames();
        canvas.initGame();
        fresh(1);
        advance(1);
        assertEquals("the village scene's step needs nothing", 2, canvas.storyStep);
        assertEquals(0, last(canvas.ownedIds));
        for (int[] s : STEPS) {
            String at = "step " + s[0] + " by " + s[1];
            assertTrue(at + ": has words", s[1] > 100 || lines(s[1], s[0]).length > 0);
            fresh(s[0]);
            for (int who : WHO) {
                boolean own = false;
                for (int[] t : STEPS) {
                    own |= t[0] == s[0] && t[1] == who;
                }
                if (!own) {
                    meet(who);
                }
            }
            int owned = canvas.ownedIds.size();
            int skills = canvas.learnedSkills.size();
            advance(s[0]);
            assertEquals(at + ": others leave it", s[0], canvas.storyStep);
            assertEquals(at, owned, canvas.ownedIds.size());
            assertEquals(at, skills, canvas.learnedSkills.size());
            meet(s[1]);
            advance(s[0]);
            assertEquals(at, s[0] + 1, canvas.storyStep);
            assertEquals(at + ": key", s[2] < 0 ? owned : owned + 1, canvas.ownedIds.size());
            assertEquals(at + ": skill", s[3] < 0 ? skills : skills + 1, canvas.learnedSkills.size());
            if (s[2] >= 0) {
                assertEquals(at, s[2], last(canvas.ownedIds));
                assertEquals(at + ": the key is told", 9, game.state);
            }
            if (s[3] >= 0) {
                assertEquals(at, s[3], last(canvas.learnedSkills));
            }
        }
        assertEquals(Arrays.asList(0, 1, 2, 3), canvas.ownedIds);

        // 18, the shrine scene: the blessing answers the warrior's skill (14 -> 16, 15 -> 17)
        for (int warrior = 14; warrior <= 15; warrior++) {
            fresh(18);
            canvas.learnedSkills.removeAllElements();
            canvas.learnedSkills.addElement(new Integer(warrior));
            game.sceneIndex = 8;
            game.sceneActive = false;
            advance(18);
            assertEquals("outside the scene", 18, canvas.storyStep);
            game.sceneActive = true;
            advance(18);
            assertEquals(19, canvas.storyStep);
            assertEquals(warrior + 2, last(canvas.learnedSkills));
            assertEquals(9, game.state);
            assertFalse(game.sceneActive);
        }

        // 20: the chief sends the hero to the castle through the loading screen
        fresh(20);
        assertTrue(lines(2, 20).length > 0);
        advance(20);
        assertEquals(20, canvas.storyStep);
        meet(2);
        advance(20);
        assertEquals(21, canvas.storyStep);
        assertEquals(21, game.levelId);
        assertEquals(240, game.playerX);
        assertEquals(312, game.playerY);
        assertEquals(MenuScreen.STATE_LOADING, canvas.menuView.state);

        // 22 and 23: the palace scene's end goes home; the home scene's end shows the last lines
        fresh(22);
        game.sceneIndex = 9;
        game.levelId = 23;
        advance(22);
        assertEquals("not in the palace", 22, canvas.storyStep);
        game.levelId = 24;
        advance(22);
        assertEquals(23, canvas.storyStep);
        assertEquals(0, game.levelId);
        assertTrue(game.sceneActive);
        advance(23);
        assertEquals("not after the home scene", 23, canvas.storyStep);
        game.sceneIndex = 10;
        advance(23);
        assertEquals(24, canvas.storyStep);
        assertEquals(11, game.state);
        assertEquals(canvas.npcLines[14][GameCanvas.npcLineBounds[14][0]], canvas.dialogLines[0]);
    }

    @Test
    public void theEndingPlaysThePalaceAndHomeScenesThenTheLastLinesReturnToTheMenu()
            throws Exception {
        Emulator.waitFor("the main menu", () -> canvas.menuView.state == MenuScreen.STATE_MAIN_MENU);
        load(23, 96, 24, 22, 9); // the castle, below the palace door, at step 22
        emulator.press(GameCanvas.KEY_UP);
        Emulator.waitFor("the palace", () -> game.levelId == 24);
        emulator.release(GameCanvas.KEY_UP);
        Emulator.waitFor("the palace scene", () -> canvas.state == 1 && game.state == 15);
        assertTrue(game.sceneActive);
        shot("story-palace");
        List<Integer> states = new ArrayList<>();
        play(() -> canvas.storyStep == 23 && game.levelId == 0, states);
        assertTrue("the general's fight ran", states.contains(16));
        states.clear();
        play(() -> game.state == 11, states);
        assertEquals(24, canvas.storyStep);
        shot("story-last-lines");
        play(() -> canvas.state == 0 && canvas.menuView.state == MenuScreen.STATE_MAIN_MENU,
                states);
        shot("story-menu");
        assertEquals("reset for a new game", 1, game.levelId);
        assertEquals(0, game.sceneIndex);
    }

    /** A role that waits on another that has already run through its queue goes on. */
    @Test
    public void aRoleWaitingOnARoleThatHasRunOutGoesOn() throws Exception {
        newGame();
        pauseFrames();
        StageScript script = new StageScript(canvas);
        script.loadFromResource("/cartoon.bin", (byte) 0);
        int scene = 0;
        while (script.sequences[scene].length < 3 || script.sequences[scene][2].length < 2) {
            scene++;
        }
        game.sceneIndex = (byte) scene;
        // role 0 walks, role 1 holds, both until role 2 is past its first entry; role 2 is done
        short[][] waits = {{StageScript.STATE_MOVING, 0, 0, 0, 0, 0, 0, 0, 2, 0},
                {StageScript.STATE_HOLD, 0, 0, 0, 2, 0}};
        StageScript.queues = new Vector();
        for (short[] wait : waits) {
            Vector queue = new Vector();
            queue.addElement(wait);
            StageScript.queues.addElement(queue);
        }
        StageScript.queues.addElement(new Vector());
        StageScript.queues.addElement(Integer.valueOf(scene));
        for (int role = 1; role >= 0; role--) {
            script.handleEvent(1, role, new byte[3], (byte) 0, 0);
            assertEquals("role " + role, 0, ((Vector) StageScript.queues.elementAt(role)).size());
        }
    }
}

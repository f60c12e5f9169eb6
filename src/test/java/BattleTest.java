/*
 * Drives the battle screen through the emulator. One test plays a whole fight with keys while the
 * game thread runs. The others pause that thread and call updateScreen frame by frame, so each
 * draw the game makes can be scripted. Randomness is taken over by putting a Rolls queue into
 * GameCanvas's random field, so tests queue roll and mod values in the order the game draws them,
 * and any unqueued draw gives 99. Before each test the player is reset onto the wild map with a
 * fresh game, and a new game is started first when the canvas sits on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.ArrayDeque;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Job 14, battle, on level 1 (loaded for a new game's title card). The job test plays with keys
 * as the game thread runs; rule tests stop the thread and step updateScreen themselves.
 */
public class BattleTest {
    /** GameCanvas.randomInRange's source: the queued values, then 99 (a 1..100 roll of 100). */
    static final class Rolls extends Random {
        /**
         * Handed out first in, first out. roll and mod push onto its tail, and onTheWildMap
         * empties it between tests.
         */
        final ArrayDeque<Integer> next = new ArrayDeque<>();
        /**
         * Only the no-argument nextInt is overridden, and it returns the queued number raw. The
         * helpers store shifted values so the game's range arithmetic turns them back, and the
         * default 99 comes out as a roll of 100.
         */
        public int nextInt() {
            Integer v = next.poll();
            return v == null ? 99 : v;
        }
    }

    /**
     * Shared by every test and installed once into the canvas by launch.
     */
    static final Rolls rolls = new Rolls();
    static Emulator emulator;
    static GameCanvas canvas;
    static BattleScreen gv;

    @BeforeClass
    public static void launch() throws Exception {
        emulator = Emulator.launchPaid();
        canvas = emulator.canvas();
        gv = canvas.gameView;
        // The field is private to GameCanvas, so reflection replaces it. From here on every draw
        // the game makes comes from rolls.
        Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(canvas, rolls);
    }

    @AfterClass
    public static void stop() {
        // The emulator is started once for the whole class, so it is ended once after the last
        // test.
        emulator.stopGame();
    }

    /** A fresh player walking on level 1 after the opening scenes, no fight left over. */
    @Before
    public void onTheWildMap() throws Exception {
        if (canvas.state == 0) { // the main menu (after the launch or a game over): a new game
            // resume restarts the game thread, so real frames handle the menu and the new-game key
            // before the pause below.
            canvas.resume();
            Emulator.waitFor("the main menu", () -> canvas.menuView.state == MenuScreen.STATE_MAIN_MENU);
            emulator.tap(GameCanvas.KEY_FIRE);
            Emulator.waitFor("the title card", () -> canvas.state == 1 && gv.state == 14);
        }
        // The thread is kept before pause so the join can wait for its last frame. Otherwise that
        // frame could overlap the updateScreen calls the rule tests make themselves.
        Thread frames = canvas.gameThread;
        canvas.pause();
        if (frames != null) {
            frames.join(2000);
        }
        // The device's 176x220 size, giving the frames stepped by the test somewhere to draw.
        canvas.screenGraphics = Image.createImage(176, 220).getGraphics();
        // Drops any rolls a failed test left queued, so they cannot shift this test's draws.
        rolls.next.clear();
        // Reloads assets and restarts the game, then marks the opening scenes as passed (scene 2,
        // none running) and puts the state back to 0, walking on the map.
        gv.reloadAssets((byte) 12);
        canvas.initGame();
        gv.sceneActive = false;
        gv.sceneIndex = 2;
        gv.state = 0;
        // Every fight starts with kind 7 unless a test sets another kind after this.
        BattleScreen.monsterKind = 7;
    }

    /**
     * Queues v - 1 for each value, so roll(100) queues the same 99 the source gives by default.
     */
    static void roll(int... values) { // 1..100 results
        for (int v : values) {
            rolls.next.add(v - 1);
        }
    }

    /**
     * Queues z + 1: mod(-1) queues 0 and mod(1) queues 2.
     */
    static void mod(int z) { // a -1..1 result
        rolls.next.add(z + 1);
    }

    static void frames(String what, BooleanSupplier done) {
        // Capped at 400 frames, so a condition that never holds fails the assertion instead of
        // hanging the build.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            gv.updateScreen();
        }
        assertTrue("frames until " + what, done.getAsBoolean());
    }

    static void key(int code) {
        // Exactly one frame runs while the key is down. Releasing afterwards keeps the next call
        // from finding it still held.
        canvas.keyPressed(code);
        gv.updateScreen();
        canvas.keyReleased(code);
    }

    static UnitType unit(int i) {
        // units holds the current fight's monsters. Index 0 is the one attack targets.
        return (UnitType) gv.units.elementAt(i);
    }

    /** A step at step 18 with rolls that start a fight with n monsters of monsterKind. */
    static void fight(int n) {
        gv.stepsWalked = 18;
        // The first roll of 1 starts the fight. The second sets the count: 2 gives one monster and
        // 100 gives two, as the size check confirms.
        roll(1, n == 1 ? 2 : 100);
        frames("the fight", () -> gv.state == 16);
        assertEquals(n, gv.units.size());
    }

    /** Command c of the command bar: 0 attack, 1 magic, 2 items, 3 flee. */
    static void command(int c) {
        // Indexes the direction keys by c, so command(3) presses down and then fire.
        key(new int[] {GameCanvas.KEY_UP, GameCanvas.KEY_LEFT, GameCanvas.KEY_RIGHT, GameCanvas.KEY_DOWN}[c]);
        key(GameCanvas.KEY_FIRE);
    }

    static void attack() {
        command(0);
        key(GameCanvas.KEY_FIRE); // the first monster
    }

    static void spell(int row) {
        command(1);
        // The cursor starts on the first spell, so row presses of down select that row of the
        // learned list.
        for (int i = 0; i < row; i++) {
            key(GameCanvas.KEY_DOWN);
        }
        key(GameCanvas.KEY_FIRE);
    }

    static void message() {
        // State2 4 is a message and 13 is game over, so a turn that kills the player also ends the
        // wait.
        frames("a message", () -> gv.state2 == 4 || gv.state2 == 13);
    }

    static void monsterMessage() {
        // stateBeforeMessage 3 marks a message raised on the monster's turn, so this waits past
        // the player's own message.
        frames("the monster's message", () -> gv.state2 == 4 && gv.stateBeforeMessage == 3);
    }

    static void playerTurn() {
        // Also stops when state leaves 16, so a win or a successful flee does not run out the 400
        // frames.
        frames("the player's turn", () -> gv.state2 == 0 || gv.state2 == 13 || gv.state != 16);
    }

    static void press(int code, BooleanSupplier then) throws InterruptedException {
        // Unlike key, this goes through the emulator's event queue while the game thread runs. The
        // 120 ms hold gives running frames time to see the key down.
        emulator.press(code);
        Thread.sleep(120);
        emulator.release(code);
        Emulator.waitFor("the game to take key " + code, then);
    }

    @Test
    public void aFightPlayedWithKeysFromTheEncounterToVictory() throws Exception {
        // One potion of id 5, whose +15 HP the later assertion checks.
        canvas.potions.addElement(new short[] {5, 1});
        canvas.hp = 30;
        canvas.attackPower = 20; // a hit does 20 - 12 - 1
        roll(1, 2); // step 18 starts a fight with one monster
        canvas.resume();
        // Holding right walks until step 18, where the two queued rolls start a fight with one
        // monster.
        emulator.press(GameCanvas.KEY_RIGHT); // held: 18 steps
        Emulator.waitFor("the encounter", () -> gv.state == 13);
        emulator.release(GameCanvas.KEY_RIGHT);
        Emulator.waitFor("the fight", () -> gv.state == 16);
        emulator.screenshot("battle");
        // actionTimer follows the highlighted command, so 1 confirms that left selected magic.
        press(GameCanvas.KEY_LEFT, () -> gv.actionTimer == 1);
        press(GameCanvas.KEY_FIRE, () -> gv.state2 == 6);
        emulator.screenshot("battle-skills");
        // animFrame is the list cursor, and down moves it to row 1, the magic arrow.
        press(GameCanvas.KEY_DOWN, () -> gv.animFrame == 1);
        press(GameCanvas.KEY_FIRE, () -> gv.state2 == 1);
        press(GameCanvas.KEY_FIRE, () -> gv.state2 == 4);
        assertEquals("-8", canvas.battleMessage);
        // The arrow costs 5 MP, so 45 remain.
        assertEquals(45, canvas.mp);
        Emulator.waitFor("the player's turn", () -> gv.state2 == 0);

        press(GameCanvas.KEY_RIGHT, () -> gv.actionTimer == 2);
        press(GameCanvas.KEY_FIRE, () -> gv.state2 == 12);
        emulator.screenshot("battle-items");
        int hp = canvas.hp;
        press(GameCanvas.KEY_FIRE, () -> gv.state2 != 12);
        // The stack of one potion is removed once used.
        assertEquals(hp + 15, canvas.hp);
        assertTrue(canvas.potions.isEmpty());
        Emulator.waitFor("the player's turn", () -> gv.state2 == 0);

        press(GameCanvas.KEY_UP, () -> gv.actionTimer == 0);
        press(GameCanvas.KEY_FIRE, () -> gv.state2 == 1);
        press(GameCanvas.KEY_FIRE, () -> gv.state2 == 4);
        assertEquals(0, gv.units.size()); // 7 HP were left
        // The sleeps give the running game time to repaint before each screenshot.
        Thread.sleep(150);
        emulator.screenshot("battle-won");
        Emulator.waitFor("the map", () -> gv.state == 0);
        Thread.sleep(100);
        emulator.screenshot("battle-back-on-the-map");
        // The rewards of one kind 7 monster.
        assertEquals(8, canvas.exp);
        assertEquals(10, canvas.money);
    }

    @Test
    public void hitsDealAttackMinusDefenceWithAFloorOfOneLowRollsMissAndTheFleeRoll() {
        fight(1); // kind 7: 15 HP, defensePower 12, dodge 16, attackPower 19, accuracy 17
        String miss = canvas.uiWords[3];
        int[][] player = {{20, 9, 1, 6}, {10, 9, -1, 5}, {40, 8, 0, 5}}; // attackPower, roll, z, HP left
        // Traced from the rows: 20 - 12 + 1 = 9 leaves 6 of 15. Then 10 - 12 - 1 is floored at 1,
        // leaving 5. Finally a roll of 8 misses and leaves 5.
        for (int i = 0; i < 3; i++) {
            canvas.attackPower = player[i][0];
            attack();
            roll(player[i][1]);
            // A miss draws no modifier, so queuing one here would shift every later draw.
            if (i < 2) {
                mod(player[i][2]); // none after a miss
            }
            message();
            assertEquals(new String[] {"-9", "-1", miss}[i], canvas.battleMessage);
            assertEquals(player[i][3], unit(0).hp);
            playerTurn();
        }
        int hp = canvas.hp;
        int[][] monster = {{10, 13, 9}, {25, 13, 1}, {10, 12, 0}}; // defensePower, roll, HP lost
        // The monster's attack of 19 against defence 10 with modifier 0 deals 9. Against 25 it is
        // floored at 1. A roll of 12 misses where 13 hit.
        for (int i = 0; i < 3; i++) {
            canvas.defensePower = monster[i][0];
            roll(49, 100); // the flee fails; the monster rolls no spell
            mod(0);
            roll(monster[i][1]);
            // A failed flee hands the turn to the monster, which is how its hits are tested here.
            command(3);
            monsterMessage();
            assertEquals(i < 2 ? "-" + monster[i][2] : miss, canvas.battleMessage);
            assertEquals(hp -= monster[i][2], canvas.hp);
            playerTurn();
        }
        roll(48); // 50 + the monster's speed 17 - dodge 19
        command(3);
        // 48 is the highest roll that succeeds, so the fight ends and units is cleared.
        frames("the map", () -> gv.state == 0);
        assertNull(gv.units);
    }

    @Test
    public void aSpellCostsItsMpOrShowsNotEnoughMp() {
        fight(1);
        canvas.mp = 4; // the magic arrow, second in the list, costs 5
        spell(1);
        assertEquals("not enough MP", 14, gv.state2);
        assertEquals(4, canvas.mp);
        // Fire does not leave the not-enough-MP state, and only the right soft key returns to the
        // command bar.
        key(GameCanvas.KEY_FIRE);
        assertEquals(14, gv.state2);
        key(GameCanvas.SOFT_KEY_RIGHT);
        assertEquals(0, gv.state2);

        canvas.mp = 5;
        spell(1);
        assertEquals("the target", 1, gv.state2);
        // The cost is paid as soon as the target choice opens, before fire confirms it.
        assertEquals(0, canvas.mp);
        key(GameCanvas.KEY_FIRE);
        message(); // 8 + 8 * (magic 17 - resistance 10) / 100
        assertEquals("-8", canvas.battleMessage);
        // 15 - 8 = 7.
        assertEquals(7, unit(0).hp);
    }

    @Test
    public void healingStopsAtTheMaximum() {
        BattleScreen.monsterKind = 9; // heals itself on rolls up to 10
        fight(1);
        canvas.defensePower = 200;
        canvas.hp = 45;
        canvas.mp = 10;
        unit(0).hp = 490;
        // The roll is drawn on the monster's turn after the player's heal, and it falls in the
        // monster's healing range.
        roll(10);
        spell(0); // the heal
        message();
        // Only 5 fits under the cap of 50, yet the message shows the full +10.
        assertEquals("+10", canvas.battleMessage);
        assertEquals(50, canvas.hp);
        assertEquals(0, canvas.mp);
        monsterMessage();
        assertEquals("+27", canvas.battleMessage);
        // Likewise the +27 stops at 500 from 490.
        assertEquals(500, unit(0).hp);
        assertEquals(240, unit(0).mp);

        canvas.hp = 40;
        canvas.mp = 45;
        canvas.potions.addElement(new short[] {8, 1}); // +15 MP
        canvas.potions.addElement(new short[] {5, 1}); // +15 HP
        // Each pass takes the first items entry. The MP potion goes first, and once its stack is
        // removed the HP potion moves to the top.
        for (int i = 0; i < 2; i++) {
            playerTurn();
            command(2);
            key(GameCanvas.KEY_FIRE);
        }
        // 40 + 15 and 45 + 15 both stop at 50.
        assertEquals(50, canvas.hp);
        assertEquals(50, canvas.mp);
        assertTrue(canvas.potions.isEmpty());
    }

    @Test
    public void thePlayersBlessingsRaiseAStatUntilTheyRunOut() {
        fight(1);
        canvas.attackPower = canvas.defensePower = canvas.magicAttack = canvas.magicDefense = 20;
        // Added after the two starting spells, so cards 14 to 17 sit at rows 2 to 5.
        for (int card = 14; card <= 17; card++) {
            canvas.learnedSkills.addElement(new Integer(card));
        }
        for (int j = 0; j < 4; j++) {
            spell(2 + j);
            message();
            // Ordered so that index j is the stat card 14 + j raises, from 20 by a tenth to 22.
            int[] stats = {canvas.defensePower, canvas.magicDefense, canvas.attackPower, canvas.magicAttack};
            assertEquals("card " + (14 + j), 22, stats[j]);
            playerTurn();
        }
        assertEquals(0, canvas.mp); // 10 + 10 + 15 + 15
        // Failed flees pass turns without touching the monster until every blessing has counted
        // down.
        while (!canvas.playerEffects.isEmpty()) {
            command(3);
            playerTurn();
        }
        assertEquals("[20, 20, 20, 20]", java.util.Arrays.toString(new int[] {canvas.defensePower,
                canvas.magicDefense, canvas.attackPower, canvas.magicAttack}));
    }

    @Test
    public void aMonstersBlessingIsUndoneOnTheStatItRaised() throws Exception {
        int[][] casts = {{14, 8, 14}, {14, 16, 16}, {4, 8, 15}, {4, 16, 17}}; // kind, roll, card
        int[] stat = {6, 8, 5, 7}; // defensePower, magicDefense, attackPower, magicAttack in UnitType.stats
        for (int[] c : casts) {
            // Each cast needs a fresh game and fight, so the per-test set-up is run by hand.
            onTheWildMap();
            BattleScreen.monsterKind = (byte) c[0];
            fight(1);
            canvas.defensePower = 200;
            roll(100); // the player hits
            mod(0);
            roll(c[1]); // the monster casts
            attack();
            monsterMessage();
            UnitType u = unit(0);
            // The raised stat is base plus a tenth of base, in integer division.
            int base = UnitType.stats[c[0]][stat[c[2] - 14]];
            assertEquals("card " + c[2], base + base / 10, new int[] {u.defensePower, u.magicDefense,
                    u.attackPower, u.magicAttack}[c[2] - 14]);
            // Hits pass the monster's turns until its effects have run out.
            while (!u.effects.isEmpty()) {
                playerTurn();
                attack();
                message();
            }
            int[] after = {u.defensePower, u.magicDefense, u.attackPower, u.magicAttack};
            // Every stat, not only the raised one, must be back at the kind's base value.
            for (int s = 0; s < 4; s++) {
                assertEquals("card " + c[2], UnitType.stats[c[0]][stat[s]], after[s]);
            }
        }
    }

    /** What card 18 + k changes on the player (u null) or on monster u. */
    static int effect(UnitType u, int k) {
        // Poison is read from the current message containing uiWords[38], not from a stat, so it
        // shows 1 only while that message is up.
        int poisoned = canvas.battleMessage.indexOf(canvas.uiWords[38]) >= 0 ? 1 : 0;
        // k selects, in order, attack, able to act, poisoned, able to cast and accuracy, matching
        // cards 18 to 22.
        return u == null ? new int[] {canvas.attackPower, gv.canAct ? 1 : 0, poisoned, gv.canCastSpells ? 1 : 0,
                canvas.accuracy}[k] : new int[] {u.attackPower, u.active ? 1 : 0, poisoned, u.canCast ? 1 : 0,
                u.accuracy}[k];
    }

    @Test
    public void lastingSpellsOnThePlayerAndScrollsOnAMonsterRunOutAndAreUndone() throws Exception {
        int[] kinds = {7, 0, 2, 3, 5}; // cast 18 weaken, 19 stun, 20 poison, 21 silence, 22 slow
        // the player before and while on, then the monster before and while on
        int[][] on = {{20, 18, 90, 81}, {1, 0, 1, 0}, {0, 1, 0, 1}, {1, 0, 1, 0}, {20, 16, 20, 16}};
        // For each card the monster casts it on the player and turns pass until it wears off. Then
        // the player reads the matching scroll at the monster and the same checks are made there.
        for (int k = 0; k < 5; k++) {
            onTheWildMap();
            BattleScreen.monsterKind = (byte) kinds[k];
            fight(1);
            // 20 is the value on[k][0] expects back. Weaken shows 18 while on (a tenth off) and
            // slow shows 16 (a fifth off).
            canvas.attackPower = canvas.accuracy = 20;
            canvas.defensePower = 200;
            roll(100, 1); // the flee fails; the monster casts
            command(3);
            monsterMessage();
            assertEquals("card " + (18 + k), on[k][1], effect(null, k));
            // Turns pass through failed flees. The check before fleeing keeps a new monster turn
            // from starting once the last effect is gone.
            while (!canvas.playerEffects.isEmpty()) {
                playerTurn();
                if (!canvas.playerEffects.isEmpty()) {
                    command(3);
                    monsterMessage();
                }
            }
            assertEquals("card " + (18 + k), on[k][0], effect(null, k));

            playerTurn();
            UnitType u = unit(0);
            // Sets the monster's values so 90 and 20 return afterwards. While on, weaken shows 81
            // and slow 16.
            u.hp = u.maxHp = 100;
            u.attackPower = 90;
            u.accuracy = 20;
            // Attack 1 lets the player's hits pass turns without killing the 100 HP monster first.
            canvas.attackPower = 1;
            canvas.toolItems.addElement(new short[] {(short) (21 + k), 1}); // the scroll of 18 + k
            command(2);
            // Right switches to the tab holding the scroll, and the two fires pick it and its
            // target.
            key(GameCanvas.KEY_RIGHT);
            key(GameCanvas.KEY_FIRE);
            key(GameCanvas.KEY_FIRE);
            message();
            assertEquals("card " + (18 + k), on[k][3], effect(u, k));
            while (!u.effects.isEmpty()) {
                playerTurn();
                attack();
                message();
            }
            assertEquals("card " + (18 + k), on[k][2], effect(u, k));
        }
    }

    /** role.bin through a stream that hands over one byte a read, as slow streams may. */
    @Test
    public void aSpriteSheetLoadsTheSameFromAStreamThatDeliversInPieces() throws Exception {
        SpriteSheet whole = new SpriteSheet(canvas), pieces = new SpriteSheet(canvas);
        whole.load(new DataInputStream(getClass().getResourceAsStream("/role.bin")), (byte) 0, true);
        // The filter caps every array read at one byte, so load must keep reading until each field
        // is filled.
        pieces.load(new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/role.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }), (byte) 0, true);
        // Both loads must produce identical part lists, frame steps and offset.
        assertTrue(Arrays.deepEquals(whole.partLists, pieces.partLists));
        assertTrue(Arrays.deepEquals(whole.frameSteps, pieces.frameSteps));
        assertEquals(whole.drawOffsetY, pieces.drawOffsetY);
    }

    @Test
    public void winningDropsItemsGivesExpAndMoneyLevelsUpAndReturnsToTheMap() {
        fight(2); // kind 7: 8 exp and 10 money each; drops 5 up to 10, 8 to 20, 21 to 23
        canvas.attackPower = 100;
        attack();
        roll(100); // a hit
        mod(0);
        roll(5); // the drop
        message();
        // One of the two monsters is left.
        assertEquals(1, gv.units.size());
        assertEquals(5, ((short[]) canvas.potions.elementAt(0))[0]);
        playerTurn();
        // Overwritten before the second kill, so the fight is worth 400 instead of 16.
        gv.totalRewardExp = 400; // a fight worth two levels
        attack();
        roll(100);
        mod(0);
        // 22 falls in the band up to 23, so id 21 goes to the tool items.
        roll(22);
        message();
        assertEquals(21, ((short[]) canvas.toolItems.elementAt(0))[0]);
        assertEquals(3, canvas.level);
        assertEquals(125, canvas.exp); // 400 - 125 - 150
        // Each level needs 25 more: 125 at level 1 and 150 at level 2, leaving 400 - 275 = 125
        // toward the 175 of level 3.
        assertEquals(175, canvas.expPerLevel);
        // 10 money for each of the two monsters.
        assertEquals(20, canvas.money);
        assertEquals(canvas.maxHp, canvas.hp);
        String up = canvas.uiWords[9] + canvas.uiWords[59];
        // The level-up text appears once per level gained, counted by splitting on it.
        assertEquals(2, canvas.battleMessage.split(up, -1).length - 1);
        canvas.playerEffects.addElement(new byte[] {16, 2}); // a blessing and a curse on attackPower, still on
        canvas.playerEffects.addElement(new byte[] {18, 2});
        canvas.attackPower = 99;
        canvas.defensePower = 200;
        frames("the map", () -> gv.state == 0);
        assertNull(gv.units);
        assertEquals("both undone as the fight ends", 100, canvas.attackPower);

        gv.stepsWalked = 18;
        // A first roll of 31 does not start a fight, unlike the 1 that fight queues.
        roll(31); // no fight this step
        gv.updateScreen();
        assertEquals(0, gv.state);
        fight(1); // the panel draws the exp bar at 125 of 175
        gv.updateScreen();
    }

    @Test
    public void losingAllHpShowsGameOverThenTheMainMenu() {
        fight(1);
        canvas.hp = 19;
        canvas.defensePower = 0; // the monster hits for 19
        // The failed flee lets the monster take exactly the 19 HP left.
        command(3);
        frames("game over", () -> gv.state2 == 13);
        assertTrue(gv.gameOver);
        // The game returns to the main menu on its own, and the next test's set-up finds it
        // through state 0.
        frames("the main menu", () -> canvas.state == 0);
        assertEquals(MenuScreen.STATE_MAIN_MENU, canvas.menuView.state);
    }
}

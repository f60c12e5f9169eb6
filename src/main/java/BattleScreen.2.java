import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class holds the state for map walking, the field menu, shop, dialogue, transitions and
 * battle. updateScreen redraws once per call and dispatches on state, and inside battle (state 16)
 * on state2.
 */
public class BattleScreen {
    static final byte MODE_MOVE = 2;
    static final byte PANEL_SIDE = 1;
    static final short LINE_HEIGHT = 60;
    /**
     * Rows are indexed by item id minus 5 (ids 5 to 10). Column 1 is the purchase price taken from
     * bonus, and column 2 is the amount returned when one is sold. For example, id 6 costs 55 and
     * sells back for 13.
     */
    static final short[][] itemStats = {{15, 15, 3}, {50, 55, 13}, {100, 115, 28}, {15, 20, 5}, {50, 70, 17}, {100, 135, 33}};
    /**
     * Rows are indexed by item id minus 17 (ids 17 to 25). Column 2 is the purchase price, and
     * column 3 is the amount returned when one is sold. For example, id 17 costs 35 and sells for
     * 8.
     */
    static final short[][] itemDetails = {{0, 0, 35, 8}, {0, 0, 85, 21}, {0, 0, 105, 26}, {0, 0, 135, 33}, {10, 3, 40, 10}, {0, 1, 60, 15}, {5, 3, 80, 20}, {0, 2, 100, 25}, {20, 2, 120, 30}};
    /**
     * This is the shop's stock in display order, indexed by animFrame on the buy tab. Ids 5 to 10
     * are priced from itemStats and 17 to 25 from itemDetails; ids in any other range are never
     * bought.
     */
    static final short[] itemIds = {5, 6, 7, 8, 9, 10, 17, 18, 19, 20, 21, 22, 23, 24, 25};
    static final byte STATE_HOME = 0;
    static final byte ACTION_NONE = 0;
    static final byte MODE_GRAB = 5;
    static final byte STATE_MENU = 6;
    static final byte STATE_BATTLE = 7;
    static final byte STATE_SAVE = 14;
    static final byte STATE_ITEMS = 15;
    static final byte STATE_OPTIONS = 16;
    static final byte SUB_FIRST = 0;
    static final byte SUB_SECOND = 1;
    static final byte SUB_THIRD = 7;
    static final byte SUB_FOURTH = 8;

    int playerX = 24;
    int originY = 264;
    int savedX;
    int savedY;
    byte frame = 0;
    byte phase = 0;
    /**
     * A value of -1 means no card or bank is selected. It is always reset together with
     * hoveredCard.
     */
    static byte currentBank = -1;
    static byte hoveredCard = -1;
    int selectedIndex;

    public Image[] mapTiles = null;
    public byte[] dataBytes = null;
    public Image bottomImage = null;
    public Image hudTop = null;
    public Image buttonImage = null;
    public Image arrowUp = null;
    public Image altImage = null;
    public Image arrowLeft = null;
    public Image bottomBar = null;
    public Image barImage = null;
    public Image arrowImage = null;
    public Image hpBarImage = null;
    public Image bubbleImage = null;
    public Image cursorImage = null;
    public Image attributeImage = null;
    public Image gameOverImage = null;
    public Image topBackImage = null;
    public Image effectImage = null;
    byte bodyState;
    byte bodyType;
    Vector units = null;
    short carryX;
    short carryFor;
    byte currentUnit = 0;
    int textX;
    int textY;
    boolean paused = false;
    boolean armed = false;
    boolean active3 = false;
    boolean allCleared = false;
    boolean canRetreat = false;
    boolean autoBattle = false;
    boolean canAct = true;
    boolean active2 = true;
    byte entryIndex = 0;
    boolean active = false;
    boolean endFlag = false;
    byte mode4 = 1;
    int scrollX = 0;
    int scrollY = 128;
    int energy;
    int ammo;
    byte eventArg;
    int lastValue;
    static short[][] dataTable = null;
    static short[] ids = null;
    static String[] labels = null;
    static short[] delayTable = null;
    static short pickKind;
    static Image[] spriteImages = null;
    static byte chosenKind = -1;
    static byte enemyId = -1;
    String messageText = null;
    int goodsCount = 0;
    boolean firstFrame = true;
    int charsShown = 0;
    int charsTotal = 0;
    short animFrame;
    short counter;
    byte actionTimer = 0;
    byte[] buffer2 = null;
    byte activeUnit;
    byte comboCount;
    int centerX;
    int bottomY;
    static GameCanvas game;
    Graphics graphics;
    byte state;
    byte state2;
    byte mode2;
    SpriteSheet animA = null;
    StageScript cartoonPlayer = null;
    byte mode3 = 0;
    private int extraValue;
    private int extraOffset;
    private byte[][] extraGrid = null;
    boolean dissolved;
    boolean animDone;

    // Draws the current screen state and reacts to the key code held in bodyState.
    public void updateScreen() {
        // The graphics object is fetched again each call, so drawing follows the current screen
        // buffer.
        this.graphics = game.screenGraphics;
        switch (state) {
            case 0: {
                int spare1 = 0;
                int spare2 = 0;
                switch (bodyState) {
                    // While paused, -7 resumes and restores the sound channels. Otherwise it opens
                    // the field menu (state 5).
                    case -7:
                        if (paused) {
                            paused = false;
                            game.controlSound((byte) 2, (byte) 1);
                            game.controlSound((byte) 2, (byte) 5);
                            game.controlSound((byte) 2, (byte) 2);
                        } else {
                            state = 5;
                            game.sfxOn = 1;
                        }
                        // The key is consumed so it acts only once.
                        bodyState = 0;
                        break;
                    case -5:
                    case -6:
                        if (paused) {
                            // While paused, -5 or -6 leaves the game for menu state 4. The return
                            // skips all drawing for this frame.
                            reset();
                            game.controlSound((byte) 2, (byte) 6);
                            game.menuView.enterState((byte) 4, (short) 200);
                            bodyState = 0;
                            return;
                        }
                        // Only -5 checks the interaction records, and only when difficulty is not
                        // 1. A -6 key skips this and the label check and falls through to pausing.
                        if (delayTable != null && game.difficulty != 1 && bodyState == -5) {
                            // Records are 6 shorts: [0] is the kind, [1] is the side written
                            // below, and [4] and [5] are x and y.
                            for (int index = 0; index < delayTable.length; index += 6) {
                                boolean hit;
                                if (delayTable[index] == 20 || delayTable[index] == 21) {
                                    // Kinds 20 and 21 have their y shifted down 8 pixels before
                                    // snapping to the 24-pixel grid. For example, y = 40 snaps to
                                    // 24 normally but to 48 here. The player's box is 20 by 24 at
                                    // (playerX, originY).
                                    hit = rectsOverlap(delayTable[index + 4] / 24 * 24, (delayTable[index + 5] + 8) / 24 * 24, 24, 24, playerX, originY, 20, 24);
                                } else {
                                    hit = rectsOverlap(delayTable[index + 4] / 24 * 24, delayTable[index + 5] / 24 * 24, 24, 24, playerX, originY, 20, 24);
                                }
                                if (hit) {
                                    pickKind = delayTable[index];
                                    game.setUnlock((byte) pickKind);
                                    if (game.difficulty != 1) {
                                        // This records the side the player was on: 1 when the
                                        // player's top is at or below the object's bottom edge
                                        // minus 6, 2 within 4 pixels left of it, 3 within 4 pixels
                                        // right of it. With object x = 96, side 2 needs playerX 73
                                        // to 76 and side 3 needs 120 to 123. Any other position
                                        // leaves the field unchanged.
                                        if (originY >= delayTable[index + 5] + 24 - 6) {
                                            delayTable[index + 1] = 1;
                                        } else if (playerX <= delayTable[index + 4] - 20 && playerX > delayTable[index + 4] - 20 - 4) {
                                            delayTable[index + 1] = 2;
                                        } else if (playerX >= delayTable[index + 4] + 24 && playerX < delayTable[index + 4] + 24 + 4) {
                                            delayTable[index + 1] = 3;
                                        }
                                    }
                                    damageUnit(delayTable[index], game.gold);
                                    state = 4;
                                    bodyState = 0;
                                    // This break leaves only the for loop, so the first
                                    // overlapping record wins. Clearing bodyState just above it is
                                    // what stops the label check and the pause toggle below from
                                    // also firing on the same key press.
                                    break;
                                }
                            }
                        }
                        if (ids != null && labels != null && bodyState == -5) {
                            // Records are triples: x, y, and an index into labels.
                            for (int index = 0; index < ids.length; index += 3) {
                                if (rectsOverlap(ids[index + 0], ids[index + 1], 24, 24, playerX, originY, 20, 24)) {
                                    state = 9;
                                    messageText = labels[ids[index + 2]];
                                    bodyState = 0;
                                    return;
                                }
                            }
                        }
                        if (!paused && bodyState == -6) {
                            paused = true;
                            game.controlSound((byte) 2, (byte) 6);
                            bodyState = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Spawning and the reset it may trigger only run while walking is not paused and
                // mode4 is not one of the listed values.
                if (!paused && mode4 != 0 && mode4 != 3 && mode4 != 5 && mode4 != 8 && mode4 != 10 && mode4 != 13 && mode4 != 15 && mode4 != 18 && mode4 != 20 && mode4 != 23 && mode4 != 24) {
                    // phase is capped at 36, and items spawn only from 18 upward.
                    if (phase > 36) {
                        phase = 36;
                    }
                    if (phase >= 18) {
                        spawnItems(phase);
                        if (active3) {
                            bodyState = 0;
                            game.musicOn = 1;
                            resetState();
                        }
                    }
                }
                // Nothing is rendered here while paused or while active3 is set.
                if (!paused && !active3) {
                    renderFrame(armed, 0);
                }
                drawBackground((byte) 0, null);
                if (delayTable != null && spriteImages != null) {
                    drawSprites();
                }
                refresh();
                updateAnimation();
                // The hit check runs only if no key has left state 0 this frame. Returning on a
                // hit also skips drawing the soft-key frames.
                if (state == 0 && checkCastHit(mode4, game.gold)) {
                    return;
                } else if (paused) {
                    layoutText(0, 80, 0, 0, game.menuItems[57], this.graphics, -1894565886, -1, true, true, true);
                    layoutText(0, GameCanvas.screenHeight - game.textHeight - 10, 0, 0, game.menuItems[58], this.graphics, -1894565886, -1, true, true, true);
                    // barImage is a vertical strip of 9 equal frames, and the source y is the
                    // frame number times height/9. With a 180-pixel strip, frame 3 starts at y 60.
                    // The pause overlay uses frames 2 and 3, and normal walking uses 7 and 8.
                    game.drawSprite(0, GameCanvas.screenHeight - barImage.getHeight() / 9, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 2, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    game.drawSprite(GameCanvas.screenWidth - barImage.getWidth(), GameCanvas.screenHeight - barImage.getHeight() / 9, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 3, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                } else {
                    game.drawSprite(0, GameCanvas.screenHeight - barImage.getHeight() / 9, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 7, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    game.drawSprite(GameCanvas.screenWidth - barImage.getWidth(), GameCanvas.screenHeight - barImage.getHeight() / 9, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 8, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                break;
            }
            case 1: {
                int spare = 0;
                drawBackground((byte) 0, null);
                // The player is drawn only when its 20 by 24 box intersects the screen.
                if (playerX - scrollX > -20 && playerX - scrollX < GameCanvas.screenWidth && originY - scrollY > -24 && originY - scrollY < GameCanvas.screenHeight) {
                    refresh();
                }
                if (delayTable != null && spriteImages != null) {
                    drawSprites();
                }
                updateAnimation();
                short slide;
                // The message slides in while animFrame is 0 to 10, holds with slide = 11 (centre
                // x 88) from 11 to 30, then slides on as animFrame - 19. animFrame steps by 2, so
                // the message clears when animFrame first passes 45.
                if (animFrame >= 11 && animFrame <= 30) {
                    slide = 11;
                } else if (animFrame > 30) {
                    slide = (short) (animFrame - 19);
                } else {
                    slide = animFrame;
                }
                layoutText(slide * 8 - (messageText.length() * game.textWidth + 10) / 2, 100, messageText.length() * game.textWidth + 10, game.textHeight + 10, messageText, this.graphics, -1894565886, -592482, true, true, false);
                animFrame += 2;
                if (animFrame > 45) {
                    messageText = null;
                    state = 0;
                    animFrame = 0;
                    paused = false;
                }
                break;
            }
            case 2: {
                drawBackground((byte) 0, null);
                if (delayTable != null && spriteImages != null) {
                    drawSprites();
                }
                refresh();
                updateAnimation();
                drawPanel((byte) -1);
                drawItemDetails();
                this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                game.drawSprite(GameCanvas.screenWidth - barImage.getWidth() - 2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 3, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                if (((Integer) game.selectedIds.elementAt(animFrame)).intValue() == 8) {
                    game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 5, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                switch (bodyState) {
                    case -7:
                        state = 5;
                        animFrame = 0;
                        break;
                    case -5:
                    case -6:
                        // Only selectedIds entry 8 can be used outside battle, and only while
                        // rowSpan is strictly greater than its cost. rowSpan never goes below 0.
                        if (((Integer) game.selectedIds.elementAt(animFrame)).intValue() == 8 && game.rowSpan > costTable[0][0]) {
                            game.rowSpan -= costTable[0][0];
                            game.rowSpan = Math.max(0, game.rowSpan);
                            consumeCost((byte) 8, (byte) -1, (byte) 0);
                            animFrame = 0;
                            state = 8;
                        }
                        break;
                    case -2:
                        animFrame++;
                        if (animFrame >= game.selectedIds.size() - 1) {
                            // This clamps the cursor to the last entry.
                            animFrame = (short) (byte) ((byte) game.selectedIds.size() - 1);
                        }
                        break;
                    case -1:
                        animFrame--;
                        if (animFrame < 0) {
                            animFrame = 0;
                        }
                        break;
                    default:
                        break;
                }
                bodyState = 0;
                break;
            }
            case 3: {
                drawBackground((byte) 0, null);
                if (delayTable != null && spriteImages != null) {
                    drawSprites();
                }
                refresh();
                updateAnimation();
                drawPanel((byte) -1);
                drawTabbedPanel();
                this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                game.drawSprite(GameCanvas.screenWidth - barImage.getWidth() - 2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 3, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                if (counter == 0 && game.rectList.size() > 0) {
                    game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 5, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                switch (bodyState) {
                    case -7:
                        state = 5;
                        animFrame = 0;
                        counter = 0;
                        break;
                    case -5:
                    case -6:
                        // Using an item takes one from its stack and removes the stack at 0, then
                        // plays the state 8 animation.
                        if (counter == 0 && game.rectList.size() > 0) {
                            applyReward(((short[]) game.rectList.elementAt(animFrame))[0]);
                            ((short[]) game.rectList.elementAt(animFrame))[1]--;
                            if (((short[]) game.rectList.elementAt(animFrame))[1] <= 0) {
                                game.rectList.removeElementAt(animFrame);
                            }
                            state2 = 0;
                            state = 8;
                            animFrame = 0;
                        }
                        break;
                    case -4:
                        // counter selects the tab: 0 is rectList, 1 is spawnList, 2 is ownedIds.
                        // The cursor resets on every tab change.
                        counter++;
                        animFrame = 0;
                        if (counter > 2) {
                            counter = 2;
                        }
                        break;
                    case -3:
                        counter--;
                        animFrame = 0;
                        if (counter < 0) {
                            counter = 0;
                        }
                        break;
                    case -2:
                        animFrame++;
                        if (counter == 0) {
                            if (animFrame > game.rectList.size() - 1) {
                                animFrame = (short) (game.rectList.size() - 1);
                            }
                            break;
                        } else if (counter == 1) {
                            if (animFrame > game.spawnList.size() - 1) {
                                animFrame = (short) (game.spawnList.size() - 1);
                            }
                            break;
                        } else if (counter == 2 && animFrame > game.ownedIds.size() - 1) {
                            animFrame = (short) (game.ownedIds.size() - 1);
                        }
                        break;
                    case -1:
                        animFrame--;
                        if (animFrame < 0) {
                            animFrame = 0;
                        }
                        break;
                    default:
                        break;
                }
                bodyState = 0;
                break;
            }
            case 4: {
                drawBackground((byte) 0, null);
                if (delayTable != null && spriteImages != null) {
                    drawSprites();
                }
                refresh();
                // On a new entry the whole text is pending. pickKind 13 sets both counts to 0 so
                // the full composed text below is shown.
                if (this.firstFrame) {
                    charsShown = game.dialogLines[entryIndex].length();
                    charsTotal = game.dialogLines[entryIndex].length();
                    if (pickKind == 13) {
                        this.charsShown = 0;
                        this.charsTotal = 0;
                    }
                    this.firstFrame = false;
                }
                String title;
                // Odd entries take hintLines[0] as the title, and even entries take the title for
                // pickKind.
                if (entryIndex % 2 != 0) {
                    title = game.hintLines[0];
                } else {
                    title = game.hintLines[pickKind];
                }
                if (pickKind == 13 && this.charsTotal > 0) {
                    title = game.hintLines[13];
                }
                drawTextBox(0, GameCanvas.screenHeight - 92, title, -1894565886, -592482);
                int len = game.dialogLines[entryIndex].length();
                // charsTotal counts characters from the end of the entry, so this substring is the
                // part not yet shown. For example, with a 100-character entry and charsTotal 40,
                // it draws characters 60 to 99.
                String bodyText = game.dialogLines[entryIndex].substring(len - charsTotal, len);
                if (pickKind == 13) {
                    // pickKind 13 builds its text as dialogLines[0], then the goal amount, then
                    // dialogLines[1].
                    bodyText = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.dialogLines[0]))).append(game.goal).append(game.dialogLines[1])));
                    if (this.charsTotal > 0) {
                        bodyText = bodyText.substring(bodyText.length() - charsTotal, bodyText.length());
                    }
                }
                // The returned count is what is left over after the box is full. The next -5 or -6
                // key copies it into charsTotal, and a value of 0 or less moves on to the next
                // entry.
                charsShown = drawWrappedText(0, GameCanvas.screenHeight - 70, 176, 50, bodyText, -1894565886, -592482);
                this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                if (pickKind == 13 || pickKind == 1) {
                    game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 2, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    game.drawSprite(GameCanvas.screenWidth - barImage.getWidth() - 2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 3, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                } else {
                    if (charsShown > 0) {
                        game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    } else {
                        game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 2, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    }
                    // The cancel frame is drawn for exactly the kinds that the -7 key below
                    // closes.
                    if (pickKind == 5 || pickKind == 6 || (pickKind == 2 && game.gold == 20)) {
                        game.drawSprite(GameCanvas.screenWidth - barImage.getWidth() - 2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 3, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    }
                }
                switch (bodyState) {
                    case -7:
                        if (pickKind == 13 || pickKind == 1 || pickKind == 5 || pickKind == 6 || (pickKind == 2 && game.gold == 20)) {
                            state = 0;
                            game.resetFlags();
                            this.firstFrame = true;
                            entryIndex = 0;
                            bodyState = 0;
                            return;
                        }
                        break;
                    case -5:
                    case -6:
                        charsTotal = charsShown;
                        System.out.println("#####".concat(String.valueOf(String.valueOf(charsShown))));
                        if (charsShown <= 0) {
                            entryIndex++;
                            this.firstFrame = true;
                        }
                        // For pickKind 13 the dialogue stops halfway and becomes a payment step.
                        // With 5 dialog lines, len2 is 2, so advancing to entry 3 takes the else
                        // branch below.
                        int len2 = (game.dialogLines.length - 1) / 2;
                        if (entryIndex <= len2 || pickKind != 13) {
                            // Past the last entry, kind 1 opens the shop (state 7). Kinds 5 and 6
                            // set their unlock flag and, when gold is 15, go straight into battle
                            // setup.
                            if (entryIndex > game.dialogLines.length - 1) {
                                if (pickKind == 1) {
                                    state = 7;
                                    game.resetFlags();
                                    this.firstFrame = true;
                                    animFrame = 0;
                                    entryIndex = 0;
                                    bodyState = 0;
                                    return;
                                } else if (pickKind == 5) {
                                    state = 0;
                                    animFrame = 0;
                                    this.actionTimer = 0;
                                    this.firstFrame = true;
                                    game.unlockFishing = true;
                                    entryIndex = 0;
                                    bodyState = 0;
                                    if (game.gold == 15) {
                                        state = 13;
                                        bodyType = 1;
                                        // Battle starts with one unit slot. The unit is only added
                                        // when a kind has been chosen, and carryX and carryFor
                                        // copy its hit points and attack.
                                        units = new Vector(bodyType);
                                        UnitType unit = new UnitType(game);
                                        if (chosenKind != -1) {
                                            unit.loadSize(chosenKind);
                                            unit.computeTextPosition(bodyType, 0);
                                            unit.setType(chosenKind);
                                            units.addElement(unit);
                                            this.carryX = ((UnitType) units.elementAt(0)).hitPoints;
                                            carryFor = ((UnitType) units.elementAt(0)).attack;
                                        }
                                        advanceState(game.gold);
                                        game.resetFlags();
                                        armed = true;
                                        return;
                                    }
                                } else if (pickKind == 6) {
                                    state = 0;
                                    animFrame = 0;
                                    this.actionTimer = 0;
                                    this.firstFrame = true;
                                    game.unlockCave = true;
                                    entryIndex = 0;
                                    bodyState = 0;
                                    if (game.gold == 15) {
                                        state = 13;
                                        bodyType = 1;
                                        units = new Vector(bodyType);
                                        UnitType unit = new UnitType(game);
                                        if (enemyId != -1) {
                                            unit.loadSize(enemyId);
                                            unit.computeTextPosition(bodyType, 0);
                                            unit.setType(enemyId);
                                            units.addElement(unit);
                                            this.carryX = ((UnitType) units.elementAt(0)).hitPoints;
                                            carryFor = ((UnitType) units.elementAt(0)).attack;
                                        }
                                        advanceState(game.gold);
                                        game.resetFlags();
                                        armed = true;
                                        return;
                                    }
                                }
                                // A pending messageText keeps whatever state was set, so the
                                // message can still be shown.
                                if (messageText == null) {
                                    state = 0;
                                }
                                advanceState(game.gold);
                                game.resetFlags();
                                this.firstFrame = true;
                                entryIndex = 0;
                                bodyState = 0;
                                return;
                            }
                        } else {
                            // Paying the goal out of bonus refills barSpan and rowSpan to their
                            // maxima and plays the state 8 animation. If bonus is short, state 9
                            // shows a message instead.
                            if (game.bonus >= game.goal) {
                                game.bonus -= game.goal;
                                game.barSpan = game.barWidth;
                                game.rowSpan = game.rowWidth;
                                state = 8;
                            } else {
                                state = 9;
                                messageText = String.valueOf(String.valueOf(game.menuItems[6])).concat(String.valueOf(String.valueOf(game.menuItems[60])));
                            }
                            game.resetFlags();
                            this.firstFrame = true;
                            entryIndex = 0;
                            animFrame = 0;
                            bodyState = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                bodyState = 0;
                break;
            }
            case 5:
                switch (bodyState) {
                    case -7:
                        state = 0;
                        animFrame = 0;
                        bodyState = 0;
                        return;
                    case -5:
                    case -6:
                        // The menu has 4 entries. Direction keys jump the cursor directly: -1 to
                        // 0, -3 to 1, -4 to 2, -2 to 3.
                        if (animFrame == 0) {
                            state = 2;
                        } else if (animFrame == 1) {
                            // The scroll and player position are stored before the menu view takes
                            // over, so they can be restored later.
                            energy = scrollX;
                            ammo = scrollY;
                            savedX = playerX;
                            savedY = originY;
                            game.menuView.enterState((byte) 8, (short) 0);
                        } else if (animFrame == 2) {
                            state = 6;
                        } else if (animFrame == 3) {
                            state = 3;
                        }
                        animFrame = 0;
                        break;
                    case -4:
                        animFrame = 2;
                        break;
                    case -3:
                        animFrame = 1;
                        break;
                    case -2:
                        animFrame = 3;
                        break;
                    case -1:
                        animFrame = 0;
                        break;
                    default:
                        break;
                }
                bodyState = 0;
                drawBackground((byte) 0, null);
                if (delayTable != null && spriteImages != null) {
                    drawSprites();
                }
                refresh();
                updateAnimation();
                // The menu is drawn only if the key did not leave state 5.
                if (state == 5) {
                    drawMenu((byte) animFrame);
                }
                break;
            case 6: {
                switch (bodyState) {
                    case -7:
                        state = 5;
                        break;
                    default:
                        break;
                }
                bodyState = 0;
                int spare1 = 0;
                int spare2 = 0;
                int spare3 = 0;
                int spare4 = 0;
                int spare5 = 0;
                int spare6 = 0;
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The +1 covers the partial tile at the right edge.
                for (int col = 0; col < GameCanvas.screenWidth / buttonImage.getWidth() + 1; col++) {
                    game.drawSprite(col * buttonImage.getWidth(), 74, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0, buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    game.drawSprite(col * buttonImage.getWidth(), 168, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0, buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                game.drawSprite(GameCanvas.screenWidth - arrowUp.getWidth(), 34, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 0, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(0, 34, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 4, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(GameCanvas.screenWidth - arrowUp.getWidth(), 24, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 0, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(0, 24, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 4, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(24, 0, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 1, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(24, GameCanvas.screenHeight - arrowUp.getWidth(), arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 3, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(0, 0, hudTop.getWidth(), hudTop.getHeight(), 0, 0, 2, hudTop, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(GameCanvas.screenWidth - hudTop.getWidth(), 0, hudTop.getWidth(), hudTop.getHeight(), 0, 0, 5, hudTop, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(0, GameCanvas.screenHeight - hudTop.getHeight(), hudTop.getWidth(), hudTop.getHeight(), 0, 0, 4, hudTop, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(GameCanvas.screenWidth - hudTop.getWidth(), GameCanvas.screenHeight - hudTop.getHeight(), hudTop.getWidth(), hudTop.getHeight(), 0, 0, 0, hudTop, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                int value1 = game.barSpan;
                int value2 = game.rowSpan;
                int value3 = game.currentExp;
                int max1 = game.barWidth;
                int max2 = game.rowWidth;
                int max3 = game.expPerLevel;
                game.drawOutlinedText(game.menuItems[7], 10, 12, -269992, -7646946, this.graphics, 20);
                game.drawSprite(41, 14, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, 0, arrowImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                // Bar width is proportional to value over max. For example, a 60-pixel bar at 30
                // of 120 draws 15 pixels, and a value of 0 draws nothing.
                if (value1 > 0) {
                    game.drawSprite(42, 15, hpBarImage.getWidth() * value1 / max1, hpBarImage.getHeight(), 0, 0, 0, hpBarImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                drawNumber(value1, 106, 12, this.graphics);
                this.graphics.setColor(-269992);
                this.graphics.drawString("/", 133, 12, 20);
                drawNumber(max1, 140, 12, this.graphics);
                game.drawOutlinedText(game.menuItems[8], 10, 26, -269992, -7646946, this.graphics, 20);
                game.drawSprite(41, 30, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, 0, arrowImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                if (value2 > 0) {
                    game.drawSprite(42, 31, bubbleImage.getWidth() * value2 / max2, bubbleImage.getHeight(), 0, 0, 0, bubbleImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                drawNumber(value2, 106, 26, this.graphics);
                this.graphics.setColor(-269992);
                this.graphics.drawString("/", 133, 26, 20);
                drawNumber(max2, 140, 26, this.graphics);
                game.drawOutlinedText(game.menuItems[5], 10, 40, -269992, -7646946, this.graphics, 20);
                game.drawSprite(41, 44, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, 0, arrowImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                if (value3 > 0) {
                    game.drawSprite(42, 45, cursorImage.getWidth() * value3 / max3, cursorImage.getHeight(), 0, 0, 0, cursorImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                drawNumber(value3, 106, 40, this.graphics);
                this.graphics.setColor(-269992);
                this.graphics.drawString("/", 133, 40, 20);
                drawNumber(max3, 140, 40, this.graphics);
                game.drawOutlinedText(game.menuItems[9], 40, 54, -269992, -7646946, this.graphics, 20);
                drawNumber(game.level, 70, 56, this.graphics);
                game.drawOutlinedText(game.menuItems[6], 100, 54, -269992, -7646946, this.graphics, 20);
                drawNumber(game.bonus, 130, 56, this.graphics);
                this.graphics.drawImage(attributeImage, centerX - attributeImage.getWidth() / 2, 93, 20);
                game.drawOutlinedText(game.menuItems[10], centerX, (80 - game.textHeight) + 15, -269992, -7646946, this.graphics, 17);
                game.drawOutlinedText(game.menuItems[11], (centerX - (attributeImage.getWidth() / 2)) - (game.textWidth * 2) - 2, 121, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.menuItems[12], (centerX + offsetTable[2][18]) - (game.textWidth * 2) - 2, 89 + attributeImage.getHeight(), -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.menuItems[13], centerX + offsetTable[3][18] + 2, 89 + attributeImage.getHeight(), -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.menuItems[14], centerX + (attributeImage.getWidth() / 2) + 2, 89 + (attributeImage.getHeight() / 2) + offsetTable[4][19] - 3, -269992, -7646946, this.graphics, 20);
                // Each stat picks a column pair in its offsetTable row: (stat/10)*2 for x and the
                // next column for y. For example, stat 35 gives columns 6 and 7.
                int[] xs = {centerX + offsetTable[0][(game.boxWidth / 10) * 2], centerX + offsetTable[4][(game.boxHeight / 10) * 2], centerX + offsetTable[3][(game.iconWidth / 10) * 2], centerX + offsetTable[2][(game.iconHeight / 10) * 2], centerX + offsetTable[1][(game.gridRows / 10) * 2]};
                int[] ys = {84 + (attributeImage.getHeight() / 2) + offsetTable[0][((game.boxWidth / 10) * 2) + 1], 84 + (attributeImage.getHeight() / 2) + offsetTable[4][((game.boxHeight / 10) * 2) + 1], 84 + (attributeImage.getHeight() / 2) + offsetTable[3][((game.iconWidth / 10) * 2) + 1], 84 + (attributeImage.getHeight() / 2) + offsetTable[2][((game.iconHeight / 10) * 2) + 1], 84 + (attributeImage.getHeight() / 2) + offsetTable[1][((game.gridRows / 10) * 2) + 1]};
                this.graphics.setColor(-269992);
                // Five triangles fanned from (88, 120) fill the pentagon through the five stat
                // points.
                this.graphics.fillTriangle(88, 120, xs[0], ys[0] + 9, xs[1], ys[1] + 9);
                this.graphics.fillTriangle(88, 120, xs[1], ys[1] + 9, xs[2], ys[2] + 9);
                this.graphics.fillTriangle(88, 120, xs[2], ys[2] + 9, xs[3], ys[3] + 9);
                this.graphics.fillTriangle(88, 120, xs[3], ys[3] + 9, xs[4], ys[4] + 9);
                this.graphics.fillTriangle(88, 120, xs[4], ys[4] + 9, xs[0], ys[0] + 9);
                game.drawOutlinedText(game.menuItems[15], 10, GameCanvas.screenHeight - 43, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.menuItems[16], 10, GameCanvas.screenHeight - 23, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.menuItems[17], 66, GameCanvas.screenHeight - 43, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.menuItems[18], 66, GameCanvas.screenHeight - 23, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.menuItems[19], 121, GameCanvas.screenHeight - 43, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.menuItems[3], 121, GameCanvas.screenHeight - 23, -269992, -7646946, this.graphics, 20);
                drawNumber(game.slotX, 40, GameCanvas.screenHeight - 41, this.graphics);
                drawNumber(game.slotY, 40, GameCanvas.screenHeight - 21, this.graphics);
                drawNumber(game.cursorX, 96, GameCanvas.screenHeight - 41, this.graphics);
                drawNumber(game.cursorY, 96, GameCanvas.screenHeight - 21, this.graphics);
                drawNumber(game.labelX, 150, GameCanvas.screenHeight - 41, this.graphics);
                drawNumber(game.labelY, 150, GameCanvas.screenHeight - 21, this.graphics);
                break;
            }
            case 7:
            case 10:
                drawBackground((byte) 0, null);
                if (delayTable != null && spriteImages != null) {
                    drawSprites();
                }
                refresh();
                drawPanel((byte) -1);
                drawItemList();
                switch (bodyState) {
                    case -7:
                        state = 0;
                        animFrame = 0;
                        counter = 0;
                        goodsCount = 0;
                        break;
                    case -5:
                    case -6:
                        if (state == 7) {
                            if (counter == 0) {
                                int paid = 0;
                                // A buy succeeds only if bonus covers the price. The item joins an
                                // existing stack with the same id, or starts a new stack {id, 1}.
                                if (itemIds[animFrame] >= 5 && itemIds[animFrame] <= 10) {
                                    if (game.bonus >= itemStats[itemIds[animFrame] - 5][1]) {
                                        paid = 1;
                                        game.bonus -= itemStats[itemIds[animFrame] - 5][1];
                                    }
                                    if (paid != 0) {
                                        int added = 1;
                                        for (int index = 0; index < game.rectList.size(); index++) {
                                            if (((short[]) game.rectList.elementAt(index))[0] == itemIds[animFrame]) {
                                                ((short[]) game.rectList.elementAt(index))[1]++;
                                                added = 0;
                                                break;
                                            }
                                        }
                                        if (added != 0) {
                                            game.rectList.addElement(new short[]{itemIds[animFrame], 1});
                                        }
                                        // After a successful purchase this break keeps the shop in
                                        // state 7. Only an unpaid purchase reaches the switch to
                                        // state 10, where only -7 is handled.
                                        break;
                                    }
                                    this.state = 10;
                                    this.goodsCount = 0;
                                    break;
                                }
                                if (itemIds[animFrame] >= 17 && itemIds[animFrame] <= 25) {
                                    if (game.bonus >= itemDetails[itemIds[animFrame] - 17][2]) {
                                        paid = 1;
                                        game.bonus -= itemDetails[itemIds[animFrame] - 17][2];
                                    }
                                    if (paid != 0) {
                                        int added = 1;
                                        for (int index = 0; index < game.spawnList.size(); index++) {
                                            if (((short[]) game.spawnList.elementAt(index))[0] == itemIds[animFrame]) {
                                                ((short[]) game.spawnList.elementAt(index))[1]++;
                                                added = 0;
                                                break;
                                            }
                                        }
                                        if (added != 0) {
                                            game.spawnList.addElement(new short[]{itemIds[animFrame], 1});
                                        }
                                        break;
                                    }
                                    this.state = 10;
                                    this.goodsCount = 0;
                                }
                                break;
                            } else if (counter == 1) {
                                // The sell tab shows rectList entries first, then spawnList
                                // entries. A cursor past the end of rectList is offset into
                                // spawnList; for example, with 2 rectList entries, animFrame 3
                                // sells spawnList element 1.
                                if (animFrame <= game.rectList.size() - 1) {
                                    if (game.rectList.size() > 0) {
                                        ((short[]) game.rectList.elementAt(animFrame))[1]--;
                                        game.bonus += itemStats[((short[]) game.rectList.elementAt(animFrame))[0] - 5][2];
                                        if (((short[]) game.rectList.elementAt(animFrame))[1] <= 0) {
                                            game.rectList.removeElementAt(animFrame);
                                            animFrame--;
                                            animFrame = animFrame < 0 ? (short) 0 : animFrame;
                                        }
                                    }
                                    break;
                                } else if (game.spawnList.size() > 0 && ((short[]) game.spawnList.elementAt(animFrame - game.rectList.size()))[0] >= 17 && ((short[]) game.spawnList.elementAt(animFrame - game.rectList.size()))[0] <= 25) {
                                    game.bonus += itemDetails[((short[]) game.spawnList.elementAt(animFrame - game.rectList.size()))[0] - 17][3];
                                    ((short[]) game.spawnList.elementAt(animFrame - game.rectList.size()))[1]--;
                                    if (((short[]) game.spawnList.elementAt(animFrame - game.rectList.size()))[1] <= 0) {
                                        game.spawnList.removeElementAt(animFrame - game.rectList.size());
                                        animFrame--;
                                        animFrame = animFrame < 0 ? (short) 0 : animFrame;
                                        goodsCount--;
                                        goodsCount = goodsCount < 0 ? 0 : goodsCount;
                                    }
                                }
                            }
                        }
                        break;
                    case -4:
                        if (state == 7) {
                            counter++;
                            animFrame = 0;
                            if (counter > 1) {
                                counter = 1;
                            }
                            if (counter == 1) {
                                // This adds one for each spawnList entry with an id from 17 to 25.
                                for (int index = 0; index < game.spawnList.size(); index++) {
                                    if ((((short[]) game.spawnList.elementAt(index))[0] >= 17 && ((short[]) game.spawnList.elementAt(index))[0] <= 20) || (((short[]) game.spawnList.elementAt(index))[0] >= 21 && ((short[]) game.spawnList.elementAt(index))[0] <= 25)) {
                                        goodsCount++;
                                    }
                                }
                            }
                        }
                        break;
                    case -3:
                        if (state == 7) {
                            counter--;
                            animFrame = 0;
                            if (counter < 0) {
                                counter = 0;
                            }
                            if (counter == 1) {
                                for (int index = 0; index < game.spawnList.size(); index++) {
                                    if ((((short[]) game.spawnList.elementAt(index))[0] >= 17 && ((short[]) game.spawnList.elementAt(index))[0] <= 20) || (((short[]) game.spawnList.elementAt(index))[0] >= 21 && ((short[]) game.spawnList.elementAt(index))[0] <= 25)) {
                                        goodsCount++;
                                    }
                                }
                            }
                        }
                        break;
                    case -2:
                        if (state == 7) {
                            animFrame++;
                            if (counter == 0) {
                                if (animFrame > itemIds.length - 1) {
                                    animFrame = (short) (itemIds.length - 1);
                                }
                                break;
                            }
                            // The sell tab's cursor spans both lists together.
                            if (counter == 1 && animFrame > game.rectList.size() + game.spawnList.size() - 1) {
                                animFrame = (short) (game.rectList.size() + game.spawnList.size() - 1);
                            }
                        }
                        break;
                    case -1:
                        if (state == 7) {
                            animFrame--;
                            if (animFrame < 0) {
                                animFrame = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                bodyState = 0;
                break;
            case 8:
                drawBackground((byte) 0, null);
                if (delayTable != null && spriteImages != null) {
                    drawSprites();
                }
                refresh();
                // arrowLeft holds 3 frames side by side, and animFrame/2 picks one. The sprite is
                // centred on the 20-pixel player and bottom-aligned with its 24-pixel box. After 6
                // frames the walking state (0) returns.
                game.drawSprite(playerX - scrollX - (arrowLeft.getWidth() / 3 - 20) / 2, originY - scrollY - (arrowLeft.getHeight() - 24), arrowLeft.getWidth() / 3, arrowLeft.getHeight(), arrowLeft.getWidth() / 3 * (animFrame / 2), 0, 0, arrowLeft, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                updateAnimation();
                animFrame++;
                animFrame = animFrame >= 6 ? (short) 0 : animFrame;
                state = animFrame == 0 ? (byte) 0 : state;
                break;
            case 9: {
                drawBackground((byte) 0, null);
                if (playerX - scrollX > -20 && playerX - scrollX < GameCanvas.screenWidth && originY - scrollY > -24 && originY - scrollY < GameCanvas.screenHeight) {
                    refresh();
                }
                if (delayTable != null && spriteImages != null) {
                    drawSprites();
                }
                updateAnimation();
                layoutText(centerX - (messageText.length() * game.textWidth + 10) / 2, 100, messageText.length() * game.textWidth + 10, game.textHeight + 10, messageText, this.graphics, -1894565886, -592482, true, true, true);
                // Any key dismisses the message.
                if (bodyState != 0) {
                    state = 0;
                    messageText = null;
                    bodyState = 0;
                    return;
                }
                break;
            }
            case 11: {
                switch (bodyState) {
                    case -5:
                    case -6:
                        charsTotal = charsShown;
                        if (charsShown <= 0) {
                            entryIndex++;
                            this.firstFrame = true;
                        }
                        if (entryIndex > game.dialogLines.length - 1) {
                            advanceState(game.gold);
                            game.resetFlags();
                            this.firstFrame = true;
                            entryIndex = 0;
                            bodyState = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                bodyState = 0;
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.firstFrame) {
                    this.charsShown = game.dialogLines[this.entryIndex].length();
                    this.charsTotal = game.dialogLines[this.entryIndex].length();
                    this.firstFrame = false;
                }
                // Titles alternate between hintLines 22 and 23 by entry.
                String title = entryIndex % 2 != 0 ? game.hintLines[23] : game.hintLines[22];
                drawTextBox(0, GameCanvas.screenHeight - 92, title, -1894565886, -592482);
                int len = game.dialogLines[entryIndex].length();
                String bodyText = game.dialogLines[entryIndex].substring(len - charsTotal, len);
                charsShown = drawWrappedText(0, GameCanvas.screenHeight - 70, 176, 50, bodyText, -1894565886, -592482);
                this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                if (charsShown > 0) {
                    game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    break;
                }
                game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 2, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                break;
            }
            case 12:
            case 13:
                // The screen dissolves out first. Once it finishes, assets are reloaded and sound
                // is switched exactly once, unless endFlag is set; then the new scene fades in.
                if (!dissolved) {
                    dissolved = dissolve(this.graphics, 18, 0);
                    if (dissolved && !endFlag) {
                        if (state == 13) {
                            reloadAssets((byte) 13);
                            game.controlSound((byte) 2, (byte) 6);
                            game.controlSound((byte) 1, (byte) 1);
                            game.controlSound((byte) 1, (byte) 5);
                            game.controlSound((byte) 1, (byte) 2);
                        } else if (state == 12) {
                            reloadAssets((byte) 12);
                            game.controlSound((byte) 1, (byte) 6);
                            game.controlSound((byte) 2, (byte) 1);
                            game.controlSound((byte) 2, (byte) 5);
                            game.controlSound((byte) 2, (byte) 2);
                        }
                    }
                } else {
                    if (state == 13) {
                        drawStaticMap(mode4);
                    } else if (state == 12) {
                        if (armed) {
                            updateScene(true);
                        } else {
                            drawBackground((byte) 0, null);
                            refresh();
                            if (delayTable != null && spriteImages != null) {
                                drawSprites();
                            }
                        }
                    }
                    animDone = revealFade(this.graphics, 20, 0);
                    if (animDone) {
                        if (state == 13) {
                            // Entering battle starts at the command menu with no card selected.
                            state = 16;
                            state2 = 0;
                            currentBank = -1;
                            hoveredCard = -1;
                            animFrame = 0;
                            this.actionTimer = 0;
                            dissolved = false;
                            animDone = false;
                            active3 = false;
                            return;
                        } else if (state == 12) {
                            // Leaving a scene with endFlag set may queue a result message (mode3
                            // 2) instead of returning straight to walking.
                            if (!armed) {
                                if (endFlag) {
                                    animFrame = 0;
                                    this.actionTimer = 0;
                                    dissolved = false;
                                    animDone = false;
                                    endFlag = false;
                                    if (this.mode3 == 2) {
                                        messageText = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[4]))).append(game.descriptions[0]).append(game.descriptions[4])));
                                        state = 9;
                                    } else {
                                        state = 0;
                                    }
                                    return;
                                }
                                state = 0;
                                animFrame = 0;
                                this.actionTimer = 0;
                                dissolved = false;
                                animDone = false;
                                active3 = false;
                                return;
                            } else if (armed && mode3 == 0) {
                                state = 15;
                                animFrame = 0;
                                this.actionTimer = 0;
                                dissolved = false;
                                animDone = false;
                                active3 = false;
                                return;
                            } else if (armed && mode3 != 0) {
                                state = 15;
                                dissolved = false;
                                animDone = false;
                                active3 = false;
                                animFrame = 0;
                                this.actionTimer = 0;
                                // mode3 6 restarts the scene scroll at the origin.
                                if (mode3 == 6) {
                                    scrollX = 0;
                                    scrollY = 0;
                                }
                            }
                        }
                    }
                }
                break;
            case 14: {
                // The confirm key is only accepted once the fade has reached frame 15.
                if (animFrame >= 15 && (bodyState == -5 || bodyState == -6)) {
                    state = 15;
                    armed = true;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // One byte is allocated per entry in StageScript.queues as the scene starts.
                    this.buffer2 = new byte[StageScript.queues.size()];
                    break;
                }
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int spare1 = 0;
                int spare2 = 0;
                // The title fades in: grey level is animFrame times 21, capped at 255. Frame 10
                // gives 210 and frame 15 gives 255; animFrame stops at 15.
                int min = Math.min(255, Math.abs(animFrame) * 21);
                this.graphics.setColor(min, min, min);
                int color = this.graphics.getColor();
                layoutText(0, 60, GameCanvas.screenWidth, 76, game.titles[0], this.graphics, 0, color, false, false, false);
                if (animFrame >= 15) {
                    layoutText(0, (GameCanvas.screenHeight - game.textHeight) - 10, 0, 0, "确定", this.graphics, 0, color, true, false, false);
                }
                animFrame++;
                animFrame = animFrame > 15 ? (short) 15 : animFrame;
                break;
            }
            case 15:
                if (armed) {
                    updateScene(true);
                }
                break;
            case 16:
                drawStaticMap(mode4);
                switch (state2) {
                    case 0:
                        drawPanel((byte) -1);
                        updateState(state2);
                        drawTabs(this.actionTimer);
                        switch (bodyState) {
                            case -5:
                            case -6:
                                // actionTimer is the command cursor, 0 to 3. Direction keys set it
                                // directly.
                                switch (actionTimer) {
                                    case 0:
                                        state2 = 1;
                                        currentBank = -1;
                                        hoveredCard = -1;
                                        this.actionTimer = 0;
                                        bodyState = 0;
                                        break;
                                    case 1:
                                        state2 = 6;
                                        currentBank = -1;
                                        hoveredCard = -1;
                                        animFrame = 0;
                                        bodyState = 0;
                                        break;
                                    case 2:
                                        state2 = 12;
                                        animFrame = 0;
                                        counter = 0;
                                        bodyState = 0;
                                        break;
                                    case 3:
                                        // Retreat is only offered when not armed.
                                        if (!armed) {
                                            // The retreat roll succeeds when a random 1..100 is at
                                            // most 50 plus the chosen kind's stats[9] minus
                                            // labelY. For example, 12 and 20 give a 42 percent
                                            // chance. The result only picks which message is
                                            // composed into playerName.
                                            if ((byte) game.randomInRange(1, 100) <= (byte) (50 + (UnitType.stats[chosenKind][9] - game.labelY))) {
                                                this.canRetreat = true;
                                            } else {
                                                canRetreat = false;
                                            }
                                            if (canRetreat) {
                                                game.playerName = String.valueOf(String.valueOf(game.menuItems[0])).concat(String.valueOf(String.valueOf(game.menuItems[1])));
                                            } else {
                                                game.playerName = String.valueOf(String.valueOf(game.menuItems[0])).concat(String.valueOf(String.valueOf(game.menuItems[2])));
                                            }
                                            this.mode2 = 0;
                                            state2 = 4;
                                            active = true;
                                            this.actionTimer = 0;
                                            textX = 88;
                                            textY = 128;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -4:
                                this.actionTimer = 2;
                                break;
                            case -3:
                                this.actionTimer = 1;
                                break;
                            case -2:
                                this.actionTimer = 3;
                                break;
                            case -1:
                                this.actionTimer = 0;
                                break;
                            default:
                                break;
                        }
                        bodyState = 0;
                        break;
                    case 1:
                        if (state2 == 1) {
                            drawPanel(this.actionTimer);
                        }
                        updateState(state2);
                        switch (bodyState) {
                            case -7:
                                state2 = 0;
                                currentBank = -1;
                                hoveredCard = -1;
                                counter = 0;
                                animFrame = 0;
                                this.actionTimer = 0;
                                break;
                            case -5:
                            case -6:
                                // With no card chosen, the key starts a plain action on the
                                // highlighted unit (state2 2). Otherwise canAct decides between
                                // running the card (state2 7) and ending the turn (state2 3).
                                if (currentBank < 0) {
                                    state2 = 2;
                                    activeUnit = this.actionTimer;
                                    animFrame = 8;
                                    this.actionTimer = 5;
                                    break;
                                }
                                if (canAct) {
                                    state2 = 7;
                                    frame = 0;
                                    this.comboCount = 0;
                                } else if (!canAct) {
                                    state2 = 3;
                                    currentBank = -1;
                                    hoveredCard = -1;
                                    animFrame = 0;
                                    this.actionTimer = 0;
                                    currentUnit = 0;
                                    frame = 4;
                                    // Ending the turn without acting still advances every unit's
                                    // timed effects, one call per unit.
                                    for (byte unitIndex = 0; unitIndex < units.size(); unitIndex++) {
                                        tickMemberEffects(unitIndex);
                                    }
                                }
                                activeUnit = this.actionTimer;
                                break;
                            case -2:
                                this.actionTimer++;
                                // The cursor is kept within the unit list.
                                if (this.actionTimer >= units.size()) {
                                    this.actionTimer = (byte) (units.size() - 1);
                                }
                                break;
                            case -1:
                                this.actionTimer--;
                                if (this.actionTimer <= 0) {
                                    this.actionTimer = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        bodyState = 0;
                        break;
                    case 2:
                        if (!allCleared) {
                            drawPanel(activeUnit);
                        }
                        updateState(state2);
                        break;
                    case 3:
                        drawPanel((byte) -1);
                        updateState(state2);
                        break;
                    case 4:
                        if (mode2 == 2 || mode2 == 10) {
                            if (!allCleared) {
                                drawPanel(activeUnit);
                            }
                        } else if (mode2 == 11 || mode2 == 9 || mode2 == 3 || mode2 == 0) {
                            drawPanel((byte) -1);
                        }
                        updateState(state2);
                        // Here actionTimer counts message frames rather than a cursor position.
                        this.actionTimer++;
                        System.out.println(String.valueOf(String.valueOf(game.playerName)).concat("info+++"));
                        drawMessage(this.actionTimer, game.playerName);
                        break;
                    case 5:
                        drawPanel((byte) -1);
                        updateState(state2);
                        if (mode2 == 11) {
                            state2 = 3;
                            currentBank = -1;
                            hoveredCard = -1;
                            animFrame = 0;
                            this.actionTimer = 0;
                            currentUnit = 0;
                            frame = 4;
                        }
                        break;
                    case 6:
                    case 14:
                        drawPanel((byte) -1);
                        updateState(state2);
                        drawItemDetails();
                        this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                        if (state2 == 6) {
                            game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 5, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        }
                        game.drawSprite(GameCanvas.screenWidth - barImage.getWidth() - 2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 3, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        switch (bodyState) {
                            case -7:
                                state2 = 0;
                                currentBank = -1;
                                hoveredCard = -1;
                                counter = 0;
                                animFrame = 0;
                                this.actionTimer = 0;
                                break;
                            case -5:
                            case -6:
                                if (state2 == 6 && active2) {
                                    currentBank = ((Integer) game.selectedIds.elementAt(animFrame)).byteValue();
                                    int result = checkSkillCost(currentBank, (byte) -1);
                                    if (result > 0 && active2) {
                                        this.actionTimer = 0;
                                        frame = 0;
                                        // Cards 8 and 14 to 17 go straight to the action state 7.
                                        // Other cards first go to target selection in state2 1. A
                                        // negative cost check opens state2 14, and zero does
                                        // nothing.
                                        if (currentBank != 8 && (currentBank < 14 || currentBank > 17)) {
                                            if (active2) {
                                                state2 = 1;
                                                break;
                                            }
                                            state2 = 0;
                                            break;
                                        }
                                        if (active2) {
                                            state2 = 7;
                                            break;
                                        }
                                        state2 = 0;
                                        break;
                                    }
                                    if (result < 0 && active2) {
                                        state2 = 14;
                                    }
                                }
                                break;
                            case -2:
                                animFrame++;
                                if (animFrame >= game.selectedIds.size() - 1) {
                                    animFrame = (short) (byte) ((byte) game.selectedIds.size() - 1);
                                }
                                break;
                            case -1:
                                animFrame--;
                                if (animFrame <= 0) {
                                    animFrame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        bodyState = 0;
                        break;
                    case 7:
                    case 11:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawPanel((byte) -1);
                        updateState(state2);
                        break;
                    case 8:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawPanel(currentUnit);
                        updateState(state2);
                        break;
                    case 9:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawPanel((byte) -1);
                        updateState(state2);
                        break;
                    case 10:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (!allCleared) {
                            drawPanel(activeUnit);
                        }
                        updateState(state2);
                        break;
                    case 12:
                        drawPanel((byte) -1);
                        updateState(state2);
                        drawTabbedPanel();
                        this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                        if (counter != 2) {
                            game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 5, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        }
                        game.drawSprite(GameCanvas.screenWidth - barImage.getWidth() - 2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2, barImage.getWidth(), barImage.getHeight() / 9, 0, barImage.getHeight() / 9 * 3, 0, barImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        switch (bodyState) {
                            case -7:
                                state2 = 0;
                                currentBank = -1;
                                hoveredCard = -1;
                                counter = 0;
                                animFrame = 0;
                                this.actionTimer = 0;
                                break;
                            case -5:
                            case -6:
                                // Using an item in battle consumes one from the selected stack and
                                // returns to the command menu.
                                if (counter == 0 && game.rectList.size() != 0) {
                                    currentBank = -1;
                                    hoveredCard = -1;
                                    applyReward(((short[]) game.rectList.elementAt(animFrame))[0]);
                                    ((short[]) game.rectList.elementAt(animFrame))[1]--;
                                    if (((short[]) game.rectList.elementAt(animFrame))[1] <= 0) {
                                        game.rectList.removeElementAt(animFrame);
                                    }
                                    this.actionTimer = 0;
                                    animFrame = 0;
                                    counter = 0;
                                    break;
                                } else if (counter == 1 && game.spawnList.size() != 0) {
                                    currentBank = -1;
                                    hoveredCard = -1;
                                    applyReward(((short[]) game.spawnList.elementAt(animFrame))[0]);
                                    ((short[]) game.spawnList.elementAt(animFrame))[1]--;
                                    if (((short[]) game.spawnList.elementAt(animFrame))[1] <= 0) {
                                        game.spawnList.removeElementAt(animFrame);
                                    }
                                    this.actionTimer = 0;
                                    animFrame = 0;
                                    counter = 0;
                                }
                                break;
                            case -4:
                                counter++;
                                animFrame = 0;
                                if (counter > 2) {
                                    counter = 2;
                                }
                                break;
                            case -3:
                                counter--;
                                animFrame = 0;
                                if (counter < 0) {
                                    counter = 0;
                                }
                                break;
                            case -2:
                                animFrame++;
                                if (counter == 0) {
                                    if (animFrame > game.rectList.size() - 1) {
                                        animFrame = (short) (game.rectList.size() - 1);
                                    }
                                    break;
                                } else if (counter == 1) {
                                    if (animFrame > game.spawnList.size() - 1) {
                                        animFrame = (short) (game.spawnList.size() - 1);
                                    }
                                    break;
                                } else if (counter == 2 && animFrame > game.ownedIds.size() - 1) {
                                    animFrame = (short) (game.ownedIds.size() - 1);
                                }
                                break;
                            case -1:
                                animFrame--;
                                if (animFrame < 0) {
                                    animFrame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        bodyState = 0;
                        break;
                    case 13:
                        drawPanel((byte) -1);
                        updateState(state2);
                        game.drawSprite(centerX - (topBackImage.getWidth() / 2), 80, topBackImage.getWidth(), topBackImage.getHeight(), 0, 0, 0, topBackImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        game.drawSprite(centerX - (gameOverImage.getWidth() / 2), 90, gameOverImage.getWidth(), gameOverImage.getHeight(), 0, 0, 0, gameOverImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        animFrame++;
                        // Game over holds for 20 frames, then returns to menu state 4.
                        if (animFrame >= 20) {
                            reset();
                            game.controlSound((byte) 2, (byte) 6);
                            game.menuView.enterState((byte) 4, (short) 200);
                        }
                        break;
                    case 15:
                        drawPanel((byte) -1);
                        updateState(state2);
                        break;
                    case 16:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawPanel((byte) 0);
                        updateState(state2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
}

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class holds the state for map walking, the field menu, shop, dialogue, transitions and
 * battle. updateScreen redraws once per call and dispatches on state, and inside battle (state 16)
 * on state2.
 */
public class BattleScreen {
  final static byte MODE_DEFEND = 3;
  final static byte TERRAIN_PLAIN = 0;
  final static byte SUB_SECOND_ROW = 2;
  final static byte TERRAIN_FOREST = 1;
  final static short[] buttonPositions = new short[] { 73, 148, 46, 164, 101, 164, 73, 179 };
  final static byte MAX_CURSOR_STEP = 2;
  final static byte LEVEL_COUNT = 2;
  final static byte MENU_ROW_COUNT = 20;
  final static short LINE_HEIGHT = 60;
  /**
   * Row k holds k + 1 pairs, so the row lengths are 2, 4 and 6 values.
   */
  final static short[][] PANEL_SLOTS = new short[][] { new short[] { 15, 108 }, new short[] { 15, 80, 15, 120 }, new short[] { 30, 60, 15, 100, 30, 140 } };
  final static short BOARD_HEIGHT = 140;
  final static short BOARD_WIDTH = 109;
  final static byte SPRITE_SIZE = 24;
  final static byte GRID_STEP = 20;
  final static byte HUD_HEIGHT = 24;
  final static byte HUD_PADDING = 4;
  final static int FIRST_SLOT = 0;
  final static int MAX_HP = 25;
  /**
   * Rows are indexed by item id minus 5 (ids 5 to 10). Column 0 is the amount useItem adds and
   * describeItem shows: 15, 50 or 100. Column 1 is the purchase price taken from money, and
   * column 2 is the amount returned when one is sold. For example, id 6 costs 55 and sells back
   * for 13.
   */
  final static short[][] POTION_STATS = new short[][] { new short[] { 15, 15, 3 }, new short[] { 50, 55, 13 }, new short[] { 100, 115, 28 }, new short[] { 15, 20, 5 }, new short[] { 50, 70, 17 }, new short[] { 100, 135, 33 } };
  /**
   * Nine rows of four values, indexed by item id minus 17 (ids 17 to 25). describeItem reads
   * rows 4 to 8 for ids 21 to 25, showing column 0 with a percent sign and column 1 between
   * uiWords 50 and 51. Column 2 is the purchase price, and column 3 is the amount returned when
   * one is sold. For example, id 17 costs 35 and sells for 8.
   */
  final static short[][] itemDetails = new short[][] { new short[] { 0, 0, 35, 8 }, new short[] { 0, 0, 85, 21 }, new short[] { 0, 0, 105, 26 }, new short[] { 0, 0, 135, 33 }, new short[] { 10, 3, 40, 10 }, new short[] { 0, 1, 60, 15 }, new short[] { 5, 3, 80, 20 }, new short[] { 0, 2, 100, 25 }, new short[] { 20, 2, 120, 30 } };
  /**
   * This is the shop's stock in display order, indexed by animFrame on the buy tab. Ids 5 to 10
   * are priced from POTION_STATS and 17 to 25 from itemDetails; ids in any other range are never
   * bought.
   */
  final static short[] itemIds = new short[] { 5, 6, 7, 8, 9, 10, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
  /**
   * There are 15 rows of three values each (cost, amount, turns), one for each spell id 8 to 22,
   * indexed by id - FIRST_SPELL_ID.
   */
  final static short[][] SPELL_STATS = new short[][] { new short[] { 10, 0, 0 }, new short[] { 5, 8, 0 }, new short[] { 15, 18, 0 }, new short[] { 20, 24, 0 }, new short[] { 25, 30, 0 }, new short[] { 30, 36, 0 }, new short[] { 10, 10, 3 }, new short[] { 10, 10, 3 }, new short[] { 15, 10, 3 }, new short[] { 15, 10, 3 }, new short[] { 10, 10, 3 }, new short[] { 10, 0, 1 }, new short[] { 10, 5, 3 }, new short[] { 10, 0, 2 }, new short[] { 10, 20, 2 } };
  /**
   * There are five rows of ten pairs, and each pair is the cumulative offset for one step. Row 0
   * moves 3 per step along the second value, reaching -30 after ten steps. Row 3 grows by (2, 3)
   * per step and ends at (20, 30).
   */
  final static int[][] STAT_CHART_OFFSETS = new int[][] { new int[] { 0, -3, 0, -6, 0, -9, 0, -12, 0, -15, 0, -18, 0, -21, 0, -24, 0, -27, 0, -30 }, new int[] { -3, -1, -6, -1, -9, -2, -12, -2, -15, -3, -18, -4, -21, -4, -24, -5, -27, -6, -30, -6 }, new int[] { -2, 3, -4, 6, -6, 9, -8, 12, -10, 15, -12, 18, -14, 21, -16, 24, -18, 27, -20, 30 }, new int[] { 2, 3, 4, 6, 6, 9, 8, 12, 10, 15, 12, 18, 14, 21, 16, 24, 18, 27, 20, 30 }, new int[] { 3, -1, 6, -1, 9, -2, 12, -2, 15, -3, 18, -4, 21, -4, 24, -5, 27, -6, 30, -6 } };
  final static byte START_LEVEL = 1;
  final static byte FIRST_SCENE = 0;

  final static byte TERRAIN_WATER = 1;

  final static byte ACTION_NONE = 0;
  final static byte TARGET_SELF = 0;
  final static byte TARGET_ENEMY = 1;
  final static byte TARGET_ALLY = 2;
  final static byte TARGET_ITEM = 3;
  final static byte EFFECT_HEAL = 4;
  final static byte MODE_GRAB = 5;

  final static byte STATE_MENU = 6;
  final static byte STATE_BATTLE = 7;
  final static byte STATE_RESULT = 8;
  final static byte EFFECT_POISON = 9;
  final static byte EFFECT_BURN = 10;
  final static byte EFFECT_STUN = 11;
  final static byte EFFECT_SLEEP = 12;
  final static byte EFFECT_CURSE = 13;

  final static byte STATE_SAVE = 14;
  final static byte STATE_ITEMS = 15;
  final static byte STATE_OPTIONS = 16;

  // 玩家在地图上的x坐标位置;
  /**
   * playerX and playerY are the top left corner of the 20x24 player box that checkStoryTrigger tests.
   */
  int playerX = 24;
  int playerY = 264;
  int drawX;
  int drawY;
  int savedX;
  int savedY;
  /**
   * Starts at 9 so the first player draw uses frame 4 before the loop settles.
   */
  byte portraitFrame = 9;
  /**
   * The frame counts ticks, and each sprite column shows for two ticks (column = frame / 2).
   * drawPlayerSprite and several updateBattlePlayer cases share and reset it.
   */
  byte frame = 0;
  byte stepsWalked = 0;

  final static byte SUB_FIRST = 0;
  final static byte SUB_SECOND = 1;
  final static byte SUB_OTHER = 2;
  final static byte SUB_FIFTH = 3;
  final static byte SUB_SIXTH = 4;
  final static byte MODE_TALK = 6;
  final static byte CMD_SKIP = 12;
  final static byte SUB_THIRD = 7;
  /**
   * Subtracted from item ids to index SPELL_STATS, so id 8 maps to row 0.
   */
  final static byte FIRST_SPELL_ID = 8;
  final static byte SUB_SEVENTH = 9;
  final static byte SUB_EIGHTH = 10;
  final static byte SUB_NINTH = 11;
  final static byte SUB_TENTH = 13;
  final static byte SUB_ELEVENTH = 14;
  final static byte SUB_TWELFTH = 15;
  final static byte SUB_THIRTEENTH = 16;
  final static byte MODE_WAIT = 5;

  // -1表示静止，0表示向上移动，1表示向下移动，2表示向左移动，3表示向右移动;
  byte scrollDirection;
  boolean dirty;
  /**
   * A value of -1 means no card or bank is selected. It is always reset together with
   * enemySpell.
   */
  static byte playerSpell = -1;
  static byte enemySpell = -1;
  int frameIndex;
  int selectedIndex;
  int firstCol;
  int newCount;
  int offsetY;
  int cursorX;
  int cursorY;
  int pendingIndex;
  public Image playerImage = null;
  public Image menuTabsImage = null;
  public Image[] mapTiles = null;
  public byte[] tilesetIds = null;
  public Image[] sceneImages = null;
  public Image cornerImage = null;
  public Image borderCornerImage = null;
  public Image screenCornerImage = null;
  public Image borderEdgeImage = null;
  public Image arrowUp = null;
  public Image topFrameImage = null;
  public Image itemUseImage = null;
  public Image bottomBar = null;
  public Image softKeyImage = null;
  public Image barFrameImage = null;
  // 血条
  public Image hpBarImage = null;
  // 魔法条
  public Image mpBarImage = null;
  // 经验条
  public Image expBarImage = null;
  public Image digitsImage = null;
  public Image attributeImage = null;
  public Image gameOverImage = null;
  public Image topBackImage = null;
  public Image playerBattleImage = null;
  public Image playerMagicImage = null;
  public Image monsterImage = null;
  public Image enemyImage = null;
  public Image enemyMagicImage = null;
  public Image spellImage = null;
  public Image statusIconsImage = null;
  byte heldKey;
  byte enemyCount;
  /**
   * Every element is a UnitType, and unit, unitX, activeUnit and currentUnit - 1 are all indexes
   * into this list.
   */
  Vector units = null;
  short totalRewardExp;
  short totalRewardMoney;
  byte currentUnit = 0;
  int textX;
  int textY;
  boolean paused = false;
  boolean muted = false;
  boolean finished = false;
  boolean gameOver = false;
  /**
   * True while a scripted scene runs. advanceStory also sets it in phase 22, and phase 18 needs it and clears it.
   */
  boolean sceneActive = false;
  boolean encounterPending = false;
  boolean allCleared = false;
  boolean canRetreat = false;
  boolean autoBattle = false;
  byte autoBattleCount = 0;
  boolean attackedThisTurn = false;
  boolean canAct = true;
  boolean canCastSpells = true;
  byte entryIndex = 0;
  boolean boxedMessage = false;
  boolean endFlag = false;
  boolean canAct2 = true;

  /**
   * The current level. Phase 20 sets this to 21; phase 22 requires 24 and then resets it to 0.
   */
  byte levelId = START_LEVEL;
  int scrollX = 0;
  int scrollY = 128;
  int savedScrollX;
  int savedScrollY;
  short mapWidth;
  short mapHeight;
  byte eventArg;

  int mapPixelWidth;
  int mapPixelHeight;
  static short[][] tileData = null;
  static short[][] battleMap = null;
  static short[] teleports = null;
  static short[] signSpots = null;
  static String[] signTexts = null;
  /**
   * These statics are shared by every instance.
   */
  static short[] npcRecords = null;
  static short talkNpcKind;
  static Image[] npcImages = null;
  static byte monsterKind = -1;
  static byte secondMonsterKind = -1;
  String messageText = null;
  String levelName = null;
  static short backgroundColor = 0;
  int goodsCount = 0;
  boolean firstFrame = true;
  int charsShown = 0;
  int charsTotal = 0;
  short animFrame;
  short counter;
  byte actionTimer = 0;
  byte[] scriptTimers = null;
  byte activeUnit;
  byte comboCount;
  /**
   * Horizontal centre used by layoutText when middle is set.
   */
  int centerX;
  int middleY;
  /**
   * Static, so every BattleScreen reads and changes the same GameCanvas; it must be set before any
   * method here runs, since every branch reads it.
   */
  static GameCanvas game;
  Graphics graphics;
  // 游戏状态 整体状态;
  /**
   * Set to 9 whenever messageText is rebuilt, and to 11 by phase 23.
   */
  byte state;
  byte state2;
  byte stateBeforeMessage;
  SpriteSheet sceneSheet = null;
  SpriteSheet monsterSheet = null;
  SpriteSheet secondMonsterSheet = null;
  SpriteSheet spellSheet = null;
  /**
   * Passed to sceneSheet's selectAnimation and advanceFrame, and element 0 is passed to draw.
   */
  int[] sceneAnimState = { -1, -1, -1, 0 };
  int[] spellAnimState = { -1, -1, -1, 0 };
  boolean sceneAnimDone = false;
  boolean dragging = false;
  boolean waiting = false;
  StageScript stageScript = null;
  /**
   * The scene that cartoon.bin plays next. advanceStory reads it as a gate: phase 18 needs 8, phase 22 needs 9 and phase 23 needs 10.
   */
  byte sceneIndex = FIRST_SCENE;
  boolean exiting = false;
  boolean inDialogue = false;
  static Image buffer = null;
  int boxWidth = 9;
  int boxHeight = 11;
  static Graphics backBuffer = null;
  boolean restartSpellAnim = true;
  private int fadeColumns;
  private int fadeRows;
  private int fadeCellSize;
  /**
   * Side length of each cell's square, shared by dissolve and revealFade. Null means no
   * transition is running, so only one of the two can run at a time.
   */
  private byte[][] fadeCells = null;
  private int fadeFront;
  boolean dissolved;
  boolean animDone;
    static final byte MODE_MOVE = 2;
    static final byte PANEL_SIDE = 1;
    static final byte STATE_HOME = 0;
    private int extraValue;
    private int extraOffset;
    private byte[][] extraGrid = null;
	int bufferX;
	int bufferY;
	int bufferColumn;
	int bufferRow;
	int viewOffsetY;
	int spaceBelow;
	int viewOffsetX;
	int spaceRight;
	short numSpriteModels; 
	byte[] modelData = null;

    static final byte drawCurrent = 2;
    private int auxState;
    
    short tapStartX;
    int stepCount;
    byte skill;

  public BattleScreen(GameCanvas gameCanvas) {
    // game is static, so building another BattleScreen replaces the reference seen by every
    // instance.
    game = gameCanvas;
    animFrame = 0;
    counter = 0;
    eventArg = 0;
    // Both values are half the screen size. With a 240 by 320 screen, centerX is 120 and middleY
    // is 160.
    centerX = GameCanvas.screenWidth / 2;
    middleY = GameCanvas.screenHeight / 2;
    // Everything below runs in one try block. If role.png or any string bank fails to load, the
    // remaining steps are skipped. Fields already assigned keep their new values, and the rest
    // stay as they were.
    try {
      playerImage = Image.createImage("/role.png");
      game.uiWords = game.loadStrings(14);
      game.characterNames = game.loadStrings(0);
      game.characterLines = new String[12][];
      game.nameWords = game.loadStrings(15);
      game.titles = game.loadStrings(16);
      // This bank is kept only as a local. It exists to be split into npcLines below and is not
      // stored on the canvas.
      String[] names = game.loadStrings(13);
      game.introLines = game.loadStrings(17);
      game.tipLines = game.loadStrings(18);
      // Row i of characterLines takes string bank i + 1, so the 12 rows use banks 1 to 12. Banks 0 and
      // 13 to 18 are loaded on their own.
      for(int i = 0; i < game.characterLines.length; i++) {
        game.characterLines[i] = game.loadStrings(i + 1);
      }
      // split the shared string table into one slice per sub menu
      game.npcLines = new String[GameCanvas.groupOffsets.length - 1][];
      for(int i = 0; i < game.npcLines.length; i++) {
        // Slice i holds names[groupOffsets[i]] up to but not including names[groupOffsets[i + 1]].
        // For example, offsets {0, 3, 7} give two slices of 3 and 4 strings. The offsets must
        // never decrease, and the last one must not exceed names.length; otherwise the array
        // allocation or the copy throws.
        game.npcLines[i] = new String[GameCanvas.groupOffsets[i + 1] - GameCanvas.groupOffsets[i]];
        for(int j = 0; j < GameCanvas.groupOffsets[i + 1] - GameCanvas.groupOffsets[i]; j++) {
          game.npcLines[i][j] = names[j + GameCanvas.groupOffsets[i]];
        }
      }
    } catch (Exception exception) {}
  }

    // Draws the current screen state and reacts to the key code held in heldKey.
    public void updateScreen() {
        // The graphics object is fetched again each call, so drawing follows the current screen
        // buffer.
        this.graphics = game.screenGraphics;
        switch (state) {
            case 0: {
                switch (heldKey) {
                    // While paused, -7 resumes and restores the sound channels. Otherwise it opens
                    // the field menu (state 5).
                    case GameCanvas.SOFT_KEY_RIGHT:
                        if (paused) {
                            paused = false;
                            game.controlSound((byte) 2, GameCanvas.SOUND_LOAD);
                            game.controlSound((byte) 2, GameCanvas.SOUND_VOLUME);
                            game.controlSound((byte) 2, GameCanvas.SOUND_PLAY);
                        } else {
                            state = 5;
                            game.standing = 1;
                        }
                        // The key is consumed so it acts only once.
                        heldKey = 0;
                        break;
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.SOFT_KEY_LEFT:
                        if (paused) {
                            // While paused, -5 or -6 leaves the game for menu state 4. The return
                            // skips all drawing for this frame.
                            reset();
                            game.controlSound((byte) 2, GameCanvas.SOUND_CLOSE);
                            game.menuView.enterState(MenuScreen.STATE_MAIN_MENU, (short) 200);
                            heldKey = 0;
                            return;
                        }
                        // Only -5 checks the interaction records, and only when facing is not
                        // 1. A -6 key skips this and the label check and falls through to pausing.
                        if (npcRecords != null && game.facing != 1 && heldKey == GameCanvas.KEY_FIRE) {
                            // Records are 6 shorts: [0] is the kind, [1] is the side written
                            // below, and [4] and [5] are x and y.
                            for (int index = 0; index < npcRecords.length; index += 6) {
                                boolean hit;
                                if (npcRecords[index] == 20 || npcRecords[index] == 21) {
                                    // Kinds 20 and 21 have their y shifted down 8 pixels before
                                    // snapping to the 24-pixel grid. For example, y = 40 snaps to
                                    // 24 normally but to 48 here. The player's box is 20 by 24 at
                                    // (playerX, playerY).
                                    hit = rectsOverlap(npcRecords[index + 4] / 24 * 24, (npcRecords[index + 5] + 8) / 24 * 24, 24, 24, playerX, playerY, 20, 24);
                                } else {
                                    hit = rectsOverlap(npcRecords[index + 4] / 24 * 24, npcRecords[index + 5] / 24 * 24, 24, 24, playerX, playerY, 20, 24);
                                }
                                if (hit) {
                                    talkNpcKind = npcRecords[index];
                                    game.markTalkingTo((byte) talkNpcKind);
                                    if (game.facing != 1) {
                                        // This records the side the player was on: 1 when the
                                        // player's top is at or below the object's bottom edge
                                        // minus 6, 2 within 4 pixels left of it, 3 within 4 pixels
                                        // right of it. With object x = 96, side 2 needs playerX 73
                                        // to 76 and side 3 needs 120 to 123. Any other position
                                        // leaves the field unchanged.
                                        if (playerY >= npcRecords[index + 5] + 24 - 6) {
                                            npcRecords[index + 1] = 1;
                                        } else if (playerX <= npcRecords[index + 4] - 20 && playerX > npcRecords[index + 4] - 20 - 4) {
                                            npcRecords[index + 1] = 2;
                                        } else if (playerX >= npcRecords[index + 4] + 24 && playerX < npcRecords[index + 4] + 24 + 4) {
                                            npcRecords[index + 1] = 3;
                                        }
                                    }
                                    selectLines(npcRecords[index], game.storyStep);
                                    state = 4;
                                    heldKey = 0;
                                    // This break leaves only the for loop, so the first
                                    // overlapping record wins. Clearing heldKey just above it is
                                    // what stops the label check and the pause toggle below from
                                    // also firing on the same key press.
                                    break;
                                }
                            }
                        }
                        if (signSpots != null && signTexts != null && heldKey == GameCanvas.KEY_FIRE) {
                            // Records are triples: x, y, and an index into signTexts.
                            for (int index = 0; index < signSpots.length; index += 3) {
                                if (rectsOverlap(signSpots[index + 0], signSpots[index + 1], 24, 24, playerX, playerY, 20, 24)) {
                                    state = 9;
                                    messageText = signTexts[signSpots[index + 2]];
                                    heldKey = 0;
                                    return;
                                }
                            }
                        }
                        if (!paused && heldKey == GameCanvas.SOFT_KEY_LEFT) {
                            paused = true;
                            game.controlSound((byte) 2, GameCanvas.SOUND_CLOSE);
                            heldKey = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Spawning and the reset it may trigger only run while walking is not paused and
                // levelId is not one of the listed values.
                if (!paused && levelId != 0 && levelId != 3 && levelId != 5 && levelId != 8 && levelId != 10 && levelId != 13 && levelId != 15 && levelId != 18 && levelId != 20 && levelId != 23 && levelId != 24) {
                    // stepsWalked is capped at 36, and encounters roll only from 18 upward.
                    if (stepsWalked > 36) {
                        stepsWalked = 36;
                    }
                    if (stepsWalked >= 18) {
                        rollEncounter(stepsWalked);
                        if (encounterPending) {
                            heldKey = 0;
                            game.notMoving = 1;
                            startBattle();
                        }
                    }
                }
                // Nothing is rendered here while paused or while encounterPending is set.
                if (!paused && !encounterPending) {
                    updateWalking(sceneActive, 0);
                }
                drawMapView((byte) 0, null);
                if (npcRecords != null && npcImages != null) {
                    drawNpcs();
                }
                drawPlayer();
                updateAnimation();
                // The hit check runs only if no key has left state 0 this frame. Returning on a
                // hit also skips drawing the soft-key frames.
                if (state == 0 && checkStoryTrigger(levelId, game.storyStep)) {
                    return;
                } else if (paused) {
                    layoutText(0, 80, 0, 0, game.uiWords[57], this.graphics, -1894565886, -1, true, true, true);
                    layoutText(0, GameCanvas.screenHeight - game.textHeight - 10, 0, 0, game.uiWords[58], this.graphics, -1894565886, -1, true, true, true);
                    // softKeyImage is a vertical strip of 9 equal frames, and the source y is the
                    // frame number times height/9. With a 180-pixel strip, frame 3 starts at y 60.
                    // The pause overlay uses frames 2 and 3, and normal walking uses 7 and 8.
                    game.drawSprite(0, GameCanvas.screenHeight - softKeyImage.getHeight() / 9, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 2, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    game.drawSprite(GameCanvas.screenWidth - softKeyImage.getWidth(), GameCanvas.screenHeight - softKeyImage.getHeight() / 9, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 3, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                } else {
                    game.drawSprite(0, GameCanvas.screenHeight - softKeyImage.getHeight() / 9, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 7, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    game.drawSprite(GameCanvas.screenWidth - softKeyImage.getWidth(), GameCanvas.screenHeight - softKeyImage.getHeight() / 9, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 8, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                break;
            }
            case 1: {
                drawMapView((byte) 0, null);
                // The player is drawn only when its 20 by 24 box intersects the screen.
                if (playerX - scrollX > -20 && playerX - scrollX < GameCanvas.screenWidth && playerY - scrollY > -24 && playerY - scrollY < GameCanvas.screenHeight) {
                    drawPlayer();
                }
                if (npcRecords != null && npcImages != null) {
                    drawNpcs();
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
                layoutText(slide * 8 - (messageText.length() * game.charWidth + 10) / 2, 100, messageText.length() * game.charWidth + 10, game.textHeight + 10, messageText, this.graphics, -1894565886, -592482, true, true, false);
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
                drawMapView((byte) 0, null);
                if (npcRecords != null && npcImages != null) {
                    drawNpcs();
                }
                drawPlayer();
                updateAnimation();
                drawPanel((byte) -1);
                drawSpellList();
                this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                game.drawSprite(GameCanvas.screenWidth - softKeyImage.getWidth() - 2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 3, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                if (((Integer) game.learnedSkills.elementAt(animFrame)).intValue() == 8) {
                    game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 5, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                switch (heldKey) {
                    case GameCanvas.SOFT_KEY_RIGHT:
                        state = 5;
                        animFrame = 0;
                        break;
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.SOFT_KEY_LEFT:
                        // Only learnedSkills entry 8 can be used outside battle, and only while
                        // mp is strictly greater than its cost. mp never goes below 0.
                        if (((Integer) game.learnedSkills.elementAt(animFrame)).intValue() == 8 && game.mp > SPELL_STATS[0][0]) {
                            game.mp -= SPELL_STATS[0][0];
                            game.mp = Math.max(0, game.mp);
                            applyEffect((byte) 8, (byte) -1, (byte) 0);
                            animFrame = 0;
                            state = 8;
                        }
                        break;
                    case GameCanvas.KEY_DOWN:
                        animFrame++;
                        if (animFrame >= game.learnedSkills.size() - 1) {
                            // This clamps the cursor to the last entry.
                            animFrame = (byte) ((byte) game.learnedSkills.size() - 1);
                        }
                        break;
                    case GameCanvas.KEY_UP:
                        animFrame--;
                        if (animFrame < 0) {
                            animFrame = 0;
                        }
                        break;
                    default:
                        break;
                }
                heldKey = 0;
                break;
            }
            case 3: {
                drawMapView((byte) 0, null);
                if (npcRecords != null && npcImages != null) {
                    drawNpcs();
                }
                drawPlayer();
                updateAnimation();
                drawPanel((byte) -1);
                drawTabbedPanel();
                this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                game.drawSprite(GameCanvas.screenWidth - softKeyImage.getWidth() - 2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 3, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                if (counter == 0 && game.potions.size() > 0) {
                    game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 5, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                switch (heldKey) {
                    case GameCanvas.SOFT_KEY_RIGHT:
                        state = 5;
                        animFrame = 0;
                        counter = 0;
                        break;
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.SOFT_KEY_LEFT:
                        // Using an item takes one from its stack and removes the stack at 0, then
                        // plays the state 8 animation.
                        if (counter == 0 && game.potions.size() > 0) {
                            useItem(((short[]) game.potions.elementAt(animFrame))[0]);
                            ((short[]) game.potions.elementAt(animFrame))[1]--;
                            if (((short[]) game.potions.elementAt(animFrame))[1] <= 0) {
                                game.potions.removeElementAt(animFrame);
                            }
                            state2 = 0;
                            state = 8;
                            animFrame = 0;
                        }
                        break;
                    case GameCanvas.KEY_RIGHT:
                        // counter selects the tab: 0 is potions, 1 is toolItems, 2 is ownedIds.
                        // The cursor resets on every tab change.
                        counter++;
                        animFrame = 0;
                        if (counter > 2) {
                            counter = 2;
                        }
                        break;
                    case GameCanvas.KEY_LEFT:
                        counter--;
                        animFrame = 0;
                        if (counter < 0) {
                            counter = 0;
                        }
                        break;
                    case GameCanvas.KEY_DOWN:
                        animFrame++;
                        if (counter == 0) {
                            if (animFrame > game.potions.size() - 1) {
                                animFrame = (short) (game.potions.size() - 1);
                            }
                            break;
                        } else if (counter == 1) {
                            if (animFrame > game.toolItems.size() - 1) {
                                animFrame = (short) (game.toolItems.size() - 1);
                            }
                            break;
                        } else if (counter == 2 && animFrame > game.ownedIds.size() - 1) {
                            animFrame = (short) (game.ownedIds.size() - 1);
                        }
                        break;
                    case GameCanvas.KEY_UP:
                        animFrame--;
                        if (animFrame < 0) {
                            animFrame = 0;
                        }
                        break;
                    default:
                        break;
                }
                heldKey = 0;
                break;
            }
            case 4: {
                drawMapView((byte) 0, null);
                if (npcRecords != null && npcImages != null) {
                    drawNpcs();
                }
                drawPlayer();
                // On a new entry the whole text is pending. talkNpcKind 13 sets both counts to 0 so
                // the full composed text below is shown.
                if (this.firstFrame) {
                    charsShown = game.dialogLines[entryIndex].length();
                    charsTotal = game.dialogLines[entryIndex].length();
                    if (talkNpcKind == 13) {
                        this.charsShown = 0;
                        this.charsTotal = 0;
                    }
                    this.firstFrame = false;
                }
                String title;
                // Odd entries take characterNames[0] as the title, and even entries take the title for
                // talkNpcKind.
                if (entryIndex % 2 != 0) {
                    title = game.characterNames[0];
                } else {
                    title = game.characterNames[talkNpcKind];
                }
                if (talkNpcKind == 13 && this.charsTotal > 0) {
                    title = game.characterNames[13];
                }
                drawTextBox(0, GameCanvas.screenHeight - 92, title, -1894565886, -592482);
                int len = game.dialogLines[entryIndex].length();
                // charsTotal counts characters from the end of the entry, so this substring is the
                // part not yet shown. For example, with a 100-character entry and charsTotal 40,
                // it draws characters 60 to 99.
                String bodyText = game.dialogLines[entryIndex].substring(len - charsTotal, len);
                if (talkNpcKind == 13) {
                    // talkNpcKind 13 builds its text as dialogLines[0], then the innPrice amount, then
                    // dialogLines[1].
                    bodyText = game.dialogLines[0] + game.innPrice + game.dialogLines[1];
                    if (this.charsTotal > 0) {
                        bodyText = bodyText.substring(bodyText.length() - charsTotal, bodyText.length());
                    }
                }
                // The returned count is what is left over after the box is full. The next -5 or -6
                // key copies it into charsTotal, and a value of 0 or less moves on to the next
                // entry.
                charsShown = drawTextPageLeft(0, GameCanvas.screenHeight - 70, GameCanvas.screenWidth, 50, bodyText, -1894565886, -592482);
                this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                if (talkNpcKind == 13 || talkNpcKind == 1) {
                    game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 2, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    game.drawSprite(GameCanvas.screenWidth - softKeyImage.getWidth() - 2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 3, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                } else {
                    if (charsShown > 0) {
                        game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    } else {
                        game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 2, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    }
                    // The cancel frame is drawn for exactly the kinds that the -7 key below
                    // closes.
                    if (talkNpcKind == 5 || talkNpcKind == 6 || (talkNpcKind == 2 && game.storyStep == 20)) {
                        game.drawSprite(GameCanvas.screenWidth - softKeyImage.getWidth() - 2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 3, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    }
                }
                switch (heldKey) {
                    case GameCanvas.SOFT_KEY_RIGHT:
                        if (talkNpcKind == 13 || talkNpcKind == 1 || talkNpcKind == 5 || talkNpcKind == 6 || (talkNpcKind == 2 && game.storyStep == 20)) {
                            state = 0;
                            game.clearTalkFlags();
                            this.firstFrame = true;
                            entryIndex = 0;
                            heldKey = 0;
                            return;
                        }
                        break;
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.SOFT_KEY_LEFT:
                        charsTotal = charsShown;
                        System.out.println("#####".concat(String.valueOf(String.valueOf(charsShown))));
                        if (charsShown <= 0) {
                            entryIndex++;
                            this.firstFrame = true;
                        }
                        // For talkNpcKind 13 the dialogue stops halfway and becomes a payment step.
                        // With 5 dialog lines, len2 is 2, so advancing to entry 3 takes the else
                        // branch below.
                        int len2 = (game.dialogLines.length - 1) / 2;
                        if (entryIndex <= len2 || talkNpcKind != 13) {
                            // Past the last entry, kind 1 opens the shop (state 7). Kinds 5 and 6
                            // set their unlock flag and, when storyStep is 15, go straight into battle
                            // setup.
                            if (entryIndex > game.dialogLines.length - 1) {
                                if (talkNpcKind == 1) {
                                    state = 7;
                                    game.clearTalkFlags();
                                    this.firstFrame = true;
                                    animFrame = 0;
                                    entryIndex = 0;
                                    heldKey = 0;
                                    return;
                                } else if (talkNpcKind == 5) {
                                    state = 0;
                                    animFrame = 0;
                                    this.actionTimer = 0;
                                    this.firstFrame = true;
                                    game.talkingToWhiteWing = true;
                                    entryIndex = 0;
                                    heldKey = 0;
                                    if (game.storyStep == 15) {
                                        state = 13;
                                        enemyCount = 1;
                                        // Battle starts with one unit slot. The unit is only added
                                        // when a kind has been chosen, and totalRewardExp and totalRewardMoney
                                        // copy its rewardExp and rewardMoney.
                                        units = new Vector(enemyCount);
                                        UnitType unit = new UnitType(game);
                                        if (monsterKind != -1) {
                                            unit.loadSize(monsterKind);
                                            unit.computePosition(enemyCount, 0);
                                            unit.setType(monsterKind);
                                            units.addElement(unit);
                                            this.totalRewardExp = ((UnitType) units.elementAt(0)).rewardExp;
                                            totalRewardMoney = ((UnitType) units.elementAt(0)).rewardMoney;
                                        }
                                        advanceStory(game.storyStep);
                                        game.clearTalkFlags();
                                        sceneActive = true;
                                        return;
                                    }
                                } else if (talkNpcKind == 6) {
                                    state = 0;
                                    animFrame = 0;
                                    this.actionTimer = 0;
                                    this.firstFrame = true;
                                    game.talkingToBlackWing = true;
                                    entryIndex = 0;
                                    heldKey = 0;
                                    if (game.storyStep == 15) {
                                        state = 13;
                                        enemyCount = 1;
                                        units = new Vector(enemyCount);
                                        UnitType unit = new UnitType(game);
                                        if (secondMonsterKind != -1) {
                                            unit.loadSize(secondMonsterKind);
                                            unit.computePosition(enemyCount, 0);
                                            unit.setType(secondMonsterKind);
                                            units.addElement(unit);
                                            this.totalRewardExp = ((UnitType) units.elementAt(0)).rewardExp;
                                            totalRewardMoney = ((UnitType) units.elementAt(0)).rewardMoney;
                                        }
                                        advanceStory(game.storyStep);
                                        game.clearTalkFlags();
                                        sceneActive = true;
                                        return;
                                    }
                                }
                                // A pending messageText keeps whatever state was set, so the
                                // message can still be shown.
                                if (messageText == null) {
                                    state = 0;
                                }
                                advanceStory(game.storyStep);
                                game.clearTalkFlags();
                                this.firstFrame = true;
                                entryIndex = 0;
                                heldKey = 0;
                                return;
                            }
                        } else {
                            // Paying the innPrice out of money refills hp and mp to their
                            // maxima and plays the state 8 animation. If money is short, state 9
                            // shows a message instead.
                            if (game.money >= game.innPrice) {
                                game.money -= game.innPrice;
                                game.hp = game.maxHp;
                                game.mp = game.maxMp;
                                state = 8;
                            } else {
                                state = 9;
                                messageText = game.uiWords[6] + game.uiWords[60];
                            }
                            game.clearTalkFlags();
                            this.firstFrame = true;
                            entryIndex = 0;
                            animFrame = 0;
                            heldKey = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                heldKey = 0;
                break;
            }
            case 5:
                switch (heldKey) {
                    case GameCanvas.SOFT_KEY_RIGHT:
                        state = 0;
                        animFrame = 0;
                        heldKey = 0;
                        return;
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.SOFT_KEY_LEFT:
                        // The menu has 4 entries. Direction keys jump the cursor directly: -1 to
                        // 0, -3 to 1, -4 to 2, -2 to 3.
                        if (animFrame == 0) {
                            state = 2;
                        } else if (animFrame == 1) {
                            // The scroll and player position are stored before the menu view takes
                            // over, so they can be restored later.
                            savedScrollX = scrollX;
                            savedScrollY = scrollY;
                            savedX = playerX;
                            savedY = playerY;
                            game.menuView.enterState(MenuScreen.STATE_SAVE_SLOTS, (short) 0);
                        } else if (animFrame == 2) {
                            state = 6;
                        } else if (animFrame == 3) {
                            state = 3;
                        }
                        animFrame = 0;
                        break;
                    case GameCanvas.KEY_RIGHT:
                        animFrame = 2;
                        break;
                    case GameCanvas.KEY_LEFT:
                        animFrame = 1;
                        break;
                    case GameCanvas.KEY_DOWN:
                        animFrame = 3;
                        break;
                    case GameCanvas.KEY_UP:
                        animFrame = 0;
                        break;
                    default:
                        break;
                }
                heldKey = 0;
                drawMapView((byte) 0, null);
                if (npcRecords != null && npcImages != null) {
                    drawNpcs();
                }
                drawPlayer();
                updateAnimation();
                // The menu is drawn only if the key did not leave state 5.
                if (state == 5) {
                    drawMenu((byte) animFrame);
                }
                break;
            case 6: {
                switch (heldKey) {
                    case GameCanvas.SOFT_KEY_RIGHT:
                        state = 5;
                        break;
                    default:
                        break;
                }
                heldKey = 0;
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The +1 covers the partial tile at the right edge.
                for (int col = 0; col < GameCanvas.screenWidth / borderEdgeImage.getWidth() + 1; col++) {
                    game.drawSprite(col * borderEdgeImage.getWidth(), 74, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    game.drawSprite(col * borderEdgeImage.getWidth(), 168, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                game.drawSprite(GameCanvas.screenWidth - arrowUp.getWidth(), 34, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 0, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(0, 34, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 4, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(GameCanvas.screenWidth - arrowUp.getWidth(), 24, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 0, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(0, 24, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 4, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(24, 0, arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 1, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(24, GameCanvas.screenHeight - arrowUp.getWidth(), arrowUp.getWidth(), arrowUp.getHeight(), 0, 0, 3, arrowUp, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(0, 0, screenCornerImage.getWidth(), screenCornerImage.getHeight(), 0, 0, 2, screenCornerImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(GameCanvas.screenWidth - screenCornerImage.getWidth(), 0, screenCornerImage.getWidth(), screenCornerImage.getHeight(), 0, 0, 5, screenCornerImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(0, GameCanvas.screenHeight - screenCornerImage.getHeight(), screenCornerImage.getWidth(), screenCornerImage.getHeight(), 0, 0, 4, screenCornerImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                game.drawSprite(GameCanvas.screenWidth - screenCornerImage.getWidth(), GameCanvas.screenHeight - screenCornerImage.getHeight(), screenCornerImage.getWidth(), screenCornerImage.getHeight(), 0, 0, 0, screenCornerImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                int value1 = game.hp;
                int value2 = game.mp;
                int value3 = game.exp;
                int max1 = game.maxHp;
                int max2 = game.maxMp;
                int max3 = game.expPerLevel;
                game.drawOutlinedText(game.uiWords[7], 10, 12, -269992, -7646946, this.graphics, 20);
                game.drawSprite(41, 14, barFrameImage.getWidth(), barFrameImage.getHeight(), 0, 0, 0, barFrameImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                // Bar width is proportional to value over max. For example, a 60-pixel bar at 30
                // of 120 draws 15 pixels, and a value of 0 draws nothing.
                if (value1 > 0) {
                    game.drawSprite(42, 15, hpBarImage.getWidth() * value1 / max1, hpBarImage.getHeight(), 0, 0, 0, hpBarImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                drawNumber(value1, 106, 12, this.graphics);
                this.graphics.setColor(-269992);
                this.graphics.drawString("/", 133, 12, 20);
                drawNumber(max1, 140, 12, this.graphics);
                game.drawOutlinedText(game.uiWords[8], 10, 26, -269992, -7646946, this.graphics, 20);
                game.drawSprite(41, 30, barFrameImage.getWidth(), barFrameImage.getHeight(), 0, 0, 0, barFrameImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                if (value2 > 0) {
                    game.drawSprite(42, 31, mpBarImage.getWidth() * value2 / max2, mpBarImage.getHeight(), 0, 0, 0, mpBarImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                drawNumber(value2, 106, 26, this.graphics);
                this.graphics.setColor(-269992);
                this.graphics.drawString("/", 133, 26, 20);
                drawNumber(max2, 140, 26, this.graphics);
                game.drawOutlinedText(game.uiWords[5], 10, 40, -269992, -7646946, this.graphics, 20);
                game.drawSprite(41, 44, barFrameImage.getWidth(), barFrameImage.getHeight(), 0, 0, 0, barFrameImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                if (value3 > 0) {
                    game.drawSprite(42, 45, expBarImage.getWidth() * value3 / max3, expBarImage.getHeight(), 0, 0, 0, expBarImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                drawNumber(value3, 106, 40, this.graphics);
                this.graphics.setColor(-269992);
                this.graphics.drawString("/", 133, 40, 20);
                drawNumber(max3, 140, 40, this.graphics);
                game.drawOutlinedText(game.uiWords[9], 40, 54, -269992, -7646946, this.graphics, 20);
                drawNumber(game.level, 70, 56, this.graphics);
                game.drawOutlinedText(game.uiWords[6], 100, 54, -269992, -7646946, this.graphics, 20);
                drawNumber(game.money, 130, 56, this.graphics);
                this.graphics.drawImage(attributeImage, centerX - attributeImage.getWidth() / 2, 93, 20);
                game.drawOutlinedText(game.uiWords[10], centerX, (80 - game.textHeight) + 15, -269992, -7646946, this.graphics, 17);
                game.drawOutlinedText(game.uiWords[11], (centerX - (attributeImage.getWidth() / 2)) - (game.charWidth * 2) - 2, 121, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.uiWords[12], (centerX + STAT_CHART_OFFSETS[2][18]) - (game.charWidth * 2) - 2, 89 + attributeImage.getHeight(), -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.uiWords[13], centerX + STAT_CHART_OFFSETS[3][18] + 2, 89 + attributeImage.getHeight(), -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.uiWords[14], centerX + (attributeImage.getWidth() / 2) + 2, 89 + (attributeImage.getHeight() / 2) + STAT_CHART_OFFSETS[4][19] - 3, -269992, -7646946, this.graphics, 20);
                // Each stat picks a column pair in its STAT_CHART_OFFSETS row: (stat/10)*2 for x and the
                // next column for y. For example, stat 35 gives columns 6 and 7.
                int[] xs = {centerX + STAT_CHART_OFFSETS[0][(game.strength / 10) * 2], centerX + STAT_CHART_OFFSETS[4][(game.intelligence / 10) * 2], centerX + STAT_CHART_OFFSETS[3][(game.agility / 10) * 2], centerX + STAT_CHART_OFFSETS[2][(game.constitution / 10) * 2], centerX + STAT_CHART_OFFSETS[1][(game.spirit / 10) * 2]};
                int[] ys = {84 + (attributeImage.getHeight() / 2) + STAT_CHART_OFFSETS[0][((game.strength / 10) * 2) + 1], 84 + (attributeImage.getHeight() / 2) + STAT_CHART_OFFSETS[4][((game.intelligence / 10) * 2) + 1], 84 + (attributeImage.getHeight() / 2) + STAT_CHART_OFFSETS[3][((game.agility / 10) * 2) + 1], 84 + (attributeImage.getHeight() / 2) + STAT_CHART_OFFSETS[2][((game.constitution / 10) * 2) + 1], 84 + (attributeImage.getHeight() / 2) + STAT_CHART_OFFSETS[1][((game.spirit / 10) * 2) + 1]};
                this.graphics.setColor(-269992);
                // Five triangles fanned from (88, 120) fill the pentagon through the five stat
                // points.
                this.graphics.fillTriangle(centerX, 120, xs[0], ys[0] + 9, xs[1], ys[1] + 9);
                this.graphics.fillTriangle(centerX, 120, xs[1], ys[1] + 9, xs[2], ys[2] + 9);
                this.graphics.fillTriangle(centerX, 120, xs[2], ys[2] + 9, xs[3], ys[3] + 9);
                this.graphics.fillTriangle(centerX, 120, xs[3], ys[3] + 9, xs[4], ys[4] + 9);
                this.graphics.fillTriangle(centerX, 120, xs[4], ys[4] + 9, xs[0], ys[0] + 9);
                game.drawOutlinedText(game.uiWords[15], 10, GameCanvas.screenHeight - 43, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.uiWords[16], 10, GameCanvas.screenHeight - 23, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.uiWords[17], 66, GameCanvas.screenHeight - 43, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.uiWords[18], 66, GameCanvas.screenHeight - 23, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.uiWords[19], 121, GameCanvas.screenHeight - 43, -269992, -7646946, this.graphics, 20);
                game.drawOutlinedText(game.uiWords[3], 121, GameCanvas.screenHeight - 23, -269992, -7646946, this.graphics, 20);
                drawNumber(game.attackPower, 40, GameCanvas.screenHeight - 41, this.graphics);
                drawNumber(game.defensePower, 40, GameCanvas.screenHeight - 21, this.graphics);
                drawNumber(game.magicAttack, 96, GameCanvas.screenHeight - 41, this.graphics);
                drawNumber(game.magicDefense, 96, GameCanvas.screenHeight - 21, this.graphics);
                drawNumber(game.accuracy, 150, GameCanvas.screenHeight - 41, this.graphics);
                drawNumber(game.dodge, 150, GameCanvas.screenHeight - 21, this.graphics);
                break;
            }
            case 7:
            case 10:
                drawMapView((byte) 0, null);
                if (npcRecords != null && npcImages != null) {
                    drawNpcs();
                }
                drawPlayer();
                drawPanel((byte) -1);
                drawItemList();
                switch (heldKey) {
                    case GameCanvas.SOFT_KEY_RIGHT:
                        state = 0;
                        animFrame = 0;
                        counter = 0;
                        goodsCount = 0;
                        break;
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.SOFT_KEY_LEFT:
                        if (state == 7) {
                            if (counter == 0) {
                                int paid = 0;
                                // A buy succeeds only if money covers the price. The item joins an
                                // existing stack with the same id, or starts a new stack {id, 1}.
                                if (itemIds[animFrame] >= 5 && itemIds[animFrame] <= 10) {
                                    if (game.money >= POTION_STATS[itemIds[animFrame] - 5][1]) {
                                        paid = 1;
                                        game.money -= POTION_STATS[itemIds[animFrame] - 5][1];
                                    }
                                    if (paid != 0) {
                                        int added = 1;
                                        for (int index = 0; index < game.potions.size(); index++) {
                                            if (((short[]) game.potions.elementAt(index))[0] == itemIds[animFrame]) {
                                                ((short[]) game.potions.elementAt(index))[1]++;
                                                added = 0;
                                                break;
                                            }
                                        }
                                        if (added != 0) {
                                            game.potions.addElement(new short[]{itemIds[animFrame], 1});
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
                                    if (game.money >= itemDetails[itemIds[animFrame] - 17][2]) {
                                        paid = 1;
                                        game.money -= itemDetails[itemIds[animFrame] - 17][2];
                                    }
                                    if (paid != 0) {
                                        int added = 1;
                                        for (int index = 0; index < game.toolItems.size(); index++) {
                                            if (((short[]) game.toolItems.elementAt(index))[0] == itemIds[animFrame]) {
                                                ((short[]) game.toolItems.elementAt(index))[1]++;
                                                added = 0;
                                                break;
                                            }
                                        }
                                        if (added != 0) {
                                            game.toolItems.addElement(new short[]{itemIds[animFrame], 1});
                                        }
                                        break;
                                    }
                                    this.state = 10;
                                    this.goodsCount = 0;
                                }
                                break;
                            } else if (counter == 1) {
                                // The sell tab shows potions entries first, then toolItems
                                // entries. A cursor past the end of potions is offset into
                                // toolItems; for example, with 2 potions entries, animFrame 3
                                // sells toolItems element 1.
                                if (animFrame <= game.potions.size() - 1) {
                                    if (game.potions.size() > 0) {
                                        ((short[]) game.potions.elementAt(animFrame))[1]--;
                                        game.money += POTION_STATS[((short[]) game.potions.elementAt(animFrame))[0] - 5][2];
                                        if (((short[]) game.potions.elementAt(animFrame))[1] <= 0) {
                                            game.potions.removeElementAt(animFrame);
                                            animFrame--;
                                            animFrame = animFrame < 0 ? 0 : animFrame;
                                        }
                                    }
                                    break;
                                } else if (game.toolItems.size() > 0 && ((short[]) game.toolItems.elementAt(animFrame - game.potions.size()))[0] >= 17 && ((short[]) game.toolItems.elementAt(animFrame - game.potions.size()))[0] <= 25) {
                                    game.money += itemDetails[((short[]) game.toolItems.elementAt(animFrame - game.potions.size()))[0] - 17][3];
                                    ((short[]) game.toolItems.elementAt(animFrame - game.potions.size()))[1]--;
                                    if (((short[]) game.toolItems.elementAt(animFrame - game.potions.size()))[1] <= 0) {
                                        game.toolItems.removeElementAt(animFrame - game.potions.size());
                                        animFrame--;
                                        animFrame = animFrame < 0 ? 0 : animFrame;
                                        goodsCount--;
                                        goodsCount = goodsCount < 0 ? 0 : goodsCount;
                                    }
                                }
                            }
                        }
                        break;
                    case GameCanvas.KEY_RIGHT:
                        if (state == 7) {
                            counter++;
                            animFrame = 0;
                            if (counter > 1) {
                                counter = 1;
                            }
                            if (counter == 1) {
                                // This adds one for each toolItems entry with an id from 17 to 25.
                                for (int index = 0; index < game.toolItems.size(); index++) {
                                    if ((((short[]) game.toolItems.elementAt(index))[0] >= 17 && ((short[]) game.toolItems.elementAt(index))[0] <= 20) || (((short[]) game.toolItems.elementAt(index))[0] >= 21 && ((short[]) game.toolItems.elementAt(index))[0] <= 25)) {
                                        goodsCount++;
                                    }
                                }
                            }
                        }
                        break;
                    case GameCanvas.KEY_LEFT:
                        if (state == 7) {
                            counter--;
                            animFrame = 0;
                            if (counter < 0) {
                                counter = 0;
                            }
                            if (counter == 1) {
                                for (int index = 0; index < game.toolItems.size(); index++) {
                                    if ((((short[]) game.toolItems.elementAt(index))[0] >= 17 && ((short[]) game.toolItems.elementAt(index))[0] <= 20) || (((short[]) game.toolItems.elementAt(index))[0] >= 21 && ((short[]) game.toolItems.elementAt(index))[0] <= 25)) {
                                        goodsCount++;
                                    }
                                }
                            }
                        }
                        break;
                    case GameCanvas.KEY_DOWN:
                        if (state == 7) {
                            animFrame++;
                            if (counter == 0) {
                                if (animFrame > itemIds.length - 1) {
                                    animFrame = (short) (itemIds.length - 1);
                                }
                                break;
                            }
                            // The sell tab's cursor spans both lists together.
                            if (counter == 1 && animFrame > game.potions.size() + game.toolItems.size() - 1) {
                                animFrame = (short) (game.potions.size() + game.toolItems.size() - 1);
                            }
                        }
                        break;
                    case GameCanvas.KEY_UP:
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
                heldKey = 0;
                break;
            case 8:
                drawMapView((byte) 0, null);
                if (npcRecords != null && npcImages != null) {
                    drawNpcs();
                }
                drawPlayer();
                // itemUseImage holds 3 frames side by side, and animFrame/2 picks one. The sprite is
                // centred on the 20-pixel player and bottom-aligned with its 24-pixel box. After 6
                // frames the walking state (0) returns.
                game.drawSprite(playerX - scrollX - (itemUseImage.getWidth() / 3 - 20) / 2, playerY - scrollY - (itemUseImage.getHeight() - 24), itemUseImage.getWidth() / 3, itemUseImage.getHeight(), itemUseImage.getWidth() / 3 * (animFrame / 2), 0, 0, itemUseImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                updateAnimation();
                animFrame++;
                animFrame = animFrame >= 6 ? 0 : animFrame;
                state = animFrame == 0 ? 0 : state;
                break;
            case 9: {
                drawMapView((byte) 0, null);
                if (playerX - scrollX > -20 && playerX - scrollX < GameCanvas.screenWidth && playerY - scrollY > -24 && playerY - scrollY < GameCanvas.screenHeight) {
                    drawPlayer();
                }
                if (npcRecords != null && npcImages != null) {
                    drawNpcs();
                }
                updateAnimation();
                layoutText(centerX - (messageText.length() * game.charWidth + 10) / 2, 100, messageText.length() * game.charWidth + 10, game.textHeight + 10, messageText, this.graphics, -1894565886, -592482, true, true, true);
                // Any key dismisses the message.
                if (heldKey != 0) {
                    state = 0;
                    messageText = null;
                    heldKey = 0;
                    return;
                }
                break;
            }
            case 11: {
                switch (heldKey) {
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.SOFT_KEY_LEFT:
                        charsTotal = charsShown;
                        if (charsShown <= 0) {
                            entryIndex++;
                            this.firstFrame = true;
                        }
                        if (entryIndex > game.dialogLines.length - 1) {
                            advanceStory(game.storyStep);
                            game.clearTalkFlags();
                            this.firstFrame = true;
                            entryIndex = 0;
                            heldKey = 0;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                heldKey = 0;
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.firstFrame) {
                    this.charsShown = game.dialogLines[this.entryIndex].length();
                    this.charsTotal = game.dialogLines[this.entryIndex].length();
                    this.firstFrame = false;
                }
                // Titles alternate between characterNames 22 and 23 by entry.
                String title = entryIndex % 2 != 0 ? game.characterNames[23] : game.characterNames[22];
                drawTextBox(0, GameCanvas.screenHeight - 92, title, -1894565886, -592482);
                int len = game.dialogLines[entryIndex].length();
                String bodyText = game.dialogLines[entryIndex].substring(len - charsTotal, len);
                charsShown = drawTextPageLeft(0, GameCanvas.screenHeight - 70, GameCanvas.screenWidth, 50, bodyText, -1894565886, -592482);
                this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                if (charsShown > 0) {
                    game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    break;
                }
                game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 2, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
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
                            game.controlSound((byte) 2, GameCanvas.SOUND_CLOSE);
                            game.controlSound((byte) 1, GameCanvas.SOUND_LOAD);
                            game.controlSound((byte) 1, GameCanvas.SOUND_VOLUME);
                            game.controlSound((byte) 1, GameCanvas.SOUND_PLAY);
                        } else if (state == 12) {
                            reloadAssets((byte) 12);
                            game.controlSound((byte) 1, GameCanvas.SOUND_CLOSE);
                            game.controlSound((byte) 2, GameCanvas.SOUND_LOAD);
                            game.controlSound((byte) 2, GameCanvas.SOUND_VOLUME);
                            game.controlSound((byte) 2, GameCanvas.SOUND_PLAY);
                        }
                    }
                } else {
                    if (state == 13) {
                        drawStaticMap(levelId);
                    } else if (state == 12) {
                        if (sceneActive) {
                            updateScene(true);
                        } else {
                            drawMapView((byte) 0, null);
                            drawPlayer();
                            if (npcRecords != null && npcImages != null) {
                                drawNpcs();
                            }
                        }
                    }
                    animDone = revealFade(this.graphics, 20, 0);
                    if (animDone) {
                        if (state == 13) {
                            // Entering battle starts at the command menu with no card selected.
                            state = 16;
                            state2 = 0;
                            playerSpell = -1;
                            enemySpell = -1;
                            animFrame = 0;
                            this.actionTimer = 0;
                            dissolved = false;
                            animDone = false;
                            encounterPending = false;
                            return;
                        } else if (state == 12) {
                            // Leaving a scene with endFlag set may queue a result message (sceneIndex
                            // 2) instead of returning straight to walking.
                            if (!sceneActive) {
                                if (endFlag) {
                                    animFrame = 0;
                                    this.actionTimer = 0;
                                    dissolved = false;
                                    animDone = false;
                                    endFlag = false;
                                    if (this.sceneIndex == 2) {
                                        messageText = game.uiWords[4] + game.nameWords[0] + game.nameWords[4];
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
                                encounterPending = false;
                                return;
                            } else if (sceneActive && sceneIndex == 0) {
                                state = 15;
                                animFrame = 0;
                                this.actionTimer = 0;
                                dissolved = false;
                                animDone = false;
                                encounterPending = false;
                                return;
                            } else if (sceneActive && sceneIndex != 0) {
                                state = 15;
                                dissolved = false;
                                animDone = false;
                                encounterPending = false;
                                animFrame = 0;
                                this.actionTimer = 0;
                                // sceneIndex 6 restarts the scene scroll at the origin.
                                if (sceneIndex == 6) {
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
                if (animFrame >= 15 && (heldKey == GameCanvas.KEY_FIRE || heldKey == GameCanvas.SOFT_KEY_LEFT)) {
                    state = 15;
                    sceneActive = true;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // One byte is allocated per entry in StageScript.queues as the scene starts.
                    this.scriptTimers = new byte[StageScript.queues.size()];
                    break;
                }
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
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
                animFrame = animFrame > 15 ? 15 : animFrame;
                break;
            }
            case 15:
                if (sceneActive) {
                    updateScene(true);
                }
                break;
            case 16:
                drawStaticMap(levelId);
                switch (state2) {
                    case 0:
                        drawPanel((byte) -1);
                        updateBattle(state2);
                        drawTabs(this.actionTimer);
                        switch (heldKey) {
                            case GameCanvas.KEY_FIRE:
                            case GameCanvas.SOFT_KEY_LEFT:
                                // actionTimer is the command cursor, 0 to 3. Direction keys set it
                                // directly.
                                switch (actionTimer) {
                                    case 0:
                                        state2 = 1;
                                        playerSpell = -1;
                                        enemySpell = -1;
                                        this.actionTimer = 0;
                                        heldKey = 0;
                                        break;
                                    case 1:
                                        state2 = 6;
                                        playerSpell = -1;
                                        enemySpell = -1;
                                        animFrame = 0;
                                        heldKey = 0;
                                        break;
                                    case 2:
                                        state2 = 12;
                                        animFrame = 0;
                                        counter = 0;
                                        heldKey = 0;
                                        break;
                                    case 3:
                                        // Retreat is only offered when no scene is active.
                                        if (!sceneActive) {
                                            // The retreat roll succeeds when a random 1..100 is at
                                            // most 50 plus the chosen kind's stats[9] minus
                                            // dodge. For example, 12 and 20 give a 42 percent
                                            // chance. The result only picks which message is
                                            // composed into battleMessage.
                                            if (game.randomInRange(1, 100) <= (byte) (50 + (UnitType.stats[monsterKind][9] - game.dodge))) {
                                                this.canRetreat = true;
                                            } else {
                                                canRetreat = false;
                                            }
                                            if (canRetreat) {
                                                game.battleMessage = game.uiWords[0] + game.uiWords[1];
                                            } else {
                                                game.battleMessage = game.uiWords[0] + game.uiWords[2];
                                            }
                                            this.stateBeforeMessage = 0;
                                            state2 = 4;
                                            boxedMessage = true;
                                            this.actionTimer = 0;
                                            textX = centerX;
                                            textY = 128;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case GameCanvas.KEY_RIGHT:
                                this.actionTimer = 2;
                                break;
                            case GameCanvas.KEY_LEFT:
                                this.actionTimer = 1;
                                break;
                            case GameCanvas.KEY_DOWN:
                                this.actionTimer = 3;
                                break;
                            case GameCanvas.KEY_UP:
                                this.actionTimer = 0;
                                break;
                            default:
                                break;
                        }
                        heldKey = 0;
                        break;
                    case 1:
                        if (state2 == 1) {
                            drawPanel(this.actionTimer);
                        }
                        updateBattle(state2);
                        switch (heldKey) {
                            case GameCanvas.SOFT_KEY_RIGHT:
                                state2 = 0;
                                playerSpell = -1;
                                enemySpell = -1;
                                counter = 0;
                                animFrame = 0;
                                this.actionTimer = 0;
                                break;
                            case GameCanvas.KEY_FIRE:
                            case GameCanvas.SOFT_KEY_LEFT:
                                // With no card chosen, the key starts a plain action on the
                                // highlighted unit (state2 2). Otherwise canAct decides between
                                // running the card (state2 7) and ending the turn (state2 3).
                                if (playerSpell < 0) {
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
                                    playerSpell = -1;
                                    enemySpell = -1;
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
                            case GameCanvas.KEY_DOWN:
                                this.actionTimer++;
                                // The cursor is kept within the unit list.
                                if (this.actionTimer >= units.size()) {
                                    this.actionTimer = (byte) (units.size() - 1);
                                }
                                break;
                            case GameCanvas.KEY_UP:
                                this.actionTimer--;
                                if (this.actionTimer <= 0) {
                                    this.actionTimer = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        heldKey = 0;
                        break;
                    case 2:
                        if (!allCleared) {
                            drawPanel(activeUnit);
                        }
                        updateBattle(state2);
                        break;
                    case 3:
                        drawPanel((byte) -1);
                        updateBattle(state2);
                        break;
                    case 4:
                        if (stateBeforeMessage == 2 || stateBeforeMessage == 10) {
                            if (!allCleared) {
                                drawPanel(activeUnit);
                            }
                        } else if (stateBeforeMessage == 11 || stateBeforeMessage == 9 || stateBeforeMessage == 3 || stateBeforeMessage == 0) {
                            drawPanel((byte) -1);
                        }
                        updateBattle(state2);
                        // Here actionTimer counts message frames rather than a cursor position.
                        this.actionTimer++;
                        System.out.println(String.valueOf(String.valueOf(game.battleMessage)).concat("info+++"));
                        drawMessage(this.actionTimer, game.battleMessage);
                        break;
                    case 5:
                        drawPanel((byte) -1);
                        updateBattle(state2);
                        if (stateBeforeMessage == 11) {
                            state2 = 3;
                            playerSpell = -1;
                            enemySpell = -1;
                            animFrame = 0;
                            this.actionTimer = 0;
                            currentUnit = 0;
                            frame = 4;
                        }
                        break;
                    case 6:
                    case 14:
                        drawPanel((byte) -1);
                        updateBattle(state2);
                        drawSpellList();
                        this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                        if (state2 == 6) {
                            game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 5, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        }
                        game.drawSprite(GameCanvas.screenWidth - softKeyImage.getWidth() - 2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 3, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        switch (heldKey) {
                            case GameCanvas.SOFT_KEY_RIGHT:
                                state2 = 0;
                                playerSpell = -1;
                                enemySpell = -1;
                                counter = 0;
                                animFrame = 0;
                                this.actionTimer = 0;
                                break;
                            case GameCanvas.KEY_FIRE:
                            case GameCanvas.SOFT_KEY_LEFT:
                                if (state2 == 6 && canCastSpells) {
                                    playerSpell = ((Integer) game.learnedSkills.elementAt(animFrame)).byteValue();
                                    int result = consumeCost(playerSpell, (byte) -1);
                                    if (result > 0 && canCastSpells) {
                                        this.actionTimer = 0;
                                        frame = 0;
                                        // Cards 8 and 14 to 17 go straight to the action state 7.
                                        // Other cards first go to target selection in state2 1. A
                                        // negative cost check opens state2 14, and zero does
                                        // nothing.
                                        if (playerSpell != 8 && (playerSpell < 14 || playerSpell > 17)) {
                                            if (canCastSpells) {
                                                state2 = 1;
                                                break;
                                            }
                                            state2 = 0;
                                            break;
                                        }
                                        if (canCastSpells) {
                                            state2 = 7;
                                            break;
                                        }
                                        state2 = 0;
                                        break;
                                    }
                                    if (result < 0 && canCastSpells) {
                                        state2 = 14;
                                    }
                                }
                                break;
                            case GameCanvas.KEY_DOWN:
                                animFrame++;
                                if (animFrame >= game.learnedSkills.size() - 1) {
                                    animFrame = (byte) ((byte) game.learnedSkills.size() - 1);
                                }
                                break;
                            case GameCanvas.KEY_UP:
                                animFrame--;
                                if (animFrame <= 0) {
                                    animFrame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        heldKey = 0;
                        break;
                    case 7:
                    case 11:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawPanel((byte) -1);
                        updateBattle(state2);
                        break;
                    case 8:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawPanel(currentUnit);
                        updateBattle(state2);
                        break;
                    case 9:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawPanel((byte) -1);
                        updateBattle(state2);
                        break;
                    case 10:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (!allCleared) {
                            drawPanel(activeUnit);
                        }
                        updateBattle(state2);
                        break;
                    case 12:
                        drawPanel((byte) -1);
                        updateBattle(state2);
                        drawTabbedPanel();
                        this.graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
                        if (counter != 2) {
                            game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 5, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        }
                        game.drawSprite(GameCanvas.screenWidth - softKeyImage.getWidth() - 2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9 * 3, 0, softKeyImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        switch (heldKey) {
                            case GameCanvas.SOFT_KEY_RIGHT:
                                state2 = 0;
                                playerSpell = -1;
                                enemySpell = -1;
                                counter = 0;
                                animFrame = 0;
                                this.actionTimer = 0;
                                break;
                            case GameCanvas.KEY_FIRE:
                            case GameCanvas.SOFT_KEY_LEFT:
                                // Using an item in battle consumes one from the selected stack and
                                // returns to the command menu.
                                if (counter == 0 && game.potions.size() != 0) {
                                    playerSpell = -1;
                                    enemySpell = -1;
                                    useItem(((short[]) game.potions.elementAt(animFrame))[0]);
                                    ((short[]) game.potions.elementAt(animFrame))[1]--;
                                    if (((short[]) game.potions.elementAt(animFrame))[1] <= 0) {
                                        game.potions.removeElementAt(animFrame);
                                    }
                                    this.actionTimer = 0;
                                    animFrame = 0;
                                    counter = 0;
                                    break;
                                } else if (counter == 1 && game.toolItems.size() != 0) {
                                    playerSpell = -1;
                                    enemySpell = -1;
                                    useItem(((short[]) game.toolItems.elementAt(animFrame))[0]);
                                    ((short[]) game.toolItems.elementAt(animFrame))[1]--;
                                    if (((short[]) game.toolItems.elementAt(animFrame))[1] <= 0) {
                                        game.toolItems.removeElementAt(animFrame);
                                    }
                                    this.actionTimer = 0;
                                    animFrame = 0;
                                    counter = 0;
                                }
                                break;
                            case GameCanvas.KEY_RIGHT:
                                counter++;
                                animFrame = 0;
                                if (counter > 2) {
                                    counter = 2;
                                }
                                break;
                            case GameCanvas.KEY_LEFT:
                                counter--;
                                animFrame = 0;
                                if (counter < 0) {
                                    counter = 0;
                                }
                                break;
                            case GameCanvas.KEY_DOWN:
                                animFrame++;
                                if (counter == 0) {
                                    if (animFrame > game.potions.size() - 1) {
                                        animFrame = (short) (game.potions.size() - 1);
                                    }
                                    break;
                                } else if (counter == 1) {
                                    if (animFrame > game.toolItems.size() - 1) {
                                        animFrame = (short) (game.toolItems.size() - 1);
                                    }
                                    break;
                                } else if (counter == 2 && animFrame > game.ownedIds.size() - 1) {
                                    animFrame = (short) (game.ownedIds.size() - 1);
                                }
                                break;
                            case GameCanvas.KEY_UP:
                                animFrame--;
                                if (animFrame < 0) {
                                    animFrame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        heldKey = 0;
                        break;
                    case 13:
                        drawPanel((byte) -1);
                        updateBattle(state2);
                        game.drawSprite(centerX - (topBackImage.getWidth() / 2), 80, topBackImage.getWidth(), topBackImage.getHeight(), 0, 0, 0, topBackImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        game.drawSprite(centerX - (gameOverImage.getWidth() / 2), 90, gameOverImage.getWidth(), gameOverImage.getHeight(), 0, 0, 0, gameOverImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        animFrame++;
                        // Game over holds for 20 frames, then returns to menu state 4.
                        if (animFrame >= 20) {
                            reset();
                            game.controlSound((byte) 2, GameCanvas.SOUND_CLOSE);
                            game.menuView.enterState(MenuScreen.STATE_MAIN_MENU, (short) 200);
                        }
                        break;
                    case 15:
                        drawPanel((byte) -1);
                        updateBattle(state2);
                        break;
                    case 16:
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        drawPanel((byte) 0);
                        updateBattle(state2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

	public void loadLevel(byte level) {
		DataInputStream data = null;
		try {
			dirty = true;

			// Old tables are released before reading so System.gc() can reclaim them; any read
			// error ends loading silently and leaves later tables null.
			teleports = null;
			signSpots = null;
			signTexts = null;
			npcRecords = null;
			tileData = null;
			battleMap = null;
			System.gc();

			data = new DataInputStream(getClass()
					.getResourceAsStream("/map.bin"));
			// map.bin opens with 25 shorts, one per level 0 to 24; this reads the short at this
			// level's slot, skips the remaining slots, then skips len bytes to reach the level
			// record, so level must stay within 0..24.
			data.skipBytes(level * 2);
			short len = data.readShort();
			data.skipBytes((24 - level) * 2);
			data.skipBytes(len);
			levelName = data.readUTF();
			mapHeight = data.readShort();
			mapWidth = data.readShort();
			backgroundColor = data.readShort();
			// The reads below must follow the record layout exactly: levels 0, 3, 8, 13 and 23
			// have no kind or battleMap block, and only levels 18 and 24 carry an extra enemy id.
			if (level != 0 && level != 3 && level != 8 && level != 13
					&& level != 23) {
				monsterKind = (byte) data.readShort();
				if (level == 18 || level == 24)
					secondMonsterKind = (byte) data.readShort();
				
				short len1 = data.readShort();
				short len2 = data.readShort();
				battleMap = new short[len1][len2];
				for (int i = 0; i < len1; i++)
					for (int j = 0; j < len2; j++)
						battleMap[i][j] = data.readShort();
			}
			if (level >= 0 && level <= 1 || level >= 6 && level <= 20) {
				signSpots = new short[data.readShort()];
				for (int i = 0; i < signSpots.length; i++)
					signSpots[i] = data.readShort();

				signTexts = new String[data.readShort()];
				for (int i = 0; i < signTexts.length; i++)
					signTexts[i] = data.readUTF();
			}
			if (level == 0 || level == 3 || level == 8 || level == 13
					|| level == 18 || level == 23) {
				npcImages = new Image[data.readShort()];
				for (int i = 0; i < npcImages.length; i++) {
					short imgId = data.readShort();
					npcImages[i] = game.loadImage(new StringBuffer("/npc")
							.append(imgId).append(".png").toString(), (byte) imgId,
							false);
				}
				npcRecords = new short[data.readShort()];
				for (int i = 0; i < npcRecords.length; i++)
					npcRecords[i] = data.readShort();
			}
			teleports = new short[data.readShort()];
			for (int i = 0; i < teleports.length; i++)
				teleports[i] = data.readShort();

			short imgLen = data.readShort();
			mapTiles = new Image[imgLen];
			tilesetIds = new byte[imgLen];
			for (int i = 0; i < mapTiles.length; i++) {
				short tileId = data.readShort();
				tilesetIds[i] = (byte) tileId;
				mapTiles[i] = game.loadImage(new StringBuffer("/map").append(tileId)
						.append(".png").toString(), (byte) 0, false);
			}
			// mapWidth is the column count and mapHeight the row count, so the map is mapWidth*24 pixels
			// wide and mapHeight*24 high; for example, 20 columns give mapPixelWidth 480.
			mapPixelWidth = mapWidth * 24;
			mapPixelHeight = mapHeight * 24;
			tileData = new short[mapHeight][mapWidth];
			for (int k = 0; k < mapHeight; k++)
				for (int l = 0; l < mapWidth; l++)
					tileData[k][l] = data.readShort();

			encounterPending = false;
			stepsWalked = 0;

		} catch (Exception _ex) {
		} finally {
			try {
				data.close();
			} catch (Exception e) {
			}
		}
	}

	public void setKeyCode(int key) {
		// Key input is ignored while state is 12 or 13.
		if (state != 13 && state != 12) {
			heldKey = (byte) key;
		}
	}

	private void updateWalking(boolean eventMode, int level) {
		// 主角操作
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		if (eventMode) {
			// In event mode, the direction comes from element 3 of the script's front entry
			// instead of the keys.
			short info[] = stageScript.peekFront(level);
			game.facing = (byte) info[3];
			game.notMoving = 0;
		} else {
			// 按键方向：-1上，-2下，-3左，-4右
			switch (heldKey) {
			case GameCanvas.KEY_RIGHT:
				game.facing = 3;
				game.notMoving = 0;
				break;
			case GameCanvas.KEY_LEFT:
				game.facing = 2;
				game.notMoving = 0;
				break;
			case GameCanvas.KEY_DOWN:
				game.facing = 1;
				game.notMoving = 0;
				break;
			case GameCanvas.KEY_UP:
				game.facing = 0;
				game.notMoving = 0;
				break;
			// Key code 0 means no key: notMoving 1 skips movement this frame.
			case 0:
				game.notMoving = 1;
				break;
			}			
		}

		switch (game.notMoving) {
		case 0:
			movePlayer();
			break;

		case 1:
			game.standing = 1;
			break;
		}
	}

	// 主角状态信息处理;
	private void startBattle() { 
		game.standing = 1;
		state = 13;
		dissolved = false;
		animDone = false;
		encounterPending = false;
		animFrame = 0;
		actionTimer = 0;
	}

 
	// 主角移动处理;
	private void movePlayer() {
		scrollDirection = -1;
		boolean f1 = false;
		byte dir = 0;

		if (teleports != null) { // 接触一些物品;传送等操作;
			// Each trigger record is 7 shorts: x, y, then five values passed to setTeleportTarget; a
			// third value of -1 marks an overlap that does not teleport.
			for (int i = 0; i < teleports.length; i += 7) {
				f1 = rectsOverlap(teleports[i], teleports[i + 1], 24, 24, playerX, playerY, 20, 24); 

				if (f1 && teleports[i + 2] != -1) {
					if (levelId == 0) {
						// With levelId 0, a trigger fires only if ownedIds holds the value i/7 at
						// index i/7; otherwise the scan stops and the overlap counts as a blocked
						// touch.
						if (game.ownedIds.size() > i / 7
								&& ((Integer) game.ownedIds.elementAt(i / 7))
										.intValue() == i / 7) {
							setTeleportTarget(teleports[i + 2], teleports[i + 3],
									teleports[i + 4], teleports[i + 5],
									teleports[i + 6], (byte) 0);
							game.controlSound((byte) 2, GameCanvas.SOUND_CLOSE);
							
							game.menuView.enterState(MenuScreen.STATE_LOADING, (short) 0);								
							return;
						}
						break;
					}

					if (levelId != 0) {
						setTeleportTarget(teleports[i + 2], teleports[i + 3],
								teleports[i + 4], teleports[i + 5],
								teleports[i + 6], (byte) 0);
						game.controlSound((byte) 2, GameCanvas.SOUND_CLOSE);
						
						game.menuView.enterState(MenuScreen.STATE_LOADING, (short) 0);
						
						return;
					}
					break;
				}
			}
		}

		// f1 holds the overlap result of the record where the scan stopped, or of the last record;
		// when true, the player is pushed 16 px against game.facing and a prompt is shown.
		if (f1) {
			switch (game.facing) {
			case 0:
				playerY += 16;
				break;

			case 1:
				playerY -= 16;
				break;

			case 2:
				playerX += 16;
				break;

			case 3:
				playerX -= 16;
				break;
			}
	
			messageText = game.uiWords[45] + game.uiWords[62];
			state = 9;
			game.standing = 1;
			heldKey = 0;
			return;
		}

		if (!f1)
			dir = findFreeDir(game.facing, playerX, playerY, (byte) 4);

		if (dir >= 0 && !f1) {
			switch (dir) {
			case 0:				
				// The camera moves only while the player is between the centred position and the
				// far edge; near either end it is clamped instead of stepped.
				if (scrollY < 4) {
					scrollY = 0;
				} else if (playerY >= (GameCanvas.screenHeight - 24) / 2
						&& playerY <= mapPixelHeight - ((24 + GameCanvas.screenHeight) / 2)) {					
					scrollY -= 4;
					scrollDirection = 0;
				} else if (playerY >= (GameCanvas.screenHeight - 24) / 2
						&& (playerY - 4) < mapPixelHeight
								- ((24 + GameCanvas.screenHeight) / 2)) {					
					// This partial step puts the camera exactly at its limit instead of
					// overshooting by up to 4 px.
					scrollY -= playerY - (mapPixelHeight - ((24 + GameCanvas.screenHeight) / 2));
					scrollDirection = 0;
				}
				if (playerY < 4) {
					playerY = 0;
				} else {
					playerY -= 4;
					// stepsWalked advances only on an actual step, never on a clamp.
					stepsWalked++;
				}
				break;

			case 1:				
				if (scrollY > mapPixelHeight - GameCanvas.screenHeight - 4) {
					scrollY = mapPixelHeight - GameCanvas.screenHeight;
				} else if (playerY > (GameCanvas.screenHeight - 24) / 2
						&& playerY <= (mapPixelHeight - ((24 + GameCanvas.screenHeight) / 2))) {					
					scrollY += 4;
					scrollDirection = 1;
				} else if (playerY <= (mapPixelHeight - ((24 + GameCanvas.screenHeight) / 2))
						&& (playerY + 4) > (GameCanvas.screenHeight - 24) / 2) {
					
					scrollY += (GameCanvas.screenHeight - 24) / 2 - playerY;
					scrollDirection = 1;
				}
				if (playerY > mapPixelHeight - 24 - 4) {
					playerY = mapPixelHeight - 24;
				} else {
					playerY += 4;
					stepsWalked++;
				}
				break;

			case 2:				
				if (scrollX < 4) {
					scrollX = 0;
				} else if (playerX >= (GameCanvas.screenWidth - 24) / 2
						&& playerX <= mapPixelWidth - ((GameCanvas.screenWidth + 24) / 2)) {
					
					scrollX -= 4;
					scrollDirection = 2;
				} else if (playerX >= (GameCanvas.screenWidth - 24) / 2
						&& (playerX - 4) < mapPixelWidth - ((GameCanvas.screenWidth + 24) / 2)) {
					
					scrollX -= playerX - (mapPixelWidth - ((GameCanvas.screenWidth + 24) / 2));
					scrollDirection = 2;
				}
				if (playerX < 4) {
					playerX = 0;
				} else {
					playerX -= 4;
					stepsWalked++;
				}
				break;

			case 3:				
				if (scrollX > mapPixelWidth - GameCanvas.screenWidth - 4) {
					scrollX = mapPixelWidth - GameCanvas.screenWidth;
				} else if (playerX > (GameCanvas.screenWidth - 24) / 2
						&& playerX <= mapPixelWidth - ((GameCanvas.screenWidth) / 2)) {
					
					scrollX += 4;
					scrollDirection = 3;
				} else if (playerX > mapPixelWidth - ((GameCanvas.screenWidth) / 2)) {
					
					scrollX = mapPixelWidth - GameCanvas.screenWidth;
				} else if ((playerX + 4) > (GameCanvas.screenWidth - 24) / 2) {
					
					scrollX += (GameCanvas.screenWidth - 24) / 2 - playerX;
					scrollDirection = 3;
				}
				if (playerX > mapPixelWidth - 24 - 4) {
					playerX = mapPixelWidth - 24;
				} else {
					playerX += 4;
					stepsWalked++;
				}
				break;

			}
		} 
		game.standing = 0;
	}

	/**
	 * Edges are inclusive, so touching boxes count as overlapping: x1 0, w1 24 and x2 24 return
	 * true.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		if (x1 > x2 + w2)
			return false;
		if (x2 > x1 + w1)
			return false;
		if (y1 > y2 + h2)
			return false;
		if (y2 > y1 + h1)
			return false;
		return true;
	}

	// 返回可移动的方向（0上，1下，2左，3右），不可移动返回-1
	private byte findFreeDir(byte mode, int x, int y, byte speed) {
		boolean f1 = true;
		boolean f2 = true;
		byte newX = 0;
		byte newY = 0;

		switch (mode) {
		case 0:
			newY = (byte) -speed;
			break;

		case 1:
			newY = speed;
			break;

		case 2:
			newX = (byte) -speed;
			break;

		case 3:
			newX = speed;
			break;

		}

		// Only the right and bottom edges are bounds-checked here; the up and left cases depend on
		// truncating division to stay at index 0.
		if (x + 20 + newX <= mapPixelWidth && y + 24 + newY <= mapPixelHeight) {
			switch (mode) {
			case 0:
				if (tileData[(y - 1 + 6) / 24][x / 24] < 0)
					f1 = false;
				if (tileData[(y - 1 + 6) / 24][(x + 20 - 1) / 24] < 0)
					f2 = false;
				if (f1 && f2)
					return 0;
				if (f1)
					return 2;
				if (f2)
					return 3;
				return -1;

			case 1:
				if (tileData[(y + 24) / 24][x / 24] < 0)
					f1 = false;
				if (tileData[(y + 24) / 24][(x + 20 - 1) / 24] < 0)
					f2 = false;
				if (f1 && f2)
					return 1;
				if (f1)
					return 2;
				if (f2)
					return 3;
				return -1;

			case 2:

				// The probe starts 8 px below the top, so the upper part of the body may overlap
				// walls. At x 0, (x-1)/24 truncates to column 0.
				if (tileData[(y + 8) / 24][(x - 1) / 24] < 0)
					f1 = false;
				if (tileData[(y + 24 - 1) / 24][(x - 1) / 24] < 0)
					f2 = false;
				if (f1 && f2)
					return 2;
				if (f1)
					return 0;
				if (f2)
					return 1;
				return -1;

			case 3:
				if (tileData[(y + 8) / 24][(x + 20) / 24] < 0)
					f1 = false;
				if (tileData[(y + 24 - 1) / 24][(x + 20) / 24] < 0)
					f2 = false;
				if (f1 && f2)
					return 3;
				if (f1)
					return 0;
				if (f2)
					return 1;
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Restores the same start position and camera as the field initialisers, then drops every
	 * image reference before gc.
	 */
	public void reset() {
		sceneIndex = FIRST_SCENE;
		levelId = START_LEVEL;
		scrollX = 0;
		scrollY = 128;
		playerX = 24;
		playerY = 264;

		// 背景;
		menuTabsImage = null;
		mapTiles = null;
		tilesetIds = null;
		sceneImages = null;

		cornerImage = null;
		borderCornerImage = null;
		screenCornerImage = null;
		borderEdgeImage = null;
		arrowUp = null;

		topFrameImage = null;
		itemUseImage = null;
		bottomBar = null;
		softKeyImage = null;

		barFrameImage = null;
		hpBarImage = null;
		mpBarImage = null;
		expBarImage = null;
		digitsImage= null;
		attributeImage = null;
		gameOverImage = null;
		topBackImage = null;
		playerBattleImage = null;
		
		playerMagicImage = null;
		monsterImage = null;
		
		enemyImage = null;
		enemyMagicImage = null;
		spellImage = null;
		statusIconsImage = null;

		System.gc();
	}

	public void restoreState() {
		game.state = 1;
		game.standing = 1;

		if (game.startingNewGame) {
			state = 14;
			animFrame = 0;
		} else if (sceneActive) {
			state = 15;
		} else if (!sceneActive && !game.startingNewGame && !game.loaded
				&& game.busy) {

			state = 1;
		} else if (!sceneActive && !game.startingNewGame && !game.loaded
				&& !game.busy) {

			// Only when no other flag is set does the saved checkpoint replace the camera and
			// player position.
			scrollX = savedScrollX;
			scrollY = savedScrollY;
			playerX = savedX;
			playerY = savedY;
		}

		game.controlSound((byte) 2, GameCanvas.SOUND_LOAD); 
		game.controlSound((byte) 2, GameCanvas.SOUND_VOLUME);
		game.controlSound((byte) 2, GameCanvas.SOUND_PLAY);

		stepsWalked = 0;
		heldKey = 0;
		game.startingNewGame = false;
		game.loaded = false;
		game.busy = false;
	}

	/**
	 * Parameters map to fields by position: x to levelId, y to savedX, w to savedY, h to savedScrollX and
	 * z to savedScrollY; restoreState reads them back as scrollX and scrollY.
	 */
	private void setTeleportTarget(int x, int y, int w, int h, int z, byte side) {
		levelId = (byte) x;
		savedX = y;
		savedY = w;
		savedScrollX = h;
		savedScrollY = z;
		game.state = side;
	}

	public void updateScene(boolean flag) {
		String title = null;
		String fullText = null;
		int len = 0;
		boolean flag1 = false;
		for (int k = 0; k < StageScript.queues.size() - 1; k++) {

			short k1 = stageScript.getFrontState(k);
			short ai[] = stageScript.peekFront(k);

			if (k1 == StageScript.STATE_DIALOGUE) {
				inDialogue = true;
				flag1 = true;

				title = game.characterNames[ai[2]];
				fullText = game.characterLines[ai[2]][ai[3]];
				len = fullText.length();

				if (firstFrame) {
					charsShown = len;
					charsTotal = len;
					firstFrame = false;
				}
			} else {
				inDialogue = false;
			}
			
			switch (k1) {
			
			case StageScript.STATE_PLAYER_WALK: 
				if (!paused) {
					updateWalking(sceneActive, k);
				}
				
				drawMapView((byte) 0, ai);
               
					if (playerX - scrollX > -20
							&& playerX - scrollX < GameCanvas.screenWidth
							&& playerY - scrollY > -24
							&& playerY - scrollY < GameCanvas.screenHeight) {
						drawPlayer();
					}
					
					break;
				
			case StageScript.STATE_MOVING:
				if (k == 0) {					
					drawMapView((byte) 0, ai);
				}				
				drawSprite(ai, stageScript.getSpriteKind(sceneIndex, ai[2]));

				if (k == 0) {
			        drawTilesOverPlayer(scrollX, scrollY, playerX, playerY);
				}
					
				
				// scriptTimers needs an entry for every queue index except the last; it counts frames
				// where both ai[8] and ai[9] are -1.
				if (ai[8] == -1 && ai[9] == -1)
					scriptTimers[k]++;
				

				break;

			case StageScript.STATE_DIALOGUE:
				if (inDialogue) {
					if (stageScript.handleEvent(sceneIndex, 0, scriptTimers, heldKey,
							charsShown)) {
						inDialogue = false;
						firstFrame = true;
						heldKey = 0;
						// Setting k to size-2 makes the loop end after this pass once k++ runs, so
						// a finished dialogue stops processing of the later queues this frame.
						k = StageScript.queues.size() - 2;
						break;
					}					
					drawMapView((byte) 0, ai);					
					
					if (playerX - scrollX > -20
							&& playerX - scrollX < GameCanvas.screenWidth
							&& playerY - scrollY > -24
							&& playerY - scrollY < GameCanvas.screenHeight) {
						drawPlayer();
					}
				}
				break;

			case StageScript.STATE_ATTACK:
				enemyCount = (byte) ai[2];
				monsterKind = (byte) ai[3];
				if (enemyCount >= 2 && ai.length == 5)
					secondMonsterKind = (byte) ai[4];
				units = new Vector(enemyCount);
				// With one unit, it uses monsterKind; with several, index 1 uses monsterKind and the
				// others use secondMonsterKind. A kind of -1 leaves the unit unset.
				for (int l1 = 0; l1 < enemyCount; l1++) {
					UnitType Unittype = new UnitType(game);
					if (enemyCount == 1) {
						if (monsterKind != -1) {

							Unittype.loadSize(monsterKind);
							Unittype.computePosition(enemyCount, l1);
							Unittype.setType(monsterKind); 
						}
					} else if (l1 == 1) {
						if (monsterKind != -1) {

							Unittype.loadSize(monsterKind);
							Unittype.computePosition(enemyCount, l1);
							Unittype.setType(monsterKind); 
						}
					} else if (secondMonsterKind != -1) {
						Unittype.loadSize(secondMonsterKind);
						Unittype.computePosition(enemyCount, l1);
						Unittype.setType(secondMonsterKind); 
					}
					units.addElement(Unittype);
				}
				totalRewardExp = 0;
				totalRewardMoney = 0;
				for (int i2 = 0; i2 < enemyCount; i2++) {
					totalRewardExp += ((UnitType) units.elementAt(i2)).rewardExp;
					totalRewardMoney += ((UnitType) units.elementAt(i2)).rewardMoney;
				}

				// In scene 0, the summed sizes and types are discarded.
				if (sceneIndex == 0) {
					totalRewardExp = 0;
					totalRewardMoney = 0;
				}

				startBattle();
				
				
				drawMapView((byte) 0, ai);				
				
				if (playerX - scrollX > -20 && playerX - scrollX < GameCanvas.screenWidth
							&& playerY - scrollY > -24
							&& playerY - scrollY < GameCanvas.screenHeight) {						
						drawPlayer();
					}
				break;

			case StageScript.STATE_DONE:
				
				if (k == 0) {					
					drawMapView((byte) 0, ai);
				}				
				drawSprite(ai, stageScript.getSpriteKind(sceneIndex, ai[2]));	
				
				if (ai[8] == -1 && ai[9] == -1)
					scriptTimers[k]++;

				break;

			case StageScript.STATE_CAMERA_PAN:
				eventArg = (byte) ai[2];
				drawMapView(eventArg, ai);	
				break;

			}

			if (flag && k1 != StageScript.STATE_DIALOGUE) {
				stageScript.handleEvent(sceneIndex, k, scriptTimers, heldKey, charsShown);
				heldKey = 0;
			}

		}
		if (flag1) {
			int l = 0;
			// The dialogue box goes to the bottom when the player is drawn above middleY, and
			// to the top otherwise, so it does not cover the player.
			if ((playerY - scrollY) < middleY) {
				l = GameCanvas.screenHeight - 94;
			} else {
				l = 0;
			}

			drawTextBox(0, l, title, 0x8f133802, 0xfff6f59e); // 聊天背景图片

			// Shows the last charsTotal characters of the line.
			fullText = fullText.substring(len - charsTotal, len);
			charsShown = drawTextPageLeft(0, l + 10 + game.textHeight, GameCanvas.screenWidth, 50,
					fullText, 0x8f133802, 0xfff6f59e); 

			graphics.drawImage(bottomBar, 0, 
					 GameCanvas.screenHeight - bottomBar.getHeight() , 
						0);
			// softKeyImage is a vertical strip of 9 equal frames; a 180 px strip gives 20 px frames,
			// drawn from y 20 while text remains and from y 40 otherwise.
			if (charsShown > 0)
					game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight()/ 9 - 2, softKeyImage
							.getWidth(), softKeyImage.getHeight() / 9, 0, softKeyImage
						.getHeight()
						/ 9, 0, softKeyImage, graphics,
							GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
			else
				game.drawSprite(2, GameCanvas.screenHeight
							- softKeyImage.getHeight() / 9 - 2, softKeyImage.getWidth(),
							softKeyImage.getHeight() / 9, 0, softKeyImage.getHeight() / 9
									* 2, 0, softKeyImage, graphics,
							GameCanvas.screenWidth, GameCanvas.screenHeight,
							20);
		}

		if (StageScript.queues.size() > 1) {
			int size = StageScript.queues.size();
			int i = 0;
			// After a removal the index is not advanced, because the next queue has shifted into
			// slot i; the last queue is never removed.
			while (i < size - 1) {
				if (((Vector) StageScript.queues.elementAt(i)).size() == 0) {
					StageScript.queues.removeElementAt(i);
					size--;
					System.gc();
					continue;
				}
				i++;
			}
		}

		// One remaining queue means the script has finished; sceneIndex counts completed scenes and
		// picks what follows.
		if (StageScript.queues.size() == 1) {
			advanceStory(game.storyStep);

			game.clearTalkFlags();

			if (sceneIndex > 1 && sceneIndex < 9 && sceneIndex != 5 && sceneIndex != 8) {
				sceneActive = false;
				state = 0;
				game.standing = 1;
				heldKey = 0;
				
			} else if (sceneIndex == 0) {
				game.initGame();
				levelId = 0;
				game.controlSound((byte) 2, GameCanvas.SOUND_CLOSE);
				game.menuView.enterState(MenuScreen.STATE_LOADING, (short) 0);
			} else if (sceneIndex == 1 || sceneIndex == 5) {
				sceneActive = false;
				endFlag = true;
				state = 12;
				game.standing = 1;
				heldKey = 0;
			}
			if (sceneIndex == 5) {
				game.storyStep++;
			}
			sceneIndex++;
			System.gc();
		}
	}

		// Moves the camera toward the target position and keeps the tile back buffer in step with it.
		private void drawMapView(byte key , short[] playerPos) {
			final int CAMERA_SPEED = 4;
			final int INVALID_DIR = -2;
			
			final byte DIRECTION_UP = 0;
			final byte DIRECTION_DOWN = 1;
			final byte DIRECTION_LEFT = 2;
			final byte DIRECTION_RIGHT = 3;
		 
			final byte SCREEN_WIDTH = 24;
			final byte SCREEN_HEIGHT = 24;
			
			final int limited = 20;
			
			if (key != 0) {
				// The camera moves toward the target one axis at a time, x before y, by
				// CAMERA_SPEED pixels per call; with key 0 it keeps its position and the last
				// direction.
				if (scrollX != playerPos[4]) {
					int deltaDirection = (scrollX - playerPos[4]) /
				                    Math.abs(scrollX - playerPos[4]);
					if (deltaDirection == 1)
						scrollDirection = DIRECTION_LEFT;
					else if (deltaDirection == -1)
						scrollDirection = DIRECTION_RIGHT;
				} else if (scrollY != playerPos[5]) {
					int deltaDirection = (scrollY - playerPos[5]) /
				                    Math.abs(scrollY - playerPos[5]);
					if (deltaDirection == 1)
						scrollDirection = DIRECTION_UP;
					else if (deltaDirection == -1)
						scrollDirection = DIRECTION_DOWN;
				} else {
					// -1 matches no case below, so the camera stays put and no buffer shift
					// happens.
					scrollDirection = -1;
				}

				switch (scrollDirection) {
				case DIRECTION_UP:
					scrollY -= CAMERA_SPEED;
					break;
				case DIRECTION_DOWN:
					scrollY += CAMERA_SPEED;
					break;
				case DIRECTION_LEFT:
					scrollX -= CAMERA_SPEED;
					break;
				case DIRECTION_RIGHT:
					scrollX += CAMERA_SPEED;
					break;
				default:
					break;
				}
			}
			
			// viewOffset is how far the camera sits inside the buffer; space is how many buffered
			// pixels remain past the screen edge. Each drops below CAMERA_SPEED just before the
			// camera would run off the buffered tiles.
			viewOffsetY = scrollY - bufferY;
			spaceBelow = bufferY + boxHeight * SCREEN_HEIGHT - scrollY - GameCanvas.screenHeight;
			viewOffsetX = scrollX - bufferX;
			spaceRight = bufferX + boxWidth * SCREEN_WIDTH - scrollX - GameCanvas.screenWidth;
			
			// The buffer holds boxWidth by boxHeight tiles, 216 by 264 pixels at the default 9 by
			// 11. It is static and created once, so its size is fixed by the box at first use.
			if(buffer == null)
			{
					buffer = Image.createImage(boxWidth * SCREEN_WIDTH , boxHeight * SCREEN_HEIGHT);
					backBuffer =  buffer.getGraphics();
			}
			
			boolean drawToScreen = true;
			boolean tileDrawn = false;
			
			if(scrollDirection != INVALID_DIR && !dirty)	
			{
				switch (scrollDirection) {
				case DIRECTION_UP:
					// Shift only when the camera is within one step of the buffer's top edge and
					// there is a map row above it to load.
					if (viewOffsetY < CAMERA_SPEED && this.bufferRow > 0) {
						tileDrawn = true;
						
						// The buffer is copied onto itself, so rows shift down from the bottom up;
						// going top-down would overwrite rows before they are copied.
						for(int j = boxHeight-2; j >=0; j-- ) {
							game.drawImageClipped(0, (j + 1) * SCREEN_HEIGHT, boxWidth * SCREEN_WIDTH, SCREEN_HEIGHT, 0, j * SCREEN_HEIGHT,  6, buffer, backBuffer, boxWidth * SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT, limited);
						}
						
						this.bufferRow--;
						
						int column = bufferColumn;
						int row0 = this.bufferRow;
			
						bufferY -= SCREEN_HEIGHT; 
						
						backBuffer.setColor(GameCanvas.cellColors[backgroundColor]);
						backBuffer.fillRect(0, 0, SCREEN_WIDTH * boxWidth, SCREEN_HEIGHT);
						
						for(int x0 = 0; x0< boxWidth; x0++ ) {
							drawTile(x0 * SCREEN_WIDTH, 0, row0,column , backBuffer);
							column++;
						}
					}
					break;
				case DIRECTION_DOWN:
					if (spaceBelow < CAMERA_SPEED && this.bufferRow + boxHeight < mapHeight) {
						tileDrawn = true;
													 
						// Rows shift up from the top down, the mirror of the up case, so each
						// source row is read before it is overwritten.
						for(int j = 1; j < boxHeight;  j++ ) {
							 game.drawImageClipped(0, (j - 1) * SCREEN_HEIGHT, boxWidth * SCREEN_WIDTH, SCREEN_HEIGHT, 0, j * SCREEN_HEIGHT,  6, buffer, backBuffer, boxWidth * SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT, limited);
						}
						
						this.bufferRow++;
						
						int column = bufferColumn;
						// After the increment, the newly exposed bottom slot holds map row
						// bufferRow + boxHeight - 1.
						int row0 = this.bufferRow + boxHeight - 1;
		
						bufferY += SCREEN_HEIGHT;
	
						backBuffer.setColor(GameCanvas.cellColors[backgroundColor]);
						backBuffer.fillRect(0, (boxHeight - 1) * SCREEN_HEIGHT, boxWidth * SCREEN_WIDTH, SCREEN_HEIGHT);
											
						for(int x0 = 0; x0 < boxWidth; x0++ ) {
							drawTile(x0 * SCREEN_WIDTH, (boxHeight - 1) * SCREEN_HEIGHT, row0,column, backBuffer);
							column++;
						}
					}
					break;
				case DIRECTION_LEFT:
					if (viewOffsetX < CAMERA_SPEED && bufferColumn > 0) {
						tileDrawn = true;
													
						// Columns shift right from the last one back, so no column is overwritten
						// before it is copied.
						for(int i = boxWidth- 2; i >=0; i-- ) {
				            game.drawImageClipped((i + 1) * SCREEN_WIDTH, 0, SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT, i * SCREEN_WIDTH, 0, 6, buffer, backBuffer, boxWidth * SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT, limited);
						}					
						
						bufferColumn--;
						
						int x0 = bufferColumn;
						int row0 = this.bufferRow;
				
						bufferX -= SCREEN_WIDTH;
	
						backBuffer.setColor(GameCanvas.cellColors[backgroundColor]);
						backBuffer.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT * boxHeight);
											
						for(int y0 = 0; y0 < boxHeight; y0++ ) {
							drawTile(0, y0 * SCREEN_HEIGHT, row0,x0, backBuffer);
							row0++;
						}
					}
					break;
				case DIRECTION_RIGHT:
					if (spaceRight < CAMERA_SPEED && bufferColumn + boxWidth < mapWidth) {
						tileDrawn = true;
					
						// Columns shift left from the first one forward, so each source column is
						// read before it is overwritten.
						for(int i =  1; i < boxWidth; i++ ) {
							 game.drawImageClipped((i - 1) * SCREEN_WIDTH, 0,  SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT, i * SCREEN_WIDTH, 0, 6, buffer, backBuffer, boxWidth * SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT, limited);
						}
						
						bufferColumn++;
						
						int x0 = bufferColumn + boxWidth - 1;
						int row0 = this.bufferRow;					
		
						bufferX += SCREEN_WIDTH;
						
						backBuffer.setColor(GameCanvas.cellColors[backgroundColor]);
						backBuffer.fillRect((boxWidth - 1) * SCREEN_WIDTH, 0, SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT);
											
						for(int y0 = 0; y0 < boxHeight; y0++) {
							drawTile((boxWidth - 1) * SCREEN_WIDTH, y0 * SCREEN_HEIGHT, row0,x0, backBuffer);
							row0++;
						}
					}
					break;
				default:
					break;
				}
			}
			else {
				// full redraw of the back buffer around the camera
				backBuffer.setColor(GameCanvas.cellColors[backgroundColor]);
				backBuffer.fillRect(0, 0,buffer.getWidth(), buffer.getHeight());
		
				int column = scrollX / SCREEN_WIDTH;
				int row = scrollY / SCREEN_HEIGHT;
				
				boxWidth = 9;
				boxHeight = 11;

				// Clamp so the buffer never starts past the last full box of the map. With
				// mapWidth 20 and scrollX 300, column 12 clamps to 11.
				bufferColumn = column >= mapWidth - boxWidth ? mapWidth - boxWidth : column;
				this.bufferRow = row >= mapHeight - boxHeight ? mapHeight - boxHeight : row;
		
				// A map no wider than the box starts at column 0, and the box shrinks to the map
				// width so no tile outside the map is read.
				if(mapWidth - boxWidth <= 0) {
					bufferColumn = 0;
					boxWidth = mapWidth;
				}	
				
				if( mapHeight - boxHeight <= 0) {
					this.bufferRow = 0;
					boxHeight = mapHeight;
				}
				
				bufferX = bufferColumn * SCREEN_WIDTH;
				bufferY = this.bufferRow * SCREEN_HEIGHT;
				int x0 = bufferColumn;
				int row0 = this.bufferRow;
	
				// Direction 4 matches no case, so the next call with key 0 neither shifts nor
				// rebuilds unless dirty is set.
				scrollDirection = 4;
				dirty = false;

				for(int y0 = 0; y0 < boxHeight; y0++) {	
					for(int x = 0; x< boxWidth ;x++) {	
						// Only cells inside the map's pixel size are drawn; x0 advances only for
						// drawn cells.
						if(x * SCREEN_WIDTH < mapPixelWidth && y0 * SCREEN_HEIGHT < mapPixelHeight) {						
								drawTile(x * SCREEN_WIDTH, y0 * SCREEN_HEIGHT, row0,x0, backBuffer);
								viewOffsetY = scrollY - bufferY;
								spaceBelow = bufferY + boxHeight * SCREEN_HEIGHT - scrollY - GameCanvas.screenHeight;
								viewOffsetX = scrollX - bufferX;
								spaceRight = bufferX + boxWidth * SCREEN_WIDTH - scrollX - GameCanvas.screenWidth;
		
								x0++;
						}					
					}
					
					row0++;
					x0 = bufferColumn;	
				}
			}
			
			viewOffsetY = scrollY - bufferY;
			spaceBelow = bufferY + boxHeight * SCREEN_HEIGHT - scrollY - GameCanvas.screenHeight;
			viewOffsetX = scrollX - bufferX;
			spaceRight = bufferX + boxWidth * SCREEN_WIDTH - scrollX - GameCanvas.screenWidth;

			if(!tileDrawn) {
				for(int i = 0; i< boxHeight; i++) {
					game.drawImageClipped(0, i * SCREEN_HEIGHT, boxWidth * SCREEN_WIDTH, SCREEN_HEIGHT, 0, i * SCREEN_HEIGHT,  6, buffer, backBuffer, boxWidth * SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT, limited);
				}
				for(int k = 0; k < boxWidth; k++) {
					game.drawImageClipped(k * SCREEN_WIDTH, 0, SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT, k * SCREEN_WIDTH, 0,  6, buffer, backBuffer, boxWidth * SCREEN_WIDTH, boxHeight * SCREEN_HEIGHT, limited);
				}
			}

			if(drawToScreen) {
				// The buffer is drawn at negative offsets so the camera's top-left lands at screen
				// (0, 0).
				game.screenGraphics.drawImage(buffer, -viewOffsetX, -viewOffsetY, limited);
			}
												
		}
	    
		// Tile value bits: base tile, base transform and rotation, plus an optional overlay tile with its own rotation.
		public void drawTile(int x, int y, int row, int col,Graphics graphics) {		
			
			 final int graphicFlag = 0x000F;

			 final int rotationBits = 5;
			 final int overlayRotationBits = 11;
			 final int animationFlag   = 0xF000;
				 
			 final int offsetBits  = 7;		 			
			 final int offsetMask  = 0xF000;		 	
			 
			 final int rowSize = 24;
			 final int colSize = 24;
			
			 final int model = 1;	

			 final int mask =  1;

			 final int half = 12;
			 
			 final byte offset = 14;

			 final int imageRow = 0;
				short value;
			 // Overlay tile from bits 5-8. For 0x1840 this is (0x1840 << 7) & 0xF000 = 0x2000,
			 // giving 2; the base tile is 3, at source x 3 * 24 - 24 = 48.
			 value = (short) ((( tileData[row][col] << offsetBits) & offsetMask)>>> half);
			
			 // With no overlay, a cell of exactly 0 is filled with the background color instead of
			 // drawing a tile.
			 if ( (value) == 0) {				 
				if(tileData[row][col] ==  0)
				{
					graphics.setColor(GameCanvas.cellColors[backgroundColor]);
					graphics.fillRect(x,y,rowSize,colSize);
				}
					else	
					 game.drawMapTile(x, y,rowSize, colSize,
	  							((( tileData[row][col] <<  model) & animationFlag)  >>> half) * rowSize - rowSize,  imageRow, ( tileData[row][col] <<  model  &  graphicFlag) >>>   mask ,  (( tileData[row][col] <<  rotationBits) & offsetMask) >>> offset, graphics, 
	  							216, 240, 20);	
		}
			 else {
				
					game.drawMapTile(x, y,rowSize, colSize,
							((( tileData[row][col] <<  model) & animationFlag)  >>> half) * rowSize -rowSize,  imageRow, ( tileData[row][col] <<  model  &  graphicFlag) >>>   mask ,  (( tileData[row][col] <<  rotationBits) & offsetMask) >>> offset, graphics, 
							216, 240, 20);		
					
				// Base transform 6 is not carried over to the overlay; the overlay is then drawn
				// with transform 0.
				if((( tileData[row][col] <<  model  &  graphicFlag) >>>   mask)  != 6)
				{
														    
					game.drawMapTile(x, y,rowSize, colSize,
	    							value * rowSize - rowSize,  imageRow, ( tileData[row][col] <<  model  &  graphicFlag) >>>   mask , (( tileData[row][col] <<  overlayRotationBits) & animationFlag) >>> offset, graphics, 
	    							216, 240, 20);	
				
				}
				
					else if((( tileData[row][col] <<  model  &  graphicFlag) >>>   mask)  == 6)
				{
					game.drawMapTile(x, y,rowSize, colSize,
	    							value * rowSize - rowSize,  imageRow, 0 , (( tileData[row][col] <<  overlayRotationBits) & animationFlag) >>> offset, graphics, 
	    							216, 240, 20);	
					
				}												
			}		
		}

	 /**
	  * data[5] and data[6] are world x and y, data[3] the animation frame (source x = frame *
	  * width), and data[2] a 1-based index into sceneImages. The index picks the sprite class
	  * and its frame size.
	  */
	 private void drawSprite(short [] data, byte index) {
		final int flipHMask = 4;
	
		int transformMask = 0;
		int baseWidth = 24;
		int baseHeight = 24;
		
		if (index == 0) { // Player character
			baseWidth = 20;
			baseHeight = 24;
		
			playerX = data[5];
			playerY = data[6];
			game.facing = (byte) data[4];
			
			// Drawn only when some part of the 20 by 24 frame overlaps the screen. The player goes
			// to the graphics field, while the other sprite classes draw to game.screenGraphics.
			if (playerX - scrollX > - 20 && playerY - scrollY > - 24  && playerX - scrollX < GameCanvas.screenWidth && playerY - scrollY < GameCanvas.screenHeight)
				game.drawSprite(playerX - scrollX, playerY - scrollY, baseWidth, baseHeight, data[3] * baseWidth, 0, 0, playerImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		
		} else if (index >= 1 && index <= 10) { // Enemies
			baseWidth = 24;
			baseHeight = 24;
			
			// Mirrored only when an image is set and data[4] is 2.
			if (data[2] != 0 && data[4] == 2)
				transformMask = flipHMask;
	
			if (data[5]  - scrollX > - baseWidth && data[6]  -  scrollY > - baseHeight && data[5]  - scrollX <  GameCanvas.screenWidth && data[6]  - scrollY <  GameCanvas.screenHeight)
				game.drawSprite(data[5] - scrollX, data[6] - scrollY, baseWidth, baseHeight, data[3] * baseWidth, 0, transformMask, sceneImages[data[2] - 1], game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);		
	
		} else if ( index == 12 || index == 24 ) { // Projectiles			
			baseWidth = 26;
			baseHeight = 30;
			
			if (data[2] != 0 && data[4] == 2)
				transformMask = flipHMask;			
			
			if (data[5]  - scrollX > - baseWidth && data[6]  -  scrollY > - baseHeight && data[5] - scrollX <  GameCanvas.screenWidth && data[6] - scrollY <  GameCanvas.screenHeight)
				game.drawSprite(data[5]  - scrollX, data[6] - scrollY, baseWidth, baseHeight, data[3] * baseWidth, 0, transformMask, sceneImages[data[2] - 1], game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
	
		} else if ( index == 11 || (index >= 21 && index <= 23) ) { // Special attacks		
			baseWidth = 20;
			baseHeight = 31;
				
			if (data[2] != 0 && data[4] == 2)
				transformMask = flipHMask;			
			
			if (data[5]  - scrollX > - baseWidth && data[6]  -  scrollY > - baseHeight && data[5] - scrollX <  GameCanvas.screenWidth && data[6] - scrollY <  GameCanvas.screenHeight) 
				game.drawSprite(data[5] - scrollX, data[6] - scrollY, baseWidth, baseHeight, data[3] * baseWidth, 0, transformMask, sceneImages[data[2] - 1], game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);			
		
		} else if ( index == 31 || index == 32 ) { // Special hit
			// Animation 4 is used for indices 31 and 32, animation 0 for all other unlisted
			// indices; sceneAnimDone is carried between selectAnimation and advanceFrame.
			sceneAnimDone =sceneSheet.selectAnimation(4,false,sceneAnimState, sceneAnimDone);
			
			sceneSheet.draw(graphics,sceneImages[data[2] - 1],data[5] - scrollX, data[6] - scrollY, 0 ,sceneSheet.drawOffsetY, sceneAnimState[0],20);
    		sceneAnimDone = sceneSheet.advanceFrame(sceneAnimState);
		} else {			
			sceneAnimDone =sceneSheet.selectAnimation(0,false,sceneAnimState, sceneAnimDone);
			
			sceneSheet.draw(graphics,sceneImages[data[2] - 1],data[5] - scrollX, data[6] - scrollY, 0 ,sceneSheet.drawOffsetY, sceneAnimState[0],20);
    		sceneAnimDone = sceneSheet.advanceFrame(sceneAnimState);
		}
	}
	
	  /**
	   * Uses the same cell layout as drawTile, but draws every map cell at its grid position on
	   * screen with no camera offset.
	   */
	  private void drawStaticMap(byte flag) {
	        final int tileGridSize = 24;
	        final int renderFlags = 20;

	        graphics.setColor(GameCanvas.cellColors[backgroundColor]);
	        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	        
	        for (int y = 0; y < battleMap.length; y++) {
	            for (int x = 0; x < battleMap[0].length; x++) {
	                short overrideTile = (short) ((battleMap[y][x] << 7 & 0xf000) >>> 12);

	                if (overrideTile == 0) {
	                    game.drawMapTile(x * tileGridSize, y * tileGridSize, tileGridSize, tileGridSize,
	  	    						((battleMap[y][x] << 1 & 0xf000) >>> 12) * tileGridSize - tileGridSize, 0, (battleMap[y][x] << 1 & 0xf)  >>> 1 , (battleMap[y][x] << 5 & 0xf000) >>> 14, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,  renderFlags);
	                }	
	                
	                else {
	                		game.drawMapTile(x * tileGridSize, y * tileGridSize,tileGridSize, tileGridSize,
	  								 ( (battleMap[y][x] << 1 & 0xf000) >>> 12) * tileGridSize - tileGridSize, 0,( battleMap[y][x] << 1 & 0xf ) >>> 1 , ( battleMap[y][x] << 5 & 0xf000) >>> 14,game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,renderFlags);	    
	                		game.drawMapTile(x * tileGridSize, y * tileGridSize,tileGridSize, tileGridSize,	
	                						overrideTile * tileGridSize - tileGridSize, 0, 0, (battleMap[y][x] << 11 & 0xf000) >>> 14,game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,renderFlags);	    
	                }
	            }
	        }
	    }

	  /**
	   * buttonPositions holds (x, y) pairs, one per tab. Tab frames are 30 pixels apart starting
	   * at source x 33; the highlighted row is at y 0 and the plain row at y 14.
	   */
	  private void drawTabs(byte index) {
			//draws background of tabs
			game.drawSprite(centerX - 16,180,33,20,0,0,0,menuTabsImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
			
			//draws all other tabs
			for(int i = 0;
					i < buttonPositions.length;
					i+=2) 
			{
				if(index == i/2) {
					//draws highlighted tab if user is on this tab
					if( index != 2 && index != 3 )
						game.drawSprite(buttonPositions[i], buttonPositions[i+1]+20,30,14,33 +30*(index),0,0,menuTabsImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
					else
						game.drawSprite(buttonPositions[i], buttonPositions[i+1]+20,30,14,33 +30*(index+2),0,0,menuTabsImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
				}
				else {
					// Tabs 2 and 3 skip two frames, so tab 2 reads source x 33 + 30 * 4 = 153.
					if( i/2 >= 2)
						game.drawSprite(buttonPositions[i], buttonPositions[i+1]+20,30,14,33 +30*(i/2+2),14,0,menuTabsImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
					else
						game.drawSprite(buttonPositions[i], buttonPositions[i+1]+20,30,14,33 +30*(i/2),14,0,menuTabsImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);	
				}
					
			}
			
	}
	  
	  public void drawMenu(byte index) {
			//draws background of tabs
			game.drawSprite(centerX - 16,160,33,20,0,0,0,menuTabsImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
			
			//draws all other tabs
			for(int i = 0;
					i < buttonPositions.length;
					i+=2) 
			{
				// The menu uses frames one step after the tab index, so button 0 reads source x
				// 63.
				if(index == i/2) {
					game.drawSprite(buttonPositions[i], buttonPositions[i+1],30,14,33 +30*(index+1),0,0,menuTabsImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
				}
				else {
					game.drawSprite(buttonPositions[i], buttonPositions[i+1],30,14,33 +30*(i/2+1),14,0,menuTabsImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
				}
					
			}
	    //draw bottom bar corners
			
		game.drawSprite(0, GameCanvas.screenHeight - (softKeyImage.getHeight()/9), softKeyImage.getWidth(), softKeyImage.getHeight() / 9,0 ,2 * (softKeyImage.getHeight() / 9),0, softKeyImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);

	    // softKeyImage is read as 9 equal vertical strips; the left corner uses strip 2 and the right
	    // corner strip 3. A 90-pixel-high image gives strips 10 high, at source y 20 and 30.
	    game.drawSprite(GameCanvas.screenWidth - (softKeyImage.getWidth()) , GameCanvas.screenHeight - (softKeyImage.getHeight()/9), softKeyImage.getWidth(), softKeyImage.getHeight() / 9,0 ,3 * (softKeyImage.getHeight() / 9),0, softKeyImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
	  
	    }

	private void updateBattle(byte phase) {

		boolean hit = false;

		switch (phase)
		{
		case 7:
		case 5:
		case 0:
		case 4:
		case 6:
		case 11:
		case 13:
		case 14:
		case 15:
		case 10:
		case 1:
		case 2:
			{
				// byte indices limit units to 127 entries.
				for (byte k = 0; k < units.size(); k++)
				{

					// Units whose typeId equals monsterKind or secondMonsterKind get their sprites swapped
					// every call. secondMonsterKind -1 means no swap.
					if (((UnitType) units.elementAt(k)).typeId == monsterKind)
					{
						((UnitType) units.elementAt(k)).setSprites(
								monsterSheet);
						((UnitType) units.elementAt(k)).setSprite(
								monsterImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == secondMonsterKind && secondMonsterKind != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(
								secondMonsterSheet);
						((UnitType) units.elementAt(k)).setSprite(
								enemyImage);
					}

					if (phase != 2 && phase != 10)
					{
						((UnitType)units
								.elementAt(k))
								.drawFrame(
										(byte) 0,
										((UnitType) units
												.elementAt(k)).sprite,
										((UnitType) units
												.elementAt(k)).posX,
										((UnitType) units
												.elementAt(k)).posY,
										Graphics.TOP
												| Graphics.LEFT);
					}
					else
					{
						if (activeUnit == k)
						{
						// With bank 9, the active unit stays in frame 0 until comboCount reaches
						// 8. comboCount rises once per call below and is reset only when case 8
						// finishes a gauge.
						if (phase==10){
							if (playerSpell == 9)
				            {
								if (comboCount>=8){
									((UnitType) units.elementAt(k)).drawFrame(
											(byte) 2,
											((UnitType) units.elementAt(k)).sprite,
											((UnitType) units.elementAt(k)).posX,
											((UnitType) units.elementAt(k)).posY,
											Graphics.TOP
													| Graphics.LEFT);
								} else {
									((UnitType) units.elementAt(k)).drawFrame(
											(byte) 0,
											((UnitType) units.elementAt(k)).sprite,
											((UnitType) units.elementAt(k)).posX,
											((UnitType) units.elementAt(k)).posY,
											Graphics.TOP
													| Graphics.LEFT);
								}
				            }
							else
							{
								((UnitType) units.elementAt(k)).drawFrame(
										(byte) 2,
										((UnitType) units.elementAt(k)).sprite,
										((UnitType) units.elementAt(k)).posX,
										((UnitType) units.elementAt(k)).posY,
										Graphics.TOP
												| Graphics.LEFT);
							}
						}
						else
						{
							((UnitType) units.elementAt(k)).drawFrame(
									(byte) 2,
									((UnitType) units.elementAt(k)).sprite,
									((UnitType) units.elementAt(k)).posX,
									((UnitType) units.elementAt(k)).posY,
									Graphics.TOP
											| Graphics.LEFT);
						}

							// playSpellEffect indexes from bank 8, so it is called only for banks
							// 8..13. Banks 14 and up resolve on the first call.
							if (phase == 10 && playerSpell < 14) {
								hit = playSpellEffect(
										phase, (byte) (playerSpell - 8),
										((UnitType) units
												.elementAt(k)).posX, ((UnitType) units
														.elementAt(k)).posY, 0, ((UnitType) units.elementAt(k)).sprites.drawOffsetY);
								if (playerSpell == 9)
				                {
								comboCount++;
				                }
							}else if (phase == 10 && playerSpell >= 14) {
								hit = true;
							}
						}
						else
						{
							((UnitType) units.elementAt(k)).drawFrame(
									(byte) 0,
									((UnitType) units.elementAt(k)).sprite,
									((UnitType) units.elementAt(k)).posX,
									((UnitType) units.elementAt(k)).posY,
									Graphics.TOP
											| Graphics.LEFT);
						}

					}

				}
				updateBattlePlayer(phase, activeUnit);
				if (hit)
				{
					restartSpellAnim = true;
					byte result = ((byte) game.randomInRange(1, 100));
					// Same roll as the enemy side, using dodge - accuracy. A threshold of 0 or
					// less never takes this path, and 100 or more always does.
					if (result <= (byte) (10 + (((UnitType) units.elementAt(activeUnit)).dodge
							- game.accuracy)))
					{
						stateBeforeMessage = 2;
						state2 = 4;
						boxedMessage = false;
						animFrame = 0;
						actionTimer = 0;

						game.battleMessage = game.uiWords[3];

						for (byte i = 0; i < units.size(); i++)
						{
							tickMemberEffects(i);
						}

						textX = ((UnitType) units.elementAt(activeUnit)).posX
								+ ((UnitType) units.elementAt(activeUnit)).width
								/ 2;
						textY = ((UnitType) units.elementAt(activeUnit)).posY;

						return;
					}
					int val = applyEffect(playerSpell, (byte) 0,
							activeUnit);
					// Banks 18..22 are lasting effects stored as {bank, turns} in the unit's
					// effects vector. Recasting one resets its turns from SPELL_STATS[bank - FIRST_SPELL_ID][2]
					// instead of adding a second entry.
					if(playerSpell >= 18 && playerSpell <= 22){
						boolean found = false;
						if(((UnitType)units.elementAt(activeUnit)).effects.size() != 0)
						for (int i = 0; i < ((UnitType)units.elementAt(activeUnit)).effects.size(); i++)
						{
							if (((short[])((UnitType)units.elementAt(activeUnit)).effects.elementAt(i))[0] == playerSpell)
							{
								found = true;
								((short[])((UnitType)units.elementAt(activeUnit)).effects.elementAt(i))[1] = (byte) SPELL_STATS[playerSpell - FIRST_SPELL_ID][2];
								break;
							}
						}
						if (!found)
							((UnitType)units.elementAt(activeUnit)).effects.addElement(new short[] {
									playerSpell,
									SPELL_STATS[playerSpell - FIRST_SPELL_ID][2] });
						game.battleMessage = game.uiWords[61]
						                                 + UnitType.names[((UnitType)units.elementAt(activeUnit)).typeId]
									+ describeEffect(playerSpell, activeUnit, val);
					}else{
						game.battleMessage = describeEffect(playerSpell, activeUnit, val);
						}

					for (byte i = 0; i < units.size(); i++)
						tickMemberEffects(i);
				}

				// The marker over unit actionTimer bobs through offsets 0, 1, 2 and then wraps.
				if (phase == 1)
				{
					((UnitType) units.elementAt(actionTimer)).drawTarget(
							((UnitType) units.elementAt(actionTimer)).posX,
							((UnitType) units.elementAt(actionTimer)).posY
									- animFrame, game.screenGraphics);
					animFrame+=1;
					if (animFrame>2)
						animFrame = 0;
				}
			}
			break;
		case 16:
			{
				updateBattlePlayer(phase, (byte) 0);

				for (byte k = 0; k < units.size(); k++)
				{

					if (((UnitType) units.elementAt(k)).typeId == monsterKind)
					{
						((UnitType) units.elementAt(k)).setSprites(
								monsterSheet);
						((UnitType) units.elementAt(k)).setSprite(
								monsterImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == secondMonsterKind && secondMonsterKind != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(
								secondMonsterSheet);
						((UnitType) units.elementAt(k)).setSprite(
								enemyImage);
					}

					((UnitType) units.elementAt(k)).drawFrame(
							(byte) 0,
							((UnitType) units.elementAt(k)).sprite,
							((UnitType) units.elementAt(k)).posX,
							((UnitType) units.elementAt(k)).posY,
							Graphics.TOP
									| Graphics.LEFT);

				}
				hit = false;
				if (enemySpell == 8)
					hit = playSpellEffect(
							state2,
							(byte) (enemySpell - 8),
							((UnitType) units.elementAt(0)).posX
									+ ((UnitType) units
											.elementAt(activeUnit)).width
									/ 2,
							((UnitType) units.elementAt(0)).posY,
							0,
							24 - 4);
				if (enemySpell >= 14 && enemySpell <= 17)
					hit = true;
				if (hit)
				{
					restartSpellAnim = true;
					applyEffect(enemySpell, (byte) 0, (byte) 0);
					game.battleMessage = describeEffect(enemySpell, (byte) 0,0);

					// The move to state 4 happens only when currentUnit is past 0. Otherwise
					// state2 is left as it was.
					if (currentUnit > 0)
					{
						stateBeforeMessage = 3;
						state2 = 4;
						actionTimer = 0;

						for (byte i = 0; i < units
								.size(); i++)
							tickMemberEffects(i);
					}
				}
			}
			break;
		case 8:
			{

				updateBattlePlayer(phase, activeUnit);
				hit = false;
				for (int k = 0; k < units.size(); k++)
				{

					if (((UnitType) units.elementAt(k)).typeId == monsterKind)
					{
						((UnitType) units.elementAt(k)).setSprites(
								monsterSheet);
						((UnitType) units.elementAt(k)).setSprite(
								monsterImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == secondMonsterKind && secondMonsterKind != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(
								secondMonsterSheet);
						((UnitType) units.elementAt(k)).setSprite(
								enemyImage);
					}

					if (currentUnit == k)
					{
						((UnitType) units.elementAt(k)).drawFrame(
								(byte) 3,
								((UnitType) units.elementAt(k)).sprite,
								((UnitType) units.elementAt(k)).posX,
								((UnitType) units.elementAt(k)).posY,
								Graphics.TOP
										| Graphics.LEFT);
						// The gauge advances once every two calls because actionTimer is halved.
						hit = ((UnitType) units.elementAt(k)).drawEffectFrame(
								enemyMagicImage,
								((UnitType) units.elementAt(k)).posX,
								((UnitType) units.elementAt(k)).posY,
								(byte) (actionTimer / 2));
						actionTimer += 1;
					}
					else
					{
						((UnitType) units.elementAt(k)).drawFrame(
								(byte) 0,
								((UnitType) units.elementAt(k)).sprite,
								((UnitType) units.elementAt(k)).posX,
								((UnitType) units.elementAt(k)).posY,
								Graphics.TOP
										| Graphics.LEFT);
					}

				}
				if (hit)
				{
					// This next state must match the cards that case 16 resolves, namely 8 and
					// 14..17. Every other card goes to 9.
					if (enemySpell == 8
							|| (enemySpell >= 14 && enemySpell <= 17))
						state2 = 16;
					else
						state2 = 9;

					currentUnit += 1;
					actionTimer = 0;
					comboCount = 0;
				}
			}
			break;
		case 3:
			{

				// This reads units[currentUnit], so currentUnit must be below units.size()
				// whenever phase 3 runs.
				if (!((UnitType) units.elementAt(currentUnit)).active) {
					canAct2 = false;
				}

				updateBattlePlayer(phase, activeUnit);
				hit = false;
				for (int k = 0; k < units.size(); k++)
				{

					if (((UnitType) units.elementAt(k)).typeId == monsterKind)
					{
						((UnitType) units.elementAt(k)).setSprites(monsterSheet);
						((UnitType) units.elementAt(k)).setSprite(monsterImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == secondMonsterKind && secondMonsterKind != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(secondMonsterSheet);
						((UnitType) units.elementAt(k)).setSprite(enemyImage);
					}

					if (currentUnit == k && ((UnitType) units
							.elementAt(currentUnit)).active)
					{
						if (!attackedThisTurn && ((UnitType) units
								.elementAt(currentUnit)).canCast)
						{
						// Even entries of the unit's row are spell ids and odd entries are
						// cumulative upper bounds out of 100. For example, the row {8,30, 9,70}
						// casts 8 on 1..30 and 9 on 31..70, and a roll above 70 casts nothing.
						// Both bounds are inclusive, so a roll equal to an earlier bound matches
						// the earlier pair first.
						byte dice = ((byte) game.randomInRange(1, 100));
						for (int r = 1; r < UnitType.spellChances[((UnitType) units.elementAt(k)).typeId].length; r += 2)
						{
							if (r == 1)
							{
								if (dice <= UnitType.spellChances[((UnitType) units.elementAt(k)).typeId][r])
								{
									enemySpell = UnitType.spellChances[((UnitType) units.elementAt(k)).typeId][r-1];

									if (((UnitType) units.elementAt(k)).maxMp <= 0)
									{
									state2 = 8;
									if (enemySpell >= 18)
										consumeCost(enemySpell, (byte)-1);
									else
										consumeCost(enemySpell, (byte)k);

									actionTimer = 0;
									// Set before the return so the spell roll happens only once
									// per unit turn. It is cleared again when the attack frame
									// reports done.
									attackedThisTurn = true;
									loadSpellEffect(enemySpell);
									restartSpellAnim = true;
									return;
									}
									// A spell is cast only when maxMp is zero or less, or
									// when mp covers the cost in SPELL_STATS[card - FIRST_SPELL_ID][0].
									// Otherwise the loop moves on, and enemySpell keeps the
									// rolled spell even though nothing was cast.
									if (((UnitType) units.elementAt(k)).mp >= SPELL_STATS[enemySpell - FIRST_SPELL_ID][0])
									{
										state2 = 8;
										if (enemySpell >= 18)
											consumeCost(enemySpell, (byte)-1);
										else
											consumeCost(enemySpell, (byte)k);
										actionTimer = 0;
										attackedThisTurn = true;
										loadSpellEffect(enemySpell);
										restartSpellAnim = true;
										return;
									}
								}
							}
							else
							{
								if (dice <= UnitType.spellChances[((UnitType) units.elementAt(k)).typeId][r] && dice >= UnitType.spellChances[((UnitType) units.elementAt(k)).typeId][r-2])
								{
									enemySpell = UnitType.spellChances[((UnitType) units.elementAt(k)).typeId][r-1];
									if (((UnitType) units.elementAt(k)).maxMp <= 0)
									{
									state2 = 8;
									if (enemySpell >= 18)
										consumeCost(enemySpell, (byte)-1);
									else
										consumeCost(enemySpell, (byte)k);

									actionTimer = 0;
									attackedThisTurn = true;
									loadSpellEffect(enemySpell);
									restartSpellAnim = true;
									return;
									}
									if (((UnitType) units.elementAt(k)).mp >= SPELL_STATS[enemySpell - FIRST_SPELL_ID][0])
									{
										state2 = 8;
										if (enemySpell >= 18)
											consumeCost(enemySpell, (byte)-1);
										else
											consumeCost(enemySpell, (byte)k);
										actionTimer = 0;
										attackedThisTurn = true;
										loadSpellEffect(enemySpell);
										restartSpellAnim = true;
										return;
									}
								}
							}
						}
						attackedThisTurn = true;
						}
						hit = ((UnitType) units.elementAt(k)).drawFrame(
								(byte) 1,
								((UnitType) units.elementAt(k)).sprite,
								((UnitType) units.elementAt(k)).posX,
								((UnitType) units.elementAt(k)).posY,
								Graphics.TOP
										| Graphics.LEFT);
					}
					else
					{
						((UnitType) units.elementAt(k)).drawFrame(
								(byte) 0,
								((UnitType) units.elementAt(k)).sprite,
								((UnitType) units.elementAt(k)).posX,
								((UnitType) units.elementAt(k)).posY,
								Graphics.TOP
										| Graphics.LEFT);
					}

				}
				// An inactive unit is skipped. Passing the last unit closes the round, ticks
				// effects once, and returns to state 3 or 0 depending on canAct.
				if (!((UnitType) units.elementAt(currentUnit)).active)
				{
					currentUnit += 1;
					canAct2 = true;
					if (currentUnit > units.size() - 1)
					{
						tickEffects();
						if (!canAct) {
							state2 = 3;
						}else{
							state2 = 0;
						}

						currentUnit = 0;
						playerSpell = -1;
						enemySpell = -1;
						actionTimer = 0;
					}
					return;
				}
				if (hit)
				{
					attackedThisTurn = false;
					byte mod = ((byte) game.randomInRange(-1, 1));
					// Damage is attackPower - defensePower plus or minus attackPower/20. For example, attackPower 45,
					// defensePower 30 and mod 1 give 45 - 30 + 2 = 17, so nV = -17.
					short nV = (short) (0 - (((UnitType) units
									.elementAt(currentUnit)).attackPower
							- game.defensePower
							+ ((UnitType) units
									.elementAt(currentUnit)).attackPower
									/ 20 * mod));

					byte result = ((byte) game.randomInRange(1, 100));
					// This roll sends the action to the message state with uiWords[3] instead of
					// damage. For example, dodge 20 and accuracy 15 give a threshold of 15, so
					// 15% of rolls take it. The threshold is cast to byte, so the sum must stay
					// within -128..127.
					if (result <= (byte) (10 + (game.dodge - ((UnitType) units
							.elementAt(currentUnit)).accuracy)))
					{
						stateBeforeMessage = 3;
						state2 = 4;
						boxedMessage = false;
						actionTimer = 0;

						game.battleMessage = game.uiWords[3];
						if (currentUnit == units.size() - 1)
						{
							tickEffects();
						}
						currentUnit+=1;
						textX = 156;
						textY = 109;
						return;
					}

					// A gap of zero or less still costs one point.
					if (((UnitType) units.elementAt(currentUnit)).attackPower
							- game.defensePower <= 0)
						nV = -1;

					// The mod term can push the sum below zero when the gap is small. Flipping the
					// sign keeps nV negative, so hp never rises here.
					if (nV > 0)
						nV = (short) (-nV);

					// hp changes only while GameCanvas.godMode is false. The game-over
					// check below runs either way.
					if (!GameCanvas.godMode)
						game.hp += nV;
					// Load failures are ignored. If the first image fails, the second is not
					// attempted, and both fields keep their previous values.
					if (game.hp <= 0)
					{
						animFrame = 0;
						state2 = 13;
						gameOver = true;
						try
						{
							gameOverImage = Image.createImage("/gameover.png");
							topBackImage = Image.createImage("/topback.png");
						}
						catch (Exception r)
						{
						}
						return;
					}
					actionTimer = 1;
					stateBeforeMessage = 3;
					state2 = 4;
					boxedMessage = false;

					if (nV > 0)
						nV = (short) (-nV);

					game.battleMessage = String.valueOf(nV);

					// tickEffects runs once per round, when the last unit acts.
					if (currentUnit == units.size() - 1)
					{
						tickEffects();
					}
					currentUnit+=1;
					textX = 156;
					textY = 109;
					return;
				}
			}
			break;
		case 9:
			{
				updateBattlePlayer(phase, activeUnit);
				for (byte k = 0; k < units.size(); k++)
				{

					if (((UnitType) units.elementAt(k)).typeId == monsterKind)
					{
						((UnitType) units.elementAt(k)).setSprites(
								monsterSheet);
						((UnitType) units.elementAt(k)).setSprite(
								monsterImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == secondMonsterKind && secondMonsterKind != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(
								secondMonsterSheet);
						((UnitType) units.elementAt(k)).setSprite(
								enemyImage);
					}

					((UnitType) units.elementAt(k)).drawFrame(
							(byte) 0,
							((UnitType) units.elementAt(k)).sprite,
							((UnitType) units.elementAt(k)).posX,
							((UnitType) units.elementAt(k)).posY,
							Graphics.TOP
									| Graphics.LEFT);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A state of 20 or more ends the current message and picks the next battle state from stateBeforeMessage. A
	 * lower state only draws text. The parameter hides the field, so the field is written as
	 * this.state.
	 */
	public void drawMessage(byte state, String text)
	{
		if (state >= 20)
		{
			if (allCleared)
			{
				this.state = 12;
				allCleared = false;
				return;
			}

			if (stateBeforeMessage == 2 || stateBeforeMessage == 10 || stateBeforeMessage == 11)
			{
				state2 = 3;
				playerSpell = -1;
				enemySpell = -1;
				animFrame = 0;
				actionTimer = 0;
				currentUnit = 0;
				frame = 4;
			}
			else if (stateBeforeMessage == 9)
			{
				// Modes 3 and 9 count a finished round toward autoBattle. After 10 rounds,
				// damageUnit is called with unit 0's hp and auto battle ends.
				if (currentUnit >= units.size())
				{
					if (autoBattle)
					{
					autoBattleCount+=1;
					}
					if (!canAct) {
						state2 = 3;
					}else{
						state2 = 0;
					}
					currentUnit = 0;
					playerSpell = -1;
					enemySpell = -1;
					actionTimer = 0;

					if (autoBattle && autoBattleCount >= 10)
					{
						damageUnit((byte) 0, ((UnitType) units.elementAt(0)).hp);
						autoBattle = false;
						autoBattleCount = 0;
						return;
					}
				}
				else
				{
					state2 = 3;
					playerSpell = -1;
					enemySpell = -1;
					animFrame = 0;
					actionTimer = 0;
					frame = 4;
				}
			}
			else if (stateBeforeMessage == 3)
			{
				if (currentUnit >= units.size())
				{
					if (autoBattle)
					{
					autoBattleCount+=1;
					}
					if (!canAct) {
						state2 = 3;
					}else{
						state2 = 0;
					}
					currentUnit = 0;
					playerSpell = -1;
					enemySpell = -1;
					actionTimer = 0;

					if (autoBattle && autoBattleCount >= 10)
					{
						damageUnit((byte) 0, ((UnitType) units.elementAt(0)).hp);
						autoBattle = false;
						autoBattleCount = 0;
						return;
					}
				}
				else
				{
					state2 = 3;
					playerSpell = -1;
					enemySpell = -1;
					actionTimer = 0;
					frame = 4;
				}
			}
			else if (stateBeforeMessage == 0)
			{
				if (canRetreat) {
					this.state = 12;
					animFrame = 0;
					actionTimer = 0;
				}
				else {
					animFrame = 0;
					actionTimer = 0;
					currentUnit = 0;
					state2 = 3;
					frame = 4;
				}
			}
			// These resets are skipped by the earlier returns for allCleared and for the end of
			// auto battle.
			actionTimer = 0;
			boxedMessage = false;
			return;
		}
		if (!boxedMessage)
		{

			if (text != null && text.length() > 0)
			{
				int clrtxt = -592482;

				// 24, 17 and 20 equal Graphics TOP|RIGHT, TOP|HCENTER and TOP|LEFT. Text longer
				// than two characters is anchored 10 pixels outward from textX, and shorter text
				// is centred on textX.
				if (textX > centerX)
				{
					if (text.length()>2){
					game.drawOutlinedText(
							text,
							textX+10,
							textY - 18 + 5,
							clrtxt,
							0,
							graphics,
							24);
					} else {
					game.drawOutlinedText(
							text,
							textX,
							textY - 18 + 5,
							clrtxt,
							0,
							graphics,
							17);
					}
				}
				else
				{
					if (text.length()>2){
					game.drawOutlinedText(
							text,
							textX-10,
							textY - 18 + 5,
							clrtxt,
							0,
							graphics,
							20);
					} else {
					game.drawOutlinedText(
							text,
							textX,
							textY - 18 + 5,
							clrtxt,
							0,
							graphics,
							17);
					}
				}
			}
			System.out.println(text);
		}
		else
		{
			if (text != null && text.length() > 0)
			{
				drawTextPanel(
						textX,
						textY - 18,
						text,
						graphics,
						-1894565886,
						-592482);
			}
			System.out.println(text);
			}

	}

	/**
	 * Probes two points 20 pixels apart on the tile row (baseY + 23) / 24. Only the listed
	 * kind/frame pairs are drawn again, and every other tile is left as it is. Near a column edge
	 * both probes can hit the same tile; for example, baseX 25 gives columns 24/24 = 1 and 44/24 =
	 * 1.
	 */
	public void drawTilesOverPlayer(int cameraX, int cameraY, int baseX, int baseY)
	{

		int offX = (cameraX % 24);
		int offY = (cameraY % 24);

		// a tile word keeps the frame index plus one in bits 5-8, the kind in bits 3-4 and the transform in bits 0-2
		int idx = ((tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 7
				& 0xf000) >>> 12) - 1;
		// The kind field is looked up through tilesetIds, so tilesetIds needs at least 4 entries.
		// drawMapTile still receives the raw field.
		byte kind = tilesetIds[(tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 11
				& 0xf000) >>> 14];
		// A frame field of 0 gives idx -1, which matches no pair, so empty tiles are never drawn.
		if ((kind == 1 && (idx == 0 || idx == 1))
				|| (kind == 2 && idx == 12)
				|| (kind == 0 && idx == 6)
				|| (kind == 2 && idx == 12)
				|| (kind == 3 && idx == 7)
				|| (kind == 4 && idx == 5))
		{
			// For cameraX of 0 or more this equals col*24 - cameraX. For example, cameraX 50 and
			// col 3 give -2 + 72 - 48 = 22.
			int left = -offX + (baseX - 1) / 24 * 24 - cameraX / 24 * 24;
			int top = -offY + (baseY + 24 - 1) / 24 * 24 - cameraY / 24 * 24;
			// Transform value 6 is drawn as 0.
			if ((tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 1
					& 0xf) >>> 1 != 6)
			{
				game.drawMapTile(
						left,
						top,
						24,
						24,
						idx * 24,
						0,
						(tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 1
								& 0xf) >>> 1,
						(tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 11
								& 0xf000) >>> 14,
						game.screenGraphics,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight,
						Graphics.TOP
								| Graphics.LEFT);
			}
			else
			{
				game.drawMapTile(
						left,
						top,
						24,
						24,
						idx * 24,
						0,
						0,
						(tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 11
								& 0xf000) >>> 14,
						game.screenGraphics,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight,
						Graphics.TOP
								| Graphics.LEFT);
			}
		}

		// Second probe at baseX + 19, with the same rules as the first.
		idx = ((tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 7
				& 0xf000) >>> 12) - 1;
		kind = tilesetIds[(tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 11
				& 0xf000) >>> 14];
		if ((kind == 1 && (idx == 0 || idx == 1))
				|| (kind == 2 && idx == 12)
				|| (kind == 0 && idx == 6)
				|| (kind == 2 && idx == 12)
				|| (kind == 4 && idx == 5)
				|| (kind == 3 && idx == 7))
		{
			int right = -offX + (baseX + 20 - 1) / 24 * 24 - cameraX / 24 * 24;
			int top = -offY + (baseY + 24 - 1) / 24 * 24 - cameraY / 24 * 24;
			if ((tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 1
					& 0xf) >>> 1 != 6)
			{

				game.drawMapTile(
						right,
						top,
						24,
						24,
						idx * 24,
						0,
						(tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 1
								& 0xf) >>> 1,
						(tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 11
								& 0xf000) >>> 14,
						game.screenGraphics,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight,
						Graphics.TOP
								| Graphics.LEFT);
			}
			else
			{
				game.drawMapTile(
						right,
						top,
						24,
						24,
						idx * 24,
						0,
						0,
						(tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 11
								& 0xf000) >>> 14,
						game.screenGraphics,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight,
						Graphics.TOP
								| Graphics.LEFT);
			}
		}
	}

    private void drawPlayer() {
        this.drawPlayerSprite();
    }

    public void drawPlayerSprite() {
        // World position minus scroll gives the screen position.
        this.drawX = this.playerX - this.scrollX;
        this.drawY = this.playerY - this.scrollY;

        switch (game.standing) {
            case 0: {
                // With standing 0 the frame runs 0, 1, 4, 5 and back to 0, so columns 0 and 2
                // alternate every two draws. With standing 1 the frame is pinned to column 1 and the
                // count stops.
                if ((this.frame / 2 == 1) && (this.frame % 2 == 0)) {
                    this.frame = 4;
                    break;
                }

                if ((this.frame / 2 == 3) && (this.frame % 2 == 0)) {
                    this.frame = 0;
                }

                break;
            }

            case 1: {
                this.frame = 2;

                break;
            }
        }

        // Each facing owns a block of three 20-pixel columns. For example, facing 1 and
        // frame 4 read x = 2*20 + 60 = 100.
        game.drawSprite(this.drawX, this.drawY, 20, 24, (this.frame / 2) * 20 + game.facing * 20 * 3, 0, 0, this.playerImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);

        if (game.standing != 1) {
            this.frame = (byte) (this.frame + 1);
        }

        drawTilesOverPlayer(this.scrollX, this.scrollY, this.playerX, this.playerY);
    }

    private void updateBattlePlayer(byte mode, byte index) {
        System.out.println(index);
        switch (mode) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
            case 16:
                boolean isSelect=false;

                // The card image is reloaded when absent, because the draw below dereferences it.
                if (this.playerBattleImage==null){
                    System.out.println("null");
                    reloadAssets((byte)13);
                }

                if (!this.gameOver){
                        game.drawSprite(140, 109, this.playerBattleImage.getWidth() / 5, this.playerBattleImage.getHeight(), (this.playerBattleImage.getWidth() / 5) * 2, 0, 0, this.playerBattleImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                // In mode 11, selection uses playerSpell offset by 8. After a target is picked,
                // the effect applies with -1 as the unit argument and every unit's effects advance
                // one tick.
                if(mode==11){
                    isSelect=playSpellEffect(mode,(byte)(playerSpell-8),140,109,10,20);
                }
                if(mode==11 && isSelect){
                    restartSpellAnim=true;
                    applyEffect(playerSpell, (byte) -1,(byte)0);
                    game.battleMessage=describeEffect(playerSpell, (byte) -1,0);
                    for(byte i=0;i< units.size();i++){
                        tickMemberEffects(i);
                    }



                }

                break;
            case 2:					//计算出手概率
                if (this.canAct){
                    game.drawSprite(24+((UnitType) units.elementAt(index)).posX, ((UnitType) units.elementAt(index)).posY, this.playerBattleImage.getWidth() / 5, this.playerBattleImage.getHeight(), (this.playerBattleImage.getWidth() / 5) * (this.actionTimer / 2), 0, 0, this.playerBattleImage, this.graphics, GameCanvas.screenWidth,
                            GameCanvas.screenHeight, 20);
                    // actionTimer counts down, showing card column actionTimer/2, and the hit
                    // resolves once it drops below zero.
                    this.actionTimer = (byte) (this.actionTimer - 1);
                    if (this.actionTimer < 0) {

                        // The miss chance in percent is 10 plus dodge minus accuracy. The
                        // threshold is cast to byte, so a sum above 127 wraps negative. On a miss
                        // no damage is dealt and uiWords[3] is shown.
                        if (game.randomInRange(1, 100) <= (byte) (10+(((UnitType) units.elementAt(index)).dodge-game.accuracy))) {
                            this.stateBeforeMessage = 2;
                            this.state2 = 4;
                            this.boxedMessage = false;
                            this.animFrame = 0;
                            this.actionTimer = 0;
                            game.battleMessage = game.uiWords[3];
                            for(byte i=0;i< units.size();i++){
                                tickMemberEffects(i);}
                            this.textX = ((UnitType) units.elementAt(index)).posX+((UnitType) units.elementAt(this.activeUnit)).width/2;
                            this.textY = ((UnitType) units.elementAt(index)).posY;
                            return;
                        }

                        byte z = (byte) game.randomInRange(-1, 1);
                        // Damage is attackPower minus defensePower, varied by one twentieth of attackPower times z.
                        // For example, attackPower 100, defensePower 30 and z 1 give 100-30+5 = 75, so t =
                        // -75.
                        short t=(short) (0-(game.attackPower - ((UnitType) units.elementAt(index)).defensePower + game.attackPower / 20 * z));
                        // When defensePower meets or exceeds attackPower, the hit still deals 1.
                        if((game.attackPower - ((UnitType) units.elementAt(index)).defensePower)<=0){t=-1;}
                        // When godMode is set, every hit deals 100.
                        if(GameCanvas.godMode){t=-100;}
                        if(t>0){t=(short) (0-t);}//如果正值，违法，转负
                        // false means the unit survived, so the damage value becomes the message.
                        if(!damageUnit(index, t)){
                            if(t>0){t=(short) (0-t);}//如果正值，违法，转负
                            game.battleMessage = String.valueOf(t);
                            this.stateBeforeMessage = 2;
                            this.state2 = 4;
                            this.boxedMessage = false;
                            this.animFrame = 0;
                            this.actionTimer = 0;
                        }else{
                            // A defeat ends auto battle and resets its count.
                            if(autoBattle){
                                autoBattle=false;
                                autoBattleCount=0;
                            }
                        }
                        for(byte i=0;i< units.size();i++){
                            tickMemberEffects(i);}
                    }
                } else {
                    // With canAct false, the turn passes and selection and hover are reset.
                    this.state2 = 3;
                    this.currentUnit = 0;
                    playerSpell = -1;
                    enemySpell = -1;
                    this.actionTimer = 0;
                }

                break;
            case 9:
            case 3:
                // Card 9 shows the still card while comboCount is below 9, then animates like the
                // canAct2 branch.
                if (BattleScreen.enemySpell == 9) {
                    if (this.comboCount < 9) {
                        game.drawSprite(140, 109, this.playerBattleImage.getWidth() / 5, this.playerBattleImage.getHeight(), (this.playerBattleImage.getWidth() / 5) * 2, 0, 0, this.playerBattleImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);

                    } else {
                        game.drawSprite(144, 109, this.playerBattleImage.getWidth() / 5, this.playerBattleImage.getHeight(), (this.playerBattleImage.getWidth() / 5) * (this.frame / 2), 0, 0, this.playerBattleImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        this.frame = (byte) (this.frame + 1);
                        // frame runs 4 to 7, so columns 2 and 3 alternate every two ticks.
                        if (this.frame > 7) {
                            this.frame = 4;
                        }

                    }
                } else if (this.canAct2) {
                    game.drawSprite(144, 109, this.playerBattleImage.getWidth() / 5, this.playerBattleImage.getHeight(), (this.playerBattleImage.getWidth() / 5) * (this.frame / 2), 0, 0, this.playerBattleImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    this.frame = (byte) (this.frame + 1);
                    if (this.frame > 7) {
                        this.frame = 4;
                    }
                } else {
                    game.drawSprite(140, 109, this.playerBattleImage.getWidth() / 5, this.playerBattleImage.getHeight(), (this.playerBattleImage.getWidth() / 5) * 2, 0, 0, this.playerBattleImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }

                if (BattleScreen.enemySpell == 9) {
                    this.comboCount = (byte) (this.comboCount + 1);
                }

                boolean isSelect2=false;


                // Cards below 14 need a chosen target, and card 9 anchors its selection at x 50
                // instead of 140. Cards 14 and above apply without selection.
                if(this.state2==9 && enemySpell <14){
                    if(enemySpell==9){
                        isSelect2=playSpellEffect(state2,(byte)(enemySpell-8),50,109, 0, 24-4);
                    }else{
                        isSelect2=playSpellEffect(state2,(byte)(enemySpell-8),140,109,0,24-4);
                    }
                }else if(this.state2==9 && enemySpell >=14){
                    isSelect2=true;
                }
                if (isSelect2){
                    this.restartSpellAnim=true;
                    this.canAct2=true;
                    state2=3;
                    frame=4;
                    this.comboCount=(byte) (this.comboCount+1);

                    // Cards 9 to 13 and 18 to 22 let the opponent act first with chance 10 plus
                    // dodge minus accuracy percent. That value is read from unit currentUnit-1,
                    // so currentUnit must be at least 1 here.
                    if((enemySpell>=9 && enemySpell<=13) || (enemySpell>=18 && enemySpell<=22)){
                        if (game.randomInRange(1, 100) <= (byte) (10+(game.dodge-((UnitType) units.elementAt(this.currentUnit-1)).accuracy)) && (enemySpell!=-1)){//判断对方是否出手
                            this.stateBeforeMessage = mode;
                            this.state2 = 4;
                            this.boxedMessage = false;
                            this.actionTimer = 0;
                            game.battleMessage = game.uiWords[3];
                            // Effects tick only after the last unit's turn, when currentUnit
                            // equals units.size().
                            if(this.currentUnit==units.size()){tickEffects();}
                            this.textX=156;
                            this.textY=109;
                            return;
                        }

                    }
                    // addStatusEffect runs for every selected card, but applyEffect and its
                    // message only run in mode 9.
                    addStatusEffect(enemySpell);
                    if(mode==9){
                        applyEffect(enemySpell,(byte)-1,(byte)(currentUnit-1));
                        if(enemySpell>=18 && enemySpell<=22){
                            // Cards 18 to 22 get uiWords[61] and characterNames[0] as a prefix.
                            game.battleMessage = game.uiWords[61] + game.characterNames[0] + describeEffect(enemySpell,(byte)-1,0);
                        }else{
                            game.battleMessage = describeEffect(enemySpell, (byte) -1 , 0);
                        }
                        if(this.currentUnit==units.size()){tickEffects();}
                    }
                }
                break;
            case 7:
                game.drawSprite(140, 109, this.playerBattleImage.getWidth() / 5, this.playerBattleImage.getHeight(), (this.playerBattleImage.getWidth() / 5) * 4, 0, 0, this.playerBattleImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                // The door frame is centred on (140,109): x minus half a frame width and y minus
                // half the height. frame 0 to 5 gives columns 0 to 2.
                game.drawSprite((140-(playerMagicImage.getWidth()/3)/2), (109-(playerMagicImage.getHeight())/2), this.playerMagicImage.getWidth() / 3, this.playerMagicImage.getHeight(), (this.playerMagicImage.getWidth() / 3) * (this.frame / 2), 0, 0, this.playerMagicImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                this.frame = (byte) (this.frame + 1);
                // After the three door columns play, the spell is loaded. Banks 8 and 14 to 17 go
                // to state 11, and others go to state 10 with comboCount reset.
                if (this.frame >= 6) {
                    this.frame = 0;
                    loadSpellEffect(BattleScreen.playerSpell);
                    this.restartSpellAnim=true;
                    if(BattleScreen.playerSpell == 8 || (BattleScreen.playerSpell >= 14 && BattleScreen.playerSpell <= 17)){
                        this.state2 = 11;
                    }else{
                        this.state2 = 10;
                        this.comboCount=0;
                    }
                }
                break;
            case 15:
                game.drawSprite(140, 109, this.playerBattleImage.getWidth() / 5, this.playerBattleImage.getHeight(), (this.playerBattleImage.getWidth() / 5) * 2, 0, 0, this.playerBattleImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                // The arrow frame is placed so its centre matches a 20-wide box at x 140 and its
                // bottom matches a 24-high box at y 109.
                game.drawSprite((140-(itemUseImage.getWidth()/3-20)/2), (109-(itemUseImage.getHeight()-24)), this.itemUseImage.getWidth() / 3, this.itemUseImage.getHeight(), (this.itemUseImage.getWidth() / 3) * (this.actionTimer / 2), 0, 0, this.itemUseImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                this.actionTimer = (byte) (this.actionTimer + 1);
                // actionTimer cycles 0 to 5, showing columns 0 to 2. On wrapping to 0, the state
                // returns to 3.
                this.actionTimer = this.actionTimer >= 6 ? 0 : this.actionTimer;
                this.state2 = this.actionTimer == 0 ? 3 : this.state2;
                this.currentUnit = 0;
                break;

            case 12:
            default:
                break;
        }
    }

    public boolean damageUnit(byte index, int i) {
        byte m = 0;
        short n = -1;


        // Either sign lowers hp by the magnitude of i: a negative i is added, a positive one
        // subtracted. Callers in this class pass negative amounts.
        if(i<0){
            ((UnitType) units.elementAt(index)).hp +=i;
        }else{
            ((UnitType) units.elementAt(index)).hp -=i;
        }


        // An hp at or below zero counts as defeat. Above zero the unit stays and false is
        // returned.
        if (((UnitType) units.elementAt(index)).hp <= 0) {
            // The message is cleared first, so the separator checks below add no leading comma for
            // ordinary types.
            game.battleMessage = "";
            if(((UnitType) units.elementAt(index)).typeId==1){
                game.fireDragonBeaten=true;
                game.battleMessage = game.uiWords[54] + game.nameWords[30];


            }
            else if(((UnitType) units.elementAt(index)).typeId==11){
                game.earthDragonBeaten=true;
                game.battleMessage = game.uiWords[54] + game.nameWords[29];


            }else if(((UnitType) units.elementAt(index)).typeId==19){
                game.waterDragonBeaten=true;
                game.battleMessage = game.uiWords[54] + game.nameWords[31];
            }else if(((UnitType) units.elementAt(index)).typeId==20){
                game.windDragonBeaten=true;
                game.battleMessage = game.uiWords[54] + game.nameWords[32];
            }else if(((UnitType) units.elementAt(index)).typeId==4){
                game.whiteWingBeaten = true;
            }else if(((UnitType) units.elementAt(index)).typeId==14){
                game.blackWingBeaten = true;
            }
            m = (byte) game.randomInRange(1, 100);
            if(((UnitType) units.elementAt(index)).typeId!= 1 && ((UnitType) units.elementAt(index)).typeId!= 11 &&
                    ((UnitType) units.elementAt(index)).typeId!= 19 && ((UnitType) units.elementAt(index)).typeId!= 20){
                // Types 14 and 4 replace the empty message with their own defeat text before drops
                // are appended.
                if (((UnitType) units.elementAt(index)).typeId== 14){
                    game.battleMessage = game.uiWords[54] + game.nameWords[34] + game.nameWords[35];
                }
                if (((UnitType) units.elementAt(index)).typeId== 4){
                    game.battleMessage = game.uiWords[54] + game.nameWords[33] + game.nameWords[35];
                }
                // The dropChances row for the type holds pairs of drop id and cumulative roll
                // threshold, with ids at even indexes and thresholds at odd ones. With sceneIndex
                // nonzero, only the pair whose band (previous threshold, this threshold] holds the
                // roll m is taken, so at most one drop results. For example, row {5,30,17,60} and
                // m 45 give id 17. With sceneIndex zero, n stays -1.
                for (int j = 1; j < UnitType.dropChances[((UnitType) units.elementAt(index)).typeId].length; j += 2) {
                    if(this.sceneIndex!=0){
                        if(j==1){
                            if (m <= UnitType.dropChances[((UnitType) units.elementAt(index)).typeId][1]) {
                                n = UnitType.dropChances[((UnitType) units.elementAt(index)).typeId][0];

                                // Ids 5 to 10 are potions, tallied by addPotion. Ids 17 to 20 get
                                // the nameWords[26] suffix, and 21 to 25 get none. Both ranges
                                // are tallied by addToolItem, and other ids add no text.
                                if (n >= 5 && n <= 10) {
                                    if (game.battleMessage != null&&game.battleMessage.length()>0)
                                        game.battleMessage += ("\uff0c");
                                    game.battleMessage = game.battleMessage + game.uiWords[4] + game.nameWords[n] + game.nameWords[11];


                                    addPotion(n);
                                } else if (n >= 17 && n <= 25) {
                                    if(n<=20){
                                        if (game.battleMessage != null&&game.battleMessage.length()>0)
                                            game.battleMessage += ("\uff0c");
                                        game.battleMessage = game.battleMessage + game.uiWords[4] + game.nameWords[n] + game.nameWords[26];
                                    }else{
                                        if (game.battleMessage != null&&game.battleMessage.length()>0)
                                            game.battleMessage += ("\uff0c");
                                        game.battleMessage = game.battleMessage + game.uiWords[4] + game.nameWords[n];
                                    }
                                    addToolItem(n);
                                }
                            }
                        }else{
                            if (m <= UnitType.dropChances[((UnitType) units.elementAt(index)).typeId][j]
                                    && m > UnitType.dropChances[((UnitType) units.elementAt(index)).typeId][j - 2]) {


                                n = UnitType.dropChances[((UnitType) units.elementAt(index)).typeId][j - 1];
                                if (n >= 5 && n <= 10) {
                                    if (game.battleMessage != null&&game.battleMessage.length()>0)
                                        game.battleMessage += ("\uff0c");
                                    game.battleMessage = game.battleMessage + game.uiWords[4] + game.nameWords[n] + game.nameWords[11];


                                    addPotion(n);
                                } else if (n >= 17 && n <= 25) {
                                    if(n<=20){
                                        if (game.battleMessage != null&&game.battleMessage.length()>0)
                                            game.battleMessage += ("\uff0c");
                                        game.battleMessage = game.battleMessage + game.uiWords[4] + game.nameWords[n] + game.nameWords[26];
                                    }else{
                                        if (game.battleMessage != null&&game.battleMessage.length()>0)
                                            game.battleMessage += ("\uff0c");
                                        game.battleMessage = game.battleMessage + game.uiWords[4] + game.nameWords[n];
                                    }
                                    addToolItem(n);
                                }
                            }
                        }
                    }
                    if (n >= 0) {
                        this.stateBeforeMessage = 2;
                        this.state2 = 4;
                        this.boxedMessage = true;
                        this.textX = centerX;
                        this.textY = 120;
                        this.actionTimer = 0;
                        this.animFrame = 0;
                    }
                }
            }else{
                // This branch handles the defeat of types 1, 11, 19 or 20. Every pair whose
                // threshold is at least m matches, so several drops can be listed and n ends as
                // the last match. The separator is added here without the empty check used above.
                for (int j = 1; j < UnitType.dropChances[((UnitType) units.elementAt(index)).typeId].length; j += 2) {
                    if (m <= UnitType.dropChances[((UnitType) units.elementAt(index)).typeId][j]) {

                        n = UnitType.dropChances[((UnitType) units.elementAt(index)).typeId][j - 1];
                        // In this branch, ids 12 to 15 take the nameWords[16] suffix instead.
                        if (n >= 5 && n <= 10) {
                            game.battleMessage = game.battleMessage + "\uff0c" + game.uiWords[4] + game.nameWords[n] + game.nameWords[11];
                            addPotion(n);
                        } else if (n >= 12 && n <= 15) {
                            game.battleMessage = game.battleMessage + "\uff0c" + game.uiWords[4] + game.nameWords[n] + game.nameWords[16];
                            addToolItem(n);
                        }
                    }
                }
                if (n >= 0) {
                    this.stateBeforeMessage = 2;
                    this.state2 = 4;
                    this.boxedMessage = true;
                    this.textX = centerX;
                    this.textY = 120;
                    this.actionTimer = 0;
                    this.animFrame = 0;
                }
            }

        }
        else{			//如果怪物没有死掉
            // Damage text sits over the hit unit, offset by half the width of the unit at
            // activeUnit.
            this.textX = ((UnitType) units.elementAt(index)).posX+((UnitType) units.elementAt(this.activeUnit)).width/2;
            this.textY = ((UnitType) units.elementAt(index)).posY;
            return false;
        }
        if (n < 0) {
            this.stateBeforeMessage = 2;
            this.state2 = 4;
            // The text position must be read before removeElementAt, while index still refers to
            // this unit. Afterwards it would name the next unit or lie past the end.
            textX = ((UnitType) units.elementAt(index)).posX+((UnitType) units.elementAt(activeUnit)).width/2;
            textY = ((UnitType) units.elementAt(index)).posY;
            this.boxedMessage = false;
            this.actionTimer = 0;
            this.animFrame = 0;
            // Removal shifts later units down by one, so currentUnit is reset to 0.
            units.removeElementAt(index);
            this.currentUnit = 0;
        } else {
            units.removeElementAt(index);
            this.currentUnit = 0;
        }

        if (units.size() == 0) {
            this.allCleared = true;
        }

        if (this.allCleared) {
            if (game.battleMessage != null&&game.battleMessage.length()>0)
                game.battleMessage += ("\uff0c");
            // totalRewardExp goes to exp and totalRewardMoney to money. nextLevel runs once for every level the
            // total covers, so exp ends below expPerLevel, as the exp bars need.
            game.battleMessage = game.battleMessage + (game.uiWords[4] + game.uiWords[5] + this.totalRewardExp + ("\uff0c") + game.uiWords[6] + this.totalRewardMoney);
            game.exp+=this.totalRewardExp;
            game.money+=this.totalRewardMoney;
            while (game.exp >= game.expPerLevel) {
                game.battleMessage = game.battleMessage + ("\uff0c") + game.uiWords[9]+game.uiWords[59];
                game.nextLevel();
            }
            this.stateBeforeMessage = 2;
            this.state2 = 4;
            this.boxedMessage = true;
            this.textX = centerX;
            this.textY = 120;
            this.actionTimer = 0;
            this.animFrame = 0;
            this.currentUnit = 0;
        }
        // true means the unit was removed, and only then can allCleared be set.
        return true;
    }

    private void addToolItem(short state3) {
        int useTimes = 0;
        int k;

        // toolItems holds {id, count} pairs. The first entry with this id is incremented,
        // otherwise a new pair starts at 1. Counts are shorts and wrap past 32767.
        for (k = 0; k < game.toolItems.size(); k++) {
            if (((short[]) game.toolItems.elementAt(k))[0] == state3) {

                useTimes = 1;
                break;
            }
        }

        if (useTimes != 0) {
            ((short[]) game.toolItems.elementAt(k))[1] += 1;
        } else {
            game.toolItems.addElement(new short[]{
                state3, 1
            });
        }
    }

    /**
     * This keeps the same {id, count} tally as addToolItem, kept in potions.
     */
    private void addPotion(short state2) {
        int useTimes = 0;
        int k;

        for (k = 0; k < game.potions.size(); k++) {
            if (((short[]) game.potions.elementAt(k))[0] == state2) {

                useTimes = 1;
                break;
            }
        }

        if (useTimes != 0) {
            ((short[]) game.potions.elementAt(k))[1] += 1;
        } else {
            game.potions.addElement(new short[]{
                state2, 1
            });
        }

    }

    private void drawNpcs() {
        // npcRecords is read in records of six shorts: type, facing, image index, frame, world x
        // and world y. Its length must be a multiple of 6, or the last record reads past the end.
        for (int k = 0; k < BattleScreen.npcRecords.length; k += 6) {
            int transform = 0;
            int width = 24;
            int height = 24;
            int srcX = (BattleScreen.npcRecords[k + 3]) * 24;

            // Types 5 and 6 (26x30) and 20 and 21 (20x31) recompute srcX with their own width.
            // Types 14 to 19 only change height and keep 24-wide columns.
            if ((BattleScreen.npcRecords[k] == 1)
                    || (BattleScreen.npcRecords[k] == 2)
                    || (BattleScreen.npcRecords[k] == 12)
                    || (BattleScreen.npcRecords[k] == 13)) {
                height = 24;
            } else if ((BattleScreen.npcRecords[k] >= 5)
                    && (BattleScreen.npcRecords[k] <= 6)) {

                height = 30;
                width = 26;
                srcX = BattleScreen.npcRecords[k + 3] * width;
            } else if ((BattleScreen.npcRecords[k] >= 14)
                    && (BattleScreen.npcRecords[k] <= 15)) {
                height = 26;
            } else if ((BattleScreen.npcRecords[k] >= 16)
                    && (BattleScreen.npcRecords[k] <= 19)) {
                height = 25;
            } else if ((BattleScreen.npcRecords[k] >= 20)
                    && (BattleScreen.npcRecords[k] <= 21)) {
                height = 31;
                width = 20;
                srcX = BattleScreen.npcRecords[k + 3] * width;
            }

            // Facing 2 is drawn with transform 4. Facing 3 uses the odd column without a
            // transform.
            if (BattleScreen.npcRecords[k + 1] == 2) {
                transform = 4;
            }

            // Frames come in pairs: facing 2 or 3 always uses the odd column of the pair, and
            // facing 1 the even one. For example, frame 2 at width 24 is srcX 48, which becomes 72
            // for facing 3. Other facings keep the frame as given.
            if (((BattleScreen.npcRecords[k + 1] != 2) && (BattleScreen.npcRecords[k + 1] != 3))
                    || ((srcX / width) % 2 != 0)) {
                if ((BattleScreen.npcRecords[k + 1] == 1)
                        && ((srcX / width) % 2 != 0)) {
                    srcX -= width;
                }
            } else {
                srcX = srcX + width;
            }

            // only draw sprites that overlap the visible screen
            if (BattleScreen.npcRecords[k + 4] - this.scrollX > -24 && BattleScreen.npcRecords[k + 4] - this.scrollX < GameCanvas.screenWidth
                    && BattleScreen.npcRecords[k + 5] - this.scrollY > -24 && BattleScreen.npcRecords[k + 5] - this.scrollY < GameCanvas.screenHeight)
            {
                game.drawSprite(BattleScreen.npcRecords[k + 4] - this.scrollX, BattleScreen.npcRecords[k + 5]
                        - this.scrollY, width, height, srcX, 0, transform, BattleScreen.npcImages[BattleScreen.npcRecords[k
                                + 2]], this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
            }
        }
    }

    /**
     * Each branch pairs one levelId value with one game.storyStep value. Subtracting scrollX and scrollY
     * moves the fixed positions with the scroll. sceneAnimDone is carried from selectAnimation through
     * draw to advanceFrame in that order.
     */
    public void updateAnimation() {
        if (levelId == 5 && game.storyStep == 3) {
            sceneAnimDone = sceneSheet.selectAnimation(0, false, sceneAnimState, sceneAnimDone);
            sceneSheet.draw(graphics, sceneImages[0], 24 - scrollX, 24 - scrollY, 0, sceneSheet.drawOffsetY, sceneAnimState[0], 20);
            sceneAnimDone = sceneSheet.advanceFrame(sceneAnimState);
        } else if (levelId == 10 && game.storyStep == 7) {
            sceneAnimDone = sceneSheet.selectAnimation(4, false, sceneAnimState, sceneAnimDone);
            sceneSheet.draw(graphics, sceneImages[0], 192 - scrollX, 120 - scrollY, 0, sceneSheet.drawOffsetY, sceneAnimState[0], 20);
            sceneAnimDone = sceneSheet.advanceFrame(sceneAnimState);
        } else if (levelId == 15 && game.storyStep == 11) {
            sceneAnimDone = sceneSheet.selectAnimation(4, false, sceneAnimState, sceneAnimDone);
            sceneSheet.draw(graphics, sceneImages[0], 168 - scrollX, 144 - scrollY, 0, sceneSheet.drawOffsetY, sceneAnimState[0], 20);
            sceneAnimDone = sceneSheet.advanceFrame(sceneAnimState);
        } else if (levelId == 20 && game.storyStep == 17) {
            sceneAnimDone = sceneSheet.selectAnimation(0, false, sceneAnimState, sceneAnimDone);
            sceneSheet.draw(graphics, sceneImages[0], -scrollX, 48 - scrollY, 0, sceneSheet.drawOffsetY, sceneAnimState[0], 20);
            sceneAnimDone = sceneSheet.advanceFrame(sceneAnimState);
        }
    }

    /**
     * Draws the item list box and, in states 2 and 16, a text box about the highlighted item.
     * animFrame is the highlighted index into game.learnedSkills and must be below its size whenever
     * the list is non-empty.
     */
    private void drawSpellList() {
        String statText = null;

        drawOuterBorder(centerX - 70, 40, 140, 100, true);
        // Fills 3px inside the 140x100 border: 140 - 3 - 3 = 134 wide, 100 - 6 = 94 high.
        fillColorRect(centerX - 67, 43, 134, 94, 0x8F133802);

        // A four-row window that keeps the highlight on the last visible row once it passes row 3.
        // With animFrame 5, rows 2..5 are shown and the highlight sits at y = 68 + 3 * 18 = 122.
        int effectiveScroll = (animFrame - 3) > 0 ? animFrame - 3 : 0;

        graphics.setColor(0xFFF6F59E);
        graphics.drawString("" + game.nameWords[34] + game.uiWords[24], centerX - 35, 50, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(game.uiWords[25]
                + game.uiWords[8], centerX + 40, 50, Graphics.HCENTER | Graphics.TOP);

        if (game.learnedSkills.size() > 0) {
            graphics.setColor(0xFF819188);
            graphics.fillRect(centerX - 67, 68 + (animFrame - effectiveScroll) * 18, 122, 16);
            graphics.setColor(0xFFCBE2D5);
            graphics.drawRect(centerX - 67, 68 + (animFrame - effectiveScroll) * 18, 122, 16);
        }

        // The window holds at most four rows. The loop reads up to index effectiveScroll +
        // visibleRows - 1, which stays in range only while animFrame < size.
        int visibleRows = game.learnedSkills.size() > 4 ? 4 : game.learnedSkills.size();

        for (int row = effectiveScroll; row < visibleRows + effectiveScroll; row++) {
            String extra = "";
            // Ids 16 and 17 get one suffix and 14 and 15 another. The name itself comes from
            // nameWords[id + 19].
            if (((Integer) game.learnedSkills.elementAt(row)).intValue() == 16
                    || ((Integer) game.learnedSkills.elementAt(row)).intValue() == 17) {
                extra = game.nameWords[37];
            } else if (((Integer) game.learnedSkills.elementAt(row)).intValue() == 14
                    || ((Integer) game.learnedSkills.elementAt(row)).intValue() == 15) {
                extra = game.nameWords[35];
            }
            System.out.println(game.nameWords[((Integer) game.learnedSkills.elementAt(row)).intValue() + 19]);
            graphics.setColor(0xFFF6F59E);
            // When both the name and the suffix equal these fixed strings, a fixed prefix is drawn
            // in place of the name.
            if (game.nameWords[((Integer) game.learnedSkills.elementAt(row)).intValue() + 19].equals("\u6b66\u5668")
                    && extra.equals("\u795d\u798f")) {
                graphics.drawString("\u9b54\u6cd5" + extra, centerX - 35, 68 + (row - effectiveScroll) * 18, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString("" + game.nameWords[((Integer) game.learnedSkills.elementAt(row)).intValue() + 19] + extra, centerX - 35, 68 + (row - effectiveScroll) * 18, Graphics.HCENTER | Graphics.TOP);
            }
            // SPELL_STATS rows are indexed by id - FIRST_SPELL_ID, so every listed id must be at least
            // 8.
            graphics.drawString("" + SPELL_STATS[((Integer) game.learnedSkills.elementAt(row)).intValue() - FIRST_SPELL_ID][0], centerX + 40, 68 + (row - effectiveScroll) * 18, Graphics.HCENTER | Graphics.TOP);
            // scroll bar; needs at least two entries to divide by
            if (game.learnedSkills.size() - 1 > 0) {
                graphics.setColor(0xFFF6F59E);
                // Computes the percentage first, then scales it to the 48px track, plus 1 so the
                // bar is never empty. With 5 entries and animFrame 2: 200/4 = 50, 50 * 48/100 =
                // 24, bar 25px. The last entry gives 49, inside the 50px outline.
                graphics.fillRect(centerX + 60, middleY - 25, 3, ((animFrame) * 100 / (game.learnedSkills.size() - 1)) * (50 - 2) / 100 + 1);
                graphics.setColor(0xFF819188);
                graphics.drawRect(centerX + 60 - 1, middleY - 25 - 1, 4, 50);
            }
        }

        // In these states the list must hold an entry at animFrame, because elementAt is called
        // without a size check.
        if (((state2 == 6 && state == 16) || state == 2)) {
            if (((Integer) game.learnedSkills.elementAt(animFrame)).intValue() == FIRST_SPELL_ID) {
                // Id 8 shows game.intelligence instead of a SPELL_STATS value.
                statText = ("" + game.uiWords[26] + game.uiWords[7] + ":" + game.intelligence);
            } else if (((Integer) game.learnedSkills.elementAt(animFrame)).intValue() >= (FIRST_SPELL_ID + 1)
                    && ((Integer) game.learnedSkills.elementAt(animFrame)).intValue() <= 13) {
                // Ids 9..13 read column 1 of row id - 8.
                statText = ("" + game.nameWords[34] + game.uiWords[48] + game.uiWords[52] + ":"
                        + SPELL_STATS[((Integer) game.learnedSkills.elementAt(animFrame)).intValue() - FIRST_SPELL_ID][1]);
            } else if (((Integer) game.learnedSkills.elementAt(animFrame)).intValue() == 14) {
                // Ids 14..17 use fixed rows 6..9, which equal id - 8. These rows also read column
                // 2.
                statText = ("" + game.uiWords[53] + game.nameWords[33] + game.nameWords[35] + ":"
                        + SPELL_STATS[6][1] + "%\uff0c" + game.uiWords[50] + SPELL_STATS[6][2] + game.uiWords[51]);
            } else if (((Integer) game.learnedSkills.elementAt(animFrame)).intValue() == 15) {
                statText = ("" + game.uiWords[53] + game.nameWords[34] + game.nameWords[35] + ":"
                        + SPELL_STATS[7][1] + "%\uff0c" + game.uiWords[50] + SPELL_STATS[7][2] + game.uiWords[51]);
            } else if (((Integer) game.learnedSkills.elementAt(animFrame)).intValue() == 16) {
                statText = ("" + game.uiWords[53] + game.nameWords[33] + game.uiWords[48] + ":"
                        + SPELL_STATS[8][1] + "%\uff0c" + game.uiWords[50] + SPELL_STATS[8][2] + game.uiWords[51]);
            } else if (((Integer) game.learnedSkills.elementAt(animFrame)).intValue() == 17) {
                statText = ("" + game.uiWords[53] + game.nameWords[34] + game.uiWords[48] + ":"
                        + SPELL_STATS[9][1] + "%\uff0c" + game.uiWords[50] + SPELL_STATS[9][2] + game.uiWords[51]);
            }
        } else if (state2 == 14 && state == 16) {
            statText = ("" + game.uiWords[8] + game.uiWords[60]);
        }

        if (statText != null) {
            // The same box position is used in both states. Only the text colour differs: white
            // for item stats, red for state2 14.
            if ((state2 == 6 && state == 16) || state == 2) {
                layoutText(centerX - 80, GameCanvas.screenHeight - 66 - 13, 0, 0, statText, graphics, 0x8F133802, 0xFFFFFFFF, true, true, true);
            } else if (state2 == 14 && state == 16) {
                layoutText(centerX - 80, GameCanvas.screenHeight - 66 - 13, 0, 0, statText, graphics, 0x8F133802, 0xFFFF0000, true, true, true);
            }
        }
    }

    /**
     * Draws the three-tab panel: a frame, a two-row list for the selected tab (counter 0, 1 or 2),
     * the tab headers and an effect text box.
     */
    private void drawTabbedPanel() {
        int textColorActive = 0xFFF6F59E;
        int textColorInactive = 0xFFA29738;
        // A tab is two characters wide plus 5px padding on each side, and one text line plus 10px
        // high.
        int panelHeight = game.textHeight + 10;
        int panelWidth = game.charWidth * 2 + 5 + 5;

        // The body starts 6px above the bottom of the tab row and ends at y 142. With textHeight
        // 12: panelHeight 22, y 56, height 80.
        fillColorRect(3, 40 + panelHeight - 3 - 3, GameCanvas.screenWidth, 142 - (40 + panelHeight), 0x8F133802);

        for (int x = panelWidth * 2; x < GameCanvas.screenWidth; x += borderEdgeImage.getWidth()) {
            game.drawSprite(x, 40 + panelHeight - 3 - 3, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
        }

        for (int x = 0; x < GameCanvas.screenWidth; x += borderEdgeImage.getWidth()) {
            game.drawSprite(x, 136, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
        }

        // screenWidth / w * w is the last whole-tile boundary, and the leftover width gets one
        // partial tile. Width 176 with 10px tiles gives a partial tile at x 170, 6px wide.
        game.drawSprite(GameCanvas.screenWidth / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(), 40 + panelHeight - 3 - 3, GameCanvas.screenWidth - GameCanvas.screenWidth / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(GameCanvas.screenWidth / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(), 136, GameCanvas.screenWidth - GameCanvas.screenWidth / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);

        // The vertical edges step by the tile width. The remainder below the last whole tile is
        // drawn by the next two calls.
        for (int y = 0; y < (142 - (40 + panelHeight)) / borderEdgeImage.getWidth(); y++) {
            game.drawSprite(0, 40 + panelHeight - 3 + y * borderEdgeImage.getWidth() - 3, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 1, borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
            game.drawSprite(GameCanvas.screenWidth - borderEdgeImage.getHeight(), 40 + panelHeight - 2 + y * borderEdgeImage.getWidth() - 3, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 1, borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
        }

        game.drawSprite(0, 40 + panelHeight - 3 + (142 - (40 + panelHeight)) / borderEdgeImage.getWidth() * borderEdgeImage.getWidth() - 3, 142 - (40 + panelHeight) - (142 - (40 + panelHeight)) / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 1, borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(GameCanvas.screenWidth - borderEdgeImage.getHeight(), 40 + panelHeight - 2 - 3 + (142 - (40 + panelHeight)) / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(), 142 - (40 + panelHeight) - (142 - (40 + panelHeight)) / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 1, borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);

        game.drawSprite(0, 139 - cornerImage.getHeight(), cornerImage.getWidth(), cornerImage.getHeight(), 0, 0, 0, cornerImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
        game.drawSprite(GameCanvas.screenWidth - cornerImage.getWidth(), 139 - cornerImage.getHeight(), cornerImage.getWidth(), cornerImage.getHeight(), 0, 0, 4, cornerImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);

        graphics.setColor(textColorActive);
        graphics.drawString(game.uiWords[22] + game.uiWords[24], centerX - 40 - 3, 66, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(game.uiWords[23], centerX + 40 - 3, 66, Graphics.HCENTER | Graphics.TOP);

        // A two-row window that keeps the highlight on the second row. With animFrame 4, rows 3
        // and 4 are shown and the highlight is one row down.
        int startRow = (animFrame - 1) > 0 ? animFrame - 1 : 0;

        // && binds tighter than ||. The highlight is drawn only when the list of the selected tab
        // is non-empty.
        if (game.potions.size() > 0 && counter == 0
                || game.toolItems.size() > 0 && counter == 1
                || game.ownedIds.size() > 0 && counter == 2) {
            graphics.setColor(0xFF819188);
            graphics.fillRect(centerX - 86, 83 + (animFrame - startRow) * (game.textHeight + 2), 157, game.textHeight + 2);
            graphics.setColor(0xFFCBE2D5);
            graphics.drawRect(centerX - 86, 83 + (animFrame - startRow) * (game.textHeight + 2), 157, game.textHeight + 2);
        }

        int rows;
        if (counter == 0) {
            // At most two rows are shown. The loop stays in range only while animFrame < size.
            rows = game.potions.size() > 2 ? 2 : game.potions.size();
            for (int i = startRow; i < rows + startRow; i++) {
                graphics.setColor(0xFFF6F59E);
                // potions and toolItems entries are short[] pairs: [0] indexes nameWords and
                // [1] is the number shown on the right.
                graphics.drawString("" + game.nameWords[((short[]) game.potions.elementAt(i))[0]] + game.nameWords[11], centerX - 39, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("" + ((short[]) game.potions.elementAt(i))[1], centerX + 40, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
            }

            if (game.potions.size() - 1 > 0) {
                graphics.setColor(0xFFF6F59E);
                graphics.fillRect(centerX + 74, middleY - 23 - 3, 3, animFrame * 100 / (game.potions.size() - 1) * (50 - 2) / 100 + 1);
                graphics.setColor(0xFF819188);
                graphics.drawRect(centerX + 74 - 1, middleY - 23 - 1 - 3, 4, 50);
            }
        } else if (counter == 1) {
            rows = game.toolItems.size() > 2 ? 2 : game.toolItems.size();
            for (int i = startRow; i < rows + startRow; i++) {
                String suffix = "";
                // Ids 12..15 and 17..20 get different suffixes, and id 16 gets none.
                if (((short[]) game.toolItems.elementAt(i))[0] >= 12
                        && ((short[]) game.toolItems.elementAt(i))[0] <= 15) {
                    suffix = game.nameWords[16];
                } else if (((short[]) game.toolItems.elementAt(i))[0] >= 17
                        && ((short[]) game.toolItems.elementAt(i))[0] <= 20) {
                    suffix = game.nameWords[26];
                }
                graphics.setColor(0xFFF6F59E);
                graphics.drawString("" + game.nameWords[((short[]) game.toolItems.elementAt(i))[0]] + suffix, centerX - 39, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("" + ((short[]) game.toolItems.elementAt(i))[1], centerX + 40, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
            }

            if (game.toolItems.size() - 1 > 0) {
                graphics.setColor(0xFFF6F59E);
                graphics.fillRect(centerX + 74, middleY - 23 - 3, 3, animFrame * 100 / (game.toolItems.size() - 1) * (50 - 2) / 100 + 1);
                graphics.setColor(0xFF819188);
                graphics.drawRect(centerX + 74 - 1, middleY - 23 - 1 - 3, 4, 50);
            }
        } else if (counter == 2) {
            rows = game.ownedIds.size() > 2 ? 2 : game.ownedIds.size();
            for (int i = startRow; i < rows + startRow; i++) {
                graphics.setColor(0xFFF6F59E);
                graphics.drawString("" + game.nameWords[((Integer) game.ownedIds.elementAt(i)).intValue()] + game.nameWords[4], centerX - 39, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
                // Owned entries always show a count of 1.
                graphics.drawString("1", centerX + 40, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
            }

            if (game.ownedIds.size() - 1 > 0) {
                graphics.setColor(0xFFF6F59E);
                graphics.fillRect(centerX + 74, middleY - 23 - 3, 3, animFrame * 100 / (game.ownedIds.size() - 1) * (50 - 2) / 100 + 1);
                graphics.setColor(0xFF819188);
                graphics.drawRect(centerX + 74 - 1, middleY - 23 - 1 - 3, 4, 50);
            }
        }

        // tab headers: the selected tab is drawn open, the others closed with an edge strip
        for (int i = 0; i < 3; i++) {
            if (counter == i) {
                // The selected tab is drawn with false and the others with true. Both use the same
                // geometry.
                drawOuterBorder(i * panelWidth, 37, panelWidth, panelHeight, false);
                fillColorRect(i * panelWidth + 3, 40, panelWidth - 3 - 3, panelHeight - 3 - 3, 0x8F133802);
                graphics.setColor(textColorActive);
                graphics.drawString(game.uiWords[26 + i], i * panelWidth + panelWidth / 2, 41, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawOuterBorder(i * panelWidth, 37, panelWidth, panelHeight, true);
                int width;
                // When the first tab is selected, closed tabs get a full-width strip. Otherwise
                // the strip starts 3px in and covers panelWidth - 3. These strips go to
                // game.screenGraphics, not this.graphics.
                if (counter != 0) {
                    width = (panelWidth - 3) / borderEdgeImage.getWidth();
                    for (int x = 0; x < width; x++) {
                        game.drawSprite(i * panelWidth + 3 + borderEdgeImage.getWidth() * x, 40 + panelHeight - borderEdgeImage.getHeight() - 3, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    game.drawSprite(i * panelWidth + 3 + borderEdgeImage.getWidth() * width, 40 + panelHeight - borderEdgeImage.getHeight() - 3, panelWidth - 3 - borderEdgeImage.getWidth() * width, borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
                } else {
                    width = panelWidth / borderEdgeImage.getWidth();
                    for (int x = 0; x < width; x++) {
                        game.drawSprite(i * panelWidth + borderEdgeImage.getWidth() * x, 40 + panelHeight - borderEdgeImage.getHeight() - 3, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    game.drawSprite(i * panelWidth + borderEdgeImage.getWidth() * width, 40 + panelHeight - borderEdgeImage.getHeight() - 3, panelWidth - borderEdgeImage.getWidth() * width, borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
                }
                fillColorRect(i * panelWidth + 3, 40, panelWidth - 3 - 3, panelHeight - 3 - 3, 0x8F133802);
                graphics.setColor(textColorInactive);
                graphics.drawString(game.uiWords[26 + i], i * panelWidth + panelWidth / 2, 41, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // The left bottom piece is drawn only when the selected tab is not the first. The right
        // piece is always drawn.
        if (counter != 0) {
            game.drawSprite(counter * panelWidth + 3 - borderCornerImage.getHeight(), 40 + panelHeight - borderCornerImage.getHeight() - 3, borderCornerImage.getWidth(), borderCornerImage.getHeight(), 0, 0, 2, borderCornerImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
        }

        game.drawSprite(counter * panelWidth + panelWidth - 3, 40 + panelHeight - borderCornerImage.getHeight(), borderCornerImage.getWidth() - 3, borderCornerImage.getHeight(), 0, 0, 1, borderCornerImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);

        String effectText = null;

        // The effect text describes the highlighted entry of the selected tab. The final else
        // covers counter 2 and any other value.
        if (counter == 0) {
            if (game.potions.size() > 0) {
                // The id is narrowed to byte for describeItem, so ids above 127 wrap to negative
                // values.
                effectText = describeItem((byte) ((short[]) game.potions.elementAt(animFrame))[0]);
            }
        } else if (counter == 1) {
            if (game.toolItems.size() > 0) {
                effectText = describeItem((byte) ((short[]) game.toolItems.elementAt(animFrame))[0]);
            }
        } else if (game.ownedIds.size() > 0) {
            effectText = describeItem((byte) ((Integer) game.ownedIds.elementAt(animFrame)).intValue());
        }

        if (effectText != null) {
            layoutText(centerX - 80, GameCanvas.screenHeight - 78 - 3, 0, 0, effectText,
                    graphics, 0x8F133802, 0xFFFFFFFF, true, true, true);
        }
    }

	/**
	 * Draws the two-tab item list: tab 0 (counter 0) lists the fixed itemIds catalogue, tab 1 lists
	 * entries held in game.potions and game.toolItems.
	 */
	// 绘制物品列表
	private void drawItemList() {

		System.out.println(" goodsnum" + goodsCount);
		System.out.println("iLiquidmedicine" + game.potions.size() + "iBadgeItem" + game.toolItems.size());
		int row;
		int textColor = -592482;
		int dimColor = -6121672;
		int tabWidth = game.charWidth * 2 + 10;
		int tabHeight = game.textHeight + 10;
		// The list background ends at y 136, exactly where the bottom border row starts, since 37
		// + tabHeight - 3 + 142 - (40 + tabHeight) = 136.
		fillColorRect(3, 37 + tabHeight - 3, GameCanvas.screenWidth, 142 - (40 + tabHeight), -1894565886);

		// frame around the list area
		int i;
		// The top border starts right of the two tabs so it does not cover them.
		for (i = tabWidth * 2; i < GameCanvas.screenWidth; i += borderEdgeImage.getWidth()) {
			game.drawSprite(i, 37 + tabHeight - 3, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0,
					borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		}

		for (i = 0; i < GameCanvas.screenWidth; i += borderEdgeImage.getWidth()) {
			game.drawSprite(i, 136, borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0,
					borderEdgeImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		}

		// Tiles cover whole multiples of the image width, and this piece fills the rest; with
		// screenWidth 176 and a 24 px tile, 7 tiles cover 168 px and this piece is 8 px wide.
		game.drawSprite(GameCanvas.screenWidth / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(),
				37 + tabHeight - 3, GameCanvas.screenWidth
						- GameCanvas.screenWidth / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(),
				borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, graphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);
		game.drawSprite(GameCanvas.screenWidth / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(),
				136, GameCanvas.screenWidth
						- GameCanvas.screenWidth / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(),
				borderEdgeImage.getHeight(), 0, 0, 0, borderEdgeImage, graphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);

		for (i = 0; i < (142 - (40 + tabHeight)) / borderEdgeImage.getWidth(); ++i) {
			game.drawSprite(0, 40 + tabHeight - 3 + i * borderEdgeImage.getWidth(), borderEdgeImage.getWidth() - 3,
					borderEdgeImage.getHeight(), 0, 0, 1, borderEdgeImage, graphics, GameCanvas.screenWidth,
					GameCanvas.screenHeight, 20);
			game.drawSprite(GameCanvas.screenWidth - borderEdgeImage.getHeight(),
					tabHeight + 37 + 1 + i * borderEdgeImage.getWidth() - 3, borderEdgeImage.getWidth(),
					borderEdgeImage.getHeight(), 0, 0, 1, borderEdgeImage, graphics, GameCanvas.screenWidth,
					GameCanvas.screenHeight, 20);
		}

		// Same remainder piece for the side borders, covering the height left after whole tiles.
		game.drawSprite(0,
				40 + tabHeight - 3 + (142 - (40 + tabHeight)) / borderEdgeImage.getWidth()
						* borderEdgeImage.getWidth() - 3,
				142 - (40 + tabHeight)
						- (142 - (40 + tabHeight)) / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(),
				borderEdgeImage.getHeight(), 0, 0, 1, borderEdgeImage, graphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);
		game.drawSprite(GameCanvas.screenWidth - borderEdgeImage.getHeight(),
				40 + tabHeight - 3 - 2 + (142 - (40 + tabHeight)) / borderEdgeImage.getWidth()
						* borderEdgeImage.getWidth(),
				142 - (40 + tabHeight)
						- (142 - (40 + tabHeight)) / borderEdgeImage.getWidth() * borderEdgeImage.getWidth(),
				borderEdgeImage.getHeight(), 0, 0, 1, borderEdgeImage, graphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);
		game.drawSprite(0, 139 - cornerImage.getHeight(), cornerImage.getWidth(), cornerImage.getHeight(),
				0, 0, 0, cornerImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		game.drawSprite(GameCanvas.screenWidth - cornerImage.getWidth(), 139 - cornerImage.getHeight(),
				cornerImage.getWidth(), cornerImage.getHeight(), 0, 0, 4, cornerImage, graphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);
		// setColor keeps only the low 24 bits in MIDP, so the top byte of these negative ints has
		// no effect.
		graphics.setColor(textColor);
		// Headings use anchor 17 (HCENTER | TOP) and line up with the name, count and value
		// columns below.
		graphics.drawString(game.uiWords[22] + game.uiWords[24], centerX - 45, 64, 17);
		graphics.drawString(game.uiWords[23], centerX + 15, 64, 17);
		graphics.drawString(game.uiWords[56], centerX + 60, 64, 17);
		// first visible row
		i = animFrame - 1 > 0 ? animFrame - 1 : 0;
		int count;
		// The catalogue always has a selection, but the owned tab only highlights when it holds at
		// least one entry.
		if (counter == 0 || game.potions.size() + game.toolItems.size() >= 1) {
			graphics.setColor(-8285816);
			// (animFrame - i) is 0 or 1, so the highlight lands on the same y as the selected row,
			// 82 + row * (textHeight + 4); with textHeight 12 that is y 82 or 98.
			graphics.fillRect(centerX - 86, 82 + (animFrame - i) * (game.textHeight + 4), 160, game.textHeight + 2);
			graphics.setColor(-3415339);
			graphics.drawRect(centerX - 86, 82 + (animFrame - i) * (game.textHeight + 4), 160, game.textHeight + 2);
		}

		if (counter == 0) {
			count = 2;
			for (row = i; row < count + i; ++row) {
				graphics.setColor(textColor);
				byte found = 0;
				// itemIds splits into three id ranges, each read from a different table: 5..10
				// from POTION_STATS[id - 5], 17..20 and 21..25 from itemDetails[id - 17]; ids 11..16
				// never appear here.
				if (itemIds[row] >= 5 && itemIds[row] <= 10) {
					graphics.drawString(game.nameWords[itemIds[row]] + game.nameWords[11], centerX - 39,
							82 + (row - i) * (game.textHeight + 4), 17);
					// The catalogue tab shows column 1 of POTION_STATS, while the owned tab shows
					// column 2; for id 7 this one prints POTION_STATS[2][1] = 115.
					graphics.drawString("" + POTION_STATS[itemIds[row] - 5][1], centerX + 60,
							82 + (row - i) * (game.textHeight + 4), 17);
					found = 0;

					// Entries are short arrays whose element 0 is the item id and element 1 the
					// number drawn in the middle column; an id with no entry shows 0.
					for (int j = 0; j < game.potions.size(); ++j) {
						if (((short[]) game.potions.elementAt(j))[0] == itemIds[row]) {
							graphics.drawString("" + ((short[]) game.potions.elementAt(j))[1], centerX + 15,
									82 + (row - i) * (game.textHeight + 4), 17);
							found = 1;
							break;
						}
					}

					if (found == 0) {
						graphics.drawString("0", centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					}
				} else if (itemIds[row] >= 17 && itemIds[row] <= 20) {
					graphics.drawString(game.nameWords[itemIds[row]] + game.nameWords[26], centerX - 39,
							82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + itemDetails[itemIds[row] - 17][2], centerX + 60,
							82 + (row - i) * (game.textHeight + 4), 17);
					found = 0;

					for (int j = 0; j < game.toolItems.size(); ++j) {
						if (((short[]) game.toolItems.elementAt(j))[0] == itemIds[row]) {
							graphics.drawString("" + ((short[]) game.toolItems.elementAt(j))[1], centerX + 15,
									82 + (row - i) * (game.textHeight + 4), 17);
							found = 1;
							break;
						}
					}

					if (found == 0) {
						graphics.drawString("0", centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					}
				} else if (itemIds[row] >= 21 && itemIds[row] <= 25) {
					graphics.drawString(game.nameWords[itemIds[row]], centerX - 39,
							82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + itemDetails[itemIds[row] - 17][2], centerX + 60,
							82 + (row - i) * (game.textHeight + 4), 17);
					found = 0;

					for (int j = 0; j < game.toolItems.size(); ++j) {
						if (((short[]) game.toolItems.elementAt(j))[0] == itemIds[row]) {
							graphics.drawString("" + ((short[]) game.toolItems.elementAt(j))[1], centerX + 15,
									82 + (row - i) * (game.textHeight + 4), 17);
							found = 1;
							break;
						}
					}

					if (found == 0) {
						graphics.drawString("0", centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					}
				}
			}

			graphics.setColor(textColor);
			// The bar height is animFrame * 100 / (itemIds.length - 1) * 48 / 100 + 1, multiplying
			// by 100 before dividing so integer division keeps precision; with 15 ids and
			// animFrame 7 it is 700 / 14 = 50, then 50 * 48 / 100 = 24, plus 1 = 25, so it stays
			// between 1 and 49 inside the 50-high frame.
			graphics.fillRect(GameCanvas.screenWidth - 3 - 7, 79,
					3, animFrame * 100 / (itemIds.length - 1) * 48 / 100 + 1);
			graphics.setColor(-8285816);
			graphics.drawRect(GameCanvas.screenWidth - 3 - 8, 78, 4, 50);
		} else if (counter == 1) {
			// The owned tab shows at most two rows, fewer when fewer entries are held.
			count = game.potions.size() + game.toolItems.size() > 2 ? 2 : game.potions.size() + game.toolItems.size();
			int index = i;

			// owned items: entries of potions first, then those of toolItems
			for (row = i; row < count + i; ++row) {
				graphics.setColor(textColor);
				if (index < game.potions.size()) {
					graphics.drawString(game.nameWords[((short[]) game.potions.elementAt(index))[0]]
							+ game.nameWords[11], centerX - 39, 82 + (index - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + ((short[]) game.potions.elementAt(index))[1], centerX + 15,
							82 + (row - i) * (game.textHeight + 4), 17);
					// Rect entries index POTION_STATS[id - 5], so their ids must lie in 5..10, the
					// six rows of POTION_STATS.
					graphics.drawString("" + POTION_STATS[((short[]) game.potions.elementAt(index))[0] - 5][2],
							centerX + 60, 82 + (row - i) * (game.textHeight + 4), 17);
					++index;
				} else if (index <= game.potions.size() - 1 || game.toolItems.size() == 0) {
					++count;
				} else if (((short[]) game.toolItems.elementAt(index - game.potions.size()))[0] < 17) {
					graphics.drawString(game.nameWords[((short[]) game.toolItems.elementAt(index - game.potions
							.size()))[0]] + game.nameWords[16], centerX - 39, 82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + ((short[]) game.toolItems.elementAt(index - game.potions.size()))[1],
							centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					++index;
				} else if (((short[]) game.toolItems.elementAt(index - game.potions.size()))[0] >= 17
						&& ((short[]) game.toolItems.elementAt(index - game.potions.size()))[0] <= 20) {
					graphics.drawString(game.nameWords[((short[]) game.toolItems.elementAt(index - game.potions
							.size()))[0]] + game.nameWords[26], centerX - 39, 82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + ((short[]) game.toolItems.elementAt(index - game.potions.size()))[1],
							centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					// Spawn ids from 17 up index itemDetails[id - 17], so they must lie in 17..25,
					// the nine rows of itemDetails.
					graphics.drawString(
							""
									+ itemDetails[((short[]) game.toolItems.elementAt(index - game.potions.size()))[0]
											- 17][3], centerX + 60, 82 + (row - i) * (game.textHeight + 4), 17);
					++index;
				} else if (((short[]) game.toolItems.elementAt(index - game.potions.size()))[0] >= 21
						&& ((short[]) game.toolItems.elementAt(index - game.potions.size()))[0] <= 25) {
					graphics.drawString(game.nameWords[((short[]) game.toolItems.elementAt(index - game.potions
							.size()))[0]], centerX - 39, 82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + ((short[]) game.toolItems.elementAt(index - game.potions.size()))[1],
							centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString(
							""
									+ itemDetails[((short[]) game.toolItems.elementAt(index - game.potions.size()))[0]
											- 17][3], centerX + 60, 82 + (row - i) * (game.textHeight + 4), 17);
					++index;
				} else {
					++count;
				}
			}

			// The bar divides by the owned count minus one, so this guard keeps it to two or more
			// entries and the divisor above zero.
			if (game.toolItems.size() + game.potions.size() - 1 > 0) {
				System.out.println(animFrame + "heght" + (goodsCount + game.potions.size() - 1));
				graphics.setColor(textColor);
				graphics.fillRect(GameCanvas.screenWidth - 3 - 7, 76, 3,
						animFrame * 100 / (game.toolItems.size() + game.potions.size() - 1) * 48 / 100 + 1);
				graphics.setColor(-8285816);
				graphics.drawRect(GameCanvas.screenWidth - 3 - 8, 75, 4, 50);
			}
		}

		// tabs
		for (i = 0; i < 2; ++i) {
			if (counter == i) {
				drawOuterBorder(i * tabWidth, 37, tabWidth, tabHeight, false);
				fillColorRect(i * tabWidth + 3, 37 + 3, tabWidth - 6,
						tabHeight - 6, -1894565886);
				graphics.setColor(textColor);
				graphics.drawString(game.uiWords[20 + i], i * tabWidth + tabWidth / 2, 41, 17);
			} else {
				drawOuterBorder(i * tabWidth, 37, tabWidth, tabHeight, true);
				if (counter != 0) {
					count = (tabWidth - 3) / borderEdgeImage.getWidth();

					int tile;
					for (tile = 0; tile < count; ++tile) {
						game.drawSprite(i * tabWidth + 3 + borderEdgeImage.getWidth() * tile, 37 + tabHeight - borderEdgeImage.getHeight(),
								borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0,
								borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth,
								GameCanvas.screenHeight, 20);
					}

					game.drawSprite(i * tabWidth + 3 + borderEdgeImage.getWidth() * count, 37 + tabHeight
							- borderEdgeImage.getHeight(), tabWidth - 3
							- borderEdgeImage.getWidth() * count, borderEdgeImage.getHeight(), 0, 0, 0,
							borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							20);
				} else {
					count = tabWidth / borderEdgeImage.getWidth();

					int tile;
					for (tile = 0; tile < count; ++tile) {
						game.drawSprite(i * tabWidth + borderEdgeImage.getWidth() * tile, 37 + tabHeight - borderEdgeImage.getHeight(),
								borderEdgeImage.getWidth(), borderEdgeImage.getHeight(), 0, 0, 0,
								borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
								20);
					}

					game.drawSprite(i * tabWidth + borderEdgeImage.getWidth() * count, 37 + tabHeight - borderEdgeImage
							.getHeight(), tabWidth - borderEdgeImage.getWidth() * count, borderEdgeImage
							.getHeight(), 0, 0, 0, borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth,
							GameCanvas.screenHeight, 20);
				}

				fillColorRect(i * tabWidth + 3, 37 + 3, tabWidth - 6, tabHeight - 6, -1894565886);
				graphics.setColor(dimColor);
				graphics.drawString(game.uiWords[20 + i], i * tabWidth + tabWidth / 2, 41, 17);
			}
		}

		// The selected tab's left edge piece is drawn only when another tab lies to its left.
		if (counter != 0) {
			game.drawSprite(counter * tabWidth + 3 - borderCornerImage.getHeight(), 37 + tabHeight - borderCornerImage.getHeight(),
					borderCornerImage.getWidth(), borderCornerImage.getHeight(), 0, 0, 2, borderCornerImage, game.screenGraphics,
					GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		}

		game.drawSprite(counter * tabWidth + tabWidth - 3, 37 + tabHeight - borderCornerImage.getHeight(), borderCornerImage.getWidth(),
				borderCornerImage.getHeight(), 0, 0, 1, borderCornerImage, game.screenGraphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);
		String description = null;
		if (counter == 0) {
			// Ids are at most 25, so the byte cast keeps them unchanged.
			description = describeItem((byte) itemIds[animFrame]);
		} else if (counter == 1) {
			if (game.potions.size() > 0) {
				if (animFrame < game.potions.size()) {
					description = describeItem((byte) ((short[]) game.potions.elementAt(animFrame))[0]);
				} else if (game.toolItems.size() > 0
						&& (byte) ((short[]) game.toolItems.elementAt(animFrame - game.potions.size()))[0] >= 17) {
					description = describeItem(
							(byte) ((short[]) game.toolItems.elementAt(animFrame - game.potions.size()))[0]);
				} else {
					// Owned spawn entries with ids below 17 get this fixed text in place of an
					// effect description.
					description = game.uiWords[45] + game.uiWords[21];
				}
			} else if (game.toolItems.size() > 0 && animFrame < game.toolItems.size()) {
				description = describeItem((byte) ((short[]) game.toolItems.elementAt(animFrame))[0]);
			}
		}

		// State 7 shows the selected item's description; state 10 shows a fixed message in its own
		// colour.
		if (state == 7) {
			if (description != null) {
				layoutText(centerX - 80, GameCanvas.screenHeight - 78 - 3, 0, 0, description, graphics, -1894565886, -1,
						true, true, true);
			}
		} else if (state == 10) {
			layoutText(centerX - 80, GameCanvas.screenHeight - 78 - 3, 0, 0, game.uiWords[6] + game.uiWords[60],
					graphics, -1894565886, -65536, true, true, true);
		}

		graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
		if (counter == 0) {
			if (state == 7) {
				// softKeyImage is a strip of nine equal frames; with a height of 180 each frame is 20
				// px, and frames 6 and 3 start at y 120 and 60.
				game.drawSprite(2,
						GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2 - 3,
						softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0, 0, 0,
						softKeyImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						20);
			}
		} else if (counter == 1) {
			game.drawSprite(2, GameCanvas.screenHeight - softKeyImage.getHeight() / 9 - 2 - 3,
					softKeyImage.getWidth(), softKeyImage.getHeight() / 9 , 0,
					softKeyImage.getHeight() / 9 * 6, 0, softKeyImage, game.screenGraphics,
					GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		}

		game.drawSprite(GameCanvas.screenWidth - softKeyImage.getWidth() - 2,
				GameCanvas.screenHeight - softKeyImage.getHeight() / 9
						- 2 - 3,
				softKeyImage.getWidth(), softKeyImage.getHeight() / 9, 0,
				softKeyImage.getHeight() / 9 * 3, 0,
				softKeyImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);

	}

	/**
	 * Leaves the colour set on graphics, so later text must set its own colour first.
	 */
	private void fillColorRect(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

    /**
	 * Draws an outer border made of corner and edge tiles.
	 *
	 * @param x
	 *        X-coordinate
	 * @param y
	 *        Y-coordinate
	 * @param w
	 *        Width
	 * @param h
	 *        Height
	 * @param withBottom
	 *        Whether the bottom corners and the bottom edge are drawn
	 */
	private void drawOuterBorder(int x, int y, int w, int h, boolean withBottom)
	{
		int tmp_columns = 0;
		int tmp_rows = 0;
		
		int w_count;
		
		// Edge tiles between the two corners, plus one for a partial remainder. For example, w 50
		// with an 8 px corner and a 10 px tile gives 34/10 + 1 = 4 columns: three full tiles and 4
		// px.
		if (w - borderCornerImage.getWidth() * 2 > 0)
		{
			tmp_columns = (w - borderCornerImage.getWidth() * 2)
								   / (borderEdgeImage.getWidth()) + 1;
		}
			
		if (withBottom)
		{
			if (h - borderCornerImage.getHeight() * 2 > 0)
			{
				tmp_rows = (h - borderCornerImage.getHeight() * 2)
								   / (borderEdgeImage.getWidth()) + 1;
			}
		}
		else
		{
			if (h - borderCornerImage.getHeight() > 0)
			{
				tmp_rows = (h - borderCornerImage.getHeight() * 2)
								/ (borderEdgeImage.getWidth()) + 1;
			}
		}
		
		
		// Corners
		game.drawSprite(x, y, borderCornerImage.getWidth(), borderCornerImage.getHeight(),
						0, 0, 0, borderCornerImage, game.screenGraphics,
						GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		// The same corner image is reused for every corner, each with its own transform argument.
		game.drawSprite(x + w - borderCornerImage.getWidth(), y,
				borderCornerImage.getWidth(), borderCornerImage.getHeight(),
				0, 0, 
				4, borderCornerImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
				Graphics.TOP | Graphics.LEFT);
		
		// Without a bottom, the lower corners and edge are left out and the panel stays open
		// below.
		if (withBottom)
		{
			game.drawSprite(x, y + h - borderCornerImage.getHeight(),
					borderCornerImage.getWidth(), borderCornerImage.getHeight(),
					0, 0, 
					1,
					borderCornerImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
					Graphics.TOP | Graphics.LEFT);
				
			game.drawSprite(x + w - borderCornerImage.getWidth(), y + h - borderCornerImage.getHeight(),
					borderCornerImage.getWidth(), borderCornerImage.getHeight(),
					0, 0, 
					2,
					borderCornerImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
					Graphics.TOP | Graphics.LEFT);
		}
			
		// Draw horizontal border
		w_count = w - borderCornerImage.getWidth() * 2;
			
		// w_count is the span still uncovered. Each full tile subtracts its width, and the last
		// column draws only what remains.
		for (int column=0; column<tmp_columns; column++)
		{
			// With one column, a single tile is stretched across the whole span.
			if (tmp_columns == 1)
			{
				game.drawSprite(x + borderCornerImage.getWidth(), y,
						w - borderCornerImage.getWidth() * 2, borderEdgeImage.getHeight(),
						0, 0, 
						0,
						borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				
				if (withBottom)
				{
					game.drawSprite(x + borderCornerImage.getWidth(), y + h - borderEdgeImage.getHeight(),
						w - borderCornerImage.getWidth() * 2, borderEdgeImage.getHeight(),
						0, 0, 
						0,
						borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			else
			{
				if (w_count >= borderEdgeImage.getWidth())
				{
					game.drawSprite(x + column * borderEdgeImage.getWidth() + borderCornerImage.getWidth(), y,
							borderEdgeImage.getWidth(), borderEdgeImage.getHeight(),
							0, 0, 
							0,
							borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							Graphics.TOP | Graphics.LEFT);
					
					if (withBottom)
					{
						game.drawSprite(x + column * borderEdgeImage.getWidth() + borderCornerImage.getWidth(),
							y + h - borderEdgeImage.getHeight(),
							borderEdgeImage.getWidth(), borderEdgeImage.getHeight(),
							0, 0, 
							0,
							borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							Graphics.TOP | Graphics.LEFT);
					}
					w_count -= borderEdgeImage.getWidth();
				}
				else
				{
					game.drawSprite(x + column * borderEdgeImage.getWidth() + borderCornerImage.getWidth(), y,
							w_count, borderEdgeImage.getHeight(),
							0, 0, 
							0,
							borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							Graphics.TOP | Graphics.LEFT);
					
					if (withBottom)
					{
						game.drawSprite(x + column * borderEdgeImage.getWidth() + borderCornerImage.getWidth(),
							y + h - borderEdgeImage.getHeight(),
							w_count, borderEdgeImage.getHeight(),
							0, 0, 
							0,
							borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
			
		// Draw vertical border
		w_count = h - borderCornerImage.getHeight() * 2;
		// Without a bottom, the sides cover the height minus the top corner and 3 px.
		if (!withBottom)
		{
			w_count = h - borderCornerImage.getHeight() - 3;
		}
			
		for (int row=0; row<tmp_rows; row++)
		{
			if (tmp_rows == 1)
			{
				game.drawSprite(x, y + borderCornerImage.getHeight(),
						w_count, borderEdgeImage.getHeight(),
						0, 0, 
						1,
						borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				
				game.drawSprite(x + w - borderEdgeImage.getHeight(),
						y + borderCornerImage.getHeight(),
						w_count, borderEdgeImage.getHeight(),
						0, 0, 
						1,
						borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				break;
			}
			else
			{
				if (w_count >= borderEdgeImage.getWidth())
				{
					game.drawSprite(x, y + row * borderEdgeImage.getWidth() + borderCornerImage.getHeight(),
						borderEdgeImage.getWidth(), borderEdgeImage.getHeight(),
						0, 0, 
						1,
						borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
					
					game.drawSprite(x + w - borderEdgeImage.getHeight(),
						y + row * borderEdgeImage.getWidth() + borderCornerImage.getHeight(),
						borderEdgeImage.getWidth(), borderEdgeImage.getHeight(),
						0, 0, 
						1,
						borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
					w_count -= borderEdgeImage.getWidth();
				}
				else
				{
					game.drawSprite(x, y + row * borderEdgeImage.getWidth() + borderCornerImage.getHeight(),
						w_count, borderEdgeImage.getHeight(),
						0, 0, 
						1,
						borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
					
					game.drawSprite(x + w - borderEdgeImage.getHeight(),
						y + row * borderEdgeImage.getWidth() + borderCornerImage.getHeight(),
						w_count, borderEdgeImage.getHeight(),
						0, 0, 
						1,
						borderEdgeImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
    
	public void drawPanel(byte index)
	{
		game.drawSprite(0, 0, topFrameImage.getWidth(), topFrameImage.getHeight(), 
						0, 0, 0, topFrameImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);	
		
		int firstBar;
		int secondBar;
		int firstBarMax;
		int secondBarMax;
		// Third bar is only shown for the player (index -1)
		int thirdBar = 0;
		int thirdBarMax = 0;
		
		if (index == -1)
		{
			game.drawSprite(4, 4, 20, 24, 20 * (portraitFrame / 2), 0, 0, playerImage,
							graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			
			firstBar = game.hp;
			secondBar = game.mp;
			thirdBar = game.exp;
			firstBarMax = game.maxHp;
			secondBarMax = game.maxMp;
			thirdBarMax = game.expPerLevel;
			
			// Portrait animation cycle: it starts at 9 (frame 4, offset 80) and from then on
			// repeats 10, 11, 6, 7. That draws frame 5 twice, then frame 3 twice, and skips 8 and
			// 9.
			portraitFrame ++;
			
			if (portraitFrame >= 12)
			{
				portraitFrame = 6;
			}
			else if (portraitFrame >= 8 && portraitFrame < 10)
			{
				portraitFrame = 10;
			}
		}
		else
		{
			// An index past the end is moved back by one only, so the index must be at most
			// units.size().
			if (index > units.size() - 1)
			{
				index = (byte) Math.max(0, index - 1);
			}
			
			// Types 1, 11, 19 and 20 show enemyImage in place of the unit's own sprite frame.
			if (((UnitType)units.elementAt(index)).typeId != 1 && 
				((UnitType)units.elementAt(index)).typeId != 11 &&
				((UnitType)units.elementAt(index)).typeId != 19 &&
				((UnitType)units.elementAt(index)).typeId != 20)
			{
				((UnitType)units.elementAt(index)).drawAltFrame((byte) 0, 
						((UnitType)units.elementAt(index)).sprite, 4, 4, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				game.drawSprite(4, 4, enemyImage.getWidth(), enemyImage.getHeight(), 
						0, 0, 0, enemyImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			}
			
			firstBar = ((UnitType)units.elementAt(index)).hp;
			secondBar = ((UnitType)units.elementAt(index)).mp;
			firstBarMax = ((UnitType)units.elementAt(index)).maxHp;
			secondBarMax = ((UnitType)units.elementAt(index)).maxMp;
		}
		
		// Bar frames
		game.drawSprite(32, 4, barFrameImage.getWidth(), barFrameImage.getHeight(), 0, 0, 0, barFrameImage,
				graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		
		// The second bar frame appears only with a non-zero max. Its fill below is still guarded
		// only by the value.
		if (secondBarMax != 0)
		{
			game.drawSprite(32, 14, barFrameImage.getWidth(), barFrameImage.getHeight(), 0, 0, 0, barFrameImage,
					graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
		
		if (index == -1)
		{
			game.drawSprite(32, 24, barFrameImage.getWidth(), barFrameImage.getHeight(), 0, 0, 0, barFrameImage,
					graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
		
		// Bar fills, proportional to value / max
		if (firstBar > 0)
		{
			// Fill width is the image width times value over max, multiplied first to keep integer
			// precision. For example, a 40 px image at 3 of 4 gives 30 px. The max must be
			// non-zero whenever the value is positive.
			game.drawSprite(33, 5, hpBarImage.getWidth() * firstBar / firstBarMax, hpBarImage.getHeight(), 0, 0, 0, hpBarImage,
					graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
			
		if (secondBar > 0)
		{
			game.drawSprite(33, 15, mpBarImage.getWidth() * secondBar / secondBarMax, mpBarImage.getHeight(), 0, 0, 0, mpBarImage,
					graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
			
		// The third fill is guarded only by index, so thirdBarMax must be non-zero for the
		// player even when the counter is 0.
		if (index == -1)
		{
			game.drawSprite(33, 25, expBarImage.getWidth() * thirdBar / thirdBarMax, expBarImage.getHeight(), 0, 0, 0, expBarImage,
					graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
			
		// Icon slots: two columns, two rows
		int[] icons = {GameCanvas.screenWidth - 65, 4, 
					   GameCanvas.screenWidth - 35, 4, 
					   GameCanvas.screenWidth - 65, 19, 
					   GameCanvas.screenWidth - 35, 19};
		
		// Icons show only in step 16. For state2 1, 2 or 8 the enemy's effects are shown, for the
		// listed excluded values the game's items, and for any other value nothing.
		if (state == 16)
		{
			if (state2 != 0 &&
				state2 != 6 &&
				state2 != 9 &&
				state2 != 11 &&
				state2 != 3 &&
				state2 != 12 &&
				state2 != 7 &&
				state2 != 14 &&
				state2 != 15)
			{
				if (state2 == 1 ||
					state2 == 2 ||
					state2 == 8 ||
					state2 == 9)
				{
					// The icons array holds four slots, so more than four effects or items would
					// index past it.
					for (int bit=0; bit<((UnitType)units.elementAt(index)).effects.size(); bit++)
					{
						// Source x is (id - 14) * 30 in a strip of 30x15 icons. For example, id 14
						// gives 0 and id 16 gives 60.
						int iy_offset0 = (((short[])((UnitType)units.elementAt(index)).effects.elementAt(bit))[0] - 14) * 30;
						
						game.drawSprite(icons[bit * 2], icons[bit * 2 + 1], 30, 15, iy_offset0, 0, 
								0, statusIconsImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				for (int it=0; it<game.playerEffects.size(); it++)
				{
					int iy_offset0 = (((byte[])game.playerEffects.elementAt(it))[0] - 14) * 30;
					
					game.drawSprite(icons[it * 2], icons[it * 2 + 1], 30, 15, iy_offset0, 0, 
							0, statusIconsImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
			
		if (state != 16)
		{
			game.drawOutlinedText(levelName, 82, 3, 
					-8051, -12114171, graphics, Graphics.TOP | Graphics.LEFT);
			game.drawOutlinedText(game.uiWords[6], 82, 20, 
					-8051, -12114171, graphics, Graphics.TOP | Graphics.LEFT);
			
			drawNumber(game.money, 112, 22, graphics);
		}
	}
	
	/**
	 * Draws a number in 0..99999 from a digit strip. A ten-thousands digit above 9 would select a
	 * source x past the ten glyphs.
	 */
	public void drawNumber(int number, int offsetx, int offsety, Graphics g)
	{
		int tenThousand = 0;
		int thousand = 0;
		int hundred = 0;
		int ten = 0;
		int unit = 0;
		int counter = 0;
		
		// The strip holds ten equal glyphs, 0 to 9 left to right, and a digit's source x is digit
		// * numWidth.
		int numWidth = digitsImage.getWidth() / 10;
		int numHeight = digitsImage.getHeight();
		
		tenThousand = number / 10000;
		thousand = (number - tenThousand * 10000) / 1000;
		hundred = (number - tenThousand * 10000 - thousand * 1000) / 100;
		ten = (number - tenThousand * 10000 - thousand * 1000 - hundred * 100) / 10;
		unit = (number - tenThousand * 10000 - thousand * 1000 - hundred * 100 - ten * 10);
		
		if (tenThousand != 0)
		{
			game.drawSprite(offsetx, offsety, numWidth, numHeight, numWidth * tenThousand, 0, 0, digitsImage,
					g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			counter ++;
		}
		
		// A zero digit is drawn only after a higher non-zero digit, so 1050 keeps its inner zero
		// while leading zeros are dropped.
		if ((thousand == 0 && tenThousand != 0) || thousand != 0)
		{
			game.drawSprite(offsetx + counter * numWidth, offsety, numWidth, numHeight, numWidth * thousand, 0, 0, digitsImage,
					g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			counter ++;
		}
		
		if ((hundred == 0 && thousand != 0) || 
			(hundred == 0 && tenThousand != 0) || 
			(hundred == 0 && thousand != 0 && tenThousand != 0) || 
			hundred != 0)
		{
			game.drawSprite(offsetx + counter * numWidth, offsety, numWidth, numHeight, numWidth * hundred, 0, 0, digitsImage,
					g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			counter ++;
		}
		
		if ((ten == 0 && hundred != 0) || 
			(ten == 0 && thousand != 0) || 
			(ten == 0 && tenThousand != 0) || 
			(ten == 0 && hundred != 0 && thousand != 0 && tenThousand != 0) || 
			ten != 0)
		{
			game.drawSprite(offsetx + counter * numWidth, offsety, numWidth, numHeight, numWidth * ten, 0, 0, digitsImage,
					g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			counter ++;
		}
		
		// The units digit is always drawn for non-negative input, so 0 shows as "0".
		if (unit >= 0)
		{
			game.drawSprite(offsetx + counter * numWidth, offsety, numWidth, numHeight, numWidth * unit, 0, 0, digitsImage,
					g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			counter ++;
		}
	}
	
	/**
	 * Draws text left aligned in a panel of the given size.
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param text
	 * @param fillColor
	 * @param textColor
	 * @return
	 * 		The text's remaining length 
	 */
	public int drawTextPageLeft(int x, int y, int w, int h, String text, int fillColor, int textColor)
	{
		return layoutText(x, y, w, h, text, graphics, 
				fillColor, textColor, false, true, false);
	}
	
	/**
	 * Draws text in a panel whose width and height adapt to the text.
	 * 
	 * @param x
	 * @param y
	 * @param text
	 * @param fillColor
	 * @param textColor
	 */
	public void drawTextBox(int x, int y, String text, int fillColor, int textColor)
	{
		layoutText(x, y, 0, 0, text, graphics, 
				fillColor, textColor, true, true, false);
	}
	
	/**
	 * Layouts text depending on given width and height (or on the text itself
	 * when computeWidth is set), and chooses if the panel is drawn in the middle.
	 * 
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param text
	 * @param g
	 * @param fillColor
	 * @param textColor
	 * @param computeWidth
	 * @param fullRect
	 * @param middle
	 * @return
	 * 		The text's remaining length 
	 */
	public int layoutText(int x, int y,
					int w, int h, 
					String text, Graphics g,
					int fillColor, int textColor, boolean computeWidth, boolean fullRect, boolean middle)
	{
		int lineCount_ = 0;
		int charsCountPerLine_ = 0;
		int textLength_ = text.length();
		int remainingLength_ = textLength_;
		int panelW;
		
		if (computeWidth)
		{
			int panelH;
			
			// The text fits on one line when its width leaves 5 px padding on each side. For
			// example, 20 chars at 6 px give 120, and the panel is 130 wide.
			if (text.length() * game.charWidth <= GameCanvas.screenWidth - 10)
			{
				panelW = text.length() * game.charWidth + 10;
				charsCountPerLine_ = textLength_;
				lineCount_ = 1;
				panelH = game.textHeight + 10;
			}
			else
			{
				// Wide text takes the full screen width. On a 240 px screen at 6 px per char that
				// is 38 chars per line, so 80 chars give 80/38 + 1 = 3 lines. When the length is
				// an exact multiple, the last line stays empty.
				panelW = GameCanvas.screenWidth;
				charsCountPerLine_ = (GameCanvas.screenWidth - 10) / game.charWidth;
				lineCount_ = textLength_ / charsCountPerLine_ + 1;
				
				panelH = (game.textHeight + 2) * (textLength_ / charsCountPerLine_ + 1) + 8;
			}
		
			// Centred panels use the center field and ignore x.
			if (middle)
			{
				if (fullRect)
				{
					fillColorRect(centerX - panelW / 2 + 3, y + 3, panelW - 6, panelH - 6,
							fillColor);
				}
				else
				{
					g.setColor(fillColor);
					g.fillRect(centerX - panelW / 2 + 3, y + 3, panelW - 6, panelH - 6);
				}
				drawOuterBorder(centerX - panelW / 2, y, panelW, panelH, true);
			}
			else
			{
				if (fullRect)
				{
					fillColorRect(x + 3, y + 3, panelW - 6, panelH - 6,
							fillColor);
				}
				else
				{
					g.setColor(fillColor);
					g.fillRect(x + 3, y + 3, panelW - 6, panelH - 6);
				}
				drawOuterBorder(x, y, panelW, panelH, true);
			}
		}
		else
		{
			panelW = w;
			int panelH = h;
			// A fixed panel fits (w - 10) / charWidth chars per line and (h - 8) / (textHeight +
			// 2) lines. For example, w 130 and h 50 at 6x12 give 20 x 3, which is 60 chars per
			// page.
			charsCountPerLine_ = (w - 10) / game.charWidth;
			lineCount_ = (h - 8) / (game.textHeight + 2);
			
			if (fullRect)
			{
				fillColorRect(x + 3, y + 3, panelW - 6, panelH - 6,
						fillColor);
			}
			else
			{
				g.setColor(fillColor);
				g.fillRect(x + 3, y + 3, panelW - 6, panelH - 6);
			}
			
			drawOuterBorder(x, y, panelW, panelH, true);			
		}
		
		// The loop counter steps by characters, so string_index / charsCountPerLine_ is the line
		// number. The text must be non-empty and the width must fit at least one character,
		// because a per-line count of 0 makes this division throw ArithmeticException.
		for (int string_index=0; string_index / charsCountPerLine_<lineCount_; string_index += charsCountPerLine_)
		{
			// After the text ends the loop still runs to lineCount_ but draws nothing.
			if (remainingLength_ == 0)
			{
				continue;
			}
			
			String currentLine = "";
			
			// The last chunk is clipped to the text end so substring stays in range.
			if (textLength_ <= charsCountPerLine_)
			{
				currentLine = text.substring(string_index, textLength_);
			}
			else if (string_index + charsCountPerLine_ >= textLength_)
			{
				currentLine = text.substring(string_index, textLength_);				
			}
			else
			{
				currentLine = text.substring(string_index, string_index + charsCountPerLine_);
			}
			
			if (computeWidth)
			{
				g.setColor(textColor);
				
				if (middle)
				{
					g.drawString(currentLine, centerX,
							y + 5 + (string_index / charsCountPerLine_) * (game.textHeight + 2),
							Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					g.drawString(currentLine, x + panelW / 2,
							y + 5 + (string_index / charsCountPerLine_) * (game.textHeight + 2),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			else
			{
				g.setColor(textColor);
				g.drawString(currentLine, x + 5, y + 5 + (string_index / charsCountPerLine_) * (game.textHeight + 2),
						Graphics.TOP | Graphics.LEFT);
			}
			
			// Compute the remaining number of char of the text
			// Each iteration displays a line
			remainingLength_ = string_index + charsCountPerLine_ < textLength_ ?
									(textLength_ - string_index - charsCountPerLine_) : 0;
		}
		
		// This counts the characters that did not fit, and 0 means all were shown.
		// text.substring(text.length() - result) is the unshown rest.
		return remainingLength_;
	}
	
	/**
	 * Draws a panel centered horizontally on x, sized to the text.
	 * 
	 * @param x
	 * @param y
	 * @param text
	 * @param g
	 * @param fillColor
	 * @param textColor
	 * @return the text's remaining length
	 */
	private int drawTextPanel(int x, int y, 
							String text, Graphics g,
							int fillColor, int textColor)
	{
		int lineCount_ = 0;
		int charsCountPerLine_ = 0;
		int textLength_ = text.length();
		int remainingLength_ = textLength_;
		
		int panelH;	
		int panelW;
		
		if (text.length() * game.charWidth <= GameCanvas.screenWidth - 10)
		{
			panelW = text.length() * game.charWidth + 10;
			
			charsCountPerLine_ = textLength_;
			lineCount_ = 1;
			panelH = game.textHeight + 10;
		}
		else
		{
			panelW = GameCanvas.screenWidth;
			charsCountPerLine_ = (GameCanvas.screenWidth - 10) / game.charWidth;
			lineCount_ = textLength_ / charsCountPerLine_ + 1;
			
			panelH = (game.textHeight + 2) * (textLength_ / charsCountPerLine_ + 1) + 8;
		}
	
		// Same sizing as layoutText's computed width, but the panel is centred on x and the text
		// is drawn HCENTER at x.
		fillColorRect(x - panelW / 2 + 3, y + 3, panelW - 6, panelH - 6,
							fillColor);

		drawOuterBorder(x - panelW / 2, y, panelW, panelH, true);
		
		for (int string_index=0; string_index / charsCountPerLine_<lineCount_; string_index += charsCountPerLine_)
		{
			if (remainingLength_ == 0)
			{
				continue;
			}
			
			String currentLine = "";
			
			if (textLength_ <= charsCountPerLine_)
			{
				currentLine = text.substring(string_index, textLength_);
			}
			else if (string_index + charsCountPerLine_ >= textLength_)
			{
				currentLine = text.substring(string_index, textLength_);				
			}
			else
			{
				currentLine = text.substring(string_index, string_index + charsCountPerLine_);
			}
			
			g.setColor(textColor);
			g.drawString(currentLine, x, y + 5 + (string_index / charsCountPerLine_) * (game.textHeight + 2),
					Graphics.TOP | Graphics.HCENTER);
			
			// Compute the remaining number of char of the text
			// Each iteration displays a line
			remainingLength_ = string_index + charsCountPerLine_ < textLength_ ?
									(textLength_ - string_index - charsCountPerLine_) : 0;
		}
		
		return remainingLength_;
	}
	    
	/**
	 * Rolls two values in 1..100. The first decides whether a wave starts: type 30 at 80%, 24 at
	 * 50%, 36 always, 18 at 30%, and any other type never. The second picks the wave size.
	 */
	private void rollEncounter(byte type)
	{
		int rand1 = game.randomInRange(1, 100);
		int rand2 = game.randomInRange(1, 100);
		
		switch (type)
		{	
			case 30:
			{
				if (rand1 <= 80)
				{
					if (rand2 <= 30)
					{
						// For rand2 up to 30, an even roll gives 1 enemy and an odd roll gives 0 +
						// 2 = 3. For example, 14 gives 1 and 27 gives 3.
						enemyCount = (byte)(rand2 % 2);
						
						if (enemyCount == 0)
						{
							enemyCount = 1;
						}
						else
						{
							enemyCount += 2;
						}
					}
					else if (rand2 <= 60)
					{
						// Rolls 31..60 start no wave and return before the totals below, so the
						// previous totalRewardExp and totalRewardMoney remain.
						return;
					}
					else
					{
						enemyCount = 2;
					}
					
					// A new wave clears the card and bank selection before the enemy list is
					// rebuilt.
					encounterPending = true;
					animFrame = 0;
					state2 = 0;
					
					enemySpell = -1;
					
					playerSpell = -1;
					
					units = new Vector(enemyCount);
					
					for (int r=0; r<enemyCount; r++)
					{
						UnitType tmp_enemy =
									new UnitType(game);
						
						// Every enemy in a wave gets the same monsterKind. With monsterKind at
						// -1 nothing is added, though enemyCount is still set.
						if (monsterKind != -1)
						{
							tmp_enemy.loadSize(monsterKind);
							tmp_enemy.computePosition(enemyCount, r);
							tmp_enemy.setType(monsterKind);
							
							units.addElement(tmp_enemy);
						}
					}
				}
			}
			break;
			
			case 24:
			{
				if (rand1 <= 50)
				{
					if (rand2 <= 30)
					{
						enemyCount = (byte)(rand2 % 2);
						
						if (enemyCount == 0)
						{
							enemyCount = 1;
						}
						else
						{
							enemyCount += 2;
						}
					}
					else if (rand2 <= 60)
					{
						return;
					}
					else
					{
						enemyCount = 2;
					}
					
					encounterPending = true;
					animFrame = 0;
					state2 = 0;
					
					enemySpell = -1;
					
					playerSpell = -1;
					
					units = new Vector(enemyCount);
					
					for (int r=0; r<enemyCount; r++)
					{
						UnitType tmp_enemy =
									new UnitType(game);
						
						if (monsterKind != -1)
						{
							tmp_enemy.loadSize(monsterKind);
							tmp_enemy.computePosition(enemyCount, r);
							tmp_enemy.setType(monsterKind);
							
							units.addElement(tmp_enemy);
						}
					}
				}
			}
			break;
			
			case 36:
			{
				{
					if (rand2 <= 30)
					{
						enemyCount = (byte)(rand2 % 2);
						
						if (enemyCount == 0)
						{
							enemyCount = 1;
						}
						else
						{
							enemyCount += 2;
						}
					}
					else if (rand2 <= 60)
					{
						return;
					}
					else
					{
						enemyCount = 2;
					}
					
					encounterPending = true;
					animFrame = 0;
					state2 = 0;
					
					enemySpell = -1;
					
					playerSpell = -1;
					
					units = new Vector(enemyCount);
					
					for (int r=0; r<enemyCount; r++)
					{
						UnitType tmp_enemy =
									new UnitType(game);
						
						if (monsterKind != -1)
						{
							tmp_enemy.loadSize(monsterKind);
							tmp_enemy.computePosition(enemyCount, r);
							tmp_enemy.setType(monsterKind);
							
							units.addElement(tmp_enemy);
						}
					}
				}
			}
			break;
			
			case 18:
			{
				if (rand1 <= 30)
				{
					if (rand2 <= 30)
					{
						enemyCount = (byte)(rand2 % 2);
						
						if (enemyCount == 0)
						{
							enemyCount = 1;
						}
						else
						{
							enemyCount += 2;
						}
					}
					else if (rand2 <= 60)
					{
						return;
					}
					else
					{
						enemyCount = 2;
					}
					
					encounterPending = true;
					animFrame = 0;
					state2 = 0;
					
					enemySpell = -1;
					
					playerSpell = -1;
					
					units = new Vector(enemyCount);
					
					for (int r=0; r<enemyCount; r++)
					{
						UnitType tmp_enemy =
									new UnitType(game);
						
						if (monsterKind != -1)
						{
							tmp_enemy.loadSize(monsterKind);
							tmp_enemy.computePosition(enemyCount, r);
							tmp_enemy.setType(monsterKind);

							units.addElement(tmp_enemy);
						}
					}
				}
			}
			break;
			
			default:
				break;
		}
		
		// Totals are shorts, so sums above 32767 wrap around to negative values.
		totalRewardExp = 0;
		totalRewardMoney = 0;
		
		for (int i=0; i<enemyCount; i++)
		{
			totalRewardExp += ((UnitType)units.elementAt(i)).rewardExp;
			totalRewardMoney += ((UnitType)units.elementAt(i)).rewardMoney;
		}
	}

  // Fills game.dialogLines with the slice of game.npcLines that belongs to this phase and slot.
  private void selectLines(short phase, byte slot)
  {
    // Each case first sets game.dialogLines to null, so a slot below its case's lowest range leaves no
    // labels rather than the previous phase's. A phase with no case here, such as 3 or 4, leaves
    // game.dialogLines as it was. Each npcLineBounds row lists boundaries into the matching npcLines
    // row. A slot range picks boundaries k and k+1 and copies npcLines[row][start .. end-1]. For
    // example, if npcLineBounds[1] starts {3, 7}, phase 2 slot 4 yields the four labels
    // npcLines[1][3] to npcLines[1][6]. Boundaries must not decrease, or the array size is
    // negative and NegativeArraySizeException is thrown.
    switch (phase) {
    case 1:
      game.dialogLines = null;
      if (slot >= 2) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[0][1] - GameCanvas.npcLineBounds[0][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[0][1] - GameCanvas.npcLineBounds[0][0]; i++)
          game.dialogLines[i] = game.npcLines[0][GameCanvas.npcLineBounds[0][0] + i];
      }
      break;
    case 2:
      game.dialogLines = null;
      if ((slot >= 2) && (slot <= 4)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][1] - GameCanvas.npcLineBounds[1][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][1] - GameCanvas.npcLineBounds[1][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][0] + i];
      }
      else if (slot == 5) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][2] - GameCanvas.npcLineBounds[1][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][2] - GameCanvas.npcLineBounds[1][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][1] + i];
      }
      else if ((slot >= 6) && (slot <= 8)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][3] - GameCanvas.npcLineBounds[1][2]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][3] - GameCanvas.npcLineBounds[1][2]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][2] + i];
      }
      else if (slot == 9) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][4] - GameCanvas.npcLineBounds[1][3]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][4] - GameCanvas.npcLineBounds[1][3]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][3] + i];
      }
      else if ((slot >= 10) && (slot <= 13)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][5] - GameCanvas.npcLineBounds[1][4]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][5] - GameCanvas.npcLineBounds[1][4]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][4] + i];
      }
      else if (slot == 14) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][6] - GameCanvas.npcLineBounds[1][5]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][6] - GameCanvas.npcLineBounds[1][5]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][5] + i];
      }
      else if ((slot >= 15) && (slot <= 18)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][7] - GameCanvas.npcLineBounds[1][6]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][7] - GameCanvas.npcLineBounds[1][6]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][6] + i];
      }
      else if (slot == 19) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][8] - GameCanvas.npcLineBounds[1][7]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][8] - GameCanvas.npcLineBounds[1][7]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][7] + i];
      }
      else if (slot == 20) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][9] - GameCanvas.npcLineBounds[1][8]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][9] - GameCanvas.npcLineBounds[1][8]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][8] + i];
      }
      else if ((slot >= 21) && (slot <= 22)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[1][10] - GameCanvas.npcLineBounds[1][9]];
        for (int i = 0; i < GameCanvas.npcLineBounds[1][10] - GameCanvas.npcLineBounds[1][9]; 
          i++)
          game.dialogLines[i] = game.npcLines[1][GameCanvas.npcLineBounds[1][9] + i];
      }break;
    // The phase number is not the row index: phases 5 and 6 read rows 10 and 11, and phase 12
    // reads row 2.
    case 5:
      game.dialogLines = null;
      if (slot == 15) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[10][1] - GameCanvas.npcLineBounds[10][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[10][1] - GameCanvas.npcLineBounds[10][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[10][GameCanvas.npcLineBounds[10][0] + i];
      }
      else if ((slot >= 16) && (slot <= 17)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[10][2] - GameCanvas.npcLineBounds[10][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[10][2] - GameCanvas.npcLineBounds[10][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[10][GameCanvas.npcLineBounds[10][1] + i];
      }
      else if (slot >= 18) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[10][3] - GameCanvas.npcLineBounds[10][2]];
        for (int i = 0; i < GameCanvas.npcLineBounds[10][3] - GameCanvas.npcLineBounds[10][2]; 
          i++)
          game.dialogLines[i] = game.npcLines[10][GameCanvas.npcLineBounds[10][2] + i];
      }break;
    case 6:
      game.dialogLines = null;
      if (slot == 15) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[11][1] - GameCanvas.npcLineBounds[11][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[11][1] - GameCanvas.npcLineBounds[11][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[11][GameCanvas.npcLineBounds[11][0] + i];
      }
      else if ((slot >= 16) && (slot <= 17)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[11][2] - GameCanvas.npcLineBounds[11][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[11][2] - GameCanvas.npcLineBounds[11][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[11][GameCanvas.npcLineBounds[11][1] + i];
      }
      else if (slot >= 18) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[11][3] - GameCanvas.npcLineBounds[11][2]];
        for (int i = 0; i < GameCanvas.npcLineBounds[11][3] - GameCanvas.npcLineBounds[11][2]; 
          i++)
          game.dialogLines[i] = game.npcLines[11][GameCanvas.npcLineBounds[11][2] + i];
      }break;
    case 12:
      game.dialogLines = null;
      if ((slot >= 2) && (slot <= 5)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[2][1] - GameCanvas.npcLineBounds[2][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[2][1] - GameCanvas.npcLineBounds[2][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[2][GameCanvas.npcLineBounds[2][0] + i];
      }
      else if ((slot >= 6) && (slot <= 10)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[2][2] - GameCanvas.npcLineBounds[2][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[2][2] - GameCanvas.npcLineBounds[2][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[2][GameCanvas.npcLineBounds[2][1] + i];
      }
      else if ((slot >= 11) && (slot <= 15)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[2][3] - GameCanvas.npcLineBounds[2][2]];
        for (int i = 0; i < GameCanvas.npcLineBounds[2][3] - GameCanvas.npcLineBounds[2][2]; 
          i++)
          game.dialogLines[i] = game.npcLines[2][GameCanvas.npcLineBounds[2][2] + i];
      }
      else if ((slot >= 16) && (slot <= 18)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[2][4] - GameCanvas.npcLineBounds[2][3]];
        for (int i = 0; i < GameCanvas.npcLineBounds[2][4] - GameCanvas.npcLineBounds[2][3]; 
          i++)
          game.dialogLines[i] = game.npcLines[2][GameCanvas.npcLineBounds[2][3] + i];
      }
      else if (slot >= 19) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[2][5] - GameCanvas.npcLineBounds[2][4]];
        for (int i = 0; i < GameCanvas.npcLineBounds[2][5] - GameCanvas.npcLineBounds[2][4]; 
          i++)
          game.dialogLines[i] = game.npcLines[2][GameCanvas.npcLineBounds[2][4] + i];
      }break;
    case 13:
      game.dialogLines = null;
      if (slot >= 2) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[3][1] - GameCanvas.npcLineBounds[3][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[3][1] - GameCanvas.npcLineBounds[3][0]; i++)
          game.dialogLines[i] = game.npcLines[3][GameCanvas.npcLineBounds[3][0] + i];
      }
      break;
    case 14:
      game.dialogLines = null;
      if (slot == 2) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[4][1] - GameCanvas.npcLineBounds[4][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[4][1] - GameCanvas.npcLineBounds[4][0]; i++)
          game.dialogLines[i] = game.npcLines[4][GameCanvas.npcLineBounds[4][0] + i];
      }
      else if (slot == 3) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[4][2] - GameCanvas.npcLineBounds[4][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[4][2] - GameCanvas.npcLineBounds[4][1]; i++)
          game.dialogLines[i] = game.npcLines[4][GameCanvas.npcLineBounds[4][1] + i];
      }
      else if (slot == 4) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[4][3] - GameCanvas.npcLineBounds[4][2]];
        for (int i = 0; i < GameCanvas.npcLineBounds[4][3] - GameCanvas.npcLineBounds[4][2]; i++)
          game.dialogLines[i] = game.npcLines[4][GameCanvas.npcLineBounds[4][2] + i];
      }
      else if (slot >= 5) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[4][4] - GameCanvas.npcLineBounds[4][3]];
        for (int i = 0; i < GameCanvas.npcLineBounds[4][4] - GameCanvas.npcLineBounds[4][3]; i++)
          game.dialogLines[i] = game.npcLines[4][GameCanvas.npcLineBounds[4][3] + i];
      }break;
    case 15:
      game.dialogLines = null;
      if ((slot >= 2) && (slot <= 3)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[5][1] - GameCanvas.npcLineBounds[5][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[5][1] - GameCanvas.npcLineBounds[5][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[5][GameCanvas.npcLineBounds[5][0] + i];
      }
      else if (slot >= 4) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[5][2] - GameCanvas.npcLineBounds[5][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[5][2] - GameCanvas.npcLineBounds[5][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[5][GameCanvas.npcLineBounds[5][1] + i];
      }break;
    case 16:
      game.dialogLines = null;
      if (slot == 6) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[6][1] - GameCanvas.npcLineBounds[6][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[6][1] - GameCanvas.npcLineBounds[6][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[6][GameCanvas.npcLineBounds[6][0] + i];
      }
      else if (slot == 7) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[6][2] - GameCanvas.npcLineBounds[6][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[6][2] - GameCanvas.npcLineBounds[6][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[6][GameCanvas.npcLineBounds[6][1] + i];
      }
      else if (slot == 8) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[6][3] - GameCanvas.npcLineBounds[6][2]];
        for (int i = 0; i < GameCanvas.npcLineBounds[6][3] - GameCanvas.npcLineBounds[6][2]; 
          i++)
          game.dialogLines[i] = game.npcLines[6][GameCanvas.npcLineBounds[6][2] + i];
      }
      else if (slot >= 9) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[6][4] - GameCanvas.npcLineBounds[6][3]];
        for (int i = 0; i < GameCanvas.npcLineBounds[6][4] - GameCanvas.npcLineBounds[6][3]; 
          i++)
          game.dialogLines[i] = game.npcLines[6][GameCanvas.npcLineBounds[6][3] + i];
      }break;
    case 17:
      game.dialogLines = null;
      if (slot == 6) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[7][1] - GameCanvas.npcLineBounds[7][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[7][1] - GameCanvas.npcLineBounds[7][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[7][GameCanvas.npcLineBounds[7][0] + i];
      }
      else if (slot == 7) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[7][2] - GameCanvas.npcLineBounds[7][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[7][2] - GameCanvas.npcLineBounds[7][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[7][GameCanvas.npcLineBounds[7][1] + i];
      }
      else if (slot >= 8) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[7][3] - GameCanvas.npcLineBounds[7][2]];
        for (int i = 0; i < GameCanvas.npcLineBounds[7][3] - GameCanvas.npcLineBounds[7][2]; 
          i++)
          game.dialogLines[i] = game.npcLines[7][GameCanvas.npcLineBounds[7][2] + i];
      }break;
    case 18:
      game.dialogLines = null;
      if (slot == 10) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[8][1] - GameCanvas.npcLineBounds[8][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[8][1] - GameCanvas.npcLineBounds[8][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[8][GameCanvas.npcLineBounds[8][0] + i];
      }
      else if (slot == 11) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[8][2] - GameCanvas.npcLineBounds[8][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[8][2] - GameCanvas.npcLineBounds[8][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[8][GameCanvas.npcLineBounds[8][1] + i];
      }
      else if (slot == 12) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[8][3] - GameCanvas.npcLineBounds[8][2]];
        for (int i = 0; i < GameCanvas.npcLineBounds[8][3] - GameCanvas.npcLineBounds[8][2]; 
          i++)
          game.dialogLines[i] = game.npcLines[8][GameCanvas.npcLineBounds[8][2] + i];
      }
      else if (slot >= 13) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[8][4] - GameCanvas.npcLineBounds[8][3]];
        for (int i = 0; i < GameCanvas.npcLineBounds[8][4] - GameCanvas.npcLineBounds[8][3]; 
          i++)
          game.dialogLines[i] = game.npcLines[8][GameCanvas.npcLineBounds[8][3] + i];
      }break;
    case 19:
      game.dialogLines = null;
      if (slot == 10) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[9][1] - GameCanvas.npcLineBounds[9][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[9][1] - GameCanvas.npcLineBounds[9][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[9][GameCanvas.npcLineBounds[9][0] + i];
      }
      else if (slot == 11) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[9][2] - GameCanvas.npcLineBounds[9][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[9][2] - GameCanvas.npcLineBounds[9][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[9][GameCanvas.npcLineBounds[9][1] + i];
      }
      else if (slot >= 12) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[9][3] - GameCanvas.npcLineBounds[9][2]];
        for (int i = 0; i < GameCanvas.npcLineBounds[9][3] - GameCanvas.npcLineBounds[9][2]; 
          i++)
          game.dialogLines[i] = game.npcLines[9][GameCanvas.npcLineBounds[9][2] + i];
      }break;
    // Phases 20 and 21 read rows 12 and 13, and phase 22 reads row 14.
    case 20:
      game.dialogLines = null;
      if ((slot >= 15) && (slot <= 17)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[12][1] - GameCanvas.npcLineBounds[12][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[12][1] - GameCanvas.npcLineBounds[12][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[12][GameCanvas.npcLineBounds[12][0] + i];
      }
      else if (slot >= 18) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[12][2] - GameCanvas.npcLineBounds[12][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[12][2] - GameCanvas.npcLineBounds[12][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[12][GameCanvas.npcLineBounds[12][1] + i];
      }break;
    case 21:
      game.dialogLines = null;
      if ((slot >= 15) && (slot <= 17)) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[13][1] - GameCanvas.npcLineBounds[13][0]];
        for (int i = 0; i < GameCanvas.npcLineBounds[13][1] - GameCanvas.npcLineBounds[13][0]; 
          i++)
          game.dialogLines[i] = game.npcLines[13][GameCanvas.npcLineBounds[13][0] + i];
      }
      else if (slot >= 18) {
        game.dialogLines = new String[GameCanvas.npcLineBounds[13][2] - GameCanvas.npcLineBounds[13][1]];
        for (int i = 0; i < GameCanvas.npcLineBounds[13][2] - GameCanvas.npcLineBounds[13][1]; 
          i++)
          game.dialogLines[i] = game.npcLines[13][GameCanvas.npcLineBounds[13][1] + i];
      }break;
    case 22:
      game.dialogLines = null;
      // Phase 22 ignores slot and always copies the first range of row 14.
      game.dialogLines = new String[GameCanvas.npcLineBounds[14][1] - GameCanvas.npcLineBounds[14][0]];
      for (int i = 0; i < game.dialogLines.length; i++)
        game.dialogLines[i] = game.npcLines[14][GameCanvas.npcLineBounds[14][0] + i];
      break;
    }
  }
  /**
   * Applies one phase's step to the shared game. Most cases add one to game.storyStep only when their
   * guard holds. Where a guard flag is cleared, it is cleared before the storyStep change, so a second
   * call for the same phase adds nothing. Phase 13, and any value outside 0 to 24, does nothing.
   */
  private void advanceStory(byte phase)
  {
    switch (phase) {
    case 0:
      game.storyStep += 1;
      break;
    // Unlike phases 5, 9 and 14, this case has no guard. Every call clears talkingToElder, appends
    // another id 0 and adds to storyStep.
    case 1:
      game.talkingToElder = false;
      game.ownedIds.addElement(new Integer(0));
      game.storyStep += 1;
      break;
    case 2:
      if (game.talkingToHunter) {
        game.talkingToHunter = false;
        game.storyStep += 1;
      }
      break;
    // earthDragonBeaten is read but not cleared, so each call while it stays true appends another 10 and
    // adds more to storyStep. Phases 7, 11, 16 and 17 behave the same with their own flags.
    case 3:
      if (game.earthDragonBeaten) {
        game.learnedSkills.addElement(new Integer(10));
        game.storyStep += 1;
      }
      break;
    case 4:
      if (game.talkingToHunter) {
        game.talkingToHunter = false;
        game.storyStep += 1;
      }
      break;
    case 5:
      if (game.talkingToElder) {
        game.talkingToElder = false;
        game.ownedIds.addElement(new Integer(1));
        game.storyStep += 1;
       // Joins uiWords[4], nameWords[1] and nameWords[4] into one string and pairs it with
       // state 9. Phases 9, 14 and 18 follow the same pattern with other indexes.
       messageText = game.uiWords[4] + game.nameWords[1] + game.nameWords[4];

        state = 9;
      }
      break;
    case 6:
      if (game.talkingToGuide) {
        game.talkingToGuide = false;
        game.storyStep += 1;
      }
      break;
    case 7:
      if (game.fireDragonBeaten) {
        game.learnedSkills.addElement(new Integer(11));
        game.storyStep += 1;
      }
      break;
    case 8:
      if (game.talkingToGuide) {
        game.talkingToGuide = false;
        game.storyStep += 1;
      }
      break;
    case 9:
      if (game.talkingToElder) {
        game.talkingToElder = false;
        game.ownedIds.addElement(new Integer(2));
        game.storyStep += 1;
       messageText = game.uiWords[4] + game.nameWords[2] + game.nameWords[4];

        state = 9;
      }
      break;
    case 10:
      if (game.talkingToFisherman) {
        game.talkingToFisherman = false;
        game.storyStep += 1;
      }
      break;
    case 11:
      if (game.waterDragonBeaten) {
        game.learnedSkills.addElement(new Integer(12));
        game.storyStep += 1;
      }
      break;
    case 12:
      if (game.talkingToFisherman) {
        game.talkingToFisherman = false;
        game.storyStep += 1;
      }
      break;
    case 14:
      if (game.talkingToElder) {
        game.talkingToElder = false;
        game.ownedIds.addElement(new Integer(3));
        game.storyStep += 1;
       messageText = game.uiWords[4] + game.nameWords[3] + game.nameWords[4];

        state = 9;
      }
      break;
    // Only one flag is consumed per call. talkingToWhiteWing wins, and talkingToBlackWing is checked only when
    // talkingToWhiteWing is false.
    case 15:
      if (game.talkingToWhiteWing) {
        game.talkingToWhiteWing = false;
        game.storyStep += 1; } else {
        if (!game.talkingToBlackWing) break;
        game.talkingToBlackWing = false;
        game.storyStep += 1;
      }
      break;
    case 16:
      // blackWingBeaten takes priority and appends 15. whiteWingBeaten is checked only otherwise and
      // appends 14. Neither flag is cleared here. Ids 14 and 15 are what phase 18 later scans for.
      if (game.blackWingBeaten) {
        game.learnedSkills.addElement(new Integer(15));
        game.storyStep += 1; } else {
        if (!game.whiteWingBeaten) break;
        game.learnedSkills.addElement(new Integer(14));
        game.storyStep += 1;
      }
      break;
    case 17:
      if (game.windDragonBeaten) {
        game.learnedSkills.addElement(new Integer(13));
        game.storyStep += 1;
      }
      break;
    case 18:
      // Runs only when sceneIndex is 8 and phase 22 has set sceneActive. The scan stops at the first 14 or 15
      // found in learnedSkills, so whichever was added earlier decides whether 16 or 17 is appended.
      // The break leaves only the loop, so the element appended inside it is never scanned.
      if ((sceneIndex == 8) && (this.sceneActive)) {
        for (int idx = 0; idx < game.learnedSkills.size(); idx++) {
          if (((Integer)game.learnedSkills.elementAt(idx)).intValue() == 14) {
            game.learnedSkills.addElement(new Integer(16));
           messageText = game.uiWords[54] + game.nameWords[36] + game.nameWords[37];

            state = 9;
            break;
          }
          if (((Integer)game.learnedSkills.elementAt(idx)).intValue() == 15) {
            game.learnedSkills.addElement(new Integer(17));
           messageText = game.uiWords[54] + game.nameWords[34] + game.nameWords[37];

            state = 9;
            break;
          }
        }
        // storyStep rises and sceneActive is cleared even when learnedSkills holds neither 14 nor 15. This
        // means phase 18 pays out at most once each time sceneActive is set.
        game.storyStep += 1;
        this.sceneActive = false;
      }
      break;
    case 19:
      if (game.talkingToElder) {
        game.talkingToElder = false;
        game.storyStep += 1;
      }
      break;
    // Moves the origin from its initial 24, 264 to 240, 312 and sets levelId to 21. Phase 22 later
    // requires levelId to be 24.
    case 20:
      if (game.talkingToElder) {
        game.talkingToElder = false;
        game.storyStep += 1;
        this.playerX = 240;

        this.playerY = 312;
        game.facing = 0;
        this.scrollX = 136;
        this.scrollY = 125;
        this.levelId = 21;
        game.busy = true;
        game.state = GameCanvas.STATE_MENU;
        game.controlSound((byte)2, GameCanvas.SOUND_CLOSE);
        game.menuView.enterState(MenuScreen.STATE_LOADING, (short) 0);
      }
      break;
    case 21:
      if (game.talkingToElder) {
        game.talkingToElder = false;
        game.storyStep += 1;
      }
      break;
    case 22:
      // Both gates must match: sceneIndex must be 9 and levelId must be 24. Setting sceneActive here is what
      // allows phase 18 to run.
      if ((sceneIndex == 9) && (this.levelId == 24)) {
        game.storyStep += 1;
        this.sceneActive = true;
        this.levelId = 0;
        this.scrollX = 96;
        this.scrollY = 48;
        game.state = GameCanvas.STATE_MENU;
        game.controlSound((byte)2, GameCanvas.SOUND_CLOSE);
        game.menuView.enterState(MenuScreen.STATE_LOADING, (short) 0);
      }
      break;
    case 23:
      // Only sceneIndex 10 proceeds; any other value leaves storyStep, dialogLines and state unchanged.
      if (sceneIndex != 10) break;
      game.storyStep += 1;
      // Phase 22 ignores the slot, so 0 has no effect on which labels are copied.
      selectLines((short)22, (byte)0);
      state = 11;
      break;
    case 24:
      // This case has no guard and no storyStep change; reset() runs before game.state is cleared and
      // menu 4 opens.
      reset();
      game.state = GameCanvas.STATE_MENU;
      game.controlSound((byte)2, GameCanvas.SOUND_CLOSE);
      game.menuView.enterState(MenuScreen.STATE_MAIN_MENU, (short) 200);
      break;
    }
  }

    // Pays the cost of an action for the player (unit == -1) or for a unit and records its lasting effect.
    // Returns 1 when the action goes ahead, -1 when the cost cannot be paid, 0 for unknown actions.
    public int consumeCost(byte action, byte unit) {
        // Set when an entry for this action already exists; it is shared by every case because
        // each call takes only one branch.
        boolean repeat = false;
        if (unit == -1) {
            switch (action) {
                case 8:
                    // The cost is column 0 of row action - 8, so action 8 reads row 0; the player
                    // pays from mp and nothing is deducted when it is short.
                    if (game.mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                        game.mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];
                        return 1;
                    } else {
                        return -1;
                    }

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    if (game.mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                        game.mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];
                        return 1;
                    } else {
                        return -1;
                    }

                case 14:
                    if (game.mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                        game.mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];

                        if (game.playerEffects.size() != 0) {
                            for (int i = 0; i < game.playerEffects.size(); i++) {
                                // An action already listed is not added again, and the existing
                                // entry is left as it is; the cost is still paid.
                                if (((byte[]) game.playerEffects.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            // A player entry is a byte pair: the action and 2.
                            game.playerEffects.addElement(new byte[] {action, 2});
                        }
                        return 1;
                    } else {
                        return -1;
                    }

                case 15:
                    if (game.mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                        game.mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];

                        if (game.playerEffects.size() != 0) {
                            for (int i = 0; i < game.playerEffects.size(); i++) {
                                if (((byte[]) game.playerEffects.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            game.playerEffects.addElement(new byte[] {action, 2});
                        }
                        return 1;
                    } else {
                        return -1;
                    }

                case 16:
                    if (game.mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                        game.mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];

                        if (game.playerEffects.size() != 0) {
                            for (int i = 0; i < game.playerEffects.size(); i++) {
                                if (((byte[]) game.playerEffects.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            game.playerEffects.addElement(new byte[] {action, 2});
                        }
                        return 1;
                    } else {
                        return -1;
                    }

                case 17:
                    if (game.mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                        game.mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];

                        if (game.playerEffects.size() != 0) {
                            for (int i = 0; i < game.playerEffects.size(); i++) {
                                if (((byte[]) game.playerEffects.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            game.playerEffects.addElement(new byte[] {action, 2});
                        }
                        return 1;
                    } else {
                        return -1;
                    }

                default:
                    break;
            }
        } else {
            switch (action) {
                case 8:
                    // A unit pays from mp only while maxMp is above 0; otherwise the
                    // action goes ahead at no cost.
                    if (((UnitType) units.elementAt(unit)).maxMp > 0) {
                        if (((UnitType) units.elementAt(unit)).mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                            ((UnitType) units.elementAt(unit)).mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        return 1;
                    }

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    if (((UnitType) units.elementAt(unit)).maxMp > 0) {
                        if (((UnitType) units.elementAt(unit)).mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                            ((UnitType) units.elementAt(unit)).mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        return 1;
                    }

                case 14:
                    if (((UnitType) units.elementAt(unit)).maxMp > 0) {
                        if (((UnitType) units.elementAt(unit)).mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                            ((UnitType) units.elementAt(unit)).mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];

                            // Same rule as for the player: one entry per action, stored as a short
                            // pair of the action and 3.
                            if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                                for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                    if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                        repeat = true;
                                    }
                                }
                            }

                            if (!repeat) {
                                ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                            }
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        // With maxMp at 0 or below the effect is still recorded, only
                        // without payment.
                        if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                            for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                        }
                        return 1;
                    }

                case 15:
                    if (((UnitType) units.elementAt(unit)).maxMp > 0) {
                        if (((UnitType) units.elementAt(unit)).mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                            ((UnitType) units.elementAt(unit)).mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];

                            if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                                for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                    if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                        repeat = true;
                                    }
                                }
                            }

                            if (!repeat) {
                                ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                            }
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                            for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                        }
                        return 1;
                    }

                case 16:
                    if (((UnitType) units.elementAt(unit)).maxMp > 0) {
                        if (((UnitType) units.elementAt(unit)).mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                            ((UnitType) units.elementAt(unit)).mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];

                            if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                                for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                    if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                        repeat = true;
                                    }
                                }
                            }

                            if (!repeat) {
                                ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                            }
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                            for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                        }
                        return 1;
                    }

                case 17:
                    if (((UnitType) units.elementAt(unit)).maxMp > 0) {
                        if (((UnitType) units.elementAt(unit)).mp >= SPELL_STATS[action - FIRST_SPELL_ID][0]) {
                            ((UnitType) units.elementAt(unit)).mp -= SPELL_STATS[action - FIRST_SPELL_ID][0];

                            if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                                for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                    if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                        repeat = true;
                                    }
                                }
                            }

                            if (!repeat) {
                                ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                            }
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                            for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                        }
                        return 1;
                    }

                // Actions 18 to 22 cost a unit nothing and only record an effect; for the player
                // they fall to the end and return 0.
                case 18:
                    if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                        for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                            if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                repeat = true;
                            }
                        }
                    }

                    if (!repeat) {
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                    }
                    return 1;

                case 19:
                    if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                        for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                            if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                repeat = true;
                            }
                        }
                    }

                    if (!repeat) {
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 1});
                    }
                    return 1;

                case 20:
                    if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                        for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                            if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                repeat = true;
                            }
                        }
                    }

                    if (!repeat) {
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                    }
                    return 1;

                case 21:
                    if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                        for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                            if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                repeat = true;
                            }
                        }
                    }

                    if (!repeat) {
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                    }
                    return 1;

                case 22:
                    if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                        for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                            if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                repeat = true;
                            }
                        }
                    }

                    if (!repeat) {
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 3});
                    }
                    return 1;

                default:
                    break;
            }
        }
        // Reached only for actions without a case above: below 8, above 17 for the player, or
        // above 22 for a unit.
        return 0;
    }

    // Applies an action's effect; for a unit's attack (actions 9-13) returns the damage it deals.
    public int applyEffect(byte action, byte unit, byte unitX) {
        // Only unit attacks (9-13) set quantity; every other action returns 0.
        int quantity = 0;

        if (unit == -1) {

            switch (action) {
                case 8:
                    // The player's heal adds intelligence and is capped at maxHp, so hp never
                    // goes above maxHp here.
                    game.hp += game.intelligence;
                    game.hp = Math.min(game.hp, game.maxHp);
                    break;

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    if (((UnitType) units.elementAt(unitX)).magicAttack - game.magicDefense < 0) {
                        game.hp--;
                    } else {
                        // The damage is a base from column 1 of row action - 8, raised by the
                        // percent gap between the attacker's magicAttack and magicDefense; with base 20
                        // and a gap of 50 this takes 20 + 20 * 50 / 100 = 30. A negative gap
                        // always costs exactly 1.
                        game.hp -= SPELL_STATS[action - FIRST_SPELL_ID][1] + SPELL_STATS[action - FIRST_SPELL_ID][1] * (((UnitType) units.elementAt(unitX)).magicAttack - game.magicDefense) / 100;
                    }
                    // hp is clamped at 0 so the game-over check in describeEffect sees 0
                    // rather than a negative value.
                    game.hp = Math.max(game.hp, 0);
                    break;

                case 14:
                    // Percent changes use integer division, so small values do not move: 9 * 10 /
                    // 100 is 0 and defensePower stays 9, while 25 becomes 27.
                    game.defensePower += game.defensePower * 10 / 100;

                    break;

                case 15:
                    game.magicDefense += game.magicDefense * 10 / 100;

                    break;

                case 16:
                    game.attackPower += game.attackPower * 10 / 100;

                    break;

                case 17:
                    game.magicAttack += game.magicAttack * 10 / 100;

                    break;

                case 18:
                    // A 10% rise followed by a 10% cut does not restore the value: 100 becomes
                    // 110, then 99.
                    game.attackPower -= game.attackPower * 10 / 100;

                    break;

                // Actions 19, 20 and 21 have no branch here and change nothing when applied.
                case 22:
                    game.accuracy -= game.accuracy * 20 / 100;

                    break;

                default:
                    break;
            }
        } else {
            switch (action) {
                // Healing adds typeId * 3 to hp and caps the result at maxHp; the
                // same typeId * 3 is what describeEffect shows.
                case 8:
                    ((UnitType) units.elementAt(unitX)).hp += ((UnitType) units.elementAt(unitX)).typeId * 3;
                    ((UnitType) units.elementAt(unitX)).hp = (short) Math.min(((UnitType) units.elementAt(unitX)).hp, ((UnitType) units.elementAt(unitX)).maxHp);

                    break;

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    // Unit attacks use the same shape against magicDefense, for example base 20 with
                    // magicAttack 30 above magicDefense gives 20 + 6 = 26. When magicAttack is below
                    // magicDefense the damage is 1, never 0 or negative.
                    quantity = (game.magicAttack - ((UnitType) units.elementAt(unitX)).magicDefense < 0)
                        ? 1
                        : SPELL_STATS[action - FIRST_SPELL_ID][1] + SPELL_STATS[action - FIRST_SPELL_ID][1] * (game.magicAttack - ((UnitType) units.elementAt(unitX)).magicDefense) / 100;

                    break;

                case 14:
                    ((UnitType) units.elementAt(unitX)).defensePower += ((UnitType) units.elementAt(unitX)).defensePower * 10 / 100;

                    break;

                case 15:
                    ((UnitType) units.elementAt(unitX)).magicDefense += ((UnitType) units.elementAt(unitX)).magicDefense * 10 / 100;

                    break;

                case 16:
                    ((UnitType) units.elementAt(unitX)).attackPower += ((UnitType) units.elementAt(unitX)).attackPower * 10 / 100;

                    break;

                case 17:
                    ((UnitType) units.elementAt(unitX)).magicAttack += ((UnitType) units.elementAt(unitX)).magicAttack * 10 / 100;

                    break;

                case 18:
                    ((UnitType) units.elementAt(unitX)).attackPower -= ((UnitType) units.elementAt(unitX)).attackPower * 10 / 100;

                    break;

                case 22:
                    ((UnitType) units.elementAt(unitX)).accuracy -= ((UnitType) units.elementAt(unitX)).accuracy * 20 / 100;

                    break;

                default:
                    break;
            }
        }
        return quantity;
    }

    // Builds the text shown for an action and sets up where and how it is displayed.
    public String describeEffect(byte action, byte unit, int chance) {
        String description = null;

        // Actions without a case leave description null, though position and state are still set
        // below.
        switch (action) {
            case 8:
                if (unit == -1) {
                    description = "+" + game.intelligence;
                } else {
                    description = "+" + ((UnitType) units.elementAt(unit)).typeId * 3;
                }
                break;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                if (unit == -1) {
                    if (((UnitType) units.elementAt(currentUnit - 1)).magicAttack - game.magicDefense < 0) {
                        description = "-1";
                    } else {
                        // This preview repeats the damage formula from applyEffect's player
                        // branch, with currentUnit - 1 as the attacker, so currentUnit must be at
                        // least 1 here; change both places together or the shown number will
                        // differ from what is dealt.
                        description = "-" + (SPELL_STATS[action - FIRST_SPELL_ID][1] + SPELL_STATS[action - FIRST_SPELL_ID][1] * (((UnitType) units.elementAt(currentUnit - 1)).magicAttack - game.magicDefense) / 100);
                    }
                } else {
                    if (game.magicAttack - ((UnitType) units.elementAt(unit)).magicDefense < 0) {
                        description = "-1";
                    } else {
                        // This repeats the unit-attack formula from applyEffect, including the
                        // floor of 1 when magicAttack is below magicDefense, so the two must change
                        // together.
                        description = "-" + (SPELL_STATS[action - FIRST_SPELL_ID][1] + SPELL_STATS[action - FIRST_SPELL_ID][1] * (game.magicAttack - ((UnitType) units.elementAt(unit)).magicDefense) / 100);
                    }
                }
                break;

            case 14:
                description = game.uiWords[16] + "+" + SPELL_STATS[action - FIRST_SPELL_ID][1] + "%";

                break;

            case 15:
                description = game.uiWords[18] + "+" + SPELL_STATS[action - FIRST_SPELL_ID][1] + "%";
                break;

            case 16:
                description = game.uiWords[15] + "+" + SPELL_STATS[action - FIRST_SPELL_ID][1] + "%";
                break;

            case 17:
                description = game.uiWords[17] + "+" + SPELL_STATS[action - FIRST_SPELL_ID][1] + "%";
                break;

            case 18:
                description = game.uiWords[37] + "，" + game.uiWords[43] + game.uiWords[15] + SPELL_STATS[action - FIRST_SPELL_ID][1] + "%" + "，" + game.uiWords[50] + SPELL_STATS[action - FIRST_SPELL_ID][2] + game.uiWords[51];
                break;

            case 19:
                description = game.uiWords[44] + "，" + game.uiWords[45] + game.uiWords[48] + "，" + game.uiWords[50] + SPELL_STATS[action - FIRST_SPELL_ID][2] + game.uiWords[51];
                break;

            case 20:
                description = game.uiWords[38] + "，" + game.uiWords[46] + game.uiWords[51] + game.uiWords[47] + game.uiWords[7] + SPELL_STATS[action - FIRST_SPELL_ID][1] + "%" + "，" + game.uiWords[50] + SPELL_STATS[action - FIRST_SPELL_ID][2] + game.uiWords[51];
                break;

            case 21:
                description = game.uiWords[39] + "，" + game.uiWords[45] + game.uiWords[49] + game.nameWords[34] + "，" + game.uiWords[50] + SPELL_STATS[action - FIRST_SPELL_ID][2] + game.uiWords[51];
                break;

            case 22:
                description = game.uiWords[40] + "，" + game.uiWords[43] + game.uiWords[19] + SPELL_STATS[action - FIRST_SPELL_ID][1] + "%" + "，" + game.uiWords[50] + SPELL_STATS[action - FIRST_SPELL_ID][2] + game.uiWords[51];
                break;

            default:
                break;
        }
        if (unit == -1) {
            actionTimer = 0;
            // The previous state2 is saved into stateBeforeMessage before it is overwritten with 4; swapping
            // these two lines would lose the state to return to.
            stateBeforeMessage = state2;
            state2 = 4;
            // Player attacks, heal and the 14-17 boosts all put the text at the fixed point 156,
            // 109 with boxedMessage off; other actions are centred with boxedMessage on.
            if (action >= 9 && action <= 13) {
                textX = 156;
                textY = 109;
                boxedMessage = false;
            } else if (action >= 14 && action <= 17 || action == 8) {
                textX = 156;
                textY = 109;
                boxedMessage = false;
            } else {
                textX = centerX;
                textY = 109;
                boxedMessage = true;
            }

            // The player has run out of health: switch to the game-over screen.
            if (game.hp <= 0) {
                animFrame = 0;
                state2 = 13;
                gameOver = true;
                // Any failure to load either image is swallowed, so one or both images can still
                // be null once gameOver is true.
                try {
                    gameOverImage = Image.createImage("/gameover.png");
                    topBackImage = Image.createImage("/topback.png");
                } catch (Exception ex8) {
                }

                // Returns null on game over, so callers must handle a null description; the text
                // position and state set above are then replaced by game-over state 13.
                return null;
            }
        } else {
            // The text is centred horizontally over activeUnit, the acting unit, not over the
            // target unit passed in.
            int cx = ((UnitType) units.elementAt(activeUnit)).posX + ((UnitType) units.elementAt(activeUnit)).width / 2;
            int cy = ((UnitType) units.elementAt(activeUnit)).posY;

            // Only when damageUnit returns false is the effect text shown at the acting unit; when
            // it returns true, automatic battle is stopped and the text becomes the player name.
            if (!damageUnit(unit, chance)) {
                // Actions below 18 float at the acting unit; actions 18 and up use the centred,
                // boxed text.
                if (action < 18) {
                    textX = cx;
                    textY = cy;
                    boxedMessage = false;
                } else {
                    textX = centerX;
                    textY = 109;
                    boxedMessage = true;
                }
                actionTimer = 0;
                stateBeforeMessage = state2;
                state2 = 4;
            } else {
                // Automatic battle is switched off and its count reset whenever damageUnit returns
                // true.
                if (autoBattle) {
                    autoBattle = false;
                    autoBattleCount = 0;
                }

                description = game.battleMessage;

                textX = centerX;
                textY = 109;
                boxedMessage = true;
            }
        }

        return description;
    }

    // Each status entry is {effect code, remaining turns}; expired entries undo their stat change.
    public void tickEffects() {
        if (game.playerEffects.size() == 0) {
            return;
        }
        int size = game.playerEffects.size();
        int i = 0;
        // Entries are removed in place. On expiry, size shrinks and i stays put, so the next
        // entry, now shifted into slot i, is visited next. i advances only when an entry survives.
        // Every code in the list must be one of 14 to 22, since any other code leaves i unchanged.
        while (i < size) {
            switch (((byte[]) game.playerEffects.elementAt(i))[0]) {
                case 18:
                    byte[] b17 = (byte[]) game.playerEffects.elementAt(i);
                    // The count drops before the test. An entry added with 2 is active for two
                    // ticks and is removed on the third, when it reaches -1. An entry added with 1
                    // is active for one tick.
                    b17[1] = (byte) (b17[1] - 1);
                    if (((byte[]) game.playerEffects.elementAt(i))[1] < 0) {
                        // Reverses a 10% cut: 90 + 90*10/90 = 100. With integer division the round
                        // trip is exact only for some values.
                        game.attackPower += (game.attackPower * 10) / 90;
                        game.playerEffects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 19:
                    byte[] b18 = (byte[]) game.playerEffects.elementAt(i);
                    b18[1] = (byte) (b18[1] - 1);
                    // Code 19 holds canAct false on every tick the entry survives and restores it
                    // on expiry.
                    if (((byte[]) game.playerEffects.elementAt(i))[1] < 0) {
                        canAct = true;
                        game.playerEffects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        canAct = false;
                        i++;
                    }
                    break;
                case 20:
                    byte[] b19 = (byte[]) game.playerEffects.elementAt(i);
                    b19[1] = (byte) (b19[1] - 1);
                    if (((byte[]) game.playerEffects.elementAt(i))[1] < 0) {
                        game.playerEffects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        // While code 20 is active, each tick takes 5% of hp and appends the
                        // loss after a full-width comma. For example, 200 loses 10 and becomes
                        // 190. Below 20 the integer share is 0, so nothing is lost.
                        game.battleMessage = game.battleMessage + "，" + game.uiWords[38] + "-" + ((game.hp * 5) / 100);
                        game.hp -= (game.hp * 5) / 100;
                        i++;
                    }
                    break;
                case 21:
                    byte[] b20 = (byte[]) game.playerEffects.elementAt(i);
                    b20[1] = (byte) (b20[1] - 1);
                    // Code 21 holds canCastSpells false the same way and restores it on expiry.
                    if (((byte[]) game.playerEffects.elementAt(i))[1] < 0) {
                        canCastSpells = true;
                        game.playerEffects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        canCastSpells = false;
                        i++;
                    }
                    break;
                case 22:
                    byte[] b21 = (byte[]) game.playerEffects.elementAt(i);
                    b21[1] = (byte) (b21[1] - 1);
                    if (((byte[]) game.playerEffects.elementAt(i))[1] < 0) {
                        // Reverses a 20% cut: 80 + 80*20/80 = 100.
                        game.accuracy += (game.accuracy * 20) / 80;
                        game.playerEffects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 16:
                    byte[] b22 = (byte[]) game.playerEffects.elementAt(i);
                    b22[1] = (byte) (b22[1] - 1);
                    if (((byte[]) game.playerEffects.elementAt(i))[1] < 0) {
                        // Reverses a 10% raise: 110 - 110*10/110 = 100. Codes 15, 17 and 14 below
                        // apply the same step to their own fields.
                        game.attackPower -= (game.attackPower * 10) / 110;
                        game.playerEffects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 15:
                    byte[] b23 = (byte[]) game.playerEffects.elementAt(i);
                    b23[1] = (byte) (b23[1] - 1);
                    if (((byte[]) game.playerEffects.elementAt(i))[1] < 0) {
                        game.magicDefense -= (game.magicDefense * 10) / 110;
                        game.playerEffects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 17:
                    byte[] b24 = (byte[]) game.playerEffects.elementAt(i);
                    b24[1] = (byte) (b24[1] - 1);
                    if (((byte[]) game.playerEffects.elementAt(i))[1] < 0) {
                        game.magicAttack -= (game.magicAttack * 10) / 110;
                        game.playerEffects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 14:
                    byte[] b25 = (byte[]) game.playerEffects.elementAt(i);
                    b25[1] = (byte) (b25[1] - 1);
                    if (((byte[]) game.playerEffects.elementAt(i))[1] < 0) {
                        game.defensePower -= (game.defensePower * 10) / 110;
                        game.playerEffects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
            }
        }
        // This is checked after every entry has ticked, so a code 20 drain on this tick can end
        // the game. Image load failures are ignored, and gameOver and state2 13 are still set.
        if (game.hp <= 0) {
            animFrame = 0;
            state2 = 13;
            gameOver = true;
            try {
                gameOverImage = Image.createImage("/gameover.png");
                topBackImage = Image.createImage("/topback.png");
            } catch (Exception e) {
            }
        }
    }

    // Adds the effect with its turn count unless it is already active.
    public void addStatusEffect(byte itemEffect) {
        int i = 0;
        // Only codes 18 to 22 are added, and any other code is ignored. An effect already in the
        // list is neither stacked nor refreshed, so its remaining turns stay as they are. Code 19
        // gets one turn and the rest get two.
        switch (itemEffect) {
            case 18:
                if (game.playerEffects.size() != 0) {
                    for (int i1 = 0; i1 < game.playerEffects.size(); i1++) {
                        if (((byte[]) game.playerEffects.elementAt(i1))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.playerEffects.addElement(new byte[]{itemEffect, 2});
                    return;
                }
                return;
            case 19:
                if (game.playerEffects.size() != 0) {
                    for (int i2 = 0; i2 < game.playerEffects.size(); i2++) {
                        if (((byte[]) game.playerEffects.elementAt(i2))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.playerEffects.addElement(new byte[]{itemEffect, 1});
                    return;
                }
                return;
            case 20:
                if (game.playerEffects.size() != 0) {
                    for (int i3 = 0; i3 < game.playerEffects.size(); i3++) {
                        if (((byte[]) game.playerEffects.elementAt(i3))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.playerEffects.addElement(new byte[]{itemEffect, 2});
                    return;
                }
                return;
            case 21:
                if (game.playerEffects.size() != 0) {
                    for (int i4 = 0; i4 < game.playerEffects.size(); i4++) {
                        if (((byte[]) game.playerEffects.elementAt(i4))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.playerEffects.addElement(new byte[]{itemEffect, 2});
                    return;
                }
                return;
            case 22:
                if (game.playerEffects.size() != 0) {
                    for (int i5 = 0; i5 < game.playerEffects.size(); i5++) {
                        if (((byte[]) game.playerEffects.elementAt(i5))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.playerEffects.addElement(new byte[]{itemEffect, 2});
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Ticks the short[]{code, turns} entries of units[index]. It uses the same countdown and
     * in-place removal as tickEffects, but against the unit's own fields. index must be valid in
     * units.
     */
    public void tickMemberEffects(byte index) {
        if (((UnitType) units.elementAt(index)).effects.size() == 0) {
            return;
        }
        int size = ((UnitType) units.elementAt(index)).effects.size();
        int i = 0;
        while (i < size) {
            switch (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[0]) {
                case 18:
                    short[] sArr;
                    sArr = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr[1] = (short) (sArr[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).attackPower += (((UnitType) units.elementAt(index)).attackPower * 10) / 90;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    }
                    i++;
                    break;
                case 19:
                    sArr = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr[1] = (short) (sArr[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).active = true;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        ((UnitType) units.elementAt(index)).active = false;
                        i++;
                    }
                    break;
                case 20:
                    short[] sArr3 = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr3[1] = (short) (sArr3[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        // The loss text is skipped while stateBeforeMessage is 11, but the 5% hp drain
                        // still applies.
                        if (stateBeforeMessage != 11) {
                            game.battleMessage = game.battleMessage + "，" + game.uiWords[38] + "-" + ((((UnitType) units.elementAt(index)).hp * 5) / 100);
                        }
                        ((UnitType) units.elementAt(index)).hp -= (((UnitType) units.elementAt(index)).hp * 5) / 100;
                        i++;
                    }
                    break;
                case 21:
                    short[] sArr4 = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr4[1] = (short) (sArr4[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).canCast = true;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        ((UnitType) units.elementAt(index)).canCast = false;
                        i++;
                    }
                    break;
                case 22:
                    short[] sArr5 = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr5[1] = (short) (sArr5[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).accuracy += (((UnitType) units.elementAt(index)).accuracy * 20) / 80;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    }
                    i++;
                    break;
                case 16:
                    sArr = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr[1] = (short) (sArr[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).attackPower -= (((UnitType) units.elementAt(index)).attackPower * 10) / 110;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    }
                    i++;
                    break;
                case 15:
                    sArr = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr[1] = (short) (sArr[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).magicDefense -= (((UnitType) units.elementAt(index)).magicDefense * 10) / 110;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    }
                    i++;
                    break;
                case 17:
                    sArr = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr[1] = (short) (sArr[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).magicAttack -= (((UnitType) units.elementAt(index)).magicAttack * 10) / 110;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 14:
                    sArr = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr[1] = (short) (sArr[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).defensePower -= (((UnitType) units.elementAt(index)).defensePower * 10) / 110;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
            }
        }
        // A unit whose hp is zero or below is removed, which shifts later units down one
        // index. A caller walking units by index must allow for this. A unit with no effects
        // returned early above and is not checked.
        if (((UnitType) units.elementAt(index)).hp <= 0) {
            units.removeElementAt(index);
        }
    }

    /**
     * Applies an item code. Codes 5 to 7 and 8 to 10 read POTION_STATS rows 0 to 2 and 3 to 5, and
     * other unlisted codes do nothing.
     */
    private void useItem(short itemEffect) {
        int i;
        switch (itemEffect) {
            case 5:
            case 6:
            case 7:
                // Adds 15, 50 or 100 to hp, capped at maxHp.
                game.hp += POTION_STATS[itemEffect - 5][0];
                game.hp = Math.min(game.hp, game.maxHp);
                state2 = 15;
                break;
            case 8:
            case 9:
            case 10:
                // Adds 15, 50 or 100 to mp, capped at maxMp.
                game.mp += POTION_STATS[itemEffect - 5][0];
                game.mp = Math.min(game.mp, game.maxMp);
                state2 = 15;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // Codes 12 to 15 set bank to 10 to 13, and codes 21 to 25 below set it to 18 to
                // 22. Both switch state2 to 1.
                playerSpell = (byte) (itemEffect - 2);
                state2 = 1;
                currentUnit = 0;
                break;
            case 17:
                // Removes only the first code 18 entry and restores attackPower by one ninth, the same
                // inverse as its expiry: 90 becomes 100. Breaking right after the removal keeps
                // the loop off shifted indexes.
                for (i = 0; i < game.playerEffects.size(); i++) {
                    if (((byte[]) game.playerEffects.elementAt(i))[0] == 18) {
                        game.playerEffects.removeElementAt(i);
                        game.attackPower += game.attackPower / 9;
                        break;
                    }
                }
                state2 = 15;
                break;
            case 18:
                for (i = 0; i < game.playerEffects.size(); i++) {
                    // Code 20 leaves no stored stat change to undo, since its drain is applied per
                    // tick.
                    if (((byte[]) game.playerEffects.elementAt(i))[0] == 20) {
                        game.playerEffects.removeElementAt(i);
                        break;
                    }
                }
                state2 = 15;
                break;
            case 19:
                for (i = 0; i < game.playerEffects.size(); i++) {
                    if (((byte[]) game.playerEffects.elementAt(i))[0] == 21) {
                        game.playerEffects.removeElementAt(i);
                        canCastSpells = true;
                        break;
                    }
                }
                state2 = 15;
                break;
            case 20:
                for (i = 0; i < game.playerEffects.size(); i++) {
                    if (((byte[]) game.playerEffects.elementAt(i))[0] == 22) {
                        game.playerEffects.removeElementAt(i);
                        // Adding a quarter reverses the 20% cut of code 22: 80 becomes 100.
                        game.accuracy += game.accuracy / 4;
                        break;
                    }
                }
                state2 = 15;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                state2 = 1;
                playerSpell = (byte) (itemEffect - 3);
                break;
            default:
                break;
        }
    }

    /**
     * Drains the list from the front, applying a one-step undo per stat code. x - x/11 and x + x/9
     * act as the expiry inverses, e.g. 110 to 100 and 90 to 100. Code 20 and unlisted codes are
     * removed with no change.
     */
    public void clearEffects() {
        while (game.playerEffects.size() != 0) {
            switch (((byte[]) game.playerEffects.elementAt(0))[0]) {
                case 14:
                    game.defensePower -= game.defensePower / 11;
                    break;
                case 15:
                    game.magicDefense -= game.magicDefense / 11;
                    break;
                case 16:
                    game.attackPower -= game.attackPower / 11;
                    break;
                case 17:
                    game.magicAttack -= game.magicAttack / 11;
                    break;
                case 18:
                    game.attackPower += game.attackPower / 9;
                    break;
                case 19:
                    canAct = true;
                    break;
                case 21:
                    canCastSpells = true;
                    break;
                case 22:
                    game.accuracy += game.accuracy / 4;
                    break;
                default:
                    break;
            }
            game.playerEffects.removeElementAt(0);
        }
    }

    /**
     * Builds the description text for an effect code. It returns null for codes not listed, such
     * as 4, 11, 16 and anything above 25, so callers must handle null.
     */
    private String describeItem(byte effectType) {
        switch (effectType) {
            case 0:
            case 1:
            case 2:
            case 3:
                return game.uiWords[29] + game.nameWords[effectType];
            case 5:
            case 6:
            case 7:
                return game.uiWords[26] + game.uiWords[7] + "：" + POTION_STATS[effectType - 5][0];
            case 8:
            case 9:
            case 10:
                return game.uiWords[26] + game.uiWords[8] + "：" + POTION_STATS[effectType - 5][0];
            case 12:
            case 13:
            case 14:
            case 15:
                // Codes 12 to 15 read nameWords 29 to 32.
                return game.uiWords[49] + game.nameWords[34] + "：" + game.nameWords[effectType + 17];
            case 17:
            case 18:
            case 19:
            case 20:
                // Codes 17 to 20 read uiWords 37 to 40.
                return game.uiWords[36] + game.uiWords[effectType + 20] + game.uiWords[41] + game.uiWords[26];
            case 21:
                return game.uiWords[42] + game.uiWords[37] + "，" + game.uiWords[15] + game.uiWords[43] + itemDetails[effectType - 17][0] + "%" + "，" + game.uiWords[50] + itemDetails[effectType - 17][1] + game.uiWords[51];
            case 22:
                return game.uiWords[42] + game.uiWords[44] + "，" + game.uiWords[45] + game.uiWords[48] + "，" + game.uiWords[50] + itemDetails[effectType - 17][1] + game.uiWords[51];
            case 23:
                return game.uiWords[42] + game.uiWords[38] + "，" + game.uiWords[46] + game.uiWords[51] + game.uiWords[47] + game.uiWords[7] + itemDetails[effectType - 17][0] + "%" + "，" + game.uiWords[50] + itemDetails[effectType - 17][1] + game.uiWords[51];
            case 24:
                return game.uiWords[42] + game.uiWords[39] + "，" + game.uiWords[45] + game.uiWords[49] + game.nameWords[34] + "，" + game.uiWords[50] + itemDetails[effectType - 17][1] + game.uiWords[51];
            case 25:
                return game.uiWords[42] + game.uiWords[40] + "，" + game.uiWords[43] + game.uiWords[19] + itemDetails[effectType - 17][0] + "%" + "，" + game.uiWords[50] + itemDetails[effectType - 17][1] + game.uiWords[51];
            default:
                break;
        }
        return null;
    }

    /**
     * Fires only for the listed (magicKind, magicId) pairs. Each pair is tied to a fixed 24x24
     * area tested against the 20x24 player box at playerX, playerY. Pair (24, 22) succeeds
     * regardless of position. On success, state becomes 15 and sceneActive is set, and only pair (5, 3)
     * also sets autoBattle. Any other pair returns false and changes nothing.
     */
    public boolean checkStoryTrigger(byte magicKind, byte magicId) {
        if (magicKind == 5 && magicId == 3) {
            if (rectsOverlap(48, 184, 24, 24, playerX, playerY, 20, 24)) {
                state = 15;
                sceneActive = true;
                autoBattle = true;
                return true;
            }
        } else if (magicKind == 10 && magicId == 7) {
            if (rectsOverlap(8, 96, 24, 24, playerX, playerY, 20, 24)) {
                state = 15;
                sceneActive = true;
                return true;
            }
        } else if (magicKind == 15 && magicId == 11) {
            if (rectsOverlap(24, 8, 24, 24, playerX, playerY, 20, 24)) {
                state = 15;
                sceneActive = true;
                return true;
            }
        } else if (magicKind == 20 && magicId == 17) {
            if (rectsOverlap(120, 234, 24, 24, playerX, playerY, 20, 24)) {
                state = 15;
                sceneActive = true;
                return true;
            }
        } else if (magicKind == 0 && magicId == 13) {
            if (rectsOverlap(72, 336, 24, 24, playerX, playerY, 20, 24)) {
                state = 15;
                sceneActive = true;
                return true;
            }
        } else if (magicKind == 18 && magicId == 18) {
            if (rectsOverlap(192, 24, 24, 24, playerX, playerY, 20, 24)) {
                state = 15;
                sceneActive = true;
                return true;
            }
        } else if (magicKind == 24 && magicId == 22) {
            state = 15;
            sceneActive = true;
            return true;
        }
        return false;
    }

    /**
     * Both references are cleared first. If a later step throws, spellImage stays null and
     * spellSheet keeps whatever was built so far. Exceptions are swallowed.
     */
    public void loadSpellEffect(byte spellId) {
        try {
            spellImage = null;
            spellSheet = null;
            spellSheet = new SpriteSheet(game);
            switch (spellId) {
                case 8:
                case 14:
                case 15:
                case 16:
                case 17:
                    spellImage = Image.createImage("/heal.png");
                    break;
                case 9:
                    spellImage = Image.createImage("/missile.png");
                    break;
                case 10:
                    spellImage = Image.createImage("/land.png");
                    break;
                case 11:
                    spellImage = Image.createImage("/fire.png");
                    break;
                case 12:
                    spellImage = Image.createImage("/ice.png");
                    break;
                case 13:
                    spellImage = Image.createImage("/wind.png");
                    break;
                default:
                    break;
            }
            // Ids 14 to 17 share the heal image and magic.bin entry 0. Ids 8 to 13 map to entries
            // 0 to 5, and ids above 17 load no entry.
            if (spellId < 14 || spellId > 17) {
                if (spellId <= 13) {
                    spellSheet.load(new DataInputStream(getClass().getResourceAsStream("/magic.bin")), (byte) (spellId - 8), false);
                }
            } else {
                spellSheet.load(new DataInputStream(getClass().getResourceAsStream("/magic.bin")), (byte) 0, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only spell type 9 in modes 1 to 3 starts at frame 1, and mode 3 also moves the origin 45
     * pixels left. restartSpellAnim is passed true only on the first call after it was last set, then
     * cleared. The return value is whatever advanceFrame reports for selection.
     */
    public boolean playSpellEffect(byte spellType, byte targetMode, int originX, int originY, int offsetX, int offsetY) {
        int firstFrame = 0;
        if (targetMode == 0 || (targetMode >= 4 && targetMode <= 9)) {
            firstFrame = 0;
        } else if (targetMode == 1 || targetMode == 2 || targetMode == 3) {
            if (spellType == 9) {
                firstFrame = 1;
                if (targetMode == 3) {
                    originX -= 45;
                }
            } else if (spellType == 10) {
                firstFrame = 0;
            }
        }
        spellSheet.selectAnimation(firstFrame, restartSpellAnim, spellAnimState, false);
        restartSpellAnim = false;
        spellSheet.draw(game.screenGraphics, spellImage, originX, originY, offsetX, offsetY, spellAnimState[0], 20);
        return spellSheet.advanceFrame(spellAnimState);
    }

    // 方块从无逐渐长大覆盖屏幕，全部覆盖后返回 true
    public boolean dissolve(Graphics g, int ww, int color) {
        // The first call sizes the grid. The +1 adds a row and a column for the part of the screen
        // left over by the division. For example, a 240-wide screen with ww 8 gives 31 columns.
        if (this.fadeCells == null) {
            this.fadeCellSize = ww;
            this.fadeColumns = GameCanvas.screenWidth / this.fadeCellSize + 1;
            this.fadeRows = GameCanvas.screenHeight / this.fadeCellSize + 1;
            this.fadeCells = new byte[this.fadeRows][this.fadeColumns];
            for (int y = 0; y < this.fadeRows; ++y) {
                for (int x = 0; x < this.fadeColumns; ++x) {
                    this.fadeCells[y][x] = 0;
                }
            }
        }
        // All cells grow in step, one pixel per call. Every square has the same size at any
        // moment.
        for (int x = this.fadeColumns - 1; x >= 0; --x) {
            for (int y = 0; y < this.fadeRows; ++y) {
                if (this.fadeCells[y][x] >= 0) {
                    ++this.fadeCells[y][x];
                }
            }
        }
        for (int x = 0; x < this.fadeColumns; ++x) {
            for (int y = 0; y < this.fadeRows; ++y) {
                // Squares are drawn only up to ww. The call that takes them past ww draws nothing
                // and ends the effect.
                if (this.fadeCells[y][x] <= this.fadeCellSize) {
                    g.setColor(color);
                    g.fillRect(x * this.fadeCellSize, y * this.fadeCellSize,
                        this.fadeCells[y][x],
                        this.fadeCells[y][x]);
                }
            }
        }
        // Checking one cell is enough because all cells are equal. With ww 8 this returns true on
        // the ninth call.
        if (this.fadeCells[0][0] > this.fadeCellSize) {
            this.fadeCells = null;
            return true;
        }
        return false;
    }

    // 方块从右向左逐列缩小直到消失，全部消失后返回 true
    public boolean revealFade(Graphics g, int ww, int color) {
        // Every cell starts as a full square, so the first frame covers the whole screen.
        if (this.fadeCells == null) {
            this.fadeCellSize = ww;
            this.fadeColumns = (GameCanvas.screenWidth / this.fadeCellSize + 1);
            fadeRows = (GameCanvas.screenHeight / this.fadeCellSize + 1);
            this.fadeCells = new byte[this.fadeRows][this.fadeColumns];
            for (int y = 0; y < this.fadeRows; ++y) {
                for (int x = 0; x < this.fadeColumns; ++x) {
                    this.fadeCells[y][x] = (byte) this.fadeCellSize;
                }
            }
            this.fadeFront = this.fadeColumns;
        }
        // The shrinking front moves one column left per call. Column x starts shrinking on call
        // fadeColumns - x.
        if (this.fadeFront > 0) {
            --this.fadeFront;
        }
        // Cells stop at -1 once they pass zero, so finished columns stay hidden.
        for (int x = this.fadeColumns - 1; x >= this.fadeFront; --x) {
            for (int y = 0; y < this.fadeRows; ++y) {
                if (this.fadeCells[y][x] >= 0) {
                    --this.fadeCells[y][x];
                }
            }
        }
        // The clip is reset so that a clip left by earlier drawing cannot cut off the squares.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int x = 0; x < this.fadeColumns; ++x) {
            for (int y = 0; y < this.fadeRows; ++y) {
                if (this.fadeCells[y][x] > 0) {
                    g.setColor(color);
                    g.fillRect(x * this.fadeCellSize, y * this.fadeCellSize, this.fadeCells[y][x],
                        this.fadeCells[y][x]);
                }
            }
        }
        // Column 0 starts shrinking last, so it reaches zero last. With 31 columns and ww 8 that
        // happens on call 38, which is fadeColumns + ww - 1.
        if (this.fadeCells[0][0] == 0) {
            this.fadeCells = null;
            return true;
        }
        return false;
    }

    public void runLoadStep(short action) {
        switch (action) {
            case 20:
                try {
                    this.loadLevel(this.levelId);
                    this.boxWidth = 9;
                    this.boxHeight = 11;
                    // The level is reloaded even when the script is skipped.
                    if (!game.startingNewGame && !game.loaded) {
                        return;
                    }
                    this.stageScript = new StageScript(game);
                    this.stageScript.loadFromResource("/cartoon.bin", this.sceneIndex);
                    return;
                } catch (Exception e) {
                    return;
                }
            // Only loads images. It does not start the scene script.
            case 40:
                try {
                    if (!game.startingNewGame && !game.loaded) {
                        return;
                    }
                    this.bottomBar = Image.createImage("/buttonback.png");
                    this.softKeyImage = Image.createImage("/button.png");
                    this.topFrameImage = Image.createImage("/topframe.png");
                    this.menuTabsImage = Image.createImage("/item.png");
                    this.cornerImage = Image.createImage("/turn0.png");
                    this.borderCornerImage = Image.createImage("/turn1.png");
                    this.screenCornerImage = Image.createImage("/turn2.png");
                    this.borderEdgeImage = Image.createImage("/frame0.png");
                    this.arrowUp = Image.createImage("/frame1.png");
                    this.digitsImage = Image.createImage("/num.png");
                    return;
                } catch (Exception e) {
                    return;
                }
            case 50:
                try {
                    if (!game.startingNewGame && !game.loaded) {
                        // Breaks instead of returning, so the script still starts when loading is
                        // skipped or fails.
                        break;
                    }
                    this.barFrameImage = Image.createImage("/pframe.png");
                    this.hpBarImage = Image.createImage("/hp.png");
                    this.mpBarImage = Image.createImage("/mp.png");
                    this.expBarImage = Image.createImage("/exp.png");
                    this.itemUseImage = Image.createImage("/usegoods.png");
                    this.attributeImage = Image.createImage("/attribute.png");
                    break;
                } catch (Exception e) {
                    break;
                }
            case 60:
                break;
            default:
                return;
        }
        // 50 和 60 之后启动场景脚本
        this.stageScript.buildStage(this.sceneIndex);
        if (StageScript.queues != null && StageScript.queues.size() != 0) {
            this.scriptTimers = null;
            // One flag per script command, freshly zeroed. If there are no commands, the previous
            // array is kept.
            this.scriptTimers = new byte[StageScript.queues.size()];
        }
        if (this.sceneIndex == 1) {
            this.scrollX = 90;
            this.scrollY = 52;
        } else if (this.sceneIndex >= 2) {
            // The queued text becomes the current dialogue.
            this.messageText = this.levelName;
            this.state = 1;
            this.animFrame = -10;
        }
    }

    public void reloadAssets(byte kind) {
        switch (kind) {
            case 12: // 释放战斗图像与角色，重新载入关卡
                this.monsterImage = null;
                this.enemyImage = null;
                this.playerBattleImage = null;
                this.playerMagicImage = null;
                this.statusIconsImage = null;
                this.spellImage = null;
                this.spellSheet = null;
                this.units = null;
                this.enemyCount = 0;
                this.monsterSheet = null;
                this.secondMonsterSheet = null;
                this.attackedThisTurn = false;
                this.skill = 0;
                this.clearEffects();
                // Frees the battle images before the level data is loaded into that memory.
                System.gc();
                this.canAct = true;
                this.canCastSpells = true;
                try {
                    // A failed level load is ignored, and the battle flags stay reset.
                    this.loadLevel(this.levelId);
                } catch (Exception e) {
                }
                break;

            case 13: // 释放地图数据，载入战斗图像
                // Map data is dropped before the battle images are loaded.
                tileData = null;
                npcImages = null;
                teleports = null;
                signSpots = null;
                signTexts = null;
                npcRecords = null;
                try {
                    if (monsterKind != -1) {
                        // These four kinds reuse sceneImages[0] as monsterImage and have a fixed
                        // enemyImage. Any other kind loads its own image, and its enemyImage comes
                        // from secondMonsterKind.
                        if ((monsterKind == 1) || (monsterKind == 11) ||
                            (monsterKind == 19) || (monsterKind == 20)) {
                            this.monsterImage = this.sceneImages[0];
                        } else {
                            this.monsterImage = game.loadImage(null, monsterKind, true);
                        }
                        if (monsterKind == 1) {
                            this.enemyImage = game.loadImage("/smalldragon.bin", (byte) 21, false);
                        } else if (monsterKind == 11) {
                            this.enemyImage = game.loadImage(null, (byte) 22, true);
                        } else if (monsterKind == 19) {
                            this.enemyImage = game.loadImage(null,
                                (byte) 23, true);
                        } else if (monsterKind == 20) {
                            this.enemyImage = game.loadImage(null, (byte) 24, true);
                        } else if (secondMonsterKind != -1) {
                            this.enemyImage = game.loadImage(null, secondMonsterKind, true);
                        }
                    }
                    // An exception anywhere in this block skips every later load. Those fields
                    // then stay as they were, and the sprites are not reloaded.
                    this.playerBattleImage = Image.createImage("/role_att.png");
                    this.playerMagicImage = Image.createImage("/role_magic.png");
                    this.enemyMagicImage = Image.createImage("/enemy_magic.png");
                    this.statusIconsImage = Image.createImage("/state.png");
                    loadRoleSprites();
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    public void loadRoleSprites() {
        try {
            // Both are cleared first, so a failed load leaves them null rather than stale.
            this.monsterSheet = null;
            this.secondMonsterSheet = null;
            if (monsterKind != -1) {
                // The bank gets its own sheet from role.bin only when it is not one of the four
                // fixed banks and either sceneActive is false or the scene is 6. Otherwise the hero sheet
                // is shared.
                if ((monsterKind != 1) && (monsterKind != 11) && (monsterKind != 19) && (monsterKind != 20)
                    && (!this.sceneActive || this.sceneIndex == 6)) {
                    this.monsterSheet = new SpriteSheet(game);
                    this.monsterSheet.load(new DataInputStream(getClass().
                        getResourceAsStream("/role.bin")), monsterKind,
                        true);
                } else {
                    this.monsterSheet = this.sceneSheet;
                }
            }

            if (secondMonsterKind != -1) {
                // Id 14 shares monsterSheet, so monsterSheet must be set before this point.
                if (secondMonsterKind == 14)
                    this.secondMonsterSheet = this.monsterSheet;
                else {
                    this.secondMonsterSheet = new SpriteSheet(game);
                    this.secondMonsterSheet.load(new DataInputStream(getClass().getResourceAsStream("/role.bin")), secondMonsterKind, true);
                }
            }

        } catch (Exception e) {
        }
    }
}

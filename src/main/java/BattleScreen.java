import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
  final static byte MODE_DEFEND = 3;
  final static byte TERRAIN_PLAIN = 0;
  final static byte SUB_SECOND_ROW = 2;
  final static byte TERRAIN_FOREST = 1;
  final static short[] SPRITE_OFFSETS = new short[] { 73, 148, 46, 164, 101, 164, 73, 179 };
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
  final static short[][] itemStats = new short[][] { new short[] { 15, 15, 3 }, new short[] { 50, 55, 13 }, new short[] { 100, 115, 28 }, new short[] { 15, 20, 5 }, new short[] { 50, 70, 17 }, new short[] { 100, 135, 33 } };
  /**
   * Every row has four values, and there are nine rows.
   */
  final static short[][] itemDetails = new short[][] { new short[] { 0, 0, 35, 8 }, new short[] { 0, 0, 85, 21 }, new short[] { 0, 0, 105, 26 }, new short[] { 0, 0, 135, 33 }, new short[] { 10, 3, 40, 10 }, new short[] { 0, 1, 60, 15 }, new short[] { 5, 3, 80, 20 }, new short[] { 0, 2, 100, 25 }, new short[] { 20, 2, 120, 30 } };
  final static short[] itemIds = new short[] { 5, 6, 7, 8, 9, 10, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
  /**
   * There are 15 rows of three values each, the same count as itemIds has entries.
   */
  final static short[][] UNIT_STATS = new short[][] { new short[] { 10, 0, 0 }, new short[] { 5, 8, 0 }, new short[] { 15, 18, 0 }, new short[] { 20, 24, 0 }, new short[] { 25, 30, 0 }, new short[] { 30, 36, 0 }, new short[] { 10, 10, 3 }, new short[] { 10, 10, 3 }, new short[] { 15, 10, 3 }, new short[] { 15, 10, 3 }, new short[] { 10, 10, 3 }, new short[] { 10, 0, 1 }, new short[] { 10, 5, 3 }, new short[] { 10, 0, 2 }, new short[] { 10, 20, 2 } };
  /**
   * There are five rows of ten pairs, and each pair is the cumulative offset for one step. Row 0
   * moves 3 per step along the second value, reaching -30 after ten steps. Row 3 grows by (2, 3)
   * per step and ends at (20, 30).
   */
  final static int[][] WALK_OFFSETS = new int[][] { new int[] { 0, -3, 0, -6, 0, -9, 0, -12, 0, -15, 0, -18, 0, -21, 0, -24, 0, -27, 0, -30 }, new int[] { -3, -1, -6, -1, -9, -2, -12, -2, -15, -3, -18, -4, -21, -4, -24, -5, -27, -6, -30, -6 }, new int[] { -2, 3, -4, 6, -6, 9, -8, 12, -10, 15, -12, 18, -14, 21, -16, 24, -18, 27, -20, 30 }, new int[] { 2, 3, 4, 6, 6, 9, 8, 12, 10, 15, 12, 18, 14, 21, 16, 24, 18, 27, 20, 30 }, new int[] { 3, -1, 6, -1, 9, -2, 12, -2, 15, -3, 18, -4, 21, -4, 24, -5, 27, -6, 30, -6 } };
  final static byte MODE_NORMAL = 1;
  final static byte MODE_IDLE = 0;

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

  int cardWidth = 24;
  /**
   * This works out to 264.
   */
  int originY = 88 * 3;
  int drawX;
  int drawY;
  int savedX;
  int savedY;
  /**
   * This works out to 9.
   */
  byte speedStep = 3 * 3;
  byte frame = 0;
  byte phase = 0;

  final static byte SUB_FIRST = 0;
  final static byte SUB_SECOND = 1;
  final static byte SUB_OTHER = 2;
  final static byte SUB_FIFTH = 3;
  final static byte SUB_SIXTH = 4;
  final static byte MODE_TALK = 6;
  final static byte CMD_SKIP = 12;
  final static byte SUB_THIRD = 7;
  final static byte SUB_FOURTH = 8;
  final static byte SUB_SEVENTH = 9;
  final static byte SUB_EIGHTH = 10;
  final static byte SUB_NINTH = 11;
  final static byte SUB_TENTH = 13;
  final static byte SUB_ELEVENTH = 14;
  final static byte SUB_TWELFTH = 15;
  final static byte SUB_THIRTEENTH = 16;
  final static byte MODE_WAIT = 5;

  byte mode;
  boolean dirty;
  static byte currentBank = -1;
  static byte lastBank = -1;
  int frameIndex;
  int selectedIndex;
  int firstCol;
  int newCount;
  int offsetY;
  int cursorX;
  int cursorY;
  int pendingIndex;
  public Image roleImage = null;
  public Image background = null;
  public Image[] mapTiles = null;
  public byte[] dataBytes = null;
  public Image[] defaultImages = null;
  public Image cornerImage = null;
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
  public Image digitsImage = null;
  public Image attributeImage = null;
  public Image gameOverImage = null;
  public Image topBackImage = null;
  public Image cardSprite = null;
  public Image doorImage2 = null;
  public Image chestImage = null;
  public Image enemyImage = null;
  public Image effectImage = null;
  public Image doorImage = null;
  public Image cellImage = null;
  byte bodyState;
  byte bodyType;
  Vector units = null;
  short carryX;
  short carryFor;
  byte currentUnit = 0;
  int textX;
  int textY;
  boolean paused = false;
  boolean muted = false;
  boolean finished = false;
  boolean gameOver = false;
  boolean armed = false;
  boolean active3 = false;
  boolean allCleared = false;
  boolean canRetreat = false;
  boolean autoBattle = false;
  byte autoBattleCount = 0;
  boolean attackedThisTurn = false;
  boolean canAct = true;
  boolean active2 = true;
  byte entryIndex = 0;
  boolean active = false;
  boolean endFlag = false;
  boolean canAct2 = true;

  byte mode4 = MODE_NORMAL;
  int scrollX = 0;
  int scrollY = 128;
  int energy;
  int ammo;
  short lives;
  short bonus;
  byte eventArg;

  int lastValue;
  int combo;
  static short[][] tileData = null;
  static short[][] dataTable = null;
  static short[] mapLayer = null;
  static short[] ids = null;
  static String[] labels = null;
  static short[] delayTable = null;
  static short lastScore;
  static Image[] spriteImages = null;
  static byte chosenKind = -1;
  static byte enemyId = -1;
  String currentName = null;
  String defaultScene = null;
  static short bestScore = (short) 0;
  int goodsCount = 0;
  boolean ready = true;
  int charsShown = 0;
  int charsTotal = 0;
  short animFrame;
  short counter;
  byte repeatCount = 0;
  byte[] buffer2 = null;
  byte activeUnit;
  byte comboCount;
  int centerX;
  int bottomY;
  static GameCanvas canvas;
  Graphics graphics;
  byte state;
  byte state2;
  byte mode2;
  Animation menuPanel = null;
  Animation animA = null;
  Animation animB = null;
  Animation effect = null;
  int[] cameraBounds = { -1, -1, -1, 0 };
  int[] selection = { -1, -1, -1, 0 };
  boolean pressed = false;
  boolean dragging = false;
  boolean waiting = false;
  CartoonPlayer cartoonPlayer = null;
  byte mode3 = MODE_IDLE;
  boolean exiting = false;
  boolean loadingDone = false;
  static Image buffer = null;
  int baseX = 9;
  int baseY = 11;
  static Graphics backBuffer = null;
  boolean autoPlay = true;
  private int frameCounter;
  private int tickCount;
  private int cellSize;
  private byte[][] cache = null;
  private int lastTick;
  boolean flagA;
  boolean animDone;

  public BattleScreen(GameCanvas gameCanvas) {
    // canvas is static, so building another BattleScreen replaces the reference seen by every
    // instance.
    canvas = gameCanvas;
    animFrame = 0;
    counter = 0;
    eventArg = 0;
    // Both values are half the screen size. With a 240 by 320 screen, centerX is 120 and bottomY
    // is 160.
    centerX = GameCanvas.screenWidth / 2;
    bottomY = GameCanvas.screenHeight / 2;
    // Everything below runs in one try block. If role.png or any string bank fails to load, the
    // remaining steps are skipped. Fields already assigned keep their new values, and the rest
    // stay as they were.
    try {
      roleImage = Image.createImage("/role.png");
      canvas.menuItems = canvas.loadStrings(14);
      canvas.hintLines = canvas.loadStrings(0);
      canvas.menuTable = new String[12][];
      canvas.descriptions = canvas.loadStrings(15);
      canvas.titles = canvas.loadStrings(16);
      // This bank is kept only as a local. It exists to be split into subMenus below and is not
      // stored on the canvas.
      String[] names = canvas.loadStrings(13);
      canvas.buttonLabels = canvas.loadStrings(17);
      canvas.tipLines = canvas.loadStrings(18);
      // Row i of menuTable takes string bank i + 1, so the 12 rows use banks 1 to 12. Banks 0 and
      // 13 to 18 are loaded on their own.
      for(int i = 0; i < canvas.menuTable.length; i++) {
        canvas.menuTable[i] = canvas.loadStrings(i + 1);
      }
      // split the shared string table into one slice per sub menu
      canvas.subMenus = new String[GameCanvas.frameOffsets.length - 1][];
      for(int i = 0; i < canvas.subMenus.length; i++) {
        // Slice i holds names[frameOffsets[i]] up to but not including names[frameOffsets[i + 1]].
        // For example, offsets {0, 3, 7} give two slices of 3 and 4 strings. The offsets must
        // never decrease, and the last one must not exceed names.length; otherwise the array
        // allocation or the copy throws.
        canvas.subMenus[i] = new String[GameCanvas.frameOffsets[i + 1] - GameCanvas.frameOffsets[i]];
        for(int j = 0; j < GameCanvas.frameOffsets[i + 1] - GameCanvas.frameOffsets[i]; j++) {
          canvas.subMenus[i][j] = names[j + GameCanvas.frameOffsets[i]];
        }
      }
    } catch (Exception exception) {}
  }

}

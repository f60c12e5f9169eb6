import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    /**
     * Rows are indexed by item code minus 5. Column 0 is the amount applyReward adds and
     * describeEffect shows: 15, 50 or 100.
     */
    static final short[][] itemStats = {
         {15, 15, 3},
         {50, 55, 13},
         {100, 115, 28},
         {15, 20, 5},
         {50, 70, 17},
         {100, 135, 33}
    };
    /**
     * playerX and originY are the top left corner of the 20x24 player box that checkCastHit tests.
     */
    int playerX = 24;
    int originY = 264;
    byte currentCell = 0;
    static byte bank = -1;
    int stepCount;
    public Image gameOverImage = null;
    public Image topBackImage = null;
    public Image tankImage = null;
    Vector units = null;
    boolean gameOver = false;
    boolean armed = false;
    boolean autoBattle = false;
    boolean canAct = true;
    boolean active2 = true;
    short menuIndex;
    short pageOffset;
    byte[] byteData = null;
    static Game game;
    byte state;
    byte state2;
    byte tickMode;
    SpriteSheet antimatterEffect = null;
    int[] selection = {-1, -1, -1, 0};
    boolean selectMode = true;

    // Each status entry is {effect code, remaining turns}; expired entries undo their stat change.
    public void tickEffects() {
        if (game.items.size() == 0) {
            return;
        }
        int size = game.items.size();
        int i = 0;
        // Entries are removed in place. On expiry, size shrinks and i stays put, so the next
        // entry, now shifted into slot i, is visited next. i advances only when an entry survives.
        // Every code in the list must be one of 14 to 22, since any other code leaves i unchanged.
        while (i < size) {
            switch (((byte[]) game.items.elementAt(i))[0]) {
                case 18:
                    byte[] b17 = (byte[]) game.items.elementAt(i);
                    // The count drops before the test. An entry added with 2 is active for two
                    // ticks and is removed on the third, when it reaches -1. An entry added with 1
                    // is active for one tick.
                    b17[1] = (byte) (b17[1] - 1);
                    if (((byte[]) game.items.elementAt(i))[1] < 0) {
                        // Reverses a 10% cut: 90 + 90*10/90 = 100. With integer division the round
                        // trip is exact only for some values.
                        game.slotX += (game.slotX * 10) / 90;
                        game.items.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 19:
                    byte[] b18 = (byte[]) game.items.elementAt(i);
                    b18[1] = (byte) (b18[1] - 1);
                    // Code 19 holds canAct false on every tick the entry survives and restores it
                    // on expiry.
                    if (((byte[]) game.items.elementAt(i))[1] < 0) {
                        canAct = true;
                        game.items.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        canAct = false;
                        i++;
                    }
                    break;
                case 20:
                    byte[] b19 = (byte[]) game.items.elementAt(i);
                    b19[1] = (byte) (b19[1] - 1);
                    if (((byte[]) game.items.elementAt(i))[1] < 0) {
                        game.items.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        // While code 20 is active, each tick takes 5% of barSpan and appends the
                        // loss after a full-width comma. For example, 200 loses 10 and becomes
                        // 190. Below 20 the integer share is 0, so nothing is lost.
                        game.playerName = String.valueOf(String.valueOf(game.playerName)) + String.valueOf("，" + game.menuItems[38] + "-" + ((game.barSpan * 5) / 100));
                        game.barSpan -= (game.barSpan * 5) / 100;
                        i++;
                    }
                    break;
                case 21:
                    byte[] b20 = (byte[]) game.items.elementAt(i);
                    b20[1] = (byte) (b20[1] - 1);
                    // Code 21 holds active2 false the same way and restores it on expiry.
                    if (((byte[]) game.items.elementAt(i))[1] < 0) {
                        active2 = true;
                        game.items.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        active2 = false;
                        i++;
                    }
                    break;
                case 22:
                    byte[] b21 = (byte[]) game.items.elementAt(i);
                    b21[1] = (byte) (b21[1] - 1);
                    if (((byte[]) game.items.elementAt(i))[1] < 0) {
                        // Reverses a 20% cut: 80 + 80*20/80 = 100.
                        game.labelX += (game.labelX * 20) / 80;
                        game.items.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 16:
                    byte[] b22 = (byte[]) game.items.elementAt(i);
                    b22[1] = (byte) (b22[1] - 1);
                    if (((byte[]) game.items.elementAt(i))[1] < 0) {
                        // Reverses a 10% raise: 110 - 110*10/110 = 100. Codes 15, 17 and 14 below
                        // apply the same step to their own fields.
                        game.slotX -= (game.slotX * 10) / 110;
                        game.items.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 15:
                    byte[] b23 = (byte[]) game.items.elementAt(i);
                    b23[1] = (byte) (b23[1] - 1);
                    if (((byte[]) game.items.elementAt(i))[1] < 0) {
                        game.cursorY -= (game.cursorY * 10) / 110;
                        game.items.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 17:
                    byte[] b24 = (byte[]) game.items.elementAt(i);
                    b24[1] = (byte) (b24[1] - 1);
                    if (((byte[]) game.items.elementAt(i))[1] < 0) {
                        game.cursorX -= (game.cursorX * 10) / 110;
                        game.items.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
                case 14:
                    byte[] b25 = (byte[]) game.items.elementAt(i);
                    b25[1] = (byte) (b25[1] - 1);
                    if (((byte[]) game.items.elementAt(i))[1] < 0) {
                        game.slotX -= (game.slotX * 10) / 110;
                        game.items.removeElementAt(i);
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
        if (game.barSpan <= 0) {
            menuIndex = 0;
            state2 = (byte) 13;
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
                if (game.items.size() != 0) {
                    for (int i1 = 0; i1 < game.items.size(); i1++) {
                        if (((byte[]) game.items.elementAt(i1))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.items.addElement(new byte[]{itemEffect, 2});
                    return;
                }
                return;
            case 19:
                if (game.items.size() != 0) {
                    for (int i2 = 0; i2 < game.items.size(); i2++) {
                        if (((byte[]) game.items.elementAt(i2))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.items.addElement(new byte[]{itemEffect, 1});
                    return;
                }
                return;
            case 20:
                if (game.items.size() != 0) {
                    for (int i3 = 0; i3 < game.items.size(); i3++) {
                        if (((byte[]) game.items.elementAt(i3))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.items.addElement(new byte[]{itemEffect, 2});
                    return;
                }
                return;
            case 21:
                if (game.items.size() != 0) {
                    for (int i4 = 0; i4 < game.items.size(); i4++) {
                        if (((byte[]) game.items.elementAt(i4))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.items.addElement(new byte[]{itemEffect, 2});
                    return;
                }
                return;
            case 22:
                if (game.items.size() != 0) {
                    for (int i5 = 0; i5 < game.items.size(); i5++) {
                        if (((byte[]) game.items.elementAt(i5))[0] == itemEffect) {
                            i = 1;
                        }
                    }
                }
                if (i == 0) {
                    game.items.addElement(new byte[]{itemEffect, 2});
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
                        ((UnitType) units.elementAt(index)).offense += (((UnitType) units.elementAt(index)).offense * 10) / 90;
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
                        // The loss text is skipped while tickMode is 11, but the 5% cooldown drain
                        // still applies.
                        if (tickMode != 11) {
                            game.playerName = String.valueOf(String.valueOf(game.playerName)) + String.valueOf("，" + game.menuItems[38] + "-" + ((((UnitType) units.elementAt(index)).cooldown * 5) / 100));
                        }
                        ((UnitType) units.elementAt(index)).cooldown -= (((UnitType) units.elementAt(index)).cooldown * 5) / 100;
                        i++;
                    }
                    break;
                case 21:
                    short[] sArr4 = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr4[1] = (short) (sArr4[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).visible = true;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        ((UnitType) units.elementAt(index)).visible = false;
                        i++;
                    }
                    break;
                case 22:
                    short[] sArr5 = (short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i);
                    sArr5[1] = (short) (sArr5[1] - 1);
                    if (((short[]) ((UnitType) units.elementAt(index)).effects.elementAt(i))[1] < 0) {
                        ((UnitType) units.elementAt(index)).expReward += (((UnitType) units.elementAt(index)).expReward * 20) / 80;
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
                        ((UnitType) units.elementAt(index)).offense -= (((UnitType) units.elementAt(index)).offense * 10) / 110;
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
                        ((UnitType) units.elementAt(index)).goldReward -= (((UnitType) units.elementAt(index)).goldReward * 10) / 110;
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
                        ((UnitType) units.elementAt(index)).defense -= (((UnitType) units.elementAt(index)).defense * 10) / 110;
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
                        ((UnitType) units.elementAt(index)).fireResist -= (((UnitType) units.elementAt(index)).fireResist * 10) / 110;
                        ((UnitType) units.elementAt(index)).effects.removeElementAt(i);
                        size--;
                        break;
                    } else {
                        i++;
                    }
                    break;
            }
        }
        // A unit whose cooldown is zero or below is removed, which shifts later units down one
        // index. A caller walking units by index must allow for this. A unit with no effects
        // returned early above and is not checked.
        if (((UnitType) units.elementAt(index)).cooldown <= 0) {
            units.removeElementAt(index);
        }
    }

    /**
     * Applies an item code. Codes 5 to 7 and 8 to 10 read itemStats rows 0 to 2 and 3 to 5, and
     * other unlisted codes do nothing.
     */
    private void applyReward(short itemEffect) {
        int i;
        switch (itemEffect) {
            case 5:
            case 6:
            case 7:
                // Adds 15, 50 or 100 to barSpan, capped at barWidth.
                game.barSpan += itemStats[itemEffect - 5][0];
                game.barSpan = Math.min(game.barSpan, game.barWidth);
                state2 = (byte) 15;
                break;
            case 8:
            case 9:
            case 10:
                // Adds 15, 50 or 100 to rowSpan, capped at rowWidth.
                game.rowSpan += itemStats[itemEffect - 5][0];
                game.rowSpan = Math.min(game.rowSpan, game.rowWidth);
                state2 = (byte) 15;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                // Codes 12 to 15 set bank to 10 to 13, and codes 21 to 25 below set it to 18 to
                // 22. Both switch state2 to 1.
                bank = (byte) (itemEffect - 2);
                state2 = (byte) 1;
                currentCell = 0;
                break;
            case 17:
                // Removes only the first code 18 entry and restores slotX by one ninth, the same
                // inverse as its expiry: 90 becomes 100. Breaking right after the removal keeps
                // the loop off shifted indexes.
                for (i = 0; i < game.items.size(); i++) {
                    if (((byte[]) game.items.elementAt(i))[0] == 18) {
                        game.items.removeElementAt(i);
                        game.slotX += game.slotX / 9;
                        break;
                    }
                }
                state2 = (byte) 15;
                break;
            case 18:
                for (i = 0; i < game.items.size(); i++) {
                    // Code 20 leaves no stored stat change to undo, since its drain is applied per
                    // tick.
                    if (((byte[]) game.items.elementAt(i))[0] == 20) {
                        game.items.removeElementAt(i);
                        break;
                    }
                }
                state2 = (byte) 15;
                break;
            case 19:
                for (i = 0; i < game.items.size(); i++) {
                    if (((byte[]) game.items.elementAt(i))[0] == 21) {
                        game.items.removeElementAt(i);
                        active2 = true;
                        break;
                    }
                }
                state2 = (byte) 15;
                break;
            case 20:
                for (i = 0; i < game.items.size(); i++) {
                    if (((byte[]) game.items.elementAt(i))[0] == 22) {
                        game.items.removeElementAt(i);
                        // Adding a quarter reverses the 20% cut of code 22: 80 becomes 100.
                        game.labelX += game.labelX / 4;
                        break;
                    }
                }
                state2 = (byte) 15;
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                state2 = (byte) 1;
                bank = (byte) (itemEffect - 3);
                break;
            default:
                break;
        }
    }
     /**
      * Rows are indexed by effect code minus 17. describeEffect reads rows 4 to 8 for codes 21 to
      * 25, showing column 0 with a percent sign and column 1 between menuItems 50 and 51.
      */
     static final short[][] itemDetails = {
        {0, 0, 35, 8},
        {0, 0, 85, 21},
        {0, 0, 105, 26},
        {0, 0, 135, 33},
        {10, 3, 40, 10},
        {0, 1, 60, 15},
        {5, 3, 80, 20},
        {0, 2, 100, 25},
        {20, 2, 120, 30}
    };

    /**
     * Drains the list from the front, applying a one-step undo per stat code. x - x/11 and x + x/9
     * act as the expiry inverses, e.g. 110 to 100 and 90 to 100. Code 20 and unlisted codes are
     * removed with no change.
     */
    public void clearEffects() {
        while (game.items.size() != 0) {
            switch (((byte[]) game.items.elementAt(0))[0]) {
                case 14:
                    game.slotY -= game.slotY / 11;
                    break;
                case 15:
                    game.cursorY -= game.cursorY / 11;
                    break;
                case 16:
                    game.slotX -= game.slotY / 11;
                    break;
                case 17:
                    game.cursorX -= game.cursorX / 11;
                    break;
                case 18:
                    game.slotX += game.slotY / 9;
                    break;
                case 19:
                    canAct = true;
                    break;
                case 21:
                    active2 = true;
                    break;
                case 22:
                    game.labelX += game.labelX / 4;
                    break;
                default:
                    break;
            }
            game.items.removeElementAt(0);
        }
    }

    /**
     * Builds the description text for an effect code. It returns null for codes not listed, such
     * as 4, 11, 16 and anything above 25, so callers must handle null.
     */
    private String describeEffect(byte effectType) {
        switch (effectType) {
            case 0:
            case 1:
            case 2:
            case 3:
                return String.valueOf(String.valueOf(game.menuItems[29])).concat(String.valueOf(String.valueOf(game.descriptions[effectType])));
            case 5:
            case 6:
            case 7:
                return String.valueOf(String.valueOf(game.menuItems[26] + game.menuItems[7] + "：" + itemStats[effectType - 5][0]));
            case 8:
            case 9:
            case 10:
                return String.valueOf(String.valueOf(game.menuItems[26] + game.menuItems[8] + "：" + itemStats[effectType - 5][0]));
            case 12:
            case 13:
            case 14:
            case 15:
                // Codes 12 to 15 read descriptions 29 to 32.
                return String.valueOf(String.valueOf(game.menuItems[49] + game.descriptions[34] + "：" + game.descriptions[effectType + 17]));
            case 17:
            case 18:
            case 19:
            case 20:
                // Codes 17 to 20 read menuItems 37 to 40.
                return String.valueOf(String.valueOf(game.menuItems[36] + game.menuItems[effectType + 20] + game.menuItems[41] + game.menuItems[26]));
            case 21:
                return String.valueOf(String.valueOf(game.menuItems[42] + game.menuItems[37] + "，" + game.menuItems[15] + game.menuItems[43] + itemDetails[effectType - 17][0] + "%" + "，" + game.menuItems[50] + itemDetails[effectType - 17][1] + game.menuItems[51]));
            case 22:
                return String.valueOf(String.valueOf(game.menuItems[42] + game.menuItems[44] + "，" + game.menuItems[45] + game.menuItems[48] + "，" + game.menuItems[50] + itemDetails[effectType - 17][1] + game.menuItems[51]));
            case 23:
                return String.valueOf(String.valueOf(game.menuItems[42] + game.menuItems[38] + "，" + game.menuItems[46] + game.menuItems[51] + game.menuItems[47] + game.menuItems[7] + itemDetails[effectType - 17][0] + "%" + "，" + game.menuItems[50] + itemDetails[effectType - 17][1] + game.menuItems[51]));
            case 24:
                return String.valueOf(String.valueOf(game.menuItems[42] + game.menuItems[39] + "，" + game.menuItems[45] + game.menuItems[49] + game.descriptions[34] + "，" + game.menuItems[50] + String.valueOf(itemDetails[effectType - 17][1]) + game.menuItems[51]));
            case 25:
                return String.valueOf(String.valueOf(game.menuItems[42] + game.menuItems[40] + "，" + game.menuItems[43] + game.menuItems[19] + String.valueOf(itemDetails[effectType - 17][0]) + "%" + "，" + game.menuItems[50] + String.valueOf(itemDetails[effectType - 17][1]) + game.menuItems[51]));
            default:
                break;
        }
        return null;
    }

    /**
     * Fires only for the listed (magicKind, magicId) pairs. Each pair is tied to a fixed 24x24
     * area tested against the 20x24 player box at playerX, originY. Pair (24, 22) succeeds
     * regardless of position. On success, state becomes 15 and armed is set, and only pair (5, 3)
     * also sets autoBattle. Any other pair returns false and changes nothing.
     */
    public boolean checkCastHit(byte magicKind, byte magicId) {
        if (magicKind == 5 && magicId == 3) {
            if (rectsOverlap(48, 184, 24, 24, playerX, originY, 20, 24)) {
                state = (byte) 15;
                armed = true;
                autoBattle = true;
                return true;
            }
        } else if (magicKind == 10 && magicId == 7) {
            if (rectsOverlap(8, 96, 24, 24, playerX, originY, 20, 24)) {
                state = (byte) 15;
                armed = true;
                return true;
            }
        } else if (magicKind == 15 && magicId == 11) {
            if (rectsOverlap(24, 8, 24, 24, playerX, originY, 20, 24)) {
                state = (byte) 15;
                armed = true;
                return true;
            }
        } else if (magicKind == 20 && magicId == 17) {
            if (rectsOverlap(120, 234, 24, 24, playerX, originY, 20, 24)) {
                state = (byte) 15;
                armed = true;
                return true;
            }
        } else if (magicKind == 0 && magicId == 13) {
            if (rectsOverlap(72, 336, 24, 24, playerX, originY, 20, 24)) {
                state = (byte) 15;
                armed = true;
                return true;
            }
        } else if (magicKind == 18 && magicId == 18) {
            if (rectsOverlap(192, 24, 24, 24, playerX, originY, 20, 24)) {
                state = (byte) 15;
                armed = true;
                return true;
            }
        } else if (magicKind == 24 && magicId == 22) {
            state = (byte) 15;
            armed = true;
            return true;
        }
        return false;
    }

    /**
     * Both references are cleared first. If a later step throws, tankImage stays null and
     * antimatterEffect keeps whatever was built so far. Exceptions are swallowed.
     */
    public void loadSpellEffect(byte spellId) {
        try {
            tankImage = null;
            antimatterEffect = null;
            antimatterEffect = new SpriteSheet(game);
            switch (spellId) {
                case 8:
                case 14:
                case 15:
                case 16:
                case 17:
                    tankImage = Image.createImage("/heal.png");
                    break;
                case 9:
                    tankImage = Image.createImage("/missile.png");
                    break;
                case 10:
                    tankImage = Image.createImage("/land.png");
                    break;
                case 11:
                    tankImage = Image.createImage("/fire.png");
                    break;
                case 12:
                    tankImage = Image.createImage("/ice.png");
                    break;
                case 13:
                    tankImage = Image.createImage("/wind.png");
                    break;
                default:
                    break;
            }
            // Ids 14 to 17 share the heal image and magic.bin entry 0. Ids 8 to 13 map to entries
            // 0 to 5, and ids above 17 load no entry.
            if (spellId < (byte) 14 || spellId > (byte) 17) {
                if (spellId <= (byte) 13) {
                    antimatterEffect.load(new DataInputStream(getClass().getResourceAsStream("/magic.bin")), (byte) (spellId - 8), false);
                }
            } else {
                antimatterEffect.load(new DataInputStream(getClass().getResourceAsStream("/magic.bin")), (byte) 0, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only spell type 9 in modes 1 to 3 starts at frame 1, and mode 3 also moves the origin 45
     * pixels left. selectMode is passed true only on the first call after it was last set, then
     * cleared. The return value is whatever advanceFrame reports for selection.
     */
    public boolean selectTarget(byte spellType, byte targetMode, int originX, int originY, int offsetX, int offsetY) {
        boolean hasSecondary = false;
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
        antimatterEffect.selectAnimation(firstFrame, selectMode, selection, hasSecondary);
        selectMode = false;
        antimatterEffect.draw(game.screenGraphics, tankImage, originX, originY, offsetX, offsetY, selection[0], 20);
        return antimatterEffect.advanceFrame(selection);
    }
}

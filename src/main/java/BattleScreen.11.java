import java.util.Vector;
import javax.microedition.lcdui.Image;

public class BattleScreen {

    public Image gameOverImage = null;

    public Image topBackImage = null;

    /**
     * Every element is a UnitType, and unit, unitX, activeUnit and currentUnit - 1 are all indexes
     * into this list.
     */
    Vector units = null;

    byte currentUnit = 0;

    int textX;

    int textY;

    boolean gameOver = false;

    boolean autoBattle = false;

    byte autoBattleCount = 0;

    boolean active = false;

    byte mode4 = 1;

    short animFrame;

    short counter;

    byte actionTimer = 0;

    byte activeUnit;

    int centerX;

    /**
     * Shared by every BattleScreen; it must be set before any method here runs, since every branch
     * reads it.
     */
    static GameCanvas game;

    byte state2, mode2;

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
                    // pays from rowSpan and nothing is deducted when it is short.
                    if (game.rowSpan >= g[action - 8][0]) {
                        game.rowSpan -= g[action - 8][0];
                        return 1;
                    } else {
                        return -1;
                    }

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    if (game.rowSpan >= g[action - 8][0]) {
                        game.rowSpan -= g[action - 8][0];
                        return 1;
                    } else {
                        return -1;
                    }

                case 14:
                    if (game.rowSpan >= g[action - 8][0]) {
                        game.rowSpan -= g[action - 8][0];

                        if (game.items.size() != 0) {
                            for (int i = 0; i < game.items.size(); i++) {
                                // An action already listed is not added again, and the existing
                                // entry is left as it is; the cost is still paid.
                                if (((byte[]) game.items.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            // A player entry is a byte pair: the action and 2.
                            game.items.addElement(new byte[] {action, 0x02});
                        }
                        return 1;
                    } else {
                        return -1;
                    }

                case 15:
                    if (game.rowSpan >= g[action - 8][0]) {
                        game.rowSpan -= g[action - 8][0];

                        if (game.items.size() != 0) {
                            for (int i = 0; i < game.items.size(); i++) {
                                if (((byte[]) game.items.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            game.items.addElement(new byte[] {action, 0x02});
                        }
                        return 1;
                    } else {
                        return -1;
                    }

                case 16:
                    if (game.rowSpan >= g[action - 8][0]) {
                        game.rowSpan -= g[action - 8][0];

                        if (game.items.size() != 0) {
                            for (int i = 0; i < game.items.size(); i++) {
                                if (((byte[]) game.items.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            game.items.addElement(new byte[] {action, 0x02});
                        }
                        return 1;
                    } else {
                        return -1;
                    }

                case 17:
                    if (game.rowSpan >= g[action - 8][0]) {
                        game.rowSpan -= g[action - 8][0];

                        if (game.items.size() != 0) {
                            for (int i = 0; i < game.items.size(); i++) {
                                if (((byte[]) game.items.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            game.items.addElement(new byte[] {action, 0x02});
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
                    // A unit pays from shield only while shieldCurrent is above 0; otherwise the
                    // action goes ahead at no cost.
                    if (((UnitType) units.elementAt(unit)).shieldCurrent > 0) {
                        if (((UnitType) units.elementAt(unit)).shield >= g[action - 8][0]) {
                            ((UnitType) units.elementAt(unit)).shield -= g[action - 8][0];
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
                    if (((UnitType) units.elementAt(unit)).shieldCurrent > 0) {
                        if (((UnitType) units.elementAt(unit)).shield >= g[action - 8][0]) {
                            ((UnitType) units.elementAt(unit)).shield -= g[action - 8][0];
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        return 1;
                    }

                case 14:
                    if (((UnitType) units.elementAt(unit)).shieldCurrent > 0) {
                        if (((UnitType) units.elementAt(unit)).shield >= g[action - 8][0]) {
                            ((UnitType) units.elementAt(unit)).shield -= g[action - 8][0];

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
                                ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
                            }
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        // With shieldCurrent at 0 or below the effect is still recorded, only
                        // without payment.
                        if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                            for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                    repeat = true;
                                }
                            }
                        }

                        if (!repeat) {
                            ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
                        }
                        return 1;
                    }

                case 15:
                    if (((UnitType) units.elementAt(unit)).shieldCurrent > 0) {
                        if (((UnitType) units.elementAt(unit)).shield >= g[action - 8][0]) {
                            ((UnitType) units.elementAt(unit)).shield -= g[action - 8][0];

                            if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                                for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                    if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                        repeat = true;
                                    }
                                }
                            }

                            if (!repeat) {
                                ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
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
                            ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
                        }
                        return 1;
                    }

                case 16:
                    if (((UnitType) units.elementAt(unit)).shieldCurrent > 0) {
                        if (((UnitType) units.elementAt(unit)).shield >= g[action - 8][0]) {
                            ((UnitType) units.elementAt(unit)).shield -= g[action - 8][0];

                            if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                                for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                    if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                        repeat = true;
                                    }
                                }
                            }

                            if (!repeat) {
                                ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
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
                            ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
                        }
                        return 1;
                    }

                case 17:
                    if (((UnitType) units.elementAt(unit)).shieldCurrent > 0) {
                        if (((UnitType) units.elementAt(unit)).shield >= g[action - 8][0]) {
                            ((UnitType) units.elementAt(unit)).shield -= g[action - 8][0];

                            if (((UnitType) units.elementAt(unit)).effects.size() != 0) {
                                for (int i = 0; i < ((UnitType) units.elementAt(unit)).effects.size(); i++) {
                                    if (((short[]) ((UnitType) units.elementAt(unit)).effects.elementAt(i))[0] == action) {
                                        repeat = true;
                                    }
                                }
                            }

                            if (!repeat) {
                                ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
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
                            ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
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
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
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
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x01});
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
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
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
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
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
                        ((UnitType) units.elementAt(unit)).effects.addElement(new short[] {action, 0x03});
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
                    // The player's heal adds boxHeight and is capped at barWidth, so barSpan never
                    // goes above barWidth here.
                    game.barSpan += game.boxHeight;
                    game.barSpan = Math.min(game.barSpan, game.barWidth);
                    break;

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    if (((UnitType) units.elementAt(unitX)).fireResist - game.cursorY < 0) {
                        game.barSpan--;
                    } else {
                        // The damage is a base from column 1 of row action - 8, raised by the
                        // percent gap between the attacker's fireResist and cursorY; with base 20
                        // and a gap of 50 this takes 20 + 20 * 50 / 100 = 30. A negative gap
                        // always costs exactly 1.
                        game.barSpan -= g[action - 8][1] + g[action - 8][1] * (((UnitType) units.elementAt(unitX)).fireResist - game.cursorY) / 100;
                    }
                    // barSpan is clamped at 0 so the game-over check in describeEffect sees 0
                    // rather than a negative value.
                    game.barSpan = Math.max(game.barSpan, 0);
                    break;

                case 14:
                    // Percent changes use integer division, so small values do not move: 9 * 10 /
                    // 100 is 0 and slotY stays 9, while 25 becomes 27.
                    game.slotY += game.slotY * 10 / 100;

                    break;

                case 15:
                    game.cursorY += game.cursorY * 10 / 100;

                    break;

                case 16:
                    game.slotX += game.slotX * 10 / 100;

                    break;

                case 17:
                    game.cursorX += game.cursorX * 10 / 100;

                    break;

                case 18:
                    // A 10% rise followed by a 10% cut does not restore the value: 100 becomes
                    // 110, then 99.
                    game.slotX -= game.slotX * 10 / 100;

                    break;

                // Actions 19, 20 and 21 have no branch here and change nothing when applied.
                case 22:
                    game.labelX -= game.labelX * 20 / 100;

                    break;

                default:
                    break;
            }
        } else {
            switch (action) {
                // Healing adds typeId * 3 to cooldown and caps the result at cooldownTimer; the
                // same typeId * 3 is what describeEffect shows.
                case 8:
                    ((UnitType) units.elementAt(unitX)).cooldown += ((UnitType) units.elementAt(unitX)).typeId * 0x03;
                    ((UnitType) units.elementAt(unitX)).cooldown = (short) Math.min(((UnitType) units.elementAt(unitX)).cooldown, ((UnitType) units.elementAt(unitX)).cooldownTimer);

                    break;

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    // Unit attacks use the same shape against goldReward, for example base 20 with
                    // cursorX 30 above goldReward gives 20 + 6 = 26. When cursorX is below
                    // goldReward the damage is 1, never 0 or negative.
                    quantity = (game.cursorX - ((UnitType) units.elementAt(unitX)).goldReward < 0)
                        ? 1
                        : g[action - 8][1] + g[action - 8][1] * (game.cursorX - ((UnitType) units.elementAt(unitX)).goldReward) / 100;

                    break;

                case 14:
                    ((UnitType) units.elementAt(unitX)).evasion += ((UnitType) units.elementAt(unitX)).evasion * 10 / 100;

                    break;

                case 15:
                    ((UnitType) units.elementAt(unitX)).goldReward += ((UnitType) units.elementAt(unitX)).goldReward * 10 / 100;

                    break;

                case 16:
                    ((UnitType) units.elementAt(unitX)).defense += ((UnitType) units.elementAt(unitX)).defense * 10 / 100;

                    break;

                case 17:
                    ((UnitType) units.elementAt(unitX)).fireResist += ((UnitType) units.elementAt(unitX)).fireResist * 10 / 100;

                    break;

                case 18:
                    ((UnitType) units.elementAt(unitX)).defense -= ((UnitType) units.elementAt(unitX)).defense * 10 / 100;

                    break;

                case 22:
                    ((UnitType) units.elementAt(unitX)).expReward -= ((UnitType) units.elementAt(unitX)).expReward * 20 / 100;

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
                    description = "+".concat(String.valueOf(String.valueOf(game.boxHeight)));
                } else {
                    description = "+".concat(String.valueOf(String.valueOf(((UnitType) units.elementAt(unit)).typeId * 0x03)));
                }
                break;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                if (unit == -1) {
                    if (((UnitType) units.elementAt(currentUnit - 0x01)).fireResist - game.cursorY < 0) {
                        description = "-1";
                    } else {
                        // This preview repeats the damage formula from applyEffect's player
                        // branch, with currentUnit - 1 as the attacker, so currentUnit must be at
                        // least 1 here; change both places together or the shown number will
                        // differ from what is dealt.
                        description = "-".concat(String.valueOf(String.valueOf(String.valueOf(g[action - 8][1] + g[action - 8][1] * (((UnitType) units.elementAt(currentUnit - 0x01)).fireResist - game.cursorY) / 100))));
                    }
                } else {
                    if (game.cursorX - ((UnitType) units.elementAt(unit)).goldReward < 0) {
                        description = "-1";
                    } else {
                        // This repeats the unit-attack formula from applyEffect, including the
                        // floor of 1 when cursorX is below goldReward, so the two must change
                        // together.
                        description = "-".concat(String.valueOf(String.valueOf(String.valueOf(g[action - 8][1] + g[action - 8][1] * (game.cursorX - ((UnitType) units.elementAt(unit)).goldReward) / 100))));
                    }
                }
                break;

            case 14:
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[0x10]))).append("+").append(g[action - 8][1]).append("%")));

                break;

            case 15:
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[0x12]))).append("+").append(g[action - 8][1]).append("%")));
                break;

            case 16:
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[0x0f]))).append("+").append(g[action - 8][1]).append("%")));
                break;

            case 17:
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[0x11]))).append("+").append(g[action - 8][1]).append("%")));
                break;

            case 18:
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[0x25]))).append("，").append(game.menuItems[0x2B]).append(game.menuItems[0x0f]).append(g[action - 8][1]).append("%").append("，").append(game.menuItems[0x32]).append(g[action - 8][0x02]).append(game.menuItems[0x33])));
                break;

            case 19:
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[0x2C]))).append("，").append(game.menuItems[0x2D]).append(game.menuItems[0x30]).append("，").append(game.menuItems[0x32]).append(g[action - 8][0x02]).append(game.menuItems[0x33])));
                break;

            case 20:
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[0x26]))).append("，").append(game.menuItems[0x2E]).append(game.menuItems[0x33]).append(game.menuItems[0x2F]).append(game.menuItems[0x07]).append(g[action - 8][1]).append("%").append("，").append(game.menuItems[0x32]).append(g[action - 8][0x02]).append(game.menuItems[0x33])));
                break;

            case 21:
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[0x27]))).append("，").append(game.menuItems[0x2D]).append(game.menuItems[0x31]).append(game.descriptions[0x22]).append("，").append(game.menuItems[0x32]).append(g[action - 8][0x02]).append(game.menuItems[0x33])));
                break;

            case 22:
                description = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[0x28]))).append("，").append(game.menuItems[0x2B]).append(game.menuItems[0x13]).append(g[action - 8][1]).append("%").append("，").append(game.menuItems[0x32]).append(g[action - 8][0x02]).append(game.menuItems[0x33])));
                break;

            default:
                break;
        }
        if (unit == -1) {
            actionTimer = 0;
            // The previous state2 is saved into mode2 before it is overwritten with 4; swapping
            // these two lines would lose the state to return to.
            mode2 = state2;
            state2 = 0x04;
            // Player attacks, heal and the 14-17 boosts all put the text at the fixed point 156,
            // 109 with active off; other actions are centred with active on.
            if (action >= 9 && action <= 13) {
                textX = 156;
                textY = 109;
                active = false;
            } else if (action >= 14 && action <= 17 || action == 8) {
                textX = 156;
                textY = 109;
                active = false;
            } else {
                textX = centerX;
                textY = 109;
                active = true;
            }

            // The player has run out of health: switch to the game-over screen.
            if (game.barSpan <= 0) {
                animFrame = 0x00;
                state2 = 0x0d;
                gameOver = true;
                // Any failure to load either image is swallowed, so one or both images can still
                // be null once gameOver is true.
                try {
                    gameOverImage = Image.createImage("/gameover.png");
                    topBackImage = Image.createImage("/topback.png");
                } catch (Exception ex8) {
                }

                // Returns null on game over, so callers must handle a null description; the text
                // position and state set above are then replaced by game-over state 0x0d.
                return null;
            }
        } else {
            // The text is centred horizontally over activeUnit, the acting unit, not over the
            // target unit passed in.
            int cx = ((UnitType) units.elementAt(activeUnit)).textX + ((UnitType) units.elementAt(activeUnit)).width / 2;
            int cy = ((UnitType) units.elementAt(activeUnit)).textY;

            // Only when damageUnit returns false is the effect text shown at the acting unit; when
            // it returns true, automatic battle is stopped and the text becomes the player name.
            if (!damageUnit(unit, chance)) {
                // Actions below 18 float at the acting unit; actions 18 and up use the centred,
                // active text box.
                if (action < 18) {
                    textX = cx;
                    textY = cy;
                    active = false;
                } else {
                    textX = centerX;
                    textY = 109;
                    active = true;
                }
                actionTimer = 0;
                mode2 = state2;
                state2 = 0x04;
            } else {
                // Automatic battle is switched off and its count reset whenever damageUnit returns
                // true.
                if (autoBattle) {
                    autoBattle = false;
                    autoBattleCount = 0;
                }

                description = game.playerName;

                textX = centerX;
                textY = 109;
                active = true;
            }
        }

        return description;
    }

}

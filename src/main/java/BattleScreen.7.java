import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    static final short LINE_HEIGHT = 60;
    static final short[] itemIds = new short[]{5, 6, 7, 8, 9, 10, 17, 18, 19, 20, 21, 22, 23, 24, 25};
    /**
     * Subtracted from item ids to index itemStats, so id 8 maps to row 0.
     */
    static final byte SUB_FOURTH = 8;
    public Image[] defaultImages = null;
    public Image cornerImage = null;
    public Image bottomImage = null;
    public Image buttonImage = null;
    public Image altImage = null;
    public Image effectImage = null;
    boolean allCleared = false;
    boolean active = false;
    byte mode4 = 1;
    int scrollX = 0;
    int scrollY = 128;
    short animFrame;
    short counter;
    int centerX;
    int bottomY;
    static GameCanvas game;
    Graphics graphics;
    byte state;
    byte state2;
    SpriteSheet menuPanel = null;
    /**
     * Passed to menuPanel's selectAnimation and advanceFrame, and element 0 is passed to draw.
     */
    int[] cameraBounds = new int[]{-1, -1, -1, 0};
    boolean pressed = false;
    private int auxState;

    /**
     * Each branch pairs one mode4 value with one game.gold value. Subtracting scrollX and scrollY
     * moves the fixed positions with the scroll. pressed is carried from selectAnimation through
     * draw to advanceFrame in that order.
     */
    public void updateAnimation() {
        if (mode4 == 5 && game.gold == 3) {
            pressed = menuPanel.selectAnimation(0, false, cameraBounds, pressed);
            menuPanel.draw(graphics, defaultImages[0], 24 - scrollX, 24 - scrollY, 0, menuPanel.loopIndex, cameraBounds[0], 20);
            pressed = menuPanel.advanceFrame(cameraBounds);
        } else if (mode4 == 10 && game.gold == 7) {
            pressed = menuPanel.selectAnimation(4, false, cameraBounds, pressed);
            menuPanel.draw(graphics, defaultImages[0], 192 - scrollX, 120 - scrollY, 0, menuPanel.loopIndex, cameraBounds[0], 20);
            pressed = menuPanel.advanceFrame(cameraBounds);
        } else if (mode4 == 15 && game.gold == 11) {
            pressed = menuPanel.selectAnimation(4, false, cameraBounds, pressed);
            menuPanel.draw(graphics, defaultImages[0], 168 - scrollX, 144 - scrollY, 0, menuPanel.loopIndex, cameraBounds[0], 20);
            pressed = menuPanel.advanceFrame(cameraBounds);
        } else if (mode4 == 20 && game.gold == 17) {
            pressed = menuPanel.selectAnimation(0, false, cameraBounds, pressed);
            menuPanel.draw(graphics, defaultImages[0], 0 - scrollX, 48 - scrollY, 0, menuPanel.loopIndex, cameraBounds[0], 20);
            pressed = menuPanel.advanceFrame(cameraBounds);
        }
    }

    /**
     * Draws the item list box and, in states 2 and 16, a text box about the highlighted item.
     * animFrame is the highlighted index into game.selectedIds and must be below its size whenever
     * the list is non-empty.
     */
    private void drawItemDetails() {
        String statText = null;

        drawBorderedBox(centerX - 70, 40, 140, 100, true);
        // Fills 3px inside the 140x100 border: 140 - 3 - 3 = 134 wide, 100 - 6 = 94 high.
        fillColorRect(centerX - 67, 43, 134, 94, 0x8F133802);

        // A four-row window that keeps the highlight on the last visible row once it passes row 3.
        // With animFrame 5, rows 2..5 are shown and the highlight sits at y = 68 + 3 * 18 = 122.
        int effectiveScroll = (animFrame - 3) > 0 ? animFrame - 3 : 0;

        graphics.setColor(0xFFF6F59E);
        graphics.drawString("" + game.descriptions[34] + game.menuItems[24], centerX - 35, 50, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(game.menuItems[25]
                + game.menuItems[8], centerX + 40, 50, Graphics.HCENTER | Graphics.TOP);

        if (game.selectedIds.size() > 0) {
            graphics.setColor(0xFF819188);
            graphics.fillRect(centerX - 67, 68 + (animFrame - effectiveScroll) * 18, 122, 16);
            graphics.setColor(0xFFCBE2D5);
            graphics.drawRect(centerX - 67, 68 + (animFrame - effectiveScroll) * 18, 122, 16);
        }

        // The window holds at most four rows. The loop reads up to index effectiveScroll +
        // visibleRows - 1, which stays in range only while animFrame < size.
        int visibleRows = game.selectedIds.size() > 4 ? 4 : game.selectedIds.size();

        for (int row = effectiveScroll; row < visibleRows + effectiveScroll; row++) {
            String extra = "";
            // Ids 16 and 17 get one suffix and 14 and 15 another. The name itself comes from
            // descriptions[id + 19].
            if (((Integer) game.selectedIds.elementAt(row)).intValue() == 16
                    || ((Integer) game.selectedIds.elementAt(row)).intValue() == 17) {
                extra = game.descriptions[37];
            } else if (((Integer) game.selectedIds.elementAt(row)).intValue() == 14
                    || ((Integer) game.selectedIds.elementAt(row)).intValue() == 15) {
                extra = game.descriptions[35];
            }
            System.out.println(game.descriptions[((Integer) game.selectedIds.elementAt(row)).intValue() + 19]);
            graphics.setColor(0xFFF6F59E);
            // When both the name and the suffix equal these fixed strings, a fixed prefix is drawn
            // in place of the name.
            if (game.descriptions[((Integer) game.selectedIds.elementAt(row)).intValue() + 19].equals("\u6b66\u5668")
                    && extra.equals("\u795d\u798f")) {
                graphics.drawString("\u9b54\u6cd5" + String.valueOf(extra), centerX - 35, 68 + (row - effectiveScroll) * 18, Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString("" + game.descriptions[((Integer) game.selectedIds.elementAt(row)).intValue() + 19] + extra, centerX - 35, 68 + (row - effectiveScroll) * 18, Graphics.HCENTER | Graphics.TOP);
            }
            // itemStats rows are indexed by id - SUB_FOURTH, so every listed id must be at least
            // 8.
            graphics.drawString("" + itemStats[((Integer) game.selectedIds.elementAt(row)).intValue() - SUB_FOURTH][0], centerX + 40, 68 + (row - effectiveScroll) * 18, Graphics.HCENTER | Graphics.TOP);
            // scroll bar; needs at least two entries to divide by
            if (game.selectedIds.size() - 1 > 0) {
                graphics.setColor(0xFFF6F59E);
                // Computes the percentage first, then scales it to the 48px track, plus 1 so the
                // bar is never empty. With 5 entries and animFrame 2: 200/4 = 50, 50 * 48/100 =
                // 24, bar 25px. The last entry gives 49, inside the 50px outline.
                graphics.fillRect(centerX + 60, bottomY - 25, 3, ((animFrame) * 100 / (game.selectedIds.size() - 1)) * (50 - 2) / 100 + 1);
                graphics.setColor(0xFF819188);
                graphics.drawRect(centerX + 60 - 1, bottomY - 25 - 1, 4, 50);
            }
        }

        // In these states the list must hold an entry at animFrame, because elementAt is called
        // without a size check.
        if (((state2 == 6 && state == 16) || state == 2)) {
            if (((Integer) game.selectedIds.elementAt(animFrame)).intValue() == SUB_FOURTH) {
                // Id 8 shows game.boxHeight instead of an itemStats value.
                statText = ("" + game.menuItems[26] + game.menuItems[7] + ":" + game.boxHeight);
            } else if (((Integer) game.selectedIds.elementAt(animFrame)).intValue() >= (SUB_FOURTH + 1)
                    && ((Integer) game.selectedIds.elementAt(animFrame)).intValue() <= 13) {
                // Ids 9..13 read column 1 of row id - 8.
                statText = ("" + game.descriptions[34] + game.menuItems[48] + game.menuItems[52] + ":"
                        + itemStats[((Integer) game.selectedIds.elementAt(animFrame)).intValue() - SUB_FOURTH][1]);
            } else if (((Integer) game.selectedIds.elementAt(animFrame)).intValue() == 14) {
                // Ids 14..17 use fixed rows 6..9, which equal id - 8. These rows also read column
                // 2.
                statText = ("" + game.menuItems[53] + game.descriptions[33] + game.descriptions[35] + ":"
                        + itemStats[6][1] + "%\uff0c" + game.menuItems[50] + itemStats[6][2] + game.menuItems[51]);
            } else if (((Integer) game.selectedIds.elementAt(animFrame)).intValue() == 15) {
                statText = ("" + game.menuItems[53] + game.descriptions[34] + game.descriptions[35] + ":"
                        + itemStats[7][1] + "%\uff0c" + game.menuItems[50] + itemStats[7][2] + game.menuItems[51]);
            } else if (((Integer) game.selectedIds.elementAt(animFrame)).intValue() == 16) {
                statText = ("" + game.menuItems[53] + game.descriptions[33] + game.menuItems[48] + ":"
                        + itemStats[8][1] + "%\uff0c" + game.menuItems[50] + itemStats[8][2] + game.menuItems[51]);
            } else if (((Integer) game.selectedIds.elementAt(animFrame)).intValue() == 17) {
                statText = ("" + game.menuItems[53] + game.descriptions[34] + game.menuItems[48] + ":"
                        + itemStats[9][1] + "%\uff0c" + game.menuItems[50] + itemStats[9][2] + game.menuItems[51]);
            }
        } else if (state2 == 14 && state == 16) {
            statText = ("" + game.menuItems[8] + game.menuItems[60]);
        }

        if (statText != null) {
            // The same box position is used in both states. Only the text colour differs: white
            // for item stats, red for state2 14.
            if ((state2 == 6 && state == 16) || state == 2) {
                layoutText(centerX - 80, game.screenHeight - 66 - 13, 0, 0, statText, graphics, 0x8F133802, 0xFFFFFFFF, true, true, true);
            } else if (state2 == 14 && state == 16) {
                layoutText(centerX - 80, game.screenHeight - 66 - 13, 0, 0, statText, graphics, 0x8F133802, 0xFFFF0000, true, true, true);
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
        int panelWidth = game.textWidth * 2 + 5 + 5;

        // The body starts 6px above the bottom of the tab row and ends at y 142. With textHeight
        // 12: panelHeight 22, y 56, height 80.
        fillColorRect(3, 40 + panelHeight - 3 - 3, game.screenWidth, 142 - (40 + panelHeight), 0x8F133802);

        for (int x = panelWidth * 2; x < game.screenWidth; x += buttonImage.getWidth()) {
            game.drawSprite(x, 40 + panelHeight - 3 - 3, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0, buttonImage, graphics, game.screenWidth, game.screenHeight, 0x14);
        }

        for (int x = 0; x < game.screenWidth; x += buttonImage.getWidth()) {
            game.drawSprite(x, 136, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0, buttonImage, graphics, game.screenWidth, game.screenHeight, 0x14);
        }

        // screenWidth / w * w is the last whole-tile boundary, and the leftover width gets one
        // partial tile. Width 176 with 10px tiles gives a partial tile at x 170, 6px wide.
        game.drawSprite(game.screenWidth / buttonImage.getWidth() * buttonImage.getWidth(), 40 + panelHeight - 3 - 3, game.screenWidth - game.screenWidth / buttonImage.getWidth() * buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0, buttonImage, graphics, game.screenWidth, game.screenHeight, 0x14);
        game.drawSprite(game.screenWidth / buttonImage.getWidth() * buttonImage.getWidth(), 136, game.screenWidth - game.screenWidth / buttonImage.getWidth() * buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0, buttonImage, graphics, game.screenWidth, game.screenHeight, 0x14);

        // The vertical edges step by the tile width. The remainder below the last whole tile is
        // drawn by the next two calls.
        for (int y = 0; y < (142 - (40 + panelHeight)) / buttonImage.getWidth(); y++) {
            game.drawSprite(0, 40 + panelHeight - 3 + y * buttonImage.getWidth() - 3, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 1, buttonImage, graphics, game.screenWidth, game.screenHeight, 0x14);
            game.drawSprite(game.screenWidth - buttonImage.getHeight(), 40 + panelHeight - 2 + y * buttonImage.getWidth() - 3, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 1, buttonImage, graphics, game.screenWidth, game.screenHeight, 0x14);
        }

        game.drawSprite(0, 40 + panelHeight - 3 + (142 - (40 + panelHeight)) / buttonImage.getWidth() * buttonImage.getWidth() - 3, 142 - (40 + panelHeight) - (142 - (40 + panelHeight)) / buttonImage.getWidth() * buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 1, buttonImage, graphics, game.screenWidth, game.screenHeight, 0x14);
        game.drawSprite(game.screenWidth - buttonImage.getHeight(), 40 + panelHeight - 2 - 3 + (142 - (40 + panelHeight)) / buttonImage.getWidth() * buttonImage.getWidth(), 142 - (40 + panelHeight) - (142 - (40 + panelHeight)) / buttonImage.getWidth() * buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 1, buttonImage, graphics, game.screenWidth, game.screenHeight, 0x14);

        game.drawSprite(0, 139 - cornerImage.getHeight(), cornerImage.getWidth(), cornerImage.getHeight(), 0, 0, 0, cornerImage, graphics, game.screenWidth, game.screenHeight, 0x14);
        game.drawSprite(game.screenWidth - cornerImage.getWidth(), 139 - cornerImage.getHeight(), cornerImage.getWidth(), cornerImage.getHeight(), 0, 0, 4, cornerImage, graphics, game.screenWidth, game.screenHeight, 0x14);

        graphics.setColor(textColorActive);
        graphics.drawString(game.menuItems[22] + game.menuItems[24], centerX - 40 - 3, 66, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString(game.menuItems[23], centerX + 40 - 3, 66, Graphics.HCENTER | Graphics.TOP);

        // A two-row window that keeps the highlight on the second row. With animFrame 4, rows 3
        // and 4 are shown and the highlight is one row down.
        int startRow = (animFrame - 1) > 0 ? animFrame - 1 : 0;

        // && binds tighter than ||. The highlight is drawn only when the list of the selected tab
        // is non-empty.
        if (game.rectList.size() > 0 && counter == 0
                || game.spawnList.size() > 0 && counter == 1
                || game.ownedIds.size() > 0 && counter == 2) {
            graphics.setColor(0xFF819188);
            graphics.fillRect(centerX - 86, 83 + (animFrame - startRow) * (game.textHeight + 2), 157, game.textHeight + 2);
            graphics.setColor(0xFFCBE2D5);
            graphics.drawRect(centerX - 86, 83 + (animFrame - startRow) * (game.textHeight + 2), 157, game.textHeight + 2);
        }

        int rows;
        if (counter == 0) {
            // At most two rows are shown. The loop stays in range only while animFrame < size.
            rows = game.rectList.size() > 2 ? 2 : game.rectList.size();
            for (int i = startRow; i < rows + startRow; i++) {
                graphics.setColor(0xFFF6F59E);
                // rectList and spawnList entries are short[] pairs: [0] indexes descriptions and
                // [1] is the number shown on the right.
                graphics.drawString("" + game.descriptions[((short[]) game.rectList.elementAt(i))[0]] + game.descriptions[11], centerX - 39, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("" + ((short[]) game.rectList.elementAt(i))[1], centerX + 40, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
            }

            if (game.rectList.size() - 1 > 0) {
                graphics.setColor(0xFFF6F59E);
                graphics.fillRect(centerX + 74, bottomY - 23 - 3, 3, animFrame * 100 / (game.rectList.size() - 1) * (50 - 2) / 100 + 1);
                graphics.setColor(0xFF819188);
                graphics.drawRect(centerX + 74 - 1, bottomY - 23 - 1 - 3, 4, 50);
            }
        } else if (counter == 1) {
            rows = game.spawnList.size() > 2 ? 2 : game.spawnList.size();
            for (int i = startRow; i < rows + startRow; i++) {
                String suffix = "";
                // Ids 12..15 and 17..20 get different suffixes, and id 16 gets none.
                if (((short[]) game.spawnList.elementAt(i))[0] >= 12
                        && ((short[]) game.spawnList.elementAt(i))[0] <= 15) {
                    suffix = game.descriptions[16];
                } else if (((short[]) game.spawnList.elementAt(i))[0] >= 17
                        && ((short[]) game.spawnList.elementAt(i))[0] <= 20) {
                    suffix = game.descriptions[26];
                }
                graphics.setColor(0xFFF6F59E);
                graphics.drawString("" + game.descriptions[((short[]) game.spawnList.elementAt(i))[0]] + suffix, centerX - 39, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("" + ((short[]) game.spawnList.elementAt(i))[1], centerX + 40, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
            }

            if (game.spawnList.size() - 1 > 0) {
                graphics.setColor(0xFFF6F59E);
                graphics.fillRect(centerX + 74, bottomY - 23 - 3, 3, animFrame * 100 / (game.spawnList.size() - 1) * (50 - 2) / 100 + 1);
                graphics.setColor(0xFF819188);
                graphics.drawRect(centerX + 74 - 1, bottomY - 23 - 1 - 3, 4, 50);
            }
        } else if (counter == 2) {
            rows = game.ownedIds.size() > 2 ? 2 : game.ownedIds.size();
            for (int i = startRow; i < rows + startRow; i++) {
                graphics.setColor(0xFFF6F59E);
                graphics.drawString("" + game.descriptions[((Integer) game.ownedIds.elementAt(i)).intValue()] + game.descriptions[4], centerX - 39, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
                // Owned entries always show a count of 1.
                graphics.drawString("" + (1), centerX + 40, 86 + (i - startRow) * (game.textHeight + 2) - 3, Graphics.HCENTER | Graphics.TOP);
            }

            if (game.ownedIds.size() - 1 > 0) {
                graphics.setColor(0xFFF6F59E);
                graphics.fillRect(centerX + 74, bottomY - 23 - 3, 3, animFrame * 100 / (game.ownedIds.size() - 1) * (50 - 2) / 100 + 1);
                graphics.setColor(0xFF819188);
                graphics.drawRect(centerX + 74 - 1, bottomY - 23 - 1 - 3, 4, 50);
            }
        }

        // tab headers: the selected tab is drawn open, the others closed with an edge strip
        for (int i = 0; i < 3; i++) {
            if (counter == i) {
                // The selected tab is drawn with false and the others with true. Both use the same
                // geometry.
                drawBorderedBox(i * panelWidth, 37, panelWidth, panelHeight, false);
                fillColorRect(i * panelWidth + 3, 40, panelWidth - 3 - 3, panelHeight - 3 - 3, 0x8F133802);
                graphics.setColor(textColorActive);
                graphics.drawString(game.menuItems[26 + i], i * panelWidth + panelWidth / 2, 41, Graphics.HCENTER | Graphics.TOP);
            } else {
                drawBorderedBox(i * panelWidth, 37, panelWidth, panelHeight, true);
                int width;
                // When the first tab is selected, closed tabs get a full-width strip. Otherwise
                // the strip starts 3px in and covers panelWidth - 3. These strips go to
                // game.screenGraphics, not this.graphics.
                if (counter != 0) {
                    width = (panelWidth - 3) / buttonImage.getWidth();
                    for (int x = 0; x < width; x++) {
                        game.drawSprite(i * panelWidth + 3, 40 + panelHeight - buttonImage.getHeight() - 3, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0, buttonImage, game.screenGraphics, game.screenWidth, game.screenHeight, 0x14);
                    }
                    game.drawSprite(i * panelWidth + 3 + buttonImage.getWidth() * width, 40 + panelHeight - buttonImage.getHeight() - 3, panelWidth - 3 - buttonImage.getWidth() * width, buttonImage.getHeight(), 0, 0, 0, buttonImage, game.screenGraphics, game.screenWidth, game.screenHeight, 0x14);
                } else {
                    width = panelWidth / buttonImage.getWidth();
                    for (int x = 0; x < width; x++) {
                        game.drawSprite(i * panelWidth, 40 + panelHeight - buttonImage.getHeight() - 3, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0, buttonImage, game.screenGraphics, game.screenWidth, game.screenHeight, 0x14);
                    }
                    game.drawSprite(i * panelWidth + buttonImage.getWidth() * width, 40 + panelHeight - buttonImage.getHeight() - 3, panelWidth - buttonImage.getWidth() * width, buttonImage.getHeight(), 0, 0, 0, buttonImage, game.screenGraphics, game.screenWidth, game.screenHeight, 0x14);
                }
                fillColorRect(i * panelWidth + 3, 40, panelWidth - 3 - 3, panelHeight - 3 - 3, 0x8F133802);
                graphics.setColor(textColorInactive);
                graphics.drawString(game.menuItems[26 + i], i * panelWidth + panelWidth / 2, 41, Graphics.HCENTER | Graphics.TOP);
            }
        }

        // The left bottom piece is drawn only when the selected tab is not the first. The right
        // piece is always drawn.
        if (counter != 0) {
            game.drawSprite(counter * panelWidth + 3 - bottomImage.getHeight(), 40 + panelHeight - bottomImage.getHeight() - 3, bottomImage.getWidth(), bottomImage.getHeight(), 0, 0, 2, bottomImage, game.screenGraphics, game.screenWidth, game.screenHeight, 0x14);
        }

        game.drawSprite(counter * panelWidth + panelWidth - 3, 40 + panelHeight - bottomImage.getHeight(), bottomImage.getWidth() - 3, bottomImage.getHeight(), 0, 0, 1, bottomImage, game.screenGraphics, game.screenWidth, game.screenHeight, 0x14);

        String effectText = null;

        // The effect text describes the highlighted entry of the selected tab. The final else
        // covers counter 2 and any other value.
        if (counter == 0) {
            if (game.rectList.size() > 0) {
                // The id is narrowed to byte for describeEffect, so ids above 127 wrap to negative
                // values.
                effectText = describeEffect((byte) ((short[]) game.rectList.elementAt(animFrame))[0]);
            }
        } else if (counter == 1) {
            if (game.spawnList.size() > 0) {
                effectText = describeEffect((byte) ((short[]) game.spawnList.elementAt(animFrame))[0]);
            }
        } else if (game.ownedIds.size() > 0) {
            effectText = describeEffect((byte) ((Integer) game.ownedIds.elementAt(animFrame)).intValue());
        }

        if (effectText != null) {
            layoutText(centerX - 80, game.screenHeight - 78 - 3, 0, 0, effectText,
                    graphics, 0x8F133802, 0xFFFFFFFF, true, true, true);
        }
    }
}

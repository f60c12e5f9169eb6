import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the two-tab item list: tab 0 (counter 0) lists the fixed itemIds catalogue, tab 1 lists
 * entries held in game.rectList and game.spawnList.
 */
public class BattleScreen {
	static final short LINE_HEIGHT = 60;
	static final short[][] itemStats = { { 15, 15, 3 }, { 50, 55, 13 }, { 100, 115, 28 }, { 15, 20, 5 },
			{ 50, 70, 17 }, { 100, 135, 33 } };
	static final short[][] itemDetails = { { 0, 0, 35, 8 }, { 0, 0, 85, 21 }, { 0, 0, 105, 26 }, { 0, 0, 135, 33 },
			{ 10, 3, 40, 10 }, { 0, 1, 60, 15 }, { 5, 3, 80, 20 }, { 0, 2, 100, 25 }, { 20, 2, 120, 30 } };
	static final short[] itemIds = { 5, 6, 7, 8, 9, 10, 17, 18, 19, 20, 21, 22, 23, 24, 25 };

	public Image cornerImage;
	public Image bottomImage;
	public Image buttonImage;
	public Image altImage;
	public Image bottomBar;
	public Image barImage;
	boolean allCleared;
	boolean active;
	byte mode4 = 1;
	int goodsCount;
	short animFrame;
	short counter;
	int centerX;

	// objects
	static GameCanvas game;
	Graphics graphics;

	static final byte SUB_FOURTH = 8;
	byte state;

	// 绘制物品列表
	private void drawItemList() {

		System.out.println(" goodsnum" + goodsCount);
		System.out.println("iLiquidmedicine" + game.rectList.size() + "iBadgeItem" + game.spawnList.size());
		int row;
		int textColor = -592482;
		int dimColor = -6121672;
		int tabWidth = game.textWidth * 2 + 10;
		int tabHeight = game.textHeight + 10;
		// The list background ends at y 136, exactly where the bottom border row starts, since 37
		// + tabHeight - 3 + 142 - (40 + tabHeight) = 136.
		fillColorRect(3, 37 + tabHeight - 3, GameCanvas.screenWidth, 142 - (40 + tabHeight), -1894565886);

		// frame around the list area
		int i;
		// The top border starts right of the two tabs so it does not cover them.
		for (i = tabWidth * 2; i < GameCanvas.screenWidth; i += buttonImage.getWidth()) {
			game.drawSprite(i, 37 + tabHeight - 3, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0,
					buttonImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		}

		for (i = 0; i < GameCanvas.screenWidth; i += buttonImage.getWidth()) {
			game.drawSprite(i, 136, buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0,
					buttonImage, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		}

		// Tiles cover whole multiples of the image width, and this piece fills the rest; with
		// screenWidth 176 and a 24 px tile, 7 tiles cover 168 px and this piece is 8 px wide.
		game.drawSprite(GameCanvas.screenWidth / buttonImage.getWidth() * buttonImage.getWidth(),
				37 + tabHeight - 3, GameCanvas.screenWidth
						- GameCanvas.screenWidth / buttonImage.getWidth() * buttonImage.getWidth(),
				buttonImage.getHeight(), 0, 0, 0, buttonImage, graphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);
		game.drawSprite(GameCanvas.screenWidth / buttonImage.getWidth() * buttonImage.getWidth(),
				136, GameCanvas.screenWidth
						- GameCanvas.screenWidth / buttonImage.getWidth() * buttonImage.getWidth(),
				buttonImage.getHeight(), 0, 0, 0, buttonImage, graphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);

		for (i = 0; i < (142 - (40 + tabHeight)) / buttonImage.getWidth(); ++i) {
			game.drawSprite(0, 40 + tabHeight - 3 + i * buttonImage.getWidth(), buttonImage.getWidth() - 3,
					buttonImage.getHeight(), 0, 0, 1, buttonImage, graphics, GameCanvas.screenWidth,
					GameCanvas.screenHeight, 20);
			game.drawSprite(GameCanvas.screenWidth - buttonImage.getHeight(),
					tabHeight + 37 + 1 + i * buttonImage.getWidth() - 3, buttonImage.getWidth(),
					buttonImage.getHeight(), 0, 0, 1, buttonImage, graphics, GameCanvas.screenWidth,
					GameCanvas.screenHeight, 20);
		}

		// Same remainder piece for the side borders, covering the height left after whole tiles.
		game.drawSprite(0,
				40 + tabHeight - 3 + (142 - (40 + tabHeight)) / buttonImage.getWidth()
						* buttonImage.getWidth() - 3,
				142 - (40 + tabHeight)
						- (142 - (40 + tabHeight)) / buttonImage.getWidth() * buttonImage.getWidth(),
				buttonImage.getHeight(), 0, 0, 1, buttonImage, graphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);
		game.drawSprite(GameCanvas.screenWidth - buttonImage.getHeight(),
				40 + tabHeight - 3 - 2 + (142 - (40 + tabHeight)) / buttonImage.getWidth()
						* buttonImage.getWidth(),
				142 - (40 + tabHeight)
						- (142 - (40 + tabHeight)) / buttonImage.getWidth() * buttonImage.getWidth(),
				buttonImage.getHeight(), 0, 0, 1, buttonImage, graphics, GameCanvas.screenWidth,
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
		graphics.drawString(game.menuItems[22] + game.menuItems[24], centerX - 45, 64, 17);
		graphics.drawString(game.menuItems[23], centerX + 15, 64, 17);
		graphics.drawString(game.menuItems[56], centerX + 60, 64, 17);
		// first visible row
		i = animFrame - 1 > 0 ? animFrame - 1 : 0;
		int count;
		// The catalogue always has a selection, but the owned tab only highlights when it holds at
		// least one entry.
		if (counter == 0 || game.rectList.size() + game.spawnList.size() >= 1) {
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
				// from itemStats[id - 5], 17..20 and 21..25 from itemDetails[id - 17]; ids 11..16
				// never appear here.
				if (itemIds[row] >= 5 && itemIds[row] <= 10) {
					graphics.drawString(game.descriptions[itemIds[row]] + game.descriptions[11], centerX - 39,
							82 + (row - i) * (game.textHeight + 4), 17);
					// The catalogue tab shows column 1 of itemStats, while the owned tab shows
					// column 2; for id 7 this one prints itemStats[2][1] = 115.
					graphics.drawString("" + itemStats[itemIds[row] - 5][1], centerX + 60,
							82 + (row - i) * (game.textHeight + 4), 17);
					found = 0;

					// Entries are short arrays whose element 0 is the item id and element 1 the
					// number drawn in the middle column; an id with no entry shows 0.
					for (int j = 0; j < game.rectList.size(); ++j) {
						if (((short[]) game.rectList.elementAt(j))[0] == itemIds[row]) {
							graphics.drawString("" + ((short[]) game.rectList.elementAt(j))[1], centerX + 15,
									82 + (row - i) * (game.textHeight + 4), 17);
							found = 1;
							break;
						}
					}

					if (found == 0) {
						graphics.drawString("" + 0, centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					}
				} else if (itemIds[row] >= 17 && itemIds[row] <= 20) {
					graphics.drawString(game.descriptions[itemIds[row]] + game.descriptions[26], centerX - 39,
							82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + itemDetails[itemIds[row] - 17][2], centerX + 60,
							82 + (row - i) * (game.textHeight + 4), 17);
					found = 0;

					for (int j = 0; j < game.spawnList.size(); ++j) {
						if (((short[]) game.spawnList.elementAt(j))[0] == itemIds[row]) {
							graphics.drawString("" + ((short[]) game.spawnList.elementAt(j))[1], centerX + 15,
									82 + (row - i) * (game.textHeight + 4), 17);
							found = 1;
							break;
						}
					}

					if (found == 0) {
						graphics.drawString("" + 0, centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					}
				} else if (itemIds[row] >= 21 && itemIds[row] <= 25) {
					graphics.drawString(game.descriptions[itemIds[row]], centerX - 39,
							82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + itemDetails[itemIds[row] - 17][2], centerX + 60,
							82 + (row - i) * (game.textHeight + 4), 17);
					found = 0;

					for (int j = 0; j < game.spawnList.size(); ++j) {
						if (((short[]) game.spawnList.elementAt(j))[0] == itemIds[row]) {
							graphics.drawString("" + ((short[]) game.spawnList.elementAt(j))[1], centerX + 15,
									82 + (row - i) * (game.textHeight + 4), 17);
							found = 1;
							break;
						}
					}

					if (found == 0) {
						graphics.drawString("" + 0, centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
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
			count = game.rectList.size() + game.spawnList.size() > 2 ? 2 : game.rectList.size() + game.spawnList.size();
			int index = i;

			// owned items: entries of rectList first, then those of spawnList
			for (row = i; row < count + i; ++row) {
				graphics.setColor(textColor);
				if (index < game.rectList.size()) {
					graphics.drawString(game.descriptions[((short[]) game.rectList.elementAt(index))[0]]
							+ game.descriptions[11], centerX - 39, 82 + (index - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + ((short[]) game.rectList.elementAt(index))[1], centerX + 15,
							82 + (row - i) * (game.textHeight + 4), 17);
					// Rect entries index itemStats[id - 5], so their ids must lie in 5..10, the
					// six rows of itemStats.
					graphics.drawString("" + itemStats[((short[]) game.rectList.elementAt(index))[0] - 5][2],
							centerX + 60, 82 + (row - i) * (game.textHeight + 4), 17);
					++index;
				} else if (index <= game.rectList.size() - 1 || game.spawnList.size() == 0) {
					++count;
				} else if (((short[]) game.spawnList.elementAt(index - game.rectList.size()))[0] < 17) {
					graphics.drawString(game.descriptions[((short[]) game.spawnList.elementAt(index - game.rectList
							.size()))[0]] + game.descriptions[16], centerX - 39, 82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + ((short[]) game.spawnList.elementAt(index - game.rectList.size()))[1],
							centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					++index;
				} else if (((short[]) game.spawnList.elementAt(index - game.rectList.size()))[0] >= 17
						&& ((short[]) game.spawnList.elementAt(index - game.rectList.size()))[0] <= 20) {
					graphics.drawString(game.descriptions[((short[]) game.spawnList.elementAt(index - game.rectList
							.size()))[0]] + game.descriptions[26], centerX - 39, 82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + ((short[]) game.spawnList.elementAt(index - game.rectList.size()))[1],
							centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					// Spawn ids from 17 up index itemDetails[id - 17], so they must lie in 17..25,
					// the nine rows of itemDetails.
					graphics.drawString(
							""
									+ itemDetails[((short[]) game.spawnList.elementAt(index - game.rectList.size()))[0]
											- 17][3], centerX + 60, 82 + (row - i) * (game.textHeight + 4), 17);
					++index;
				} else if (((short[]) game.spawnList.elementAt(index - game.rectList.size()))[0] >= 21
						&& ((short[]) game.spawnList.elementAt(index - game.rectList.size()))[0] <= 25) {
					graphics.drawString(game.descriptions[((short[]) game.spawnList.elementAt(index - game.rectList
							.size()))[0]], centerX - 39, 82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString("" + ((short[]) game.spawnList.elementAt(index - game.rectList.size()))[1],
							centerX + 15, 82 + (row - i) * (game.textHeight + 4), 17);
					graphics.drawString(
							""
									+ itemDetails[((short[]) game.spawnList.elementAt(index - game.rectList.size()))[0]
											- 17][3], centerX + 60, 82 + (row - i) * (game.textHeight + 4), 17);
					++index;
				} else {
					++count;
				}
			}

			// The bar divides by the owned count minus one, so this guard keeps it to two or more
			// entries and the divisor above zero.
			if (game.spawnList.size() + game.rectList.size() - 1 > 0) {
				System.out.println(animFrame + "heght" + (goodsCount + game.rectList.size() - 1));
				graphics.setColor(textColor);
				graphics.fillRect(GameCanvas.screenWidth - 3 - 7, 76, 3,
						animFrame * 100 / (game.spawnList.size() + game.rectList.size() - 1) * 48 / 100 + 1);
				graphics.setColor(-8285816);
				graphics.drawRect(GameCanvas.screenWidth - 3 - 8, 75, 4, 50);
			}
		}

		// tabs
		for (i = 0; i < 2; ++i) {
			if (counter == i) {
				drawBorderedBox(i * tabWidth, 37, tabWidth, tabHeight, false);
				fillColorRect(i * tabWidth + 3, 37 + 3, tabWidth - 6,
						tabHeight - 6, -1894565886);
				graphics.setColor(textColor);
				graphics.drawString(game.menuItems[20 + i], i * tabWidth + tabWidth / 2, 41, 17);
			} else {
				drawBorderedBox(i * tabWidth, 37, tabWidth, tabHeight, true);
				if (counter != 0) {
					count = (tabWidth - 3) / buttonImage.getWidth();

					int tile;
					for (tile = 0; tile < count; ++tile) {
						game.drawSprite(i * tabWidth + 3, 37 + tabHeight - buttonImage.getHeight(),
								buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0,
								buttonImage, game.screenGraphics, GameCanvas.screenWidth,
								GameCanvas.screenHeight, 20);
					}

					game.drawSprite(i * tabWidth + 3 + buttonImage.getWidth() * count, 37 + tabHeight
							- buttonImage.getHeight(), tabWidth - 3
							- buttonImage.getWidth() * count, buttonImage.getHeight(), 0, 0, 0,
							buttonImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							20);
				} else {
					count = tabWidth / buttonImage.getWidth();

					int tile;
					for (tile = 0; tile < count; ++tile) {
						game.drawSprite(i * tabWidth, 37 + tabHeight - buttonImage.getHeight(),
								buttonImage.getWidth(), buttonImage.getHeight(), 0, 0, 0,
								buttonImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
								20);
					}

					game.drawSprite(i * tabWidth + buttonImage.getWidth() * count, 37 + tabHeight - buttonImage
							.getHeight(), tabWidth - buttonImage.getWidth() * count, buttonImage
							.getHeight(), 0, 0, 0, buttonImage, game.screenGraphics, GameCanvas.screenWidth,
							GameCanvas.screenHeight, 20);
				}

				fillColorRect(i * tabWidth + 3, 37 + 3, tabWidth - 6, tabHeight - 6, -1894565886);
				graphics.setColor(dimColor);
				graphics.drawString(game.menuItems[20 + i], i * tabWidth + tabWidth / 2, 41, 17);
			}
		}

		// The selected tab's left edge piece is drawn only when another tab lies to its left.
		if (counter != 0) {
			game.drawSprite(counter * tabWidth + 3 - bottomImage.getHeight(), 37 + tabHeight - bottomImage.getHeight(),
					bottomImage.getWidth(), bottomImage.getHeight(), 0, 0, 2, bottomImage, game.screenGraphics,
					GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		}

		game.drawSprite(counter * tabWidth + tabWidth - 3, 37 + tabHeight - bottomImage.getHeight(), bottomImage.getWidth(),
				bottomImage.getHeight(), 0, 0, 1, bottomImage, game.screenGraphics, GameCanvas.screenWidth,
				GameCanvas.screenHeight, 20);
		String description = null;
		if (counter == 0) {
			// Ids are at most 25, so the byte cast keeps them unchanged.
			description = describeEffect((byte) itemIds[animFrame]);
		} else if (counter == 1) {
			if (game.rectList.size() > 0) {
				if (animFrame < game.rectList.size()) {
					description = describeEffect((byte) ((short[]) game.rectList.elementAt(animFrame))[0]);
				} else if (game.spawnList.size() > 0
						&& (byte) ((short[]) game.spawnList.elementAt(animFrame - game.rectList.size()))[0] >= 17) {
					description = describeEffect(
							(byte) ((short[]) game.spawnList.elementAt(animFrame - game.rectList.size()))[0]);
				} else {
					// Owned spawn entries with ids below 17 get this fixed text in place of an
					// effect description.
					description = game.menuItems[45] + game.menuItems[21];
				}
			} else if (game.spawnList.size() > 0 && animFrame < game.rectList.size()) {
				description = describeEffect((byte) ((short[]) game.spawnList.elementAt(animFrame))[0]);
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
			layoutText(centerX - 80, GameCanvas.screenHeight - 78 - 3, 0, 0, game.menuItems[6] + game.menuItems[60],
					graphics, -1894565886, -65536, true, true, true);
		}

		graphics.drawImage(bottomBar, 0, GameCanvas.screenHeight - bottomBar.getHeight(), 0);
		if (counter == 0) {
			if (state == 7) {
				// barImage is a strip of nine equal frames; with a height of 180 each frame is 20
				// px, and frames 6 and 3 start at y 120 and 60.
				game.drawSprite(2,
						GameCanvas.screenHeight - barImage.getHeight() / 9 - 2 - 3,
						barImage.getWidth(), barImage.getHeight() / 9, 0, 0, 0,
						barImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						20);
			}
		} else if (counter == 1) {
			game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight() / 9 - 2 - 3,
					barImage.getWidth(), barImage.getHeight() / 9 , 0,
					barImage.getHeight() / 9 * 6, 0, barImage, game.screenGraphics,
					GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		}

		game.drawSprite(GameCanvas.screenWidth - barImage.getWidth() - 2,
				GameCanvas.screenHeight - barImage.getHeight() / 9
						- 2 - 3,
				barImage.getWidth(), barImage.getHeight() / 9, 0,
				barImage.getHeight() / 9 * 3, 0,
				barImage, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);

	}

	/**
	 * Leaves the colour set on graphics, so later text must set its own colour first.
	 */
	private void fillColorRect(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}
}

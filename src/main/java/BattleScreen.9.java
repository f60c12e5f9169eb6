import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle header, number and text-panel drawing. The images must be assigned before any draw method
 * runs.
 */
public class BattleScreen {

    public Image playerImage = null;
    public Image bottomImage = null;
    public Image buttonImage = null;
    public Image altImage = null;
    public Image arrowImage = null;
    public Image hpBarImage = null;
    public Image bubbleImage = null;
    public Image gaugeImage = null;
    public Image digitsImage = null;
    public Image enemyImage = null;
    public Image iconsImage = null;
    
    byte enemyCount;
    
    Vector enemyList = null;

    static byte hoveredCard = -1; 
    
    static byte currentBank = -1;
    
    boolean isActive = false;
    
    static byte selectedUnit = -1;
 
    short enemyTotalHp; 
    short enemyTotalAttack;
    
    byte step;
    byte step2;

    static GameCanvas gameRef;
    
    Graphics graphicsRef;
    
    String levelIndicator = null;
    
    short tapStartX;
    
    byte[] buffer = null;
    
    byte animFrame = 0;

    /**
     * Starts at 9 so the first player draw uses frame 4 before the loop settles.
     */
    byte animFrame2 = 9;
    
    /**
     * Horizontal centre used by layoutText when middle is set.
     */
    int center;
    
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
		if (w - bottomImage.getWidth() * 2 > 0)
		{
			tmp_columns = (w - bottomImage.getWidth() * 2)
								   / (buttonImage.getWidth()) + 1;
		}
			
		if (withBottom)
		{
			if (h - bottomImage.getHeight() * 2 > 0)
			{
				tmp_rows = (h - bottomImage.getHeight() * 2)
								   / (buttonImage.getWidth()) + 1;
			}
		}
		else
		{
			if (h - bottomImage.getHeight() > 0)
			{
				tmp_rows = (h - bottomImage.getHeight() * 2)
								/ (buttonImage.getWidth()) + 1;
			}
		}
		
		
		// Corners
		gameRef.drawSprite(x, y, bottomImage.getWidth(), bottomImage.getHeight(),
						0, 0, 0, bottomImage, gameRef.screenGraphics,
						GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		// The same corner image is reused for every corner, each with its own transform argument.
		gameRef.drawSprite(x + w - bottomImage.getWidth(), y,
				bottomImage.getWidth(), bottomImage.getHeight(),
				0, 0, 
				4, bottomImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
				Graphics.TOP | Graphics.LEFT);
		
		// Without a bottom, the lower corners and edge are left out and the panel stays open
		// below.
		if (withBottom)
		{
			gameRef.drawSprite(x, y + h - bottomImage.getHeight(),
					bottomImage.getWidth(), bottomImage.getHeight(),
					0, 0, 
					1,
					bottomImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
					Graphics.TOP | Graphics.LEFT);
				
			gameRef.drawSprite(x + w - bottomImage.getWidth(), y + h - bottomImage.getHeight(),
					bottomImage.getWidth(), bottomImage.getHeight(),
					0, 0, 
					2,
					bottomImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
					Graphics.TOP | Graphics.LEFT);
		}
			
		// Draw horizontal border
		w_count = w - bottomImage.getWidth() * 2;
			
		// w_count is the span still uncovered. Each full tile subtracts its width, and the last
		// column draws only what remains.
		for (int column=0; column<tmp_columns; column++)
		{
			// With one column, a single tile is stretched across the whole span.
			if (tmp_columns == 1)
			{
				gameRef.drawSprite(x + bottomImage.getWidth(), y,
						w - bottomImage.getWidth() * 2, buttonImage.getHeight(),
						0, 0, 
						0,
						buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				
				if (withBottom)
				{
					gameRef.drawSprite(x + bottomImage.getWidth(), y + h - buttonImage.getHeight(),
						w - bottomImage.getWidth() * 2, buttonImage.getHeight(),
						0, 0, 
						0,
						buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			else
			{
				if (w_count >= buttonImage.getWidth())
				{
					gameRef.drawSprite(x + column * buttonImage.getWidth() + bottomImage.getWidth(), y,
							buttonImage.getWidth(), buttonImage.getHeight(),
							0, 0, 
							0,
							buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							Graphics.TOP | Graphics.LEFT);
					
					if (withBottom)
					{
						gameRef.drawSprite(x + column * buttonImage.getWidth() + bottomImage.getWidth(),
							y + h - buttonImage.getHeight(),
							buttonImage.getWidth(), buttonImage.getHeight(),
							0, 0, 
							0,
							buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							Graphics.TOP | Graphics.LEFT);
					}
					w_count -= buttonImage.getWidth();
				}
				else
				{
					gameRef.drawSprite(x + column * buttonImage.getWidth() + bottomImage.getWidth(), y,
							w_count, buttonImage.getHeight(),
							0, 0, 
							0,
							buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							Graphics.TOP | Graphics.LEFT);
					
					if (withBottom)
					{
						gameRef.drawSprite(x + column * buttonImage.getWidth() + bottomImage.getWidth(),
							y + h - buttonImage.getHeight(),
							w_count, buttonImage.getHeight(),
							0, 0, 
							0,
							buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
							Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
			
		// Draw vertical border
		w_count = h - bottomImage.getHeight() * 2;
		// Without a bottom, the sides cover the height minus the top corner and 3 px.
		if (!withBottom)
		{
			w_count = h - bottomImage.getHeight() - 3;
		}
			
		for (int row=0; row<tmp_rows; row++)
		{
			if (tmp_rows == 1)
			{
				gameRef.drawSprite(x, y + bottomImage.getHeight(),
						w_count, buttonImage.getHeight(),
						0, 0, 
						1,
						buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				
				gameRef.drawSprite(x + w - buttonImage.getHeight(),
						y + bottomImage.getHeight(),
						w_count, buttonImage.getHeight(),
						0, 0, 
						1,
						buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				break;
			}
			else
			{
				if (w_count >= buttonImage.getWidth())
				{
					gameRef.drawSprite(x, y + row * buttonImage.getWidth() + bottomImage.getHeight(),
						buttonImage.getWidth(), buttonImage.getHeight(),
						0, 0, 
						1,
						buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
					
					gameRef.drawSprite(x + w - buttonImage.getHeight(),
						y + row * buttonImage.getWidth() + bottomImage.getHeight(),
						buttonImage.getWidth(), buttonImage.getHeight(),
						0, 0, 
						1,
						buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
					w_count -= buttonImage.getWidth();
				}
				else
				{
					gameRef.drawSprite(x, y + row * buttonImage.getWidth() + bottomImage.getHeight(),
						w_count, buttonImage.getHeight(),
						0, 0, 
						1,
						buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
					
					gameRef.drawSprite(x + w - buttonImage.getHeight(),
						y + row * buttonImage.getWidth() + bottomImage.getHeight(),
						w_count, buttonImage.getHeight(),
						0, 0, 
						1,
						buttonImage, gameRef.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,
						Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
    
	public void drawPanel(byte index)
	{
		gameRef.drawSprite(0, 0, altImage.getWidth(), altImage.getHeight(), 
						0, 0, 0, altImage, graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);	
		
		int firstBar;
		int secondBar;
		int firstBarMax;
		int secondBarMax;
		// Third bar is only shown for the player (index -1)
		int thirdBar = 0;
		int thirdBarMax = 0;
		
		if (index == -1)
		{
			gameRef.drawSprite(4, 4, 20, 24, 20 * (animFrame2 / 2), 0, 0, playerImage,
							graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			
			firstBar = gameRef.autoPlaySpeed;
			secondBar = gameRef.autoPlaySpeedMax;
			thirdBar = gameRef.autoClickCounter;
			firstBarMax = gameRef.maxAutoPlaySpeed;
			secondBarMax = gameRef.secondGaugeMax;
			thirdBarMax = gameRef.thirdGaugeMax;
			
			// Portrait animation cycle: it starts at 9 (frame 4, offset 80) and from then on
			// repeats 10, 11, 6, 7. That draws frame 5 twice, then frame 3 twice, and skips 8 and
			// 9.
			animFrame2 ++;
			
			if (animFrame2 >= 12)
			{
				animFrame2 = 6;
			}
			else if (animFrame2 >= 8 && animFrame2 < 10)
			{
				animFrame2 = 10;
			}
		}
		else
		{
			// An index past the end is moved back by one only, so the index must be at most
			// enemyList.size().
			if (index > enemyList.size() - 1)
			{
				index = (byte)Math.max(0, (byte)(index - 1));
			}
			
			// Types 1, 11, 19 and 20 show enemyImage in place of the unit's own sprite frame.
			if (((UnitType)enemyList.elementAt(index)).type != 1 && 
				((UnitType)enemyList.elementAt(index)).type != 11 &&
				((UnitType)enemyList.elementAt(index)).type != 19 &&
				((UnitType)enemyList.elementAt(index)).type != 20)
			{
				((UnitType)enemyList.elementAt(index)).drawAltFrame((byte) 0, 
						((UnitType)enemyList.elementAt(index)).sprite, 4, 4, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				gameRef.drawSprite(4, 4, enemyImage.getWidth(), enemyImage.getHeight(), 
						0, 0, 0, enemyImage, graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			}
			
			firstBar = ((UnitType)enemyList.elementAt(index)).cooldown;
			secondBar = ((UnitType)enemyList.elementAt(index)).cooldownTimer;
			firstBarMax = ((UnitType)enemyList.elementAt(index)).shield;
			secondBarMax = ((UnitType)enemyList.elementAt(index)).shieldCurrent;
		}
		
		// Bar frames
		gameRef.drawSprite(32, 4, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, 0, arrowImage,
				graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		
		// The second bar frame appears only with a non-zero max. Its fill below is still guarded
		// only by the value.
		if (secondBarMax != 0)
		{
			gameRef.drawSprite(32, 14, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, 0, arrowImage,
					graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
		
		if (index == -1)
		{
			gameRef.drawSprite(32, 24, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, 0, arrowImage,
					graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
		
		// Bar fills, proportional to value / max
		if (firstBar > 0)
		{
			// Fill width is the image width times value over max, multiplied first to keep integer
			// precision. For example, a 40 px image at 3 of 4 gives 30 px. The max must be
			// non-zero whenever the value is positive.
			gameRef.drawSprite(33, 5, hpBarImage.getWidth() * firstBar / firstBarMax, hpBarImage.getHeight(), 0, 0, 0, hpBarImage,
					graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
			
		if (secondBar > 0)
		{
			gameRef.drawSprite(33, 15, bubbleImage.getWidth() * secondBar / secondBarMax, bubbleImage.getHeight(), 0, 0, 0, bubbleImage,
					graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
			
		// The third fill is guarded only by index, so thirdGaugeMax must be non-zero for the
		// player even when the counter is 0.
		if (index == -1)
		{
			gameRef.drawSprite(33, 25, gaugeImage.getWidth() * thirdBar / thirdBarMax, gaugeImage.getHeight(), 0, 0, 0, gaugeImage,
					graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
		}
			
		// Icon slots: two columns, two rows
		int[] icons = {GameCanvas.screenWidth - 65, 4, 
					   GameCanvas.screenWidth - 35, 4, 
					   GameCanvas.screenWidth - 65, 19, 
					   GameCanvas.screenWidth - 35, 19};
		
		// Icons show only in step 16. For step2 1, 2 or 8 the enemy's effects are shown, for the
		// listed excluded values the game's items, and for any other value nothing.
		if (step == 16)
		{
			if (step2 != 0 &&
				step2 != 6 &&
				step2 != 9 &&
				step2 != 11 &&
				step2 != 3 &&
				step2 != 12 &&
				step2 != 7 &&
				step2 != 14 &&
				step2 != 15)
			{
				if (step2 == 1 ||
					step2 == 2 ||
					step2 == 8 ||
					step2 == 9)
				{
					// The icons array holds four slots, so more than four effects or items would
					// index past it.
					for (int bit=0; bit<((UnitType)enemyList.elementAt(index)).effects.size(); bit++)
					{
						// Source x is (id - 14) * 30 in a strip of 30x15 icons. For example, id 14
						// gives 0 and id 16 gives 60.
						int iy_offset0 = (((short[])((UnitType)enemyList.elementAt(index)).effects.elementAt(bit))[0] - 14) * 30;
						
						gameRef.drawSprite(icons[bit * 2], icons[bit * 2 + 1], 30, 15, iy_offset0, 0, 
								0, iconsImage, graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			else
			{
				for (int it=0; it<gameRef.items.size(); it++)
				{
					int iy_offset0 = (((byte[])gameRef.items.elementAt(it))[0] - 14) * 30;
					
					gameRef.drawSprite(icons[it * 2], icons[it * 2 + 1], 30, 15, iy_offset0, 0, 
							0, iconsImage, graphicsRef, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
			
		if (step != 16)
		{
			gameRef.drawOutlinedText(levelIndicator, 82, 3, 
					-8051, -12114171, graphicsRef, Graphics.TOP | Graphics.LEFT);
			gameRef.drawOutlinedText(gameRef.menuItems[6], 82, 20, 
					-8051, -12114171, graphicsRef, Graphics.TOP | Graphics.LEFT);
			
			drawNumber(gameRef.budget, 112, 22, graphicsRef);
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
			gameRef.drawSprite(offsetx, offsety, numWidth, numHeight, numWidth * tenThousand, 0, 0, digitsImage,
					g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			counter ++;
		}
		
		// A zero digit is drawn only after a higher non-zero digit, so 1050 keeps its inner zero
		// while leading zeros are dropped.
		if ((thousand == 0 && tenThousand != 0) || thousand != 0)
		{
			gameRef.drawSprite(offsetx + counter * numWidth, offsety, numWidth, numHeight, numWidth * thousand, 0, 0, digitsImage,
					g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			counter ++;
		}
		
		if ((hundred == 0 && thousand != 0) || 
			(hundred == 0 && tenThousand != 0) || 
			(hundred == 0 && thousand != 0 && tenThousand != 0) || 
			hundred != 0)
		{
			gameRef.drawSprite(offsetx + counter * numWidth, offsety, numWidth, numHeight, numWidth * hundred, 0, 0, digitsImage,
					g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			counter ++;
		}
		
		if ((ten == 0 && hundred != 0) || 
			(ten == 0 && thousand != 0) || 
			(ten == 0 && tenThousand != 0) || 
			(ten == 0 && hundred != 0 && thousand != 0 && tenThousand != 0) || 
			ten != 0)
		{
			gameRef.drawSprite(offsetx + counter * numWidth, offsety, numWidth, numHeight, numWidth * ten, 0, 0, digitsImage,
					g, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.TOP | Graphics.LEFT);
			counter ++;
		}
		
		// The units digit is always drawn for non-negative input, so 0 shows as "0".
		if (unit >= 0)
		{
			gameRef.drawSprite(offsetx + counter * numWidth, offsety, numWidth, numHeight, numWidth * unit, 0, 0, digitsImage,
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
	 * @return uint
	 * 		The text's remaining length 
	 */
	public int drawTextPageLeft(int x, int y, int w, int h, String text, int fillColor, int textColor)
	{
		return layoutText(x, y, w, h, text, graphicsRef, 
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
		layoutText(x, y, 0, 0, text, graphicsRef, 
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
	 * @return uint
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
			if (text.length() * gameRef.textWidth <= GameCanvas.screenWidth - 10)
			{
				panelW = text.length() * gameRef.textWidth + 10;
				charsCountPerLine_ = textLength_;
				lineCount_ = 1;
				panelH = gameRef.textHeight + 10;
			}
			else
			{
				// Wide text takes the full screen width. On a 240 px screen at 6 px per char that
				// is 38 chars per line, so 80 chars give 80/38 + 1 = 3 lines. When the length is
				// an exact multiple, the last line stays empty.
				panelW = GameCanvas.screenWidth;
				charsCountPerLine_ = (GameCanvas.screenWidth - 10) / gameRef.textWidth;
				lineCount_ = textLength_ / charsCountPerLine_ + 1;
				
				panelH = (gameRef.textHeight + 2) * (textLength_ / charsCountPerLine_ + 1) + 8;
			}
		
			// Centred panels use the center field and ignore x.
			if (middle)
			{
				if (fullRect)
				{
					fillColorRect(center - panelW / 2 + 3, y + 3, panelW - 6, panelH - 6,
							fillColor);
				}
				else
				{
					g.setColor(fillColor);
					g.fillRect(center - panelW / 2 + 3, y + 3, panelW - 6, panelH - 6);
				}
				drawOuterBorder(center - panelW / 2, y, panelW, panelH, true);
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
			// A fixed panel fits (w - 10) / textWidth chars per line and (h - 8) / (textHeight +
			// 2) lines. For example, w 130 and h 50 at 6x12 give 20 x 3, which is 60 chars per
			// page.
			charsCountPerLine_ = (w - 10) / gameRef.textWidth;
			lineCount_ = (h - 8) / (gameRef.textHeight + 2);
			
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
					g.drawString(currentLine, center,
							y + 5 + (string_index / charsCountPerLine_) * (gameRef.textHeight + 2),
							Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					g.drawString(currentLine, x + panelW / 2,
							y + 5 + (string_index / charsCountPerLine_) * (gameRef.textHeight + 2),
							Graphics.TOP | Graphics.HCENTER);
				}
			}
			else
			{
				g.setColor(textColor);
				g.drawString(currentLine, x + 5, y + 5 + (string_index / charsCountPerLine_) * (gameRef.textHeight + 2),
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
		
		if (text.length() * gameRef.textWidth <= GameCanvas.screenWidth - 10)
		{
			panelW = text.length() * gameRef.textWidth + 10;
			
			charsCountPerLine_ = textLength_;
			lineCount_ = 1;
			panelH = gameRef.textHeight + 10;
		}
		else
		{
			panelW = GameCanvas.screenWidth;
			charsCountPerLine_ = (GameCanvas.screenWidth - 10) / gameRef.textWidth;
			lineCount_ = textLength_ / charsCountPerLine_ + 1;
			
			panelH = (gameRef.textHeight + 2) * (textLength_ / charsCountPerLine_ + 1) + 8;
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
			g.drawString(currentLine, x, y + 5 + (string_index / charsCountPerLine_) * (gameRef.textHeight + 2),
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
	private void spawnItems(byte type)
	{
		int rand1 = gameRef.randomInRange(1, 100);
		int rand2 = gameRef.randomInRange(1, 100);
		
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
						// previous enemyTotalHp and enemyTotalAttack remain.
						return;
					}
					else
					{
						enemyCount = 2;
					}
					
					// A new wave clears the card and bank selection before the enemy list is
					// rebuilt.
					isActive = true;
					animFrame = 0;
					step2 = 0;
					
					hoveredCard = -1;
					
					currentBank = -1;
					
					enemyList = new Vector(enemyCount);
					
					for (int r=0; r<enemyCount; r++)
					{
						UnitType tmp_enemy =
									new UnitType(gameRef);
						
						// Every enemy in a wave gets the same selectedUnit. With selectedUnit at
						// -1 nothing is added, though enemyCount is still set.
						if (selectedUnit != -1)
						{
							tmp_enemy.loadSize(selectedUnit);
							tmp_enemy.computeTextPosition(enemyCount, r);
							tmp_enemy.setType(selectedUnit);
							
							enemyList.addElement(tmp_enemy);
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
					
					isActive = true;
					animFrame = 0;
					step2 = 0;
					
					hoveredCard = -1;
					
					currentBank = -1;
					
					enemyList = new Vector(enemyCount);
					
					for (int r=0; r<enemyCount; r++)
					{
						UnitType tmp_enemy =
									new UnitType(gameRef);
						
						if (selectedUnit != -1)
						{
							tmp_enemy.loadSize(selectedUnit);
							tmp_enemy.computeTextPosition(enemyCount, r);
							tmp_enemy.setType(selectedUnit);
							
							enemyList.addElement(tmp_enemy);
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
					
					isActive = true;
					animFrame = 0;
					step2 = 0;
					
					hoveredCard = -1;
					
					currentBank = -1;
					
					enemyList = new Vector(enemyCount);
					
					for (int r=0; r<enemyCount; r++)
					{
						UnitType tmp_enemy =
									new UnitType(gameRef);
						
						if (selectedUnit != -1)
						{
							tmp_enemy.loadSize(selectedUnit);
							tmp_enemy.computeTextPosition(enemyCount, r);
							tmp_enemy.setType(selectedUnit);
							
							enemyList.addElement(tmp_enemy);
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
					
					isActive = true;
					animFrame = 0;
					step2 = 0;
					
					hoveredCard = -1;
					
					currentBank = -1;
					
					enemyList = new Vector(enemyCount);
					
					for (int r=0; r<enemyCount; r++)
					{
						UnitType tmp_enemy =
									new UnitType(gameRef);
						
						if (selectedUnit != -1)
						{
							tmp_enemy.loadSize(selectedUnit);
							tmp_enemy.computeTextPosition(enemyCount, r);
							tmp_enemy.setType(selectedUnit);

							enemyList.addElement(tmp_enemy);
						}
					}
				}
			}
			break;
			
			default:
				break;
		}
		
		// Totals are shorts, so sums above 32767 wrap around to negative values.
		enemyTotalHp = 0;
		enemyTotalAttack = 0;
		
		for (int i=0; i<enemyCount; i++)
		{
			enemyTotalHp += ((UnitType)enemyList.elementAt(i)).hp;
			enemyTotalAttack += ((UnitType)enemyList.elementAt(i)).attack;
		}
	}
}

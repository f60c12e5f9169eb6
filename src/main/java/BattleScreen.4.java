import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the battle view: a scrolling tile back buffer for the map, sprites placed relative to the
 * camera (startX, startY), and the tab and menu strips.
 */
public class BattleScreen {

	static final short [] buttonPositions = { 73 , 148,46,164,101,164,73,179};
	int playerX = 24;
	int originY =264;
	byte direction;
	boolean forceRedraw;
	int bufferX;
	int bufferY;
	int bufferColumn;
	int bufferRow;
	int viewOffsetY;
	int spaceBelow;
	int viewOffsetX;
	int spaceRight;
	
	public Image background2 = null;
	public Image background = null;
	public Image[] defaultImages = null;
	public Image barImage = null;	
	
	int startX = 0;  
	int startY = 128;
	
	short mapWidth; 
	short mapHeight; 
	int mapPixelWidth;
	int mapPixelHeight;

	static short [][] roadIndexData = null;
	static short [][] mapIndexData = null;
	static short backgroundColor = 0;
	short numSpriteModels; 
	byte[] modelData = null; 

	int menuCenterX;
	static GameCanvas game;
	Graphics graphics;
    
    SpriteSheet menuPanel = null;

	int [] camera = {-1,-1,-1,0};
	
	boolean pressed = false;
	
	static Image buffer= null;
	
	int boxWidth = 9;
	int boxHeight = 11;
	
	static Graphics backBuffer = null;

		// Moves the camera toward the target position and keeps the tile back buffer in step with it.
		private void scrollView(byte key , short[] playerPos) {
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
				if (startX != playerPos[4]) {
					int deltaDirection = (startX - playerPos[4]) /
				                    Math.abs(startX - playerPos[4]);
					if (deltaDirection == 1)
						direction = DIRECTION_LEFT;
					else if (deltaDirection == -1)
						direction = DIRECTION_RIGHT;
				} else if (startY != playerPos[5]) {
					int deltaDirection = (startY - playerPos[5]) /
				                    Math.abs(startY - playerPos[5]);
					if (deltaDirection == 1)
						direction = DIRECTION_UP;
					else if (deltaDirection == -1)
						direction = DIRECTION_DOWN;
				} else {
					// -1 matches no case below, so the camera stays put and no buffer shift
					// happens.
					direction = -1;
				}

				switch (direction) {
				case DIRECTION_UP:
					startY -= CAMERA_SPEED;
					break;
				case DIRECTION_DOWN:
					startY += CAMERA_SPEED;
					break;
				case DIRECTION_LEFT:
					startX -= CAMERA_SPEED;
					break;
				case DIRECTION_RIGHT:
					startX += CAMERA_SPEED;
					break;
				default:
					break;
				}
			}
			
			// viewOffset is how far the camera sits inside the buffer; space is how many buffered
			// pixels remain past the screen edge. Each drops below CAMERA_SPEED just before the
			// camera would run off the buffered tiles.
			viewOffsetY = startY - bufferY;
			spaceBelow = bufferY + boxHeight * SCREEN_HEIGHT - startY - GameCanvas.screenHeight;
			viewOffsetX = startX - bufferX;
			spaceRight = bufferX + boxWidth * SCREEN_WIDTH - startX - GameCanvas.screenWidth;
			
			// The buffer holds boxWidth by boxHeight tiles, 216 by 264 pixels at the default 9 by
			// 11. It is static and created once, so its size is fixed by the box at first use.
			if(buffer == null)
			{
					buffer = Image.createImage(boxWidth * SCREEN_WIDTH , boxHeight * SCREEN_HEIGHT);
					backBuffer =  buffer.getGraphics();
			}
			
			boolean drawToScreen = true;
			boolean tileDrawn = false;
			
			if(direction != INVALID_DIR && !forceRedraw)	
			{
				switch (direction) {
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
		
				int column = startX / SCREEN_WIDTH;
				int row = startY / SCREEN_HEIGHT;
				
				// Clamp so the buffer never starts past the last full box of the map. With
				// mapWidth 20 and startX 300, column 12 clamps to 11.
				bufferColumn = column >= mapWidth - boxWidth ? mapWidth - boxWidth : column;
				this.bufferRow = row >= mapHeight - boxHeight ? mapHeight - boxHeight : row;
		
				boxWidth = 9;
				boxHeight = 11;
		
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
				// rebuilds unless forceRedraw is set.
				direction = 4;
				forceRedraw = false;

				for(int y0 = 0; y0 < boxHeight; y0++) {	
					for(int x = 0; x< boxWidth ;x++) {	
						// Only cells inside the map's pixel size are drawn; x0 advances only for
						// drawn cells.
						if(x * SCREEN_WIDTH < mapPixelWidth && y0 * SCREEN_HEIGHT < mapPixelHeight) {						
								drawTile(x * SCREEN_WIDTH, y0 * SCREEN_HEIGHT, row0,x0, backBuffer);
								viewOffsetY = startY - bufferY;
								spaceBelow = bufferY + boxHeight * SCREEN_HEIGHT - startY - GameCanvas.screenHeight;
								viewOffsetX = startX - bufferX;
								spaceRight = bufferX + boxWidth * SCREEN_WIDTH - startX - GameCanvas.screenWidth;
		
								x0++;
						}					
					}
					
					row0++;
					x0 = bufferColumn;	
				}
			}
			
			viewOffsetY = startY - bufferY;
			spaceBelow = bufferY + boxHeight * SCREEN_HEIGHT - startY - GameCanvas.screenHeight;
			viewOffsetX = startX - bufferX;
			spaceRight = bufferX + boxWidth * SCREEN_WIDTH - startX - GameCanvas.screenWidth;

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
			 value = (short) ((( roadIndexData[row][col] << offsetBits) & offsetMask)>>> half);
			
			 // With no overlay, a cell of exactly 0 is filled with the background color instead of
			 // drawing a tile.
			 if ( (value) == 0) {				 
				if(roadIndexData[row][col] ==  0)
				{
					graphics.setColor(GameCanvas.cellColors[backgroundColor]);
					graphics.fillRect(x,y,rowSize,colSize);
				}
					else	
					 game.drawTileset(x, y,rowSize, colSize,
	  							((( roadIndexData[row][col] <<  model) & animationFlag)  >>> half) * rowSize - rowSize,  imageRow, ( roadIndexData[row][col] <<  model  &  graphicFlag) >>>   mask ,  (( roadIndexData[row][col] <<  rotationBits) & offsetMask) >>> offset, graphics, 
	  							216, 240, 20);	
		}
			 else {
				
					game.drawTileset(x, y,rowSize, colSize,
							((( roadIndexData[row][col] <<  model) & animationFlag)  >>> half) * rowSize -rowSize,  imageRow, ( roadIndexData[row][col] <<  model  &  graphicFlag) >>>   mask ,  (( roadIndexData[row][col] <<  rotationBits) & offsetMask) >>> offset, graphics, 
							216, 240, 20);		
					
				// Base transform 6 is not carried over to the overlay; the overlay is then drawn
				// with transform 0.
				if((( roadIndexData[row][col] <<  model  &  graphicFlag) >>>   mask)  != 6)
				{
														    
					game.drawTileset(x, y,rowSize, colSize,
	    							value * rowSize - rowSize,  imageRow, ( roadIndexData[row][col] <<  model  &  graphicFlag) >>>   mask , (( roadIndexData[row][col] <<  overlayRotationBits) & animationFlag) >>> offset, graphics, 
	    							216, 240, 20);	
				
				}
				
					else if((( roadIndexData[row][col] <<  model  &  graphicFlag) >>>   mask)  == 6)
				{
					game.drawTileset(x, y,rowSize, colSize,
	    							value * rowSize - rowSize,  imageRow, 0 , (( roadIndexData[row][col] <<  overlayRotationBits) & animationFlag) >>> offset, graphics, 
	    							216, 240, 20);	
					
				}												
			}		
		}

	 /**
	  * data[5] and data[6] are world x and y, data[3] the animation frame (source x = frame *
	  * width), and data[2] a 1-based index into defaultImages. The index picks the sprite class
	  * and its frame size.
	  */
	 private void drawSprite(short [] data, byte index) {
		final int flipHMask = 4;
	
		int transformMask = 0x00;
		int baseWidth = 24;
		int baseHeight = 24;
		
		if (index == 0) { // Player character
			baseWidth = 20;
			baseHeight = 24;
		
			playerX = data[5];
			originY = data[6];
			game.playerDirection = (byte) data[4];
			
			// Drawn only when some part of the 20 by 24 frame overlaps the screen. The player goes
			// to the graphics field, while the other sprite classes draw to game.screenGraphics.
			if (playerX - startX > - 20 && originY - startY > - 24  && playerX - startX < GameCanvas.screenWidth && originY - startY < GameCanvas.screenHeight)
				game.drawSprite(playerX - startX, originY - startY, baseWidth, baseHeight, data[3] * baseWidth, 0, 0, background2, graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
		
		} else if (index >= 1 && index <= 10) { // Enemies
			baseWidth = 24;
			baseHeight = 24;
			
			// Mirrored only when an image is set and data[4] is 2.
			if (data[2] != 0 && data[4] == 2)
				transformMask = flipHMask;
	
			if (data[5]  - startX > - baseWidth && data[6]  -  startY > - baseHeight && data[5]  - startX <  GameCanvas.screenWidth && data[6]  - startY <  GameCanvas.screenHeight)
				game.drawSprite(data[5] - startX, data[6] - startY, baseWidth, baseHeight, data[3] * baseWidth, 0, transformMask, defaultImages[data[2] - 1], game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);		
	
		} else if ( index == 12 || index == 24 ) { // Projectiles			
			baseWidth = 26;
			baseHeight = 30;
			
			if (data[2] != 0 && data[4] == 2)
				transformMask = flipHMask;			
			
			if (data[5]  - startX > - baseWidth && data[6]  -  startY > - baseHeight && data[5] - startX <  GameCanvas.screenWidth && data[6] - startY <  GameCanvas.screenHeight)
				game.drawSprite(data[5]  - startX, data[6] - startY, baseWidth, baseHeight, data[3] * baseWidth, 0, transformMask, defaultImages[data[2] - 1], game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
	
		} else if ( index == 11 || (index >= 21 && index <= 23) ) { // Special attacks		
			baseWidth = 20;
			baseHeight = 31;
				
			if (data[2] != 0 && data[4] == 2)
				transformMask = flipHMask;			
			
			if (data[5]  - startX > - baseWidth && data[6]  -  startY > - baseHeight && data[5] - startX <  GameCanvas.screenWidth && data[6] - startY <  GameCanvas.screenHeight) 
				game.drawSprite(data[5] - startX, data[6] - startY, baseWidth, baseHeight, data[3] * baseWidth, 0, transformMask, defaultImages[data[2] - 1], game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);			
		
		} else if ( index == 31 || index == 32 ) { // Special hit
			// Animation 4 is used for indices 31 and 32, animation 0 for all other unlisted
			// indices; pressed is carried between selectAnimation and advanceFrame.
			pressed =menuPanel.selectAnimation(4,false,camera, pressed);
			
			menuPanel.draw(graphics,defaultImages[data[2] - 1],data[5] - startX, data[6] - startY, 0 ,menuPanel.loopIndex, camera[0],20);
    		pressed = menuPanel.advanceFrame(camera);
		} else {			
			pressed =menuPanel.selectAnimation(0,false,camera, pressed);
			
			menuPanel.draw(graphics,defaultImages[data[2] - 1],data[5] - startX, data[6] - startY, 0 ,menuPanel.loopIndex, camera[0],20);
    		pressed = menuPanel.advanceFrame(camera);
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
	        
	        for (int y = 0; y < mapIndexData.length; y++) {
	            for (int x = 0; x < mapIndexData[0].length; x++) {
	                short overrideTile = (short) ((mapIndexData[y][x] << 7 & 0xf000) >>> 12);

	                if (overrideTile == 0) {
	                    game.drawTileset(x * tileGridSize, y * tileGridSize, tileGridSize, tileGridSize,
	  	    						((mapIndexData[y][x] << 1 & 0xf000) >>> 12) * tileGridSize - tileGridSize, 0, (mapIndexData[y][x] << 1 & 0xf)  >>> 1 , (mapIndexData[y][x] << 5 & 0xf000) >>> 14, game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,  renderFlags);
	                }	
	                
	                else {
	                		game.drawTileset(x * tileGridSize, y * tileGridSize,tileGridSize, tileGridSize,
	  								 ( (mapIndexData[y][x] << 1 & 0xf000) >>> 12) * tileGridSize - tileGridSize, 0,( mapIndexData[y][x] << 1 & 0xf ) >>> 1 , ( mapIndexData[y][x] << 5 & 0xf000) >>> 14,game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,renderFlags);	    
	                		game.drawTileset(x * tileGridSize, y * tileGridSize,tileGridSize, tileGridSize,	
	                						overrideTile * tileGridSize - tileGridSize, 0, 0, (mapIndexData[y][x] << 11 & 0xf000) >>> 14,game.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight,renderFlags);	    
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
			game.drawSprite(menuCenterX - 16,180,33,20,0,0,0,background,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
			
			//draws all other tabs
			for(int i = 0;
					i < buttonPositions.length;
					i+=2) 
			{
				if(index == i/2) {
					//draws highlighted tab if user is on this tab
					if( index != 2 && index != 3 )
						game.drawSprite(buttonPositions[i], buttonPositions[i+1]+20,30,14,33 +30*(index),0,0,background,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
					else
						game.drawSprite(buttonPositions[i], buttonPositions[i+1]+20,30,14,33 +30*(index+2),0,0,background,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
				}
				else {
					// Tabs 2 and 3 skip two frames, so tab 2 reads source x 33 + 30 * 4 = 153.
					if( i/2 >= 2)
						game.drawSprite(buttonPositions[i], buttonPositions[i+1]+20,30,14,33 +30*(i/2+2),14,0,background,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
					else
						game.drawSprite(buttonPositions[i], buttonPositions[i+1]+20,30,14,33 +30*(i/2),14,0,background,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);	
				}
					
			}
			
	}
	  
	  public void drawMenu(byte index) {
			//draws background of tabs
			game.drawSprite(menuCenterX - 16,160,33,20,0,0,0,background,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
			
			//draws all other tabs
			for(int i = 0;
					i < buttonPositions.length;
					i+=2) 
			{
				// The menu uses frames one step after the tab index, so button 0 reads source x
				// 63.
				if(index == i/2) {
					game.drawSprite(buttonPositions[i], buttonPositions[i+1],30,14,33 +30*(index+1),0,0,background,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
				}
				else {
					game.drawSprite(buttonPositions[i], buttonPositions[i+1],30,14,33 +30*(i/2+1),14,0,background,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
				}
					
			}
	    //draw bottom bar corners
			
		game.drawSprite(0, GameCanvas.screenHeight - (barImage.getHeight()/9), barImage.getWidth(), barImage.getHeight() / 9,0 ,2 * (barImage.getHeight() / 9),0, barImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);

	    // barImage is read as 9 equal vertical strips; the left corner uses strip 2 and the right
	    // corner strip 3. A 90-pixel-high image gives strips 10 high, at source y 20 and 30.
	    game.drawSprite(GameCanvas.screenWidth - (barImage.getWidth()) , GameCanvas.screenHeight - (barImage.getHeight()/9), barImage.getWidth(), barImage.getHeight() / 9,0 ,3 * (barImage.getHeight() / 9),0, barImage,graphics,GameCanvas.screenWidth,GameCanvas.screenHeight,20);
	  
	    }
}

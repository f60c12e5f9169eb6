import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {

	static GameCanvas game;

	Graphics graphics;

	int playerX = 24; // 玩家在地图上的x坐标位置;
	int originY = 264;
	short carryX;

	byte mode; // -1表示静止，0表示向上移动，1表示向下移动，2表示向左移动，3表示向右移动;

	byte phase = 0;

	short lives;
	short animFrame;
	short bonus;
	int energy, ammo;
	int charsShown = 0;
	int charsTotal = 0;
	
	StageScript cartoonPlayer = null;

	// 游戏状态 整体状态;
	byte state;

	private int frameCounter;
	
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
	public Image digitsImage= null;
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

	Vector units = null;

	String currentScene = null;
	String promptText = null;

	SpriteSheet animA = null;
	SpriteSheet animB = null;

	int bottomY;
	static short[][] tileData = null;

	boolean active2;
	static short[][] dataTable = null;
	static short[] mapLayer = null;
	static short[] ids = null;

	static String[] labels = null;

	static short[] delayTable = null;

	boolean endFlag;
	static Image[] spriteImages = null;

	static byte chosenKind = -1;

	static byte enemyId = -1;

	short carryFor;
	byte eventArg;
	boolean statusFlag;
	byte mode4 = 1; 
	byte[] evtBuf = null;
	static short bestScore = 0;

	int lastValue;
	boolean firstFrame = true;
	int savedY;
	int savedX;
	byte midVal = 0;
	short counter;
	boolean sprY;
	boolean sparPlayed;
	byte mode3 = 0;
	static final byte MODE_TALK = 6, MODE_GRAB = 5;
	boolean loadingDone = false;
	int scrollX = 0, scrollY = 128;
	boolean dirty;
	byte keyCode;
	byte bodyType;
	boolean paused = false;
	int dialogSplitY;

	public void loadLevel(byte level) {
		try {
			dirty = true;

			// Old tables are released before reading so System.gc() can reclaim them; any read
			// error ends loading silently and leaves later tables null.
			mapLayer = null;
			ids = null;
			labels = null;
			delayTable = null;
			tileData = null;
			dataTable = null;
			System.gc();

			DataInputStream data = new DataInputStream(getClass()
					.getResourceAsStream("/map.bin"));
			// map.bin opens with 25 shorts, one per level 0 to 24; this reads the short at this
			// level's slot, skips the remaining slots, then skips len bytes to reach the level
			// record, so level must stay within 0..24.
			data.skipBytes(level * 2);
			short len = data.readShort();
			data.skipBytes((24 - level) * 2);
			data.skipBytes(len);
			currentScene = data.readUTF();
			bonus = data.readShort();
			lives = data.readShort();
			bestScore = data.readShort();
			// The reads below must follow the record layout exactly: levels 0, 3, 8, 13 and 23
			// have no kind or dataTable block, and only levels 18 and 24 carry an extra enemy id.
			if (level != 0 && level != 3 && level != 8 && level != 13
					&& level != 23) {
				chosenKind = (byte) data.readShort();
				if (level == 18 || level == 24)
					enemyId = (byte) data.readShort();
				
				short len1 = data.readShort();
				short len2 = data.readShort();
				dataTable = new short[len1][len2];
				for (int i = 0; i < len1; i++)
					for (int j = 0; j < len2; j++)
						dataTable[i][j] = data.readShort();
			}
			if (level >= 0 && level <= 1 || level >= 6 && level <= 20) {
				ids = new short[data.readShort()];
				for (int i = 0; i < ids.length; i++)
					ids[i] = data.readShort();

				labels = new String[data.readShort()];
				for (int i = 0; i < labels.length; i++)
					labels[i] = data.readUTF();
			}
			if (level == 0 || level == 3 || level == 8 || level == 13
					|| level == 18 || level == 23) {
				spriteImages = new Image[data.readShort()];
				for (int i = 0; i < spriteImages.length; i++) {
					short imgId = data.readShort();
					spriteImages[i] = game.loadImage(new StringBuffer("/npc")
							.append(imgId).append(".png").toString(), (byte) imgId,
							false);
				}
				delayTable = new short[data.readShort()];
				for (int i = 0; i < delayTable.length; i++)
					delayTable[i] = data.readShort();
			}
			mapLayer = new short[data.readShort()];
			for (int i = 0; i < mapLayer.length; i++)
				mapLayer[i] = data.readShort();

			short imgLen = data.readShort();
			mapTiles = new Image[imgLen];
			dataBytes = new byte[imgLen];
			for (int i = 0; i < mapTiles.length; i++) {
				short tileId = data.readShort();
				dataBytes[i] = (byte) tileId;
				mapTiles[i] = game.loadImage(new StringBuffer("/map").append(tileId)
						.append(".png").toString(), (byte) 0, false);
			}
			// lives is the column count and bonus the row count, so the map is lives*24 pixels
			// wide and bonus*24 high; for example, 20 columns give lastValue 480.
			lastValue = lives * 24;
			bottomY = bonus * 24;
			tileData = new short[bonus][lives];
			for (int k = 0; k < bonus; k++)
				for (int l = 0; l < lives; l++)
					tileData[k][l] = data.readShort();

			active2 = false;
			phase = 0;

		} catch (Exception _ex) {
		}
	}

	public void setKeyCode(int key) {
		// Key input is ignored while state is 12 or 13.
		if (state != 13 && state != 12) {
			keyCode = (byte) key;
		}
	}

	private void renderFrame(boolean eventMode, int level) {
		// 主角操作
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		if (eventMode) {
			// In event mode, the direction comes from element 3 of the script's front entry
			// instead of the keys.
			short info[] = cartoonPlayer.peekFront(level);
			game.moveDir = (byte) info[3];
			game.musicOn = 0;
		} else {
			// 按键方向：-1上，-2下，-3左，-4右
			switch (keyCode) {
			case -4:
				game.moveDir = 3;
				game.musicOn = 0;
				break;
			case -3:
				game.moveDir = 2;
				game.musicOn = 0;
				break;
			case -2:
				game.moveDir = 1;
				game.musicOn = 0;
				break;
			case -1:
				game.moveDir = 0;
				game.musicOn = 0;
				break;
			// Key code 0 means no key: musicOn 1 skips movement this frame.
			case 0:
				game.musicOn = 1;
				break;
			}			
		}

		switch (game.musicOn) {
		case 0:
			movePlayer();
			break;

		case 1:
			game.sfxOn = 1;
			break;
		}
	}

	// 主角状态信息处理;
	private void resetState() { 
		game.sfxOn = 1;
		state = 13;
		sprY = false;
		sparPlayed = false;
		active2 = false;
		animFrame = 0;
		midVal = 0;
	}

 
	// 主角移动处理;
	private void movePlayer() {
		mode = -1;
		boolean f1 = false;
		byte dir = 0;

		if (mapLayer != null) { // 接触一些物品;传送等操作;
			// Each trigger record is 7 shorts: x, y, then five values passed to saveCheckpoint; a
			// third value of -1 marks an overlap that does not teleport.
			for (int i = 0; i < mapLayer.length; i += 7) {
				f1 = rectsOverlap(mapLayer[i], mapLayer[i + 1], 24, 24, playerX, originY, 20, 24); 

				if (f1 && mapLayer[i + 2] != -1) {
					if (mode4 == 0) {
						// With mode4 0, a trigger fires only if ownedIds holds the value i/7 at
						// index i/7; otherwise the scan stops and the overlap counts as a blocked
						// touch.
						if (game.ownedIds.size() > i / 7
								&& ((Integer) game.ownedIds.elementAt(i / 7))
										.intValue() == i / 7) {
							saveCheckpoint(mapLayer[i + 2], mapLayer[i + 3],
									mapLayer[i + 4], mapLayer[i + 5],
									mapLayer[i + 6], (byte) 0);
							game.controlSound((byte) 2, (byte) 6);
							
							game.menuView.enterState((byte) 3, (short) 0);								
							return;
						}
						break;
					}

					if (mode4 != 0) {
						saveCheckpoint(mapLayer[i + 2], mapLayer[i + 3],
								mapLayer[i + 4], mapLayer[i + 5],
								mapLayer[i + 6], (byte) 0);
						game.controlSound((byte) 2, (byte) 6);
						
						game.menuView.enterState((byte) 3, (short) 0);
						
						return;
					}
					break;
				}
			}
		}

		// f1 holds the overlap result of the record where the scan stopped, or of the last record;
		// when true, the player is pushed 16 px against moveDir and a prompt is shown.
		if (f1) {
			switch (game.moveDir) {
			case 0:
				originY += 16;
				break;

			case 1:
				originY -= 16;
				break;

			case 2:
				playerX += 16;
				break;

			case 3:
				playerX -= 16;
				break;
			}
	
			promptText = String.valueOf(game.menuItems[45]).concat(
					String.valueOf(game.menuItems[62]));
			state = 9;
			game.sfxOn = 1;
			keyCode = 0;
			return;
		}

		if (!f1)
			dir = findFreeDir(game.moveDir, playerX, originY, (byte) 4);

		if (dir >= 0 && !f1) {
			switch (dir) {
			case 0:				
				// The camera moves only while the player is between the centred position and the
				// far edge; near either end it is clamped instead of stepped.
				if (scrollY < 4) {
					scrollY = 0;
				} else if (originY >= (GameCanvas.screenHeight - 24) / 2
						&& originY <= bottomY - ((24 + GameCanvas.screenHeight) / 2)) {					
					scrollY -= 4;
					mode = 0;
				} else if (originY >= (GameCanvas.screenHeight - 24) / 2
						&& (originY - 4) < bottomY
								- ((24 + GameCanvas.screenHeight) / 2)) {					
					// This partial step puts the camera exactly at its limit instead of
					// overshooting by up to 4 px.
					scrollY -= originY - (bottomY - ((24 + GameCanvas.screenHeight) / 2));
					mode = 0;
				}
				if (originY < 4) {
					originY = 0;
				} else {
					originY -= 4;
					// phase advances only on an actual step, never on a clamp.
					phase++;
				}
				break;

			case 1:				
				if (scrollY > bottomY - GameCanvas.screenHeight - 4) {
					scrollY = bottomY - GameCanvas.screenHeight;
				} else if (originY > (GameCanvas.screenHeight - 24) / 2
						&& originY <= (bottomY - ((24 + GameCanvas.screenHeight) / 2))) {					
					scrollY += 4;
					mode = 1;
				} else if (originY <= (bottomY - ((24 + GameCanvas.screenHeight) / 2))
						&& (originY + 4) > (GameCanvas.screenHeight - 24) / 2) {
					
					scrollY += (GameCanvas.screenHeight - 24) / 2 - originY;
					mode = 1;
				}
				if (originY > bottomY - 24 - 4) {
					originY = bottomY - 24;
				} else {
					originY += 4;
					phase++;
				}
				break;

			case 2:				
				if (scrollX < 4) {
					scrollX = 0;
				} else if (playerX >= (GameCanvas.screenWidth - 24) / 2
						&& playerX <= lastValue - ((GameCanvas.screenWidth + 24) / 2)) {
					
					scrollX -= 4;
					mode = 2;
				} else if (playerX >= (GameCanvas.screenWidth - 24) / 2
						&& (playerX - 4) < lastValue - ((GameCanvas.screenWidth + 24) / 2)) {
					
					scrollX -= playerX - (lastValue - ((GameCanvas.screenWidth + 24) / 2));
					mode = 2;
				}
				if (playerX < 4) {
					playerX = 0;
				} else {
					playerX -= 4;
					phase++;
				}
				break;

			case 3:				
				if (scrollX > lastValue - GameCanvas.screenWidth - 4) {
					scrollX = lastValue - GameCanvas.screenWidth;
				} else if (playerX > (GameCanvas.screenWidth - 24) / 2
						&& playerX <= lastValue - ((GameCanvas.screenWidth) / 2)) {
					
					scrollX += 4;
					mode = 3;
				} else if (playerX > lastValue - ((GameCanvas.screenWidth) / 2)) {
					
					scrollX = lastValue - GameCanvas.screenWidth;
				} else if ((playerX + 4) > (GameCanvas.screenWidth - 24) / 2) {
					
					scrollX += (GameCanvas.screenWidth - 24) / 2 - playerX;
					mode = 3;
				}
				if (playerX > lastValue - 24 - 4) {
					playerX = lastValue - 24;
				} else {
					playerX += 4;
					phase++;
				}
				break;

			}
		} 
		game.sfxOn = 0;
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
			newY = (byte) speed;
			break;

		case 2:
			newX = (byte) -speed;
			break;

		case 3:
			newX = (byte) speed;
			break;

		}

		// Only the right and bottom edges are bounds-checked here; the up and left cases depend on
		// truncating division to stay at index 0.
		if (x + 20 + newX <= lastValue && y + 24 + newY <= bottomY) {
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
		mode3 = 0;
		mode4 = 1;
		scrollX = 0;
		scrollY = 128;
		playerX = 24;
		originY = 264;

		// 背景;
		background = null;
		mapTiles = null;
		dataBytes = null;
		defaultImages = null;

		cornerImage = null;
		bottomImage = null;
		hudTop = null;
		buttonImage = null;
		arrowUp = null;

		altImage = null;
		arrowLeft = null;
		bottomBar = null;
		barImage = null;

		arrowImage = null;
		hpBarImage = null;
		bubbleImage = null;
		cursorImage = null;
		digitsImage= null;
		attributeImage = null;
		gameOverImage = null;
		topBackImage = null;
		cardSprite = null;
		
		doorImage2 = null;
		chestImage = null;
		
		enemyImage = null;
		effectImage = null;
		doorImage = null;
		cellImage = null;

		System.gc();
	}

	public void restoreState() {
		game.state = 1;
		game.sfxOn = 1;

		if (game.dirty) {
			state = 14;
			animFrame = 0;
		} else if (statusFlag) {
			state = 15;
		} else if (!statusFlag && !game.dirty && !game.loaded
				&& game.busy) {

			state = 1;
		} else if (!statusFlag && !game.dirty && !game.loaded
				&& !game.busy) {

			// Only when no other flag is set does the saved checkpoint replace the camera and
			// player position.
			scrollX = energy;
			scrollY = ammo;
			playerX = savedX;
			originY = savedY;
		}

		game.controlSound((byte) 2, (byte) 1); 
		game.controlSound((byte) 2, (byte) 5);
		game.controlSound((byte) 2, (byte) 2);

		phase = 0;
		keyCode = 0;
		game.dirty = false;
		game.loaded = false;
		game.busy = false;
	}

	/**
	 * Parameters map to fields by position: x to mode4, y to savedX, w to savedY, h to energy and
	 * z to ammo; restoreState reads energy and ammo back as scrollX and scrollY.
	 */
	private void saveCheckpoint(int x, int y, int w, int h, int z, byte side) {
		mode4 = (byte) x;
		savedX = y;
		savedY = w;
		energy = h;
		ammo = z;
		game.state = side;
	}

	public void updateScene(boolean flag) {
		String title = null;
		String fullText = null;
		int len = 0;
		boolean flag1 = false;
		for (int k = 0; k < StageScript.queues.size() - 1; k++) {
			Object obj = null;
			int i1 = -1;
			int j1 = 0;

			short k1 = cartoonPlayer.getFrontState(k);
			short ai[] = cartoonPlayer.peekFront(k);

			if (k1 == 3) {
				loadingDone = true;
				flag1 = true;

				title = game.hintLines[ai[2]];
				fullText = game.menuTable[ai[2]][ai[3]];
				len = fullText.length();

				if (firstFrame) {
					charsShown = len;
					charsTotal = len;
					firstFrame = false;
				}
			} else {
				loadingDone = false;
			}
			
			switch (k1) {
			
			case 0: 
				if (!paused) {
					renderFrame(statusFlag, k);
				}
				
				scrollView((byte) 0, ai);
               
					if (playerX - scrollX > -20
							&& playerX - scrollX < GameCanvas.screenWidth
							&& originY - scrollY > -24
							&& originY - scrollY < GameCanvas.screenHeight) {
						refresh();
					}
					
					break;
				
			case 1:
				if (k == 0) {					
					scrollView((byte) 0, ai);
				}				
				drawSprite(ai, cartoonPlayer.getTriggerType(mode3, ai[2]));

				if (k == 0) {
			        drawTerrain(scrollX, scrollY, playerX, originY);
				}
					
				
				// evtBuf needs an entry for every queue index except the last; it counts frames
				// where both ai[8] and ai[9] are -1.
				if (ai[8] == -1 && ai[9] == -1)
					evtBuf[k]++;
				

				break;

			case 3:
				if (loadingDone) {
					if (cartoonPlayer.handleEvent(mode3, 0, evtBuf, keyCode,
							charsShown)) {
						loadingDone = false;
						firstFrame = true;
						keyCode = 0;
						// Setting k to size-2 makes the loop end after this pass once k++ runs, so
						// a finished dialogue stops processing of the later queues this frame.
						k = StageScript.queues.size() - 2;
						break;
					}					
					scrollView((byte) 0, ai);					
					
					if (playerX - scrollX > -20
							&& playerX - scrollX < GameCanvas.screenWidth
							&& originY - scrollY > -24
							&& originY - scrollY < GameCanvas.screenHeight) {
						refresh();
					}
				}
				break;

			case 4:
				bodyType = (byte) ai[2];
				chosenKind = (byte) ai[3];
				if (bodyType >= 2 && ai.length == 5)
					enemyId = (byte) ai[4];
				units = new Vector(bodyType);
				// With one unit, it uses chosenKind; with several, index 1 uses chosenKind and the
				// others use enemyId. A kind of -1 leaves the unit unset.
				for (int l1 = 0; l1 < bodyType; l1++) {
					UnitType Unittype = new UnitType(game);
					if (bodyType == 1) {
						if (chosenKind != -1) {

							Unittype.loadSize(chosenKind);
							Unittype.computeTextPosition(bodyType, l1);
							Unittype.setType(chosenKind); 
						}
					} else if (l1 == 1) {
						if (chosenKind != -1) {

							Unittype.loadSize(chosenKind);
							Unittype.computeTextPosition(bodyType, l1);
							Unittype.setType(chosenKind); 
						}
					} else if (enemyId != -1) {
						Unittype.loadSize(enemyId);
						Unittype.computeTextPosition(bodyType, l1);
						Unittype.setType(enemyId); 
					}
					units.addElement(Unittype);
				}
				carryX = 0;
				carryFor = 0;
				for (int i2 = 0; i2 < bodyType; i2++) {
					carryX += ((UnitType) units.elementAt(i2)).spriteSize;
					carryFor += ((UnitType) units.elementAt(i2)).spriteTypes;
				}

				// In scene 0, the summed sizes and types are discarded.
				if (mode3 == 0) {
					carryX = 0;
					carryFor = 0;
				}

				resetState();
				
				
				scrollView((byte) 0, ai);				
				
				if (playerX - scrollX > -20 && playerX - scrollX < GameCanvas.screenWidth
							&& originY - scrollY > -24
							&& originY - scrollY < GameCanvas.screenHeight) {						
						refresh();
					}
				break;

			case 5:
				
				if (k == 0) {					
					scrollView((byte) 0, ai);
				}				
				drawSprite(ai, cartoonPlayer.getTriggerType(mode3, ai[2]));	
				
				if (ai[8] == -1 && ai[9] == -1)
					evtBuf[k]++;

				break;

			case 6:
				eventArg = (byte) ai[2];
				scrollView(eventArg, ai);	
				break;

			}

			if (flag && !(k1 == 3)) {
				cartoonPlayer.handleEvent(mode3, k, evtBuf, keyCode, charsShown);
				keyCode = 0;
			}

		}
		if (flag1) {
			int k = 0;
			int l = 0;
			// The dialogue box goes to the bottom when the player is drawn above dialogSplitY, and
			// to the top otherwise, so it does not cover the player.
			if ((originY - scrollY) < dialogSplitY) {
				l = GameCanvas.screenHeight - 94;
			} else {
				l = 0;
			}

			drawTextBox(k, l, title, 0x8f133802, 0xfff6f59e); // 聊天背景图片

			short offset = 10;
			// Shows the last charsTotal characters of the line.
			fullText = fullText.substring(len - charsTotal, len);
			charsShown = drawText(k, l + offset + game.textHeight, 240 - 64, 50,
					fullText, 0x8f133802, 0xfff6f59e); 

			graphics.drawImage(bottomBar, 0, 
					 GameCanvas.screenHeight - bottomBar.getHeight() , 
						0);
			// barImage is a vertical strip of 9 equal frames; a 180 px strip gives 20 px frames,
			// drawn from y 20 while text remains and from y 40 otherwise.
			if (charsShown > 0)
					game.drawSprite(2, GameCanvas.screenHeight - barImage.getHeight()/ 9 - 2, barImage
							.getWidth(), barImage.getHeight() / 9, 0, barImage
						.getHeight()
						/ 9, 0, barImage, graphics,
							GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
			else
				game.drawSprite(2, GameCanvas.screenHeight
							- barImage.getHeight() / 9 - 2, barImage.getWidth(),
							barImage.getHeight() / 9, 0, barImage.getHeight() / 9
									* 2, 0, barImage, graphics,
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

		// One remaining queue means the script has finished; mode3 counts completed scenes and
		// picks what follows.
		if (StageScript.queues.size() == 1) {
			advanceState(game.gold);

			game.resetFlags();

			if (mode3 > 1 && mode3 < 9 && mode3 != 5 && mode3 != 8) {
				statusFlag = false;
				state = 0;
				game.sfxOn = 1;
				keyCode = 0;
				
			} else if (mode3 == 0) {
				game.initGame();
				mode4 = 0;
				game.controlSound((byte) 2, (byte) 6);
				game.menuView.enterState((byte) 3, (short) 0);
			} else if (mode3 == 1 || mode3 == 5) {
				statusFlag = false;
				endFlag = true;
				state = 12;
				game.sfxOn = 1;
				keyCode = 0;
			}
			if (mode3 == 5) {
				game.gold++;
			}
			mode3++;
			System.gc();
		}
	}


}

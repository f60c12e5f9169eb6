/*
 * Runs the game's frame loop, screen dispatch, player stats, sound and save slots on one canvas. A
 * thread started by resume calls tick about every 30 ms. tick repaints, and paint hands the frame
 * to the menu screen or the battle screen according to state. Key presses are normalised by mapKey
 * and sent to the same active screen. Player attributes and story flags live here; they are grown
 * on level-up and written to and read from three record stores in one fixed field order. Drawing
 * helpers, palette-swapped image loading, packed string loading and three looping MIDI players
 * round out the shared services.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns both screens and passes itself to them; initGame, nextLevel and loadGame write flags and
 * position fields directly on gameView.
 */
class GameCanvas extends Canvas implements Runnable {
	static boolean godMode = false;
	/**
	 * Target frame period: run waits out whatever part of these 30 ms tick did not use.
	 */
	static final int frameMillis = 30;
	final boolean disabled = false;
	/**
	 * Measured once in the constructor to size a character, though charWidth is then set to a
	 * fixed 16.
	 */
	static String sampleText = "\u9b54";
	static final int STATE_MENU = 0;			// 菜单
	/**
	 * These negative codes are the device key codes the screens receive; mapKey folds digit keys
	 * onto the direction and fire codes.
	 */
	static final int SOFT_KEY_LEFT = -6;		// 快捷键左
	static final int SOFT_KEY_RIGHT = -7;		// 快捷键右
	static final int KEY_SPECIAL = -11;			// 特殊键
	static final int KEY_FIRE = -5;				// 开火
	static final int KEY_UP = -1;				// 上
	static final int KEY_DOWN = -2;				// 下
	static final int KEY_LEFT = -3;				// 左
	static final int KEY_RIGHT = -4;			// 右
	static final byte SOUND_LOAD = 1;			// 加载声音
	static final byte SOUND_PLAY = 2;			// 播放声音
	static final byte SOUND_VOLUME = 5;			// 音量
	static final byte SOUND_CLOSE = 6;			// 声音关闭
	/**
	 * ARGB colours used by drawMapTile's solid-fill mode, indexed by srcX / w + 1.
	 */
	static final int[] cellColors = new int[]{0xff000000, 0xff321910, 0xffab9271, 0xffcba555, 0xff322b2f};
	byte level;
	int exp;
	int expPerLevel;
	int maxHp;
	int maxMp;
	int strength;
	int intelligence;
	int agility;
	int constitution;
	int spirit;
	int accuracy;
	int dodge;
	int attackPower;
	int defensePower;
	int magicAttack;
	int magicDefense;
	int money;
	int innPrice;
	int hp;
	int mp;
	byte facing;
	byte notMoving;
	byte standing;
	byte vibration;
	byte speed;
	Vector playerEffects;
	byte storyStep;
	Vector ownedIds;
	Vector learnedSkills;
	Vector potions;
	Vector toolItems;

	String battleMessage = null;
	String[] uiWords = null;
	String[] dialogLines = null;
	String[] optionLabels = null;
	String[] characterNames = null;
	String[][] characterLines = null;
	String[][] npcLines = null;
	String[] titles = null;
	String[] nameWords = null;
	String[] introLines = null;
	String[] tipLines = null;
	boolean talkingToElder;
	boolean talkingToVillager;
	boolean talkingToInnkeeper;
	boolean talkingToHunter;
	boolean talkingToGirl;
	boolean talkingToGuide;
	boolean talkingToTraveler;
	boolean talkingToFisherman;
	boolean talkingToFisherGirl;
	boolean talkingToWhiteWing;
	boolean talkingToBlackWing;
	boolean talkingToGuard;
	boolean talkingToCaptain;
	boolean whiteWingBeaten;
	boolean blackWingBeaten;
	boolean earthDragonBeaten;
	boolean windDragonBeaten;
	boolean fireDragonBeaten;
	boolean waterDragonBeaten;
	boolean gameOver;
	byte saveSlot;
	byte musicVolume;
	byte[] scratchBytes;
	int[] saveFlags = new int[]{-1, -1, -1, 0};		// 存储标志
	byte frameIndex;	// 帧索引

	boolean soundEnabled;	// 声音启用
	boolean startingNewGame;
	boolean loaded;
	boolean busy;
	Font smallFont;
	int charWidth;
	int textHeight;
	GameAppBase midlet;
	static boolean firstRun = true;
	static String versionText = "Ver 1.0";
	public Graphics screenGraphics = null;
	public byte state;	// 状态
	Thread gameThread = null;
	private long startTime;	// 开始时间
	private long elapsedTime;	// 经过的时间
	private long lastKey = -1L;
	private long accumulated = 0L; 	// 累积
	private int frameTick = 0;	// 帧标记
	private int scrollY = 0;	// 滚动Y
	static int screenHeight;
	static int screenWidth;
	BattleScreen gameView = null;
	MenuScreen menuView = null;
	boolean pendingInit = false;
	byte sfxVolume = 1;		// 音效音量
	byte volumeLevel = 80;	// 音量级别
	Player menuMusic = null;
	Player battleMusic = null;
	Player playingMusic = null;	// 播放音乐
	
	/**
	 * Set by controlSound when a player starts; -1 means no track has been started, so showNotify
	 * and hideNotify leave sound alone.
	 */
	static byte currentSound = -1;	// 当前音
	private Random random = new Random();
	boolean quitRequested = false;
	/**
	 * Handshake between tick and paint: tick repaints only after paint has drawn, and paint draws
	 * only once per tick.
	 */
	boolean frameDrawn = false;	// 绘制帧

	/**
	 * Fifteen rows, each starting at 0 and rising; groupOffsets gives where each row's group
	 * begins in one flat sequence.
	 */
	static short[][] npcLineBounds = {{0, 1}, {0, 1, 6, 7, 10, 11, 12, 13, 16, 17, 18}, {0, 1, 2, 3, 4, 5}, {0, 2},
			{0, 5, 6, 7, 8}, {0, 1, 2}, {0, 7, 8, 9, 10}, {0, 1, 2, 3}, {0, 7, 8, 9, 10}, {0, 1, 2, 3}, {0, 1, 2, 3},
			{0, 1, 2, 3}, {0, 1, 2}, {0, 1, 2}, {0, 7}};
	/**
	 * Each step between neighbouring offsets equals the last entry of the matching npcLineBounds
	 * row: 0+1=1, 1+18=19, 19+5=24. There is one more offset than there are groups, so a row added
	 * there needs a matching offset added here.
	 */
	static short[] groupOffsets = {0, 1, 19, 24, 26, 34, 36, 46, 49, 59, 62, 65, 68, 70, 72, 79};

	/**
	 * Negative draws are flipped to positive before the modulo, and both ends are inclusive: for
	 * min 3 and max 5 the span is 3, so a draw of 10 gives 10 % 3 + 3 = 4.
	 */
	public int randomInRange(int min, int max) {
		int value = this.random.nextInt();
		if (value < 0) {
			value = -value;
		}
		return value % (max + 1 - min) + min;
	}
	
	protected GameCanvas( GameAppBase game )
    {
        midlet = game;
        try { 
            // Only the first three characters of the version are kept, so "1.2.5" shows as "Ver
            // 1.2"; a shorter or missing value leaves or resets the text to "Ver 1.0", since
            // substring throws and the catch applies the default.
            String version = (( MIDlet )midlet).getAppProperty( "MIDlet-Version" );
            if ( version != null ) {
                versionText = "Ver " + version.substring( 0, 3 );
            }
        } catch ( Exception e ){
            versionText = "Ver 1.0";
        }
        
          // Screen size is fixed here, not read from the canvas.
          screenWidth  = 176;
          screenHeight = 220;
        
        smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );	// 字体的大小
        charWidth = smallFont.stringWidth( sampleText );	// 宽度
        textHeight = smallFont.getHeight();	// 高度
      
        // The value used from here on is a fixed 16 pixels per character.
        charWidth = 16;	// 字的宽度
        
        gameView = new BattleScreen( this     );
        
        menuView = new MenuScreen( this );
        // The game opens on the menu's splash text, and state 0 routes paint and keys to menuView.
        menuView.enterState( MenuScreen.STATE_SPLASH_TEXT, (short) 0 );
        state = 0;
    }
	
	protected void paint(Graphics g) {
		// A system repaint arriving between ticks is ignored, so each tick draws exactly one
		// frame.
		if ( frameDrawn ) {
			return;
		}
		// The Graphics is kept in the public screenGraphics field for the frame being drawn.
		screenGraphics = g;	// 画笔
		screenGraphics.setFont(Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ));	// 字体
		if ( state == STATE_MENU ) {
			menuView.render();
		}
		else {
			gameView.updateScreen();
		}
		frameDrawn = true;
	}
	
	protected void keyPressed(int keyCode) {
		if (this.state == STATE_MENU) {
			// Keys are mapped before dispatch, so a screen sees KEY_UP both for the up key and for
			// digit 2.
			this.menuView.setPendingCommand(this.mapKey(keyCode));
		} else {
			this.gameView.setKeyCode(this.mapKey(keyCode));
		}
	}
    
    protected void keyRepeated( int keyCode) {}
    
    protected void keyReleased(int keyCode) {
    	if ( this.gameView != null ) {
    		// Releasing any key clears heldKey, whichever key was held.
    		this.gameView.heldKey = 0;
    	}
    }
    
    public void resume() {
    	// Pairs with pause: pause stores startTime as now minus elapsedTime, and this turns it
    	// back into elapsed time, so the time spent paused is not counted.
    	this.elapsedTime = (System.currentTimeMillis() - this.startTime);
    	// run keeps looping only while gameThread still refers to its own thread, so the new
    	// thread becomes the sole live loop.
    	this.gameThread = new Thread(this);
    	this.gameThread.start();
    }
    
    public void pause() {
    	this.startTime = (System.currentTimeMillis() - this.elapsedTime);
    	// Clearing the field ends the running loop after its current tick, since run compares its
    	// own thread against it.
    	this.gameThread = null;
    }
    
    public void requestQuit() {
    	this.quitRequested = true;
    }
    
    public void run() {
    	Thread thisThread = Thread.currentThread();
    	try {
    		// If tick takes 12 ms, the thread waits 18 ms on this canvas; if it takes 40 ms, it
    		// only yields. An interrupt ends the loop through the catch.
    		while (thisThread == this.gameThread) {
    			long tickStartTime = System.currentTimeMillis();
    			tick();
    			long elapsed = System.currentTimeMillis() - tickStartTime;
    			if (elapsed < frameMillis) {
					synchronized (this) {
						wait(frameMillis - elapsed);
					}
    			} else {
    				Thread.yield();
    			}
    		}
    	} catch (InterruptedException e) {
    	}
    }
    
    public void tick() {
        // Skips the frame while state is 1 and no battle screen exists.
        if ( state == 1 && gameView == null ) {
            return;
        }
		if ( !frameDrawn ) {	// 没有绘制帧
			return;
        }
		
		// Cleared before repaint so paint will draw; serviceRepaints blocks until paint has run
		// and set the flag again.
		frameDrawn = false;
		repaint();
		serviceRepaints();
		if ( quitRequested ) {
			// Closes all three players, by position 0, 1 and 2, before stopping the loop and
			// destroying the MIDlet.
			for (int i = 0; i < 3; i++) {
				controlSound((byte) i, SOUND_CLOSE);
			}
			pause();
			((MIDlet) midlet).notifyDestroyed();
		}
    }
    
    protected void showNotify() {
    	if (this.state == STATE_MENU) {
    		// Menu music plays only once the menu has reached state 4 or beyond. Load comes first
    		// because hideNotify closes the player and nulls its field; volume is then applied
    		// before play.
    		if (this.menuView.state >= 4) {
    			controlSound((byte) 0, SOUND_LOAD);
    			controlSound((byte) 0, SOUND_VOLUME);
    			controlSound((byte) 0, SOUND_PLAY);
    		}
    	} else {
    		// A paused game stays silent when shown again, and it keeps the same paused flag.
    		if (this.gameView.paused) {
    			return;
    		}
    		if (currentSound != -1) {
    			controlSound(currentSound, SOUND_LOAD);
    			controlSound(currentSound, SOUND_VOLUME);
    			controlSound(currentSound, SOUND_PLAY);
    		}
    		// Coming back into game state 0 forces the pause flag on, so play does not resume on
    		// its own.
    		if (this.gameView.state == 0) {
    			this.gameView.paused = true;
    		}
    	}
    }
    
    protected void hideNotify() {
    	if ( state == STATE_MENU ) {
    		if ( menuView.state >= 4 ) {
    			// Players are closed rather than stopped, which is why showNotify must load them
    			// again.
    			controlSound((byte) 0, SOUND_CLOSE);
    		}
    	}
    	else {
    		if ( gameView.paused ) {
    			return;
    		}
    		if (currentSound != -1) {
    			controlSound(currentSound, SOUND_CLOSE);
    		}
    	}
    }
    
    /**
     * 把数字键映射为方向键和确定键
     */
    private int mapKey(int keyCode) {
		// Codes not listed pass through unchanged. The digit '5' (code 53) becomes KEY_FIRE, and
		// the soft keys map to themselves.
		int result = keyCode;
		switch (keyCode) {
			case SOFT_KEY_RIGHT:
				result = SOFT_KEY_RIGHT;
				break;
			case SOFT_KEY_LEFT:
				result = SOFT_KEY_LEFT;
				break;
			case KEY_FIRE:
			case '5':
				result = KEY_FIRE;
				break;
			case KEY_RIGHT:
			case '6':
				result = KEY_RIGHT;
				break;
			case KEY_LEFT:
			case '4':
				result = KEY_LEFT;
				break;
			case KEY_DOWN:
			case '8':
				result = KEY_DOWN;
				break;
			case KEY_UP:
			case '2':	// Key_num2
				result = KEY_UP;
				break;
			default:
				break;
		}

		return result;
	}
    
	public void drawSprite(int x, int y, int w, int h, int srcX, int srcY, int trans, Image image, Graphics g, int clipW, int clipH, int anchor) {
		if (image == null || g == null)
			return;
		int mapping = 0;
		// Codes 1 to 5 and 7 select a rotation or mirror; 6 and any other value draw the region
		// untransformed.
		switch (trans) {
			case 1:
				mapping = Sprite.TRANS_ROT270;
            break;

			case 2:
				mapping = Sprite.TRANS_ROT180;
            break;

			case 3:
				mapping = Sprite.TRANS_ROT90;
            break;

			case 4:
				mapping = Sprite.TRANS_MIRROR;
            break;

			case 5:
				mapping = Sprite.TRANS_MIRROR_ROT180;
            break;

			case 7:
				mapping = Sprite.TRANS_MIRROR_ROT90;
            break;

			default:
				mapping = Sprite.TRANS_NONE;
            break;
		}
		g.drawRegion(image, srcX, srcY, w, h, mapping, x, y, anchor);
    }
    
    public void drawMapTile(int x, int y, int w, int h, int srcX, int srcY, int trans, int spriteIndex, Graphics g, int clipW, int clipH, int anchor)
    {
        // Nothing is drawn unless spriteIndex and srcX are both non-negative and a Graphics is
        // given; the region comes from gameView.mapTiles.
        if ( (spriteIndex >= 0) && (g != null) && (srcX >= 0) )
        {
            int ltrans = Sprite.TRANS_NONE;
            Image piece = null;
            if ( gameView.mapTiles[spriteIndex] != null ) {
                piece = gameView.mapTiles[spriteIndex];
            }
            if ( trans == 0 && srcX < 0 ) {
                return;
            }
            switch ( trans )
            {
            default:
                break;

            case 1:
                ltrans = Sprite.TRANS_ROT270;
                break;

            case 2:
                ltrans = Sprite.TRANS_ROT180;
                break;

            case 3:
                ltrans = Sprite.TRANS_ROT90;
                break;

            case 4:
                ltrans = Sprite.TRANS_MIRROR;
                break;

            case 5:
                ltrans = Sprite.TRANS_MIRROR_ROT180;
                break;

            // Code 6 draws no image and fills the cell with a colour instead. Codes 7 and up fall
            // to the default and draw untransformed.
            case 6:
                // srcX selects the colour: srcX 32 with w 16 gives (32 + 16) / 16 = 3. srcX must
                // stay below 4 * w to index within the five colours.
                g.setColor( cellColors[(srcX + w) / w] );
                g.fillRect( x, y, w, h );
                return;
            }
            g.drawRegion( piece, srcX, srcY, w, h, ltrans, x, y, anchor );
        }
    }
    
	public void drawImageClipped( int dstX, int dstY, int dstW, int dstH, int srcX, int srcY, int unused,
	                        Image img, Graphics g, int resetW, int resetH, int anchor ) {
		if ( img == null || g == null ) {
			return;
		}
		// The clip confines drawing to the destination box, and the image is shifted so the source
		// point lands at its corner: srcX 32 with dstX 10 draws the image at -22.
		g.setClip( dstX, dstY, dstW, dstH );
		g.drawImage( img, dstX - srcX, dstY - srcY, anchor );
		// The clip is then set to the full resetW by resetH area, not to whatever clip was in
		// place before.
		g.setClip( 0, 0, resetW, resetH );
    }
    
    /**
     * 带有轮廓的文字
     */
	public void drawOutlinedText( String text, int x, int y, int color, int shadowColor, Graphics g, int anchor ) {
		// Four copies offset by one pixel left, right, up and down form the outline; the main
		// colour is drawn last so it sits on top.
		g.setColor( shadowColor );
		g.drawString( text, x - 1, y, anchor );
		g.drawString( text, x + 1, y, anchor );
		g.drawString( text, x, y - 1, anchor );
		g.drawString( text, x, y + 1, anchor );
		g.setColor( color );
		g.drawString( text, x, y, anchor );
    }
    /**
     * 分割字符串
     */
	public String[] wrapText( String text, int width, Font font ) {
		// 按单个字符的平均宽度计算每行的字符数
		int charsPerLine = width / (font.stringWidth( text )/text.length());
		// The line count and chars per line come from the average glyph width. For example, 20
		// chars measuring 240 px at width 120 give 2 lines of 10 chars; a part line takes one more.
		String[] returntxt = new String[(font.stringWidth( text ) + width - 1) / (width )];
		int index = 0;
		int start = 0;
		// Each line takes the next charsPerLine characters, and the last line is clipped to the
		// text length.
		for ( int i = 0; i <returntxt .length; i++ ) {
			index += charsPerLine;
			if( index > text.length()) {
				index = text.length();
			}
			returntxt[i] = text.substring( start, index );
			start = index;
		}
		return returntxt;
    }
    
    public Image loadImage(String name, byte spriteIndex, boolean createImage) {
		Image result = null;
		try {
			if (createImage) {
				// The raw file bytes are buffered in full, so the PNG palette can be patched
				// before the image is decoded.
				InputStream is = this.getClass().getResourceAsStream(this.getResourcePath(spriteIndex));
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int read = 0;
				int val = 0;
				while ((read = is.read()) != -1) {
					os.write(read);
				}
				is.close();
				byte[] bytes = os.toByteArray();
				os.close();
				// Indices 10 to 17 take palettes 0 to 7, 18 to 20 take 7 to 9, and 22 to 24 take
				// 10 to 12.
				if (spriteIndex > 9) {
					if ((spriteIndex >= 10) && (spriteIndex <= 17)) {
						val = spriteIndex - 10;
					} else if ((spriteIndex >= 18) && (spriteIndex <= 20)) {
						val = spriteIndex - 11;
					} else if ((spriteIndex >= 22) && (spriteIndex <= 24)) {
						val = spriteIndex - 12;
					}
					InputStream input = this.getClass().getResourceAsStream("/color.bin");
					DataInputStream diis = new DataInputStream(input);
					// color.bin begins with 14 shorts of offsets. Entries val and val+1 bound the
					// palette, the rest of the header is skipped, and s1 is counted from the
					// header's end. For val 3, the code skips 6 bytes, reads 4 bytes, then skips
					// 18 more, which passes all 28 header bytes.
					diis.skip(val * 2);
					short s1 = diis.readShort();
					byte[] bytes2 = new byte[diis.readShort() - s1];
					diis.skip((14 - val - 2) * 2);
					diis.skip(s1);
					diis.readFully(bytes2, 0, bytes2.length);
					this.replacePalette(bytes, bytes2);
					diis.close();
					result = Image.createImage(bytes, 0, bytes.length);
				} else {
					result = Image.createImage(bytes, 0, bytes.length);
				}
			} else {
				result = Image.createImage(name);
			}
		} catch (Exception e) {
			// Any read or decode failure yields null and is not reported.
			result = null;
		}
		return result;
    }
    
	private String getResourcePath(byte type) {
		String path = null;
		// A base index and its recoloured index share one file: 3 and 13 both read the fish data.
		// Types not listed give null.
		switch (type) {
			case 0:
			case 10:
				path = "/stone.bin";
				break;
	
			case 1:
			case 11:
			case 19:
			case 20:
				path = "/dragon.bin";
				break;
	
			case 2:
			case 12:
				path = "scorpin.bin";
				break;
	
			case 3:
			case 13:
				path = "/fish.bin";
				break;
	
			case 4:
			case 14:
				path = "/envoy.bin";
				break;
	
			case 5:
			case 15:
				path = "/bird.bin";
				break;
	
			case 6:
			case 16:
				path = "/sodier.bin";
				break;
	
			case 7:
			case 8:
			case 17:
			case 18:
				path = "/dog.bin";
				break;
	
			case 9:
				path = "/general.bin";
				break;
	
			case 21:
			case 22:
			case 23:
			case 24:
				path = "/smalldragon.bin";
		}
		return path;
    }
    
	/**
	 * 用新的调色板数据覆盖 PLTE 块
	 */
	private void replacePalette(byte[] oldData, byte[] newData) {
		for (int i = 0; i < oldData.length; i++) {
			// Only the first PLTE match is changed, and the array keeps its length.
			if ((oldData[i] == 'P') && (oldData[i + 1] == 'L') && (oldData[i + 2] == 'T') && (oldData[i + 3] == 'E')) {
				// Writing begins one byte after the 'P', so newData overwrites from the 'L' onward
				// for its full length.
				i++;
				for (int j = 0; j < newData.length; j++) {
					oldData[i] = newData[j];
					i++;
				}
				break;
			}
		}
	}
	
	private void noop() throws Exception {
	}
	
	public String[] loadStrings(int type) {
		String[] result = null;
		try {
			InputStream stream = this.getClass().getResourceAsStream("/word.bin");
			DataInputStream input = new DataInputStream(stream);
			// word.bin holds a short count, then one length byte per string, then each string as
			// two-byte chars. Lengths are read as signed bytes, so each string must be 127 chars
			// or fewer.
			short countLimits = input.readShort();
			int[] limits = new int[countLimits];
			for (int i = 0; i < countLimits; i++) {
				limits[i] = input.readByte();
			}
			StringBuffer buffer = new StringBuffer();
			// Group t covers strings boundaries[t] up to boundaries[t+1]: type 1 returns strings
			// 24 to 35, which is 12 entries, after skipping the first 24 by length * 2 bytes.
			// Valid types are 0 to 18.
			int[] boundaries = new int[]{0, 24, 36, 42, 51, 52, 54, 57, 61, 63, 64, 65, 66, 67, 146, 210, 248, 249, 253, 293};
			result = new String[boundaries[type + 1] - boundaries[type]];
			for (int i = 0; i < boundaries[type + 1]; i++) {
				if (i < boundaries[type]) {
					input.skipBytes(limits[i] * 2);
				} else {
					for (int k = 0; k < limits[i]; k++) {
						buffer.append(input.readChar());
					}
					result[i - boundaries[type]] = buffer.toString();
					// The buffer holds exactly this string's chars, so deleting limits[i] chars
					// empties it for the next string.
					buffer.delete(0, limits[i]);
				}
			}
			input.close();
		} catch (Exception e) {
		}
		return result;
    }
    
	public void initGame() {
		level = 1;
		exp = 0;
		// Level 1 needs 1 * 25 + 100 = 125 exp. HP and MP below both start full at 50.
		expPerLevel = level * 25 + 100;
		spirit = 11;
		agility = 12;
		intelligence = 10;
		constitution = 10;
		strength = 9;
		maxHp = constitution * 5;
		hp = maxHp;
		maxMp = intelligence * 5;
		mp = maxMp;
		// From the starting attributes: attackPower 9+2+6=17, defensePower 10+2+4=16, magicAttack 10+2+5=17, magicDefense
		// 11+2+5=18, accuracy 12+2+4=18, dodge 12+2+5=19.
		attackPower = strength + 2 + agility / 2;
		defensePower = constitution + 2 + strength / 2;
		magicAttack = intelligence + 2 + spirit / 2;
		magicDefense = spirit + 2 + intelligence / 2;
		accuracy = agility + 2 + strength / 2;
		dodge = agility + 2 + spirit / 2;
		money = 0;
		innPrice = 50;
		facing = 1;
		standing = 1;
		playerEffects = new Vector(4);
		ownedIds = new Vector(4);
		learnedSkills = new Vector(10);
		potions = new Vector(6);
		toolItems = new Vector(13);
		// A new game starts with skills 8 and 9 already learned.
		this.learnedSkills.addElement(new Integer(8));
		this.learnedSkills.addElement(new Integer(9));
		clearTalkFlags();
		whiteWingBeaten = false;
		blackWingBeaten = false;
		earthDragonBeaten = false;
		windDragonBeaten = false;
		fireDragonBeaten = false;
		waterDragonBeaten = false;
		gameOver = false;
		this.gameView.canAct = true;
		this.gameView.canCastSpells = true;
		this.gameView.paused = false;
		this.gameView.heldKey = 0;
	}

	public void nextLevel() {
		boolean specialLevel = false;
		// Once the level is already 20, attributes stop growing, but exp is still reduced and HP
		// and MP are still refilled.
		if (level >= 20) {
			specialLevel = true;
		}
		level = (byte) (level + 1);
		level = (byte) Math.min(20, level);
		// Surplus exp carries over: 140 exp at level 1 leaves 15 toward a new requirement of 2 *
		// 25 + 100 = 150, and a shortfall is clamped to 0.
		exp -= expPerLevel;
		exp = Math.max(0, exp);
		expPerLevel = level * 25 + 100;
		if (!specialLevel) {
			// Going from level 1 to 2: strength 9+0+2=11, intelligence 10+1=11, agility 12+0+2=14,
			// constitution 10+1=11, spirit 11+0+0=11 and innPrice 60. The derived stats below must
			// be recomputed after these base attributes.
			strength = strength + level / 5 + level % 5;
			intelligence = intelligence + intelligence * 135 / 1000;
			agility = agility + level / 6 + level % 3;
			constitution = constitution + constitution * 14 / 100;
			spirit = spirit + level / 4 + level % 2;
			attackPower = strength + 2 + agility / 2;
			defensePower = constitution + 2 + strength / 2;
			magicAttack = intelligence + 2 + spirit / 2;
			magicDefense = spirit + 2 + intelligence / 2;
			accuracy = agility + 2 + strength / 2;
			dodge = agility + 2 + spirit / 2;
			innPrice += innPrice / 5;
			maxHp = constitution * 5;
			maxMp = intelligence * 5;
		}
		// Any level-up, capped or not, restores HP and MP to their maximums.
		hp = maxHp;
		mp = maxMp;
		this.gameView.canAct = true;
		this.gameView.canCastSpells = true;
	}
	
	public void clearTalkFlags() {
		talkingToElder = false;
		talkingToVillager = false;
		talkingToInnkeeper = false;
		talkingToHunter = false;
		talkingToGirl = false;
		talkingToGuide = false;
		talkingToTraveler = false;
		talkingToFisherman = false;
		talkingToFisherGirl = false;
		talkingToWhiteWing = false;
		talkingToBlackWing = false;
		talkingToGuard = false;
		talkingToCaptain = false;
	}

	public void markTalkingTo(byte unlockId) {
		// Each listed id sets one flag; any other id changes nothing. Only clearTalkFlags resets
		// them.
		if (unlockId == 2) {
			talkingToElder = true;
		} else if (unlockId == 12) {
			talkingToVillager = true;
		} else if (unlockId == 13) {
			talkingToInnkeeper = true;
		} else if (unlockId == 14) {
			talkingToHunter = true;
		} else if (unlockId == 15) {
			talkingToGirl = true;
		} else if (unlockId == 16) {
			talkingToGuide = true;
		} else if (unlockId == 17) {
			talkingToTraveler = true;
		} else if (unlockId == 18) {
			talkingToFisherman = true;
		} else if (unlockId == 19) {
			talkingToFisherGirl = true;
		} else if (unlockId == 5) {
			talkingToWhiteWing = true;
		} else if (unlockId == 6) {
			talkingToBlackWing = true;
		} else if (unlockId == 20) {
			talkingToGuard = true;
		} else if (unlockId == 21) {
			talkingToCaptain = true;
		}

	}
	
	public void controlSound(byte pos, byte type) {
		Player player = null;
		// Position 0 is menuMusic, 1 battleMusic and 2 playingMusic; any other position has no
		// player.
		switch (pos) {
			case 0:
				player = this.menuMusic;
            break;

			case 1:
				player = this.battleMusic;
            break;

			case 2:
				player = this.playingMusic;
		}
		try {
			InputStream is = null;
			switch (type) {
				case SOUND_LOAD:
					// Only an empty slot is loaded, so repeated loads keep the existing player. A
					// loop count of -1 repeats the track without end.
					if (player == null) {
						switch (pos) {
							case 0:
								is = this.getClass().getResourceAsStream("/menu.mid");
								this.menuMusic = Manager.createPlayer(is, "audio/midi");
								this.menuMusic.realize();
								this.menuMusic.prefetch();
								this.menuMusic.setLoopCount(-1);
								this.menuMusic.setMediaTime(0L);
								break;
	
							case 1:
								is = this.getClass().getResourceAsStream("/battle.mid");
								this.battleMusic = Manager.createPlayer(is, "audio/midi");
								this.battleMusic.realize();
								this.battleMusic.prefetch();
								this.battleMusic.setLoopCount(-1);
								this.battleMusic.setMediaTime(0L);
								break;
	
							case 2:
								is = this.getClass().getResourceAsStream("/playing.mid");
								this.playingMusic = Manager.createPlayer(is, "audio/midi");
								this.playingMusic.realize();
								this.playingMusic.prefetch();
								this.playingMusic.setLoopCount(-1);
								this.playingMusic.setMediaTime(0L);
						}
						is.close();
					}
					break;
	
				case SOUND_PLAY:
					// Play is skipped when volumeLevel is 0 or below, and currentSound records the
					// position that started.
					if ((player != null) && (this.volumeLevel > 0)) {
						currentSound = pos;
						player.start();
					}
					break;
	
				case SOUND_VOLUME:
					if (player != null) {
						VolumeControl vc = (VolumeControl) ((Controllable) player)
								.getControl("VolumeControl");
						// A level outside 0 to 100 mutes the player instead of setting it.
						if ((this.volumeLevel < 0) || (this.volumeLevel > 100)) {
							vc.setMute(true);
						} else {
							vc.setMute(false);
							vc.setLevel(this.volumeLevel);
						}
					}
					break;
	
				case SOUND_CLOSE:
					if (player != null) {
						player.close();
						// Nulling the field lets the next SOUND_LOAD build a fresh player.
						switch (pos) {
							case 0:
								this.menuMusic = null;
								break;
	
							case 1:
								this.battleMusic = null;
								break;
	
							case 2:
								this.playingMusic = null;
								break;
						}
					}
					break;
	
				default:
					break;
			}
		} catch (Exception e) {
		}
	}
	
	static final String storeSlot0 = "rms0";
	static final String storeSlot1 = "rms1";
	static final String storeSlot2 = "rms2";
	static final String mapNameKey = "mapName";
	public void saveGame(byte slot) {
		RecordStore rs = null;
		try {
			// The old store is deleted first, so the new store holds a single record, whose id is
			// 1, the id loadGame reads. A missing store makes the delete throw, and that is
			// ignored.
			if (slot == 0) {
				RecordStore.deleteRecordStore(storeSlot0);
			} else if (slot == 1) {
				RecordStore.deleteRecordStore(storeSlot1);
			} else if (slot == 2) {
				RecordStore.deleteRecordStore(storeSlot2);
			}
		} catch (Exception err1) {
		}
		try {
			if (slot == 0) {
				rs = RecordStore.openRecordStore( storeSlot0, true);
			} else if (slot == 1) {
				rs = RecordStore.openRecordStore( storeSlot1, true);
			} else if (slot == 2) {
				rs = RecordStore.openRecordStore( storeSlot2, true);
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			// The field order and widths here must match loadGame exactly. levelName must not
			// be null, since writeUTF rejects null.
			dos.writeUTF(this.gameView.levelName);
			dos.writeByte(this.gameView.levelId);
			dos.writeInt(this.gameView.scrollX);
			dos.writeInt(this.gameView.scrollY);
			dos.writeInt(this.gameView.playerX);
			dos.writeInt(this.gameView.playerY);
			dos.writeByte(this.gameView.sceneIndex);
			dos.writeByte(level);
			dos.writeInt(exp);
			dos.writeInt(expPerLevel);
			dos.writeInt(strength);
			dos.writeInt(intelligence);
			dos.writeInt(agility);
			dos.writeInt(constitution);
			dos.writeInt(spirit);
			dos.writeInt(maxHp);
			dos.writeInt(hp);
			dos.writeInt(maxMp);
			dos.writeInt(mp);
			dos.writeInt(attackPower);
			dos.writeInt(defensePower);
			dos.writeInt(magicAttack);
			dos.writeInt(magicDefense);
			dos.writeInt(accuracy);
			dos.writeInt(dodge);
			dos.writeInt(money);
			dos.writeInt(innPrice);
			dos.writeByte(storyStep);
			dos.writeBoolean(whiteWingBeaten);
			dos.writeBoolean(blackWingBeaten);
			dos.writeBoolean(earthDragonBeaten);
			dos.writeBoolean(windDragonBeaten);
			dos.writeBoolean(fireDragonBeaten);
			dos.writeBoolean(waterDragonBeaten);
			dos.writeBoolean(gameOver);
			// The id lists are written with an int count and one int per entry. potions and
			// toolItems use a short count and two shorts per entry. playerEffects is not saved.
			dos.writeInt(this.ownedIds.size());
			for (int i = 0; i < this.ownedIds.size(); i++) {
				dos.writeInt(((Integer) this.ownedIds.elementAt(i))
						.intValue());
			}
			dos.writeInt(this.learnedSkills.size());
			for (int i = 0; i < this.learnedSkills.size(); i++) {
				dos.writeInt(((Integer) this.learnedSkills.elementAt(i))
						.intValue());
			}
			dos.writeShort(this.potions.size());
			for (int i = 0; i < this.potions.size(); i++) {
				dos.writeShort(((short[]) this.potions.elementAt(i))[0]);
				dos.writeShort(((short[]) this.potions.elementAt(i))[1]);
			}
			dos.writeShort(this.toolItems.size());
			for (int i = 0; i < this.toolItems.size(); i++) {
				dos.writeShort(((short[]) this.toolItems.elementAt(i))[0]);
				dos.writeShort(((short[]) this.toolItems.elementAt(i))[1]);
			}
			byte[] bytes = os.toByteArray();
			// The whole save is written as one record, after all fields are serialised.
			rs.addRecord(bytes, 0, bytes.length);
			os.close();
			dos.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			// On failure the store is closed if it was opened, and the save is silently dropped.
			try {
				rs.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}
	
	public boolean loadGame(byte slot) {
		RecordStore rs = null;
		try {
			// Opening with create set to false throws when the slot was never saved, which returns
			// false.
			if (slot == 0) {
				rs = RecordStore.openRecordStore( storeSlot0, false);
			} else if (slot == 1) {
				rs = RecordStore.openRecordStore( storeSlot1, false);
			} else if (slot == 2) {
				rs = RecordStore.openRecordStore( storeSlot2, false);
			}
		} catch (Exception err1) {
			return false;
		}
		// rs stays null for a slot outside 0 to 2.
		if (rs == null) {
			return false;
		}
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(rs.getRecord(1));
			DataInputStream dis = new DataInputStream(is);
			this.gameView.levelName = dis.readUTF();
			this.gameView.levelId = dis.readByte();
			this.gameView.scrollX = dis.readInt();
			this.gameView.scrollY = dis.readInt();
			this.gameView.playerX = dis.readInt();
			this.gameView.playerY = dis.readInt();
			this.gameView.sceneIndex = dis.readByte();
			level = dis.readByte();
			exp = dis.readInt();
			expPerLevel = dis.readInt();
			strength = dis.readInt();
			intelligence = dis.readInt();
			agility = dis.readInt();
			constitution = dis.readInt();
			spirit = dis.readInt();
			maxHp = dis.readInt();
			hp = dis.readInt();
			maxMp = dis.readInt();
			mp = dis.readInt();
			attackPower = dis.readInt();
			defensePower = dis.readInt();
			magicAttack = dis.readInt();
			magicDefense = dis.readInt();
			accuracy = dis.readInt();
			dodge = dis.readInt();
			money = dis.readInt();
			innPrice = dis.readInt();
			storyStep = dis.readByte();
			whiteWingBeaten = dis.readBoolean();
			blackWingBeaten = dis.readBoolean();
			earthDragonBeaten = dis.readBoolean();
			windDragonBeaten = dis.readBoolean();
			fireDragonBeaten = dis.readBoolean();
			waterDragonBeaten = dis.readBoolean();
			gameOver = dis.readBoolean();
			// All lists are rebuilt from the record, so the list contents from before the load are
			// dropped. playerEffects starts empty, because it is never saved.
			playerEffects = new Vector(4);
			ownedIds = new Vector(4);
			learnedSkills = new Vector(10);
			potions = new Vector(6);
			toolItems = new Vector(13);
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				this.ownedIds.addElement(new Integer(dis.readInt()));
			}
			count = dis.readInt();
			for (int i = 0; i < count; i++) {
				this.learnedSkills.addElement(new Integer(dis.readInt()));
			}
			// Counts are read as shorts here to match the writeShort counts used by saveGame.
			count = dis.readShort();
			for (int i = 0; i < count; i++) {
				this.potions.addElement(new short[] { dis.readShort(), dis.readShort() });
			}
			count = dis.readShort();
			for (int i = 0; i < count; i++) {
				this.toolItems.addElement(new short[] { dis.readShort(), dis.readShort() });
			}
			dis.close();
			is.close();
			rs.closeRecordStore();
			rs = null;
			// Per-scene battle state is reset and the stage script queues are dropped, so play
			// resumes from the saved position with nothing pending.
			this.gameView.sceneActive = false;
			this.gameView.gameOver = false;
			this.gameView.encounterPending = false;
			this.gameView.canAct = true;
			this.gameView.canCastSpells = true;
			this.gameView.enemyCount = 0;
			this.gameView.stepsWalked = 0;
			StageScript.queues = null;
		} catch (Exception err2) {
			// A record that can't be read through fails the load, as a missing one does.
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
			return false;
		}
		return true;
	}
}

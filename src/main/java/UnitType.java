/*
 * Describes one unit: setType copies the rows of the static tables selected by typeId into the
 * instance fields, and the draw methods render the unit through a shared SpriteSheet. drawFrame
 * and drawAltFrame differ only in the frame state they tick, so two animations of one unit can
 * advance independently. loadSize sets width and height, which drawTarget, computePosition and
 * both frame draws read, so it should run before them. Without setSprites, both frame draws fail
 * and return true.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UnitType {
	/**类型：地陆单位，空军，水陆单位，城堡单位*/
	static final byte KIND_GROUND = 0, KIND_AIR = 1, KIND_WATER = 2, KIND_BOSS = 3;	
	static final byte ICON_WIDTH = 32, ICON_HEIGHT = 35;
	/**
	 * names, stats, spellChances and dropChances each hold 21 entries, one per typeId. A new type needs a
	 * row in all four, or setType will throw for it.
	 */
	static final String[] names = {"岩怪", "火龙", "沙漠蝎", "南海鱼人", "白翼勇士", "死亡秃鹫",
		"皇城守卫", "黑暗犬", "黑暗犬", "魔战将军", "残暴岩怪", "地龙",
		"剧毒沙漠蝎", "嗜血南海鱼人", "黑翼勇士", "敏捷死亡秃鹫", "精英皇城守卫", "发狂黑暗犬", "发狂黑暗犬", "水龙", "风龙"};
	/**
	 * Nine width/height pairs; loadSize picks the pair for a group of type ids, so ids 0 and 10
	 * get 26 by 30.
	 */
	static final int[] sizes = {26, 30, 40, 36, 28, 24, 28, 28, 24, 30, 24, 40, 18, 28, 27, 24, 18, 30};	
	/**兵种属性表
	 * cost, rewardExp, rewardMoney, hp, mp,
	 * attackPower, defensePower, magicAttack, magicDefense, accuracy, dodge
	 */
	static final short[][] stats = {
		{3, 12, 15, 20, 0, 26, 20, 0, 17, 22, 17}, {10, 150, 60, 120, 75, 53, 40, 42, 31, 43, 42}, {7, 18, 20, 25, 0, 35, 30, 0, 24, 33, 35},
		{11, 25, 28, 40, 0, 57, 50, 0, 39, 49, 52}, {18, 300, 80, 70, 85, 85, 70, 90, 68, 70, 77}, {15, 32, 38, 50, 0, 78, 65, 0, 57, 64, 69},
		{19, 50, 48, 100, 0, 115, 88, 0, 85, 78, 83}, {1, 8, 10, 15, 0, 19, 12, 0, 10, 17, 16}, {5, 10, 13, 19, 0, 23, 14, 0, 12, 22, 20},
		{22, 0, 0, 500, 250, 140, 100, 115, 94, 93, 100}, {4, 15, 17, 22, 0, 29, 23, 0, 19, 23, 23}, {6, 75, 40, 110, 50, 32, 24, 28, 22, 26, 28},
		{8, 20, 24, 27, 0, 43, 37, 0, 30, 39, 45}, {12, 28, 33, 44, 0, 65, 56, 0, 45, 54, 57}, {18, 300, 80, 85, 70, 115, 77, 0, 50, 66, 70},
		{16, 35, 42, 55, 0, 84, 68, 0, 58, 65, 70}, {20, 75, 54, 120, 0, 120, 98, 0, 92, 87, 90}, {11, 18, 21, 32, 0, 36, 22, 0, 18, 33, 33},
		{13,27,31,48,0,25,31,0,25,49,49}, {14,250,80,180,100,75,64,66,48,60,68}, {19,400,100,240,120,105,72,98,65,76,83}
	};
	static final byte[][] spellChances = {
			{19, 5}, {11, 10}, {20, 5}, {21, 5}, {15, 8, 17, 16, 9, 56},
			{22, 5}, {}, {18, 5}, {18, 5}, {8, 10, 9, 25},
			{19, 8}, {10, 10}, {20, 8}, {21, 8}, {14, 8, 16, 16},
			{22, 8}, {}, {18, 8}, {18, 8}, {12, 10}, {13, 10}
	};
	static final short[][] dropChances = {
		{5, 8, 6, 10, 8, 18, 9, 20, 22, 23}, {13, 100, 6, 100, 9, 100}, {5, 5, 6, 10, 8, 15, 9, 20, 23, 23, 18, 25},
		{5, 2, 6, 10, 8, 12, 9, 20, 24, 23, 19, 25}, {10, 100}, {6, 10, 9, 20, 25, 23, 20, 25},
		{6, 10, 7, 15, 9, 23, 10, 25},	{5, 10, 8, 20, 21, 23, 17, 25},	{5, 15, 8, 30, 21, 35, 17, 38},
		{}, {5, 8, 6, 10, 8, 18, 9, 20, 22, 23}, {12, 100, 5, 100, 8, 100},
		{5, 5, 6, 10, 8, 15, 9, 20, 23, 23, 18, 25}, {5, 2, 6, 10, 8, 12, 9, 20, 24, 23, 19, 25},
		{7, 100}, {6, 10, 9, 20, 25, 23, 20, 25}, {6, 10, 7, 15, 9, 20, 10, 25},
		{5, 3, 6, 10, 8, 13, 9, 20, 21, 23, 17, 25}, {5, 8, 6, 20, 8, 28, 9, 40, 21, 45, 17, 48},
		{14, 100, 6, 100, 9, 100}, {15, 100, 7, 100, 10, 100}
	};
    /**兵种类别，兵种序数，血量，攻击力，冷却时间，前置攻击时间，防御，闪避率，抗火属性，经济价值，经验值,视野范围*/
    byte kind, typeId;
    String name;//字符ID
    short cost, rewardExp, hp, mp, attackPower, defensePower, magicAttack, magicDefense, accuracy, dodge;
    short rewardMoney, maxHp/*中间计算值*/, maxMp;
    /**序列帧图片、序列帧集合、攻击特效*/
    Image sprite = null;
    byte[] spellRow;
    Vector effects = null;
    boolean active = true, canCast = true;
    int posX, posY;
    int width = 0, height = 0;
    GameCanvas screen;
    SpriteSheet sprites;
    boolean animDone = false;
    /**
     * Slot 1 starts at -1, so the first selectAnimation call for any non-negative animation
     * restarts it.
     */
    int[] frameState = {-1, -1, -1, 0}, frameStateAlt = {-1, -1, -1, 0};
    
    public UnitType(GameCanvas mc) {
        screen = mc;
    }
    /**初始化属性*/
    public void setType(byte id) {
        // typeId is assigned before the table lookups, so an id outside 0..20 leaves typeId
        // changed when names[typeId] throws.
        typeId = id;
        name = names[typeId];
        cost = stats[typeId][0];
        rewardExp = stats[typeId][1];
        rewardMoney = stats[typeId][2];
        hp = stats[typeId][3];
        maxHp = hp;
        mp = stats[typeId][4];
        maxMp = mp;
        attackPower = stats[typeId][5];
        defensePower = stats[typeId][6];
        magicAttack = stats[typeId][7];
        magicDefense = stats[typeId][8];
        accuracy = stats[typeId][9];
        dodge = stats[typeId][10];
        spellRow = spellChances[typeId];
        // Each call replaces effects with a new empty Vector, dropping any earlier entries.
        effects = new Vector(4);
    }
    /**装载序列帧集合*/
    public void setSprites(SpriteSheet snst) {
        sprites = snst;
    }
    /**装载序列帧*/
    public void setSprite(Image img) {
        sprite = img;
    }
    /**绘制向右序列帧*/
    public boolean drawFrame(byte animIdx, Image img, int x, int y, int ofs) {// ofs为顺向或逆向
    	try {
        int screenX = 0, screenY = 0;
        // Animation 1 is drawn at a fixed screen position chosen by typeId, ignoring x and y; the
        // cases cover every id from 0 to 20.
        if (animIdx == 1) {
        	switch(typeId) {
        	case 0: case 10:
        		screenX = 120; screenY = 110; break;
        	case 1: case 11: case 19: case 20:
        		screenX = 104; screenY = 102; break;
        	case 2: case 12:
        		screenX = 112; screenY = 110; break;
        	case 3: case 13:
        		screenX = 112; screenY = 108; break;
        	case 4: case 14:
	    		screenX = 108; screenY = 100; break;
        	case 5: case 15:
        		screenX = 112; screenY = 104; break;
        	case 6: case 16:
        		screenX = 112; screenY = 104; break;
        	case 7: case 8: case 17: case 18:
        		screenX = 120; screenY = 112; break;
        	case 9:
        		screenX = 120; screenY = 108; break;
	        } //微调
        } else {
        	screenX = x;
        	screenY = y;
        }
        // Whatever selectAnimation returns is overwritten by advanceFrame below, so the result
        // reflects the tick just taken.
        animDone = sprites.selectAnimation(animIdx, false, frameState, animDone);
        // height is passed as the y offset, so the sprite lands height pixels below screenY.
        sprites.draw(screen.screenGraphics, img, screenX, screenY,
        		0, height, frameState[0], ofs);
        animDone = sprites.advanceFrame(frameState);
        return animDone;
    	} catch (Exception e) {
        	return true;
        }
    }
    
    /**
     * Uses the same placement as drawFrame but ticks frameStateAlt, leaving drawFrame's animation
     * untouched.
     */
    public boolean drawAltFrame(byte animIdx, Image img, int x, int y, int ofs) {// ofs为顺向或逆向
    	try {
    	int screenX = 0, screenY = 0;
        if (animIdx == 1) {
        	switch(typeId) {
        	case 0: case 10:
        		screenX = 120; screenY = 110; break;
        	case 1: case 11: case 19: case 20:
        		screenX = 104; screenY = 102; break;
        	case 2: case 12:
        		screenX = 112; screenY = 110; break;
        	case 3: case 13:
        		screenX = 112; screenY = 108; break;
        	case 4: case 14:
	    		screenX = 108; screenY = 100; break;
        	case 5: case 15:
        		screenX = 112; screenY = 104; break;
        	case 6: case 16:
        		screenX = 112; screenY = 104; break;
        	case 7: case 8: case 17: case 18:
        		screenX = 120; screenY = 112; break;
        	case 9:
        		screenX = 120; screenY = 108; break;
	        }
        } else {
        	screenX = x;
        	screenY = y;
        }
        animDone = sprites.selectAnimation(animIdx, false, frameStateAlt, animDone);
        sprites.draw(screen.screenGraphics, img, screenX, screenY,
        		0, height, frameStateAlt[0], ofs);
        animDone = sprites.advanceFrame(frameStateAlt);
        return animDone;
    	} catch (Exception e) {
        	return true;
        }
    }
    /**绘制血量值*/
    public boolean drawEffectFrame(Image img, int x, int y, byte n) {
    	// The image holds three equal-width cells side by side, and n picks one. For a 96-wide
    	// image and n of 2, the cell starts at source x 64 and is 32 wide.
    	if (n > 2)
    		return true;
    	screen.drawSprite(x + 12, y + 5, img.getWidth()/3, img.getHeight(),
    			img.getWidth()/3 * n, 0, 0, img,
    			screen.screenGraphics, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.LEFT | Graphics.TOP);
    	return false;
    }
    /**取单元图片宽高*/
    public void loadSize(byte animIdx) {
    	// The cases group ids the same way as drawFrame; any other value leaves width and height
    	// unchanged.
    	switch(animIdx) {
    		case 0: case 10:
    			width = sizes[0]; height = sizes[1];
    			break;
    		case 1: case 11: case 19: case 20:
    			width = sizes[2]; height = sizes[3];
    			break;
    		case 2: case 12:
    			width = sizes[4]; height = sizes[5];
    			break;
    		case 3: case 13:
    			width = sizes[6]; height = sizes[7];
    			break;
    		case 4: case 14:
    			width = sizes[8]; height = sizes[9];
    			break;
    		case 5: case 15:
    			width = sizes[10]; height = sizes[11];
    			break;
    		case 6: case 16:
    			width = sizes[12]; height = sizes[13];
    			break;
    		case 7: case 8: case 17: case 18:
    			width = sizes[14]; height = sizes[15];
    			break;
    		case 9:
    			width = sizes[16]; height = sizes[17];
    			break;
    	}
    }
    /**绘制攻击目标光圈*/
    public void drawTarget(int x, int y, Graphics g) {
    	// Draws a downward-pointing red triangle above y, centred on x + width/2. Each row starts
    	// one pixel further right and is two pixels narrower, from 14 wide at y - 9 to 0 wide at y
    	// - 2, which fillRect draws as nothing.
    	int lineWidth = 14;
        g.setColor(0xFF3C3C);
        for (int i = -1; i < 7; i++){
            g.fillRect(x + width/2 - 6 + i, y - 8 + i, lineWidth, 1);
            lineWidth -= 2;
        }
        
        // A smaller yellow triangle with the same centre, 10 wide at y - 8 down to 2 wide at y -
        // 4, fills the red one.
        lineWidth = 10;
        g.setColor(0xF6F59E);
        for (int i = 0; i < 5; i++) {
            g.fillRect(x + width/2 - 5 + i, y - 8 + i, lineWidth, 1);
            lineWidth -= 2;
        }
    }
    /**计算属性数字框（如攻击力防御力）的位置*/
    public void computePosition(byte kind, int idx) {
        int tmpX = 0, tmpY = 0;
        if (kind <= 2) {
            tmpX = 15;
        } else if (kind == 3) {
            tmpX = idx % 2 == 0 ? 30 : 15;
        }
        if (kind == 1) {
            // Centres the unit in the area below the top 38 pixels; with screenHeight 320 and
            // height 30 that is 38 + 141 - 15 = 164.
            tmpY = 38 + (GameCanvas.screenHeight  - 38)/2 - height/2;
        } else if (kind == 2) {
            // The upper slot ends 15 pixels above the area's centre and the lower one starts 15
            // below it.
            if (idx == 0)
                tmpY = 38 + (GameCanvas.screenHeight  - 38)/2 - (height +
                                                             15);
            else if (idx == 1)
                tmpY = 38 +
                    (GameCanvas.screenHeight -
                     38) / 2 + 15;
        } else if (kind == 3) {
            // Three slots stack with 10-pixel gaps around the centred middle one; with height 30
            // and screenHeight 320 they start at 124, 164 and 204.
            if (idx == 0)
                tmpY = 38 + (GameCanvas.screenHeight  - 38)/2 - height/2 - (height + 10);
            else if (idx == 1)
                tmpY = 38 + (GameCanvas.screenHeight  - 38)/2 - height/2;
            else if (idx == 2)
                tmpY = 38 + (GameCanvas.screenHeight  - 38)/2 + height/2 + 10;
        }
        posX = tmpX;
        posY = tmpY;
    }
}

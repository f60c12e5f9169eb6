/*
 * Parses a binary sprite description into source rectangles, per-frame part lists and
 * per-animation step tables, then draws and steps animations from them. load must run first,
 * because every other method reads the arrays it fills. Animation progress lives in a caller-owned
 * int[4] rather than in this object, so one sheet can drive several independent animations.
 * selectAnimation starts or keeps an animation, advanceFrame ticks it, and draw renders the frame
 * index kept in slot 0.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    static final int MAX_ANIMS = 9, SLOT_COUNT = 6, STEP_SIZE = 2, BORDER = 4, PADDING = 4;
    
    byte[][] frameSteps;
    byte[] frameCounts;
    byte[][] partLists;
    short[] sourceRects;
    int drawOffsetY = 0;
    GameCanvas screen = null;
    
    public SpriteSheet(GameCanvas p_midlet) {
        screen = p_midlet;
    }
    
    public void load(DataInputStream dis, byte spriteType, boolean isTower) throws Exception {
        byte uid = 0;
        short unitSize = 0;
        if (isTower) {
        	switch(spriteType) {
        	case 0: case 10:
        		uid = 7; break;
        	case 1: case 11: case 19: case 20:
        		uid = 2; break;
        	case 2: case 12:
        		uid = 8; break;
        	case 3: case 13:
        		uid = 4; break;
        	case 4: case 14:
        		uid = 3; break;
        	case 5: case 15:
        		uid = 0; break;
        	case 6: case 16:
        		uid = 6; break;
        	case 7: case 8: case 17: case 18:
        		uid = 1; break;
        	case 9:
        		uid = 5; break;
        	}
        } else
        	uid = spriteType;
        // The header is a table of shorts, one per uid: 9 entries for towers and 6 otherwise, so a
        // non-tower spriteType must lie in 0..5. For tower type 12, uid is 8: skip 16 bytes, read
        // the short, then skip 0 more.
        dis.skipBytes(uid * 2);
        unitSize = dis.readShort();
        if (isTower)
        	dis.skipBytes((8 - uid) * 2);
        else
        	dis.skipBytes((5 - uid) * 2);
        // The chosen short is a byte length of data not read here; skipping it puts the rectangle
        // table next.
        dis.skipBytes(unitSize);
        int rectCount = dis.readUnsignedShort();
        // Each rectangle is four unsigned bytes (x, y, width, height), widened to short so values
        // above 127 stay positive.
        sourceRects = new short[rectCount * 4];
        for (int i = 0; i < rectCount; i++) {
            sourceRects[(i << 2)] = (short) (dis.readByte() & 0xff);
            sourceRects[(i << 2) + 1] = (short) (dis.readByte() & 0xff);
            sourceRects[(i << 2) + 2] = (short) (dis.readByte() & 0xff);
            sourceRects[(i << 2) + 3] = (short) (dis.readByte() & 0xff);
        }
        int frameCount = dis.readUnsignedShort();
        partLists = new byte[frameCount][];
        // A frame is a part count followed by four bytes per part: rectangle index, flip flags,
        // and signed x and y offsets.
        for (int j = 0; j < frameCount; j++) {
            int c = dis.readUnsignedByte();
            partLists[j] = new byte[c * 4];
            dis.readFully(partLists[j], 0, c * 4);
        }
        int bhave = dis.readUnsignedShort();
        frameCounts = new byte[bhave];
        frameSteps = new byte[bhave][];
        // An animation is a step count followed by a frame index and a duration in ticks for each
        // step.
        for (int j = 0; j < bhave; j++) {
            int c = dis.readUnsignedByte();
            frameCounts[j] = (byte) c;
            frameSteps[j] = new byte[c * 2];
            dis.readFully(frameSteps[j], 0, c * 2);
        }
        // Only tower data ends with drawOffsetY.
        if (isTower)
        	drawOffsetY = dis.readShort();
        // The stream is closed here, so the caller must not read from it afterwards.
        dis.close();
    }

    public int getFrameIndex(int animIdx, int frameIdx) {
    	if (animIdx < 0 || animIdx >= frameCounts.length)
    		return -1;
    	if (frameIdx < 0 || frameIdx >= frameCounts[animIdx])
    		return -1;
        return frameSteps[animIdx][(frameIdx << 1)] & 0xff;
    }

    public void draw(Graphics g, Image img, int x, int y, int xo, int yo, int frameIdx, int dir) {
        byte[] parts = partLists[frameIdx];
        for (int i = 0; i < parts.length; i += 4) {
            // The index is shifted by two because each rectangle occupies four shorts in
            // sourceRects.
            int sof = (parts[i] & 0xff) << 2;
            int d = parts[i + 1] & 0xff;
            short srcX = sourceRects[sof], srcY = sourceRects[sof + 1], srcWidth = sourceRects[sof + 2],
            srcHeight = sourceRects[sof + 3];
            int trans = 0;
            int flipx = (d & 1) != 0 ? 1 : 0;
            int flipy = (d & 2) != 0 ? 1 : 0;
            int dstX = x + parts[i + 2];
            int dstY = y + parts[i + 3];
            // A flipped part is anchored on its opposite edge, so its origin moves left by its
            // width or up by its height.
            int fx = dstX - (flipx != 0 ? srcWidth : 0);
            int fy = dstY - (flipy != 0 ? srcHeight : 0);
            if (flipx == 0 && flipy == 0) {
                trans = 6;
            } else if (flipx != 0 && flipy == 0) {
                trans = 4;
            } else if (flipx == 0 && flipy != 0) {
                trans = 5;
            } else {
                trans = 2;
            }
            // Only parts overlapping the screen are drawn: a 20-wide part at x -19 is drawn, and
            // one at -20 is skipped.
            if ((fx + xo) > -srcWidth && (fy + yo) > -srcHeight && (fx + xo) < GameCanvas.screenWidth && (fy + yo) < GameCanvas.screenHeight)
            {screen.drawSprite(fx + xo, fy + yo, srcWidth, srcHeight, srcX, srcY, trans, img, g, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
            	}
        }
    }

    /**
     * state holds the frame to draw, the animation, the step within it and the ticks spent on that
     * step. After the last step wraps to 0 the method returns true, so with three steps of 2 ticks
     * it returns true on the sixth call.
     */
    public boolean advanceFrame(int[] state) {
        boolean settled = false;
        state[3]++;
        if (state[3] >= frameSteps[state[1]][(state[2] << 1) + 1]) {
            state[2]++;
            if (state[2] > frameCounts[state[1]] - 1) {
                state[2] = 0;
                settled = true;
            }
            state[0] = getFrameIndex(state[1], state[2]);
            state[3] = 0;
        }
        return settled;
    }

    /**
     * When idx is already current and reset is false, it keeps running and passes frameComplete
     * through; otherwise it restarts at step 0 and reports not finished.
     */
    public boolean selectAnimation(int idx, boolean reset, int[] state, boolean frameComplete) {
    	if ((idx == state[1] && !reset))
    		return frameComplete;
    	state[1] = idx;
        state[2] = 0;
        state[3] = 0;
        state[0] = getFrameIndex(state[1], state[2]);
        return false;
    }
}

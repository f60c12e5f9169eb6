import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    int originY = 264;
    static byte topMenu = -1;
    public Image ImgBg = null;
    public Image[] step = null;
    public Image turnImage0 = null;
    public Image turnImage1 = null;
    public Image turnImage2 = null;
    public Image frameImage0 = null;
    public Image frameImage1 = null;
    public Image topFrameImage = null;
    public Image gUseGoodsImg = null;
    public Image backItem = null;
    public Image buttonImage = null;
    public Image playerFrameImage = null;
    public Image hpBar = null; // 血条
    public Image mpBar = null; // 魔法条
    public Image expBar = null; // 经验条
    public Image num = null;
    public Image attr = null;
    public Image roleAttackImage = null;
    public Image roleMagicImage = null;
    public Image roleImage = null;
    public Image spiritImage = null;
    public Image enemyMagicImage = null;
    public Image effectImage = null;
    public Image stateImage = null;
    byte skill;
    Vector units = null;
    boolean arch = false;
    boolean attacking = false;
    boolean scripting = true;
    boolean canAttack = true;
    byte levelId = 1;
    int viewX = 0;
    int viewY = 128;
    static short[][] door = null;
    static short[] tiles = null;
    static short[] builds = null;
    static String[] donjons = null;
    static short[] chief = null;
    static Image[] tileImages = null;
    static byte currentBank = -1;
    static byte selectedId = -1;
    String currentText = null;
    String pendingText = null;
    short textOffset;
    short textLength;
    byte[] scriptFlags = null;
    byte phase;
    static GameCanvas game;
    byte talkState;
    SpriteSheet heroSprite = null;
    SpriteSheet roleSprite = null;
    SpriteSheet targetSprite = null;
    SpriteSheet effectSprite = null;
    StageScript stageScript = null;
    byte sceneId = 0;
    int originColumn = 9;
    int originRow = 11;
    private int width;
    private int height;
    private int ww;
    /**
     * Side length of each cell's square, shared by dissolve and revealFade. Null means no
     * transition is running, so only one of the two can run at a time.
     */
    private byte[][] eff = null;
    private int last;

    // 方块从无逐渐长大覆盖屏幕，全部覆盖后返回 true
    public boolean dissolve(Graphics g, int ww, int color) {
        // The first call sizes the grid. The +1 adds a row and a column for the part of the screen
        // left over by the division. For example, a 240-wide screen with ww 8 gives 31 columns.
        if (this.eff == null) {
            this.ww = ww;
            this.width = GameCanvas.screenWidth / this.ww + 1;
            this.height = GameCanvas.screenHeight / this.ww + 1;
            this.eff = new byte[this.height][this.width];
            for (int y = 0; y < this.height; ++y) {
                for (int x = 0; x < this.width; ++x) {
                    this.eff[y][x] = 0;
                }
            }
        }
        // All cells grow in step, one pixel per call. Every square has the same size at any
        // moment.
        for (int x = this.width - 1; x >= 0; --x) {
            for (int y = 0; y < this.height; ++y) {
                if (this.eff[y][x] >= 0) {
                    ++this.eff[y][x];
                }
            }
        }
        for (int x = 0; x < this.width; ++x) {
            for (int y = 0; y < this.height; ++y) {
                // Squares are drawn only up to ww. The call that takes them past ww draws nothing
                // and ends the effect.
                if (this.eff[y][x] <= this.ww) {
                    g.setColor(color);
                    g.fillRect(x * this.ww, y * this.ww,
                        this.eff[y][x],
                        this.eff[y][x]);
                }
            }
        }
        // Checking one cell is enough because all cells are equal. With ww 8 this returns true on
        // the ninth call.
        if (this.eff[0][0] > this.ww) {
            this.eff = null;
            return true;
        }
        return false;
    }

    // 方块从右向左逐列缩小直到消失，全部消失后返回 true
    public boolean revealFade(Graphics g, int ww, int color) {
        // Every cell starts as a full square, so the first frame covers the whole screen.
        if (this.eff == null) {
            this.ww = ww;
            this.width = (GameCanvas.screenWidth / this.ww + 1);
            height = (GameCanvas.screenHeight / this.ww + 1);
            this.eff = new byte[this.height][this.width];
            for (int y = 0; y < this.height; ++y) {
                for (int x = 0; x < this.width; ++x) {
                    this.eff[y][x] = (byte) this.ww;
                }
            }
            this.last = this.width;
        }
        // The shrinking front moves one column left per call. Column x starts shrinking on call
        // width - x.
        if (this.last > 0) {
            --this.last;
        }
        // Cells stop at -1 once they pass zero, so finished columns stay hidden.
        for (int x = this.width - 1; x >= this.last; --x) {
            for (int y = 0; y < this.height; ++y) {
                if (this.eff[y][x] >= 0) {
                    --this.eff[y][x];
                }
            }
        }
        // The clip is reset so that a clip left by earlier drawing cannot cut off the squares.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int x = 0; x < this.width; ++x) {
            for (int y = 0; y < this.height; ++y) {
                if (this.eff[y][x] > 0) {
                    g.setColor(color);
                    g.fillRect(x * this.ww, y * this.ww, this.eff[y][x],
                        this.eff[y][x]);
                }
            }
        }
        // Column 0 starts shrinking last, so it reaches zero last. With 31 columns and ww 8 that
        // happens on call 38, which is width + ww - 1.
        if (this.eff[0][0] == 0) {
            this.eff = null;
            return true;
        }
        return false;
    }

    public void handleAction(short action) {
        switch (action) {
            case 20:
                try {
                    this.loadLevel(this.levelId);
                    this.originColumn = 9;
                    this.originRow = 11;
                    // The level is reloaded even when the script is skipped.
                    if (!game.dirty && !game.loaded) {
                        return;
                    }
                    this.stageScript = new StageScript(game);
                    this.stageScript.loadFromResource("/cartoon.bin", this.sceneId);
                    return;
                } catch (Exception e) {
                    return;
                }
            // Only loads images. It does not start the scene script.
            case 40:
                try {
                    if (!game.dirty && !game.loaded) {
                        return;
                    }
                    this.backItem = Image.createImage("/buttonback.png");
                    this.buttonImage = Image.createImage("/button.png");
                    this.topFrameImage = Image.createImage("/topframe.png");
                    this.ImgBg = Image.createImage("/item.png");
                    this.turnImage0 = Image.createImage("/turn0.png");
                    this.turnImage1 = Image.createImage("/turn1.png");
                    this.turnImage2 = Image.createImage("/turn2.png");
                    this.frameImage0 = Image.createImage("/frame0.png");
                    this.frameImage1 = Image.createImage("/frame1.png");
                    this.num = Image.createImage("/num.png");
                    return;
                } catch (Exception e) {
                    return;
                }
            case 50:
                try {
                    if (!game.dirty && !game.loaded) {
                        // Breaks instead of returning, so the script still starts when loading is
                        // skipped or fails.
                        break;
                    }
                    this.playerFrameImage = Image.createImage("/pframe.png");
                    this.hpBar = Image.createImage("/hp.png");
                    this.mpBar = Image.createImage("/mp.png");
                    this.expBar = Image.createImage("/exp.png");
                    this.gUseGoodsImg = Image.createImage("/usegoods.png");
                    this.attr = Image.createImage("/attribute.png");
                    break;
                } catch (Exception e) {
                    break;
                }
            case 60:
                break;
            default:
                return;
        }
        // 50 和 60 之后启动场景脚本
        this.stageScript.initScene(this.sceneId);
        if (StageScript.commands != null && StageScript.commands.size() != 0) {
            this.scriptFlags = null;
            // One flag per script command, freshly zeroed. If there are no commands, the previous
            // array is kept.
            this.scriptFlags = new byte[StageScript.commands.size()];
        }
        if (this.sceneId == 1) {
            this.viewX = 90;
            this.viewY = 52;
        } else if (this.sceneId >= 2) {
            // The queued text becomes the current dialogue.
            this.currentText = this.pendingText;
            this.talkState = 1;
            this.textOffset = -10;
        }
    }

    public void reloadAssets(byte kind) {
        switch (kind) {
            case 12: // 释放战斗图像与角色，重新载入关卡
                this.roleImage = null;
                this.spiritImage = null;
                this.roleAttackImage = null;
                this.roleMagicImage = null;
                this.stateImage = null;
                this.effectImage = null;
                this.effectSprite = null;
                this.units = null;
                this.roleSprite = null;
                this.targetSprite = null;
                this.attacking = false;
                this.skill = 0;
                this.clearEffects();
                // Frees the battle images before the level data is loaded into that memory.
                System.gc();
                this.canAttack = true;
                this.scripting = true;
                try {
                    // A failed level load is ignored, and the battle flags stay reset.
                    this.loadLevel(this.levelId);
                } catch (Exception e) {
                }
                break;

            case 13: // 释放地图数据，载入战斗图像
                // Map data is dropped before the battle images are loaded.
                door = null;
                tileImages = null;
                tiles = null;
                builds = null;
                donjons = null;
                chief = null;
                try {
                    if (currentBank != -1) {
                        // These four banks reuse step[0] as the role image and have a fixed spirit
                        // image. Any other bank loads its own image, and its spirit comes from
                        // selectedId.
                        if ((currentBank == 1) || (currentBank == 11) ||
                            (currentBank == 19) || (currentBank == 20)) {
                            this.roleImage = this.step[0];
                        } else {
                            this.roleImage = game.loadImage(null, currentBank, true);
                        }
                        if (currentBank == 1) {
                            this.spiritImage = game.loadImage("/smalldragon.bin", (byte) 21, false);
                        } else if (currentBank == 11) {
                            this.spiritImage = game.loadImage(null, (byte) 22, true);
                        } else if (currentBank == 19) {
                            this.spiritImage = game.loadImage(null,
                                (byte) 23, true);
                        } else if (currentBank == 20) {
                            this.spiritImage = game.loadImage(null, (byte) 24, true);
                        } else if (selectedId != -1) {
                            this.spiritImage = game.loadImage(null, selectedId, true);
                        }
                    }
                    // An exception anywhere in this block skips every later load. Those fields
                    // then stay as they were, and the sprites are not reloaded.
                    this.roleAttackImage = Image.createImage("/role_att.png");
                    this.roleMagicImage = Image.createImage("/role_magic.png");
                    this.enemyMagicImage = Image.createImage("/enemy_magic.png");
                    this.stateImage = Image.createImage("/state.png");
                    loadRoleSprites();
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    public void loadRoleSprites() {
        try {
            // Both are cleared first, so a failed load leaves them null rather than stale.
            this.roleSprite = null;
            this.targetSprite = null;
            if (currentBank != -1) {
                // The bank gets its own sheet from role.bin only when it is not one of the four
                // fixed banks and either arch is off or the scene is 6. Otherwise the hero sheet
                // is shared.
                if ((currentBank != 1) && (currentBank != 11) && (currentBank != 19) && (currentBank != 20)
                    && (!this.arch || this.sceneId == 6)) {
                    this.roleSprite = new SpriteSheet(game);
                    this.roleSprite.load(new DataInputStream(getClass().
                        getResourceAsStream("/role.bin")), currentBank,
                        true);
                } else {
                    this.roleSprite = this.heroSprite;
                }
            }

            if (selectedId != -1) {
                // Id 14 shares roleSprite, so roleSprite must be set before this point.
                if (selectedId == 14)
                    this.targetSprite = this.roleSprite;
                else {
                    this.targetSprite = new SpriteSheet(game);
                    this.targetSprite.load(new DataInputStream(getClass().getResourceAsStream("/role.bin")), selectedId, true);
                }
            }

        } catch (Exception e) {
        }
    }
}

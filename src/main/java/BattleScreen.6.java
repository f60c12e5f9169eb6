import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen state and drawing. It scrolls the player sprite and the terrain, animates the
 * action card, resolves hits, defeats, drops and rewards over the units Vector, and records the
 * result in state2, mode2, active, textX and textY.
 */
public class BattleScreen {

    static final byte drawCurrent = 2;
    int playerX = 24;
    int originY = 264;
    int drawX;
    int drawY;
    /**
     * The frame counts ticks, and each sprite column shows for two ticks (column = frame / 2).
     * drawCurrent and several runMode cases share and reset it.
     */
    byte frame = 0;
    static byte currentBank = -1;
    static byte hoveredCard = -1;
    int newCount;
    int pendingIndex;

    public Image background2 = null;
    public byte[] dataBytes = null;
    public Image arrowLeft = null;
    public Image cardSprite = null;
    public Image doorImage2 = null;
    Vector units = null;
    short carryX;
    short carryFor;
    byte currentUnit = 0;

    int textX;
    int textY;
    boolean gameOver = false;
    boolean allCleared = false;
    boolean autoBattle = false;
    byte autoBattleCount = 0;
    boolean canAct = true;
    boolean active = false;
    boolean canAct2 = true;
    int scrollX = 128 * 0;
    int scrollY = 128 * 1;

    /**
     * These statics are shared by every instance.
     */
    static short[] delayTable = null;
    static Image[] spriteImages = null;

    short animFrame;
    short counter;
    byte actionTimer = 0;
    byte[] buffer2 = null;
    byte activeUnit;
    byte comboCount;

    int centerX;
    static GameCanvas game;
    Graphics graphics;
    byte state2;
    byte mode2;
    SpriteSheet animA = null;

    boolean pressed = false;
    byte mode3 = 0;
    boolean autoPlay = true;
    private void refresh() {
        this.drawCurrent();
    }

    public void drawCurrent() {
        // World position minus scroll gives the screen position.
        this.drawX = this.playerX - this.scrollX;
        this.drawY = this.originY - this.scrollY;

        switch (game.sfxOn) {
            case 0: {
                // With sfxOn 0 the frame runs 0, 1, 4, 5 and back to 0, so columns 0 and 2
                // alternate every two draws. With sfxOn 1 the frame is pinned to column 1 and the
                // count stops.
                if ((this.frame / 2 == 1) && (this.frame % 2 == 0)) {
                    this.frame = 4;
                    break;
                }

                if ((this.frame / 2 == 3) && (this.frame % 2 == 0)) {
                    this.frame = 0;
                }

                break;
            }

            case 1: {
                this.frame = 2;

                break;
            }
        }

        // Each difficulty owns a block of three 20-pixel columns. For example, difficulty 1 and
        // frame 4 read x = 2*20 + 60 = 100.
        game.drawSprite(this.drawX, this.drawY, 20, 24, (this.frame / 2) * 20 + game.difficulty * 20 * 3, 0, 0, this.background2, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);

        if (game.sfxOn != 1) {
            this.frame = (byte) (this.frame + 1);
        }

        drawTerrain(this.scrollX, this.scrollY, this.playerX, this.originY);
    }

    private void runMode(byte mode, byte index) {
        System.out.println(index);
        switch (mode) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
            case 16:
                boolean isSelect=false;

                // The card image is reloaded when absent, because the draw below dereferences it.
                if (this.cardSprite==null){
                    System.out.println("null");
                    reloadAssets((byte)13);
                }

                if (!this.gameOver){
                        game.drawSprite(140, 109, this.cardSprite.getWidth() / 5, this.cardSprite.getHeight(), (this.cardSprite.getWidth() / 5) * 2, 0, 0, this.cardSprite, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }
                // In mode 11, selection uses currentBank offset by 8. After a target is picked,
                // the effect applies with -1 as the unit argument and every unit's effects advance
                // one tick.
                if(mode==11){
                    isSelect=selectTarget(mode,(byte)(currentBank-8),140,109,10,20);
                }
                if(mode==11 && isSelect){
                    autoPlay=true;
                    applyEffect(currentBank, (byte) -1,(byte)0);
                    game.playerName=describeEffect(currentBank, (byte) -1,0);
                    for(byte i=0;i< units.size();i++){
                        tickMemberEffects(i);
                    }



                }

                break;
            case 2:					//计算出手概率
                if (this.canAct){
                    game.drawSprite(24+((UnitType) units.elementAt(index)).textX, ((UnitType) units.elementAt(index)).textY, this.cardSprite.getWidth() / 5, this.cardSprite.getHeight(), (this.cardSprite.getWidth() / 5) * (this.actionTimer / 2), 0, 0, this.cardSprite, this.graphics, GameCanvas.screenWidth,
                            GameCanvas.screenHeight, 20);
                    // actionTimer counts down, showing card column actionTimer/2, and the hit
                    // resolves once it drops below zero.
                    this.actionTimer = (byte) (this.actionTimer - 1);
                    if (this.actionTimer < 0) {

                        // The miss chance in percent is 10 plus sightRange minus labelX. The
                        // threshold is cast to byte, so a sum above 127 wraps negative. On a miss
                        // no damage is dealt and menuItems[3] is shown.
                        if ((byte) game.randomInRange(1, 100) <= (byte) (10+(((UnitType) units.elementAt(index)).sightRange-game.labelX))) {
                            this.mode2 = 2;
                            this.state2 = 4;
                            this.active = false;
                            this.animFrame = 0;
                            this.actionTimer = 0;
                            game.playerName = game.menuItems[3];
                            for(byte i=0;i< units.size();i++){
                                tickMemberEffects(i);}
                            this.textX = ((UnitType) units.elementAt(index)).textX+((UnitType) units.elementAt(this.activeUnit)).width/2;
                            this.textY = ((UnitType) units.elementAt(index)).textY;
                            return;
                        }

                        byte z = (byte) game.randomInRange(-1, 1);
                        // Damage is slotX minus evasion, varied by one twentieth of slotX times z.
                        // For example, slotX 100, evasion 30 and z 1 give 100-30+5 = 75, so t =
                        // -75.
                        short t=(short) (0-(game.slotX - ((UnitType) units.elementAt(index)).evasion + game.slotX / 20 * z));
                        // When evasion meets or exceeds slotX, the hit still deals 1.
                        if((game.slotX - ((UnitType) units.elementAt(index)).evasion)<=0){t=-1;}
                        // When initialized is set, every hit deals 100.
                        if(GameCanvas.initialized){t=-100;}
                        if(t>0){t=(short) (0-t);}//如果正值，违法，转负
                        // false means the unit survived, so the damage value becomes the message.
                        if(!damageUnit(index, t)){
                            if(t>0){t=(short) (0-t);}//如果正值，违法，转负
                            game.playerName = String.valueOf(t);
                            this.mode2 = 2;
                            this.state2 = 4;
                            this.active = false;
                            this.animFrame = 0;
                            this.actionTimer = 0;
                        }else{
                            // A defeat ends auto battle and resets its count.
                            if(autoBattle){
                                autoBattle=false;
                                autoBattleCount=0;
                            }
                        }
                        for(byte i=0;i< units.size();i++){
                            tickMemberEffects(i);}
                    }
                } else {
                    // With canAct false, the turn passes and selection and hover are reset.
                    this.state2 = 3;
                    this.currentUnit = 0;
                    currentBank = -1;
                    hoveredCard = -1;
                    this.actionTimer = 0;
                }

                break;
            case 9:
            case 3:
                // Card 9 shows the still card while comboCount is below 9, then animates like the
                // canAct2 branch.
                if (BattleScreen.hoveredCard == 9) {
                    if (this.comboCount < 9) {
                        game.drawSprite(140, 109, this.cardSprite.getWidth() / 5, this.cardSprite.getHeight(), (this.cardSprite.getWidth() / 5) * 2, 0, 0, this.cardSprite, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);

                    } else {
                        game.drawSprite(144, 109, this.cardSprite.getWidth() / 5, this.cardSprite.getHeight(), (this.cardSprite.getWidth() / 5) * (this.frame / 2), 0, 0, this.cardSprite, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                        this.frame = (byte) (this.frame + 1);
                        // frame runs 4 to 7, so columns 2 and 3 alternate every two ticks.
                        if (this.frame > 7) {
                            this.frame = 4;
                        }

                    }
                } else if (this.canAct2) {
                    game.drawSprite(144, 109, this.cardSprite.getWidth() / 5, this.cardSprite.getHeight(), (this.cardSprite.getWidth() / 5) * (this.frame / 2), 0, 0, this.cardSprite, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                    this.frame = (byte) (this.frame + 1);
                    if (this.frame > 7) {
                        this.frame = 4;
                    }
                } else {
                    game.drawSprite(140, 109, this.cardSprite.getWidth() / 5, this.cardSprite.getHeight(), (this.cardSprite.getWidth() / 5) * 2, 0, 0, this.cardSprite, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                }

                if (BattleScreen.hoveredCard == 9) {
                    this.comboCount = (byte) (this.comboCount + 1);
                }

                boolean isSelect2=false;


                // Cards below 14 need a chosen target, and card 9 anchors its selection at x 50
                // instead of 140. Cards 14 and above apply without selection.
                if(this.state2==9 && hoveredCard <14){
                    if(hoveredCard==9){
                        isSelect2=selectTarget(state2,(byte)(hoveredCard-8),50,109, 0, 24-4);
                    }else{
                        isSelect2=selectTarget(state2,(byte)(hoveredCard-8),140,109,0,24-4);
                    }
                }else if(this.state2==9 && hoveredCard >=14){
                    isSelect2=true;
                }
                if (isSelect2){
                    this.autoPlay=true;
                    this.canAct2=true;
                    state2=3;
                    frame=4;
                    int temp2=0;					//临时量
                    int tempCombo=0;				//临时量
                    this.comboCount=(byte) (this.comboCount+1);

                    // Cards 9 to 13 and 18 to 22 let the opponent act first with chance 10 plus
                    // labelY minus expReward percent. That value is read from unit currentUnit-1,
                    // so currentUnit must be at least 1 here.
                    if((hoveredCard>=9 && hoveredCard<=13) || (hoveredCard>=18 && hoveredCard<=22)){
                        if ((byte) game.randomInRange(1, 100) <= (byte) (10+(game.labelY-((UnitType) units.elementAt(this.currentUnit-1)).expReward)) && (hoveredCard!=-1)){//判断对方是否出手
                            this.mode2 = mode;
                            this.state2 = 4;
                            this.active = false;
                            this.actionTimer = 0;
                            game.playerName = game.menuItems[3];
                            // Effects tick only after the last unit's turn, when currentUnit
                            // equals units.size().
                            if(this.currentUnit==units.size()){tickEffects();}
                            this.textX=156;
                            this.textY=109;
                            return;
                        }

                    }
                    // addStatusEffect runs for every selected card, but applyEffect and its
                    // message only run in mode 9.
                    addStatusEffect(hoveredCard);
                    if(mode==9){
                        applyEffect(hoveredCard,(byte)-1,(byte)(currentUnit-1));
                        if(hoveredCard>=18 && hoveredCard<=22){
                            // Cards 18 to 22 get menuItems[61] and hintLines[0] as a prefix.
                            game.playerName =String.valueOf(String.valueOf(game.menuItems[61])+game.hintLines[0]+describeEffect(hoveredCard,(byte)-1,0));
                        }else{
                            game.playerName = describeEffect(hoveredCard, (byte) -1 , 0);
                        }
                        if(this.currentUnit==units.size()){tickEffects();}
                    }
                }
                break;
            case 7:
                game.drawSprite(140, 109, this.cardSprite.getWidth() / 5, this.cardSprite.getHeight(), (this.cardSprite.getWidth() / 5) * 4, 0, 0, this.cardSprite, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                // The door frame is centred on (140,109): x minus half a frame width and y minus
                // half the height. frame 0 to 5 gives columns 0 to 2.
                game.drawSprite((140-(doorImage2.getWidth()/3)/2), (109-(doorImage2.getHeight())/2), this.doorImage2.getWidth() / 3, this.doorImage2.getHeight(), (this.doorImage2.getWidth() / 3) * (this.frame / 2), 0, 0, this.doorImage2, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                this.frame = (byte) (this.frame + 1);
                // After the three door columns play, the spell is loaded. Banks 8 and 14 to 17 go
                // to state 11, and others go to state 10 with comboCount reset.
                if (this.frame >= 6) {
                    this.frame = 0;
                    loadSpellEffect(BattleScreen.currentBank);
                    this.autoPlay=true;
                    if(BattleScreen.currentBank == 8 || (BattleScreen.currentBank >= 14 && BattleScreen.currentBank <= 17)){
                        this.state2 = 11;
                    }else{
                        this.state2 = 10;
                        this.comboCount=0;
                    }
                }
                break;
            case 15:
                game.drawSprite(140, 109, this.cardSprite.getWidth() / 5, this.cardSprite.getHeight(), (this.cardSprite.getWidth() / 5) * 2, 0, 0, this.cardSprite, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                // The arrow frame is placed so its centre matches a 20-wide box at x 140 and its
                // bottom matches a 24-high box at y 109.
                game.drawSprite((140-(arrowLeft.getWidth()/3-20)/2), (109-(arrowLeft.getHeight()-24)), this.arrowLeft.getWidth() / 3, this.arrowLeft.getHeight(), (this.arrowLeft.getWidth() / 3) * (this.actionTimer / 2), 0, 0, this.arrowLeft, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
                this.actionTimer = (byte) (this.actionTimer + 1);
                // actionTimer cycles 0 to 5, showing columns 0 to 2. On wrapping to 0, the state
                // returns to 3.
                this.actionTimer = this.actionTimer >= 6 ? 0 : this.actionTimer;
                this.state2 = this.actionTimer == 0 ? 3 : this.state2;
                this.currentUnit = 0;
                break;

            case 12:
            default:
                break;
        }
    }

    public boolean damageUnit(byte index, int i) {
        int k = 0;
        byte m = 0;
        short n = -1;


        // Either sign lowers cooldown by the magnitude of i: a negative i is added, a positive one
        // subtracted. Callers in this class pass negative amounts.
        if(i<0){
            ((UnitType) units.elementAt(index)).cooldown +=i;
        }else{
            ((UnitType) units.elementAt(index)).cooldown -=i;
        }


        // A cooldown at or below zero counts as defeat. Above zero the unit stays and false is
        // returned.
        if (((UnitType) units.elementAt(index)).cooldown <= 0) {
            // The message is cleared first, so the separator checks below add no leading comma for
            // ordinary types.
            game.playerName = "";
            if(((UnitType) units.elementAt(index)).typeId==1){
                game.bossDefeated=true;
                game.playerName = String.valueOf(game.menuItems[54])+(game.descriptions[30]);


            }
            else if(((UnitType) units.elementAt(index)).typeId==11){
                game.autoSave=true;
                game.playerName = String.valueOf(game.menuItems[54])+(game.descriptions[29]);


            }else if(((UnitType) units.elementAt(index)).typeId==19){
                game.inBattle=true;
                game.playerName = String.valueOf(game.menuItems[54])+(game.descriptions[31]);
            }else if(((UnitType) units.elementAt(index)).typeId==20){
                game.paused=true;
                game.playerName = String.valueOf(game.menuItems[54])+(game.descriptions[32]);
            }else if(((UnitType) units.elementAt(index)).typeId==4){
                game.tutorialDone = true;
            }else if(((UnitType) units.elementAt(index)).typeId==14){
                game.hintShown = true;
            }
            m = (byte) game.randomInRange(1, 100);
            if(((UnitType) units.elementAt(index)).typeId!= 1 && ((UnitType) units.elementAt(index)).typeId!= 11 &&
                    ((UnitType) units.elementAt(index)).typeId!= 19 && ((UnitType) units.elementAt(index)).typeId!= 20){
                // Types 14 and 4 replace the empty message with their own defeat text before drops
                // are appended.
                if (((UnitType) units.elementAt(index)).typeId== 14){
                    game.playerName = String.valueOf(game.menuItems[54]
                            +game.descriptions[34]+game.descriptions[35]);
                }
                if (((UnitType) units.elementAt(index)).typeId== 4){
                    game.playerName = String.valueOf(game.menuItems[54]
                            +game.descriptions[33]+game.descriptions[35]);
                }
                // The animTimes row for the type holds pairs of drop id and cumulative roll
                // threshold, with ids at even indexes and thresholds at odd ones. With mode3
                // nonzero, only the pair whose band (previous threshold, this threshold] holds the
                // roll m is taken, so at most one drop results. For example, row {5,30,17,60} and
                // m 45 give id 17. With mode3 zero, n stays -1.
                for (int j = 1; j < UnitType.animTimes[((UnitType) units.elementAt(index)).typeId].length; j += 2) {
                    if(this.mode3!=0){
                        if(j==1){
                            if (m <= UnitType.animTimes[((UnitType) units.elementAt(index)).typeId][1]) {
                                n = UnitType.animTimes[((UnitType) units.elementAt(index)).typeId][0];

                                // Ids 5 to 10 are skills, tallied by countSkill. Ids 17 to 20 get
                                // the descriptions[26] suffix, and 21 to 25 get none. Both ranges
                                // are tallied by countEffect, and other ids add no text.
                                if (n >= 5 && n <= 10) {
                                    if (game.playerName != null&&game.playerName.length()>0)
                                        game.playerName += ("\uff0c");
                                    game.playerName = String.valueOf(game.playerName
                                            + (game.menuItems[4]
                                                    + game.descriptions[n]
                                                    + String.valueOf(game.descriptions[11])));


                                    countSkill(n);
                                } else if (n >= 17 && n <= 25) {
                                    if(n<=20){
                                        if (game.playerName != null&&game.playerName.length()>0)
                                            game.playerName += ("\uff0c");
                                        game.playerName = String.valueOf(game.playerName
                                                + (game.menuItems[4]
                                                        + game.descriptions[n]
                                                        + String.valueOf(game.descriptions[26])));
                                    }else{
                                        if (game.playerName != null&&game.playerName.length()>0)
                                            game.playerName += ("\uff0c");
                                        game.playerName = String.valueOf(game.playerName
                                                + String.valueOf(game.menuItems[4]+game.descriptions[n]));
                                    }
                                    countEffect(n);
                                }
                            }
                        }else{
                            if (m <= UnitType.animTimes[((UnitType) units.elementAt(index)).typeId][j]
                                    && m > UnitType.animTimes[((UnitType) units.elementAt(index)).typeId][j - 2]) {


                                n = UnitType.animTimes[((UnitType) units.elementAt(index)).typeId][j - 1];
                                if (n >= 5 && n <= 10) {
                                    if (game.playerName != null&&game.playerName.length()>0)
                                        game.playerName += ("\uff0c");
                                    game.playerName = String.valueOf(game.playerName
                                            + (game.menuItems[4]
                                                    + game.descriptions[n]
                                                    + String.valueOf(game.descriptions[11])));


                                    countSkill(n);
                                } else if (n >= 17 && n <= 25) {
                                    if(n<=20){
                                        if (game.playerName != null&&game.playerName.length()>0)
                                            game.playerName += ("\uff0c");
                                        game.playerName = String.valueOf(game.playerName
                                                + (game.menuItems[4]
                                                        + game.descriptions[n]
                                                        + String.valueOf(game.descriptions[26])));
                                    }else{
                                        if (game.playerName != null&&game.playerName.length()>0)
                                            game.playerName += ("\uff0c");
                                        game.playerName = String.valueOf(game.playerName
                                                + game.menuItems[4]+String.valueOf(game.descriptions[n]));
                                    }
                                    countEffect(n);
                                }
                            }
                        }
                    }
                    if (n >= 0) {
                        this.mode2 = 2;
                        this.state2 = 4;
                        this.active = true;
                        this.textX = (centerX);
                        this.textY = (120);
                        this.actionTimer = 0;
                        this.animFrame = 0;
                    }
                }
            }else{
                // This branch handles the defeat of types 1, 11, 19 or 20. Every pair whose
                // threshold is at least m matches, so several drops can be listed and n ends as
                // the last match. The separator is added here without the empty check used above.
                for (int j = 1; j < UnitType.animTimes[((UnitType) units.elementAt(index)).typeId].length; j += 2) {
                    if (m <= UnitType.animTimes[((UnitType) units.elementAt(index)).typeId][j]) {

                        n = UnitType.animTimes[((UnitType) units.elementAt(index)).typeId][j - 1];
                        // In this branch, ids 12 to 15 take the descriptions[16] suffix instead.
                        if (n >= 5 && n <= 10) {
                            game.playerName = game.playerName
                                    + ("\uff0c")
                                    + String.valueOf(game.menuItems[4]
                                            + game.descriptions[n]
                                            + String.valueOf(game.descriptions[11]));
                            countSkill(n);
                        } else if (n >= 12 && n <= 15) {
                            game.playerName = game.playerName
                                    + ("\uff0c")
                                    + String.valueOf(game.menuItems[4]
                                            + game.descriptions[n]
                                            + String.valueOf(game.descriptions[16]));
                            countEffect(n);
                        }
                    }
                }
                if (n >= 0) {
                    this.mode2 = 2;
                    this.state2 = 4;
                    this.active = true;
                    this.textX = (centerX);
                    this.textY = (120);
                    this.actionTimer = 0;
                    this.animFrame = 0;
                }
            }

        }
        else{			//如果怪物没有死掉
            // Damage text sits over the hit unit, offset by half the width of the unit at
            // activeUnit.
            this.textX = ((UnitType) units.elementAt(index)).textX+((UnitType) units.elementAt(this.activeUnit)).width/2;
            this.textY = ((UnitType) units.elementAt(index)).textY;
            return false;
        }
        if (n < 0) {
            this.mode2 = 2;
            this.state2 = 4;
            // The text position must be read before removeElementAt, while index still refers to
            // this unit. Afterwards it would name the next unit or lie past the end.
            textX = ((UnitType) units.elementAt(index)).textX+((UnitType) units.elementAt(activeUnit)).width/2;
            textY = ((UnitType) units.elementAt(index)).textY;
            this.active = false;
            this.actionTimer = 0;
            this.animFrame = 0;
            // Removal shifts later units down by one, so currentUnit is reset to 0.
            units.removeElementAt(index);
            this.currentUnit = 0;
        } else {
            units.removeElementAt(index);
            this.currentUnit = 0;
        }

        if (units.size() == 0) {
            this.allCleared = true;
        }

        if (this.allCleared) {
            if (game.playerName != null&&game.playerName.length()>0)
                game.playerName += ("\uff0c");
            // carryX goes to expTotal and carryFor to bonus. nextLevel is called at most once per
            // clear, even when the total covers more than one level.
            game.playerName = game.playerName + (game.menuItems[4] + game.menuItems[5] + this.carryX + ("\uff0c") + game.menuItems[6] + this.carryFor);
            game.expTotal+=this.carryX;
            game.bonus+=this.carryFor;
            if (game.expTotal >= game.expPerLevel) {
                game.playerName = game.playerName + ("\uff0c") + game.menuItems[9]+game.menuItems[59];
                game.nextLevel();
            }
            this.mode2 = 2;
            this.state2 = 4;
            this.active = true;
            this.textX = (centerX);
            this.textY = (120);
            this.actionTimer = 0;
            this.animFrame = 0;
            this.currentUnit = 0;
        }
        // true means the unit was removed, and only then can allCleared be set.
        return true;
    }

    private void countEffect(short state3) {
        int useTimes = 0;
        int k;

        // spawnList holds {id, count} pairs. The first entry with this id is incremented,
        // otherwise a new pair starts at 1. Counts are shorts and wrap past 32767.
        for (k = 0; k < game.spawnList.size(); k++) {
            if (((short[]) game.spawnList.elementAt(k))[0] == state3) {

                useTimes = 1;
                break;
            }
        }

        if (useTimes != 0) {
            ((short[]) game.spawnList.elementAt(k))[1] += 1;
        } else {
            game.spawnList.addElement(new short[]{
                state3, 1
            });
        }
    }

    /**
     * This keeps the same {id, count} tally as countEffect, kept in rectList.
     */
    private void countSkill(short state2) {
        int useTimes = 0;
        int k;

        for (k = 0; k < game.rectList.size(); k++) {
            if (((short[]) game.rectList.elementAt(k))[0] == state2) {

                useTimes = 1;
                break;
            }
        }

        if (useTimes != 0) {
            ((short[]) game.rectList.elementAt(k))[1] += 1;
        } else {
            game.rectList.addElement(new short[]{
                state2, 1
            });
        }

    }

    private void drawSprites() {
        // delayTable is read in records of six shorts: type, facing, image index, frame, world x
        // and world y. Its length must be a multiple of 6, or the last record reads past the end.
        for (int k = 0; k < BattleScreen.delayTable.length; k += 6) {
            int transform = 0;
            int width = 24;
            int height = 24;
            int srcX = (BattleScreen.delayTable[k + 3]) * 24;

            // Types 5 and 6 (26x30) and 20 and 21 (20x31) recompute srcX with their own width.
            // Types 14 to 19 only change height and keep 24-wide columns.
            if ((BattleScreen.delayTable[k] == 1)
                    || (BattleScreen.delayTable[k] == 2)
                    || (BattleScreen.delayTable[k] == 12)
                    || (BattleScreen.delayTable[k] == 13)) {
                height = 24;
            } else if ((BattleScreen.delayTable[k] >= 5)
                    && (BattleScreen.delayTable[k] <= 6)) {

                height = 30;
                width = 26;
                srcX = BattleScreen.delayTable[k + 3] * width;
            } else if ((BattleScreen.delayTable[k] >= 14)
                    && (BattleScreen.delayTable[k] <= 15)) {
                height = 26;
            } else if ((BattleScreen.delayTable[k] >= 16)
                    && (BattleScreen.delayTable[k] <= 19)) {
                height = 25;
            } else if ((BattleScreen.delayTable[k] >= 20)
                    && (BattleScreen.delayTable[k] <= 21)) {
                height = 31;
                width = 20;
                srcX = BattleScreen.delayTable[k + 3] * width;
            }

            // Facing 2 is drawn with transform 4. Facing 3 uses the odd column without a
            // transform.
            if (BattleScreen.delayTable[k + 1] == 2) {
                transform = 4;
            }

            // Frames come in pairs: facing 2 or 3 always uses the odd column of the pair, and
            // facing 1 the even one. For example, frame 2 at width 24 is srcX 48, which becomes 72
            // for facing 3. Other facings keep the frame as given.
            if (((BattleScreen.delayTable[k + 1] != 2) && (BattleScreen.delayTable[k + 1] != 3))
                    || ((srcX / width) % 2 != 0)) {
                if ((BattleScreen.delayTable[k + 1] == 1)
                        && ((srcX / width) % 2 != 0)) {
                    srcX -= width;
                }
            } else {
                srcX = srcX + width;
            }

            // only draw sprites that overlap the visible screen
            if (BattleScreen.delayTable[k + 4] - this.scrollX > -24 && BattleScreen.delayTable[k + 4] - this.scrollX < GameCanvas.screenWidth
                    && BattleScreen.delayTable[k + 5] - this.scrollY > -24 && BattleScreen.delayTable[k + 5] - this.scrollY < GameCanvas.screenHeight)
            {
                game.drawSprite(BattleScreen.delayTable[k + 4] - this.scrollX, BattleScreen.delayTable[k + 5]
                        - this.scrollY, width, height, srcX, 0, transform, BattleScreen.spriteImages[BattleScreen.delayTable[k
                                + 2]], this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
            }
        }
    }
}

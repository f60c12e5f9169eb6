import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Menu and front-end state machine. Each render call draws the current state, then acts on
 * pendingCommand once and clears it.
 */
public class MenuScreen
{
  static final byte STATE_SPLASH_TEXT = 0;
  static final byte STATE_SPLASH_LOGO = 1;
  static final byte STATE_INTRO = 2;
  static final byte STATE_LOADING = 3;
  static final byte STATE_MAIN_MENU = 4;
  static final byte STATE_LOAD_SLOTS = 5;
  static final byte STATE_HELP_PAGES = 6;
  static final byte STATE_EXIT = 7;
  static final byte STATE_SAVE_SLOTS = 8;
  static final byte STATE_OPTIONS = 9;
  static final byte STATE_CONFIRM_OVERWRITE = 10;
  static final int LOGO_TOP = 60;
  static final int MENU_TOP = 110;
  static final int LINE_HEIGHT = 23;
  static final int FONT_SIZE = 8;
  static final int PROGRESS_MAX = 100;
  static final int ITEMS_PER_PAGE = 6;
  GameCanvas owner;
  Graphics graphics;
  Image splashImage;
  Image splashLogoImage;
  Image introImage;
  Image menuCoverImage;
  Image menuItemImage;
  Image helpCoverImage;
  Image letterImage;
  Image topBarImage;
  Image labelImage;
  Image volumeImage;
  Image plusImage;
  Image pointerImage;
  Image pointerAltImage;
  Image buttonImage;
  Image logoImage;
  byte state;
  /**
   * Its meaning depends on the state: frame count in splash and loading, animation phase in menus,
   * page index in the list, and volume 0..100 in options.
   */
  short counter;
  short selectedIndex;
  /**
   * Static, set through setPendingCommand. render clears it to 0 once it has acted on it. -2 and
   * -1 step the selection forward and back, -3 and -4 lower and raise the volume, -5 and -6
   * confirm, and -7 goes back.
   */
  static int pendingCommand; // 0 means no command is pending.
  int screenWidth;
  int screenHeight;
  int centerX;
  int centerY;
  /**
   * Holds three entries, one per save slot. A null entry means readSlotName returned nothing for
   * that slot.
   */
  static String[] slotNames = new String[3];
  static String slogan = "移 动 互 联  无 限 可 能";
  
  /**
   * All images are loaded in one try block, so a failed load leaves that image and every later one
   * null. The splash and main menu images are loaded by enterState instead.
   */
  public MenuScreen(GameCanvas owner)
  {
    this.owner = owner;
    this.screenWidth = GameCanvas.screenWidth;
    this.screenHeight = GameCanvas.screenHeight;
    this.centerX = (GameCanvas.screenWidth / 2);
    this.centerY = (GameCanvas.screenHeight / 2);
    this.selectedIndex = 0;
    try
    {
      this.helpCoverImage = Image.createImage("/helpcover.png");
      this.letterImage = Image.createImage("/letter.png");
      this.topBarImage = Image.createImage("/topback.png");
      this.buttonImage = Image.createImage("/button.png");
      this.logoImage = Image.createImage("/departmentlogo.png");
      this.labelImage = Image.createImage("/lable.png");
      this.pointerImage = Image.createImage("/point0.png");
      this.plusImage = Image.createImage("/plus.png");
      this.pointerAltImage = Image.createImage("/point1.png");
      this.volumeImage = Image.createImage("/volume.png");
    }
    catch (Exception e)
    {
    }
  }
  
  public void setPendingCommand(int command) {
    pendingCommand = command;
  }
  
  public void onEvent(int event)
  {
  }
  
  public void render()
  {
    this.graphics = this.owner.screenGraphics;
    switch (this.state)
    {
    // Graphics anchor 3 centres the image on the point, and 17 centres the text horizontally at
    // its top edge.
    case STATE_SPLASH_TEXT:
      this.graphics.setColor(16777215);
      this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.graphics.drawImage(this.splashImage, this.centerX, this.centerY, 3);
      this.graphics.setColor(0);
      this.graphics.drawString(slogan, this.centerX, this.centerY + this.splashImage.getHeight() + 5, 17);
      this.counter = ((short)(this.counter + 1));
      // counter is not reset when leaving this state, so state 1 carries on from 30 and runs until
      // 60.
      if (this.counter >= 30)
      {
        this.state = STATE_SPLASH_LOGO;
        this.splashImage = null;
        slogan = null;
      }
      break;
    case STATE_SPLASH_LOGO:
      this.graphics.setColor(16777215);
      this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.graphics.drawImage(this.splashLogoImage, this.centerX, this.centerY, 3);
      this.counter = ((short)(this.counter + 1));
      if (this.counter >= 60)
      {
        this.state = STATE_INTRO;
        this.splashLogoImage = null;
      }
      break;
    // This state also continues the same counter. It runs from 60 to 100 and needs introImage and
    // owner.introLines from the splash setup.
    case STATE_INTRO:
      int i = 0;
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int j;
      if (this.counter < 68)
        for (j = this.introImage.getHeight() - 1; j >= 0; j--)
          if (j % 2 == 0) {
            // Even rows slide in from one side and odd rows from the other. The offset (counter -
            // 68) * centerX / 8 is -centerX at counter 60 and 0 at 68, when the rows line up.
            this.owner.drawSprite(this.centerX - this.introImage.getWidth() / 2 + (this.counter - 68) * this.centerX / 8, LOGO_TOP + j, this.introImage.getWidth(), 1, 0, j, 6, this.introImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
          } else
            this.owner.drawSprite(this.centerX - this.introImage.getWidth() / 2 - (this.counter - 68) * this.centerX / 8, LOGO_TOP + j, this.introImage.getWidth(), 1, 0, j, 6, this.introImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      else {
        this.owner.drawSprite(this.centerX - this.introImage.getWidth() / 2, LOGO_TOP, this.introImage.getWidth(), this.introImage.getHeight(), 0, 0, 6, this.introImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        // Text fades in: at counter 69 the value is 21, at 80 it is 252, and from 81 on it is
        // capped at 255.
        j = Math.min(255, Math.abs(this.counter - 68) * 21);
        this.owner.screenGraphics.setColor(j, j, j);
        for (i = this.owner.introLines.length - 1; i >= 0; i--)
          this.owner.screenGraphics.drawString(this.owner.introLines[i], this.centerX, MENU_TOP + i * LINE_HEIGHT, 17);
      }
      this.counter = ((short)(this.counter + 1));
      if (this.counter >= 100)
      {
        // The jump to the main menu sets state directly and skips enterState, so the menu images
        // must already be loaded by the splash setup.
        this.state = STATE_MAIN_MENU;
        this.introImage = null;
        this.owner.introLines = null;
        this.counter = 0;
        this.owner.controlSound((byte)0, GameCanvas.SOUND_VOLUME);
        this.owner.controlSound((byte)0, GameCanvas.SOUND_PLAY);
      }
      break;
    // Loading screen: the bar grows one pixel per frame inside a 72-pixel frame. After counter 68
    // it resets and calls restoreState.
    case STATE_LOADING:
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      
      // The source column is (selectedIndex / 2 + 9) * 20. selectedIndex cycles 0, 1, 4, 5, so the
      // x value alternates 180, 180, 220, 220.
      this.owner.drawSprite(GameCanvas.screenWidth / 2 - 35 + 2 - 18 + this.counter, 76, 20, 24, (this.selectedIndex / 2 + 9) * 20, 0, 0, this.owner.gameView.playerImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.graphics.setColor(-592482);
      this.graphics.drawRect(GameCanvas.screenWidth / 2 - 35 - 1, 100, 72, 5);
      this.graphics.fillRect(GameCanvas.screenWidth / 2 - 35 + 1, 102, this.counter, 2);
      this.graphics.setColor(-592482);
      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      this.graphics.drawString(this.owner.uiWords[55], GameCanvas.screenWidth / 2 - 35, 108, 20);
      this.owner.gameView.runLoadStep(this.counter);
      this.selectedIndex = ((short)(this.selectedIndex + 1));
      this.counter = ((short)(this.counter + 1));
      if (this.selectedIndex == 2) {
        this.selectedIndex = 4;
      } else if (this.selectedIndex == 6) {
        this.selectedIndex = 0;
      }
      if (this.counter > 68)
      {
        this.selectedIndex = 0;
        this.counter = 0;
        this.owner.gameView.restoreState();
      }
      
      break;
    case STATE_MAIN_MENU:
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.owner.drawSprite(0, 0, this.menuCoverImage.getWidth(), this.menuCoverImage.getHeight(), 0, 0, 0, this.menuCoverImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      // menuItemImage holds five stacked rows, each height / 5 tall. The selected row is shifted
      // 10 pixels right and gets a pointer that bobs by counter % 3.
      for (i = 0; i < 5; i++)
        if (this.selectedIndex == i) {
          this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.menuItemImage.getWidth() / 2 + 10, MENU_TOP + this.menuItemImage.getHeight() / 5 * i, this.menuItemImage.getWidth(), this.menuItemImage.getHeight() / 5, 0, this.menuItemImage.getHeight() / 5 * i, 0, this.menuItemImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
          this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.menuItemImage.getWidth() / 2 - this.pointerImage.getWidth() - 5 - this.counter % 3, MENU_TOP + this.menuItemImage.getHeight() / 5 * i - this.counter % 3 - 8, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, 0, this.pointerImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        } else {
          this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.menuItemImage.getWidth() / 2, MENU_TOP + this.menuItemImage.getHeight() / 5 * i, this.menuItemImage.getWidth(), this.menuItemImage.getHeight() / 5, 0, this.menuItemImage.getHeight() / 5 * i, 0, this.menuItemImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        }
      // Anchor 24 is right and top, so the version text ends at the right screen edge.
      this.owner.drawOutlinedText(GameCanvas.versionText, GameCanvas.screenWidth, GameCanvas.screenHeight - this.owner.textHeight + 3, -13400118, -16047039, this.owner.screenGraphics, 24);
      
     
      this.counter = ((short)(this.counter + 1));
      // The phase wraps over 0..6. An initial counter of 200 from enterState gives an offset of 2
      // on the first frame and then wraps to 0.
      this.counter = (this.counter > 6 ? 0 : this.counter);
      break;
    // Slot screens share this drawing. letterImage has four rows (row 2 here for state 5, row 3
    // for states 8 and 10), and buttonImage has nine rows.
    case STATE_LOAD_SLOTS:
    case STATE_SAVE_SLOTS:
    case STATE_CONFIRM_OVERWRITE:
      this.graphics.setColor(-396066);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.owner.drawSprite(0, 0, this.helpCoverImage.getWidth(), this.helpCoverImage.getHeight(), 0, 0, 0, this.helpCoverImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(this.screenWidth / 2 - this.topBarImage.getWidth() / 2, 35, this.topBarImage.getWidth(), this.topBarImage.getHeight(), 0, 0, 0, this.topBarImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      if (this.state == STATE_LOAD_SLOTS) {
        this.owner.drawSprite(this.screenWidth / 2 - this.letterImage.getWidth() / 2, 45, this.letterImage.getWidth(), this.letterImage.getHeight() / 4, 0, this.letterImage.getHeight() / 4 * 2, 0, this.letterImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      } else {
        this.owner.drawSprite(this.screenWidth / 2 - this.letterImage.getWidth() / 2, 45, this.letterImage.getWidth(), this.letterImage.getHeight() / 4, 0, this.letterImage.getHeight() / 4 * 3, 0, this.letterImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      }
      this.owner.drawSprite(2, this.screenHeight - this.buttonImage.getHeight() / 9 - 2, this.buttonImage.getWidth(), this.buttonImage.getHeight() / 9, 0, this.buttonImage.getHeight() / 9 * 2, 0, this.buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(this.screenWidth - this.buttonImage.getWidth() - 2, this.screenHeight - this.buttonImage.getHeight() / 9 - 2, this.buttonImage.getWidth(), this.buttonImage.getHeight() / 9, 0, this.buttonImage.getHeight() / 9 * 3, 0, this.buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      // There are three slot labels from y=100, spaced the label height plus 2. A name is drawn
      // only when the slot has one.
      for (i = 0; i < 3; i++)
        if (this.selectedIndex == i) {
          this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.labelImage.getWidth() / 2 + 10, 100 + (this.labelImage.getHeight() + 2) * i, this.labelImage.getWidth(), this.labelImage.getHeight(), 0, 0, 0, this.labelImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
          this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.labelImage.getWidth() / 2 - this.pointerImage.getWidth() - 2, 100 + (this.labelImage.getHeight() + 2) * i - 8 - this.counter / 3, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, 0, this.pointerImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
          if ((slotNames != null) && (slotNames[i] != null))
            this.owner.drawOutlinedText(slotNames[i], this.screenWidth / 2 + 10, 100 + (this.labelImage.getHeight() + 2) * i + (this.labelImage.getHeight() - this.owner.textHeight) / 2, -8051, -12114171, this.graphics, 17);
        } else {
          this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.labelImage.getWidth() / 2, 100 + (this.labelImage.getHeight() + 2) * i, this.labelImage.getWidth(), this.labelImage.getHeight(), 0, 0, 0, this.labelImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
          if ((slotNames != null) && (slotNames[i] != null))
            this.owner.drawOutlinedText(slotNames[i], this.screenWidth / 2, 100 + (this.labelImage.getHeight() + 2) * i + (this.labelImage.getHeight() - this.owner.textHeight) / 2, -8051, -12114171, this.graphics, 17);
        }
      this.counter = ((short)(this.counter + 1));
      // The phase wraps over 0..5, so the pointer offset counter / 3 is 0 or 1.
      this.counter = (this.counter >= 6 ? 0 : this.counter);
      // The confirm state covers the selected slot with a bar and a prompt, then redraws the
      // buttons so they stay on top.
      if (this.state == STATE_CONFIRM_OVERWRITE) {
        this.graphics.setColor(-7771579);
        this.graphics.fillRect(0, 100 + (this.labelImage.getHeight() + 2) * this.selectedIndex, this.screenWidth, this.labelImage.getHeight());
        this.owner.drawOutlinedText(this.owner.uiWords[63], this.screenWidth / 2, 100 + (this.labelImage.getHeight() + 2) * this.selectedIndex + (this.labelImage.getHeight() - this.owner.textHeight) / 2, -8051, -12114171, this.graphics, 17);
        this.owner.drawSprite(2, this.screenHeight - this.buttonImage.getHeight() / 9 - 2, this.buttonImage.getWidth(), this.buttonImage.getHeight() / 9, 0, this.buttonImage.getHeight() / 9 * 2, 0, this.buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
        this.owner.drawSprite(this.screenWidth - this.buttonImage.getWidth() - 2, this.screenHeight - this.buttonImage.getHeight() / 9 - 2, this.buttonImage.getWidth(), this.buttonImage.getHeight() / 9, 0, this.buttonImage.getHeight() / 9 * 3, 0, this.buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      }
      
      break;
    case STATE_HELP_PAGES:
      this.graphics.setColor(-396066);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.owner.drawSprite(0, 0, this.helpCoverImage.getWidth(), this.helpCoverImage.getHeight(), 0, 0, 0, this.helpCoverImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.topBarImage.getWidth() / 2, 25, this.topBarImage.getWidth(), this.topBarImage.getHeight(), 0, 0, 0, this.topBarImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.letterImage.getWidth() / 2, 35, this.letterImage.getWidth(), this.letterImage.getHeight() / 4, 0, 0, 0, this.letterImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(2, GameCanvas.screenHeight - this.buttonImage.getHeight() / 9 - 2, this.buttonImage.getWidth(), this.buttonImage.getHeight() / 9, 0, this.buttonImage.getHeight() / 9 * 4, 0, this.buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(GameCanvas.screenWidth - this.buttonImage.getWidth() - 2, GameCanvas.screenHeight - this.buttonImage.getHeight() / 9 - 2, this.buttonImage.getWidth(), this.buttonImage.getHeight() / 9, 0, this.buttonImage.getHeight() / 9 * 3, 0, this.buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      // k is the number of six-line pages, rounded up. For 20 lines k is 4, pages 0..2 are
      // reachable, and the footer shows 1/3..3/3.
      int k = this.owner.tipLines.length % ITEMS_PER_PAGE == 0 ? this.owner.tipLines.length / ITEMS_PER_PAGE : this.owner.tipLines.length / ITEMS_PER_PAGE + 1;
      this.graphics.setColor(0);
      // Pages before index k-2 read exactly six entries from counter*6, so tipLines must be at
      // least that long.
      if (this.counter != k -2)
        for (i = this.counter * ITEMS_PER_PAGE; i < this.counter * ITEMS_PER_PAGE + ITEMS_PER_PAGE; i++) {
          if (this.owner.tipLines[i] != null) {
            // The line equal to the version label gets GameCanvas.versionText appended.
            if (this.owner.tipLines[i].equals("游戏版本：")) {
              this.graphics.drawString(this.owner.tipLines[i] + GameCanvas.versionText, 2, 70 + (i - this.counter * ITEMS_PER_PAGE) * (this.owner.textHeight + 2), 20);
            } else {
              this.graphics.drawString(this.owner.tipLines[i], 2, 70 + (i - this.counter * ITEMS_PER_PAGE) * (this.owner.textHeight + 2), 20);
            }
          }
        } else {
          for (i = 0; i < this.owner.tipLines.length - this.counter * ITEMS_PER_PAGE; i++) {
            if (this.owner.tipLines[this.counter * ITEMS_PER_PAGE + i] != null) {
              this.graphics.drawString(this.owner.tipLines[this.counter * ITEMS_PER_PAGE + i], 2, 70 + i * (this.owner.textHeight + 2), 20);
            }
         }
          this.graphics.drawImage(this.logoImage, GameCanvas.screenWidth / 2 - this.logoImage.getWidth() / 2, GameCanvas.screenHeight - 50, 20);
      }
      
      this.graphics.setColor(0);
      // Anchor 33 is centred at the bottom, so the page counter sits on the bottom screen edge.
      this.graphics.drawString((this.counter + 1) + "/" + (k - 1), GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 1, 33);
      
      break;
    case STATE_EXIT:
      this.owner.quitRequested = true;
      break;
    case STATE_OPTIONS:
      this.graphics.setColor(-396066);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.owner.drawSprite(0, 0, this.helpCoverImage.getWidth(), this.helpCoverImage.getHeight(), 0, 0, 0, this.helpCoverImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.topBarImage.getWidth() / 2, 35, this.topBarImage.getWidth(), this.topBarImage.getHeight(), 0, 0, 0, this.topBarImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.letterImage.getWidth() / 2, 45, this.letterImage.getWidth(), this.letterImage.getHeight() / 4, 0, this.letterImage.getHeight() / 4, 0, this.letterImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(2, GameCanvas.screenHeight - this.buttonImage.getHeight() / 9 - 2, this.buttonImage.getWidth(), this.buttonImage.getHeight() / 9, 0, this.buttonImage.getHeight() / 9 * 2, 0, this.buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(GameCanvas.screenWidth - this.buttonImage.getWidth() - 2, GameCanvas.screenHeight - this.buttonImage.getHeight() / 9 - 2, this.buttonImage.getWidth(), this.buttonImage.getHeight() / 9, 0, this.buttonImage.getHeight() / 9 * 3, 0, this.buttonImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.volumeImage.getWidth() / 2, 100, this.volumeImage.getWidth(), this.volumeImage.getHeight(), 0, 0, 0, this.volumeImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      // plusImage holds two halves side by side. The right half is drawn left of the bar and the
      // left half right of it.
      this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.volumeImage.getWidth() / 2 - this.plusImage.getWidth() / 2 - 2, 95, this.plusImage.getWidth() / 2, this.plusImage.getHeight(), this.plusImage.getWidth() / 2, 0, 0, this.plusImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      this.owner.drawSprite(GameCanvas.screenWidth / 2 + this.volumeImage.getWidth() / 2 + 2, 95, this.plusImage.getWidth() / 2, this.plusImage.getHeight(), 0, 0, 0, this.plusImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
      // The marker moves 6 pixels per 10 volume units. At volume 50 it sits 30 pixels past the
      // bar's left edge plus 3.
      this.owner.drawSprite(GameCanvas.screenWidth / 2 - this.volumeImage.getWidth() / 2 + 3 + this.counter / 10 * 6, 98, this.pointerAltImage.getWidth(), this.pointerAltImage.getHeight(), 0, 0, 0, this.pointerAltImage, this.graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
    }
    
    // Input is handled after drawing, so a state change shows from the next frame on.
    switch(this.state)
    {
    case STATE_MAIN_MENU:
      // These are cleared on every main menu frame, so the splash resources are released once the
      // splash sequence ends.
      this.splashImage = null;
      this.splashLogoImage = null;
      this.introImage = null;
      this.owner.introLines = null;
      if (pendingCommand == GameCanvas.KEY_DOWN)
      {
        this.selectedIndex = ((short)(this.selectedIndex + 1));
        // The selection wraps over the five menu rows 0..4.
        this.selectedIndex = (this.selectedIndex > 4 ? 0 : this.selectedIndex);
      }
      else if (pendingCommand == GameCanvas.KEY_UP)
      {
        this.selectedIndex = ((short)(this.selectedIndex - 1));
        this.selectedIndex = (this.selectedIndex < 0 ? 4 : this.selectedIndex);
      }
      else if ((pendingCommand == GameCanvas.KEY_FIRE) || (pendingCommand == GameCanvas.SOFT_KEY_LEFT))
      {
        // Menu images are released before the choice is made. Returning here goes through
        // enterState(STATE_MAIN_MENU), which reloads them.
        leaveState(this.state);
        switch (this.selectedIndex)
        {
        case 0:
          this.selectedIndex = 0;
          this.state = STATE_LOADING;
          this.counter = 0;
          this.owner.startingNewGame = true;
          this.owner.gameView.gameOver = false;
          this.owner.gameView.sceneIndex = 0;
          this.owner.gameView.sceneActive = true;
          this.owner.initGame();
          this.owner.storyStep = 0;
          this.owner.controlSound((byte)0, GameCanvas.SOUND_CLOSE);
          break;
        case 2:
          this.selectedIndex = 0;
          this.state = STATE_OPTIONS;
          // The options screen starts its counter at the current volume.
          enterState(STATE_OPTIONS, this.owner.volumeLevel);
          break;
        case 1:
          this.selectedIndex = 0;
          this.state = STATE_LOAD_SLOTS;
          enterState(STATE_LOAD_SLOTS, (short)0);
          break;
        case 3:
          this.selectedIndex = 0;
          this.state = STATE_HELP_PAGES;
          enterState(STATE_HELP_PAGES, (short)0);
          break;
        case 4:
          // This returns before pendingCommand is cleared at the end of render.
          this.owner.quitRequested = true;
          return;
        }
        
      }
      break;
      
    case STATE_LOAD_SLOTS:
    case STATE_SAVE_SLOTS:
    case STATE_CONFIRM_OVERWRITE:
      if (pendingCommand == GameCanvas.KEY_DOWN)
      {
        this.selectedIndex = ((short)(this.selectedIndex + 1));
        // The selection wraps over the three slots 0..2.
        this.selectedIndex = (this.selectedIndex > 2 ? 0 : this.selectedIndex);
      } else if (pendingCommand == GameCanvas.KEY_UP)
      {
        this.selectedIndex = ((short)(this.selectedIndex - 1));
        this.selectedIndex = (this.selectedIndex < 0 ? 2 : this.selectedIndex);
      } else if ((pendingCommand == GameCanvas.KEY_FIRE) || (pendingCommand == GameCanvas.SOFT_KEY_LEFT))
      {
        if (this.state == STATE_SAVE_SLOTS) {
          // An empty slot is saved at once. An occupied one goes to state 10 first.
          if ((slotNames == null) || (slotNames[this.selectedIndex] == null))
          {
            leaveState(this.state);
            this.owner.saveGame((byte)this.selectedIndex);
            this.owner.state = 1;
            this.owner.standing = 1;
            this.selectedIndex = 0;
          } else {
            // Slot already holds a save: ask for confirmation before overwriting
            this.state = STATE_CONFIRM_OVERWRITE;
          }
        } else if (this.state == STATE_LOAD_SLOTS)
        {
          // Only a successful load moves on to the loading screen. On failure the slot screen
          // stays.
          if (this.owner.loadGame((byte)this.selectedIndex))
          {
            leaveState(this.state);
            this.state = STATE_LOADING;
            this.owner.loaded = true;
            this.owner.startingNewGame = false;
            this.selectedIndex = 0;
            this.counter = 0;
            this.owner.controlSound((byte)0, GameCanvas.SOUND_CLOSE);
          }
        }
        else if (this.state == STATE_CONFIRM_OVERWRITE)
        {
          leaveState(this.state);
          this.owner.saveGame((byte)this.selectedIndex);
          this.owner.state = 1;
          this.owner.standing = 1;
          this.selectedIndex = 0;
        }
      }
      else if (pendingCommand == GameCanvas.SOFT_KEY_RIGHT)
      {
       // Backing out of the overwrite prompt returns to the save screen without releasing
       // anything.
       if (this.state == STATE_CONFIRM_OVERWRITE) {
          this.state = STATE_SAVE_SLOTS;
       } else {
          leaveState(this.state);
          if (this.state == STATE_SAVE_SLOTS)
          {
            // Backing out of the save screen hands control back to the game.
            this.owner.gameView.state = 5;
            this.owner.state = 1;
            this.owner.standing = 1;
          } else if (this.state == STATE_LOAD_SLOTS)
          {
            this.selectedIndex = 0;
            enterState(STATE_MAIN_MENU, (short)200);
          }
        }
        
      }
      break;
      
    case STATE_HELP_PAGES:
      if ((pendingCommand == GameCanvas.KEY_FIRE) || (pendingCommand == GameCanvas.SOFT_KEY_LEFT) || (pendingCommand == GameCanvas.KEY_DOWN))
      {
        this.counter = ((short)(this.counter + 1));
        int k = this.owner.tipLines.length % ITEMS_PER_PAGE == 0 ? this.owner.tipLines.length / ITEMS_PER_PAGE : this.owner.tipLines.length / ITEMS_PER_PAGE + 1;
        // Page changes wrap: after page k-2 comes page 0, and before page 0 comes page k-2.
        if (this.counter > k - 2) {
          this.counter = 0;
        }
      } else if (pendingCommand == GameCanvas.KEY_UP)
      {
        this.counter = ((short)(this.counter - 1));
        int k = this.owner.tipLines.length % ITEMS_PER_PAGE == 0 ? this.owner.tipLines.length / ITEMS_PER_PAGE : this.owner.tipLines.length / ITEMS_PER_PAGE + 1;
        
        if (this.counter < 0) {
          this.counter = (short)(k - 2);
        }
      } else if (pendingCommand == GameCanvas.SOFT_KEY_RIGHT)
      {
        leaveState(this.state);
        enterState(STATE_MAIN_MENU, (short)200);
      }
      break;
      
    case STATE_OPTIONS:
      if (pendingCommand == GameCanvas.KEY_LEFT)
      {
        this.counter = ((short)(this.counter - 10));
        // Volume moves in steps of 10 and is clamped to 0..100, which fits the byte stored on
        // confirm.
        this.counter = (this.counter <= 0 ? 0 : this.counter);
      } else if (pendingCommand == GameCanvas.KEY_RIGHT)
      {
        this.counter = ((short)(this.counter + 10));
        this.counter = (this.counter >= 100 ? 100 : this.counter);
      } else if ((pendingCommand == GameCanvas.KEY_FIRE) || (pendingCommand == GameCanvas.SOFT_KEY_LEFT))
      {
        leaveState(this.state);
        this.owner.volumeLevel = ((byte)this.counter);
        // Confirm stores the volume and calls controlSound for channels 0..2. Back (-7) leaves
        // without storing the new value.
        for (int j = 0; j < 3; j++)
          this.owner.controlSound((byte)j, GameCanvas.SOUND_CLOSE);
        enterState(STATE_MAIN_MENU, (short)200);
      } else if (pendingCommand == GameCanvas.SOFT_KEY_RIGHT)
      {
        leaveState(this.state);
        enterState(STATE_MAIN_MENU, (short)200);
      }
      
      break;
    }
    // Clearing the command makes each key press act on one frame only.
    pendingCommand = 0;
  }
  
  /**
   * This resets selectedIndex and owner.state, and loads whatever the new state needs. Load
   * failures are swallowed, so the images they would set can stay null.
   */
  public void enterState(byte newState, short initialCounter)
  {
    this.state = newState;
    this.counter = initialCounter;
    this.selectedIndex = 0;
    this.owner.state = GameCanvas.STATE_MENU;
    if (newState == STATE_MAIN_MENU)
    {
      this.selectedIndex = 0;
      try
      {
        this.menuCoverImage = Image.createImage("/menucover.png");
        this.menuItemImage = Image.createImage("/menuitem.png");
        this.owner.controlSound((byte)2, GameCanvas.SOUND_CLOSE);
        this.owner.controlSound((byte)1, GameCanvas.SOUND_CLOSE);
        this.owner.controlSound((byte)0, GameCanvas.SOUND_CLOSE);
        this.owner.controlSound((byte)0, GameCanvas.SOUND_LOAD);
        this.owner.controlSound((byte)0, GameCanvas.SOUND_VOLUME);
        this.owner.controlSound((byte)0, GameCanvas.SOUND_PLAY);
      } catch (Exception e)
      {
      }
    } else if (newState == STATE_SPLASH_TEXT)
      try
      {
        this.splashImage = Image.createImage("/monternet.png");
        this.splashLogoImage = Image.createImage("/mobox.png");
        this.introImage = Image.createImage("/digired.png");
        this.menuCoverImage = Image.createImage("/menucover.png");
        this.menuItemImage = Image.createImage("/menuitem.png");
        this.owner.controlSound((byte)0, GameCanvas.SOUND_LOAD);
      } catch (Exception e)
      {
      }
    else if ((this.state == STATE_SAVE_SLOTS) || (this.state == STATE_LOAD_SLOTS) || (this.state == STATE_OPTIONS) || (this.state == STATE_HELP_PAGES))
    {
      // Slot names are reread each time the save or load screen opens, so they reflect the latest
      // saves.
      if ((this.state == STATE_SAVE_SLOTS) || (this.state == STATE_LOAD_SLOTS)) {
        for (int i = 0; i < 3; i++)
          slotNames[i] = readSlotName((byte)i);
      }
    }
  }
  
  /**
   * Only leaving the main menu frees images. Leaving any other state releases nothing.
   */
  public void leaveState(byte oldState)
  {
    if (oldState == STATE_MAIN_MENU)
    {
      this.owner.introLines = null;
      this.splashImage = null;
      this.splashLogoImage = null;
      this.introImage = null;
      this.menuCoverImage = null;
      this.menuItemImage = null;
    }
  }
  
  /**
   * Slots 0..2 map to record stores rms0..rms2 and open without being created, so a slot never
   * saved returns null. Record 1 starts with the name as a UTF string. Any exception, including a
   * slot outside 0..2, yields null.
   */
  public String readSlotName(byte slot)
  {
    String str = null;
    RecordStore store = null;
    try
    {
      if (slot == 0) {
        store = RecordStore.openRecordStore(GameCanvas.storeSlot0, false);
      } else if (slot == 1) {
        store = RecordStore.openRecordStore(GameCanvas.storeSlot1, false);
      } else if (slot == 2) {
        store = RecordStore.openRecordStore(GameCanvas.storeSlot2, false);
      }
      ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
      DataInputStream dataStream = new DataInputStream(byteStream);
      str = dataStream.readUTF();
      byteStream.close();
      dataStream.close();
      store.closeRecordStore();
      return str;
    } catch (Exception e) {
      try
      {
        store.closeRecordStore();
      } catch (Exception e2) {
      }
    }
    
    return str;
  }
}

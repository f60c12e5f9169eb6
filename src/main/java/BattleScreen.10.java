/**
 * Battle screen position, scroll and progression state. advanceState and selectLines act through
 * the static GameCanvas shared by all instances.
 */
public class BattleScreen
{
  int                        originX    = 24;
  int                        originY    = 264;
  /**
   * Set only by phase 22 and cleared only by phase 18, which needs it to be true.
   */
  boolean                    armed      = false;
  /**
   * Phase 20 sets this to 21; phase 22 requires 24 and then resets it to 0.
   */
  byte                       mode4      = 1;
  int                        scrollX    = 0;
  int                        scrollY    = 128;
  static String[]            labels     = null;
  String                     currentScene = null;
  short                     counter;
  byte[]                    buffer2    = null;
  /**
   * Static, so every BattleScreen reads and changes the same GameCanvas.
   */
  static GameCanvas    game;
  /**
   * Set to 9 whenever currentScene is rebuilt, and to 11 by phase 23.
   */
  byte                      state;
  /**
   * Read here only as a gate: phase 18 needs 8, phase 22 needs 9 and phase 23 needs 10.
   */
  byte                      mode3      = 0;

  // Fills game.labels with the slice of game.subMenus that belongs to this phase and slot.
  private void selectLines(short phase, byte slot)
  {
    // Each case first sets game.labels to null, so a slot below its case's lowest range leaves no
    // labels rather than the previous phase's. A phase with no case here, such as 3 or 4, leaves
    // game.labels as it was. Each spriteFrames row lists boundaries into the matching subMenus
    // row. A slot range picks boundaries k and k+1 and copies subMenus[row][start .. end-1]. For
    // example, if spriteFrames[1] starts {3, 7}, phase 2 slot 4 yields the four labels
    // subMenus[1][3] to subMenus[1][6]. Boundaries must not decrease, or the array size is
    // negative and NegativeArraySizeException is thrown.
    switch (phase) {
    case 1:
      game.labels = null;
      if (slot >= 2) {
        game.labels = new String[GameCanvas.spriteFrames[0][1] - GameCanvas.spriteFrames[0][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[0][1] - GameCanvas.spriteFrames[0][0]; i++)
          game.labels[i] = game.subMenus[0][GameCanvas.spriteFrames[0][0] + i];
      }
      break;
    case 2:
      game.labels = null;
      if ((slot >= 2) && (slot <= 4)) {
        game.labels = new String[GameCanvas.spriteFrames[1][1] - GameCanvas.spriteFrames[1][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][1] - GameCanvas.spriteFrames[1][0]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][0] + i];
      }
      else if (slot == 5) {
        game.labels = new String[GameCanvas.spriteFrames[1][2] - GameCanvas.spriteFrames[1][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][2] - GameCanvas.spriteFrames[1][1]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][1] + i];
      }
      else if ((slot >= 6) && (slot <= 8)) {
        game.labels = new String[GameCanvas.spriteFrames[1][3] - GameCanvas.spriteFrames[1][2]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][3] - GameCanvas.spriteFrames[1][2]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][2] + i];
      }
      else if (slot == 9) {
        game.labels = new String[GameCanvas.spriteFrames[1][4] - GameCanvas.spriteFrames[1][3]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][4] - GameCanvas.spriteFrames[1][3]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][3] + i];
      }
      else if ((slot >= 10) && (slot <= 13)) {
        game.labels = new String[GameCanvas.spriteFrames[1][5] - GameCanvas.spriteFrames[1][4]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][5] - GameCanvas.spriteFrames[1][4]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][4] + i];
      }
      else if (slot == 14) {
        game.labels = new String[GameCanvas.spriteFrames[1][6] - GameCanvas.spriteFrames[1][5]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][6] - GameCanvas.spriteFrames[1][5]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][5] + i];
      }
      else if ((slot >= 15) && (slot <= 18)) {
        game.labels = new String[GameCanvas.spriteFrames[1][7] - GameCanvas.spriteFrames[1][6]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][7] - GameCanvas.spriteFrames[1][6]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][6] + i];
      }
      else if (slot == 19) {
        game.labels = new String[GameCanvas.spriteFrames[1][8] - GameCanvas.spriteFrames[1][7]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][8] - GameCanvas.spriteFrames[1][7]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][7] + i];
      }
      else if (slot == 20) {
        game.labels = new String[GameCanvas.spriteFrames[1][9] - GameCanvas.spriteFrames[1][8]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][9] - GameCanvas.spriteFrames[1][8]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][8] + i];
      }
      else if ((slot >= 21) && (slot <= 22)) {
        game.labels = new String[GameCanvas.spriteFrames[1][10] - GameCanvas.spriteFrames[1][9]];
        for (int i = 0; i < GameCanvas.spriteFrames[1][10] - GameCanvas.spriteFrames[1][9]; 
          i++)
          game.labels[i] = game.subMenus[1][GameCanvas.spriteFrames[1][9] + i];
      }break;
    // The phase number is not the row index: phases 5 and 6 read rows 10 and 11, and phase 12
    // reads row 2.
    case 5:
      game.labels = null;
      if (slot == 15) {
        game.labels = new String[GameCanvas.spriteFrames[10][1] - GameCanvas.spriteFrames[10][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[10][1] - GameCanvas.spriteFrames[10][0]; 
          i++)
          game.labels[i] = game.subMenus[10][GameCanvas.spriteFrames[10][0] + i];
      }
      else if ((slot >= 16) && (slot <= 17)) {
        game.labels = new String[GameCanvas.spriteFrames[10][2] - GameCanvas.spriteFrames[10][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[10][2] - GameCanvas.spriteFrames[10][1]; 
          i++)
          game.labels[i] = game.subMenus[10][GameCanvas.spriteFrames[10][1] + i];
      }
      else if (slot >= 18) {
        game.labels = new String[GameCanvas.spriteFrames[10][3] - GameCanvas.spriteFrames[10][2]];
        for (int i = 0; i < GameCanvas.spriteFrames[10][3] - GameCanvas.spriteFrames[10][2]; 
          i++)
          game.labels[i] = game.subMenus[10][GameCanvas.spriteFrames[10][2] + i];
      }break;
    case 6:
      game.labels = null;
      if (slot == 15) {
        game.labels = new String[GameCanvas.spriteFrames[11][1] - GameCanvas.spriteFrames[11][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[11][1] - GameCanvas.spriteFrames[11][0]; 
          i++)
          game.labels[i] = game.subMenus[11][GameCanvas.spriteFrames[11][0] + i];
      }
      else if ((slot >= 16) && (slot <= 17)) {
        game.labels = new String[GameCanvas.spriteFrames[11][2] - GameCanvas.spriteFrames[11][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[11][2] - GameCanvas.spriteFrames[11][1]; 
          i++)
          game.labels[i] = game.subMenus[11][GameCanvas.spriteFrames[11][1] + i];
      }
      else if (slot >= 18) {
        game.labels = new String[GameCanvas.spriteFrames[11][3] - GameCanvas.spriteFrames[11][2]];
        for (int i = 0; i < GameCanvas.spriteFrames[11][3] - GameCanvas.spriteFrames[11][2]; 
          i++)
          game.labels[i] = game.subMenus[11][GameCanvas.spriteFrames[11][2] + i];
      }break;
    case 12:
      game.labels = null;
      if ((slot >= 2) && (slot <= 5)) {
        game.labels = new String[GameCanvas.spriteFrames[2][1] - GameCanvas.spriteFrames[2][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[2][1] - GameCanvas.spriteFrames[2][0]; 
          i++)
          game.labels[i] = game.subMenus[2][GameCanvas.spriteFrames[2][0] + i];
      }
      else if ((slot >= 6) && (slot <= 10)) {
        game.labels = new String[GameCanvas.spriteFrames[2][2] - GameCanvas.spriteFrames[2][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[2][2] - GameCanvas.spriteFrames[2][1]; 
          i++)
          game.labels[i] = game.subMenus[2][GameCanvas.spriteFrames[2][1] + i];
      }
      else if ((slot >= 11) && (slot <= 15)) {
        game.labels = new String[GameCanvas.spriteFrames[2][3] - GameCanvas.spriteFrames[2][2]];
        for (int i = 0; i < GameCanvas.spriteFrames[2][3] - GameCanvas.spriteFrames[2][2]; 
          i++)
          game.labels[i] = game.subMenus[2][GameCanvas.spriteFrames[2][2] + i];
      }
      else if ((slot >= 16) && (slot <= 18)) {
        game.labels = new String[GameCanvas.spriteFrames[2][4] - GameCanvas.spriteFrames[2][3]];
        for (int i = 0; i < GameCanvas.spriteFrames[2][4] - GameCanvas.spriteFrames[2][3]; 
          i++)
          game.labels[i] = game.subMenus[2][GameCanvas.spriteFrames[2][3] + i];
      }
      else if (slot >= 19) {
        game.labels = new String[GameCanvas.spriteFrames[2][5] - GameCanvas.spriteFrames[2][4]];
        for (int i = 0; i < GameCanvas.spriteFrames[2][5] - GameCanvas.spriteFrames[2][4]; 
          i++)
          game.labels[i] = game.subMenus[2][GameCanvas.spriteFrames[2][4] + i];
      }break;
    case 13:
      game.labels = null;
      if (slot >= 2) {
        game.labels = new String[GameCanvas.spriteFrames[3][1] - GameCanvas.spriteFrames[3][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[3][1] - GameCanvas.spriteFrames[3][0]; i++)
          game.labels[i] = game.subMenus[3][GameCanvas.spriteFrames[3][0] + i];
      }
      break;
    case 14:
      game.labels = null;
      if (slot == 2) {
        game.labels = new String[GameCanvas.spriteFrames[4][1] - GameCanvas.spriteFrames[4][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[4][1] - GameCanvas.spriteFrames[4][0]; i++)
          game.labels[i] = game.subMenus[4][GameCanvas.spriteFrames[4][0] + i];
      }
      else if (slot == 3) {
        game.labels = new String[GameCanvas.spriteFrames[4][2] - GameCanvas.spriteFrames[4][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[4][2] - GameCanvas.spriteFrames[4][1]; i++)
          game.labels[i] = game.subMenus[4][GameCanvas.spriteFrames[4][1] + i];
      }
      else if (slot == 4) {
        game.labels = new String[GameCanvas.spriteFrames[4][3] - GameCanvas.spriteFrames[4][2]];
        for (int i = 0; i < GameCanvas.spriteFrames[4][3] - GameCanvas.spriteFrames[4][2]; i++)
          game.labels[i] = game.subMenus[4][GameCanvas.spriteFrames[4][2] + i];
      }
      else if (slot >= 5) {
        game.labels = new String[GameCanvas.spriteFrames[4][4] - GameCanvas.spriteFrames[4][3]];
        for (int i = 0; i < GameCanvas.spriteFrames[4][4] - GameCanvas.spriteFrames[4][3]; i++)
          game.labels[i] = game.subMenus[4][GameCanvas.spriteFrames[4][3] + i];
      }break;
    case 15:
      game.labels = null;
      if ((slot >= 2) && (slot <= 3)) {
        game.labels = new String[GameCanvas.spriteFrames[5][1] - GameCanvas.spriteFrames[5][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[5][1] - GameCanvas.spriteFrames[5][0]; 
          i++)
          game.labels[i] = game.subMenus[5][GameCanvas.spriteFrames[5][0] + i];
      }
      else if (slot >= 4) {
        game.labels = new String[GameCanvas.spriteFrames[5][2] - GameCanvas.spriteFrames[5][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[5][2] - GameCanvas.spriteFrames[5][1]; 
          i++)
          game.labels[i] = game.subMenus[5][GameCanvas.spriteFrames[5][1] + i];
      }break;
    case 16:
      game.labels = null;
      if (slot == 6) {
        game.labels = new String[GameCanvas.spriteFrames[6][1] - GameCanvas.spriteFrames[6][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[6][1] - GameCanvas.spriteFrames[6][0]; 
          i++)
          game.labels[i] = game.subMenus[6][GameCanvas.spriteFrames[6][0] + i];
      }
      else if (slot == 7) {
        game.labels = new String[GameCanvas.spriteFrames[6][2] - GameCanvas.spriteFrames[6][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[6][2] - GameCanvas.spriteFrames[6][1]; 
          i++)
          game.labels[i] = game.subMenus[6][GameCanvas.spriteFrames[6][1] + i];
      }
      else if (slot == 8) {
        game.labels = new String[GameCanvas.spriteFrames[6][3] - GameCanvas.spriteFrames[6][2]];
        for (int i = 0; i < GameCanvas.spriteFrames[6][3] - GameCanvas.spriteFrames[6][2]; 
          i++)
          game.labels[i] = game.subMenus[6][GameCanvas.spriteFrames[6][2] + i];
      }
      else if (slot >= 9) {
        game.labels = new String[GameCanvas.spriteFrames[6][4] - GameCanvas.spriteFrames[6][3]];
        for (int i = 0; i < GameCanvas.spriteFrames[6][4] - GameCanvas.spriteFrames[6][3]; 
          i++)
          game.labels[i] = game.subMenus[6][GameCanvas.spriteFrames[6][3] + i];
      }break;
    case 17:
      game.labels = null;
      if (slot == 6) {
        game.labels = new String[GameCanvas.spriteFrames[7][1] - GameCanvas.spriteFrames[7][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[7][1] - GameCanvas.spriteFrames[7][0]; 
          i++)
          game.labels[i] = game.subMenus[7][GameCanvas.spriteFrames[7][0] + i];
      }
      else if (slot == 7) {
        game.labels = new String[GameCanvas.spriteFrames[7][2] - GameCanvas.spriteFrames[7][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[7][2] - GameCanvas.spriteFrames[7][1]; 
          i++)
          game.labels[i] = game.subMenus[7][GameCanvas.spriteFrames[7][1] + i];
      }
      else if (slot >= 8) {
        game.labels = new String[GameCanvas.spriteFrames[7][3] - GameCanvas.spriteFrames[7][2]];
        for (int i = 0; i < GameCanvas.spriteFrames[7][3] - GameCanvas.spriteFrames[7][2]; 
          i++)
          game.labels[i] = game.subMenus[7][GameCanvas.spriteFrames[7][2] + i];
      }break;
    case 18:
      game.labels = null;
      if (slot == 10) {
        game.labels = new String[GameCanvas.spriteFrames[8][1] - GameCanvas.spriteFrames[8][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[8][1] - GameCanvas.spriteFrames[8][0]; 
          i++)
          game.labels[i] = game.subMenus[8][GameCanvas.spriteFrames[8][0] + i];
      }
      else if (slot == 11) {
        game.labels = new String[GameCanvas.spriteFrames[8][2] - GameCanvas.spriteFrames[8][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[8][2] - GameCanvas.spriteFrames[8][1]; 
          i++)
          game.labels[i] = game.subMenus[8][GameCanvas.spriteFrames[8][1] + i];
      }
      else if (slot == 12) {
        game.labels = new String[GameCanvas.spriteFrames[8][3] - GameCanvas.spriteFrames[8][2]];
        for (int i = 0; i < GameCanvas.spriteFrames[8][3] - GameCanvas.spriteFrames[8][2]; 
          i++)
          game.labels[i] = game.subMenus[8][GameCanvas.spriteFrames[8][2] + i];
      }
      else if (slot >= 13) {
        game.labels = new String[GameCanvas.spriteFrames[8][4] - GameCanvas.spriteFrames[8][3]];
        for (int i = 0; i < GameCanvas.spriteFrames[8][4] - GameCanvas.spriteFrames[8][3]; 
          i++)
          game.labels[i] = game.subMenus[8][GameCanvas.spriteFrames[8][3] + i];
      }break;
    case 19:
      game.labels = null;
      if (slot == 10) {
        game.labels = new String[GameCanvas.spriteFrames[9][1] - GameCanvas.spriteFrames[9][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[9][1] - GameCanvas.spriteFrames[9][0]; 
          i++)
          game.labels[i] = game.subMenus[9][GameCanvas.spriteFrames[9][0] + i];
      }
      else if (slot == 11) {
        game.labels = new String[GameCanvas.spriteFrames[9][2] - GameCanvas.spriteFrames[9][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[9][2] - GameCanvas.spriteFrames[9][1]; 
          i++)
          game.labels[i] = game.subMenus[9][GameCanvas.spriteFrames[9][1] + i];
      }
      else if (slot >= 12) {
        game.labels = new String[GameCanvas.spriteFrames[9][3] - GameCanvas.spriteFrames[9][2]];
        for (int i = 0; i < GameCanvas.spriteFrames[9][3] - GameCanvas.spriteFrames[9][2]; 
          i++)
          game.labels[i] = game.subMenus[9][GameCanvas.spriteFrames[9][2] + i];
      }break;
    // Phases 20 and 21 read rows 12 and 13, and phase 22 reads row 14.
    case 20:
      game.labels = null;
      if ((slot >= 15) && (slot <= 17)) {
        game.labels = new String[GameCanvas.spriteFrames[12][1] - GameCanvas.spriteFrames[12][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[12][1] - GameCanvas.spriteFrames[12][0]; 
          i++)
          game.labels[i] = game.subMenus[12][GameCanvas.spriteFrames[12][0] + i];
      }
      else if (slot >= 18) {
        game.labels = new String[GameCanvas.spriteFrames[12][2] - GameCanvas.spriteFrames[12][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[12][2] - GameCanvas.spriteFrames[12][1]; 
          i++)
          game.labels[i] = game.subMenus[12][GameCanvas.spriteFrames[12][1] + i];
      }break;
    case 21:
      game.labels = null;
      if ((slot >= 15) && (slot <= 17)) {
        game.labels = new String[GameCanvas.spriteFrames[13][1] - GameCanvas.spriteFrames[13][0]];
        for (int i = 0; i < GameCanvas.spriteFrames[13][1] - GameCanvas.spriteFrames[13][0]; 
          i++)
          game.labels[i] = game.subMenus[13][GameCanvas.spriteFrames[13][0] + i];
      }
      else if (slot >= 18) {
        game.labels = new String[GameCanvas.spriteFrames[13][2] - GameCanvas.spriteFrames[13][1]];
        for (int i = 0; i < GameCanvas.spriteFrames[13][2] - GameCanvas.spriteFrames[13][1]; 
          i++)
          game.labels[i] = game.subMenus[13][GameCanvas.spriteFrames[13][1] + i];
      }break;
    case 22:
      game.labels = null;
      // Phase 22 ignores slot and always copies the first range of row 14.
      game.labels = new String[GameCanvas.spriteFrames[14][1] - GameCanvas.spriteFrames[14][0]];
      for (int i = 0; i < game.labels.length; i++)
        game.labels[i] = game.subMenus[14][(GameCanvas.spriteFrames[14][0] + i)];
      break;
    }
  }
  /**
   * Applies one phase's step to the shared game. Most cases add one to game.gold only when their
   * guard holds. Where a guard flag is cleared, it is cleared before the gold change, so a second
   * call for the same phase adds nothing. Phase 13, and any value outside 0 to 24, does nothing.
   */
  private void advanceState(byte phase)
  {
    switch (phase) {
    case 0:
      game.gold += 1;
      break;
    // Unlike phases 5, 9 and 14, this case has no guard. Every call clears unlockBattle, appends
    // another id 0 and adds gold.
    case 1:
      game.unlockBattle = false;
      game.ownedIds.addElement(new Integer(0));
      game.gold += 1;
      break;
    case 2:
      if (game.unlockBoss) {
        game.unlockBoss = false;
        game.gold += 1;
      }
      break;
    // autoSave is read but not cleared, so each call while it stays true appends another 10 and
    // adds more gold. Phases 7, 11, 16 and 17 behave the same with their own flags.
    case 3:
      if (game.autoSave) {
        game.selectedIds.addElement(new Integer(10));
        game.gold += 1;
      }
      break;
    case 4:
      if (game.unlockBoss) {
        game.unlockBoss = false;
        game.gold += 1;
      }
      break;
    case 5:
      if (game.unlockBattle) {
        game.unlockBattle = false;
        game.ownedIds.addElement(new Integer(1));
        game.gold += 1;
       // Joins menuItems[4], descriptions[1] and descriptions[4] into one string and pairs it with
       // state 9. Phases 9, 14 and 18 follow the same pattern with other indexes.
       currentScene = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[4])))
         .append(game.descriptions[1]).append(game.descriptions[4])));

        state = 9;
      }
      break;
    case 6:
      if (game.unlockShop) {
        game.unlockShop = false;
        game.gold += 1;
      }
      break;
    case 7:
      if (game.bossDefeated) {
        game.selectedIds.addElement(new Integer(11));
        game.gold += 1;
      }
      break;
    case 8:
      if (game.unlockShop) {
        game.unlockShop = false;
        game.gold += 1;
      }
      break;
    case 9:
      if (game.unlockBattle) {
        game.unlockBattle = false;
        game.ownedIds.addElement(new Integer(2));
        game.gold += 1;
       currentScene = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[4])))
         .append(game.descriptions[2]).append(game.descriptions[4])));

        state = 9;
      }
      break;
    case 10:
      if (game.unlockPet) {
        game.unlockPet = false;
        game.gold += 1;
      }
      break;
    case 11:
      if (game.inBattle) {
        game.selectedIds.addElement(new Integer(12));
        game.gold += 1;
      }
      break;
    case 12:
      if (game.unlockPet) {
        game.unlockPet = false;
        game.gold += 1;
      }
      break;
    case 14:
      if (game.unlockBattle) {
        game.unlockBattle = false;
        game.ownedIds.addElement(new Integer(3));
        game.gold += 1;
       currentScene = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[4])))
         .append(game.descriptions[3]).append(game.descriptions[4])));

        state = 9;
      }
      break;
    // Only one flag is consumed per call. unlockFishing wins, and unlockCave is checked only when
    // unlockFishing is false.
    case 15:
      if (game.unlockFishing) {
        game.unlockFishing = false;
        game.gold += 1; } else {
        if (!game.unlockCave) break;
        game.unlockCave = false;
        game.gold += 1;
      }
      break;
    case 16:
      // hintShown takes priority and appends 15. tutorialDone is checked only otherwise and
      // appends 14. Neither flag is cleared here. Ids 14 and 15 are what phase 18 later scans for.
      if (game.hintShown) {
        game.selectedIds.addElement(new Integer(15));
        game.gold += 1; } else {
        if (!game.tutorialDone) break;
        game.selectedIds.addElement(new Integer(14));
        game.gold += 1;
      }
      break;
    case 17:
      if (game.paused) {
        game.selectedIds.addElement(new Integer(13));
        game.gold += 1;
      }
      break;
    case 18:
      // Runs only when mode3 is 8 and phase 22 has set armed. The scan stops at the first 14 or 15
      // found in selectedIds, so whichever was added earlier decides whether 16 or 17 is appended.
      // The break leaves only the loop, so the element appended inside it is never scanned.
      if ((mode3 == 8) && (this.armed)) {
        for (int idx = 0; idx < game.selectedIds.size(); idx++) {
          if (((Integer)game.selectedIds.elementAt(idx)).intValue() == 14) {
            game.selectedIds.addElement(new Integer(16));
           currentScene = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[54])))
             .append(game.descriptions[36]).append(game.descriptions[37])));

            state = 9;
            break;
          }
          if (((Integer)game.selectedIds.elementAt(idx)).intValue() == 15) {
            game.selectedIds.addElement(new Integer(17));
           currentScene = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(game.menuItems[54])))
             .append(game.descriptions[34]).append(game.descriptions[37])));

            state = 9;
            break;
          }
        }
        // Gold rises and armed is cleared even when selectedIds holds neither 14 nor 15. This
        // means phase 18 pays out at most once each time it is armed.
        game.gold += 1;
        this.armed = false;
      }
      break;
    case 19:
      if (game.unlockBattle) {
        game.unlockBattle = false;
        game.gold += 1;
      }
      break;
    // Moves the origin from its initial 24, 264 to 240, 312 and sets mode4 to 21. Phase 22 later
    // requires mode4 to be 24.
    case 20:
      if (game.unlockBattle) {
        game.unlockBattle = false;
        game.gold += 1;
        this.originX = 240;

        this.originY = 312;
        game.difficulty = 0;
        this.scrollX = 136;
        this.scrollY = 125;
        this.mode4 = 21;
        game.busy = true;
        game.state = 0;
        game.controlSound((byte)2, (byte)6);
        game.menuView.open((byte)3, (short)0);
      }
      break;
    case 21:
      if (game.unlockBattle) {
        game.unlockBattle = false;
        game.gold += 1;
      }
      break;
    case 22:
      // Both gates must match: mode3 must be 9 and mode4 must be 24. Setting armed here is what
      // allows phase 18 to run.
      if ((mode3 == 9) && (this.mode4 == 24)) {
        game.gold += 1;
        this.armed = true;
        this.mode4 = 0;
        this.scrollX = 96;
        this.scrollY = 48;
        game.state = 0;
        game.controlSound((byte)2, (byte)6);
        game.menuView.open((byte)3, (short)0);
      }
      break;
    case 23:
      // Only mode3 10 proceeds; any other value leaves gold, labels and state unchanged.
      if (mode3 != 10) break;
      game.gold += 1;
      // Phase 22 ignores the slot, so 0 has no effect on which labels are copied.
      selectLines((short)22, (byte)0);
      state = 11;
      break;
    case 24:
      // This case has no guard and no gold change; reset() runs before game.state is cleared and
      // menu 4 opens.
      reset();
      game.state = 0;
      game.controlSound((byte)2, (byte)6);
      game.menuView.open((byte)4, (short)200);
      break;
    }
  }
}

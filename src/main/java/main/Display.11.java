/*
 * Draws the fight screen's HUD, hit effects, numbers and wrapped or coloured text onto a fixed
 * 240×320 area through the shared `graphics` context and `spriteDrawer`, and keeps the static
 * state for the dialog box. Image groups are loaded lazily by the `load*` methods, which skip any
 * group already held. The `unload*` methods null every element and then ask `ArrayUtil` to collect
 * garbage, so a draw method only works after its matching load call. The fight HUD reads
 * `Model.player` for the left side and `gameState.battleModel.opponent` for the right side.
 * Several draw steps narrow the clip and then always reset it to the full 240×320 screen.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ArrayUtil;
import unnamed.SpriteDrawer;

public final class Display extends Canvas implements Runnable
{
  private GameMIDlet midlet;
  private GameData gameState;
  /**
   * Every drawing method in this class draws through this context.
   */
  Graphics graphics;
  SpriteDrawer spriteDrawer = new SpriteDrawer();
  private short counter;
  /**
   * Fixed cell width used by the text wrappers; it divides the usable width to give characters per
   * line, so it must be non-zero before any text call.
   */
  private int charWidth;
  int lineHeight;
  int actionId;
  private Image[] headImages;
  private static Image[] cachedImages;
  byte alertLevel;
  private byte[] columnIndex = { 0, 0, 1, 1, 2, 2 };
  private byte[] effectIds = { 24, 25, 22, 33, 33, 33 };
  private byte[][] pairIndices = { { 1, 0 }, { 2, 3 }, { 4, 5 } };
  private int frameCount;
  private static byte gameMode;
  private Image[] miscImages;
  /**
   * Up to four hit markers, each row being { active flag, signed action id, x, y, stage, ... }; a
   * row with column 0 equal to 0 is skipped by drawEffects.
   */
  int[][] damageGrid = new int[4][9];
  private Image[][] actionFrames;
  private Image[] actionIcons2;
  /**
   * Despite the name, holds the pixel width of the player's trailing red health bar, which
   * drawFightInterface eases down one pixel per frame.
   */
  int cameraX;
  /**
   * Same role as cameraX, but for the opponent's trailing health bar.
   */
  int cameraY;
  private Image[] fightOtherImages;
  private Image[] danderImages;
  private Image[] danderActionImages;
  private Image[] levelImages;
  private Image[] barImages2;
  private Image[] heroImages;
  // Source rectangles in the rage effect sheet: { unused, x, y, width, height }
  private short[][] frameRects = new short[][] { 
    { 0, 183, 38, 37, 30 }, 
    { 0, 184, 8, 23, 28 }, 
    { 0, 88, 29, 94, 39 }, 
    { 0, 100, 0, 84, 28 }, 
    { 0, 0, 30, 87, 41 }, 
    { 0, 0, 0, 94, 30 } };
  // Per pattern: { rect index, unused, x offset, y offset }
  private short[][][] effectPatterns = new short[][][] { 
    { { 0, 0, -3, 12 } }, 
    { { 1, 0, 5, 12 } }, 
    new short[0][], 
    new short[0][], 
    new short[0][], 
    { { 3, 0, 10, 14 } }, 
    { { 2, 0, 5, 8 } }, 
    { { 4, 0, 13, 7 } }, 
    { { 5, 0, 8, 1 } } };
  /**
   * Maps each step of the rage effect to an entry of effectPatterns; steps 2 to 6 point at empty
   * patterns, so the effect draws nothing for those five frames before the last four.
   */
  private byte[] effectSequence = { 0, 1, 2, 3, 2, 3, 4, 5, 6, 7, 8 };
  Image[] digitImages;
  /**
   * Cleared or set by updateDialogState depending on difficulty.
   */
  private static int[] keyState = new int[2];
  private static int savedValue;
  private static int bossTimer;
  /**
   * Selects the branch taken by updateDialogState: 0, 1 or 2.
   */
  private static byte difficulty;
  protected static boolean active;
  protected static byte dialogIndex;
  /**
   * Rows of { speaker id as a decimal string, text }, read by setDialog starting at dialogIndex.
   */
  protected static String[][] dialogScript;
  private static Image bgImage;
  private static Image cursorImage;
  protected static Image boxImage;
  private Image[] uiImages;
  private Image[] images;

  /**
   * For each active row of damageGrid, draws the stage icon and then a frame of the action picked
   * by the absolute action id; with action id 3, actionFrames[2] is used. Example row {1, -3, 100,
   * 50, 2}: icon 2 and then actionFrames[2][1], both centred on (100, 50).
   */
  private void drawEffects()
  {
    for (byte b1 = 0; b1 < this.damageGrid.length; b1 = (byte)(b1 + 1)) {
      if (this.damageGrid[b1][0] != 0)
      {
        // Stages 0 to 4 show actionIcons2 at the same index; anchor 3 centres the image on the
        // point.
        if (this.damageGrid[b1][4] <= 4) {
          this.graphics.drawImage(this.actionIcons2[this.damageGrid[b1][4]], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
        }

        // Stage 0 shows only the icon. Stages 1, 2 and 3 show frames 0, 1 and 2, and stage 4
        // returns to frame 0.
        if (this.damageGrid[b1][4] > 0)
        {
          if (this.damageGrid[b1][4] == 1) {
            this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][0], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
          }
          else
          {
            if (this.damageGrid[b1][4] == 2) {
              this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][1], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
            }
            else
            {
              if (this.damageGrid[b1][4] == 3) {
                this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][2], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
              }
              else
              {
                if (this.damageGrid[b1][4] == 4) {
                  this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][0], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);
                }
                else
                {
                  // Stages above 4 show no stage icon: they show frame 0, plus icon 5 placed 16 px
                  // to the right, drawn plainly for a negative action id and through spriteDrawer
                  // otherwise.
                  this.graphics.drawImage(this.actionFrames[(Math.abs(this.damageGrid[b1][1]) - 1)][0], this.damageGrid[b1][2], this.damageGrid[b1][3], 3);

                  if (this.damageGrid[b1][1] < 0)
                    this.graphics.drawImage(this.actionIcons2[5], this.damageGrid[b1][2] + 16, this.damageGrid[b1][3], 3);
                  else
                    this.spriteDrawer.drawImage(this.actionIcons2[5], this.damageGrid[b1][2] + 16, this.damageGrid[b1][3], 3, 3);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Loads seven three-frame groups from /buffer/0 to /buffer/6, which limits the absolute action
   * id in damageGrid to the range 1 to 7. It also loads six icons; the null guards make repeated
   * calls cost nothing.
   */
  protected final void loadActionImages()
  {
    if (this.actionFrames == null) {
      this.actionFrames = new Image[7][];
      for (byte b1 = 0; b1 < this.actionFrames.length; b1 = (byte)(b1 + 1))
        this.actionFrames[b1] = ArrayUtil.loadImages(new StringBuffer().append("/buffer/").append(b1).toString(), 3);
    }
    if (this.actionIcons2 == null)
      this.actionIcons2 = ArrayUtil.loadImages("/buffer/action", 6);
  }

  /**
   * Frees everything loadActionImages loaded; drawEffects must not run again until the images are
   * reloaded.
   */
  protected final void unloadActionImages()
  {
    if (this.actionFrames != null)
    {
      for (byte b1 = 0; b1 < this.actionFrames.length; b1 = (byte)(b1 + 1)) {
        for (byte b2 = 0; b2 < this.actionFrames[b1].length; b2 = (byte)(b2 + 1)) {
          this.actionFrames[b1][b2] = null;
        }
        this.actionFrames[b1] = null;
      }
      this.actionFrames = null;
      ArrayUtil.collectGarbage();
    }

    if (this.actionIcons2 != null)
    {
      for (byte b1 = 0; b1 < this.actionIcons2.length; b1 = (byte)(b1 + 1))
        this.actionIcons2[b1] = null;
      this.actionIcons2 = null;
    }
    ArrayUtil.collectGarbage();
  }

  // Draws the fight HUD: player on the left, opponent mirrored on the right.
  private void drawFightInterface()
  {
    Image[] arrayOfImage1 = this.fightOtherImages;
    int n1 = 0;
    // The same frame image is drawn twice: once through spriteDrawer anchored top-right at the
    // right edge, and once top-left at the left edge.
    this.spriteDrawer.drawImage(arrayOfImage1[0], 240, 0, 2, 24);
    this.graphics.drawImage(this.fightOtherImages[0], 0, 0, 20);

    // Head images are chosen through terrainTable by character id, not by the id directly.
    this.graphics.drawImage(this.headImages[this.gameState.terrainTable[Model.player.characterId]], 3, 31, 20);

    // Opponents 55 and 56 take their head from worldType instead: 6 gives 7, 8 gives 9, 9 gives
    // 10, and any other value gives 8.
    if ((this.gameState.battleModel.opponent.characterId == 55) || (this.gameState.battleModel.opponent.characterId == 56))
    {
      switch (this.gameState.battleModel.opponent.worldType) {
      case 6:
        this.gameState.getClass(); n1 = 7;
        break;
      case 8:
        this.gameState.getClass(); n1 = 9;
        break;
      case 9:
        this.gameState.getClass(); n1 = 10;
        break;
      case 7:
      default:
        this.gameState.getClass(); n1 = 8;
      }
    }
    else
    {
      n1 = this.gameState.terrainTable[this.gameState.battleModel.opponent.characterId];
    }

    this.spriteDrawer.drawImage(this.headImages[n1], 237, 31, 2, 24);

    // The clock shows at most two digits, so the timer is clamped to 99. For example, 47 draws
    // digit images 4 and 7 at x 113 and 127, and 5 draws 0 and 5.
    int n2 = GameData.battleTimer > 99 ? 99 : GameData.battleTimer;

    if ((byte)(n2 / 10) > 0) {
      this.graphics.drawImage(this.barImages2[((byte)(n2 / 10))], 113, 4, 17);
      this.graphics.drawImage(this.barImages2[(n2 - (byte)(n2 / 10) * 10)], 127, 4, 17);
    }
    else
    {
      this.graphics.drawImage(this.barImages2[0], 113, 4, 17);
      this.graphics.drawImage(this.barImages2[n2], 127, 4, 17);
    }

    this.graphics.drawImage(this.fightOtherImages[7], 120, 37, 17);

    // The red trailing bar shrinks one pixel per frame towards the real value.
    if (this.cameraX > 90 * Model.player.invincibleTimer / Model.player.maxInvincibleTimer)
      this.cameraX -= 1;
    else this.cameraX = (90 * Model.player.invincibleTimer / Model.player.maxInvincibleTimer);

    // Health bar width is 90·invincibleTimer/maxInvincibleTimer; for example 50 of 100 gives 45
    // px. The red fill covers the lagging width and the bar image, clipped to the real width, is
    // drawn over it, so only the lost part shows red.
    this.graphics.setColor(13565952);
    if (Model.player.invincibleTimer > 0)
    {
      this.graphics.fillRect(0, 2, this.cameraX, 15);
    }

    this.graphics.setClip(0, 2, 90 * Model.player.invincibleTimer / Model.player.maxInvincibleTimer, 15);
    this.graphics.drawImage(this.fightOtherImages[5], 0, 2, 20);
    this.graphics.setClip(0, 0, 240, 320);

    // The opponent's bar mirrors the player's and grows leftwards from x 240; for example 30 of 60
    // gives a 45 px bar starting at x 195.
    if (this.cameraY > 90 * this.gameState.battleModel.opponent.invincibleTimer / this.gameState.battleModel.opponent.maxInvincibleTimer)
      this.cameraY -= 1;
    else this.cameraY = (90 * this.gameState.battleModel.opponent.invincibleTimer / this.gameState.battleModel.opponent.maxInvincibleTimer);

    this.graphics.setColor(13565952);
    if (this.gameState.battleModel.opponent.invincibleTimer > 0)
    {
      this.graphics.fillRect(240 - this.cameraY, 2, this.cameraY, 15);
    }

    this.graphics.setClip(240 - 90 * this.gameState.battleModel.opponent.invincibleTimer / this.gameState.battleModel.opponent.maxInvincibleTimer, 2, 90 * this.gameState.battleModel.opponent.invincibleTimer / this.gameState.battleModel.opponent.maxInvincibleTimer, 15);

    this.graphics.drawImage(this.fightOtherImages[5], 240, 2, 24);
    this.graphics.setClip(0, 0, 240, 320);

    // Power bars are up to 103 px wide, the player's growing right from x 1 and the opponent's
    // growing left from x 239.
    this.graphics.setClip(1, 22, 103 * Model.player.power / Model.player.maxPower, 20);
    this.graphics.drawImage(this.fightOtherImages[6], 1, 22, 20);
    this.graphics.setClip(0, 0, 240, 320);

    this.graphics.setClip(239 - 103 * this.gameState.battleModel.opponent.power / this.gameState.battleModel.opponent.maxPower, 22, 103 * this.gameState.battleModel.opponent.power / this.gameState.battleModel.opponent.maxPower, 20);

    this.spriteDrawer.drawImage(this.fightOtherImages[6], 239, 22, 2, 24);
    this.graphics.setClip(0, 0, 240, 320);

    // In modes 1 and 2 the name images are centred at x 29 and x 211. In other modes they are
    // edge-aligned, and each fighter's timer value is drawn beside them by drawValue. Character 56
    // reuses name image 55.
    if ((GameData.mode == 1) || (GameData.mode == 2)) {
      if (Model.player.characterId == 56)
        this.graphics.drawImage(this.heroImages[55], 29, 65, 17);
      else
        this.graphics.drawImage(this.heroImages[Model.player.characterId], 29, 65, 17);
    }
    else {
      if (Model.player.characterId == 56)
        this.graphics.drawImage(this.heroImages[55], 3, 65, 20);
      else
        this.graphics.drawImage(this.heroImages[Model.player.characterId], 3, 65, 20);
      drawValue(57, 67, Model.player.timer, false);
    }

    if ((GameData.mode == 1) || (GameData.mode == 2)) {
      if (this.gameState.battleModel.opponent.characterId == 56)
        this.graphics.drawImage(this.heroImages[55], 211, 65, 17);
      else
        this.graphics.drawImage(this.heroImages[this.gameState.battleModel.opponent.characterId], 211, 65, 17);
    }
    else {
      if (this.gameState.battleModel.opponent.characterId == 56)
        this.graphics.drawImage(this.heroImages[55], 237, 65, 24);
      else
        this.graphics.drawImage(this.heroImages[this.gameState.battleModel.opponent.characterId], 237, 65, 24);
      drawValue(183, 67, this.gameState.battleModel.opponent.timer, true);
    }

    // Only mode 1 shows round markers, at most two per side.
    if (GameData.mode == 1)
    {
      if (Model.player.roundsWon > 0)
        this.graphics.drawImage(this.fightOtherImages[8], 36, 82, 20);
      if (Model.player.roundsWon > 1)
        this.graphics.drawImage(this.fightOtherImages[8], 12, 82, 20);
      if (this.gameState.battleModel.opponent.roundsWon > 0)
        this.graphics.drawImage(this.fightOtherImages[8], 204, 82, 24);
      if (this.gameState.battleModel.opponent.roundsWon > 1) {
        this.graphics.drawImage(this.fightOtherImages[8], 228, 82, 24);
      }
    }

    this.spriteDrawer.drawImage(this.fightOtherImages[1], 0, 320, 2, 36);

    this.graphics.drawImage(this.fightOtherImages[9], 4, 314, 36);

    // With ammo, the frame image switches between images 2 and 3 every two ticks of secondTick.
    // The count image is danderImages[ammo-1], so ammo must lie in the range 1 to 5.
    if (Model.player.ammo > 0)
    {
      if (this.gameState.secondTick % 4 < 2)
        this.graphics.drawImage(this.fightOtherImages[2], 25, 292, 20);
      else {
        this.graphics.drawImage(this.fightOtherImages[3], 25, 292, 20);
      }

      this.graphics.drawImage(this.danderImages[(Model.player.ammo - 1)], 36, 303, 3);
    }

    // The player's bottom bar is 43·animTimer/maxAnimTimer wide and grows leftwards from x 95,
    // which is the right edge of the image drawn at x 52.
    this.graphics.setClip(95 - 43 * Model.player.animTimer / Model.player.maxAnimTimer, 308, 43 * Model.player.animTimer / Model.player.maxAnimTimer, 4);

    this.graphics.drawImage(this.fightOtherImages[4], 52, 308, 20);
    this.graphics.setClip(0, 0, 240, 320);

    if (Model.player.ammo > 0) {
      drawEffect(Model.player, 35, 276, true);
    }
    this.graphics.drawImage(this.fightOtherImages[1], 240, 320, 40);

    this.graphics.drawImage(this.fightOtherImages[10], 236, 314, 40);

    if (this.gameState.battleModel.opponent.ammo > 0)
    {
      if (this.gameState.secondTick % 4 < 2)
        this.spriteDrawer.drawImage(this.fightOtherImages[2], 215, 292, 2, 24);
      else {
        this.spriteDrawer.drawImage(this.fightOtherImages[3], 215, 292, 2, 24);
      }

      this.graphics.drawImage(this.danderImages[(this.gameState.battleModel.opponent.ammo - 1)], 204, 303, 3);
    }

    // The opponent's bar grows rightwards from x 145, where the image anchored top-right at x 188
    // begins.
    this.graphics.setClip(145, 308, 43 * this.gameState.battleModel.opponent.animTimer / this.gameState.battleModel.opponent.maxAnimTimer, 4);

    this.spriteDrawer.drawImage(this.fightOtherImages[4], 188, 308, 2, 24);
    this.graphics.setClip(0, 0, 240, 320);

    if (this.gameState.battleModel.opponent.ammo > 0) {
      drawEffect(this.gameState.battleModel.opponent, 205, 276, false);
    }
  }

  /**
   * Draws a value from 0 to 99 using levelImages at the fixed row y 67; the second argument is not
   * used for placement. With the flag false, digits are right-anchored at x-8 and x-1, so 23 at x
   * 57 ends at x 49 and x 56. With the flag true, they are left-anchored at x+1 and x+8. A single
   * digit sits at x±6.
   */
  private void drawValue(int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    if ((byte)(paramInt3 / 10) > 0)
    {
      if (paramBoolean) {
        this.graphics.drawImage(this.levelImages[((byte)(paramInt3 / 10))], paramInt1 + 1, 67, 20);

        this.graphics.drawImage(this.levelImages[(paramInt3 - (byte)(paramInt3 / 10) * 10)], paramInt1 + 8, 67, 20);
      }
      else
      {
        this.graphics.drawImage(this.levelImages[((byte)(paramInt3 / 10))], paramInt1 - 8, 67, 24);
        this.graphics.drawImage(this.levelImages[(paramInt3 - (byte)(paramInt3 / 10) * 10)], paramInt1 - 1, 67, 24);
      }
    }
    else if (paramBoolean)
      this.graphics.drawImage(this.levelImages[paramInt3], paramInt1 + 6, 67, 20);
    else
      this.graphics.drawImage(this.levelImages[paramInt3], paramInt1 - 6, 67, 24);
  }

  protected final void loadNameImages()
  {
    if (this.heroImages == null)
      this.heroImages = ArrayUtil.loadImages("/name", 57);
  }

  /**
   * Each group is loaded only when its array is null; these five groups are the ones
   * drawFightInterface and drawEffect read.
   */
  protected final void loadFightImages()
  {
    if (this.fightOtherImages == null)
      this.fightOtherImages = ArrayUtil.loadImages("/fightInterface/other", 11);
    if (this.danderActionImages == null)
      this.danderActionImages = ArrayUtil.loadImages("/fightInterface/danderAction", 1);
    if (this.danderImages == null)
      this.danderImages = ArrayUtil.loadImages("/fightInterface/dander", 5);
    if (this.levelImages == null)
      this.levelImages = ArrayUtil.loadImages("/fightInterface/leavel", 10);
    if (this.barImages2 == null)
      this.barImages2 = ArrayUtil.loadImages("/fightInterface/time", 10);
  }

  protected final void unloadFightImages()
  {
    if (this.fightOtherImages != null)
    {
      for (byte b1 = 0; b1 < this.fightOtherImages.length; b1 = (byte)(b1 + 1))
        this.fightOtherImages[b1] = null;
      this.fightOtherImages = null;
    }
    if (this.danderActionImages != null)
    {
      for (short s1 = 0; s1 < this.danderActionImages.length; s1 = (short)(s1 + 1))
        this.danderActionImages[s1] = null;
      this.danderActionImages = null;
    }
    if (this.danderImages != null)
    {
      for (byte b1 = 0; b1 < this.danderImages.length; b1 = (byte)(b1 + 1))
        this.danderImages[b1] = null;
      this.danderImages = null;
    }
    if (this.levelImages != null)
    {
      for (byte b1 = 0; b1 < this.levelImages.length; b1 = (byte)(b1 + 1))
        this.levelImages[b1] = null;
      this.levelImages = null;
    }
    if (this.barImages2 != null)
    {
      for (byte b1 = 0; b1 < this.barImages2.length; b1 = (byte)(b1 + 1))
        this.barImages2[b1] = null;
      this.barImages2 = null;
    }
    ArrayUtil.collectGarbage();
  }

  // Plays one frame of the rage effect and advances the fighter's effect frame.
  private void drawEffect(Player paramPlayer, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    // Nothing is drawn, and the frame is not advanced, unless clearedFlag is set.
    if (!paramPlayer.clearedFlag)
      return;
    if (paramPlayer.effectFrame >= this.effectSequence.length) {
      return;
    }
    // Every part of the current pattern is cut from the sheet by its frameRects entry. The y value
    // is 276 plus the pattern's y offset, and the third argument is not used. For step 0, rect 0
    // (183, 38, 37×30) is drawn for the player at x 35-(-3)=38 and y 288.
    for (int i = 0; i < this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]].length; i++) {
      // The player side subtracts the x offset and uses transform 0; the opponent side adds the
      // offset and uses transform 2, mirroring the layout.
      if (paramBoolean)
        this.spriteDrawer.drawRegion(this.danderActionImages[0], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][0]][1], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][0]][2], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][0]][3], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][0]][4], 0, paramInt1 - this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][2], 276 + this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][3]);
      else this.spriteDrawer.drawRegion(this.danderActionImages[0], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][0]][1], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][0]][2], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][0]][3], this.frameRects[this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][0]][4], 2, paramInt1 + this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][2], 276 + this.effectPatterns[this.effectSequence[paramPlayer.effectFrame]][i][3])
      ;
    }
    // Advances one step per call and wraps to 0 after the eleventh step, so the effect loops for
    // as long as clearedFlag stays set.
    paramPlayer.effectFrame += 1;
    if (paramPlayer.effectFrame >= this.effectSequence.length)
      paramPlayer.effectFrame = 0;
  }

  private void drawStatusNumber()
  {
    drawCenteredNumber(GameData.exp, 318);
  }

  /**
   * Centres a 20 px icon (digitImages[10]) followed by 9 px digit images within 240 px, all
   * bottom-left anchored at the given baseline. For example, 350 gives (240-27-20)>>1 = 96, with
   * the icon at 96 and the digits at 116, 125 and 134.
   */
  private void drawCenteredNumber(int paramInt1, int paramInt2) {
    String str = String.valueOf(paramInt1);
    int i = 240 - str.length() * 9 - 20 >> 1;

    this.graphics.drawImage(this.digitImages[10], i, paramInt2 - 1, 36);
    for (byte b1 = 0; b1 < str.length(); b1 = (byte)(b1 + 1)) {
      // Each character is parsed back into a digit index, so only non-negative values render.
      this.graphics.drawImage(this.digitImages[Integer.valueOf(String.valueOf(str.charAt(b1))).intValue()], i + 20 + b1 * 9, paramInt2, 36);
    }
  }

  // Draws a number below 100 with 3x5 digit glyphs cut from one strip.
  private void drawSmallNumber(int paramInt1, int paramInt2, int paramInt3)
  {
    // Values of 100 or more leave the array empty and draw nothing.
    byte[] arrayOfByte = new byte[0];

    if (paramInt1 / 10 < 1) {
      arrayOfByte = new byte[] { (byte)paramInt1 };
    }
    else if (paramInt1 / 100 < 1) {
      arrayOfByte = new byte[2];
      arrayOfByte[0] = (byte)(paramInt1 / 10);
      arrayOfByte[1] = (byte)(paramInt1 - arrayOfByte[0] * 10);
    }

    // A single digit is shifted 4 px and a pair 2 px, which keeps 4 px-spaced digits roughly
    // centred in the same slot.
    if (arrayOfByte.length > 1)
      paramInt2 += 2;
    else {
      paramInt2 += 4;
    }

    for (byte b1 = 0; b1 < arrayOfByte.length; b1 = (byte)(b1 + 1)) {
      byte b2 = arrayOfByte[b1];

      int i = paramInt3 + 1;

      int j = paramInt2 + (b1 << 2);

      int k = b2;
      // The 3×5 clip exposes one glyph of the strip in uiImages[30]: shifting the strip left by
      // 4·digit puts that digit's glyph inside the clip. For example, digit 7 at x 16 draws the
      // strip at x -12.
      this.graphics.setClip(j, i, 3, 5);
      this.spriteDrawer.drawImage(this.uiImages[30], j - (k << 2), i, 0, 20);
      this.graphics.setClip(0, 0, 240, 320);
    }
  }

  /**
   * Splits the text into fixed chunks of 220/charWidth characters with no word breaks, and returns
   * the chunk count. For example, charWidth 10 gives 22 per line, so 50 characters draw 22, 22 and
   * 6 and return 3. Only the y argument and the colour are used.
   */
  private int drawWrappedText(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.graphics.setColor(paramInt4);
    int i = 220 / this.charWidth;
    int j = paramString.length() / i;
    for (int k = 0; k <= j; k++)
    {
      int m;
      // Only the last chunk holds the remainder. When the length is an exact multiple, that chunk
      // is empty and skipped, yet it is still counted in the return value.
      if (k == j) m = paramString.length() % i; else
        m = i;
      if (m == 0) continue;
      int n = this.graphics.getColor();

      this.graphics.setColor(7706795);
      // The leftover of 220 divided by the cell width is split to centre the lines. Each line is
      // drawn first in the shadow colour 1 px lower, then in the saved text colour.
      this.graphics.drawSubstring(paramString, k * i, m, 20 + 220 % this.charWidth / 2, paramInt2 + k * this.lineHeight + 2 + 1, 20);

      this.graphics.setColor(n);
      this.graphics.drawSubstring(paramString, k * i, m, 20 + 220 % this.charWidth / 2, paramInt2 + k * this.lineHeight + 2, 20);
    }

    return j + 1;
  }

  // '#', '&' and '*' are colour markers and take no cell; '|' jumps to the next line.
  private int countLines(String paramString, int paramInt)
  {
    // Uses the same cell arithmetic as drawColoredText but with a fixed 220 px width, so the two
    // agree only when drawColoredText is given width 220. The second argument is not used.
    int j = 220 / this.charWidth;
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    int k = 0;
    try {
      int m = 0;
      for (int n = 0; n < localStringBuffer.length(); n++) {
        if ((n < localStringBuffer.length()) && (localStringBuffer.charAt(n) == '#')) {
          m--; continue; } if (localStringBuffer.charAt(n) == '&') {
          m--; } else { if (localStringBuffer.charAt(n) == '*') {
            m--; continue; } if (localStringBuffer.charAt(n) == '|')
            if ((m + n) % j != 0)
              m += j - (m + n) % j - 1;
            else
              m--;
          else {
            // k records the row of the last printable character, so trailing markers or a trailing
            // '|' add no line.
            k = (m + n) / j;
          }
        }
      }
    }
    catch (Exception localException) {
    }
    // Returns the number of rows, so even an empty string counts as one.
    return k + 1;
  }

  /**
   * Lays out characters one cell at a time in rows of width/charWidth cells, spaced lineHeight+2
   * apart, centred by half the leftover width. Marker characters change the colour for all the
   * text that follows: '#' restores the base colour, '&' selects the second colour and '*' the
   * third. Returns the rows used.
   */
  private int drawColoredText(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    int i = paramInt3 / this.charWidth;
    int j = paramInt3 % this.charWidth / 2;
    StringBuffer localStringBuffer = new StringBuffer(paramString);
    int k = 0;
    try {
      int m = 0;
      this.graphics.setColor(paramInt4);
      for (int n = 0; n < localStringBuffer.length(); n++) {
        if ((n < localStringBuffer.length()) && (localStringBuffer.charAt(n) == '#')) {
          this.graphics.setColor(paramInt4);
          m--; continue; } if (localStringBuffer.charAt(n) == '&') {
          this.graphics.setColor(paramInt5);
          m--; } else { if (localStringBuffer.charAt(n) == '*') {
            this.graphics.setColor(paramInt6);
            m--; continue; } if (localStringBuffer.charAt(n) == '|')
            if ((m + n) % i != 0)
              m += i - (m + n) % i - 1;
            else
              m--;
          else
          {
            // The current colour is saved so it survives the shadow pass, letting a marker's
            // colour stay in effect for the following characters.
            int i1 = this.graphics.getColor();
            k = (m + n) / i;

            this.graphics.setColor(7706795);
            this.graphics.drawChar(localStringBuffer.charAt(n), paramInt1 + j + (m + n) % i * this.charWidth, paramInt2 + (this.lineHeight + 2) * ((m + n) / i) + 1, 20);

            this.graphics.setColor(i1);
            this.graphics.drawChar(localStringBuffer.charAt(n), paramInt1 + j + (m + n) % i * this.charWidth, paramInt2 + (this.lineHeight + 2) * ((m + n) / i), 20);
          }
        }
      }
    }
    catch (Exception localException) {
    }
    return k + 1;
  }

  /**
   * Draws a 1 px lower shadow first, so the main colour ends up on top.
   */
  protected final void drawShadowString(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.graphics.setColor(7706795);
    this.graphics.drawString(paramString, paramInt1, paramInt2 + 1, paramInt3);
    this.graphics.setColor(paramInt4);
    this.graphics.drawString(paramString, paramInt1, paramInt2, paramInt3);
  }

  /**
   * Does nothing while the dialog is inactive. Branch 1 copies bossTimer into savedValue, clears
   * both keys and drops difficulty to 0, so the next call takes branch 0. Branch 2 deactivates the
   * dialog and zeroes the counters.
   */
  protected static void updateDialogState()
  {
    if (!active) {
      return;
    }
    if (difficulty == 0) {
      keyState[0] = 2;
    } else if (difficulty == 1) {
      savedValue = bossTimer;

      keyState[0] = 0;
      keyState[1] = 0;

      difficulty = 0;
    } else if (difficulty == 2) {
      active = false;
      savedValue = 0;
      bossTimer = 0;

      keyState[0] = 0;
      keyState[1] = 0;
    }
  }

  /**
   * Always frees the previous images first. Speaker ids 0 to 5 load a portrait, the shared box
   * /dialogName/9.png and their own name image. Ids 63, 64 and 66 load the box with name images 7,
   * 6 and 8 and no portrait. Any other id leaves all three images null.
   */
  private static void loadDialogImages(byte paramByte)
  {
    unloadDialogImages();
    if (paramByte < 6) {
      bgImage = ArrayUtil.loadImage(new StringBuffer().append("/playerDialogHead/").append(paramByte).append(".png").toString());

      boxImage = ArrayUtil.loadImage("/dialogName/9.png");
      cursorImage = ArrayUtil.loadImage(new StringBuffer().append("/dialogName/").append(paramByte).append(".png").toString());
    }
    if (paramByte >= 60)
      if (paramByte == 64) {
        boxImage = ArrayUtil.loadImage("/dialogName/9.png");
        cursorImage = ArrayUtil.loadImage("/dialogName/6.png");
      } else if (paramByte == 66) {
        boxImage = ArrayUtil.loadImage("/dialogName/9.png");
        cursorImage = ArrayUtil.loadImage("/dialogName/8.png");
      } else if (paramByte == 63) {
        boxImage = ArrayUtil.loadImage("/dialogName/9.png");
        cursorImage = ArrayUtil.loadImage("/dialogName/7.png");
      }
  }

  protected static void unloadDialogImages()
  {
    bgImage = null;
    boxImage = null;
    cursorImage = null;
    ArrayUtil.collectGarbage();
  }

  /**
   * The script must hold at least one row, and that row's first cell must parse as a byte;
   * otherwise indexing or Byte.parseByte throws. dialogIndex is reset before use, so the first row
   * always opens the dialog.
   */
  protected static void setDialog(String[][] paramArrayOfString) {
    dialogIndex = 0;
    dialogScript = paramArrayOfString;
    startDialog(paramArrayOfString[dialogIndex][1]);
    loadDialogImages(Byte.parseByte(dialogScript[dialogIndex][0]));
  }
}

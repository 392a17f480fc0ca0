/*
 * Draws the battle-screen overlays on a MIDP canvas: phase banners, hit counters, timed effect
 * sequences, role clouds, backdrop animations and small moving particles. Each draw method reads
 * shared static state from GameData, Battle and SkillEffects. The timed sequences also advance a
 * GameData step counter themselves, so each must run once per frame, after the load method that
 * provides its images. Image sets load lazily and are dropped by matching release methods, which
 * null every element and then call ArrayUtil.releaseImages. Particles live in damageGrid:
 * spawnParticle fills a free slot and updateParticles moves active slots toward targets taken from
 * SkillEffects.positions.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ArrayUtil;
import unnamed.FightUnit;
import unnamed.Viewport;

/**
 * Every draw method here goes through the graphics field, so it must be set before any of them is
 * called.
 */
public final class Display extends Canvas implements Runnable {
  /**
   * Supplies battleModel.opponent, the fighter drawn against Battle.activeActor throughout this
   * class.
   */
  private GameData gameState;

  Graphics graphics;

  /**
   * Passed unchanged as the first argument of every drawTileSprite call here.
   */
  private Viewport keyInput = new Viewport();

  /**
   * Used only for the mirrored-side draws, always with 2 and anchor 20 (TOP|LEFT) or 24
   * (TOP|RIGHT).
   */
  FightUnit spriteDrawer = new FightUnit();

  private short frameDelay;

  private Image backdropImage;

  byte alertLevel;

  private Image[] backgroundImages;

  private byte[] effectIds = new byte[] { 24, 25, 22, 33, 33, 33 };

  private Image[] cardImages;

  private byte heroIndex;

  private Image[] hitImages;

  private Image[] buttonImages4;

  private Image[] bossImages;

  /**
   * Four slots for the countdown banners. loadEffectImages allocates the array and
   * drawPhaseOverlay fills one slot at a time, so that load must run before phase 4 is drawn.
   */
  private Image[] effectImages;

  /**
   * Cached once chosen. drawPhaseOverlay picks a new result image only while this is null.
   */
  Image fightResultImage;

  /**
   * Number of frames after step 11 in which drawTurnEffects plays combat effects.
   */
  static byte screenState;

  /**
   * Passed with cloudImages as the last drawTileSprite argument by drawBackdrop.
   */
  private short[][] layerOffsets = { { 0, 80, 80, 79, 79 }, { 0, 0, 80, 79, 79 }, { 0, 80, 0, 79, 80 }, { 0, 0, 0, 79, 79 } };

  /**
   * Maps each of the 11 backdrop steps (GameData.baseMorale 0 to 10) to a pathTable row, so rows 0
   * to 4 last 4, 2, 2, 2 and 1 frames. For example, step 5 draws row 1.
   */
  private byte[] backgroundFrames = new byte[] { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4 };

  private Image[] cloudImages;

  private Image[] itemImages;

  private Image[] enemyCloudImages;

  /**
   * Three frames of three tiles. In each entry the first two values go to drawTileSprite as given,
   * the third follows GameData.fatigueBase and the fourth is added to GameData.bonus.
   */
  private short[][][] comboTable = new short[][][] { { { 3, 0, -86, -65 }, { 5, 0, -75, 34 }, { 0, 0, 29, -43 } },

  { { 6, 0, -75, 34 }, { 1, 0, 31, -43 }, { 4, 0, -86, -65 } }, { { 7, 0, -75, 34 }, { 2, 0, 30, -43 }, { 8, 0, -86, -65 } } };

  /**
   * Maps the four drawTurnSprites steps to comboTable frames 0, 1, 2, 2, so the last frame shows
   * twice.
   */
  private byte[] directionTable = new byte[] { 0, 1, 2, 2 };

  private Image[] auxImagesS;

  /**
   * Four particle slots. Columns: 0 active flag, 1 type, 2 x, 3 y, 4 start-delay counter, 5 target
   * index, 6 x step, 7 y step, 8 direction flag.
   */
  int[][] damageGrid = new int[4][9];

  /**
   * Next target index for a positive particle type that has no live particle of the same type.
   */
  byte attackPhase;

  /**
   * Next target index for a particle type of zero or below that has no live particle of the same
   * type.
   */
  byte missCount;

  private byte[] effectSequence = new byte[] { 0, 1, 2, 3, 2, 3, 4, 5, 6, 7, 8 };

  protected static byte dialogIndex;

  boolean confirmed;

  private Image[] barImages;

  private Image[] uiImages;

  private Image[] iconImages;

  private Image[] arrowImages;

  private Image[] buttonImages;

  private Image[] buttonImages2;

  private Image[] badgeImages;

  private Image[] labelImages;

  private Image[] effectFrames;

  /**
   * Thirty rows; loadEffectImages clears only column 0 of each.
   */
  private static int[][] damagePopups = new int[30][5];

  /**
   * Draws the overlay for the current GameData.action2 phase; phases not listed draw nothing.
   */
  private void drawPhaseOverlay() {
    switch (GameData.action2) {
    case 1:
    case 10:
      updateDialog();
      break;
    case 2:
      // Records the index before updateDialog so the code can tell whether the dialog advanced
      // this frame.
      heroIndex = dialogIndex;
      updateDialog();

      // Moves are spawned only on the frame the dialog advances, so each entry's moves appear
      // once. One move spawns at x 120 and two at x 90 and 150; any beyond two are not spawned.
      if (dialogIndex > heroIndex) {
        byte moveCount;

        if ((moveCount = (byte) SkillEffects.moveTable[SkillEffects.moveIndex[dialogIndex]].length) > 0) {
          if (moveCount == 1) {
            spawnParticle(SkillEffects.moveTable[SkillEffects.moveIndex[dialogIndex]][0], 120, 210);
          } else {
            spawnParticle(SkillEffects.moveTable[SkillEffects.moveIndex[dialogIndex]][0], 90, 210);
            spawnParticle(SkillEffects.moveTable[SkillEffects.moveIndex[dialogIndex]][1], 150, 210);
          }
        }

        break;
      }
      break;

    // battleCounter 0–4 shows banner 0, 5–9 banner 1 and 10–14 banner 2, each sliding down 2 px
    // per tick from y 160; 15–19 shows banner 3 fixed at y 190. For example, counter 7 draws
    // banner 1 at 160 + 2*2 = 164, anchored HCENTER|BOTTOM.
    case 4:
      if (GameData.battleCounter < 5) {
        if (effectImages[0] == null) {
          effectImages[0] = ArrayUtil.loadImage("/ready/0.png");
        }

        graphics.drawImage(effectImages[0], 120, 160 + 2 * GameData.battleCounter, 33);
      } else if (GameData.battleCounter < 10) {
        // The previous banner is dropped before the next one loads, so at most one is held at a
        // time.
        effectImages[0] = null;
        ArrayUtil.releaseImages();

        if (effectImages[1] == null) {
          effectImages[1] = ArrayUtil.loadImage("/ready/1.png");
        }

        graphics.drawImage(effectImages[1], 120, 160 + 2 * (GameData.battleCounter - 5), 33);
      } else if (GameData.battleCounter < 15) {
        effectImages[1] = null;
        ArrayUtil.releaseImages();

        if (effectImages[2] == null) {
          effectImages[2] = ArrayUtil.loadImage("/ready/2.png");
        }

        graphics.drawImage(effectImages[2], 120, 160 + 2 * (GameData.battleCounter - 10), 33);
      } else if (GameData.battleCounter < 20) {
        effectImages[2] = null;
        ArrayUtil.releaseImages();

        if (effectImages[3] == null) {
          effectImages[3] = ArrayUtil.loadImage("/ready/3.png");
        }

        graphics.drawImage(effectImages[3], 120, 190, 33);
      } else {
        effectImages[3] = null;
        ArrayUtil.releaseImages();

        // Past 19 no banner is drawn. The full-screen fill happens only when the counter is
        // exactly 20, giving a one-frame flash.
        if (GameData.battleCounter == 20) {
          graphics.setColor(15595519);
          graphics.fillRect(0, 0, 240, 320);
        }
      }
      break;

    case 7:
      // The result image is chosen once, on the first frame with fightResultImage null.
      if (!Battle.activeActor.wasSolid) {
        if (fightResultImage == null) {
          for (byte actorIdx = 0; actorIdx < Battle.partyActors.length; actorIdx++) {
            // Matches the fighter by spareByte. The opponent gets image 3 only if it is at least
            // equal in both invincibleTimer and spareX; falling short on either gives 2.
            if (gameState.battleModel.opponent.spareByte == Battle.partyActors[actorIdx].spareByte) {
              if (gameState.battleModel.opponent.invincibleTimer >= Battle.partyActors[actorIdx].invincibleTimer
                  && gameState.battleModel.opponent.spareX >= Battle.partyActors[actorIdx].spareX) {

                fightResultImage = ArrayUtil.loadImage("/fightResult/3.png");

              } else {
                fightResultImage = ArrayUtil.loadImage("/fightResult/2.png");
              }

              break;
            }
          }
        }
      } else if (fightResultImage == null) {
        for (byte actorIdx = 0; actorIdx < Battle.enemyActors.length; actorIdx++) {
          // Same rule for the active actor against the matching enemy: image 1 if it is at least
          // equal in both values, otherwise 0.
          if (Battle.enemyActors[actorIdx].spareByte == Battle.activeActor.spareByte) {
            if (Battle.activeActor.invincibleTimer >= Battle.enemyActors[actorIdx].invincibleTimer
                && Battle.activeActor.spareX >= Battle.enemyActors[actorIdx].spareX) {
              fightResultImage = ArrayUtil.loadImage("/fightResult/1.png");

            } else {
              fightResultImage = ArrayUtil.loadImage("/fightResult/0.png");
            }

            break;
          }
        }
      }

      graphics.drawImage(fightResultImage, 120, 190, 33);
      break;

    case 11:
      int height;

      // The panel height follows the wrapped line count: one line gets a fixed 50 px, and n lines
      // get 30*n, so three lines give 90.
      if ((height = countLines(hintMessages[GameData.commandRow][GameData.commandCol], 220)) == 1) // 220 windowW-20
      {
        drawPanelBackground(110, 240, 50, (byte) 2);
      } else {
        drawPanelBackground(110, 240, height * 30, (byte) 2);
      }

      drawColoredText(hintMessages[GameData.commandRow][GameData.commandCol],
          10,
          120,
          220,
          2310230,
          16711680,
          16711680);
      break;
    }
  }

  /**
   * Each set loads only while null, so calling this again does not reload the images. The popup
   * reset and the countdown-slot allocation run on every call.
   */
  protected final void loadEffectImages() {
    if (hitImages == null) {
      hitImages = ArrayUtil.loadImages("/hitImage", 13);
    }

    if (buttonImages4 == null) {
      buttonImages4 = ArrayUtil.loadImages("/hitImage1", 12);
    }

    if (bossImages == null) {
      bossImages = ArrayUtil.loadImages("/damageImage", 20);
    }

    for (int idx = 0; idx < damagePopups.length; idx++) {
      damagePopups[idx][0] = 0;
    }

    if (effectImages == null) {
      effectImages = new Image[4];
    }
  }

  /**
   * Every element is nulled before its array is dropped, and releaseImages runs after each set
   * that was present.
   */
  protected final void releaseEffectImages() {
    if (hitImages != null) {
      for (byte idx = 0; idx < hitImages.length; idx++) {
        hitImages[idx] = null;
      }

      hitImages = null;
      ArrayUtil.releaseImages();
    }

    if (buttonImages4 != null) {
      for (byte idx = 0; idx < buttonImages4.length; idx++) {
        buttonImages4[idx] = null;
      }

      buttonImages4 = null;
      ArrayUtil.releaseImages();
    }

    if (bossImages != null) {
      for (byte idx = 0; idx < bossImages.length; idx++) {
        bossImages[idx] = null;
      }

      bossImages = null;
      ArrayUtil.releaseImages();
    }

    if (effectImages != null) {
      for (byte idx = 0; idx < effectImages.length; idx++) {
        effectImages[idx] = null;
      }

      effectImages = null;
      ArrayUtil.releaseImages();
    }
  }

  /**
   * Draws two hit counters from the elapsed values: the opponent's on the left, the active actor's
   * on the right. Index 12 is the banner, 0–9 are digits, 10 is a suffix and 11 replaces the
   * number.
   */
  private void drawHealthBars() {
    if (gameState.battleModel.opponent.elapsed > 0) {
      graphics.drawImage(hitImages[12], 0, 100, 20);
      // Hundreds digit. For elapsed 123: digit 1, then 123%100/10 = 2 and 123%100%10 = 3; the
      // three-digit layout covers 100–999.
      byte digit = (byte)(gameState.battleModel.opponent.elapsed / 100);
      Image[] imgN = null;

      // A limit below 2 selects the buttonImages4 digit set, otherwise hitImages.
      if (gameState.battleModel.opponent.limit < 2) {
        imgN = buttonImages4;
      } else {
        imgN = hitImages;
      }

      // When the other fighter's bufferedInput is 2, image 11 replaces the number entirely.
      if (Battle.activeActor.bufferedInput == 2) {
        graphics.drawImage(imgN[11], 55, 120, 3);
      } else if (digit > 0) {
        graphics.drawImage(imgN[digit], 20, 120, 3);
        graphics.drawImage(imgN[gameState.battleModel.opponent.elapsed % 100 / 10], 57, 120, 3);
        graphics.drawImage(imgN[gameState.battleModel.opponent.elapsed % 100 % 10], 94, 120, 3);
        graphics.drawImage(imgN[10], 140, 120, 3);
      } else if ((digit = (byte)(gameState.battleModel.opponent.elapsed / 10)) > 0) {
        graphics.drawImage(imgN[digit], 20, 120, 3);
        graphics.drawImage(imgN[gameState.battleModel.opponent.elapsed % 10], 57, 120, 3);
        graphics.drawImage(imgN[10], 102, 120, 3);
      } else {
        // Single digits index the image set directly with elapsed, which holds for values 1–9.
        graphics.drawImage(imgN[gameState.battleModel.opponent.elapsed], 20, 120, 3);
        graphics.drawImage(imgN[10], 65, 120, 3);
      }
    }

    if (Battle.activeActor.elapsed > 0) {
      // On the right side the suffix stays at x 215 and digits fill leftward (170, 133, 95), so
      // the number is right-aligned. The left side starts at x 20 and the suffix moves instead.
      spriteDrawer.drawAt(hitImages[12], 240, 100, 2, 24);
      byte digit = (byte)(Battle.activeActor.elapsed / 100);
      Image[] imgN = null;

      if (Battle.activeActor.limit < 2) {
        imgN = buttonImages4;
      } else {
        imgN = hitImages;
      }

      if (gameState.battleModel.opponent.bufferedInput == 2) {
        graphics.drawImage(imgN[11], 185, 120, 3);
      } else if (digit > 0) {
        graphics.drawImage(imgN[digit], 95, 120, 3);
        graphics.drawImage(imgN[Battle.activeActor.elapsed % 100 / 10], 133, 120, 3);
        graphics.drawImage(imgN[Battle.activeActor.elapsed % 100 % 10], 170, 120, 3);
        graphics.drawImage(imgN[10], 215, 120, 3);
      } else if ((digit = (byte)(Battle.activeActor.elapsed / 10)) > 0) {
        graphics.drawImage(imgN[digit], 133, 120, 3);
        graphics.drawImage(imgN[Battle.activeActor.elapsed % 10], 170, 120, 3);
        graphics.drawImage(imgN[10], 215, 120, 3);
      } else {
        graphics.drawImage(imgN[Battle.activeActor.elapsed], 170, 120, 3);
        graphics.drawImage(imgN[10], 215, 120, 3);
      }
    }
  }

  /**
   * Steps GameData.index one per frame while GameData.loaded holds. Steps below 5 only wait, 5–10
   * draw special frames on a black screen, the next screenState steps play effects, and the step
   * after ends the sequence.
   */
  private void drawTurnEffects() {
    if (GameData.loaded) {
      if (GameData.index >= 5) {
        if (GameData.index < 11) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
          // Step 5 maps to frame 38 and step 10 to frame 62.
          byte[] frameIds = { 38, 39, 40, 60, 61, 62 };
          byte frame = frameIds[GameData.index - 5];

          // animationReset chooses the attacker: its frame points are drawn at the other fighter's
          // posX and 40 px above that fighter's groundY.
          if (Battle.activeActor.animationReset) {
            // Drawing starts at point 2, so the first two entries of each frame are skipped here.
            for (int point = 2; point < Battle.activeActor.framePoints[frame].length; point++) {
              drawTileSprite(keyInput,
                  Battle.activeActor.framePoints[frame][point][0],
                  Battle.activeActor.framePoints[frame][point][1],
                  gameState.battleModel.opponent.posX,
                  Battle.activeActor.framePoints[frame][point][2],
                  gameState.battleModel.opponent.groundY - 40 + Battle.activeActor.framePoints[frame][point][3],
                  Battle.activeActor.flipped,
                  Battle.activeActor.attackType,
                  Battle.activeActor.attackTarget);
            }
          } else {
            for (int point = 2; point < gameState.battleModel.opponent.framePoints[frame].length; point++) {
              drawTileSprite(keyInput,
                  gameState.battleModel.opponent.framePoints[frame][point][0],
                  gameState.battleModel.opponent.framePoints[frame][point][1],
                  Battle.activeActor.posX,
                  gameState.battleModel.opponent.framePoints[frame][point][2],
                  Battle.activeActor.groundY - 40 + gameState.battleModel.opponent.framePoints[frame][point][3],
                  true,
                  gameState.battleModel.opponent.attackType,
                  gameState.battleModel.opponent.attackTarget);
            }
          }
        } else if (GameData.index < 11 + screenState) {
          // Phase 9 cuts the sequence short: both fighters go to state 0 and loaded is cleared.
          if (GameData.action2 == 9) {
            GameData.loaded = false;
            Battle.activeActor.goalReached = false;
            gameState.battleModel.opponent.goalReached = false;
            gameState.battleModel.opponent.setState((byte) 0);
            Battle.activeActor.setState((byte) 0);
          } else if (Battle.activeActor.animationReset) {
            gameState.battleModel.opponent.spareL5 = true;
            playCombatEffects(Battle.activeActor.previousState, Battle.activeActor, gameState.battleModel.opponent);

          } else {
            Battle.activeActor.spareL5 = true;
            playCombatEffects(gameState.battleModel.opponent.previousState, gameState.battleModel.opponent, Battle.activeActor);
          }
        } else {
          // Final step: the defender is put into state 5 and the sequence stops.
          Battle.activeActor.goalReached = false;
          gameState.battleModel.opponent.goalReached = false;

          if (Battle.activeActor.animationReset) {
            gameState.battleModel.opponent.setState((byte) 5);
          } else {
            Battle.activeActor.setState((byte) 5);
          }

          GameData.loaded = false;
        }
      }

      // The index increments on every loaded frame, including the frame that clears loaded.
      GameData.index++;
    }
  }

  protected final void loadCloudImages() {
    if ((cloudImages == null)) {
      cloudImages = ArrayUtil.loadImages("/cloud", 1);

    }
  }

  protected final void releaseCloudImages() {
    if (cloudImages != null) {
      for (byte idx = 0; idx < cloudImages.length; idx++) {
        cloudImages[idx] = null;
      }

      cloudImages = null;
      ArrayUtil.releaseImages();
    }
  }

  /**
   * Each fighter with spareByte 0–5 gets a pair: a backing image shared by role pairs (0/1 → 6,
   * 2/3 → 7, 4/5 → 8) and its own role image. Above 5 its array is null and no cloud is drawn.
   */
  protected final void loadRoleClouds() {
    if (Battle.activeActor.spareByte > 5) {
      itemImages = null;
    } else {
      itemImages = new Image[2];

      if (Battle.activeActor.spareByte == 0 || Battle.activeActor.spareByte == 1) {
        itemImages[0] = ArrayUtil.loadImage("/roleCloud/6.png");
      } else if (Battle.activeActor.spareByte == 2 || Battle.activeActor.spareByte == 3) {
        itemImages[0] = ArrayUtil.loadImage("/roleCloud/7.png");
      } else {
        itemImages[0] = ArrayUtil.loadImage("/roleCloud/8.png");
      }

      itemImages[1] = ArrayUtil.loadImage("/roleCloud/" + Battle.activeActor.spareByte + ".png");
    }

    if (Battle.partyActors[GameData.pendingAction].spareByte > 5) {
      enemyCloudImages = null;
    } else {
      enemyCloudImages = new Image[2];

      if (Battle.partyActors[GameData.pendingAction].spareByte == 0
          || Battle.partyActors[GameData.pendingAction].spareByte == 1) {
        // If both fighters fall in the same role pair, the active actor's backing image is reused
        // instead of being loaded twice.
        if (itemImages != null && (Battle.activeActor.spareByte == 0 || Battle.activeActor.spareByte == 1)) {
          enemyCloudImages[0] = itemImages[0];
        } else {
          enemyCloudImages[0] = ArrayUtil.loadImage("/roleCloud/6.png");
        }
      } else if (Battle.partyActors[GameData.pendingAction].spareByte == 2
          || Battle.partyActors[GameData.pendingAction].spareByte == 3) {
        if (itemImages != null && (Battle.activeActor.spareByte == 2 || Battle.activeActor.spareByte == 3)) {
          enemyCloudImages[0] = itemImages[0];
        } else {
          enemyCloudImages[0] = ArrayUtil.loadImage("/roleCloud/7.png");
        }
      } else if (itemImages != null && (Battle.activeActor.spareByte == 4 || Battle.activeActor.spareByte == 5)) {
        enemyCloudImages[0] = itemImages[0];
      } else {
        enemyCloudImages[0] = ArrayUtil.loadImage("/roleCloud/8.png");
      }

      enemyCloudImages[1] = ArrayUtil.loadImage("/roleCloud/" + Battle.partyActors[GameData.pendingAction].spareByte + ".png");
    }
  }

  /**
   * The two arrays may share a backing image, so both are cleared before the single releaseImages
   * call.
   */
  protected final void releaseRoleClouds() {
    if (itemImages != null) {
      itemImages[0] = null;
      itemImages[1] = null;
      itemImages = null;
    }

    if (enemyCloudImages != null) {
      enemyCloudImages[0] = null;
      enemyCloudImages[1] = null;
      enemyCloudImages = null;
    }

    ArrayUtil.releaseImages();
  }

  /**
   * Skipped during the first two backdrop steps. The active actor takes precedence when both
   * fighters have hitFlag set.
   */
  private void drawRoleClouds() {
    if (GameData.baseMorale < 2) {
      return;
    }

    if (Battle.activeActor.hitFlag) {
      if (itemImages != null) {
        // A flipped fighter's cloud is drawn at the left edge through spriteDrawer; otherwise it
        // is anchored TOP|RIGHT at x 240.
        if (Battle.activeActor.flipped) {
          spriteDrawer.drawAt(itemImages[0], 0, 90, 2, 20);
          spriteDrawer.drawAt(itemImages[1], 0, 90, 2, 20);
        } else {
          graphics.drawImage(itemImages[0], 240, 90, 24);
          graphics.drawImage(itemImages[1], 240, 90, 24);
        }
      }
    } else if (gameState.battleModel.opponent.hitFlag && enemyCloudImages != null) {
      if (gameState.battleModel.opponent.flipped) {
        spriteDrawer.drawAt(enemyCloudImages[0], 0, 90, 2, 20);
        spriteDrawer.drawAt(enemyCloudImages[1], 0, 90, 2, 20);
      } else {
        graphics.drawImage(enemyCloudImages[0], 240, 90, 24);
        graphics.drawImage(enemyCloudImages[1], 240, 90, 24);
      }
    }
  }

  /**
   * Plays an 11-step backdrop behind the fighter whose hitFlag is set. Each step fills the screen
   * with its own colour, then draws the pathTable tiles for that step.
   */
  private void drawBackdrop() {
    if (GameData.baseMorale == 0) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
    } else if (GameData.baseMorale == 1) {
      graphics.setColor(2310230);
      graphics.fillRect(0, 0, 240, 320);
    } else {
      graphics.setColor(9);
      graphics.fillRect(0, 0, 240, 320);
    }

    int offsetX = 0;
    int offsetY = 0;

    if (Battle.activeActor.hitFlag) {
      offsetX = Battle.activeActor.posX;
      // The tiles follow the hit fighter: x at its posX, y at groundY lifted by the
      // pivot-to-anchor distance. With neither flag set both offsets stay 0.
      offsetY = Battle.activeActor.groundY - Math.abs(Battle.activeActor.pivotY - Battle.activeActor.anchorY);

    } else if (gameState.battleModel.opponent.hitFlag) {
      offsetX = gameState.battleModel.opponent.posX;
      offsetY = gameState.battleModel.opponent.groundY - Math.abs(gameState.battleModel.opponent.pivotY - gameState.battleModel.opponent.anchorY);

    }

    for (int tile = 0; tile < pathTable[backgroundFrames[GameData.baseMorale]].length; tile++) {
      drawTileSprite(keyInput,
          pathTable[backgroundFrames[GameData.baseMorale]][tile][0],
          pathTable[backgroundFrames[GameData.baseMorale]][tile][1],
          offsetX,
          pathTable[backgroundFrames[GameData.baseMorale]][tile][2],
          offsetY + pathTable[backgroundFrames[GameData.baseMorale]][tile][3],
          true,
          cloudImages,
          layerOffsets);
    }

    // Steps advance only while neither confirmed nor GameData.dirty is set. After step 10 the
    // sequence resets, unpauses and clears the hitFlag it was drawn for.
    if (!confirmed && !GameData.dirty) {
      if (GameData.baseMorale < backgroundFrames.length - 1) {
        GameData.baseMorale++;
      } else {
        GameData.baseMorale = 0;
        GameData.paused = false;

        if (Battle.activeActor.hitFlag) {
          Battle.activeActor.hitFlag = false;
        } else if (gameState.battleModel.opponent.hitFlag) {
          gameState.battleModel.opponent.hitFlag = false;
        }
      }
    }
  }

  /**
   * Draws comboTable tiles only while GameData.flag is 2. The step counter below advances whatever
   * the flag is.
   */
  private void drawTurnSprites() {
    if (GameData.flag == 2) {
      for (int tile = 0; tile < comboTable[directionTable[GameData.moraleBase]].length; tile++) {
        drawTileSprite(keyInput,
            comboTable[directionTable[GameData.moraleBase]][tile][0],
            comboTable[directionTable[GameData.moraleBase]][tile][1],
            GameData.fatigueBase,
            comboTable[directionTable[GameData.moraleBase]][tile][2],
            GameData.bonus + comboTable[directionTable[GameData.moraleBase]][tile][3],
            true,
            auxImagesS,
            enemyData);
      }
    }

    if (!confirmed && !GameData.dirty) {
      // Four steps; after the last, moraleBase and flag return to 0, ending the sequence.
      if (GameData.moraleBase < directionTable.length - 1) {
        GameData.moraleBase++;
      } else {
        GameData.moraleBase = 0;
        GameData.flag = 0;
      }
    }
  }

  protected final void loadFollowImage() {
    // Loaded only when either fighter has actorId 5, and only once until releaseFollowImage runs.
    if ((Battle.activeActor.actorId == 5 || Battle.partyActors[GameData.pendingAction].actorId == 5)
        && auxImagesS == null) {
      auxImagesS = new Image[1];
      auxImagesS[0] = ArrayUtil.loadImage("/actors/5/follow.png");
    }
  }

  protected final void releaseFollowImage() {
    if (auxImagesS != null) {
      for (byte idx = 0; idx < auxImagesS.length; idx++) {
        auxImagesS[idx] = null;
      }

      auxImagesS = null;
      ArrayUtil.releaseImages();
    }
  }

  // The start row is always 210; the y argument is not used.
  protected final void spawnParticle(byte type, int x, int y) {
    // Takes the first free slot. If all four are busy, nothing is spawned.
    for (byte slot = 0; slot < damageGrid.length; slot++) {
      if (damageGrid[slot][0] == 0) {
        damageGrid[slot][0] = 1;
        damageGrid[slot][1] = type;
        damageGrid[slot][2] = x;
        damageGrid[slot][3] = 210;
        damageGrid[slot][4] = 0;
        byte current = slot;
        byte kind = type;

        // Reuse the target of a live particle of the same type, else take the next free one
        byte other;
        // The new slot is skipped because it is already marked active with this type. A live
        // particle of the same type passes on its target, so same-type particles converge on one
        // point.
        for (other = 0; other < damageGrid.length; other++) {
          if (current != other && damageGrid[other][0] == 1 && damageGrid[other][1] == kind) {
            damageGrid[current][5] = damageGrid[other][5];
            break;
          }
        }

        // The loop ran to the end without a match, so a new target index is handed out from the
        // counter for this type's sign.
        if (other >= damageGrid.length) {
          if (kind > 0) {
            damageGrid[current][5] = attackPhase;
            attackPhase++;
          } else {
            damageGrid[current][5] = missCount;
            missCount++;
          }
        }

        // Steps are one fifth of the distance to the target. For example, start x 90 and target x
        // 30 give 60/5 = 12 px per tick, and the y step is measured from row 210.
        damageGrid[slot][6] = Math.abs((x - SkillEffects.positions[0][damageGrid[slot][5]]));
        damageGrid[slot][6] /= 5;
        damageGrid[slot][7] = Math.abs((210 - SkillEffects.positions[1][damageGrid[slot][5]]));
        damageGrid[slot][7] /= 5;
        // Negative types set the direction flag, which makes updateParticles aim at the target
        // entry 4 further along.
        damageGrid[slot][8] = damageGrid[slot][1] < 0 ? 1 : 0;
        break;
      }
    }
  }

  /**
   * Moves every active slot one step per call, toward the target picked in spawnParticle.
   */
  protected final void updateParticles() {
    for (byte slot = 0; slot < damageGrid.length; slot++) {
      if (damageGrid[slot][0] != 0) {
        // The delay counter rises from 0 to 6 before motion starts, so particles hold still for
        // their first six calls.
        if (damageGrid[slot][4] > 5) {
          // Flagged particles move right and up. On reaching either target coordinate they snap to
          // the target entry 4 further along.
          if (damageGrid[slot][8] > 0) {
            damageGrid[slot][2] += damageGrid[slot][6];
            damageGrid[slot][3] -= damageGrid[slot][7];

            if (damageGrid[slot][2] >= SkillEffects.positions[0][damageGrid[slot][5] + 4]
                || damageGrid[slot][3] <= SkillEffects.positions[1][damageGrid[slot][5] + 4]) {
              damageGrid[slot][2] = SkillEffects.positions[0][damageGrid[slot][5] + 4];
              damageGrid[slot][3] = SkillEffects.positions[1][damageGrid[slot][5] + 4];
            }
          } else {
            // Unflagged particles move left and up, snapping to their own target entry once either
            // axis reaches or passes it.
            damageGrid[slot][2] -= damageGrid[slot][6];
            damageGrid[slot][3] -= damageGrid[slot][7];

            if (damageGrid[slot][2] <= SkillEffects.positions[0][damageGrid[slot][5]]
                || damageGrid[slot][3] <= SkillEffects.positions[1][damageGrid[slot][5]]) {
              damageGrid[slot][2] = SkillEffects.positions[0][damageGrid[slot][5]];
              damageGrid[slot][3] = SkillEffects.positions[1][damageGrid[slot][5]];
            }
          }
        } else {
          damageGrid[slot][4]++;
        }
      }
    }
  }

}

/*
 * Moves an animated sprite along scripted motion tracks. setup picks a track set from the type,
 * and spawn places the sprite and chooses a variant. Each update then applies one track step per
 * tick to the position and frame, clamps some types horizontally and refreshes the hit boxes. When
 * the steps run out, the sprite keeps its last velocity and is then deactivated, or restarted if
 * it is type 5 and still on screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Sprite extends Actor {
   public byte type;
   // Current motion track: per variant, a list of {frame, dx, dy} steps
   public byte[][][] track;
   public byte trackId;
   /**
    * Outer index is the track set chosen by selectTrack; the next index is the variant chosen by
    * trackId. For example, set 4 has one variant, so a type 0 sprite only has variant 0.
    */
   public byte[][][][] trackTable = new byte[][][][]{{{{45, 60, -50}, {45, 52, 0}}, {{52, 40, -20}, {52, 38, 38}}, {{45, 50, -49}, {45, 52, 0}}}, {{{49, 60, -50}, {49, 40, 0}}, {{52, 60, -10}, {52, 38, 38}}, {{50, 40, -50}, {50, 40, 0}}, {{51, 40, -50}, {51, 40, 0}}}, {{{56, 25, 0}, {57, 25, 0}, {58, 25, 0}}, {{56, 25, 0}, {57, 25, 0}, {58, 25, 0}}}, {{{51, 0, 0}, {52, 0, 0}, {53, 0, 0}, {54, 0, 0}, {55, 0, 0}}, {{51, 0, 0}, {52, 0, 0}, {53, 0, 0}, {54, 0, 0}, {55, 0, 0}}}, {{{50, 0, 0}, {50, 0, 0}, {51, 0, 0}, {52, 0, 0}, {53, 0, 0}}}, {{{46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 0, 0}, {47, 0, 0}}, {{46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 0, 0}, {47, 0, 0}, {46, 0, 0}, {47, 0, 0}}}};
   /**
    * When true, advance does nothing, but update still clamps and recomputes the boxes.
    */
   public boolean locked;

   /**
    * Must run before spawn, because spawn reads the track that selectTrack assigns here.
    */
   public final void setup(byte type, Image[] images, short[][][] frameBounds, short[][] frameOffsets) {
      this.type = type;
      this.frameParts = frameOffsets;
      this.frameBoxes = frameBounds;
      this.images = images;
      this.selectTrack(type);
   }

   /**
    * Mapping: 0→4, 1→5, 4→3, 5→2, 10→0, 11→1; any other type leaves track as it was.
    */
   private void selectTrack(byte type) {
      switch(type) {
      case 0:
         this.track = this.trackTable[4];
         return;
      case 1:
         this.track = this.trackTable[5];
         break;
      default:
         return;
      case 4:
         this.track = this.trackTable[3];
         return;
      case 5:
         this.track = this.trackTable[2];
         return;
      case 10:
         this.track = this.trackTable[0];
         return;
      case 11:
         this.track = this.trackTable[1];
         return;
      }

   }

   /**
    * Resetting keyDown to 0 makes the next advance start at step 0. Setting frameId from step 0
    * means a render before that advance already shows the first frame.
    */
   public final void spawn(byte trackId, int x, int y, boolean mirrored) {
      this.keyDown = 0;
      this.frame = 0;
      this.trackId = trackId;
      this.frameId = this.track[Math.abs(this.trackId)][this.frame][0];
      this.posX = x;
      this.y = y;
      this.facingRight = mirrored;
      this.active = true;
   }

   public final void advance(Camera camera) {
      if(!this.locked && this.active) {
         // Each tick consumes one step; the step and its dx, dy are applied before keyDown moves
         // past it, so frame and position always come from the same entry.
         if(this.keyDown < this.track[this.trackId].length) {
            // frame keeps the index of the last step applied, so once the track ends, the else
            // branch reuses that final step.
            this.frame = this.keyDown;
            ++this.keyDown;
            // Tracks store dx for the facing-left case, so the sign is flipped here: sprites
            // facing left move left by dx, those facing right move right.
            if(this.facingRight) {
               this.posX += this.track[this.trackId][this.frame][1];
            } else {
               this.posX -= this.track[this.trackId][this.frame][1];
            }

            this.y += this.track[this.trackId][this.frame][2];
            this.frameId = this.track[this.trackId][this.frame][0];
         } else {
            // Track finished: keep moving with the last step's velocity
            if(this.facingRight) {
               this.posX += this.track[this.trackId][this.frame][1];
            } else {
               this.posX -= this.track[this.trackId][this.frame][1];
            }

            this.y += this.track[this.trackId][this.frame][2];
            // Types 4, 0 and 1 stop right after their final step is replayed once; other types fly
            // on until off screen.
            if(!(this.type == 4 || this.type == 0 || this.type == 1)) {
               // Deactivate once fully off the 240x320 screen
               if(camera.toScreenX(this.posX) <= -(this.frameBoxes[this.frameId][0][2] >> 1) || camera.toScreenX(this.posX) >= 240 + (this.frameBoxes[this.frameId][0][2] >> 1)) {
                  this.active = false;
                  return;
               }

               if(camera.toScreenY(this.y) <= -(this.frameBoxes[this.frameId][0][2] >> 1) || camera.toScreenY(this.y) >= 320 + (this.frameBoxes[this.frameId][0][2] >> 1)) {
                  this.active = false;
                  return;
               }

               // Looping restart: with three steps, ticks 1 to 3 apply steps 0 to 2, tick 4
               // replays step 2 and resets here, and tick 5 applies step 0 again.
               if(this.type == 5) {
                  this.frame = 0;
                  this.keyDown = 0;
               }
            } else {
               this.active = false;
            }
         }

      }
   }

   public final void update(Camera camera) {
      // Boxes are computed after movement and clamping, so they match the final position for this
      // tick.
      this.advance(camera);
      if(this.type == 4 || this.type == 1) {
         this.clampX(this, camera);
      }

      this.computeAttackBox();
      this.computeHurtBox();
   }

   /**
    * First keeps posX 15 inside the camera view, for example [115, 325] when x is 100 and width is
    * 240. The world bounds are applied afterwards, so they win when the two conflict.
    */
   private void clampX(Sprite sprite, Camera camera) {
      if(sprite.posX <= camera.x + 15) {
         sprite.posX = camera.x + 15;
      } else if(sprite.posX >= camera.x + camera.width - 15) {
         sprite.posX = camera.x + camera.width - 15;
      }

      if(sprite.posX < camera.boundsX + 15) {
         sprite.posX = camera.boundsX + 15;
      }

      if(sprite.posX > camera.boundsX + camera.boundsWidth - 15) {
         sprite.posX = camera.boundsX + camera.boundsWidth - 15;
      }

   }

   public final void render(Camera camera) {
      if(this.active) {
         this.drawFrame(camera);
      }
   }
}

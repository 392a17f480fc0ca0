package unnamed;

import javax.microedition.lcdui.Image;

public final class Sprite extends Actor {
   public byte type;
   // Current motion track: per variant, a list of {frame, dx, dy} steps
   public byte[][][] track;
   public byte trackId;
   public byte[][][][] trackTable = new byte[][][][]{{{{45, 60, -50}, {45, 52, 0}}, {{52, 40, -20}, {52, 38, 38}}, {{45, 50, -49}, {45, 52, 0}}}, {{{49, 60, -50}, {49, 40, 0}}, {{52, 60, -10}, {52, 38, 38}}, {{50, 40, -50}, {50, 40, 0}}, {{51, 40, -50}, {51, 40, 0}}}, {{{56, 25, 0}, {57, 25, 0}, {58, 25, 0}}, {{56, 25, 0}, {57, 25, 0}, {58, 25, 0}}}, {{{51, 0, 0}, {52, 0, 0}, {53, 0, 0}, {54, 0, 0}, {55, 0, 0}}, {{51, 0, 0}, {52, 0, 0}, {53, 0, 0}, {54, 0, 0}, {55, 0, 0}}}, {{{50, 0, 0}, {50, 0, 0}, {51, 0, 0}, {52, 0, 0}, {53, 0, 0}}}, {{{46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 0, 0}, {47, 0, 0}}, {{46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 15, 0}, {47, 15, 0}, {46, 0, 0}, {47, 0, 0}, {46, 0, 0}, {47, 0, 0}}}};
   public boolean locked;

   public final void setup(byte type, Image[] images, short[][][] frameBounds, short[][] frameOffsets) {
      this.type = type;
      this.frameOffsets = frameOffsets;
      this.frameBounds = frameBounds;
      this.images = images;
      this.selectTrack(type);
   }

   /**
    * Types without a case keep whatever track they already had, which may be null.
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

   public final void spawn(byte trackId, int x, int y, boolean mirrored) {
      this.nextStep = 0;
      this.step = 0;
      this.trackId = trackId;
      // Only this first frame lookup uses Math.abs; advance indexes track[trackId] directly, so a
      // negative trackId would throw there on the next tick.
      this.frame = this.track[Math.abs(this.trackId)][this.step][0];
      this.x = x;
      this.y = y;
      this.mirrored = mirrored;
      this.active = true;
   }

   public final void advance(Camera camera) {
      if(!this.locked && this.active) {
         // Each tick consumes one step; the step and its dx, dy are applied before nextStep moves
         // past it, so frame and position always come from the same entry.
         if(this.nextStep < this.track[this.trackId].length) {
            this.step = this.nextStep;
            ++this.nextStep;
            // Tracks store dx for the unmirrored case, so the sign is flipped here: unmirrored
            // sprites move left by dx, mirrored ones move right.
            if(this.mirrored) {
               this.x += this.track[this.trackId][this.step][1];
            } else {
               this.x -= this.track[this.trackId][this.step][1];
            }

            this.y += this.track[this.trackId][this.step][2];
            this.frame = this.track[this.trackId][this.step][0];
         } else {
            // Track finished: keep moving with the last step's velocity
            if(this.mirrored) {
               this.x += this.track[this.trackId][this.step][1];
            } else {
               this.x -= this.track[this.trackId][this.step][1];
            }

            this.y += this.track[this.trackId][this.step][2];
            // Types 4, 0 and 1 vanish as soon as their track ends; other types keep drifting with
            // the last step until they leave the screen.
            if(!(this.type == 4 || this.type == 0 || this.type == 1)) {
               // Deactivate once fully off the 240x320 screen
               if(camera.toScreenX(this.x) <= -(this.frameBounds[this.frame][0][2] >> 1) || camera.toScreenX(this.x) >= 240 + (this.frameBounds[this.frame][0][2] >> 1)) {
                  this.active = false;
                  return;
               }

               if(camera.toScreenY(this.y) <= -(this.frameBounds[this.frame][0][2] >> 1) || camera.toScreenY(this.y) >= 320 + (this.frameBounds[this.frame][0][2] >> 1)) {
                  this.active = false;
                  return;
               }

               // Type 5 loops its track for as long as it stays on screen.
               if(this.type == 5) {
                  this.step = 0;
                  this.nextStep = 0;
               }
            } else {
               this.active = false;
            }
         }

      }
   }

   public final void update(Camera camera) {
      this.advance(camera);
      // Types 4 and 1 are clamped after moving so they stay 15 pixels inside both the camera view
      // and the camera bounds; the bounds check runs last and wins.
      if(this.type == 4 || this.type == 1) {
         this.clampX(this, camera);
      }

      this.updatePosition();
      this.updateBounds();
   }

   private void clampX(Sprite sprite, Camera camera) {
      if(sprite.x <= camera.x + 15) {
         sprite.x = camera.x + 15;
      } else if(sprite.x >= camera.x + camera.width - 15) {
         sprite.x = camera.x + camera.width - 15;
      }

      if(sprite.x < camera.boundsX + 15) {
         sprite.x = camera.boundsX + 15;
      }

      if(sprite.x > camera.boundsX + camera.boundsWidth - 15) {
         sprite.x = camera.boundsX + camera.boundsWidth - 15;
      }

   }

   public final void render(Camera camera) {
      if(this.active) {
         this.draw(camera);
      }
   }
}

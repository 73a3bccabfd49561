/*
 * Models a board piece at a grid cell, facing one of four modes, that periodically releases Actor
 * objects of charge types packed four bits each into an int. read builds a unit from a DataReader
 * and derives its draw and label positions from the cell, the mode and Puzzle.isFlipped; reset and
 * flip redo that placement. update advances a three-step animation and, while enabled and charges
 * remain, spawns the next charge if the Puzzle.carGrid cell under the unit is empty. draw renders
 * the current and second charge icons and two animated sprites, choosing bounds by mode and flip.
 * reset must run before update can fire, since read leaves count at zero.
 */
import java.io.IOException;

public class Unit extends BoardPiece {
   public int drawX;
   public int drawY;
   public int labelX;
   public int labelY;
   /**
    * Period of the animation in the same units as update's delta; frameTimer counts down from it.
    */
   public int frameDuration = 300;
   public int frameTimer = 300;
   /**
    * On each timer tick animFrame steps 0→1→2→0 and animPhase 2→1→0→2; draw uses them to pick the
    * front and back sprite bounds.
    */
   public byte animFrame = 2;
   public byte animPhase = 0;
   /**
    * Heading passed to Actor.setHeading; the placement block sets it from mode, and it stays -1
    * for a mode outside 0–3.
    */
   public byte spriteBase = -1;
   /**
    * Number of nibbles of packedCharges cycled before chargeIndex wraps to 0; zero disables firing
    * in update.
    */
   public byte maxCharges = 0;
   public byte chargeIndex = 0;
   public byte flags = 0;
   public byte secondIndex = 0;
   /**
    * Starting counts that reset copies into count and secondCount.
    */
   public short initialCount = 0;
   public short initialSecondCount = 0;
   /**
    * Shots left; update decrements it once per spawned Actor.
    */
   public short count = 0;
   /**
    * Charge types four bits each, nibble 0 in the lowest bits, selected by chargeIndex;
    * packedSecondCharges uses secondIndex the same way.
    */
   public int packedCharges = -1;
   public int packedSecondCharges = -1;
   /**
    * Firing period; shotTimer counts down from it in update.
    */
   public short shotInterval = 300;
   public int shotTimer = 300;
   public int secondCount = 0;

   Unit() {
      this.status = 1;
   }

   /**
    * Reads, in this order, offsetX, offsetY and mode as bytes, packedCharges as an int, maxCharges
    * and initialCount as bytes, shotInterval as a short, packedSecondCharges as an int, then flags
    * and initialSecondCount as bytes. Any IOException yields null rather than a partly read unit.
    * count and secondCount stay 0 here, so update cannot fire until reset copies the initial
    * counts.
    */
   static Unit read(DataReader dr) {
      try {
         Unit e = new Unit();
         e.offsetX = dr.readByte();
         e.offsetY = dr.readByte();
         e.mode = dr.readByte();
         e.packedCharges = dr.readInt();
         e.maxCharges = dr.readByte();
         e.initialCount = (short)dr.readByte();
         e.shotInterval = dr.readShort();
         e.packedSecondCharges = dr.readInt();
         e.flags = dr.readByte();
         e.initialSecondCount = (short)dr.readByte();
         // A grid offset maps to 64 units per cell. For example, offsetX = 3 gives drawX = 192,
         // and mode 3 when the board is not flipped adds 40, giving 232.
         e.drawX = e.offsetX * 64;
         e.drawY = e.offsetY * 64;
         e.labelX = e.drawX;
         e.labelY = e.drawY;
         // Mode selects spriteBase as 3→0, 0→2, 1→4 and 2→6. Any other mode keeps spriteBase at -1
         // and gets no offset. The same placement block is repeated in reset and flip, and all
         // three must stay identical.
         if(e.mode == 3) {
            e.spriteBase = 0;
            if(Puzzle.isFlipped()) {
               e.drawX += 24;
               e.drawY += 40;
               e.labelX += 40;
               e.labelY += 56;
            } else {
               e.drawX += 40;
               e.drawY += 40;
               e.labelX += 24;
               e.labelY += 56;
            }
         } else if(e.mode == 0) {
            e.spriteBase = 2;
            if(Puzzle.isFlipped()) {
               e.drawX += 24;
               e.drawY += 24;
               e.labelX += 8;
               e.labelY += 40;
            } else {
               e.drawX += 24;
               e.drawY += 40;
               e.labelX += 8;
               e.labelY += 24;
            }
         } else if(e.mode == 1) {
            e.spriteBase = 4;
            if(Puzzle.isFlipped()) {
               e.drawX += 40;
               e.drawY += 24;
               e.labelX += 24;
               e.labelY += 8;
            } else {
               e.drawX += 24;
               e.drawY += 24;
               e.labelX += 40;
               e.labelY += 8;
            }
         } else if(e.mode == 2) {
            e.spriteBase = 6;
            if(Puzzle.isFlipped()) {
               e.drawX += 40;
               e.drawY += 40;
               e.labelX += 56;
               e.labelY += 24;
            } else {
               e.drawX += 40;
               e.drawY += 24;
               e.labelX += 56;
               e.labelY += 40;
            }
         }

         return e;
      } catch (IOException ex) {
         return null;
      }
   }

   /**
    * Copies position, animation, charge and placement state; frameTimer and shotTimer are not
    * copied, so the copy starts both at 300 until reset runs.
    */
   public Object clone() {
      Unit e = new Unit();
      e.drawX = this.drawX;
      e.drawY = this.drawY;
      e.labelX = this.labelX;
      e.labelY = this.labelY;
      e.frameDuration = this.frameDuration;
      e.animFrame = this.animFrame;
      e.animPhase = this.animPhase;
      e.spriteBase = this.spriteBase;
      e.maxCharges = this.maxCharges;
      e.chargeIndex = this.chargeIndex;
      e.flags = this.flags;
      e.secondIndex = this.secondIndex;
      e.initialCount = this.initialCount;
      e.initialSecondCount = this.initialSecondCount;
      e.count = this.count;
      e.packedCharges = this.packedCharges;
      e.packedSecondCharges = this.packedSecondCharges;
      e.shotInterval = this.shotInterval;
      e.secondCount = this.secondCount;
      e.status = this.status;
      e.mode = this.mode;
      e.offsetX = this.offsetX;
      e.offsetY = this.offsetY;
      return e;
   }

   /**
    * Bit 1 of flags restores count and bit 2 restores secondCount, so 3 restores both and 0
    * neither; animation, charge indices, both timers and placement are reset in every case.
    */
   public void reset(int flags) {
      if((flags & 1) != 0) {
         this.count = this.initialCount;
      }

      if((flags & 2) != 0) {
         this.secondCount = this.initialSecondCount;
      }

      this.animFrame = 2;
      this.animPhase = 0;
      this.chargeIndex = 0;
      this.secondIndex = 0;
      // Timers restart at full length, so the first shot after reset comes one whole shotInterval
      // later.
      this.shotTimer = (int)this.shotInterval;
      this.frameTimer = this.frameDuration;
      // Placement is recomputed because Puzzle.isFlipped may have changed since read or the last
      // flip.
      this.drawX = this.offsetX * 64;
      this.drawY = this.offsetY * 64;
      this.labelX = this.drawX;
      this.labelY = this.drawY;
      if(this.mode == 3) {
         this.spriteBase = 0;
         if(Puzzle.isFlipped()) {
            this.drawX += 24;
            this.drawY += 40;
            this.labelX += 40;
            this.labelY += 56;
         } else {
            this.drawX += 40;
            this.drawY += 40;
            this.labelX += 24;
            this.labelY += 56;
         }
      } else if(this.mode == 0) {
         this.spriteBase = 2;
         if(Puzzle.isFlipped()) {
            this.drawX += 24;
            this.drawY += 24;
            this.labelX += 8;
            this.labelY += 40;
         } else {
            this.drawX += 24;
            this.drawY += 40;
            this.labelX += 8;
            this.labelY += 24;
         }
      } else if(this.mode == 1) {
         this.spriteBase = 4;
         if(Puzzle.isFlipped()) {
            this.drawX += 40;
            this.drawY += 24;
            this.labelX += 24;
            this.labelY += 8;
         } else {
            this.drawX += 24;
            this.drawY += 24;
            this.labelX += 40;
            this.labelY += 8;
         }
      } else if(this.mode == 2) {
         this.spriteBase = 6;
         if(Puzzle.isFlipped()) {
            this.drawX += 40;
            this.drawY += 40;
            this.labelX += 56;
            this.labelY += 24;
         } else {
            this.drawX += 40;
            this.drawY += 24;
            this.labelX += 56;
            this.labelY += 40;
         }
      }

   }

   /**
    * delta is subtracted from both timers; a nonzero active allows firing.
    */
   public void update(int delta, int active) {
      this.frameTimer -= delta;
      // Adding frameDuration instead of reloading keeps the overshoot: timer 10, duration 300 and
      // delta 50 give -40, then 260. Only one animation step happens per call, however large delta
      // is.
      if(this.frameTimer < 0) {
         this.frameTimer += this.frameDuration;
         ++this.animFrame;
         if(this.animFrame > 2) {
            this.animFrame = 0;
         }

         --this.animPhase;
         if(this.animPhase < 0) {
            this.animPhase = 2;
         }
      }

      // Firing needs shots left and a nonzero cycle length; checking count here keeps the
      // decrement below from taking it under zero.
      if(active != 0 && this.count > 0 && this.maxCharges != 0) {
         if(GameScreen.phase == 0 && GameScreen.active) {
            // While GameScreen.phase is 0 and GameScreen.active holds, the packed list is replaced
            // on each call by Application.random(7.0F) plus 1, truncated to int.
            this.packedCharges = (int)(Application.random(7.0F) + 1.0F);
         }

         this.shotTimer -= delta;
         // Same carry-over as the animation timer; at most one Actor is spawned per call.
         if(this.shotTimer < 0) {
            this.shotTimer += (int)this.shotInterval;
            // Row is drawY / 16 and column drawX / 16 in a grid 32 cells wide: drawX 232 and drawY
            // 232 give 14 * 32 + 14 = 462.
            int cx = this.drawY >> 4;
            int cy = this.drawX >> 4;
            int idx = cx * 32 + cy;
            // An occupied cell skips the shot without touching count or chargeIndex; the timer is
            // already reloaded, so the next try waits a full interval.
            if(Puzzle.carGrid[idx] == null) {
               // each charge type is stored as a 4-bit nibble
               int charge = this.packedCharges >> 4 * this.chargeIndex & 15;
               // Example: packedCharges 0x321 with chargeIndex 1 shifts right by 4 and masks to
               // charge 2. A null from Actor.acquire consumes nothing.
               Actor a = Actor.acquire(charge);
               if(a != null) {
                  --this.count;
                  ++this.chargeIndex;
                  // With maxCharges 3, chargeIndex runs 0, 1, 2, 0, so only the lowest three
                  // nibbles are used.
                  if(this.chargeIndex >= this.maxCharges) {
                     this.chargeIndex = 0;
                  }

                  a.posX = this.drawX;
                  a.posY = this.drawY;
                  a.type = charge;
                  // The actor's tracking state is cleared before setHeading, and the blocked test
                  // after it picks which index the actor occupies.
                  a.tileX = -1;
                  a.blocked = false;
                  a.stuck = 0;
                  a.active = true;
                  a.setHeading(this.spriteBase);
                  if(!a.blocked) {
                     a.occupy(a.tileIndex);
                  } else {
                     a.occupy(a.occupiedIndex);
                  }
               }
            }
         }

      }
   }

   /**
    * Screen cells are 50 by 38 with a 9-pixel upward shift, and modes 0 and 2 sit 4 pixels lower:
    * offsetX 3, offsetY 2 and mode 2 give ox 150 and oy 71.
    */
   public void draw(Renderer g) {
      int ox = this.offsetX * 50;
      int oy = this.offsetY * 38 - 9;
      if(this.mode == 2 || this.mode == 0) {
         oy += 4;
      }

      Bounds frontBounds = null;
      Bounds backBounds = null;
      boolean flipped = Puzzle.isFlipped();
      // Depth mode 1 stays on for all drawing here and is set back to 0 at the end; the icons use
      // depth 16382.
      g.setDepthMode(1);
      g.setDepth(16382);
      int currentCharge = 0;
      // With no charges left, index 0 of chargeIcons is drawn as the icon.
      if(this.count > 0) {
         currentCharge = this.packedCharges >> 4 * this.chargeIndex & 15;
      }

      // The second icon falls back to index 0 in the same way when secondCount is 0 or less.
      int secondCharge = 0;
      if(this.secondCount > 0) {
         secondCharge = this.packedSecondCharges >> 4 * this.secondIndex & 15;
      }

      // Subtracted from the sprite destination x: 100 for mode 2, 50 for mode 1, 150 for mode 3
      // and 0 otherwise.
      int extraX = 0;
      Bounds mb;
      int sprite;
      // Each case takes frontBounds from animFrame and backBounds from animPhase out of two
      // triples of bounds entries, and draws both icons with bounds entries as source rectangles;
      // flipping swaps the triples and the icon slots in every case, as described for mode 2.
      switch(this.mode) {
      case 2:
         // When the board is flipped, the front and back triples swap, and so do the icon positions
         // of the current and second charge.
         if(flipped) {
            if(this.animFrame == 0) {
               frontBounds = ResourceLoader.dataBank.getBounds(89);
            } else if(this.animFrame == 1) {
               frontBounds = ResourceLoader.dataBank.getBounds(90);
            } else if(this.animFrame == 2) {
               frontBounds = ResourceLoader.dataBank.getBounds(91);
            }

            if(this.animPhase == 0) {
               backBounds = ResourceLoader.dataBank.getBounds(92);
            } else if(this.animPhase == 1) {
               backBounds = ResourceLoader.dataBank.getBounds(93);
            } else if(this.animPhase == 2) {
               backBounds = ResourceLoader.dataBank.getBounds(94);
            }

            mb = ResourceLoader.dataBank.getBounds(104);
            g.drawImage(ResourceLoader.chargeIcons[currentCharge], ox + 4, oy + 25, ox + 4 + mb.width, oy + 25 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
            mb = ResourceLoader.dataBank.getBounds(102);
            g.drawImage(ResourceLoader.chargeIcons[secondCharge], ox + 4, oy + 11, ox + 4 + mb.width, oy + 11 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
         } else {
            if(this.animFrame == 0) {
               frontBounds = ResourceLoader.dataBank.getBounds(92);
            } else if(this.animFrame == 1) {
               frontBounds = ResourceLoader.dataBank.getBounds(93);
            } else if(this.animFrame == 2) {
               frontBounds = ResourceLoader.dataBank.getBounds(94);
            }

            if(this.animPhase == 0) {
               backBounds = ResourceLoader.dataBank.getBounds(89);
            } else if(this.animPhase == 1) {
               backBounds = ResourceLoader.dataBank.getBounds(90);
            } else if(this.animPhase == 2) {
               backBounds = ResourceLoader.dataBank.getBounds(91);
            }

            mb = ResourceLoader.dataBank.getBounds(102);
            g.drawImage(ResourceLoader.chargeIcons[secondCharge], ox + 4, oy + 25, ox + 4 + mb.width, oy + 25 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
            mb = ResourceLoader.dataBank.getBounds(104);
            g.drawImage(ResourceLoader.chargeIcons[currentCharge], ox + 4, oy + 11, ox + 4 + mb.width, oy + 11 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
         }

         extraX = 100;
         break;
      case 1:
         if(flipped) {
            if(this.animFrame == 0) {
               frontBounds = ResourceLoader.dataBank.getBounds(83);
            } else if(this.animFrame == 1) {
               frontBounds = ResourceLoader.dataBank.getBounds(84);
            } else if(this.animFrame == 2) {
               frontBounds = ResourceLoader.dataBank.getBounds(85);
            }

            if(this.animPhase == 0) {
               backBounds = ResourceLoader.dataBank.getBounds(86);
            } else if(this.animPhase == 1) {
               backBounds = ResourceLoader.dataBank.getBounds(87);
            } else if(this.animPhase == 2) {
               backBounds = ResourceLoader.dataBank.getBounds(88);
            }

            mb = ResourceLoader.dataBank.getBounds(103);
            g.drawImage(ResourceLoader.chargeIcons[secondCharge], ox + 10, oy + 28, ox + 10 + mb.width, oy + 28 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
            mb = ResourceLoader.dataBank.getBounds(105);
            g.drawImage(ResourceLoader.chargeIcons[currentCharge], ox + 28, oy + 28, ox + 28 + mb.width, oy + 28 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
         } else {
            if(this.animFrame == 0) {
               frontBounds = ResourceLoader.dataBank.getBounds(86);
            } else if(this.animFrame == 1) {
               frontBounds = ResourceLoader.dataBank.getBounds(87);
            } else if(this.animFrame == 2) {
               frontBounds = ResourceLoader.dataBank.getBounds(88);
            }

            if(this.animPhase == 0) {
               backBounds = ResourceLoader.dataBank.getBounds(83);
            } else if(this.animPhase == 1) {
               backBounds = ResourceLoader.dataBank.getBounds(84);
            } else if(this.animPhase == 2) {
               backBounds = ResourceLoader.dataBank.getBounds(85);
            }

            mb = ResourceLoader.dataBank.getBounds(105);
            g.drawImage(ResourceLoader.chargeIcons[currentCharge], ox + 10, oy + 28, ox + 10 + mb.width, oy + 28 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
            mb = ResourceLoader.dataBank.getBounds(103);
            g.drawImage(ResourceLoader.chargeIcons[secondCharge], ox + 28, oy + 28, ox + 28 + mb.width, oy + 28 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
         }

         extraX = 50;
         break;
      // Mode 0 and every value other than 1, 2 and 3 land here; case 3 still matches although it
      // is written after default.
      default:
         if(flipped) {
            if(this.animFrame == 0) {
               frontBounds = ResourceLoader.dataBank.getBounds(80);
            } else if(this.animFrame == 1) {
               frontBounds = ResourceLoader.dataBank.getBounds(81);
            } else if(this.animFrame == 2) {
               frontBounds = ResourceLoader.dataBank.getBounds(82);
            }

            if(this.animPhase == 0) {
               backBounds = ResourceLoader.dataBank.getBounds(77);
            } else if(this.animPhase == 1) {
               backBounds = ResourceLoader.dataBank.getBounds(78);
            } else if(this.animPhase == 2) {
               backBounds = ResourceLoader.dataBank.getBounds(79);
            }

            mb = ResourceLoader.dataBank.getBounds(102);
            g.drawImage(ResourceLoader.chargeIcons[currentCharge], ox + 32, oy + 11, ox + 32 + mb.width, oy + 11 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
            mb = ResourceLoader.dataBank.getBounds(104);
            g.drawImage(ResourceLoader.chargeIcons[secondCharge], ox + 32, oy + 25, ox + 32 + mb.width, oy + 25 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
         } else {
            if(this.animFrame == 0) {
               frontBounds = ResourceLoader.dataBank.getBounds(77);
            } else if(this.animFrame == 1) {
               frontBounds = ResourceLoader.dataBank.getBounds(78);
            } else if(this.animFrame == 2) {
               frontBounds = ResourceLoader.dataBank.getBounds(79);
            }

            if(this.animPhase == 0) {
               backBounds = ResourceLoader.dataBank.getBounds(80);
            } else if(this.animPhase == 1) {
               backBounds = ResourceLoader.dataBank.getBounds(81);
            } else if(this.animPhase == 2) {
               backBounds = ResourceLoader.dataBank.getBounds(82);
            }

            mb = ResourceLoader.dataBank.getBounds(104);
            g.drawImage(ResourceLoader.chargeIcons[secondCharge], ox + 32, oy + 11, ox + 32 + mb.width, oy + 11 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
            mb = ResourceLoader.dataBank.getBounds(102);
            g.drawImage(ResourceLoader.chargeIcons[currentCharge], ox + 32, oy + 25, ox + 32 + mb.width, oy + 25 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
         }

         extraX = 0;
         break;
      // Last case, so it needs no break.
      case 3:
         if(flipped) {
            if(this.animFrame == 0) {
               frontBounds = ResourceLoader.dataBank.getBounds(98);
            } else if(this.animFrame == 1) {
               frontBounds = ResourceLoader.dataBank.getBounds(99);
            } else if(this.animFrame == 2) {
               frontBounds = ResourceLoader.dataBank.getBounds(100);
            }

            if(this.animPhase == 0) {
               backBounds = ResourceLoader.dataBank.getBounds(95);
            } else if(this.animPhase == 1) {
               backBounds = ResourceLoader.dataBank.getBounds(96);
            } else if(this.animPhase == 2) {
               backBounds = ResourceLoader.dataBank.getBounds(97);
            }

            mb = ResourceLoader.dataBank.getBounds(105);
            g.drawImage(ResourceLoader.chargeIcons[secondCharge], ox + 28, oy + 4, ox + 28 + mb.width, oy + 4 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
            mb = ResourceLoader.dataBank.getBounds(103);
            g.drawImage(ResourceLoader.chargeIcons[currentCharge], ox + 10, oy + 4, ox + 10 + mb.width, oy + 4 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
         } else {
            if(this.animFrame == 0) {
               frontBounds = ResourceLoader.dataBank.getBounds(95);
            } else if(this.animFrame == 1) {
               frontBounds = ResourceLoader.dataBank.getBounds(96);
            } else if(this.animFrame == 2) {
               frontBounds = ResourceLoader.dataBank.getBounds(97);
            }

            if(this.animPhase == 0) {
               backBounds = ResourceLoader.dataBank.getBounds(98);
            } else if(this.animPhase == 1) {
               backBounds = ResourceLoader.dataBank.getBounds(99);
            } else if(this.animPhase == 2) {
               backBounds = ResourceLoader.dataBank.getBounds(100);
            }

            mb = ResourceLoader.dataBank.getBounds(103);
            g.drawImage(ResourceLoader.chargeIcons[currentCharge], ox + 28, oy + 4, ox + 28 + mb.width, oy + 4 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
            mb = ResourceLoader.dataBank.getBounds(105);
            g.drawImage(ResourceLoader.chargeIcons[secondCharge], ox + 10, oy + 4, ox + 10 + mb.width, oy + 4 + mb.height, mb.x, mb.y, mb.x + mb.width, mb.y + mb.height);
         }

         extraX = 150;
      }

      // The back sprite shows the current charge: source x is 16 * (charge - 1), so charge 3 uses
      // 32 to 48 of the footer strip. Depth 640 - oy - 47 falls as oy grows.
      if(this.count != 0 && this.packedCharges != 0) {
         sprite = 16 * ((this.packedCharges >> 4 * this.chargeIndex & 15) - 1);
         g.setDepth(640 - oy - 47);
         g.drawImage(ResourceLoader.footerSprite, ox + backBounds.x - extraX, oy + backBounds.y, ox + backBounds.x + backBounds.width - extraX, oy + backBounds.y + backBounds.height, sprite, 0, sprite + 16, 16);
      }

      // The front sprite shows the second charge the same way, at the same depth.
      if(this.secondCount > 0 && this.packedSecondCharges != 0) {
         sprite = 16 * ((this.packedSecondCharges >> 4 * this.secondIndex & 15) - 1);
         g.setDepth(640 - oy - 47);
         g.drawImage(ResourceLoader.footerSprite, ox + frontBounds.x - extraX, oy + frontBounds.y, ox + frontBounds.x + frontBounds.width - extraX, oy + frontBounds.y + frontBounds.height, sprite, 0, sprite + 16, 16);
      }

      g.setDepthMode(0);
   }

   /**
    * Mirrors the unit across an 8-column board: modes 0 and 2 swap, offsetX becomes 7 - offsetX,
    * and placement is recomputed. The placement block below sets spriteBase again from the new
    * mode.
    */
   void flip() {
      if(this.mode == 2) {
         this.mode = 0;
      } else if(this.mode == 0) {
         this.mode = 2;
      }

      if(this.spriteBase == 6) {
         this.spriteBase = 2;
      } else if(this.spriteBase == 2) {
         this.spriteBase = 6;
      }

      // For example offsetX 2 becomes 5, and 0 becomes 7.
      this.offsetX = (byte)(7 - this.offsetX);
      this.drawX = this.offsetX * 64;
      this.drawY = this.offsetY * 64;
      this.labelX = this.drawX;
      this.labelY = this.drawY;
      if(this.mode == 3) {
         this.spriteBase = 0;
         if(Puzzle.isFlipped()) {
            this.drawX += 24;
            this.drawY += 40;
            this.labelX += 40;
            this.labelY += 56;
         } else {
            this.drawX += 40;
            this.drawY += 40;
            this.labelX += 24;
            this.labelY += 56;
         }
      } else if(this.mode == 0) {
         this.spriteBase = 2;
         if(Puzzle.isFlipped()) {
            this.drawX += 24;
            this.drawY += 24;
            this.labelX += 8;
            this.labelY += 40;
         } else {
            this.drawX += 24;
            this.drawY += 40;
            this.labelX += 8;
            this.labelY += 24;
         }
      } else if(this.mode == 1) {
         this.spriteBase = 4;
         if(Puzzle.isFlipped()) {
            this.drawX += 40;
            this.drawY += 24;
            this.labelX += 24;
            this.labelY += 8;
         } else {
            this.drawX += 24;
            this.drawY += 24;
            this.labelX += 40;
            this.labelY += 8;
         }
      } else if(this.mode == 2) {
         this.spriteBase = 6;
         if(Puzzle.isFlipped()) {
            this.drawX += 40;
            this.drawY += 40;
            this.labelX += 56;
            this.labelY += 24;
         } else {
            this.drawX += 40;
            this.drawY += 24;
            this.labelX += 56;
            this.labelY += 40;
         }
      }

   }
}

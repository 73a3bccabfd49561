/*
 * Draws a small framed panel next to a unit on the board, listing the unit's two packed sequences
 * of car sprites at 26 pixels per cell. show picks the target and works out which sequences are
 * worth drawing. It then sizes the frame and its inner fill and places it, clamped inside a 400 by
 * 352 area. update raises fadeAlpha while active, drops the panel once widgets 50, 51 and 12 no
 * longer allow it or the mouse reaches another piece, then lowers fadeAlpha until the target is
 * cleared. paint reads target, direction and inner's size as show left them.
 */
import java.awt.Color;

class HintPanel extends ColoredSprite
{
    /**
     * Inner fill sits one pixel inside the outline, leaving a 1-pixel border; show resizes it, and
     * paint reads its size to right- or bottom-align cells in modes 2 and 3.
     */
    ColoredSprite inner;
    /**
     * 1 while the panel should stay up and 0 once it should fade away; show sets it and update
     * clears it.
     */
    int active;
    /**
     * Fade level: it rises by 8 per update to a cap of 127 while active, and falls by 8 to 0
     * otherwise.
     */
    int fadeAlpha;
    Unit target;
    /**
     * Bit mask of the sequences to draw: 1 for packedCharges, 2 for packedSecondCharges, and 3
     * draws both in two rows or columns.
     */
    int direction;
    
    HintPanel()
    {
        // Starts off-board at -32,-32 with a 16 by 16 outline and bit 0 of flags clear; show moves
        // it, resizes it and sets that bit.
        super(new Bounds( -32, -32, 16, 16), Colors.outline);
        active = 0;
        fadeAlpha = 0;
        target = null;
        direction = 0;
        flags &= ~1;
        inner = new ColoredSprite(new Bounds(1, 1, 14, 14), new Color(235, 196, 111));
        addChild(inner);
    }
    
    void update(int frameTime)
    {
        super.update(frameTime);
        if(active > 0) {
            // Fade in: from 120 the step gives 128, which is clamped back to 127.
            if(fadeAlpha < 127) {
                fadeAlpha += 8;
                if(fadeAlpha > 127)
                    fadeAlpha = 127;
            }
            // Drops the panel when widgets 50 and 51 have no parent and bit 2 of widget 12's flags
            // is clear, the inverse of the test show needs to open it.
            if(ResourceLoader.dataBank.getWidget(50).parent == null && ResourceLoader.dataBank.getWidget(51).parent == null && (ResourceLoader.dataBank.getWidget(12).flags & 2) == 0) {
                active = 0;
                return;
            }
            // Finds the board cell under the mouse in a grid of 8 columns by 9 rows; outside that
            // grid the panel is left as it is.
            int cellX = (Application.mouse.position.x - Puzzle.offset.x) / Puzzle.TILE_SIZE_X;
            int cellY = (Application.mouse.position.y - Puzzle.offset.y) / Puzzle.TILE_SIZE_Y;
            if(cellX < 0 || cellY < 0 || cellX >= 8 || cellY >= 9)
                return;
            BoardPiece cellActor = Puzzle.pieceGrid[cellY * Puzzle.BOARD_COLS + cellX];
            if(cellActor == null) {
                active = 0;
                return;
            }
            // Hovering an empty cell closes the panel, and so does a piece with status 1 other
            // than the target; any other piece keeps it open.
            if(cellActor.status == 1 && (Unit)cellActor != target)
                active = 0;
            return;
        }
        // Fade out: from 127 the steps run 119, 111 and so on down to -1, which the next test
        // clamps to 0 while it clears bit 0 of flags and the target.
        if(fadeAlpha > 0)
            fadeAlpha -= 8;
        if(fadeAlpha <= 0) {
            flags &= ~1;
            fadeAlpha = 0;
            target = null;
        }
    }
    
    /**
     * Draws the frame through super.paint, then one 26-pixel cell per nibble of each chosen
     * sequence, starting inside the 1-pixel border.
     */
    void paint(Renderer painter)
    {
        super.paint(painter);
        if(target == null)
            return;
        int curX = 1 + position.x;
        int curY = 1 + position.y;
        // Mode 0 lays sequences out as rows read left to right. Unless flipped, rows stack upward:
        // with direction 3 the first row drops to y+26 and the second returns to the top, so
        // packedSecondCharges sits above packedCharges. Flipped, packedCharges is on top.
        if(target.mode == 0) {
            // Each mode and sequence draws a different 26-pixel-wide slice of the sprite, at x 0,
            // 52, 104 or 156.
            int advStep = 26;
            if(!Puzzle.isFlipped()) {
                if(direction == 3)
                    curY += 26;
                advStep = -26;
            }
            if((direction & 1) != 0) {
                for(int i = target.maxCharges - 1; i >= 0; i--) {
                    // Nibble i of the packed value picks the car sprite. Nibbles run from the
                    // highest index down, so the top nibble is drawn first.
                    painter.drawImage(ResourceLoader.carSprites[target.packedCharges >> 4 * i & 0xf], curX, curY, curX + 26, curY + 26, 52, 0, 78, 26);
                    curX += 26;
                }
                // Returns to the left edge and moves one row down or up for the second sequence.
                curX = 1 + position.x;
                curY += advStep;
            }
            if((direction & 2) != 0) {
                // packedSecondCharges runs from nibble 0 upward, the opposite order to
                // packedCharges, and its length is target.flags.
                for(int i = 0; i < target.flags; i++) {
                    painter.drawImage(ResourceLoader.carSprites[target.packedSecondCharges >> 4 * i & 0xf], curX, curY, curX + 26, curY + 26, 156, 0, 182, 26);
                    curX += 26;
                }
                return;
            }
        } else if(target.mode == 1) {
            int advStep = 26;
            if(!Puzzle.isFlipped()) {
                if(direction == 3)
                    curX += 26;
                advStep = -26;
            }
            if((direction & 2) != 0) {
                for(int i = 0; i < target.flags; i++) {
                    painter.drawImage(ResourceLoader.carSprites[target.packedSecondCharges >> 4 * i & 0xf], curX, curY, curX + 26, curY + 26, 0, 0, 26, 26);
                    curY += 26;
                }
                curY = 1 + position.y;
                curX += advStep;
            }
            if((direction & 1) != 0) {
                for(int i = target.maxCharges - 1; i >= 0; i--) {
                    painter.drawImage(ResourceLoader.carSprites[target.packedCharges >> 4 * i & 0xf], curX, curY, curX + 26, curY + 26, 104, 0, 130, 26);
                    curY += 26;
                }
                return;
            }
        } else if(target.mode == 2) {
            int advStep = 26;
            if(!Puzzle.isFlipped()) {
                if(direction == 3)
                    curY += 26;
                advStep = -26;
            }
            if((direction & 2) != 0) {
                // Position of the first cell: for an inner width of 80 it is curX + 54, the
                // rightmost 26-pixel cell.
                int startX = curX + (inner.image.width - 26);
                for(int i = 0; i < target.flags; i++) {
                    painter.drawImage(ResourceLoader.carSprites[target.packedSecondCharges >> 4 * i & 0xf], startX, curY, startX + 26, curY + 26, 52, 0, 78, 26);
                    startX -= 26;
                }
                curX = 1 + position.x;
                curY += advStep;
            }
            if((direction & 1) != 0) {
                int startX = curX + (inner.image.width - 26);
                for(int i = target.maxCharges - 1; i >= 0; i--) {
                    painter.drawImage(ResourceLoader.carSprites[target.packedCharges >> 4 * i & 0xf], startX, curY, startX + 26, curY + 26, 156, 0, 182, 26);
                    startX -= 26;
                }
                return;
            }
        } else if(target.mode == 3) {
            int advStep = 26;
            if(!Puzzle.isFlipped()) {
                if(direction == 3)
                    curX += 26;
                advStep = -26;
            }
            if((direction & 1) != 0) {
                int startY = curY + (inner.image.height - 26);
                for(int i = target.maxCharges - 1; i >= 0; i--) {
                    painter.drawImage(ResourceLoader.carSprites[target.packedCharges >> 4 * i & 0xf], curX, startY, curX + 26, startY + 26, 0, 0, 26, 26);
                    startY -= 26;
                }
                curY = 1 + position.y;
                curX += advStep;
            }
            if((direction & 2) != 0) {
                int startY = curY + (inner.image.height - 26);
                for(int i = 0; i < target.flags; i++) {
                    painter.drawImage(ResourceLoader.carSprites[target.packedSecondCharges >> 4 * i & 0xf], curX, startY, curX + 26, startY + 26, 104, 0, 130, 26);
                    startY -= 26;
                }
                return;
            }
        }
    }
    
    /**
     * Opens the panel on a unit. With null it only clears active, so that update fades the panel
     * out.
     */
    void show(Unit target)
    {
        if(target == null) {
            active = 0;
            return;
        }
        // The same target again only reactivates the panel, and only on widget 12's bit 2, without
        // measuring anything again.
        if(this.target == target) {
            if(active == 0 && (ResourceLoader.dataBank.getWidget(12).flags & 2) != 0)
                active = 1;
            return;
        }
        // A new target is accepted only while widget 50 or 51 is attached or widget 12 has bit 2
        // set; otherwise the call changes nothing.
        if(ResourceLoader.dataBank.getWidget(50).parent != null || ResourceLoader.dataBank.getWidget(51).parent != null || (ResourceLoader.dataBank.getWidget(12).flags & 2) != 0) {
            // Detaches the panel and adds it again under the application root, even when it is
            // already there.
            detach();
            Application.root.addChild(this);
            this.target = target;
            fadeAlpha = 0;
            active = 1;
            flags |= 1;
            direction = 0;
            int dirCount = 0;
            byte maxSpan = 0;
            // A sequence is drawn only if it has more than one nibble and they are not all alike.
            // packedCharges 0x1121 with maxCharges 4 differs at nibble 1 and sets bit 1; 0x333
            // with 3 is skipped.
            if(this.target.maxCharges > 1) {
                boolean differs = false;
                int first = this.target.packedCharges & 0xf;
                for(int i = 1; i < this.target.maxCharges; i++) {
                    if((this.target.packedCharges >> 4 * i & 0xf) != first) {
                        differs = true;
                        break;
                    }
                }
                if(differs) {
                    direction |= 1;
                    maxSpan = this.target.maxCharges;
                    dirCount++;
                }
            }
            if(this.target.flags > 1) {
                boolean differs = false;
                int first = this.target.packedSecondCharges & 0xf;
                for(int i = 1; i < this.target.flags; i++) {
                    if((this.target.packedSecondCharges >> 4 * i & 0xf) != first) {
                        differs = true;
                        break;
                    }
                }
                if(differs) {
                    direction |= 2;
                    dirCount++;
                    // maxSpan keeps the longer of the two drawn sequences, which sets the frame's
                    // length.
                    if(this.target.flags > maxSpan)
                        maxSpan = this.target.flags;
                }
            }
            // When nothing is worth showing, fadeAlpha is already 0, so the next update also
            // clears bit 0 of flags.
            if(dirCount == 0) {
                this.target = null;
                active = 0;
                return;
            }
            int offsetX = 0;
            int offsetY = 0;
            // Modes 0 and 2 use rows and modes 1 and 3 use columns: for maxSpan 3 with both
            // sequences, mode 0 gives 80 by 54 pixels and mode 1 gives 54 by 80. The offset nudges
            // the frame 16 pixels left, right or up, or 8 down.
            if(this.target.mode == 0) {
                offsetX = -16;
                image.width = maxSpan * 26 + 2;
                image.height = dirCount * 26 + 2;
            } else if(this.target.mode == 2) {
                offsetX = 16;
                image.width = maxSpan * 26 + 2;
                image.height = dirCount * 26 + 2;
            } else if(this.target.mode == 1) {
                offsetY = -16;
                image.width = dirCount * 26 + 2;
                image.height = maxSpan * 26 + 2;
            } else if(this.target.mode == 3) {
                offsetY = 8;
                image.width = dirCount * 26 + 2;
                image.height = maxSpan * 26 + 2;
            }
            // Centres the frame on the point 25,19 inside the unit's tile, plus that nudge.
            image.x = (offsetX + Puzzle.offset.x + this.target.offsetX * Puzzle.TILE_SIZE_X + 25) - (image.width >> 1);
            image.y = (offsetY + Puzzle.offset.y + this.target.offsetY * Puzzle.TILE_SIZE_Y + 19) - (image.height >> 1);
            // Clamps into a 400 by 352 area: x 390 with width 80 would end at 470, so x becomes
            // 320.
            if(image.x < 0)
                image.x = 0;
            else if(image.x + image.width > 400)
                image.x -= image.x + image.width - 400;
            if(image.y < 0)
                image.y = 0;
            else if(image.y + image.height > 352)
                image.y -= image.y + image.height - 352;
            // The inner fill keeps a 1-pixel border, and paint uses these sizes in modes 2 and 3.
            inner.image.width = image.width - 2;
            inner.image.height = image.height - 2;
        }
    }
}

/**
 * Keeps a fixed pool of 128 actors that move over a 32 by 36 grid of 16-pixel tiles, two pixels
 * per tick along one of eight headings, and that reserve tiles in the shared Puzzle.carGrid,
 * waiting while the tile ahead is held. reset fills the free list. acquire moves an actor from the
 * free list to the head of the active list and release moves it back, with activeCount and
 * typeCounts kept in step. On each tick update advances one actor; at a tile centre it narrows
 * that tile's exits with filterDirections, picks one with pickTurn and claims the tile ahead. An
 * actor that reaches a status 1 piece's label pixel is scored against that unit's wanted type and
 * then released, as is one that leaves the board.
 */
public class Actor {
    /**
     * update does nothing for an inactive actor. acquire never sets this, so the caller turns it
     * on, and clearing it during update sends the actor back to the pool.
     */
    public boolean active = false;
    /**
     * Set while the tile at tileIndex is held, or when setHeading picks a tile with no exits; the
     * actor does not move until it clears.
     */
    public boolean blocked = false;
    /**
     * Counts ticks spent blocked, starting at 1; above 500 update looks for another way out, and
     * above 1000 it also accepts 90 degree turns. It is set back to 1 only when a new block
     * starts, never cleared.
     */
    public int stuck = 0;
    /**
     * Pixel position. The tile is (pos - 8) >> 4, so tile centres sit where the low four bits
     * equal 8; posX 40 is the centre of column 2. Passing -16 or 512 across, or -16 or 576 down,
     * ends the actor.
     */
    public int posX = 0;
    public int posY = 0;
    /**
     * Index into typeCounts, so 0..7; it is also matched as bits against a tray piece's kind and
     * compared with a unit's wanted nibble.
     */
    public int type = 0;
    /**
     * 0..7 clockwise from up, as in filterDirections, or -2 when update finds no usable exit at a
     * tile centre.
     */
    public int heading = 0;
    /**
     * Tile whose centre comes next, advanced one step for each chosen heading. tileX -1 marks the
     * track as lost, which skips turn choices until setHeading sets it again.
     */
    public int tileX = 0;
    public int tileY = 0;
    /**
     * Heading at the last tile centre or setHeading call; stuck recovery measures the allowed
     * turns from it.
     */
    public int prevHeading = 0;
    /**
     * carGrid index of the tile ahead that the actor is claiming or waiting for, or -1.
     */
    public int tileIndex = -1;
    /**
     * occupiedIndex and previousIndex are the up to two carGrid cells this actor holds, newest
     * first; occupy shifts them along.
     */
    public int occupiedIndex = -1;
    public int previousIndex = -1;
    /**
     * Links in whichever list, free or active, holds the actor.
     */
    public Actor next = null;
    public Actor prev = null;
    static int activeCount = 0;
    /**
     * New actors go in at the head, so activeTail is the one acquired longest ago that is still on
     * the list.
     */
    static Actor activeHead = null;
    static Actor activeTail = null;
    static Actor freeHead = null;
    /**
     * Actors per type taken from the pool and not yet released; reset zeroes it.
     */
    public static int[] typeCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Drops both lists and allocates a fresh pool, so actors from before are no longer tracked. It
     * must run before the first acquire, because freeHead starts null and acquire would return
     * null.
     */
    static void reset() {
        activeCount = 0;
        activeHead = null;
        activeTail = null;
        freeHead = null;

        // Fill the free list with a fixed pool of actors.
        for (int n = 0; n < 128; ++n) {
            Actor actor = new Actor();
            actor.next = freeHead;
            if (freeHead != null) {
                freeHead.prev = actor;
            }

            freeHead = actor;
        }

        for (int n = 0; n < 8; ++n) {
            typeCounts[n] = 0;
        }
    }

    /**
     * Pops the free head and pushes it onto the active head, returning null once all 128 are in
     * use. Only type is set, so a recycled actor keeps its old position, heading, blocked and
     * stuck values and stays inactive until the caller sets it up.
     */
    static Actor acquire(int actorType) {
        Object unused = null;
        if (freeHead == null) {
            return null;
        } else {
            Actor actor = freeHead;
            freeHead = freeHead.next;
            if (freeHead != null) {
                freeHead.prev = null;
            }

            actor.next = activeHead;
            if (activeHead != null) {
                activeHead.prev = actor;
            }

            activeHead = actor;
            actor.prev = null;
            // The tail is set only when the list was empty; later actors go in front of it.
            if (activeTail == null) {
                activeTail = actor;
            }

            actor.type = actorType;
            ++typeCounts[actorType];
            ++activeCount;
            return actor;
        }
    }

    /**
     * Walks the active list from the head to unlink the actor, moving activeHead or activeTail
     * when it sat at an end, then pushes it onto the free list. For an actor not on the active
     * list, only its type count drops and active is cleared.
     */
    static void release(Actor actor) {
        --typeCounts[actor.type];
        actor.active = false;
        Actor current = activeHead;

        for (Actor previous = null; current != null; current = current.next) {
            if (current == actor) {
                if (previous != null) {
                    previous.next = actor.next;
                    if (previous.next != null) {
                        previous.next.prev = previous;
                    }
                } else {
                    activeHead = activeHead.next;
                    if (activeHead != null) {
                        activeHead.prev = null;
                    }
                }

                // activeTail.prev still names the actor's predecessor here, because unlinking
                // rewrote only the neighbours' links.
                if (actor == activeTail) {
                    activeTail = activeTail.prev;
                }

                // The actor's old next is overwritten here, so a caller walking the active list
                // must read next before calling anything that may release.
                actor.next = freeHead;
                actor.prev = null;
                freeHead = actor;
                --activeCount;
                return;
            }

            previous = current;
        }

    }

    /**
     * Each pass releases the current head, which the walk in release finds at once.
     */
    static void releaseAll() {
        while (activeHead != null) {
            release(activeHead);
        }

    }

    // Directions are bit indices 0..7 clockwise from up; the mask holds one bit per allowed exit.
    public int filterDirections(int col, int row, int mask, int dir, boolean skipLookahead) {
        // Narrows an exit mask at tile (col, row) for an actor moving in dir. A tray piece
        // anchored at this tile's 4 by 4 block, with status 0 and a kind holding all of type's
        // bits, steers by its mode. Otherwise, unless skipLookahead is set, the mask shrinks to
        // straight ahead when the next tile continues that way. Bits are only ever removed, and a
        // nonzero mask never becomes empty.
        int originalMask = mask;
        // Pieces are looked up per block, 8 blocks to a row; the offset check lets only the block
        // matching the piece's offsetX and offsetY steer.
        BoardPiece token = Puzzle.pieceGrid[(row >> 2) * 8 + (col >> 2)];
        if (token != null && token.status == 0 && (((TrayPiece)token).kind & type) == type && token.offsetX == col >> 2 && token.offsetY == row >> 2) {
            switch(token.mode) {
                // Mode 0 pulls to the right: exit 2 alone if it is open, else the diagonals 1 and
                // 3, else it drops 5 and then 7 while another exit remains. It is ignored when
                // heading left. Example: exits 1, 3 and 5 (mask 42) become 1 and 3 (mask 10).
                case 0:
                    if (dir == 6) {
                        break;
                    }

                    if ((mask & 4) != 0) {
                        mask = 4;
                    } else if ((mask & 10) != 0) {
                        mask &= 10;
                    } else {
                        if ((mask & -33) != 0) {
                            mask &= -33;
                        }

                        if ((mask & -129) != 0) {
                            mask &= -129;
                        }
                    }
                    break;
                // Mode 1 is the same rule turned a quarter clockwise: it prefers down (4), then 3
                // and 5, then drops 7 and 1, and is ignored when heading up.
                case 1:
                    if (dir == 0) {
                        break;
                    }

                    if ((mask & 16) != 0) {
                        mask = 16;
                    } else if ((mask & 40) != 0) {
                        mask &= 40;
                    } else {
                        if ((mask & -129) != 0) {
                            mask &= -129;
                        }

                        if ((mask & -3) != 0) {
                            mask &= -3;
                        }
                    }
                    break;
                // Mode 2 prefers left (6), then 5 and 7, then drops 3 and 1, and is ignored when
                // heading right.
                case 2:
                    if (dir == 2) {
                        break;
                    }

                    if ((mask & 64) != 0) {
                        mask = 64;
                    } else if ((mask & 160) != 0) {
                        mask &= 160;
                    } else {
                        if ((mask & -9) != 0) {
                            mask &= -9;
                        }

                        if ((mask & -3) != 0) {
                            mask &= -3;
                        }
                    }
                    break;
                // Mode 3 prefers up (0), then 1 and 7, then drops 5 and 3, and is ignored when
                // heading down.
                case 3:
                    if (dir == 4) {
                        break;
                    }

                    if ((mask & 1) != 0) {
                        mask = 1;
                    } else if ((mask & 130) != 0) {
                        mask &= 130;
                    } else {
                        if ((mask & -33) != 0) {
                            mask &= -33;
                        }

                        if ((mask & -9) != 0) {
                            mask &= -9;
                        }
                    }
            }
        }

        if (skipLookahead) {
            return mask;
        } else {
            // The lookahead runs only when steering changed nothing, including when no piece
            // applies, and only if the current heading is itself an exit.
            if (originalMask == mask) {
                int bit = 1 << dir;
                if ((originalMask & bit) != 0) {
                    // Steps (col, row) one tile along dir, using the same offsets as the movement
                    // in update.
                    switch(bit) {
                        case 1:
                            --row;
                            break;
                        case 2:
                            --row;
                            ++col;
                            break;
                        case 4:
                            ++col;
                            break;
                        case 8:
                            ++row;
                            ++col;
                            break;
                        case 16:
                            ++row;
                            break;
                        case 32:
                            ++row;
                            --col;
                            break;
                        case 64:
                            --col;
                            break;
                        case 128:
                            --col;
                            --row;
                    }

                    // Keep going straight when the next tile continues in the same direction.
                    if (col >= 0 && row >= 0 && col < 32 && row < 36 && (Puzzle.exitGrid[row * 32 + col] & bit) != 0) {
                        // Example: heading 2 from (5, 5) with exits 2 and 3 checks (6, 5); if its
                        // exits hold bit 4, the mask becomes 4 and the diagonal is dropped. A tile
                        // off the grid leaves the mask unchanged.
                        mask = bit;
                    }
                }
            }

            return mask;
        }
    }

    /**
     * Switch cells 7..10 with exactly two candidates toggle one bit of switchBits each (1, 2, 4,
     * 8), so successive actors take alternate exits. Which pair counts depends on
     * Puzzle.isFlipped(). For example, choices 2 and 3 give pairMask 4 | 8 = 12. Every other case
     * picks at random, so count must be at least 1.
     */
    public int pickTurn(int col, int row, int[] choices, int count, int dir) {
        int blockX = col >> 2;
        int blockY = row >> 2;
        // The same blockY * 8 + blockX index selects switchBits, whose bit for this switch records
        // which exit comes next.
        byte cell = Puzzle.boardCells[blockY * 8 + blockX];
        // Switch cells alternate between their two exits on each pass.
        if (cell >= 7 && cell <= 10 && count == 2) {
            boolean notFlipped = !Puzzle.isFlipped();
            int pairMask = 1 << choices[0] | 1 << choices[1];
            int turn;
            // Cell 7 trace, not flipped: the pair is 2 and 3. With bit 1 clear it returns 3 and
            // sets the bit, so the next actor gets 2 and clears it again. Flipped, the pair is 5
            // and 6, starting with 5.
            if (cell == 7) {
                if (notFlipped) {
                    if (pairMask == 12) {
                        turn = 3;
                        if ((Puzzle.switchBits[blockY * 8 + blockX] & 1) != 0) {
                            turn = 2;
                        }

                        Puzzle.switchBits[blockY * 8 + blockX] ^= 1;
                        return turn;
                    }
                } else if (pairMask == 96) {
                    turn = 5;
                    if ((Puzzle.switchBits[blockY * 8 + blockX] & 1) != 0) {
                        turn = 6;
                    }

                    Puzzle.switchBits[blockY * 8 + blockX] ^= 1;
                    return turn;
                }
            } else if (cell == 8) {
                if (notFlipped) {
                    if (pairMask == 3) {
                        turn = 1;
                        if ((Puzzle.switchBits[blockY * 8 + blockX] & 2) != 0) {
                            turn = 0;
                        }

                        Puzzle.switchBits[blockY * 8 + blockX] ^= 2;
                        return turn;
                    }
                } else if (pairMask == 129) {
                    turn = 7;
                    if ((Puzzle.switchBits[blockY * 8 + blockX] & 2) != 0) {
                        turn = 0;
                    }

                    Puzzle.switchBits[blockY * 8 + blockX] ^= 2;
                    return turn;
                }
            } else if (cell == 9) {
                if (notFlipped) {
                    if (pairMask == 192) {
                        turn = 6;
                        if ((Puzzle.switchBits[blockY * 8 + blockX] & 4) != 0) {
                            turn = 7;
                        }

                        Puzzle.switchBits[blockY * 8 + blockX] ^= 4;
                        return turn;
                    }
                } else if (pairMask == 6) {
                    turn = 2;
                    if ((Puzzle.switchBits[blockY * 8 + blockX] & 4) != 0) {
                        turn = 1;
                    }

                    Puzzle.switchBits[blockY * 8 + blockX] ^= 4;
                    return turn;
                }
            } else if (cell == 10) {
                if (notFlipped) {
                    if (pairMask == 48) {
                        turn = 4;
                        if ((Puzzle.switchBits[blockY * 8 + blockX] & 8) != 0) {
                            turn = 5;
                        }

                        Puzzle.switchBits[blockY * 8 + blockX] ^= 8;
                        return turn;
                    }
                } else if (pairMask == 24) {
                    turn = 4;
                    if ((Puzzle.switchBits[blockY * 8 + blockX] & 8) != 0) {
                        turn = 3;
                    }

                    Puzzle.switchBits[blockY * 8 + blockX] ^= 8;
                    return turn;
                }
            }
        }

        // A switch whose two choices are not its listed pair also ends up here. With count 3, a
        // nextFloat of 0.7 gives index 2.
        return choices[(int)(Application.nextFloat() * (float)count)];
    }

    /**
     * Claims index and keeps the cell held before it as previousIndex, freeing the one before
     * that, so an actor holds at most two cells. Occupying 5, 6 and then 7 leaves carGrid 6 and 7
     * set and 5 cleared. A negative index changes nothing, and callers check carGrid first, since
     * occupy does not.
     */
    public void occupy(int index) {
        if (index >= 0) {
            if (previousIndex >= 0) {
                Puzzle.carGrid[previousIndex] = null;
            }

            previousIndex = occupiedIndex;
            occupiedIndex = index;
            Puzzle.carGrid[occupiedIndex] = this;
        }

    }

    /**
     * Frees only the newest cell; both indices keep their values.
     */
    public void vacate() {
        if (occupiedIndex >= 0) {
            Puzzle.carGrid[occupiedIndex] = null;
        }

    }

    /**
     * Frees both held cells but leaves the indices; callers set them to -1 afterwards.
     */
    public void vacateAll() {
        if (occupiedIndex >= 0) {
            Puzzle.carGrid[occupiedIndex] = null;
        }

        if (previousIndex >= 0) {
            Puzzle.carGrid[previousIndex] = null;
        }

    }

    /**
     * Runs one tick. It returns false only when the actor has just gone back to the pool; an
     * inactive actor returns true untouched. A blocked actor first retries its tile and, once it
     * is free, moves in the same tick. The code after the unblocked branch runs only while the
     * actor is still blocked.
     */
    public boolean update() {
        if (!active) {
            return true;
        } else {
            int col;
            int row;
            // Another actor still holds the tile ahead, so the wait is counted. A cell that is
            // empty or marked by this actor ends the block and is claimed.
            if (blocked) {
                if (Puzzle.carGrid[tileIndex] != null && Puzzle.carGrid[tileIndex] != this) {
                    ++stuck;
                } else {
                    blocked = false;
                    this.occupy(tileIndex);
                }
            }

            if (!blocked) {
                // Tile of the position before this step; the target check below uses it.
                col = posX - 8 >> 4;
                row = posY - 8 >> 4;
                switch(heading) {
                    // Two pixels per axis per tick, so a straight move crosses a 16-pixel tile in
                    // 8 ticks.
                    case 0:
                        posY -= 2;
                        if (posY < -16) {
                            active = false;
                        }
                        break;
                    case 1:
                        posX += 2;
                        posY -= 2;
                        if (posX >= 512 || posY < -16) {
                            active = false;
                        }
                        break;
                    case 2:
                        posX += 2;
                        if (posX >= 512) {
                            active = false;
                        }
                        break;
                    case 3:
                        posX += 2;
                        posY += 2;
                        if (posX >= 512 || posY >= 576) {
                            active = false;
                        }
                        break;
                    case 4:
                        posY += 2;
                        if (posY >= 576) {
                            active = false;
                        }
                        break;
                    case 5:
                        posX -= 2;
                        posY += 2;
                        if (posX < -16 || posY >= 576) {
                            active = false;
                        }
                        break;
                    case 6:
                        posX -= 2;
                        if (posX < -16) {
                            active = false;
                        }
                        break;
                    case 7:
                        posX -= 2;
                        posY -= 2;
                        if (posX < -16 || posY < -16) {
                            active = false;
                        }
                }

                // Targets are checked only while that tile lies on the grid.
                if (active && col >= 0 && row >= 0 && col < 32 && row < 36) {
                    BoardPiece token = Puzzle.pieceGrid[(row >> 2) * 8 + (col >> 2)];
                    // Status 1 tokens are treated as Unit targets. The actor is consumed only on
                    // reaching the target's label pixel exactly.
                    if (token != null && token.status == 1) {
                        Unit target = (Unit)token;
                        if (posX == target.labelX && posY == target.labelY) {
                            active = false;
                            // wanted is the secondIndex-th nibble of packedSecondCharges, counted
                            // from the low end; with 0x321 and secondIndex 1 it is 2. A zero
                            // nibble or a zero count makes any arrival wrong.
                            int wanted = 15 & target.packedSecondCharges >> 4 * target.secondIndex;
                            if (target.secondCount > 0 && wanted != 0 && wanted == type) {
                                int n;
                                // A count of 255 is never decremented, so such a target never
                                // advances. Otherwise every unit sharing packed charges and flags
                                // counts down together.
                                if (target.secondCount != 255) {
                                    for (n = 0; n < Puzzle.activeUnitCount; ++n) {
                                        Unit unit = Puzzle.activeUnits[n];
                                        if (unit.packedSecondCharges == target.packedSecondCharges && unit.flags == target.flags) {
                                            --unit.secondCount;
                                        }
                                    }
                                }

                                // Reached when the current nibble's charges run out. Only the
                                // target's secondIndex moves on; matching units keep their own.
                                if (target.secondCount == 0) {
                                    ++target.secondIndex;
                                    // flags acts as the number of nibbles. After the last one
                                    // every matching unit gets an effect; otherwise the count
                                    // reloads for the next nibble.
                                    if (target.secondIndex >= target.flags) {
                                        for (n = 0; n < Puzzle.activeUnitCount; ++n) {
                                            Unit unit = Puzzle.activeUnits[n];
                                            if (unit.packedSecondCharges == target.packedSecondCharges && unit.flags == target.flags) {
                                                // Label pixels are scaled by 50/64 across and 38/64
                                                // down into screen space, so a label at (128, 64)
                                                // lands at (100, 38) before the board offset is
                                                // added.
                                                int unitX = (int)((float)(unit.labelX * 50) / 64.0F);
                                                int unitY = (int)((float)(unit.labelY * 38) / 64.0F);
                                                Renderer.particles.emitBurst(unitX - 8 + Puzzle.offset.x, unitY - 8 + Puzzle.offset.y, 16, 12, 7, 7);
                                                Renderer.particles.emitBurst(unitX - 8 + Puzzle.offset.x, unitY - 8 + Puzzle.offset.y, 12, 6, 7, 7);
                                            }
                                        }
                                    } else {
                                        // Reloads the count for the new nibble, for the target
                                        // only.
                                        target.secondCount = target.initialSecondCount;
                                    }
                                }

                                // Counted even when phase is 0; the phase check gates only effects
                                // and sound.
                                ++Puzzle.deliveredCount;
                                if (GameScreen.phase != 0) {
                                    int screenX = (int)((float)(posX * 50) / 64.0F);
                                    int screenY = (int)((float)(posY * 38) / 64.0F);
                                    Renderer.particles.emitParticle(screenX - 16 + Puzzle.offset.x, screenY - 16 + Puzzle.offset.y, 32, 4, type);
                                    SoundBank.playSound(SoundBank.carGoodSound);
                                }
                            } else {
                                // A wrong type, a used-up count or a zero nibble all land here;
                                // the actor is consumed either way.
                                ++Puzzle.wrongCount;
                                if (GameScreen.phase != 0) {
                                    int screenX = (int)((float)(posX * 50) / 64.0F);
                                    int screenY = (int)((float)(posY * 38) / 64.0F);
                                    Renderer.particles.emitParticle(screenX - 25 + Puzzle.offset.x, screenY - 19 + Puzzle.offset.y, 64, 8, type);
                                    SoundBank.playSound(SoundBank.carBadSound);
                                }
                            }
                        }
                    }
                }

                // Release comes last, after the cells are freed and the indices cleared; the false
                // return tells the caller this actor is now on the free list.
                if (!active) {
                    this.vacateAll();
                    previousIndex = -1;
                    occupiedIndex = -1;
                    tileIndex = -1;
                    release(this);
                    return false;
                }

                if (blocked) {
                    return true;
                }

                // At the centre of a tile: choose the next heading.
                if ((posX & 15) == 8 && (posY & 15) == 8) {
                    // prevHeading keeps the heading the actor arrived with.
                    prevHeading = heading;
                    col = posX - 8 >> 4;
                    row = posY - 8 >> 4;
                    // With tileX at -1 the turn choice is skipped and the old heading is kept.
                    if (col >= 0 && row >= 0 && col < 32 && row < 36 && tileX >= 0) {
                        int nextX = tileX;
                        int nextY = tileY;
                        if (nextX >= 0 && nextY >= 0 && nextX < 32 && nextY < 36) {
                            // Exits of the tile named by tileX and tileY, one bit per direction.
                            int exits = Puzzle.exitGrid[nextY * 32 + nextX] & 255;
                            int remaining = exits;

                            // Drop exits that are not straight ahead or a 45 degree turn.
                            for (int dir = 0; remaining != 0; ++dir) {
                                if ((remaining & 1) != 0 && dir != heading && dir != (heading - 1 & 7) && dir != (heading + 1 & 7)) {
                                    exits &= ~(1 << dir);
                                }

                                remaining >>= 1;
                            }

                            // Example: heading 2 keeps exits 1, 2 and 3; exits 4 and 6 were
                            // cleared above, before pieces and the lookahead narrow the rest.
                            exits = this.filterDirections(nextX, nextY, exits, heading, false);
                            int dir = 0;
                            int count = 0;
                            int[] choices = new int[8];

                            // Collects the surviving exits in ascending order; the heading test
                            // repeats the one above, since filterDirections only removes bits.
                            while (exits != 0) {
                                if ((exits & 1) != 0 && (dir == heading || dir == (heading - 1 & 7) || dir == (heading + 1 & 7))) {
                                    choices[count++] = dir;
                                }

                                exits >>= 1;
                                ++dir;
                            }

                            if (count > 0) {
                                // pickTurn either alternates a switch or picks at random; tileX
                                // and tileY then step to the tile whose centre comes next.
                                heading = this.pickTurn(nextX, nextY, choices, count, heading);
                                switch(heading) {
                                    case 0:
                                        --tileY;
                                        break;
                                    case 1:
                                        ++tileX;
                                        --tileY;
                                        break;
                                    case 2:
                                        ++tileX;
                                        break;
                                    case 3:
                                        ++tileX;
                                        ++tileY;
                                        break;
                                    case 4:
                                        ++tileY;
                                        break;
                                    case 5:
                                        --tileX;
                                        ++tileY;
                                        break;
                                    case 6:
                                        --tileX;
                                        break;
                                    case 7:
                                        --tileX;
                                        --tileY;
                                }
                            } else {
                                // Heading -2 matches no movement case, so the actor stands at this
                                // centre.
                                heading = -2;
                            }
                        }

                        // Leaving the grid drops the track, so later centres skip the turn choice.
                        if (tileX < 0 || tileY < 0 || tileX >= 32 || tileY >= 36) {
                            tileX = -1;
                        }
                    }

                    // The tile ahead along the new heading must be claimed before the actor moves
                    // on; with heading -2 it stays the current tile.
                    int aheadX = posX - 8 >> 4;
                    int aheadY = posY - 8 >> 4;
                    switch(heading) {
                        case 0:
                            --aheadY;
                            break;
                        case 1:
                            ++aheadX;
                            --aheadY;
                            break;
                        case 2:
                            ++aheadX;
                            break;
                        case 3:
                            ++aheadX;
                            ++aheadY;
                            break;
                        case 4:
                            ++aheadY;
                            break;
                        case 5:
                            --aheadX;
                            ++aheadY;
                            break;
                        case 6:
                            --aheadX;
                            break;
                        case 7:
                            --aheadX;
                            --aheadY;
                    }

                    // When the tile ahead is past the grid edge, its cells are freed, the indices
                    // are dropped and the actor runs on until it passes the board limits.
                    if (aheadX < 0 || aheadY < 0 || aheadX >= 32 || aheadY >= 36) {
                        this.vacateAll();
                        previousIndex = -1;
                        occupiedIndex = -1;
                        tileIndex = -1;
                        return true;
                    }

                    // The check also counts this actor's own mark, so a tile it already holds
                    // blocks it too; the blocked retry above then claims it on the next tick.
                    tileIndex = aheadY * 32 + aheadX;
                    if (!blocked) {
                        if (Puzzle.carGrid[tileIndex] != null) {
                            blocked = true;
                            stuck = 1;
                        } else {
                            this.occupy(tileIndex);
                        }
                    }
                }

                return true;
            }

            // Blocked for a long time: try another way out, allowing sharper turns the longer it waits.
            if (stuck > 500 && occupiedIndex >= 0) {
                // Reached only while blocked. The current cell is freed so setHeading or other
                // actors can use it, and its index is saved to be restored afterwards.
                int savedIndex = occupiedIndex;
                this.vacate();
                int hereX = posX - 8 >> 4;
                int hereY = posY - 8 >> 4;
                int exits = Puzzle.exitGrid[hereY * 32 + hereX] & 255;
                int remaining = exits;

                // Up to 1000 ticks, only exits within 45 degrees of prevHeading survive; beyond
                // that, 90 degree turns survive too.
                for (int dir = 0; remaining != 0; ++dir) {
                    if ((remaining & 1) != 0 && dir != prevHeading && dir != (prevHeading - 1 & 7) && dir != (prevHeading + 1 & 7)) {
                        if (stuck > 1000) {
                            if (dir != (prevHeading - 2 & 7) && dir != (prevHeading + 2 & 7)) {
                                exits &= ~(1 << dir);
                            }
                        } else {
                            exits &= ~(1 << dir);
                        }
                    }

                    remaining >>= 1;
                }

                // stuck is over 500 here, so the straight-ahead lookahead is always skipped and
                // only pieces steer.
                exits = this.filterDirections(hereX, hereY, exits, prevHeading, stuck > 100);
                int dir = 0;
                int count = 0;
                int[] choices = new int[8];

                boolean allowed;
                for (; exits != 0; ++dir) {
                    if ((exits & 1) != 0) {
                        allowed = false;
                        if (dir == prevHeading || dir == (prevHeading - 1 & 7) || dir == (prevHeading + 1 & 7)) {
                            allowed = true;
                        }

                        // Always true in this branch, so any 90 degree exit that survived the mask
                        // is accepted.
                        if (stuck > 500 && (dir == (prevHeading - 2 & 7) || dir == (prevHeading + 2 & 7))) {
                            allowed = true;
                        }

                        if (allowed) {
                            choices[count++] = dir;
                        }
                    }

                    exits >>= 1;
                }

                // With no exit left, count is 0, the index is 0, and choices[0] is still 0 from
                // allocation, so the actor turns up.
                int chosen = choices[(int)(Application.nextFloat() * (float)count)];
                tileX = -1;
                blocked = false;
                // setHeading forgets both indices and claims the new tile if it is free; stuck
                // keeps its value, so an actor that is still blocked tries again on the next tick.
                this.setHeading(chosen);
                // Restoring savedIndex makes the occupy below record it as previousIndex when the
                // new tile was claimed, or claim it again when the actor is still blocked.
                occupiedIndex = savedIndex;
                if (blocked) {
                    this.occupy(occupiedIndex);
                } else {
                    this.occupy(tileIndex);
                }

                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Points the actor along dir from its current tile and tries to claim the neighbouring tile at
     * once; that tile must lie on the grid, because tileIndex indexes exitGrid unchecked. A free
     * tile with exits is claimed; otherwise the actor is blocked with stuck at least 1. Held cells
     * are forgotten, not freed, so any still marked in carGrid stay marked.
     */
    void setHeading(int dir) {
        prevHeading = dir;
        heading = dir;
        tileX = posX - 8 >> 4;
        tileY = posY - 8 >> 4;
        switch(heading) {
            case 0:
                --tileY;
                break;
            case 1:
                ++tileX;
                --tileY;
                break;
            case 2:
                ++tileX;
                break;
            case 3:
                ++tileX;
                ++tileY;
                break;
            case 4:
                ++tileY;
                break;
            case 5:
                --tileX;
                ++tileY;
                break;
            case 6:
                --tileX;
                break;
            case 7:
                --tileX;
                --tileY;
        }

        int nextX = tileX;
        int nextY = tileY;
        occupiedIndex = -1;
        previousIndex = -1;
        tileIndex = nextY * 32 + nextX;
        if (Puzzle.exitGrid[tileIndex] != 0 && Puzzle.carGrid[tileIndex] == null) {
            blocked = false;
            this.occupy(tileIndex);
        } else {
            blocked = true;
            if (stuck == 0) {
                stuck = 1;
            }
        }

        // A tile with no exits is recorded as occupiedIndex without being marked in carGrid.
        if (Puzzle.exitGrid[tileIndex] == 0) {
            blocked = true;
            occupiedIndex = tileIndex;
        }

    }
}

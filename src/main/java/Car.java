/**
 * Holds one level object's fixed-point position, velocity, animation state and boxes, and runs its
 * behaviour one tick at a time. Positions, speeds and accelerations carry 8 fractional bits, so
 * `>> 8` gives the whole units that are compared with tile sizes and box offsets from the Sprite.
 * tick first moves some kinds through the tile map with moveStep, then applies acceleration and
 * calls the handler for the object's kind. Each handler is a state machine that changes state
 * through setState, which reloads the frame, hit box and per-state speeds. Objects reach each
 * other through the shared Level.levelObjects table for MainCanvas.mapIndex, with the player at
 * playerIndex and fixed slots for spawned objects. render draws the object and, only while
 * MainCanvas.appState is 7, advances its animation.
 */
public class Car {
    /**
     * Tile types found by the last probes on each side. moveStep sets all four to -1 before
     * probing; 3 means a solid tile, and the horizontal probes report 4 for a solid tile with
     * another solid tile directly above it.
     */
    public byte downTile;
    public byte leftTile;
    public byte rightTile;
    public byte upTile;
    /**
     * When true, render draws the impact effect with streak. The spawn states set it through
     * isFrameInRange.
     */
    public boolean visible;
    /**
     * Added to posX only in collidesWithCar; starts at 0.
     */
    int offsetX = 0;
    public int persistent;
    /**
     * Speeds and accelerations use the same fixed point as positions. tick adds acceleration to
     * speed each tick, and moveStep moves by speed.
     */
    public int speedX;
    public int accelX;
    /**
     * Fixed-point x; posX >> 8 is the whole-unit coordinate used against tiles and boxes.
     */
    public int posX;
    public int speedY;
    public int accelY;
    public int posY;
    /**
     * Ticks spent on the current frame. The value -1, set by setHold(true), makes advanceFrame
     * stop.
     */
    public byte frameTicks;
    /**
     * Values returned by nextSequenceValue, indexed by sequenceIndex clamped to 0..3.
     */
    public final byte[] frameSequence = {12, 13, 9, 1};
    /**
     * flags[0] mirrors horizontally, flags[1] mirrors vertically, and flags[3] marks the object
     * active; tick does nothing while flags[3] is false. loadState and saveState pack the four
     * flags as bits 1, 2, 4 and 8.
     */
    public boolean[] flags = new boolean[4];
    /**
     * Left, top, right and bottom offsets from the whole-unit position. computeHitBox rebuilds
     * them from the current frame record, mirrored when flags[0] is set.
     */
    public int[] hitBox = new int[4];
    /**
     * Slot indexes into this map's levelObjects, copied from MainCanvas.tileGroups by loadState
     * and walked by triggerLinked.
     */
    public byte[] linkedCars = new byte[4];
    /**
     * Second box, built by computeScratchBox from bytes 4..7 of the frame's 8-byte box record.
     * overlapsWith tests the player's hit box against it.
     */
    public int[] scratchBox = new int[4];
    /**
     * Selects the handler tick calls and the Level.sprites entry that loadState assigns to
     * animation.
     */
    public int kind;
    /**
     * Clock readings used only by nextSequenceValue's counting loop.
     */
    public long timestamp;
    public long previousTimestamp;
    /**
     * -1 means unset: nextSequenceValue reads it as 0.
     */
    public int sequenceIndex;
    /**
     * Signed horizontal lead. setFacing negates it on every turn, and applyTurn, startAction and
     * spawnAt set it.
     */
    public int cameraLeadX = 44;
    /**
     * Row of the current animation. Changing it through setState also resets frame, data index,
     * hit box and speeds.
     */
    public int state = 1;
    /**
     * State that player state 8 moves to when its animation ends; updateMan fills it from
     * initialStateFor.
     */
    public int nextState;
    public int frame;
    /**
     * When set, advanceFrame holds the last frame instead of wrapping to 0. setState clears it and
     * setHold(false) sets it.
     */
    public boolean atEnd;
    /**
     * Set by advanceFrame once the frame passes the end of the row, and cleared by setState. The
     * state machines read it to leave one-shot states.
     */
    public boolean animationDone;
    /**
     * Consecutive ticks with walk bits in keyPrevBits. On the third, the handlers call
     * startAction.
     */
    public int idleCount;
    public int streak;
    /**
     * Frame part from Sprite.getFramePart. -1 means no frame: tick and advanceFrame return early
     * and the box builders produce empty boxes.
     */
    public int dataIndex;
    /**
     * Reset by setState and increased by updateRobot while in state 0. Past 90 the robot plays
     * state 12.
     */
    public int idleTicks;
    /**
     * Hits an enemy can still take in handleBlocking; loadState sets it to 4.
     */
    public int countdown;
    /**
     * Ticks during which handleEvent type 3 is ignored. tick lowers it by one while it is
     * positive.
     */
    public int cooldown;
    /**
     * Set on the player by handleEvent type 1.
     */
    public Car leader;
    public boolean paused = false;

    public Car() {
    }

    /**
     * checks whether the given box overlaps a fixed reference box
     */
    boolean overlapsBox(int otherX, int otherY, byte[] box, int acc) {
        // The reference box is a fixed set of offsets around this object's own position; hitBox
        // plays no part.
        byte[] other = {-14, -45, 14, 0};
        // The fixed-point difference is shifted down so it can be compared with the box bytes.
        int offX = (otherX - posX) >> 8;
        int offY = (otherY - posY) >> 8;
        // Separating-axis test with inclusive edges, so touching boxes overlap when acc is 0. acc
        // widens the reference box on every side; for example, offX 20 with box[0] -5 gives 15,
        // which passes against 14 only when acc is at least 1.
        if (offX + box[0] <= other[2] + acc && offY + box[1] <= other[3] + acc) {
            return offX + box[2] >= other[0] - acc && offY + box[3] >= other[1] - acc;
        } else {
            return false;
        }
    }

    /**
     * Sets facing directly, without the speed and hit-box mirroring that setFacing does. It also
     * nudges posX by lateral and sets cameraLeadX.
     */
    private void applyTurn(boolean left, int lateral, int angle) {
        this.flags[0] = left;
        this.posX += lateral;
        this.cameraLeadX = angle;
    }

    public boolean nearEnd(int stage) {
        // True once frame is within stage frames of the row's end. For a 10-frame row and stage 3,
        // frames 7 and later qualify.
        return this.frame >= this.animation.counts[this.state] - stage;
    }

    public boolean isAnimationDone() {
        return this.animationDone;
    }

    /**
     * Sprite for this object's kind, supplying frame counts, frame parts, box bytes and the
     * per-state speed table. reset clears it, so setState, tick and render need loadState to
     * assign it again first.
     */
    Sprite animation;

    boolean isNearPlayer() {
        // `<` binds tighter than `^`. With flags[0] set, the check passes only when this object is
        // left of the player; with flags[0] clear, only when it is level with the player or to the
        // right.
        if (this.posX < Level.levelObjects[MainCanvas.mapIndex][MainCanvas.playerIndex].posX ^ this.flags[0]) {
            return false;
        } else {
            // 37376 is 146 whole units. The object must also be within 2560 (10 units) vertically,
            // which isLevelWithPlayer checks.
            return Math.abs(this.posX - Level.levelObjects[MainCanvas.mapIndex][MainCanvas.playerIndex].posX) < 37376 && this.isLevelWithPlayer();
        }
    }

    boolean isLevelWithPlayer() {
        return Math.abs(this.posY - Level.levelObjects[MainCanvas.mapIndex][MainCanvas.playerIndex].posY) <= 2560;
    }

    boolean handleBlocking() {
        // The result is true when a touching object caused a hit state, and false when nothing
        // touches or a kind 2 object does not count.
        Car crossing = Level.findTouchingObject(this);
        if (crossing == null) {
            return false;
        } else {
            switch(crossing.kind) {
                // A kind 0 object costs one countdown, a qualifying kind 2 object costs one, and
                // any other kind empties countdown at once.
                case 0:
                    --this.countdown;
                    break;
                case 2:
                    // The negated XOR holds when the crossing object is right of this one and
                    // moving left, or left of it and not moving left, that is, heading toward this
                    // object. The crossing object's state 6 is then restarted.
                    if (crossing.state == 6 && !((crossing.posX > this.posX) ^ crossing.speedX < 0)) {
                        crossing.setState(6, 1);
                        --this.countdown;
                    } else {
                        return false;
                    }
                    break;
                default:
                    this.countdown = 0;
            }

            // The slot 2 object is spawned when the crossing object is on frame 10 or in state 5;
            // triggerSpawn itself skips this if that slot is already active.
            if (crossing.frame == 10 || crossing.state == 5) {
                this.triggerSpawn(2);
            }

            // States above 5 form a second set, 6..11, that mirrors 0..5. The hit states are
            // therefore 3 or 5 in the first set and 9 or 11 in the second; for example, state 7
            // whose countdown drops to 0 goes to 11.
            int base = 0;
            if (this.state > 5) {
                base = 6;
            }

            if (this.countdown <= 0) {
                this.setState(5 + base, 1);
            } else {
                this.setState(3 + base, 1);
            }

            return true;
        }
    }

    /**
     * checks intersection with int array bounding box
     */
    boolean overlapsBoxInts(int otherX, int otherY, int[] other, int acc) {
        // A box whose left and right offsets are equal counts as empty, so a frame without a box,
        // which the box builders leave zeroed, never overlaps.
        if (other[0] == other[2]) {
            return false;
        } else {
            // Here this object's hit box is the reference box, and the passed box is placed at
            // (otherX, otherY).
            int[] box = this.getHitBox();
            int offX = (otherX - this.posX) >> 8;
            int offY = (otherY - this.posY) >> 8;
            // Inclusive on both axes, with acc widening the reference box on every side.
            if (offX + other[0] <= box[2] + acc && offY + other[1] <= box[3] + acc) {
                return offX + other[2] >= box[0] - acc && offY + other[3] >= box[1] - acc;
            } else {
                return false;
            }
        }
    }

    /**
     * Tests this object's hit box against other's scratch box. updateEnemy and updateBarrier use
     * it for damage checks.
     */
    boolean overlapsWith(Car other) {
        int[] box = other.computeScratchBox();
        return this.overlapsBoxInts(other.posX, other.posY, box, 0);
    }

    /**
     * The same test, but against other's main hit box.
     */
    boolean collidesWith(Car other) {
        return this.overlapsBoxInts(other.posX, other.posY, other.getHitBox(), 0);
    }

    /**
     * resolves horizontal tile collision, returns true if blocked
     */
    public boolean checkHorizontalTiles(int dir, boolean sense) {
        byte tileT = 0;
        // hit starts as sense, so a sensing probe records its tile type in leftTile or rightTile
        // even when nothing solid is found.
        boolean hit = sense;
        // The probe column is the left or right hit-box edge, and sense moves it one unit further
        // out. dir 0 probes the centre x.
        int checkX = this.posX >> 8;
        if (dir == -1) {
            checkX += this.hitBox[0];
            if (sense) {
                --checkX;
            }
        } else if (dir == 1) {
            checkX += this.hitBox[2];
            if (sense) {
                ++checkX;
            }
        }

        // Negative x maps to column -1 because integer division rounds toward zero and would
        // otherwise fold small negative x into column 0.
        int tileCol = checkX < 0 ? -1 : checkX / MainCanvas.tileWidth;
        // Rows run from one unit below the box top down to the box bottom. For example, with
        // tileHeight 16, y 100 and box top -30 and bottom 0, rows 4 to 6 are scanned.
        int rowLo = ((this.posY >> 8) + this.hitBox[1] + 1) / MainCanvas.tileHeight;
        int rowHi = ((this.posY >> 8) + this.hitBox[3]) / MainCanvas.tileHeight;

        // The scan goes from the bottom row upward and stops at the first solid tile.
        for(int row = rowHi; row >= rowLo; --row) {
            tileT = MainCanvas.solidTileAt(tileCol, row);
            if (tileT == 3) {
                if (row != rowLo && MainCanvas.solidTileAt(tileCol, row - 1) == 3) {
                    tileT = 4;
                }

                // Pushes the object out of the tile. Moving left, or dir 0 with flags[0] set, puts
                // the left edge at the tile's right side; otherwise the right edge goes one unit
                // left of the tile. For example, with tileWidth 16, column 5 and left offset -8,
                // posX becomes 104 << 8, because `<<` binds after the arithmetic.
                if (dir == -1 || dir == 0 && this.flags[0]) {
                    this.posX = (tileCol + 1) * MainCanvas.tileWidth - this.hitBox[0] << 8;
                } else {
                    this.posX = tileCol * MainCanvas.tileWidth - 1 - this.hitBox[2] << 8;
                }

                hit = true;
                break;
            }
        }

        // Only dir -1 and dir 1 record a type; dir 0 can snap the object but stores nothing.
        if (hit) {
            if (dir == -1) {
                this.leftTile = tileT;
            } else if (dir == 1) {
                this.rightTile = tileT;
            }
        }

        // When nothing solid was found, tileT holds the type of the last row scanned (rowLo).
        return tileT == 3 || tileT == 4;
    }

    public boolean hasWallAhead(int dir, boolean sense) {
        // Uses the same column scan as checkHorizontalTiles, but from a fixed probe 12 units from
        // centre over a band from 65 units above posY down to 5 above it. It neither moves the
        // object nor records tile types.
        int reachDn = 66;
        int probeBack = 12;
        byte tileT = 0;
        int checkX = this.posX >> 8;
        if (dir == -1) {
            checkX += -probeBack;
            if (sense) {
                --checkX;
            }
        } else if (dir == 1) {
            checkX += probeBack;
            if (sense) {
                ++checkX;
            }
        }

        int tileCol = checkX < 0 ? -1 : checkX / MainCanvas.tileWidth;
        int rowLo = ((this.posY >> 8) - reachDn + 1) / MainCanvas.tileHeight;
        int rowHi = ((this.posY >> 8) - 5) / MainCanvas.tileHeight;

        for(int row = rowHi; row >= rowLo; --row) {
            tileT = MainCanvas.solidTileAt(tileCol, row);
            if (tileT == 3) {
                if (row != rowLo && MainCanvas.solidTileAt(tileCol, row - 1) == 3) {
                    tileT = 4;
                }
                break;
            }
        }

        return tileT == 3 || tileT == 4;
    }

    /**
     * resolves vertical tile collision, returns true if blocked
     */
    public boolean checkVerticalTiles(int dir, boolean sense) {
        byte tileT = 0;
        boolean hit = sense;
        // Columns covered by the hit box's horizontal span, scanned from left to right.
        int colLo = ((this.posX >> 8) + this.hitBox[0]) / MainCanvas.tileWidth;
        int colHi = ((this.posX >> 8) + this.hitBox[2]) / MainCanvas.tileWidth;
        int checkY;
        // dir -1 probes the top edge, and every other dir probes the bottom edge.
        if (dir == -1) {
            checkY = (this.posY >> 8) + this.hitBox[1];
            if (sense) {
                --checkY;
            }
        } else {
            checkY = (this.posY >> 8) + this.hitBox[3];
            if (sense) {
                ++checkY;
            }
        }

        int row = checkY / MainCanvas.tileHeight;

        for(int col = colLo; col <= colHi; ++col) {
            // Uses tileTypeAt rather than solidTileAt and stops at the first column of type 3.
            tileT = MainCanvas.tileTypeAt(col, row);
            if (tileT == 3) {
                // Puts the top edge at the tile's bottom, or the bottom edge one unit above the
                // tile. For example, with tileHeight 16, row 10 and bottom offset 0 while moving
                // down, posY becomes 159 << 8.
                if (dir == -1) {
                    this.posY = (row + 1) * MainCanvas.tileHeight - this.hitBox[1] << 8;
                } else {
                    this.posY = row * MainCanvas.tileHeight - 1 - this.hitBox[3] << 8;
                }

                hit = true;
                break;
            }
        }

        // downTile 3 is what the state machines read as standing on ground.
        if (hit) {
            if (dir == -1) {
                this.upTile = tileT;
            } else {
                this.downTile = tileT;
            }
        }

        return tileT == 3;
    }

    void pushOtherCar() {
        // Keeps the player out of this object's horizontal span, acting only when the player is
        // within this object's box height vertically.
        int srcLevel = MainCanvas.mapIndex;
        Car other = Level.levelObjects[srcLevel][MainCanvas.playerIndex];
        int offY = Math.abs(this.posY - other.posY);
        // Because of operator precedence the limit is (bottom - top) << 8, in fixed point like the
        // distance.
        if (offY > this.hitBox[3] - this.hitBox[1] << 8) {
            return;
        }

        int threshold;
        if (this.posX > other.posX) {
            // threshold is the player x at which the player's right edge meets this object's left
            // edge; the player must stay at or left of it.
            threshold = this.posX + (this.hitBox[0] - other.getHitBox()[2] << 8);
            if (other.posX <= threshold) {
                return;
            }

            // A deep overlap is undone over several calls. The player moves back 2048 (8 units)
            // plus its own speedX, so with a 3000 overlap and speedX 512 the player moves back
            // 2560. A shallow overlap snaps straight to the threshold.
            if (other.posX - threshold > 2048) {
                other.posX -= 2048 + other.speedX;
            } else {
                other.posX = threshold;
            }
        } else {
            // Mirror case: the player's left edge must stay at or right of this object's right
            // edge.
            threshold = this.posX + (this.hitBox[2] - other.getHitBox()[0] << 8);
            if (other.posX >= threshold) {
                return;
            }

            if (threshold - other.posX > 2048) {
                other.posX += 2048 - other.speedX;
            } else {
                other.posX = threshold;
            }
        }

    }

    int[] computeScratchBox() {
        // Reads bytes 4..7 of the 8-byte record at dataIndex; computeHitBox uses bytes 0..3.
        byte[] data = this.animation.boxes;

        // Zeroed first, so a missing frame or box table yields an empty box that overlapsBoxInts
        // rejects.
        for(int i = 0; i < 4; ++i) {
            this.scratchBox[i] = 0;
        }

        if (this.dataIndex != -1 && data != null) {
            this.scratchBox[1] = data[8 * this.dataIndex + 4 + 1];
            this.scratchBox[3] = data[8 * this.dataIndex + 4 + 3];
            if (data[8 * this.dataIndex + 4 + 2] > 0) {
                data[8 * this.dataIndex + 4 + 2] &= 0xff;
            }

            if (data[8 * this.dataIndex + 4 + 0] > 0) {
                data[8 * this.dataIndex + 4 + 0] &= 0xff;
            }

            // When mirrored, left and right swap and change sign; for example, a record with left
            // -4 and right 10 becomes -10..4.
            if (this.flags[0]) {
                this.scratchBox[0] = -data[8 * this.dataIndex + 4 + 2];
                this.scratchBox[2] = -data[8 * this.dataIndex + 4 + 0];
            } else {
                this.scratchBox[0] = data[8 * this.dataIndex + 4 + 0];
                this.scratchBox[2] = data[8 * this.dataIndex + 4 + 2];
            }
        }

        return this.scratchBox;
    }

    public boolean tick(int cameraX, int cameraY) {
        // Returns false without any update when the object is inactive, has no frame, or is of
        // kind 2 and out of range of the player.
        if (!this.flags[3]) {
            return false;
        } else if (this.dataIndex == -1) {
            return false;
        } else if (this.kind == 2 && !this.isInRangeOf(this)) {
            return false;
        } else {
            if (this.cooldown > 0) {
                --this.cooldown;
            }

            // Kinds 0, 1, 2 and 9 move by their current speed before acceleration is added, so a
            // speed change shows up in the next tick.
            switch(this.kind) {
                case 0:
                case 1:
                case 2:
                case 9:
                    this.moveStep(false);
            }

            this.speedX += this.accelX;
            this.speedY += this.accelY;
            // Downward speed is capped at 4096 (16 units per tick). Upward speed and speedX are
            // not capped.
            if (this.speedY > 4096) {
                this.speedY = 4096;
            }

            switch(this.kind) {
                case 0:
                    this.updateMan();
                    break;
                case 1:
                    this.updateRobot();
                    break;
                case 2:
                    this.updateEnemy();
                    break;
                case 3:
                    this.endAction();
                    break;
                case 4:
                    this.updateNone();
                    break;
                case 5:
                    this.updateTiming();
                    break;
                case 6:
                    this.updateBarrier();
                    break;
                case 7:
                    this.triggerLinked();
                    break;
                case 8:
                    this.updateStart();
                    break;
                case 9:
                    this.updateShot();
            }

            return true;
        }
    }

    /**
     * Returns the field itself, so callers see it change on the next computeHitBox.
     */
    int[] getHitBox() {
        if (this.hitBox == null) {
            this.computeHitBox();
        }

        return this.hitBox;
    }

    int[] computeHitBox() {
        // Zeroed first, so state -1 or a missing box table leaves an empty hit box.
        for(int idx = 0; idx < 4; ++idx) {
            this.hitBox[idx] = 0;
        }

        byte[] data = this.animation.boxes;
        if (this.dataIndex != -1 && data != null) {
            this.hitBox[1] = data[8 * this.dataIndex + 1];
            this.hitBox[3] = data[8 * this.dataIndex + 3];
            // When mirrored, left and right swap and change sign; for example, a record with left
            // -6 and right 10 becomes -10..6.
            if (this.flags[0]) {
                this.hitBox[0] = (byte) (-data[8 * this.dataIndex + 2]);
                this.hitBox[2] = (byte) (-data[8 * this.dataIndex + 0]);
            } else {
                this.hitBox[0] = data[8 * this.dataIndex + 0];
                this.hitBox[2] = data[8 * this.dataIndex + 2];
            }
        }

        return this.hitBox;
    }

    public int stateForMode(int s) {
        // Maps modes 0, 1 and anything else to player states 0, 5 and 12.
        if (s == 0) {
            return 0;
        } else {
            return s == 1 ? 5 : 12;
        }
    }

    public int initialStateFor(int kind) {
        // Start states for a newly committed mode: 1 for mode 0, which also resets sequenceIndex
        // to -1, 14 for mode 1, and 4 otherwise.
        if (kind == 0) {
            this.sequenceIndex = -1;
            return 1;
        } else {
            return kind == 1 ? 14 : 4;
        }
    }

    public int nextSequenceValue() {
        // While the fire bits are in keyState, sequenceIndex grows by one per pass until two
        // consecutive System.currentTimeMillis readings are equal, so the amount added depends on
        // the clock, with at least one step.
        if (this.hasFireInput()) {
            this.timestamp = System.currentTimeMillis();

            do {
                this.previousTimestamp = this.timestamp;
                ++this.sequenceIndex;
                this.timestamp = System.currentTimeMillis();
            } while(this.timestamp - this.previousTimestamp > 0L);
        }

        // -1 becomes 0 and any index past the end becomes 3; for example, index 7 returns
        // frameSequence[3]. updateMan state 0 passes the result to nearEnd.
        int max = this.frameSequence.length - 1;
        if (this.sequenceIndex == -1) {
            this.sequenceIndex = 0;
        } else if (this.sequenceIndex > max) {
            this.sequenceIndex = max;
        }

        return this.frameSequence[this.sequenceIndex];
    }

    void triggerSpawn(int type) {
        // Activates the slot 2 object of the current map, 32 units above this one (8192 >> 8), and
        // only when that slot is inactive. Type 1 waits until this object is within its last three
        // frames and uses state 0; type 2 acts at once with state 1.
        Car projectile = Level.levelObjects[MainCanvas.mapIndex][2];
        if (type == 1) {
            if (!projectile.flags[3] && this.frame >= this.animation.counts[this.state] - 3) {
                projectile.flags[3] = true;
                projectile.posX = this.posX;
                projectile.posY = this.posY - 8192;
                projectile.setState(0, 1);
            }
        } else if (type == 2 && !projectile.flags[3]) {
            projectile.flags[3] = true;
            projectile.posX = this.posX;
            projectile.posY = this.posY - 8192;
            projectile.setState(1, 1);
        }

    }

    public void reset() {
        // animation becomes null, so the object cannot be updated or drawn until loadState assigns
        // a Sprite. cameraLeadX, cameraLeadY, countdown, streak, leader and the four tile fields
        // keep their values.
        this.animation = null;
        this.posX = 0;
        this.posY = 0;
        this.speedX = 0;
        this.speedY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.idleCount = 0;

        for(int i = 0; i < 4; ++i) {
            this.flags[i] = false;
            this.hitBox[i] = 0;
            this.linkedCars[i] = 0;
            this.scratchBox[i] = 0;
        }

        this.dataIndex = 0;
        this.frameTicks = 0;
        this.state = 0;
        this.nextState = 0;
        this.frame = 0;
        this.kind = 0;
        this.visible = false;
        this.timestamp = 0L;
        this.previousTimestamp = 0L;
        this.sequenceIndex = -1;
        this.idleTicks = 0;
        this.atEnd = false;
        this.animationDone = false;
        this.cooldown = 0;
    }

    public void resetToKind(int kind) {
        this.reset();
        this.kind = kind;
    }

    public void loadState(byte[] buf, int offset) {
        // Record layout: kind, state, flag bits, link count, link start, then x and y as unsigned
        // 16-bit whole units shifted into fixed point.
        this.kind = buf[offset++];
        // The sprite must be chosen before the setState at the end, which reads frames and speeds
        // from it.
        this.animation = Level.sprites[this.kind];
        this.state = buf[offset++];
        byte flags = buf[offset++];
        this.flags[0] = (flags & 1) != 0;
        this.flags[1] = (flags & 2) != 0;
        this.flags[2] = (flags & 4) != 0;
        this.flags[3] = (flags & 8) != 0;
        // linkCount must be at most 4, the length of linkedCars, or arraycopy throws. With no
        // links, the previous entries stay.
        int linkCount = buf[offset++];
        int linkStart = buf[offset++];
        this.posX = MainCanvas.readUnsignedShort(buf, offset) << 8;
        offset += 2;
        this.posY = MainCanvas.readUnsignedShort(buf, offset) << 8;
        this.countdown = 4;
        if (linkCount > 0) {
            for(int i2 = 0; i2 < 4; ++i2) {
                this.linkedCars[i2] = 0;
            }

            System.arraycopy(MainCanvas.tileGroups[MainCanvas.mapIndex], linkStart, this.linkedCars, 0, linkCount);
        }

        // setState with mode 1 also loads the stored state's speeds and accelerations, mirrored by
        // the loaded flags.
        this.setState(this.state, 1);
    }

    public boolean isInRangeOf(Car other) {
        int srcLevel = MainCanvas.mapIndex;
        Car player = Level.levelObjects[srcLevel][MainCanvas.playerIndex];
        // Within range means at most 176 whole units from the player horizontally and 208
        // vertically.
        int offX = Math.abs(player.posX - other.posX) >> 8;
        int offY = Math.abs(player.posY - other.posY) >> 8;
        return offX >= 0 && offX <= 176 && offY >= 0 && offY <= 208;
    }

    /**
     * true reads keyState and false reads keyPrevBits, the reverse of hasWalkInput.
     */
    private boolean hasDownInput(boolean previous) {
        return ((previous ? MainCanvas.keyState : MainCanvas.keyPrevBits) & 0x900) != 0;
    }

    public void updateSimple() {
        // Three states: 0 idle, 2 a held action, and 4 a one-shot.
        switch(this.state) {
            case 0:
                // The third consecutive tick with walk bits in keyPrevBits starts state 2 through
                // startAction.
                if (this.hasWalkInput(true)) {
                    ++this.idleCount;
                    if (this.idleCount > 2) {
                        this.startAction(2, 0);
                        break;
                    }
                } else {
                    this.idleCount = 0;
                }

                // Current walk bits turn the object toward the pressed side and restart state 0,
                // which reloads its speed.
                if (this.hasWalkInput(false)) {
                    this.setFacing(this.hasLeftInput());
                    this.setState(0, 1);
                } else if (this.hasFireInput()) {
                    this.setState(4, 1);
                }
                break;
            case 2:
                if (!this.hasWalkInput(true)) {
                    this.setState(0, 1);
                }
                break;
            case 4:
                if (this.isAnimationDone()) {
                    this.setState(0, 1);
                }
        }

    }

    public boolean updateRobot() {
        // State machine for kind 1. Every branch ends at the idleTicks update at the bottom.
        switch(this.state) {
            case 0:
            case 12:
                // The up bits in keyPrevBits choose the vertical lead, -102 or -34.
                if (this.hasUpInput(false)) {
                    this.cameraLeadY = -102;
                } else {
                    this.cameraLeadY = -34;
                }

                if (this.state == 12 && this.isAnimationDone()) {
                    this.setState(0, 1);
                    break;
                }

                // More than 90 ticks in state 0 plays state 12, which returns to 0 when its
                // animation ends.
                if (this.idleTicks > 90 && this.state != 12) {
                    this.setState(12, 1);
                    break;
                }

                // A downTile other than 3 means no ground, so the robot falls in state 9.
                if (this.downTile != 3) {
                    this.setState(9, 1);
                    break;
                }

                if (this.hasWalkInput(true)) {
                    ++this.idleCount;
                    if (this.idleCount > 2) {
                        this.startAction(1, 0);
                        break;
                    }
                } else {
                    this.idleCount = 0;
                }

                // Priority order: walk restarts 0, then down enters 2 with a lead of ±66 by
                // facing, then switch goes to 6, then fire goes to 11.
                if (this.hasWalkInput(false)) {
                    this.setFacing(this.hasLeftInput());
                    this.setState(0, 1);
                } else if (this.hasDownInput(true)) {
                    this.cameraLeadX = this.flags[0] ? -66 : 66;
                    this.setState(2, 1);
                } else if (this.hasSwitchInput()) {
                    this.setState(6, 1);
                } else if (this.hasFireInput()) {
                    this.setState(11, 1);
                }
                break;
            case 1:
            case 4:
                // Walking states: losing ground means falling, and releasing walk returns state 1
                // to 0 and state 4 to 5.
                if (this.downTile != 3) {
                    this.setState(9, 1);
                    break;
                }

                if (!this.hasWalkInput(true)) {
                    int idle = 0;
                    if (this.state == 4) {
                        idle = 5;
                    }

                    this.setState(idle, 1);
                    break;
                }

                // In state 4, current walk bits set the sign of speedX without changing facing.
                if (this.hasWalkInput(false) && this.state == 4) {
                    this.setReverse(this.hasLeftInput());
                }
                break;
            case 2:
            case 3:
            case 7:
                // One-shot states: 2 ends in 5, while 3 and 7 end in 0. State 7 also tries
                // triggerSpawn(1) on every tick.
                int next = 0;
                if (this.state == 7) {
                    this.triggerSpawn(1);
                }

                if (this.state == 2) {
                    next = 5;
                }

                if (this.isAnimationDone()) {
                    this.setState(next, 1);
                }
                break;
            case 5:
                // Leaving state 5 upward needs up bits in keyState and no wall 12 units to either
                // side within the band that hasWallAhead scans.
                if (this.hasUpInput(true) && !this.hasWallAhead(-1, false) && !this.hasWallAhead(1, false)) {
                    this.cameraLeadX = 0;
                    this.setState(3, 1);
                    break;
                }

                if (this.hasWalkInput(false)) {
                    this.setState(4, 1);
                    this.setReverse(this.hasLeftInput());
                }
                break;
            case 6:
                // When the animation ends, control passes to slot 0 in state 10 at this position
                // with a lead of ±44, and this object deactivates. Until then the effect shows on
                // frames 6 to 8.
                if (this.isAnimationDone()) {
                    int angle = this.flags[0] ? -44 : 44;
                    this.spawnAt(Level.levelObjects[MainCanvas.mapIndex][0], 10, this.posX, this.posY, angle);
                } else {
                    this.visible = this.isFrameInRange(6, 8);
                }
                break;
            case 8:
            case 10:
                if (this.isAnimationDone()) {
                    this.setState(0, 1);
                }
                break;
            case 9:
                // Landing sets the vertical lead to 17 and plays state 10.
                if (this.downTile == 3) {
                    this.cameraLeadY = 17;
                    this.setState(10, 1);
                }
                break;
            case 11:
                if (this.isAnimationDone()) {
                    // Slot 3 is launched only when inactive, 32 units ahead and 40 up (8192 and
                    // 10240 >> 8), facing the same way as this object.
                    Car proj = Level.levelObjects[MainCanvas.mapIndex][3];
                    if (proj != null && !proj.flags[3]) {
                        proj.flags[3] = true;
                        proj.setFacing(this.flags[0]);
                        proj.posX = this.posX + (this.flags[0] ? -8192 : 8192);
                        proj.posY = this.posY - 10240;
                        proj.setState(0, 1);
                    }

                    this.setState(0, 1);
                }
                break;
            case 13:
                if (this.isAnimationDone()) {
                    this.setState(5, 1);
                }
        }

        // idleTicks counts only when the state after this tick's transitions is 0; a setState this
        // tick has already cleared it.
        if (this.state == 0) {
            ++this.idleTicks;
        }

        return true;
    }

    /**
     * Handles selection input, then advances the player state machine.
     */
    public void updateMan() {
        // Up and down change modeCursor, and fire commits it to activeMode.
        int selection = MainCanvas.modeCursor;
        int prevSelection = MainCanvas.activeMode;
        int input = MainCanvas.keyState;
        if (input != 0) {
            // Bit 8 steps forward and bit 2 steps back through three options with wrapping:
            // forward from 2 gives 0, back from 0 gives 2.
            int up = input & 2;
            int down = input & 8;
            if (up != 0 || down != 0) {
                if (down != 0) {
                    ++selection;
                    selection %= 3;
                    MainCanvas.modeCursor = selection;
                    MainCanvas.selectedOption = MainCanvas.modeCursor;
                } else {
                    --selection;
                    if (selection < 0) {
                        selection = 2;
                    }

                    MainCanvas.modeCursor = selection;
                    MainCanvas.selectedOption = MainCanvas.modeCursor;
                }
            } else if (this.hasFireInput() && this.state != 13 && this.state != 0 && this.state != 5 && this.state != 17) {
                // Repeating the committed selection gives stateForMode: 0, 5 or 12. A new selection
                // is committed to activeMode. From state 11 it passes through state 8 first, and
                // state 8 later continues to nextState.
                if (selection == prevSelection) {
                    this.state = this.stateForMode(selection);
                } else {
                    MainCanvas.activeMode = MainCanvas.modeCursor;
                    this.nextState = this.initialStateFor(MainCanvas.modeCursor);
                    if (this.state == 11) {
                        this.state = 8;
                    } else {
                        this.state = this.nextState;
                    }
                }

                // The chosen state restarts from frame 0 even when it is unchanged.
                this.setState(this.state, 1);
            }
        }

        switch(this.state) {
            case 0:
                // State 0 moves to 1 once frame reaches counts minus the sequence value; for
                // example, with 20 frames and a value of 12, that happens from frame 8.
                int seq = this.nextSequenceValue();
                if (this.nearEnd(seq)) {
                    this.setState(1, 1);
                    this.resetTimers();
                }
                break;
            case 1:
            case 14:
                // State 1 restarts itself on walk input, and state 14 goes to 7.
                int nextState = 1;
                if (this.state == 14) {
                    nextState = 7;
                }

                if (this.downTile != 3) {
                    this.setState(17, 1);
                    return;
                }

                // Only state 1 counts held walk ticks; the third starts state 2 with a lead of
                // ±44.
                if (this.hasWalkInput(true) && this.state == 1) {
                    ++this.idleCount;
                    if (this.idleCount > 2) {
                        this.startAction(2, 44);
                        return;
                    }
                } else {
                    this.idleCount = 0;
                }

                if (this.hasWalkInput(false)) {
                    this.setFacing(this.hasLeftInput());
                    this.setState(nextState, 1);
                } else {
                    // Without walk input, state 1 checks switch (to 15), then up bits in keyState
                    // (to 6); otherwise the down bits in keyPrevBits set the vertical lead to 34
                    // or -34.
                    if (this.state == 1) {
                        if (this.hasSwitchInput()) {
                            this.setState(15, 1);
                            return;
                        }

                        if (this.hasUpInput(true)) {
                            this.setState(6, 1);
                            return;
                        }

                        if (this.hasDownInput(false)) {
                            this.cameraLeadY = 34;
                        } else {
                            this.cameraLeadY = -34;
                        }
                    }

                    return;
                }
                break;
            case 2:
            case 7:
                // State 2 falls back to 16 and state 7 to 14 when walk leaves keyPrevBits, and
                // losing ground goes to 17. State 2 loops from its last frame to frame 1, so frame
                // 0 plays only on entry.
                int nextState2 = 16;
                if (this.state == 7) {
                    nextState2 = 14;
                }

                if (!this.hasWalkInput(true)) {
                    this.setState(nextState2, 1);
                } else if (this.downTile != 3) {
                    this.setState(17, 1);
                } else if (this.frame >= this.animation.counts[this.state] - 1 && this.state == 2) {
                    this.frame = 1;
                }
                break;
            case 3:
                if (this.isAnimationDone()) {
                    this.setState(1, 1);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
            case 12:
            case 16:
                // Per-tick effects: state 10 tries triggerSpawn(1), state 5 on frame 2 plays music
                // 2 and sets Level.shake to 8, and state 12 plays music 1 on every tick.
                if (this.state == 10) {
                    this.triggerSpawn(1);
                } else if (this.state == 5 && this.frame == 2) {
                    MainCanvas.playMusic(2);
                    Level.shake = 8;
                } else if (this.state == 12) {
                    MainCanvas.playMusic(1);
                }

                if (this.isAnimationDone()) {
                    // Follow-ups: 4 and 12 go to 11, 12 repeats while fire is held, 5 goes to 14,
                    // 6 to 13, 8 to nextState, and 10 and 16 go to 1.
                    int next = 1;
                    switch(this.state) {
                        case 4:
                        case 12:
                            next = 11;
                            if (this.state == 12 && this.hasFireInput()) {
                                next = 12;
                            }
                            break;
                        case 5:
                            next = 14;
                            break;
                        case 6:
                            next = 13;
                            break;
                        case 8:
                            next = this.nextState;
                    }

                    this.setState(next, 1);
                }
                break;
            case 13:
                // In the air, turning bits in keyPrevBits set facing directly and shift posX 2
                // units (512). Up bits in keyState negate accelY and set speedY to -1536;
                // otherwise accelY is made positive. Landing returns to state 1.
                if (this.downTile != 3) {
                    if ((MainCanvas.keyPrevBits & 0x1010) != 0) {
                        this.applyTurn(true, -512, -44);
                    } else if ((MainCanvas.keyPrevBits & 0x2040) != 0) {
                        this.applyTurn(false, 512, 44);
                    }

                    if (this.hasUpInput(true)) {
                        this.accelY = -this.accelY;
                        this.speedY = -1536;
                    } else {
                        this.accelY = Math.abs(this.accelY);
                    }
                } else {
                    this.setState(1, 1);
                }
                break;
            case 15:
                if (this.isAnimationDone()) {
                    // When the animation ends, control passes to slot 1 in state 7 at this
                    // position. Until then the effect shows on frames 3 to 5.
                    this.spawnAt(Level.levelObjects[MainCanvas.mapIndex][1], 7, this.posX, this.posY, 0);
                } else {
                    this.visible = this.isFrameInRange(3, 5);
                }
                break;
            case 17:
                if (this.downTile == 3) {
                    // Landing sets the vertical lead to 25 and plays state 18, which returns to 1.
                    this.cameraLeadY = 25;
                    this.setState(18, 1);
                }
                break;
            case 18:
                if (this.isAnimationDone()) {
                    this.setState(1, 1);
                }
                break;
            case 19:
                if (this.isAnimationDone()) {
                    this.setState(9, 1);
                }
        }

    }

    private boolean hasFireInput() {
        // Fire is read only from keyState.
        return (MainCanvas.keyState & 0x4020) != 0;
    }

    private boolean hasWalkInput(boolean previous) {
        // true reads keyPrevBits and false reads keyState.
        return ((previous ? MainCanvas.keyPrevBits : MainCanvas.keyState) & 0x3050) != 0;
    }

    private boolean hasLeftInput() {
        return (MainCanvas.keyState & 0x1010) != 0;
    }

    private boolean hasRightInput() {
        return (MainCanvas.keyState & 0x2040) != 0;
    }

    private boolean hasSwitchInput() {
        return (MainCanvas.keyState & 1) != 0;
    }

    /**
     * Same reversed sense as hasDownInput: true reads keyState.
     */
    private boolean hasUpInput(boolean previous) {
        return ((previous ? MainCanvas.keyState : MainCanvas.keyPrevBits) & 0x404) != 0;
    }

    public void updateStart() {
        // A platform for kind 8: it stays still in state 0.
        int srcLevel = MainCanvas.mapIndex;
        switch(this.state) {
            case 0:
                this.speedX = 0;
                // When the player's hit box comes within 16 units of this object's hit box, the
                // player gets event 1, which records this object as its leader and lands it on
                // top.
                if (Level.levelObjects[srcLevel][MainCanvas.playerIndex].overlapsBoxInts(this.posX, this.posY, this.getHitBox(), 16)) {
                    Level.levelObjects[srcLevel][MainCanvas.playerIndex].handleEvent(1, this);
                }
                break;
        }

    }

    public void updateShot() {
        // The shot deactivates once moveStep's probes find a solid tile on either side.
        if (this.leftTile == 3 || this.rightTile == 3) {
            this.flags[3] = false;
        }

    }

    void updateTiming() {
        // Pushes the player out on every tick. Deactivates when one-shot state 3, 4 or 5 ends;
        // triggerLinked moves it into state 4.
        this.pushOtherCar();
        switch(this.state) {
            case 3:
            case 4:
            case 5:
                if (this.isAnimationDone()) {
                    this.flags[3] = false;
                }
        }
    }

    void updateNone() {
        switch(this.state) {
            default:
                return;
        }

    }

    void endAction() {
        // Deactivates when the animation of state 0 or 1 ends.
        switch(this.state) {
            case 0:
                if (this.isAnimationDone()) {
                    this.flags[3] = false;
                }
                break;
            case 1:
                if (this.isAnimationDone()) {
                    this.flags[3] = false;
                }
        }

    }

    public void updateEnemy() {
        // State machine for kind 2, built from two sets of states, 0–5 and 6–11, that differ by 6
        // and share each case.
        int srcLevel = MainCanvas.mapIndex;
        Car hero = Level.levelObjects[srcLevel][MainCanvas.playerIndex];
        // Contact between the player's hit box and this object's scratch box damages the player.
        if (hero.overlapsWith(this)) {
            hero.handleEvent(3, this);
        }

        int dist;
        switch(this.state) {
            case 0:
            // Start state: face the player, push it out, and move on to the waiting state unless a
            // hit interrupted.
            case 6:
                this.setFacing(this.posX < hero.posX);
                this.pushOtherCar();
                if (this.handleBlocking()) {
                    return;
                }

                this.setState(this.state + 1, 1);
                break;
            case 1:
            case 7:
                this.pushOtherCar();
                if (this.handleBlocking()) {
                    return;
                }

                this.setFacing(this.posX < hero.posX);
                // After the wait ends and the player is in front, the enemy attacks (+3) when
                // close enough, otherwise it walks (+1).
                if (this.isAnimationDone() && this.isNearPlayer()) {
                    // Reach is 9216 (36 units). When the player is slot 1 in state 4 or 5 and
                    // facing the same way, reach becomes 20480 (80 units), plus 10240 (40) more
                    // when that player has flags[0] set.
                    dist = 9216;
                    if (MainCanvas.playerIndex == 1 && (Level.levelObjects[srcLevel][MainCanvas.playerIndex].state == 4 || Level.levelObjects[srcLevel][MainCanvas.playerIndex].state == 5) && Level.levelObjects[srcLevel][MainCanvas.playerIndex].flags[0] == this.flags[0]) {
                        dist = 20480;
                        if (Level.levelObjects[srcLevel][MainCanvas.playerIndex].flags[0]) {
                            dist += 10240;
                        }
                    }

                    if (Math.abs(this.posX - Level.levelObjects[srcLevel][MainCanvas.playerIndex].posX) <= dist) {
                        this.setState(this.state + 3, 1);
                    } else {
                        this.setState(this.state + 1, 1);
                    }
                }
                break;
            case 2:
            case 8:
                this.pushOtherCar();
                if (this.handleBlocking()) {
                    return;
                }

                // Off ground, the enemy turns and steps 8 units (2048) in its new direction.
                if (this.downTile != 3) {
                    this.setFacing(!this.flags[0]);
                    this.posX += this.flags[0] ? 2048 : -2048;
                } else if (!this.flags[0]) {
                    if (this.leftTile == 3 || this.leftTile == 4) {
                        this.setFacing(true);
                    }
                } else if (this.rightTile == 4 || this.rightTile == 3) {
                    this.setFacing(false);
                    return;
                }

                if (this.isNearPlayer()) {
                    dist = 9216;
                    if (MainCanvas.playerIndex == 1 && (Level.levelObjects[srcLevel][MainCanvas.playerIndex].state == 4 || Level.levelObjects[srcLevel][MainCanvas.playerIndex].state == 5) && Level.levelObjects[srcLevel][MainCanvas.playerIndex].flags[0] == this.flags[0]) {
                        dist = 20480;
                        if (Level.levelObjects[srcLevel][MainCanvas.playerIndex].flags[0]) {
                            dist += 10240;
                        }
                    }

                    if (Math.abs(this.posX - Level.levelObjects[srcLevel][MainCanvas.playerIndex].posX) <= dist) {
                        // A walking enemy that gets close enough returns to the waiting state.
                        this.setState(this.state - 1, 1);
                    }
                }
                break;
            case 3:
            case 9:
                this.pushOtherCar();
                // Attack states 3 and 9 keep facing the player and return to 0 or 6 when done.
                this.setFacing(this.posX < hero.posX);
                if (this.isAnimationDone()) {
                    this.setState(this.state - 3, 1);
                }
                break;
            case 4:
            case 10:
                this.pushOtherCar();
                // If this hits, setState clears animationDone, so the check below cannot override
                // the new hit state on the same tick.
                this.handleBlocking();

                if (this.isAnimationDone()) {
                    this.setState(this.state - 4, 1);
                }
                break;
            case 5:
            case 11:
                // Final hit states 5 and 11 deactivate the enemy when done.
                if (this.isAnimationDone()) {
                    this.flags[3] = false;
                }
        }

    }

    void updateBarrier() {
        int lvl = MainCanvas.mapIndex;
        switch(this.state) {
            case 1:
                // State 1 damages the player on contact with the scratch box, but only when the
                // player's cooldown is zero.
                if (Level.levelObjects[lvl][MainCanvas.playerIndex].overlapsWith(this) && Level.levelObjects[lvl][MainCanvas.playerIndex].cooldown == 0) {
                    Level.levelObjects[lvl][MainCanvas.playerIndex].handleEvent(3, this);
                    // Setting 12 after handleEvent replaces the 3 or 15 cooldown it may have set.
                    Level.levelObjects[lvl][MainCanvas.playerIndex].cooldown = 12;
                }
                break;
            case 2:
                if (this.isAnimationDone()) {
                    this.flags[3] = false;
                }
        }

    }

    void triggerLinked() {
        int srcLevel = MainCanvas.mapIndex;
        switch(this.state) {
            case 0:
                if (this.isAnimationDone()) {
                    int cars = this.linkedCars.length;
                    // setState runs before the loop, so this.state + 3 below is 4.
                    this.setState(1, 1);

                    // Kind 6 links not yet in state 2 go to 2, and kind 5 links below state 3 go
                    // to 4. Empty slots are skipped.
                    for(int i = 0; i < cars; ++i) {
                        if (Level.levelObjects[srcLevel][this.linkedCars[i]] != null) {
                            if (Level.levelObjects[srcLevel][this.linkedCars[i]].state != 2 && Level.levelObjects[srcLevel][this.linkedCars[i]].kind == 6) {
                                Level.levelObjects[srcLevel][this.linkedCars[i]].setState(2, 1);
                            } else if (Level.levelObjects[srcLevel][this.linkedCars[i]].state < 3 && Level.levelObjects[srcLevel][this.linkedCars[i]].kind == 5) {
                                Level.levelObjects[srcLevel][this.linkedCars[i]].setState(this.state + 3, 1);
                            }
                        }
                    }
                }
                break;
            case 2:
                // State 2 rearms to 0 when Level.isHitByShot reports a hit.
                if (Level.isHitByShot(this)) {
                    this.setState(0, 1);
                }
        }

    }

    public boolean moveStep(boolean force) {
        // With no speed and no force the object stays put, and the tile fields keep their old
        // values.
        if (!force && this.speedX == 0 && this.speedY == 0) {
            return false;
        } else {
            // Splits the move into sub-steps of at most about one tile each. For example, speedX
            // 9000 with tileWidth 16 gives 562 >> 8 = 2, so 3 steps of 3000.
            int distX = Math.abs(this.speedX / MainCanvas.tileWidth) >> 8;
            int distY = Math.abs(this.speedY / MainCanvas.tileHeight) >> 8;
            int steps = Math.max(distX, distY) + 1;
            int stepX = this.speedX / steps;
            int stepY = this.speedY / steps;
            // -1 marks sides not yet probed, so the end of the method can fill them in.
            this.leftTile = -1;
            this.rightTile = -1;
            this.upTile = -1;
            this.downTile = -1;
            // From the current position, a blocked side cancels horizontal motion toward it. The
            // side checked first depends on facing, because each probe can snap posX.
            if (this.flags[0]) {
                if (this.checkHorizontalTiles(-1, false) && stepX < 0) {
                    stepX = 0;
                }

                if (this.checkHorizontalTiles(1, false) && stepX > 0) {
                    stepX = 0;
                }
            } else {
                if (this.checkHorizontalTiles(1, false) && stepX > 0) {
                    stepX = 0;
                }

                if (this.checkHorizontalTiles(-1, false) && stepX < 0) {
                    stepX = 0;
                }
            }

            // Each sub-step moves x then y and probes in the direction of travel. A hit zeroes
            // that axis's step for the remaining sub-steps.
            for(int i = 0; i < steps; ++i) {
                this.posX += stepX;
                boolean hit;
                if (this.speedX != 0) {
                    if (this.speedX > 0) {
                        hit = this.checkHorizontalTiles(1, false);
                    } else {
                        hit = this.checkHorizontalTiles(-1, false);
                    }

                    if (hit) {
                        stepX = 0;
                    }
                }

                this.posY += stepY;
                if (this.speedY != 0) {
                    if (this.speedY > 0) {
                        hit = this.checkVerticalTiles(1, false);
                    } else {
                        hit = this.checkVerticalTiles(-1, false);
                    }

                    if (hit) {
                        stepY = 0;
                    }
                }
            }

            // stepY ending at zero clears speedY, and when the object was moving down it also
            // clears accelY.
            if (stepY == 0) {
                if (this.speedY > 0) {
                    this.accelY = 0;
                }

                this.speedY = 0;
            }

            // Sides not probed during motion get a sensing probe one unit beyond the edge, so
            // every tile field ends up set; for example, downTile is 3 while standing.
            if (this.leftTile == -1) {
                this.checkHorizontalTiles(-1, true);
            }

            if (this.rightTile == -1) {
                this.checkHorizontalTiles(1, true);
            }

            if (this.upTile == -1) {
                this.checkVerticalTiles(-1, true);
            }

            if (this.downTile == -1) {
                this.checkVerticalTiles(1, true);
            }

            return true;
        }
    }

    int advanceFrame(boolean force) {
        // Returns -1 when there is no frame or the animation is held by setHold(true).
        if (this.dataIndex == -1) {
            return -1;
        } else if (this.frameTicks < 0) {
            return -1;
        } else {
            if (!force) {
                // Without force, the frame advances only after getFrameTicks ticks on it; force
                // steps at once.
                ++this.frameTicks;
                // getFrameTicks gives the tick count for a frame; getFramePart gives its data index.
                if (this.frameTicks < this.animation.getFrameTicks(this.state, this.frame)) {
                    return this.dataIndex;
                }
            }

            ++this.frame;
            // Passing the last frame sets animationDone and wraps to 0, or holds the last frame
            // when atEnd is set.
            if (this.frame >= this.animation.counts[this.state]) {
                if (this.atEnd) {
                    --this.frame;
                } else {
                    this.frame = 0;
                }

                this.animationDone = true;
            }

            this.dataIndex = this.animation.getFramePart(this.state, this.frame);
            this.frameTicks = 0;
            return this.dataIndex;
        }
    }

    void setState(int s, int kind) {
        // Every state change clears idleTicks and animationDone and rebuilds the hit box.
        this.idleTicks = 0;
        this.animationDone = false;
        this.state = s;
        // State -1 means no frame: dataIndex -1 empties the hit box and stops tick and
        // advanceFrame.
        if (this.state == -1) {
            this.dataIndex = -1;
            this.frame = -1;
            this.computeHitBox();
        } else {
            this.frame = 0;
            this.frameTicks = 0;
            this.dataIndex = this.animation.getFramePart(this.state, this.frame);
            this.atEnd = false;
            this.computeHitBox();
            // Bit 1 of kind loads the sprite's offsets table, four entries per state: speedX,
            // speedY, accelX and accelY. X values are negated when flags[0] is set and Y values
            // when flags[1] is set.
            if ((kind & 1) > 0) {
                int mask = 15;
                if ((mask & 1) != 0) {
                    this.speedX = this.animation.offsets[this.state * 4 + 0];
                    if (this.flags[0]) {
                        this.speedX = -this.speedX;
                    }
                }

                if ((mask & 2) != 0) {
                    this.speedY = this.animation.offsets[this.state * 4 + 1];
                    if (this.flags[1]) {
                        this.speedY = -this.speedY;
                    }
                }

                if ((mask & 4) != 0) {
                    this.accelX = this.animation.offsets[this.state * 4 + 2];
                    if (this.flags[0]) {
                        this.accelX = -this.accelX;
                    }
                }

                if ((mask & 8) != 0) {
                    this.accelY = this.animation.offsets[this.state * 4 + 3];
                    if (this.flags[1]) {
                        this.accelY = -this.accelY;
                    }
                }
            }

        }
    }

    /**
     * Mirrors speed, acceleration and cameraLeadX along with facing. Kind 2 keeps its old hit box
     * until its next setState.
     */
    public void setFacing(boolean facing) {
        if (this.flags[0] != facing) {
            this.flags[0] = facing;
            this.speedX = -this.speedX;
            this.accelX = -this.accelX;
            this.cameraLeadX = -this.cameraLeadX;
            if (this.kind != 2) {
                this.computeHitBox();
            }

        }
    }

    public void setReverse(boolean reverse) {
        // Sets the sign of speedX without touching facing, acceleration or the hit box.
        if (reverse) {
            this.speedX = -Math.abs(this.speedX);
        } else {
            this.speedX = Math.abs(this.speedX);
        }

    }

    boolean collidesWithCar(Car other) {
        // Offsets to other in whole units, with offsetX added to this object's x.
        int dx = this.posX + offsetX - other.posX >> 8;
        int dy = this.posY - other.posY >> 8;
        int[] hb = other.getHitBox();
        if (dx + this.hitBox[0] <= hb[2] && dx + this.hitBox[2] >= hb[0]) {
            if (dy + this.hitBox[1] <= hb[3] && dy + this.hitBox[3] >= hb[1]) {
                // When moving down, a bottom edge sunk into other's top by no more than this
                // tick's speedY is lifted back out, marked as ground, and all motion stops. For
                // example, 3 units of overlap (768) with speedY 1024 lifts posY by 768.
                if (this.speedY > 0) {
                    if (dy + this.hitBox[3] >= hb[1]) {
                        int overlap = dy + this.hitBox[3] - hb[1] << 8;
                        if (overlap <= this.speedY) {
                            this.posY -= overlap;
                            this.downTile = 3;
                            this.speedX = 0;
                            this.speedY = 0;
                            this.accelY = 0;
                            return true;
                        }
                    }
                } else if (dy + this.hitBox[3] == hb[1]) {
                    this.downTile = 3;
                    return true;
                }

                // Any other overlap returns true without changing anything.
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Type 1 records source as the player's leader and lands on it. Type 3 costs 10 of
     * MainCanvas.health; it is ignored while cooldown is nonzero and in the listed states. At zero
     * or below, the final frame is held and the task is failed.
     */
    void handleEvent(int type, Car source) {
        int lvl = MainCanvas.mapIndex;
        switch(type) {
            case 1:
                // The leader is stored on the player slot, which is this object when updateStart
                // calls this on the player.
                Level.levelObjects[lvl][MainCanvas.playerIndex].leader = source;
                this.collidesWithCar(Level.levelObjects[lvl][MainCanvas.playerIndex].leader);
                break;
            case 3:
                if (this.cooldown != 0) {
                    return;
                }

                // Player 0 ignores damage in states 13, 15 and 10, and on a hit goes to 3 with
                // cooldown 3. Player 1 takes damage only in states up to 1 and in 4 and 5, going
                // to 8 from states below 2 and to 13 otherwise, with cooldown 15.
                if (MainCanvas.playerIndex == 0) {
                    if (this.state != 13 && this.state != 15 && this.state != 10) {
                        MainCanvas.health -= 10;
                        if (MainCanvas.health > 0) {
                            this.setState(3, 1);
                            this.cooldown = 3;
                        } else {
                            this.setHold(false);
                            MainCanvas.showMissionFailed();
                        }
                    }
                } else if (this.state <= 1 || this.state == 4 || this.state == 5) {
                    MainCanvas.health -= 10;
                    if (MainCanvas.health > 0) {
                        if (this.state < 2) {
                            this.setState(8, 1);
                        } else {
                            this.setState(13, 1);
                        }

                        this.cooldown = 15;
                    } else {
                        this.setHold(false);
                        MainCanvas.showMissionFailed();
                    }
                }
        }

    }

    /**
     * Vertical lead, set by the player state machines; starts at -34.
     */
    public int cameraLeadY = -34;

    public void saveState(byte[] buf, int off) {
        // Record layout matches loadState. The kind byte is skipped, and the state byte is written
        // only for kind 6 in state 2 and for kind 5 above state 2, which also clears flags[3] so
        // the object is saved inactive.
        ++off;
        if (this.kind == 6) {
            if (this.state == 2) {
                this.flags[3] = false;
                buf[off] = (byte) this.state;
            }
        } else if (this.kind == 5 && this.state > 2) {
            this.flags[3] = false;
            buf[off] = (byte) this.state;
        }

        ++off;
        // Flag bits are packed as loadState unpacks them: 1, 2, 4 and 8 for flags[0] to flags[3].
        byte flags = 0;
        if (this.flags[0]) {
            ++flags;
        }

        if (this.flags[1]) {
            flags = (byte) (flags + 2);
        }

        if (this.flags[2]) {
            flags = (byte) (flags + 4);
        }

        if (this.flags[3]) {
            flags = (byte) (flags + 8);
        }

        buf[off++] = flags;
    }

    public void render(int scrollX, int scrollY) {
        // Screen position is the whole-unit position minus the scroll.
        int rx = (this.posX >> 8) - scrollX;
        int ry = (this.posY >> 8) - scrollY;
        // The impact effect is drawn before the range check, so it appears even for an
        // out-of-range kind 2 object.
        if (this.visible) {
            MainCanvas.drawImpact(rx, ry, this.streak);
        }

        if (this.kind == 2) {
            if (!this.isInRangeOf(this)) {
                return;
            }
        }

        this.animation.draw(rx, ry, this.flags[0], this.flags[1], this.dataIndex);
        // Frames advance only here, so animations stop whenever appState is not 7.
        if (MainCanvas.appState == 7) {
            this.advanceFrame(false);
        }

    }

    void setHold(boolean hold) {
        // true freezes the frame until setState resets frameTicks; false lets the animation reach
        // its last frame and hold there.
        if (hold) {
            this.frameTicks = -1;
        } else {
            this.atEnd = true;
        }

    }

    public void resetTimers() {
        // Restarts the sequence at index 0, where reset uses -1.
        this.timestamp = 0L;
        this.previousTimestamp = 0L;
        this.sequenceIndex = 0;
    }

    void resetPosition() {
        // Speeds are left unchanged.
        this.posX = 0;
        this.posY = 0;
        this.accelX = 0;
        this.accelY = 0;
    }

    public void spawnAt(Car other, int state, int x, int y, int wait) {
        // Hands control from this object to other. It starts the HUD slide, deactivates this
        // object, and activates other at (x, y) in the given state with this object's facing and
        // cameraLeadX set to wait.
        if (other != null) {
            MainCanvas.startHudSlide();
            this.flags[3] = false;
            other.flags[3] = true;
            other.setState(state, 1);
            other.flags[0] = this.flags[0];
            other.posX = x;
            other.posY = y;
            other.cameraLeadX = wait;
        }
    }

    /**
     * streak grows by 27 per tick in range and resets outside it. render passes it to
     * drawImpact.
     */
    public boolean isFrameInRange(int from, int to) {
        if (this.frame >= from && this.frame <= to) {
            this.streak += 27;
            return true;
        } else {
            this.streak = 0;
            return false;
        }
    }

    /**
     * Facing comes from the previous input bits; cameraLeadX takes waitAmount with the sign of the
     * new facing.
     */
    public void startAction(int state, int waitAmount) {
        // With neither turning bit set, facing and cameraLeadX keep their values.
        int input = MainCanvas.keyPrevBits;
        if ((input & 0x1010) != 0) {
            this.flags[0] = true;
            this.cameraLeadX = -waitAmount;
        } else if ((input & 0x2040) != 0) {
            this.cameraLeadX = waitAmount;
            this.flags[0] = false;
        }

        this.idleCount = 0;
        this.setState(state, 1);
    }
}

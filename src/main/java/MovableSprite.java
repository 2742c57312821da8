/*
 * Moves a sprite in fixed point on each update step, accelerating toward target velocities, and
 * resolves collisions against the tile map and the other entities of the shared static world.
 * update runs in a set order: animation and lifetime checks that may remove the sprite, then
 * motion from the current velocities, then landing on sprites. Wall, slope, floor and ceiling
 * tests against prevX and prevY follow, then syncing the drawable, velocity integration and the
 * postUpdate hook. The drawable's bounds rectangle, not its frame, is the collision box. A sprite
 * that lands on another reads that one's prevX and prevY, so a moving platform carries its rider.
 */
import javax.microedition.lcdui.Graphics;

public class MovableSprite {

    /**
     * Shared by all sprites; it must be set before update or destroy, which use its entities,
     * tiles, frozen flag and removeSprite.
     */
    public static GameContext world;
    /**
     * Set by update when the sprite rests on a floor, slope or other sprite; cleared early in
     * every update that is not skipped.
     */
    public boolean blocked = true;
    // positions and velocities are fixed point with 10 fractional bits
    public int posX;
    public int posY;
    /**
     * Position before the latest move, used by the collision tests and by sprites standing on this
     * one.
     */
    private int prevX;
    private int prevY;
    public int velX;
    public int velY;
    public int gravity = 0;
    public int accelX;
    public int accelY;
    public int targetVelX;
    /**
     * Velocity the vertical acceleration drives toward; the default 0x40000 is 256 pixels per 1000
     * units of dt.
     */
    public int targetVelY = 0x00040000;
    // bit 1: tile collision on x, bit 2: stand on any sprite, bit 4: land on sprites and tiles
    public int collideFlags;
    /**
     * Nonzero while standing on a slope tile: that tile's slope value, in x pixels per pixel of
     * height.
     */
    public int groundSlope = 0;
    /**
     * True for a step in which the sprite landed on another entity rather than on a tile.
     */
    public boolean hitOther;
    public AnimatedSprite drawable;
    public boolean removeWhenDone;
    public int lifeTimer;
    public int spare;
    public int type = 7;
    public static final boolean[][] flagTable = {
        {false, false, true, true, true, true, false, false},
        {false, false, false, true, false, true, true, false},
        {true, false, false, false, false, false, false, false},
        {true, true, false, false, false, true, false, false},
        {true, false, false, false, false, true, false, false},
        {true, false, false, true, false, false, true, false},
        {false, true, false, false, false, false, false, false},
        {false, false, false, false, false, false, false, false}};

    /**
     * A new AnimatedSprite is built from the given one. A null sprite leaves drawable null, so
     * getWidth, getHeight, anchored placement and collision flags must not be used.
     */
    public MovableSprite(AnimatedSprite sprite, int typeId) {
        if (sprite != null) {
            this.drawable = new AnimatedSprite(sprite);
        }
        this.type = typeId;
    }

    public final int getWidth() {
        return this.drawable.getWidth();
    }

    public final int getHeight() {
        return this.drawable.getHeight();
    }

    /**
     * Takes fixed-point coordinates and mirrors their whole-pixel part into the drawable.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        if (this.drawable != null) {
            this.drawable.x = this.posX >> 10;
            this.drawable.y = this.posY >> 10;
        }

    }

    /**
     * Takes pixel coordinates and Graphics anchor bits, placing the drawable's bounds box rather
     * than its frame origin at the point. Example: bounds x 4, width 20, anchor 1 and x 100 give
     * 100 - (4 + 10) = 86. Without a horizontal or vertical bit, that coordinate is used
     * unchanged.
     */
    public final void setAnchoredPosition(int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            x -= this.drawable.bounds[0] + (this.drawable.getWidth() >> 1);
        } else if ((anchor & 8) != 0) {
            x -= this.drawable.bounds[0] + this.drawable.getWidth();
        } else if ((anchor & 4) != 0) {
            x -= this.drawable.bounds[0];
        }

        if ((anchor & 2) != 0) {
            y -= this.drawable.bounds[1] + (this.drawable.getHeight() >> 1);
        } else if ((anchor & 32) != 0) {
            y -= this.drawable.bounds[1] + this.drawable.getHeight();
        } else if ((anchor & 16) != 0) {
            y -= this.drawable.bounds[1];
        }

        if (this.drawable != null) {
            this.drawable.x = x;
            this.drawable.y = y;
        }

        this.posX = x << 10;
        this.posY = y << 10;
    }

    // Per-tick hook; subclasses may override it.
    public void postUpdate(int dt) {
    }

    public final void update(int dt) {
        // Types 3 and 4 stand still while the world is frozen, skipping animation, lifetime and
        // postUpdate as well.
        if (world.frozen && (this.type == 3 || this.type == 4)) {
            return;
        }
        if (this.drawable != null) {
            this.drawable.advance(dt);
            // Both removal paths return at once, so nothing else runs for a removed sprite.
            if (this.removeWhenDone && this.drawable.sequenceEnded) {
                this.destroy(true);
                return;
            }
        }

        if (this.lifeTimer > 0) {
            this.lifeTimer -= dt;
            if (this.lifeTimer <= 0) {
                this.destroy(true);
                return;
            }
        }

        // A nonzero gravity replaces the vertical acceleration every tick.
        if (this.gravity != 0) {
            this.accelY = this.gravity;
        }

        // Acceleration is treated as a magnitude: its sign is turned to point from the current
        // velocity toward the target.
        if (this.velX > this.targetVelX) {
            if (this.accelX > 0) {
                this.accelX = -this.accelX;
            }
        } else if (this.velX < this.targetVelX && this.accelX < 0) {
            this.accelX = -this.accelX;
        }

        if (this.velY > this.targetVelY) {
            if (this.accelY > 0) {
                this.accelY = -this.accelY;
            }
        } else if (this.velY < this.targetVelY && this.accelY < 0) {
            this.accelY = -this.accelY;
        }

        int dx;
        // With acceleration, the step uses the velocity midway through dt, v + a*dt/2000, which
        // makes the move exact for constant acceleration. Example without acceleration: velX
        // 102400 (100 pixels) and dt 50 give 5120, five pixels.
        if (this.accelX == 0 || this.velX == this.targetVelX) {
            dx = this.velX * dt / 1000;
        } else {
            dx = (this.velX + this.accelX * dt / 2000) * dt / 1000;
        }

        int slow;
        // While on a slope and moving up it (dx and slope of opposite sign), the sprite is first
        // raised by the climb plus one pixel. This happens before prevY is saved, so the slope
        // test below sees it coming down onto the surface.
        if (this.groundSlope != 0 && (slow = dx / this.groundSlope) < 0) {
            this.posY += slow - 1024;
        }
        this.prevY = this.posY;
        this.prevX = this.posX;
        this.posX += dx;
        if (this.accelY == 0 || this.velY == this.targetVelY) {
            this.posY += this.velY * dt / 1000;
        } else {
            this.posY += (this.velY + this.accelY * dt / 2000) * dt / 1000;
        }

        this.blocked = false;
        this.hitOther = false;
        if (this.collideFlags != 0) {
            boolean checkX = (this.collideFlags & 1) != 0;
            boolean anyType = (this.collideFlags & 2) != 0;
            boolean checkOthers = (this.collideFlags & 4) != 0 || anyType;
            // Syncs the drawable first so collidesWith tests the moved position.
            this.setPosition(this.posX, this.posY);
            if (checkOthers) {
                // Landing needs the old bottom at or above the other's old top, so only a sprite
                // coming from above stands on it. Every entity must be a GameObject, and without
                // bit 2 only type 2 counts. The first match from the end of the list wins. It
                // snaps this bottom onto the other's top and adds the other's last x move.
                int prevBottom = this.prevY + ((this.drawable.getBoundY() + this.drawable.getBoundHeight()) << 10);
                int idx = world.entities.size() - 1;
                while (idx >= 0) {
                    GameObject other = (GameObject) world.entities.elementAt(idx);
                    if ((anyType || other.type == 2) && other != this && prevBottom <= (((MovableSprite) other).prevY + (other.drawable.getBoundY() << 10)) && this.drawable.collidesWith(other.drawable)) {
                        this.posY = other.posY - (this.drawable.getBoundY() + this.drawable.getBoundHeight() - other.drawable.getBoundY() << 10);
                        this.velY = 0;
                        this.posX += other.posX - ((MovableSprite) other).prevX;
                        this.blocked = true;
                        this.hitOther = true;
                        other.onSpriteLanded(this);
                        break;
                    }
                    --idx;
                }
            }

            int pixelX = this.posX >> 10;
            int boundBottom = this.drawable.getBoundY() + this.drawable.getBoundHeight();
            int oldBottomPx;
            // One fixed unit is taken off before finding the bottom row, so a sprite resting
            // exactly on a floor counts in the row above it. Example: tile height 16, bound bottom
            // 20, floor row 5, so the resting posY is 60 << 10. Then (61440 - 1 >> 10) + 20 = 79
            // lies in row 4, and any downward step reaches row 5 and is caught.
            int oldBottomRow = (oldBottomPx = (this.prevY - 1 >> 10) + boundBottom) / world.tileHeight;
            int newBottomPx;
            int newBottomRow = (newBottomPx = (this.posY - 1 >> 10) + boundBottom) / world.tileHeight;
            int oldTopRow = ((this.prevY >> 10) + this.drawable.getBoundY()) / world.tileHeight;
            int newTopRow = ((this.posY >> 10) + this.drawable.getBoundY()) / world.tileHeight;
            int boundX = this.drawable.getBoundX();
            int boundW = this.drawable.getBoundWidth();
            int leftEdge;
            int rightEdge = (leftEdge = pixelX + boundX) + boundW;
            int leftCol = leftEdge / world.tileWidth;
            // Division truncates toward zero, so a negative edge is moved one column left; edge -3
            // with tile width 16 gives column -1.
            if (leftEdge < 0) {
                --leftCol;
            }

            int rightCol = rightEdge / world.tileWidth;
            int row;
            // Walls are tiles lacking flag 0, checked over the rows the sprite spanned before its
            // vertical move. The column index is moved off the wall, so the floor tests below use
            // the column the sprite now occupies.
            if (checkX) {
                if (this.posX <= this.prevX) {
                    if (this.posX < this.prevX) {
                        for (row = oldTopRow; row <= oldBottomRow; ++row) {
                            if (!world.tileHasFlag(world.getTile(leftCol, row), 0)) {
                                leftEdge = ++leftCol * world.tileWidth;
                                this.posX = leftEdge - boundX << 10;
                                this.velX = 0;
                                this.targetVelX = 0;
                                break;
                            }
                        }
                    }
                } else {
                    for (row = oldTopRow; row <= oldBottomRow; ++row) {
                        if (!world.tileHasFlag(world.getTile(rightCol, row), 0)) {
                            // The right edge goes on the last pixel before the wall column;
                            // subtracting one fixed unit drops posX one pixel. Example: tile width
                            // 16, column 10, bound x 2, bound width 12: posX = (146 << 10) - 1,
                            // pixel 145, so the right edge is 145 + 2 + 12 = 159.
                            rightEdge = rightCol-- * world.tileWidth - 1;
                            this.posX = (rightEdge - boundW - boundX + 1 << 10) - 1;
                            this.velX = 0;
                            this.targetVelX = 0;
                            break;
                        }
                    }
                }
            }

            // Floor and slope tests are skipped once the bottom is below the map.
            if (checkOthers && newBottomPx < world.mapHeight) {
                int prevLeft;
                int prevRight = (prevLeft = (this.prevX >> 10) + boundX) + boundW;
                int slope = 0;
                int hitCol = 0;
                int hitRow = 0;
                int curEdge = 0;
                int prevEdge = 0;
                int cellLeftBottom = world.getTile(leftCol, newBottomRow);
                int cellRightBottom = world.getTile(rightCol, newBottomRow);
                int cellLeftOld = world.getTile(leftCol, oldBottomRow);
                // Tile value 2 is the slope and value 1 a column offset to where the slope line is
                // anchored. Positive slopes are tested at the left edge and negative ones at the
                // right, the edge where the surface under the sprite is highest. The old bottom
                // row is tried before the new one.
                if (world.getTileValue(cellLeftOld, 2) > 0) {
                    hitCol = leftCol + world.getTileValue(cellLeftOld, 1);
                    hitRow = oldBottomRow;
                    slope = world.getTileValue(cellLeftOld, 2);
                    curEdge = leftEdge;
                    prevEdge = prevLeft;
                } else if (world.getTileValue(cellLeftBottom, 2) > 0) {
                    hitCol = leftCol + world.getTileValue(cellLeftBottom, 1);
                    hitRow = newBottomRow;
                    slope = world.getTileValue(cellLeftBottom, 2);
                    curEdge = leftEdge;
                    prevEdge = prevLeft;
                } else {
                    int cellRightOld = world.getTile(rightCol, oldBottomRow);
                    if (world.getTileValue(cellRightOld, 2) < 0) {
                        hitCol = rightCol + world.getTileValue(cellRightOld, 1);
                        hitRow = oldBottomRow;
                        slope = world.getTileValue(cellRightOld, 2);
                        curEdge = rightEdge;
                        prevEdge = prevRight;
                    } else if (world.getTileValue(cellRightBottom, 2) < 0) {
                        hitCol = rightCol + world.getTileValue(cellRightBottom, 1);
                        hitRow = newBottomRow;
                        slope = world.getTileValue(cellRightBottom, 2);
                        curEdge = rightEdge;
                        prevEdge = prevRight;
                    }
                }
                if (slope != 0) {
                    boolean onSlope = this.groundSlope != 0;
                    // Cleared here and set again only on landing, so leaving the slope ends slope
                    // handling.
                    this.groundSlope = 0;
                    if (this.posY >= this.prevY) {
                        int hitPx = hitCol * world.tileWidth;
                        int hitRowPx = hitRow * world.tileHeight;
                        // The surface is the line y = hitRowPx + (x - hitPx) / slope. Example:
                        // slope 2, 16 by 16 tiles, hitCol 3, hitRow 5: surfaceY = 80 - 24 = 56, so
                        // at edge 52 the surface lies at 26 + 56 = 82.
                        int surfaceY = hitRowPx - hitPx / slope;
                        int edgeY;
                        // A sprite moving toward the higher side of the slope is tested at its
                        // previous edge, otherwise at its current one. It lands only if it is
                        // already on a slope or its old bottom was not below that height, so a
                        // sprite beside or under the slope is not pulled onto it.
                        if ((this.posX - this.prevX) / slope < 0) {
                            edgeY = prevEdge / slope + surfaceY;
                        } else {
                            edgeY = curEdge / slope + surfaceY;
                        }

                        if (onSlope || oldBottomPx <= edgeY) {
                            int landY = curEdge / slope + surfaceY;
                            if (newBottomPx >= landY) {
                                this.posY = landY - boundBottom << 10;
                                this.blocked = true;
                                this.velY = 0;
                                this.groundSlope = slope;
                            }
                        }
                    }
                } else {
                    // Falling into a new row: with bit 2 set, only tiles with flag 3 act as
                    // floors, otherwise tiles without flag 0 do. The bottom is then snapped to the
                    // top of that row.
                    if (oldBottomRow < newBottomRow) {
                        if (anyType) {
                            if (world.tileHasFlag(cellLeftBottom, 3)) {
                                this.posY = newBottomRow * world.tileHeight - boundBottom << 10;
                                this.velY = 0;
                                this.blocked = true;
                            } else if (world.tileHasFlag(cellRightBottom, 3)) {
                                this.posY = newBottomRow * world.tileHeight - boundBottom << 10;
                                this.velY = 0;
                                this.blocked = true;
                            }
                        } else if (!world.tileHasFlag(cellLeftBottom, 0)) {
                            this.posY = newBottomRow * world.tileHeight - boundBottom << 10;
                            this.velY = 0;
                            this.blocked = true;
                        } else if (!world.tileHasFlag(cellRightBottom, 0)) {
                            this.posY = newBottomRow * world.tileHeight - boundBottom << 10;
                            this.velY = 0;
                            this.blocked = true;
                        }
                    } else if (oldTopRow > newTopRow) {
                        if (!world.tileHasFlag(world.getTile(leftCol, newTopRow), 0)) {
                            int ceilingY = (newTopRow + 1) * world.tileHeight;
                            this.posY = ceilingY - this.drawable.getBoundY() << 10;
                            this.velY = 0;
                        } else if (!world.tileHasFlag(world.getTile(rightCol, newTopRow), 0)) {
                            int ceilingY = (newTopRow + 1) * world.tileHeight;
                            this.posY = ceilingY - this.drawable.getBoundY() << 10;
                            this.velY = 0;
                        }
                    }

                    this.groundSlope = 0;
                }
            }
        }

        this.setPosition(this.posX, this.posY);
        // A standing sprite is pushed down onto what it stands on, after collision settles
        // blocked, so it keeps to floors, slopes and platforms.
        if (this.gravity != 0 && this.blocked) {
            this.velY += 0x00016800;
        }

        // Velocity changes after the move and stops at the target, because the sign was aimed at
        // it above. Example: velX 1000, target 0, accelX 5000 flipped to -5000, dt 500: velX
        // becomes -1500 and is clamped to 0.
        if (this.accelY != 0) {
            this.velY += this.accelY * dt / 1000;
            if (this.accelY > 0 && this.velY >= this.targetVelY || this.accelY < 0 && this.velY <= this.targetVelY) {
                this.velY = this.targetVelY;
            }
        }

        if (this.accelX != 0) {
            this.velX += this.accelX * dt / 1000;
            if (this.accelX > 0 && this.velX >= this.targetVelX || this.accelX < 0 && this.velX <= this.targetVelX) {
                this.velX = this.targetVelX;
            }
        }

        // Runs last, and not in a step that removed the sprite or skipped it while frozen.
        this.postUpdate(dt);
    }

    public final void setSequence(int sequence, int repeat, boolean forceUpdate) {
        // Restarts the animation only when forced or when the sequence or repeat count differs; a
        // sequence of -1 leaves it alone.
        if ((this.drawable != null) && (sequence != -1) && (forceUpdate || (sequence != this.drawable.getSequenceIndex()) || (this.drawable.repeatCount != repeat))) {
            this.drawable.setSequence(sequence, repeat);
        }
    }

    public void paint(Graphics g, int x, int y) {
        if (this.drawable != null) {
            this.drawable.paint(g, x, y, true);
        }
    }

    /**
     * Removes the sprite from the world whatever the value of immediate.
     */
    public void destroy(boolean immediate) {
        world.removeSprite(this);
    }
}

/*
 * Loads animated sprites from a sprite definition resource or a lone image, then plays and draws
 * them. loadFrames turns the definition into draw images, per-frame draw lists with offsets,
 * collision boxes, anchors and timed sequences. The constructor runs it once per resource name,
 * and later instances with that name share the parsed arrays through copyFrom. advance steps the
 * current sequence by elapsed time, collidesWith and the bound getters read the box of the frame
 * now shown, and the paint variants draw it. Three static tables share loaded sprites and
 * separately stored frame images; release and clearCaches empty them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    /**
     * Parsed sprites keyed by resource name; a constructor given a name found here copies that
     * sprite instead of reading the resource again.
     */
    private static Hashtable sprites = new Hashtable();
    /**
     * Separately stored frame images keyed by the decimal text of their id, filled only when
     * loading for a sprite; it gains and loses keys together with spriteUsers.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * For each key in imageCache, the sprites whose definitions use that image; release drops the
     * image once this list becomes empty.
     */
    private static Hashtable spriteUsers = new Hashtable();
    private String name;
    /**
     * Ids of the separate images this sprite loaded, kept so release can find its entries in
     * spriteUsers; stays null for atlas and plain-image sprites.
     */
    private int[] frameIds;
    /**
     * Draw images with their transform applied, addressed by the values in frameIndices.
     */
    private FrameImage[] frames;
    /**
     * For each animation frame, the indices into frames of the images drawn, parallel to offsetsX
     * and offsetsY.
     */
    private short[][] frameIndices;
    private short[][] offsetsX;
    private short[][] offsetsY;
    /**
     * Each sequence lists animation frame numbers; frameDurations holds the time of each step at
     * the same position.
     */
    public byte[][] sequences;
    private short[][] frameDurations;
    private int sequenceIndex = 0;
    /**
     * Always sequences[sequenceIndex]; frameIndex is a step position within it, not an animation
     * frame number.
     */
    private byte[] currentSequence;
    private int frameIndex;
    public int x;
    public int y;
    /**
     * Plays left in the current sequence; advance counts it down.
     */
    public int repeatCount = 1;
    private boolean visible = true;
    public boolean sequenceEnded;
    /**
     * Time accumulated in the current step, reduced by a step duration each time a step is passed.
     */
    private int frameTime;
    /**
     * Collision box per animation frame as {x, y, width, height} relative to the sprite position;
     * frames without their own box share the bounds array itself.
     */
    private short[][] frameBounds;
    /**
     * Union of every draw rectangle and real collision box over all frames, scaled when the sprite
     * was loaded scaled.
     */
    public short[] bounds;
    private short[] unscaledBounds;
    /**
     * Anchor points from the definition, scaled along with the sprite when loaded scaled.
     */
    private short[] anchorX;
    private short[] anchorY;

    /**
     * Reads only the draw images, without filling a sprite or adding to the shared image tables.
     */
    public static FrameImage[] loadFrames(String name) throws IOException {
        return loadFrames(name, null, false);
    }

    /**
     * Parses name.sg into draw images and, when sprite is given, all its animation data; scaled
     * passes collision boxes, bounds and anchors through Scaler but leaves draw offsets as read.
     * Sections are read strictly in order: header, source images, draw images, animation frames,
     * anchors, sequences, and each one's layout depends on flags read earlier.
     */
    private static FrameImage[] loadFrames(String name, AnimatedSprite sprite, boolean scaled) throws IOException {
        InputStream stream = null;
        DataInputStream dataStream = null;
        try {
            // Any failure to open the definition leaves stream null and falls through to the
            // single-image path.
            stream = Game.openResource(name + ".sg");
            dataStream = new DataInputStream(stream);
        } catch (Exception e) {}

        // Without a sprite definition the plain image is used as a single frame
        if (stream == null) {
            FrameImage[] frames = {new FrameImage(name + ".png")};
            if (sprite != null) {
                sprite.frames = frames;
                sprite.frameIndices = new short[][]{{0}};
                sprite.offsetsX = new short[][]{{0}};
                sprite.offsetsY = new short[][]{{0}};
                sprite.sequences = new byte[][]{{0}};
                sprite.currentSequence = sprite.sequences[0];
                // The box covers the whole image at the origin, and the one frame uses that same
                // array as its collision box.
                sprite.bounds = new short[]{0, 0, frames[0].width, frames[0].height};
                sprite.frameBounds = new short[][]{sprite.bounds};
                sprite.unscaledBounds = sprite.bounds;
                // One sequence with a single step lasting 100.
                sprite.frameDurations = new short[][]{{100}};
            }
            return frames;
        }

        // A format of 1 means source images are regions of name.png; any other value means each is
        // a separate packaged image read by id.
        int format = dataStream.read();
        // Selects 16-bit signed values instead of 8-bit ones for offsets, boxes and anchors in
        // later sections.
        boolean is16Bit = dataStream.readBoolean();
        short sourceFrameCount = dataStream.readShort();
        FrameImage[] sourceFrames = new FrameImage[sourceFrameCount];

        if (format == 1) {
            // Frames are regions of a single atlas image
            if (sourceFrameCount > 0) {
                FrameImage atlas = new FrameImage(name + ".png");
                for (int i = 0; i < sourceFrameCount; i++) {
                    short x;
                    short y;
                    short width;
                    short height;
                    // Region values fit one unsigned byte only when both atlas sides are under
                    // 255, so smaller atlases store one byte per value and larger ones two.
                    if (atlas.width < 255 && atlas.height < 255) {
                        x = (short) dataStream.read();
                        y = (short) dataStream.read();
                        width = (short) dataStream.read();
                        height = (short) dataStream.read();
                    } else {
                        x = dataStream.readShort();
                        y = dataStream.readShort();
                        width = dataStream.readShort();
                        height = dataStream.readShort();
                    }
                    sourceFrames[i] = new FrameImage(atlas, x, y, width, height);
                }
            }
        } else {
            // Frames are separate shared images, reference-counted per sprite
            int[] frameIds = null;
            if (sprite != null) {
                // Ids are kept only when loading for a sprite, because only release reads them.
                frameIds = new int[sourceFrameCount];
                sprite.frameIds = frameIds;
            }

            for (int i = 0; i < sourceFrameCount; i++) {
                int frameId = dataStream.readInt();
                if (frameIds != null) {
                    frameIds[i] = frameId;
                }

                String frameKey = String.valueOf(frameId);
                FrameImage loadedFrame = (FrameImage) imageCache.get(frameKey);
                // A cached image is reused and this sprite is appended to its user list; the
                // lookup in spriteUsers relies on both tables holding the same keys.
                if (loadedFrame != null) {
                    sourceFrames[i] = loadedFrame;
                    if (sprite != null) {
                        AnimatedSprite[] users = (AnimatedSprite[]) spriteUsers.get(frameKey);
                        AnimatedSprite[] newUsers = new AnimatedSprite[users.length + 1];
                        System.arraycopy(users, 0, newUsers, 0, users.length);
                        newUsers[users.length] = sprite;
                        spriteUsers.put(frameKey, newUsers);
                    }
                } else {
                    // The image is read from the package entry Game.findPakIndex gives for the id,
                    // and enters the cache only when a sprite will own a reference to it.
                    sourceFrames[i] = new FrameImage(Game.readPakEntry(Game.findPakIndex(frameId)));
                    if (sprite != null) {
                        imageCache.put(frameKey, sourceFrames[i]);
                        spriteUsers.put(frameKey, new AnimatedSprite[]{sprite});
                    }
                }
            }
        }

        // Each draw image pairs a source image with a transform, so one source can appear mirrored
        // or rotated without a second copy.
        short drawCount = dataStream.readShort();
        FrameImage[] frames = new FrameImage[drawCount];
        for (int i = 0; i < drawCount; i++) {
            int sourceIndex = dataStream.read();
            int transform = dataStream.read();
            frames[i] = new FrameImage(sourceFrames[sourceIndex], transform);
        }

        if (sprite != null) {
            sprite.frames = frames;
            int animFrameCount = dataStream.read();
            sprite.frameIndices = new short[animFrameCount][];
            sprite.offsetsX = new short[animFrameCount][];
            sprite.offsetsY = new short[animFrameCount][];
            sprite.frameBounds = new short[animFrameCount][4];
            sprite.bounds = new short[4];

            // Starting at the extremes lets the first rectangle set all four; they then grow to
            // the union of every draw rectangle and real collision box.
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            for (int frame = 0; frame < animFrameCount; frame++) {
                int drawCountInFrame = dataStream.read();
                sprite.frameIndices[frame] = new short[drawCountInFrame];
                sprite.offsetsX[frame] = new short[drawCountInFrame];
                sprite.offsetsY[frame] = new short[drawCountInFrame];
                for (int draw = 0; draw < drawCountInFrame; draw++) {
                    // Draw image indices and per-frame counts are unsigned bytes, so each list
                    // holds at most 255 entries.
                    int frameIndex = dataStream.read();
                    short offsetX;
                    short offsetY;
                    if (is16Bit) {
                        offsetX = dataStream.readShort();
                        offsetY = dataStream.readShort();
                    } else {
                        offsetX = dataStream.readByte();
                        offsetY = dataStream.readByte();
                    }

                    sprite.frameIndices[frame][draw] = (short) frameIndex;
                    sprite.offsetsX[frame][draw] = offsetX;
                    sprite.offsetsY[frame][draw] = offsetY;
                    if (offsetX < minX) {
                        minX = offsetX;
                    }
                    // Example: an image 16 wide at offset -4 spans -4 to 12.
                    int rightEdge = offsetX + sprite.frames[frameIndex].width;
                    if (rightEdge > maxX) {
                        maxX = rightEdge;
                    }
                    if (offsetY < minY) {
                        minY = offsetY;
                    }
                    int bottomEdge = offsetY + sprite.frames[frameIndex].height;
                    if (bottomEdge > maxY) {
                        maxY = bottomEdge;
                    }
                }

                boolean hasBounds = dataStream.readBoolean();
                if (hasBounds) {
                    sprite.frameBounds[frame] = new short[4];
                    if (is16Bit) {
                        sprite.frameBounds[frame][0] = dataStream.readShort();
                        sprite.frameBounds[frame][1] = dataStream.readShort();
                        sprite.frameBounds[frame][2] = dataStream.readShort();
                        sprite.frameBounds[frame][3] = dataStream.readShort();
                    } else {
                        sprite.frameBounds[frame][0] = dataStream.readByte();
                        sprite.frameBounds[frame][1] = dataStream.readByte();
                        // In the 8-bit layout the box position is signed while width and height
                        // are unsigned, up to 255.
                        sprite.frameBounds[frame][2] = (short) dataStream.read();
                        sprite.frameBounds[frame][3] = (short) dataStream.read();
                    }

                    // A 1x1 box marks a frame without collision area
                    if (sprite.frameBounds[frame][2] == 1 && sprite.frameBounds[frame][3] == 1) {
                        sprite.frameBounds[frame][2] = 0;
                        sprite.frameBounds[frame][3] = 0;
                    } else {
                        if (sprite.frameBounds[frame][0] < minX) {
                            minX = sprite.frameBounds[frame][0];
                        }
                        int rightEdge = sprite.frameBounds[frame][0] + sprite.frameBounds[frame][2];
                        if (rightEdge > maxX) {
                            maxX = rightEdge;
                        }
                        if (sprite.frameBounds[frame][1] < minY) {
                            minY = sprite.frameBounds[frame][1];
                        }
                        int bottomEdge = sprite.frameBounds[frame][1] + sprite.frameBounds[frame][3];
                        if (bottomEdge > maxY) {
                            maxY = bottomEdge;
                        }
                    }

                    // Boxes are scaled only after the union is updated, so bounds gathers unscaled
                    // values and is scaled once below.
                    if (scaled) {
                        sprite.frameBounds[frame][0] = (short) Scaler.scaleX(sprite.frameBounds[frame][0]);
                        sprite.frameBounds[frame][1] = (short) Scaler.scaleY(sprite.frameBounds[frame][1]);
                        sprite.frameBounds[frame][2] = (short) Scaler.scaleX(sprite.frameBounds[frame][2]);
                        sprite.frameBounds[frame][3] = (short) Scaler.scaleY(sprite.frameBounds[frame][3]);
                    }
                } else {
                    // Stores a reference to bounds before it is filled below, so these frames see
                    // the final, possibly scaled union as their collision box.
                    sprite.frameBounds[frame] = sprite.bounds;
                }
            }

            // Example: draws spanning x -4 to 12 and y -10 to 10 give bounds {-4, -10, 16, 20}.
            sprite.bounds[0] = (short) minX;
            sprite.bounds[1] = (short) minY;
            sprite.bounds[2] = (short) (maxX - minX);
            sprite.bounds[3] = (short) (maxY - minY);

            // unscaledBounds keeps the unscaled box for the off-screen test in paint, while
            // bounds holds the scaled one. Unscaled, both name the same array.
            if (scaled) {
                sprite.unscaledBounds = new short[4];
                for (int i = 0; i < 4; i++) {
                    sprite.unscaledBounds[i] = sprite.bounds[i];
                }
                sprite.bounds[0] = (short) Scaler.scaleX(sprite.bounds[0]);
                sprite.bounds[1] = (short) Scaler.scaleY(sprite.bounds[1]);
                sprite.bounds[2] = (short) Scaler.scaleX(sprite.bounds[2]);
                sprite.bounds[3] = (short) Scaler.scaleY(sprite.bounds[3]);
            } else {
                sprite.unscaledBounds = sprite.bounds;
            }

            int anchorCount = dataStream.read();
            sprite.anchorX = new short[anchorCount];
            sprite.anchorY = new short[anchorCount];
            for (int anchor = 0; anchor < anchorCount; anchor++) {
                if (is16Bit) {
                    sprite.anchorX[anchor] = dataStream.readShort();
                    sprite.anchorY[anchor] = dataStream.readShort();
                } else {
                    sprite.anchorX[anchor] = dataStream.readByte();
                    sprite.anchorY[anchor] = dataStream.readByte();
                }

                if (scaled) {
                    sprite.anchorX[anchor] = (short) Scaler.scaleX(sprite.anchorX[anchor]);
                    sprite.anchorY[anchor] = (short) Scaler.scaleY(sprite.anchorY[anchor]);
                }
            }

            int sequenceCount = dataStream.read();
            if (sequenceCount == 0) {
                // No sequences defined: play all frames in order
                sprite.sequences = new byte[1][animFrameCount];
                sprite.frameDurations = new short[1][animFrameCount];
                for (int frame = 0; frame < animFrameCount; frame++) {
                    sprite.sequences[0][frame] = (byte) frame;
                    sprite.frameDurations[0][frame] = 100;
                }
            } else {
                sprite.sequences = new byte[sequenceCount][];
                sprite.frameDurations = new short[sequenceCount][];
                for (int seq = 0; seq < sequenceCount; seq++) {
                    // Each step is a frame number byte followed by its 16-bit duration.
                    int sequenceLength = dataStream.read();
                    sprite.sequences[seq] = new byte[sequenceLength];
                    sprite.frameDurations[seq] = new short[sequenceLength];
                    for (int frame = 0; frame < sequenceLength; frame++) {
                        byte sequenceFrame = dataStream.readByte();
                        short duration = dataStream.readShort();
                        sprite.sequences[seq][frame] = sequenceFrame;
                        sprite.frameDurations[seq][frame] = duration;
                    }
                }
            }

            // Playback starts on the first sequence at step zero.
            sprite.currentSequence = sprite.sequences[0];
        }

        stream.close();
        dataStream.close();
        return frames;
    }

    /**
     * Loads the definition on the first use of a resource name and caches the result; later calls
     * with that name copy the cached sprite, so scaled only matters on the first load.
     */
    public AnimatedSprite(String resourceName, boolean scaled) throws IOException {
        AnimatedSprite cachedSprite = (AnimatedSprite) sprites.get(resourceName);
        if (cachedSprite != null) {
            copyFrom(cachedSprite);
            return;
        }

        loadFrames(resourceName, this, scaled);
        // Only the loading instance gets a name, so only it can later remove the cache entry in
        // release.
        this.name = resourceName;
        sprites.put(resourceName, this);
    }

    public AnimatedSprite(String resourceName) throws IOException {
        this(resourceName, false);
    }

    /**
     * The copy shares the source's animation arrays; position, visibility, repeat count and
     * playback position are copied as values.
     */
    public AnimatedSprite(AnimatedSprite source) {
        copyFrom(source);
    }

    /**
     * Array fields are assigned by reference, so all copies share them; frameTime, sequenceEnded,
     * name and frameIds are not taken over and keep their initial values.
     */
    private void copyFrom(AnimatedSprite source) {
        frames = source.frames;
        frameIndices = source.frameIndices;
        offsetsX = source.offsetsX;
        offsetsY = source.offsetsY;
        sequences = source.sequences;
        frameDurations = source.frameDurations;
        currentSequence = source.currentSequence;
        sequenceIndex = source.sequenceIndex;
        frameBounds = source.frameBounds;
        bounds = source.bounds;
        unscaledBounds = source.unscaledBounds;
        frameIndex = source.frameIndex;
        x = source.x;
        y = source.y;
        repeatCount = source.repeatCount;
        visible = source.visible;
        anchorX = source.anchorX;
        anchorY = source.anchorY;
    }

    /**
     * Returns a new two-element array {x, y}, so callers can change it without affecting the
     * sprite.
     */
    public final short[] getAnchor(int index) {
        return new short[]{anchorX[index], anchorY[index]};
    }

    /**
     * Tests the collision boxes of the frames both sprites show now, placed at their positions; a
     * box whose width and height are both zero or less never collides. Touching edges count as
     * overlap, e.g. a box ending at 20 and another starting at 20.
     */
    public final boolean collidesWith(AnimatedSprite other) {
        short[] thisBounds = frameBounds[currentSequence[frameIndex]];
        if (thisBounds[2] <= 0 && thisBounds[3] <= 0) {
            return false;
        }

        short[] otherBounds = other.frameBounds[other.currentSequence[other.frameIndex]];
        if (otherBounds[2] <= 0 && otherBounds[3] <= 0) {
            return false;
        }

        int thisLeft = x + thisBounds[0];
        int thisTop = y + thisBounds[1];
        int otherLeft = other.x + otherBounds[0];
        int otherTop = other.y + otherBounds[1];

        return thisLeft <= otherLeft + otherBounds[2]
                && thisLeft + thisBounds[2] >= otherLeft
                && thisTop <= otherTop + otherBounds[3]
                && thisTop + thisBounds[3] >= otherTop;
    }

    /**
     * These four read the current frame's collision box relative to x and y, while the getters
     * from getCenterX on read the union bounds.
     */
    public final int getBoundX() {
        return frameBounds[currentSequence[frameIndex]][0];
    }

    public final int getBoundWidth() {
        return frameBounds[currentSequence[frameIndex]][2];
    }

    public final int getBoundY() {
        return frameBounds[currentSequence[frameIndex]][1];
    }

    public final int getBoundHeight() {
        return frameBounds[currentSequence[frameIndex]][3];
    }

    /**
     * Number of steps in the current sequence, not frames of the sprite.
     */
    public final int getSequenceLength() {
        return currentSequence.length;
    }

    public final int getX() {
        return x;
    }

    /**
     * Example: x 100 with bounds {-4, -10, 16, 20} gives 100 - 4 + 8 = 104.
     */
    public final int getCenterX() {
        return x + bounds[0] + (bounds[2] >> 1);
    }

    public final int getCenterY() {
        return y + bounds[1] + (bounds[3] >> 1);
    }

    public final int getLeft() {
        return x + bounds[0];
    }

    public final int getTop() {
        return y + bounds[1];
    }

    public final int getRight() {
        return x + bounds[0] + bounds[2];
    }

    public final int getBottom() {
        return y + bounds[1] + bounds[3];
    }

    public final int getWidth() {
        return bounds[2];
    }

    public final int getHeight() {
        return bounds[3];
    }

    /**
     * Sum of step durations, e.g. 500 for the default sequence of five frames at 100 each.
     */
    public final int getSequenceDuration(int sequenceIndex) {
        int totalDuration = 0;
        for (int i = 0; i < sequences[sequenceIndex].length; i++) {
            totalDuration += frameDurations[sequenceIndex][i];
        }

        return totalDuration;
    }

    public final int getSequenceIndex() {
        return sequenceIndex;
    }

    /**
     * Moves to a step of the current sequence without resetting frameTime; values at or past the
     * sequence length are ignored.
     */
    public final void setFrame(int frame) {
        if (frame < currentSequence.length) {
            frameIndex = (byte) frame;
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Restarts playback at step zero with no elapsed time; a repeat count of 1 plays once and
     * holds the last step, 2 plays twice, zero or less loops.
     */
    public final void setSequence(int sequenceIndex, int repeatCount) {
        frameTime = frameIndex = 0;
        this.sequenceIndex = sequenceIndex;
        currentSequence = sequences[this.sequenceIndex];
        this.repeatCount = repeatCount;
        sequenceEnded = false;
    }

    /**
     * Adds elapsed time and passes as many steps as it covers, keeping the remainder in frameTime;
     * each pass subtracts the duration of the step current on entry. Example: durations of 100,
     * frameTime 0, deltaTime 250 moves two steps and leaves 50.
     */
    public final void advance(int deltaTime) {
        frameTime += deltaTime;
        short baseDuration = frameDurations[sequenceIndex][frameIndex];
        while (frameTime >= baseDuration) {
            frameIndex++;
            if (frameIndex >= currentSequence.length) {
                if (repeatCount > 1) {
                    frameIndex = 0;
                    repeatCount--;
                } else if (repeatCount > 0) {
                    // Holds the last step; later calls re-enter this branch and keep it there with
                    // sequenceEnded set.
                    frameIndex = currentSequence.length - 1;
                    sequenceEnded = true;
                } else {
                    // A repeat count of zero or less loops forever
                    frameIndex = 0;
                }
            }

            frameTime -= baseDuration;
        }
    }

    /**
     * Draws animation frame frameIndex, which is a frame number and not a step, at the sprite
     * position plus x and y; with scaleOffsets only the sprite position is passed through Scaler,
     * not x and y.
     */
    public final void paint(Graphics graphics, int frameIndex, int x, int y, boolean scaleOffsets) {
        if (this.visible) {
            int finalX;
            int finalY;
            if (scaleOffsets) {
                finalX = x + Scaler.scalePositionX(this.x);
                finalY = y + Scaler.scalePositionY(this.y);
            } else {
                finalX = x + this.x;
                finalY = y + this.y;
            }

            // The unscaled union is used here because draw offsets are never scaled either.
            int boundsX = finalX + unscaledBounds[0];
            int boundsY = finalY + unscaledBounds[1];

            // Skip drawing when the sprite lies entirely off screen
            if (boundsX < Display.screenWidth && boundsX + unscaledBounds[2] > 0 && boundsY < Display.screenHeight && boundsY + unscaledBounds[3] > 0) {
                short[] frameImageIndices = frameIndices[frameIndex];
                short[] frameOffsetsX = offsetsX[frameIndex];
                short[] frameOffsetsY = offsetsY[frameIndex];
                // Draws in reverse so the first listed image is painted last and ends up on top.
                for (int i = frameImageIndices.length - 1; i >= 0; i--) {
                    frames[frameImageIndices[i]].draw(graphics, finalX + frameOffsetsX[i], finalY + frameOffsetsY[i]);
                }
            }
        }
    }

    public final void paint(Graphics graphics, int x, int y, boolean scaleOffsets) {
        paint(graphics, currentSequence[frameIndex], x, y, true);
    }

    /**
     * Draws the current step's frame with the sprite position left unscaled.
     */
    public final void paint(Graphics graphics, int x, int y) {
        paint(graphics, currentSequence[frameIndex], x, y, false);
    }

    public final void paint(Graphics graphics, int x, int y, int anchor) {
        paintAligned(graphics, currentSequence[frameIndex], x, y, anchor);
    }

    /**
     * Shifts x and y so an edge or centre of the union bounds lands on them: bit 4 left, 8 right,
     * 1 horizontal centre, 16 top, 32 bottom, 2 vertical centre, tested in that order per axis.
     * Example: bounds {-4, -10, 16, 20} with bit 8 subtracts 12 from x, putting the right edge at
     * x.
     */
    public final void paintAligned(Graphics graphics, int frameIndex, int x, int y, int anchor) {
        if ((anchor & 4) != 0) {
            x -= bounds[0];
        } else if ((anchor & 8) != 0) {
            x -= bounds[0] + bounds[2];
        } else if ((anchor & 1) != 0) {
            x -= bounds[0] + (bounds[2] >> 1);
        }

        if ((anchor & 16) != 0) {
            y -= bounds[1];
        } else if ((anchor & 32) != 0) {
            y -= bounds[1] + bounds[3];
        } else if ((anchor & 2) != 0) {
            y -= bounds[1] + (bounds[3] >> 1);
        }

        paint(graphics, frameIndex, x, y, false);
    }

    /**
     * Only the instance that loaded a resource has a name, so on copies this does nothing.
     * Otherwise it removes this sprite from each image's user list, drops images left with no
     * users, and removes the name so the next constructor reloads.
     */
    public final void release() {
        if (this.name != null) {
            if (frameIds != null) {
                for (int i = 0; i < frameIds.length; i++) {
                    String frameKey = String.valueOf(frameIds[i]);
                    AnimatedSprite[] users = (AnimatedSprite[]) spriteUsers.get(frameKey);
                    if (users != null) {
                        for (int j = 0; j < users.length; j++) {
                            if (users[j] == this) {
                                AnimatedSprite[] newUsers = new AnimatedSprite[users.length - 1];
                                System.arraycopy(users, 0, newUsers, 0, j);
                                System.arraycopy(users, j + 1, newUsers, j, newUsers.length - j);
                                users = newUsers;
                                break;
                            }
                        }

                        // An emptied list removes the image from both tables together, keeping
                        // their keys matched.
                        if (users.length == 0) {
                            imageCache.remove(frameKey);
                            spriteUsers.remove(frameKey);
                        } else {
                            spriteUsers.put(frameKey, users);
                        }
                    }
                }
            }

            sprites.remove(this.name);
        }
    }

    /**
     * Empties all three tables; sprites already built keep their own arrays and images.
     */
    public static void clearCaches() {
        sprites.clear();
        spriteUsers.clear();
        imageCache.clear();
    }
}

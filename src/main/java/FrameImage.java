/*
 * Wraps an MIDP Image, or a region of one, with a transform so the same pixels can be drawn
 * cropped, mirrored or rotated; width and height describe the drawn result. Derived frames share
 * the source's Image object.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameImage {
    private Image image;
    private int transform = 0;
    private int sourceX;
    private int sourceY;
    public short width;
    public short height;
    /**
     * Set for a sub-region; cropped or transformed frames draw through drawRegion, all others
     * through drawImage.
     */
    private boolean cropped;

    public FrameImage(byte[] imageData) {
        loadImage(imageData);
    }

    public FrameImage(int resourceId) {
        loadImage(Game.readPakEntry(resourceId));
    }

    public FrameImage(String resourcePath) {
        loadImage(Game.readResource(resourcePath, false));
    }

    /**
     * Keeps the source's region but replaces its transform rather than combining the two.
     */
    public FrameImage(FrameImage source, int transform) {
        this.image = source.image;
        this.transform = transform;
        this.sourceX = source.sourceX;
        this.sourceY = source.sourceY;
        this.cropped = source.cropped;
        // Rotating transforms swap width and height
        if (transform >= 4) {
            this.width = source.height;
            this.height = source.width;
        } else {
            this.width = source.width;
            this.height = source.height;
        }
    }

    private void loadImage(byte[] imageData) {
        this.image = Image.createImage(imageData, 0, imageData.length);
        this.width = (short) this.image.getWidth();
        this.height = (short) this.image.getHeight();
    }

    public FrameImage(FrameImage source, int x, int y, int width, int height) {
        this.width = (short) width;
        this.height = (short) height;
        this.image = source.image;
        this.sourceX = x;
        this.sourceY = y;
        // A region covering the whole image at 0, 0 leaves cropped false, so it draws with
        // drawImage.
        if (this.sourceX != 0 || this.sourceY != 0 || this.width != source.width || this.height != source.height) {
            this.cropped = true;
        }
    }

    public final void draw(Graphics graphics, int x, int y, int anchor) {
        if (this.cropped || this.transform != 0) {
            // Stored width and height are after rotation, so the source region passes them swapped
            // back; a 10 by 20 region rotated is stored 20 by 10 and read as 10 by 20.
            if (this.transform >= 4) {
                graphics.drawRegion(this.image, this.sourceX, this.sourceY, this.height, this.width, this.transform, x, y, anchor);
            } else {
                graphics.drawRegion(this.image, this.sourceX, this.sourceY, this.width, this.height, this.transform, x, y, anchor);
            }
        } else {
            graphics.drawImage(this.image, x, y, anchor);
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        if (this.cropped || this.transform != 0) {
            if (this.transform >= 4) {
                graphics.drawRegion(this.image, this.sourceX, this.sourceY, this.height, this.width, this.transform, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawRegion(this.image, this.sourceX, this.sourceY, this.width, this.height, this.transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // MIDP treats anchor 0 as top-left, matching the drawRegion calls above.
            graphics.drawImage(this.image, x, y, 0);
        }
    }
}

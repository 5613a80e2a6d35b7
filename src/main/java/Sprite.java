import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-frame sprite renderer with automatic anchor calculation.
 * Frames are cut from a regular grid inside a region of the image.
 *
 * @see Image
 * @see Graphics
 **/
public final class Sprite {
    /**
     * Image for the sprite.
     **/
    public Image image;
    /**
     * Width of a frame in the sprite.
     **/
    public int frameWidth;
    /**
     * Height of a frame in the sprite.
     **/
    public int frameHeight;
    /**
     * Optional mapping from requested frame to frame in the image.
     **/
    public int[] frameOrder;
    protected int[] frameX;
    protected int[] frameY;

    /**
     * Instances come only from create.
     */
    private Sprite() {
    }

    /**
     * The region must lie inside the image and be an exact multiple of the frame size, else
     * IllegalArgumentException. Frames are numbered row by row: a 64x32 region of 16x16 frames
     * gives 4x2 = 8 frames, and frame 5 sits at (imageX+16, imageY+16).
     */
    public static final Sprite create(Image image, int imageX, int imageY, int width, int height, int frameWidth, int frameHeight) {
        int totalWidth = image.getWidth();
        int totalHeight = image.getHeight();

        if ((imageX < 0) || (imageY < 0) || (width <= 0) || (height <= 0) || (imageX + width > totalWidth) || (imageY + height > totalHeight) || (frameWidth <= 0) || (frameHeight <= 0) || (width % frameWidth != 0) || (height % frameHeight != 0))
            throw new IllegalArgumentException();
        Sprite s = new Sprite();
        s.image = image;
        s.frameWidth = frameWidth;
        s.frameHeight = frameHeight;
        int xFrames = width / frameWidth;
        int yFrames = height / frameHeight;

        int count = xFrames * yFrames;
        s.frameX = new int[count];
        s.frameY = new int[count];

        /* set the x and y coordinates for the frames in the image */
        for (int yFrame = yFrames; --yFrame >= 0; ) {
            for (int xFrame = xFrames; --xFrame >= 0; ) {
                int idx = yFrame * xFrames + xFrame;
                s.frameX[idx] = (imageX + frameWidth * xFrame);
                s.frameY[idx] = (imageY + frameHeight * yFrame);
            }
        }

        return s;
    }

    /**
     * Draws the sprite using the given graphics context.
     *
     * @param g      Graphics context for the drawing.
     * @param frame  Frame to draw.
     * @param x      X-coordinate of where the sprite should be drawn.
     * @param y      Y-coordinate of where the sprite should be drawn.
     * @param anchor Anchor flags to apply.
     **/
    public final void paint(Graphics g, int frame, int x, int y, int anchor) {

        /* apply offsets for the sprite's top-left location depending on the anchoring */

        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER wins over RIGHT when both are set; odd widths round down, so a 15-wide frame
            // shifts by 7.
            x -= frameWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameWidth;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frameHeight;
        }

        // Remapping happens after anchoring; the requested and mapped indexes are used unchecked,
        // so out-of-range values throw.
        if (frameOrder != null)
            frame = frameOrder[frame];

        /* set the clip to the sprite's bounds */

        g.setClip(x, y, frameWidth, frameHeight);

        /* draw the image shifted so that the frame lands inside the clip */

        int dx = x - frameX[frame];
        int dy = y - frameY[frame];

        // The whole image is drawn, offset so the chosen frame lands at (x, y); the clip hides the
        // rest and stays set after this call.
        g.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}

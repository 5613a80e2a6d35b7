/*
 * Checks that Sprite.create refuses regions the frame size does not evenly divide or that overrun
 * the image, numbers frames row by row, and that paint shifts each frame by its anchor, read back
 * through the clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SpriteTest {
    private static Image image(int width, int height) {
        Game.midlet(); // images need the emulator's device
        return Image.createImage(width, height);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRegionThatIsNoExactMultipleOfTheFrameIsRefused() {
        Sprite.create(image(96, 150), 0, 0, 96, 150, 96, 26);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRegionOutsideTheImageIsRefused() {
        // Starting at y 25, a height of 150 ends at 175, past the 150-pixel image, although 25
        // divides 150.
        Sprite.create(image(96, 150), 0, 25, 96, 150, 96, 25);
    }

    @Test
    public void framesAreNumberedRowByRowFromTheRegionsCorner() {
        Sprite sprite = Sprite.create(image(80, 40), 16, 8, 64, 32, 16, 16);
        // Four 16-pixel frames fill each 64-wide row, so frame 5 is row 1, column 1: x is 16 plus
        // 16, y is 8 plus 16.
        assertEquals(32, sprite.frameX[5]);
        assertEquals(24, sprite.frameY[5]);
        assertEquals(64, sprite.frameX[3]);
        assertEquals(8, sprite.frameY[3]);
    }

    @Test
    public void paintPlacesTheFrameByItsAnchorWithHcenterBeforeRight() {
        Sprite sprite = Sprite.create(image(30, 20), 0, 0, 30, 20, 15, 10);
        Graphics g = image(100, 100).getGraphics();
        sprite.paint(g, 1, 50, 50, Graphics.HCENTER | Graphics.RIGHT | Graphics.VCENTER);
        // HCENTER wins over RIGHT: 50 minus 15/2 in integers gives 43, and 50 minus 10/2 gives 45.
        assertEquals(43, g.getClipX());
        assertEquals(45, g.getClipY());
        sprite.paint(g, 2, 50, 50, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(35, g.getClipX());
        assertEquals(40, g.getClipY());
        sprite.paint(g, 0, 50, 50, Graphics.TOP | Graphics.LEFT);
        assertEquals(50, g.getClipX());
        assertEquals(15, g.getClipWidth());
    }
}

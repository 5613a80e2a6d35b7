import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Hides the shown canvas behind a form once the logo is up. It checks that the frame loop leaves
 * its state and boot image untouched while hidden, and moves on again once the canvas is shown.
 */
public class Job19HiddenTest {
    @Test
    public void whileHiddenTheLoopNeitherPaintsNorMovesTheBootOnAndOnShowItGoesOn() throws Exception {
        GameCanvas canvas = Game.shown();
        Game.waitFor("the logo", 15000, () -> canvas.state == 50);
        Display display = Display.getDisplay(Game.midlet());
        display.setCurrent(new Form(""));
        Game.waitFor("hideNotify", 2000, () -> canvas.hidden);
        // The pause lets a frame already under way finish before the marker values are set.
        Thread.sleep(300);

        // Marker values: a painted frame would reload the boot image or move state away from -888.
        canvas.bootImage = null;
        canvas.state = -888;
        Thread.sleep(2500);
        assertEquals(-888, canvas.state);
        assertNull(canvas.bootImage); // no paint loaded cmcc.png

        display.setCurrent(canvas);
        // Once the canvas is shown again, a change of state proves the loop has resumed.
        Game.waitFor("the boot sequence to go on", 5000, () -> canvas.state != -888);
    }
}

/*
 * Watches the MIDlet's shown canvas while its own frame loop runs the boot, recording the colour
 * of each distinct boot image. It then checks that a key press on the logo, state 50, reaches the
 * title menu, state 51.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Job01StartTest {
    @Test
    public void bootImagesThenLogoThenAKeyOpensTheTitleMenu() throws Exception {
        GameCanvas canvas = Game.shown();
        List<Integer> bootColours = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 s, and stops early once state 50 is reached, so a stalled
        // boot fails the assertions below instead of hanging.
        while (canvas.state != 50 && System.currentTimeMillis() < end) {
            Image boot = canvas.bootImage;
            if (boot != null) {
                int[] rgb = new int[1];
                boot.getRGB(rgb, 0, 1, 0, 0, 1, 1);
                int colour = rgb[0] & 0xffffff;
                // Only a change of colour is recorded, so an image seen over many polls counts
                // once.
                if (bootColours.isEmpty() || bootColours.get(bootColours.size() - 1) != colour) {
                    bootColours.add(colour);
                }
            }
            Thread.sleep(20);
        }
        // cmcc.png, then mbox.png (the placeholders' colours), then the logo
        assertEquals(Arrays.asList(0xc0c0c0, 0xa0a0c0), bootColours);
        assertEquals(50, canvas.state);

        // DOWN goes through the display's event queue as the keypad would; it is not SELECT, so
        // leaving the logo does not depend on SELECT here.
        Game.press(Game.DOWN);
        Game.waitFor("the title menu", 2000, () -> canvas.state == 51);
    }
}

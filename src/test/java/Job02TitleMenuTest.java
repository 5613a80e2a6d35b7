/*
 * Checks the title menu's selection by sampling a pixel at the left edge of each entry: the frame
 * colour marks the chosen entry, the background colour the others.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Job02TitleMenuTest {
    private static final int FRAME = 0x806020; // menukuang.png
    private static final int BACKGROUND = 0x305030; // jiemian.png

    @Test
    public void upWrapsToTheLastEntryAndSelectOnHelpOpensHelp() {
        Game game = Game.atTitle();
        assertEquals(FRAME, game.pixel(2, 77)); // entry 1 framed
        // UP on the first entry wraps to the last, index 2.
        game.key(Game.UP);
        assertEquals(2, game.get("menuSelection"));
        assertEquals(FRAME, game.pixel(2, 137));
        assertEquals(BACKGROUND, game.pixel(2, 77));

        game.key(Game.POUND); // chooses nothing
        assertEquals(51, game.canvas.state);
        // From index 2, UP moves to index 1, the help entry, and SELECT opens help, state 60.
        game.key(Game.UP, Game.SELECT);
        assertEquals(60, game.canvas.state);
    }
}

/*
 * Drives the help screen from the title and from the pause menu. It checks that the page index
 * wraps both ways, and that a soft key returns to the state help was opened from.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Job03HelpTest {
    @Test
    public void pagesFlipAndWrapAndASoftKeyReturnsWhereHelpWasOpened() {
        Game game = Game.atTitle().key(Game.DOWN, Game.SELECT);
        assertEquals(60, game.canvas.state);
        // UP on page 0 wraps to the last page, 4, and DOWN wraps back to 0.
        game.key(Game.UP);
        assertEquals(4, game.get("helpPage"));
        game.key(Game.DOWN);
        assertEquals(0, game.get("helpPage"));
        game.key(Game.DOWN, Game.LEFT); // LEFT flips nothing
        assertEquals(1, game.get("helpPage"));
        game.key(Game.SOFT_RIGHT);
        assertEquals(51, game.canvas.state);

        // In the player turn, SOFT_LEFT opens the pause menu and its third entry opens help;
        // SOFT_LEFT there returns to state 300, not the title.
        game = Game.playerTurn().key(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.SELECT);
        assertEquals(60, game.canvas.state);
        game.key(Game.SOFT_LEFT);
        assertEquals(300, game.canvas.state);
    }
}

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Removes stage 1's generals from the board and ends the turn. It checks that the game-over screen
 * follows, that a key returns to the title, and that help opened there returns to the title.
 */
public class Job17GameOverTest {
    @Test
    public void withEveryGeneralDeadTheGameOverScreenComesAndAKeyReturnsToTheTitle() {
        // The pause menu is opened and closed once before the generals are removed.
        Game game = Game.playerTurn().key(Game.SOFT_LEFT, Game.SOFT_RIGHT); // paused once
        for (int i = 1; i <= 2; i++) { // stage 1's generals leave the board
            game.unit(i).visible = false;
            game.board().clearMark(game.unit(i).x, game.unit(i).y);
        }
        // Paints to state 1500, then one more frame, before sampling the screen.
        game.key(Game.POUND, Game.SELECT).paintUntil(1500).paint();
        assertEquals(100, game.subState());
        assertEquals(0x402020, game.pixel(2, 2)); // jieshu.png
        game.key(Game.RIGHT);
        assertEquals(51, game.canvas.state);
        game.key(Game.DOWN, Game.SELECT, Game.SOFT_RIGHT); // help, and back to the title
        assertEquals(51, game.canvas.state);
    }
}

/*
 * Moves the board cursor from the start of the player turn. It checks the starting cell, the
 * subState that picks the lower panel, the stop at the top edge and the view's scroll.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Job09BoardTest {
    @Test
    public void theCursorStartsOnTheFirstGeneralMovesStopsAtTheEdgesAndTheViewFollows() {
        Game game = Game.playerTurn();
        Stroke cursor = game.cursor();
        assertEquals(5, cursor.x);
        assertEquals(6, cursor.y);
        assertEquals(100, game.subState()); // over a unit: its panel

        game.key(Game.UP);
        assertEquals(5, cursor.y);
        assertEquals(50, game.subState()); // over an empty cell: the key hints
        // Seven more UPs from y 5 would pass the top edge, so y must stop at 0.
        for (int i = 0; i < 7; i++) {
            game.key(Game.UP);
        }
        assertEquals(0, cursor.y); // stops at the edge
        assertTrue((Integer) game.get("viewY") < 6);
        // Six LEFTs from x 5 leave x at 1, and RIGHT afterwards still moves one cell.
        for (int i = 0; i < 6; i++) {
            game.key(Game.LEFT);
        }
        assertEquals(1, cursor.x);
        game.key(Game.RIGHT);
        assertEquals(2, cursor.x);
    }
}

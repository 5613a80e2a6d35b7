/*
 * Selects the first general, which marks its move range as board flags. The test then tries a cell
 * out of range, cancels with the right soft key, and finally moves to a reachable cell.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Job10MoveTest {
    @Test
    public void aGeneralMovesWithinFourClearStepsAndRightSoftPutsItBack() {
        Game game = Game.playerTurn(); // 孙权 (unit 1) at (5,6), stage 1
        Stroke general = game.unit(1);
        TileBoard board = game.board();
        game.key(Game.SELECT);
        assertEquals(400, game.canvas.state);
        // Flag 1 marks a reachable cell; 100 marks a cell left out of the range.
        assertEquals(1, board.getFlag(6, 7)); // in range
        assertEquals(100, board.getFlag(8, 7)); // terrain 2, four steps away: left out
        assertEquals(100, board.getFlag(7, 7));

        // A cell five steps away is refused: state 400 stays and the general does not move.
        game.key(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.SELECT); // (10,6): 5 steps
        assertEquals(400, game.canvas.state);
        assertEquals(5, general.x);

        // SOFT_RIGHT puts the general back, returns to state 300 and clears the range flags to 0.
        game.key(Game.SOFT_RIGHT);
        assertEquals(300, game.canvas.state);
        assertEquals(5, general.x);
        assertEquals(6, general.y);
        assertEquals(0, board.getFlag(6, 7));

        // Four steps to (9,6) are accepted: state 500, and the unit's mark moves from (5,6) to
        // (9,6), leaving -1 at the old cell.
        game.key(Game.SELECT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.SELECT); // (9,6)
        assertEquals(500, game.canvas.state);
        assertEquals(9, general.x);
        assertEquals(1, board.getMark(9, 6));
        assertEquals(-1, board.getMark(5, 6));
    }
}

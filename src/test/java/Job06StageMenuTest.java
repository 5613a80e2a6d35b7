/*
 * Checks the stage menu's three entries: number keys jump straight to an entry, arrows move with
 * wrap-around, and choosing the first entry starts the player turn.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Job06StageMenuTest {
    @Test
    public void numberKeysAndArrowsMoveTheChoiceAndFightStartsThePlayerTurn() {
        Game game = Game.newGame().toStageMenu();
        // The key code is the character '3', which picks index 2; '1' picks index 0.
        game.key('3');
        assertEquals(2, game.get("selection"));
        game.key('1');
        assertEquals(0, game.get("selection"));
        // UP from index 0 wraps to 2; two DOWNs then go 2, 0, 1.
        game.key(Game.UP);
        assertEquals(2, game.get("selection"));
        game.key(Game.DOWN, Game.DOWN);
        assertEquals(1, game.get("selection"));
        game.key('2', Game.POUND); // '#' chooses nothing
        assertEquals(1, game.get("selection"));
        assertEquals(105, game.subState());
        game.key('1', Game.SELECT);
        assertEquals(300, game.canvas.state);
    }
}

/*
 * After a one-step move the command menu opens. The test checks how arrows set actionType, that
 * POUND undoes the move, and that choosing the default command ends the general's action.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Job11CommandMenuTest {
    @Test
    public void arrowsChooseTheCommandPoundCancelsTheMoveAndWaitEndsTheGeneralsAction() {
        Game game = Game.playerTurn();
        Stroke general = game.unit(1);
        game.key(Game.SELECT, Game.RIGHT, Game.SELECT);
        assertEquals(500, game.canvas.state);
        assertEquals(6, general.x);
        // Each arrow picks its own command: LEFT 2, RIGHT 3, UP 1; DOWN has none and keeps the
        // current one.
        game.key(Game.LEFT);
        assertEquals(2, game.get("actionType"));
        game.key(Game.RIGHT);
        assertEquals(3, game.get("actionType"));
        game.key(Game.DOWN); // no command below
        assertEquals(3, game.get("actionType"));
        game.key(Game.UP);
        assertEquals(1, game.get("actionType"));

        // POUND undoes the move: the general and its board mark go back to (5,6).
        game.key(Game.POUND);
        assertEquals(300, game.canvas.state);
        assertEquals(5, general.x);
        assertEquals(1, game.board().getMark(5, 6));

        // SELECT on command 1 ends the action: the low two bits of flags read 1, and the cursor
        // jumps to the next general.
        game.paint().key(Game.SELECT, Game.RIGHT, Game.SELECT, Game.SELECT).paint();
        assertEquals(1, general.flags & 3); // acted
        assertEquals(300, game.canvas.state);
        assertEquals(9, game.cursor().y); // on the next general, 周瑜 at (5,9)
    }
}

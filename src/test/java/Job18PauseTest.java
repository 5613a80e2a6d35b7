import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Job18PauseTest {
    @Test
    public void leftSoftPausesContinueAndRightSoftResumeAndRestartGoesToTheTitle() {
        Game game = Game.playerTurn().key(Game.SOFT_LEFT);
        assertEquals(1700, game.canvas.state);
        game.key(Game.POUND); // not a pause menu key
        assertEquals(1700, game.canvas.state);
        game.key(Game.SELECT);
        assertEquals(300, game.canvas.state);
        assertEquals(100, game.subState());

        game.key(Game.SOFT_LEFT, Game.SOFT_RIGHT);
        assertEquals(300, game.canvas.state);
        assertEquals(100, game.subState());

        game.key(Game.SOFT_LEFT, Game.DOWN, Game.SELECT);
        assertEquals(51, game.canvas.state);
    }
}

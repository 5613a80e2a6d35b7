import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Job14EndTurnTest {
    @Test
    public void poundOpensTheEndTurnMenuPoundGoesBackAndSelectStartsTheEnemyPhase() {
        Game game = Game.playerTurn().key(Game.POUND);
        assertEquals(20, game.subState());
        game.key(Game.UP); // the menu has one entry
        assertEquals(20, game.subState());
        game.key(Game.POUND);
        assertEquals(300, game.canvas.state);
        assertEquals(100, game.subState());
        game.key(Game.POUND, Game.SELECT);
        assertEquals(1100, game.canvas.state); // the enemy phase, its first enemy moving
    }
}

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Moves the first general to (9,6), ends the player turn and lets the enemy phase run to its end.
 * It then checks that a far enemy has moved closer, that the general was hit, and that every
 * visible unit's acted bits are cleared.
 */
public class Job15EnemyPhaseTest {
    @Test
    public void enemiesCloseInAndAttackThenThePlayerTurnStartsWithNoActedMarks() {
        Game game = Game.playerTurn();
        game.key(Game.SELECT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.SELECT, Game.SELECT); // 孙权 waits at (9,6)
        Stroke farEnemy = game.unit(12); // at (15,10)
        int farX = farEnemy.x, farY = farEnemy.y;
        // Waits first for the enemy phase, state 1100, then for the return to the player turn,
        // state 300.
        game.paint().key(Game.POUND, Game.SELECT).paintUntil(1100).paintUntil(300);

        // Folds each cell into a single number, x * 16 + y, to compare the enemy's cell before and
        // after.
        assertNotEquals(farX * 16 + farY, farEnemy.x * 16 + farEnemy.y);
        assertTrue(Math.abs(farEnemy.x - 9) + Math.abs(farEnemy.y - 6) < 10);
        assertTrue("孙权 was hit", game.unit(1).health < 175);
        for (int i = 0; i < 15; i++) {
            if (game.unit(i).visible) {
                assertEquals(0, game.unit(i).flags & 3);
            }
        }
    }
}

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Wins a stage by killing its last enemy. At stage 1 this checks the move to stage 2's story and
 * board; at stage 4 it checks the closing title and the return to the title menu.
 */
public class Job16VictoryTest {
    /** Leaves the archer at (9,7) as the stage's last enemy and kills it with 孙权. */
    private static void killTheLastEnemy(Game game) {
        // Hides each visible unit from 7 to 14 and clears its board mark, so none of them remains
        // on the board.
        for (int i = 7; i < 15; i++) {
            Stroke enemy = game.unit(i);
            if (enemy.visible) {
                enemy.visible = false;
                game.board().clearMark(enemy.x, enemy.y);
            }
        }
        // Health 1 lets the first hit kill the archer.
        game.unit(6).health = 1;
        game.key(Game.SELECT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.SELECT);
        // Moves to (9,6), attacks the archer below at (9,7), and paints until state 1500.
        game.key(Game.LEFT, Game.SELECT, Game.DOWN, Game.SELECT).paintUntil(1500);
    }

    @Test
    public void theLastKillWinsTheStageAndAfterStageFourTheClosingTitleLeadsToTheMenu() {
        Game game = Game.playerTurn();
        killTheLastEnemy(game);
        // Paints to state 1600, then one frame more, to land on the next stage's story.
        game.paintUntil(1600).paint();
        assertEquals(2, game.get("stage"));
        assertEquals(400, game.subState()); // stage 2's story
        assertEquals(1, game.board().getMark(7, 7)); // stage 2's board

        // Setting stage to 4 turns the same win into the final stage's win.
        game = Game.playerTurn().set("stage", 4);
        killTheLastEnemy(game);
        game.paintUntil(1600).paint();
        assertEquals(700, game.subState()); // the closing title
        game.key(Game.SELECT);
        assertEquals(51, game.canvas.state);
    }
}

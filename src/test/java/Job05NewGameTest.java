/*
 * Follows the new-game path from the title: the loading screen, then stage 1's set-up of units and
 * board marks, then the story lines that SELECT steps through to the stage menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class Job05NewGameTest {
    /**
     * Colour sampled at (40,104) while state 53, the loading screen, is current.
     */
    private static final int LOADING_BAR = 0x800080;

    @Test
    public void loadingSetsUpStageOneAndSelectWalksTheStoryToTheStageMenu() {
        Game game = Game.atTitle().key(Game.SELECT);
        assertEquals(53, game.canvas.state);
        assertEquals(LOADING_BAR, game.pixel(40, 104));
        // Paints until state 1600, then one more frame, after which the first story line, subState
        // 300, is showing.
        game.paintUntil(1600).paint();
        assertEquals(300, game.subState());

        assertTrue(game.unit(1).visible);
        assertTrue(game.unit(2).visible);
        assertFalse(game.unit(0).visible);
        assertFalse(game.unit(3).visible);
        int enemies = 0;
        // Units 4 to 14 are searched for enemies; each visible one must have its own index marked
        // on the board at its cell.
        for (int i = 4; i < 15; i++) {
            Stroke unit = game.unit(i);
            if (unit.visible) {
                enemies++;
                assertEquals(i, game.board().getMark(unit.x, unit.y));
            }
        }
        assertEquals(6, enemies);
        assertEquals(1, game.board().getMark(5, 6));
        assertEquals(2, game.board().getMark(5, 9));

        game.key(Game.SELECT);
        assertEquals(301, game.subState());
        game.key(Game.DOWN); // only SELECT moves the dialogue on
        assertEquals(301, game.subState());
        for (int line = 302; line <= 312; line++) {
            game.key(Game.SELECT);
            assertEquals(line, game.subState());
        }
        game.key(Game.SELECT);
        assertEquals(105, game.subState());
    }
}

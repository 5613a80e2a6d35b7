import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RulesTest {
    /** A stage 1 game whose board is cleared, with unit 1 alone at (x,y) as the current unit. */
    private static Game clearBoard(int x, int y) {
        Game game = Game.playerTurn();
        game.board().reset();
        game.unit(1).x = x;
        game.unit(1).y = y;
        game.board().setMark(x, y, 1);
        return game.set("currentUnit", 1);
    }

    @Test
    public void findPathTakesTheFirstClearLThenTheOtherAndRefusesBlockedOrOffBoardCells() {
        Game game = clearBoard(5, 5);
        assertEquals(1, game.call("findPath", 7, 7)); // along x first
        game.board().setMark(6, 5, 9);
        assertEquals(2, game.call("findPath", 7, 7)); // the other corner, along y first
        game.board().setMark(5, 6, 8);
        assertEquals(-1, game.call("findPath", 7, 7));
        assertEquals(-1, game.call("findPath", 0, 5));
        assertEquals(-1, game.call("findPath", 5, 16));
    }

    @Test
    public void findPathRefusesAPathThroughTerrainThatDecodeCellFlags() {
        Game game = clearBoard(5, 7);
        assertEquals(1, game.call("findPath", 9, 7));
        assertEquals(2, game.board().decodeCell(7, 7, 1)); // stage 1's terrain 2 at (7,7)
        assertEquals(-1, game.call("findPath", 9, 7));
        assertEquals(-1, game.call("findPath", 7, 7));
        assertEquals(1, game.call("findPath", 6, 7));
    }
}

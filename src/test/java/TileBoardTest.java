/*
 * Checks that TileBoard.decodeCell reads two-bit cells from packed stage tables after reset, that
 * getFlag gives 100 for value 3 and 0 for value 1, and how stage numbers outside one to three map
 * to tables.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TileBoardTest {
    @Test
    public void decodeCellReadsTwoBitsACellFirstCellHighestAndFlagsBlockingTerrain() {
        TileBoard board = new TileBoard();
        board.reset();
        // stage 1, entry 0 = 0xff59: cells 0 to 7 of row 0 are 3 3 3 3 1 1 2 1
        assertEquals(3, board.decodeCell(0, 0, 1));
        assertEquals(100, board.getFlag(0, 0));
        assertEquals(1, board.decodeCell(4, 0, 1));
        assertEquals(0, board.getFlag(4, 0));
        assertEquals(2, board.decodeCell(6, 0, 1));
        // With eight cells per entry and the first cell highest, cell 3 shifts by 14 minus 2 times
        // 3.
        assertEquals(3, board.decodeCell(3, 1, 1)); // entry 2, shift 8
    }

    @Test
    public void stagesSixToEightReuseOneToThreeAndAnyOtherGivesOne() {
        TileBoard board = new TileBoard();
        board.reset();
        // cell (2,0) is 3, 0 and 1 in the tables of stages 1, 2 and 3
        assertEquals(3, board.decodeCell(2, 0, 6));
        assertEquals(0, board.decodeCell(2, 0, 7));
        assertEquals(1, board.decodeCell(2, 0, 8));
        assertEquals(1, board.decodeCell(0, 0, 9));
        assertEquals(1, board.decodeCell(0, 0, 0));
        assertEquals(0, board.getFlag(0, 0));
    }
}

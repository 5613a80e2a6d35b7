import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Opens the save dialog from the stage menu's second entry. Declining it leaves no record store at
 * all; accepting it writes record 1, whose bytes are then read back.
 */
public class Job07SaveTest {
    @Test
    public void noWritesNothingAndYesWritesStageAndTheGeneralsAsRecordOne() throws Exception {
        Game game = Game.newGame().toStageMenu();
        game.key('2', Game.SELECT);
        assertEquals(120, game.subState());
        assertTrue("the save dialog asks 储存吗?", game.showsDialogLine("储存吗?"));

        // DOWN moves to the second answer, and choosing it returns to the stage menu without
        // writing.
        game.key(Game.DOWN, Game.SELECT);
        assertEquals(105, game.subState());
        assertNull(RecordStore.listRecordStores());

        // The high byte holds the level and the low byte the experience.
        game.unit(0).levelExperience = 0x0125; // level 1, experience 37
        game.unit(3).levelExperience = 0x0302;
        game.key('2', Game.SELECT, Game.SELECT);
        assertEquals(103, game.subState());
        RecordStore store = RecordStore.openRecordStore("samkukji2", false);
        // The first two bytes hold stage 1; then units 0 to 3 each add a level byte and an
        // experience byte, ending with 3, 2 for unit 3.
        assertArrayEquals(new byte[]{0, 1, 1, 0x25, 1, 0, 1, 0, 3, 2}, store.getRecord(1));
        store.closeRecordStore();
    }
}

/*
 * Opens the load dialog from the stage menu's third entry twice. With no record store the game is
 * left as it was. After a record is added, its stage and the generals' levels are set up.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Job08LoadTest {
    @Test
    public void loadWithNoSaveKeepsTheGameAndASaveSetsUpItsStage() throws Exception {
        Game game = Game.newGame().toStageMenu();
        // These are values that a load would overwrite, so finding them unchanged shows that
        // nothing was read.
        game.set("stage", 2);
        game.unit(0).levelExperience = 0x0500;
        game.key('3', Game.SELECT);
        assertEquals(130, game.subState());
        assertTrue("the load dialog asks 读取进度吗?", game.showsDialogLine("读取进度吗?"));
        // Accepting with no store returns to the stage menu after one more frame.
        game.key(Game.SELECT).paint();
        assertEquals(105, game.subState()); // back on the stage menu
        assertEquals(2, game.get("stage"));
        assertEquals(0x0500, game.unit(0).levelExperience);

        RecordStore store = RecordStore.openRecordStore("samkukji2", true);
        // Stage 3 in the first two bytes, then a level and experience pair for each of units 0 to
        // 3.
        byte[] save = {0, 3, 2, 0, 1, 0x25, 1, 0, 1, 0};
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
        // The first SELECT opens the dialog and the second accepts it; painting to state 1600
        // waits out the loading.
        game.paint().toStageMenu().key('3', Game.SELECT, Game.SELECT).paintUntil(1600);
        assertEquals(3, game.get("stage"));
        assertEquals(0x0200, game.unit(0).levelExperience);
        assertEquals(0x0125, game.unit(1).levelExperience);
        assertTrue(game.unit(3).visible); // stage 3 places all four generals
        assertEquals(190, game.unit(0).health); // health of a level 2 general
    }
}

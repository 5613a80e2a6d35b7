import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Opens the pause menu from the skill list and checks three ways out. SELECT continues, the right
 * soft key resumes, and the second entry restarts to the title, where a new game ignores the save
 * added here.
 */
public class Job18PauseTest {
    @Test
    public void leftSoftPausesContinueAndRightSoftResumeAndRestartGoesToTheTitle() throws Exception {
        Game game = Game.playerTurn();
        RecordStore store = RecordStore.openRecordStore("samkukji2", true);
        byte[] save = {0, 3, 2, 0, 2, 0, 2, 0, 2, 0}; // stage 3, level-2 generals
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
        // Selects the first general, chooses its own cell, then picks the skill command to open
        // the skill list.
        game.key(Game.SELECT, Game.SELECT, Game.RIGHT, Game.SELECT); // the skill list
        assertEquals(1, game.get("selection"));
        // After the two POUNDs, SOFT_LEFT opens the pause menu, state 1700.
        game.key(Game.POUND, Game.POUND, Game.SOFT_LEFT);
        assertEquals(1700, game.canvas.state);
        game.key(Game.POUND); // not a pause menu key
        assertEquals(1700, game.canvas.state);
        game.key(Game.SELECT);
        assertEquals(300, game.canvas.state);
        assertEquals(100, game.subState());

        // The right soft key leaves the pause menu as it was entered: state 300, subState 100.
        game.key(Game.SOFT_LEFT, Game.SOFT_RIGHT);
        assertEquals(300, game.canvas.state);
        assertEquals(100, game.subState());

        game.key(Game.SOFT_LEFT, Game.DOWN, Game.SELECT);
        assertEquals(51, game.canvas.state);
        // The save holds stage 3 and level-2 generals, so stage 1 and 0x0100 show that the game
        // started fresh.
        game.key(Game.SELECT).paintUntil(1600); // 开始 starts stage 1, not the save
        assertEquals(1, game.get("stage"));
        assertEquals(0x0100, game.unit(0).levelExperience);
    }
}

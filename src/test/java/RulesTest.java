import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Tests rules one at a time, either by calling the canvas's private methods through reflection or
 * by forcing state and subState before a single frame. clearBoard gives a cleared stage 1 board
 * with one unit on it as the current unit, so path tests see only the marks they set.
 */
public class RulesTest {
    /** A stage 1 game whose board is cleared, with unit 1 alone at (x,y) as the current unit. */
    private static Game clearBoard(int x, int y) {
        Game game = Game.playerTurn();
        // reset clears the board's marks; the unit's own mark is then put back at its new cell.
        game.board().reset();
        game.unit(1).x = x;
        game.unit(1).y = y;
        game.board().setMark(x, y, 1);
        return game.set("currentUnit", 1);
    }

    @Test
    public void findPathTakesTheFirstClearLThenTheOtherAndRefusesBlockedOrOffBoardCells() {
        Game game = clearBoard(5, 5);
        // From (5,5) to (7,7), result 1 means the L-shaped path that runs along x first, then
        // along y.
        assertEquals(1, game.call("findPath", 7, 7)); // along x first
        // A mark at (6,5) blocks the x-first path, so the y-first path through (5,6) and (5,7)
        // gives 2.
        game.board().setMark(6, 5, 9);
        assertEquals(2, game.call("findPath", 7, 7)); // the other corner, along y first
        // A mark at (5,6) as well blocks both L-shapes, giving -1.
        game.board().setMark(5, 6, 8);
        assertEquals(-1, game.call("findPath", 7, 7));
        // (0,5) lies straight left along cells that are still clear, so this -1 comes from the
        // target cell itself, not from a blocked path.
        assertEquals(-1, game.call("findPath", 0, 5));
        assertEquals(-1, game.call("findPath", 5, 16));
    }

    @Test
    public void findPathRefusesAPathThroughTerrainThatDecodeCellFlags() {
        Game game = clearBoard(5, 7);
        // Row 7 from (5,7) to (9,7) passes (7,7), and at first the path is accepted.
        assertEquals(1, game.call("findPath", 9, 7));
        // decodeCell with 1 returns the terrain 2 at (7,7). After this call the same path is
        // refused, and so is (7,7) itself, while (6,7), short of it, is still reached.
        assertEquals(2, game.board().decodeCell(7, 7, 1)); // stage 1's terrain 2 at (7,7)
        assertEquals(-1, game.call("findPath", 9, 7));
        assertEquals(-1, game.call("findPath", 7, 7));
        assertEquals(1, game.call("findPath", 6, 7));
    }

    @Test
    public void unitStatGivesHealthEnergyAttackAndDefenceByKindAndLevel() {
        Game game = Game.playerTurn();
        Stroke unit = game.unit(1);
        // Kind 0, a player general, at level 1 in the high byte.
        unit.general = 0; // a general
        unit.levelExperience = 0x100;
        assertEquals(175, game.call("unitStat", 1, 0));
        assertEquals(44, game.call("unitStat", 1, 1));
        assertEquals(165, game.call("unitStat", 1, 2));
        assertEquals(55, game.call("unitStat", 1, 3));
        // Kind 7 at the same level uses other values: less health, attack and defence, but more
        // energy, 55 instead of 44.
        unit.general = 7; // an enemy general
        assertEquals(144, game.call("unitStat", 1, 0));
        assertEquals(55, game.call("unitStat", 1, 1));
        assertEquals(133, game.call("unitStat", 1, 2));
        assertEquals(13, game.call("unitStat", 1, 3));
        // Kind 4 at level 3 checks that the stats rise with level; energy is not checked here.
        unit.general = 4;
        unit.levelExperience = 0x300;
        assertEquals(260, game.call("unitStat", 1, 0));
        assertEquals(172, game.call("unitStat", 1, 2));
        assertEquals(39, game.call("unitStat", 1, 3));
    }

    @Test
    public void aHitsExperienceIsKeptWithinOneToTwenty() {
        // Unit 1 is the attacker and unit 6 the target for each drawBattleFrame call below.
        Game game = Game.playerTurn().set("currentUnit", 1).set("targetUnit", 6);
        Graphics g = game.screen.getGraphics();
        // Each row is attacker level, target level and expected gain: a level 1 attacker on a
        // level 9 target gets the cap 20, the reverse gets the floor 1, and equal levels get 9.
        int[][] levelsAndGain = {{1, 9, 20}, {9, 1, 1}, {1, 1, 9}};
        for (int[] c : levelsAndGain) {
            game.unit(1).levelExperience = c[0] << 8;
            game.unit(6).levelExperience = c[1] << 8;
            // drawBattleFrame is called directly, with the arguments 9 and 0, and awards the hit's
            // experience.
            game.call("drawBattleFrame", g, 9, 0);
            assertEquals((c[0] << 8) + c[2], game.unit(1).levelExperience);
        }
    }

    @Test
    public void aHundredExperienceRollsOverIntoTheNextLevel() {
        Game game = Game.playerTurn().set("currentUnit", 1);
        Stroke general = game.unit(1);
        general.levelExperience = 0x100 + 99;
        // Forcing state 600 and subState 200, then painting one frame, runs the experience check
        // by itself.
        game.canvas.state = 600;
        game.set("subState", 200).paint();
        // 99 is below 100: the level and experience stay the same, and the low two bits of flags
        // become 1.
        assertEquals(0x100 + 99, general.levelExperience);
        assertEquals(1, general.flags & 3);

        general.levelExperience = 0x100 + 100;
        general.health = 1;
        game.canvas.state = 600;
        game.set("subState", 200).paint();
        // Exactly 100 rolls over to level 2 with experience 0, and health is set to 190.
        assertEquals(0x200, general.levelExperience);
        assertEquals(190, general.health);
        assertEquals(160, game.subState()); // the rising effect
    }

    @Test
    public void theSkillMenuOffersSkillsByLevelAndEnergy() {
        Game game = Game.playerTurn().set("currentUnit", 1);
        // Each row is level, energy and the expected skill count in selection, or -1 where too
        // little energy leads to subState 505.
        int[][] levelEnergyCount = {{5, 30, 3}, {5, 29, 2}, {3, 20, 2}, {1, 10, 1}, {6, 9, -1}};
        for (int[] c : levelEnergyCount) {
            game.unit(1).levelExperience = c[0] << 8;
            game.unit(1).energy = c[1];
            game.canvas.state = 500;
            // Forcing state 500 and subState 500, then painting one frame, builds the skill list
            // for that level and energy.
            game.set("subState", 500).paint();
            if (c[2] == -1) {
                // At level 5, 30 energy offers three skills but 29 offers only two, so the third
                // needs 30; level 6 with 9 energy offers none.
                assertEquals(505, game.subState()); // 气不足
            } else {
                assertEquals(c[2], game.get("selection"));
            }
        }
    }
}

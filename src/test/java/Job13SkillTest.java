/*
 * Moves the second general one cell up, then uses its skill command twice. With too little energy
 * it falls back to the commands; with enough, it heals the first general and pays energy for it.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Job13SkillTest {
    @Test
    public void tooLittleEnergyReturnsToTheCommandsAndZhouYuHealsAGeneralTwoCellsAway() {
        Game game = Game.playerTurn();
        Stroke zhouYu = game.unit(2); // at (5,9), level 1, energy 66
        game.key(Game.DOWN, Game.DOWN, Game.DOWN).paint();
        game.key(Game.SELECT, Game.UP, Game.SELECT); // to (5,8)
        assertEquals(500, game.canvas.state);

        // Energy 9 is too little: after a few frames subState is 0 and no energy has been spent.
        zhouYu.energy = 9;
        game.key(Game.RIGHT, Game.SELECT).paint(3); // 气不足
        assertEquals(0, game.subState());
        assertEquals(9, zhouYu.energy);

        zhouYu.energy = 66;
        game.key(Game.RIGHT, Game.SELECT);
        assertEquals(510, game.subState());
        // At level 1 the skill list offers one skill.
        assertEquals(1, game.get("selection")); // one skill at level 1

        game.unit(1).health = 100;
        game.key(Game.SELECT, Game.UP, Game.UP, Game.SELECT).paintUntil(600); // 孙权 at (5,6)
        // The heal adds 50 health, costs 10 energy (66 to 56) and gives 10 experience.
        assertEquals(150, game.unit(1).health);
        assertEquals(56, zhouYu.energy);
        assertEquals(0x100 + 10, zhouYu.levelExperience);
    }
}

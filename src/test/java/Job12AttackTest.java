import java.util.Random;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Two attack tests on stage 1, each moving the first general next to the archer, unit 6, and
 * attacking it. The first pins the random draw and checks the damage range, the experience for a
 * hit and for a kill, the kill's blinking and the level rise. The second checks a hit whose damage
 * range narrows to a single value.
 */
public class Job12AttackTest {
    @Test
    public void anAttackHurtsAndGivesExperienceAKillBlinksAndLeavesAndAHundredGivesALevel() {
        Game game = Game.playerTurn();
        Stroke general = game.unit(1); // 孙权, level 1, at (5,6)
        Stroke archer = game.unit(6); // level 2, at (9,7)
        game.key(Game.SELECT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.SELECT); // to (9,6)
        game.key(Game.LEFT, Game.SELECT);
        assertEquals(200, game.subState());
        // Aiming at the attacker's own cell and then at an empty cell is refused: subState stays
        // 200 and state stays 500.
        game.key(Game.SELECT, Game.UP, Game.SELECT); // its own cell, then an empty one
        assertEquals(200, game.subState());
        assertEquals(500, game.canvas.state);

        // 80 experience at level 1, so the hit and the kill below take it past 100.
        general.levelExperience = 0x100 + 80;
        general.health = 50;
        archer.health = 1;
        // Replaces the game's random source, so that each nextInt call returns -1.
        game.set("random", new Random() {
            @Override
            public int nextInt() {
                return -1; // a negative draw
            }
        });
        game.key(Game.DOWN, Game.DOWN, Game.SELECT).paintUntil(600);
        // Health started at 1, so damage is how far below 1 it went.
        int damage = 1 - archer.health;
        // attack 165 - defence 16 = 149: randomRange(149 / 8, 149 / 6), 18 up to 23
        assertTrue("damage " + damage, damage >= 18 && damage < 24);
        assertEquals(0x100 + 80 + 11, general.levelExperience); // (2 - 1 + 2) * 2 + 5

        // One frame is skipped, then four frames record o when the archer is visible and - when it
        // is hidden.
        StringBuilder blinks = new StringBuilder();
        game.paint();
        for (int i = 0; i < 4; i++) {
            game.paint();
            blinks.append(archer.visible ? 'o' : '-');
        }
        assertEquals("o-o-", blinks.toString());
        game.paint();
        assertFalse(archer.visible);
        assertEquals(-1, game.board().getMark(9, 7));
        // The kill adds 20 experience on top of the hit's 11, for a total of 111.
        assertEquals(0x100 + 80 + 11 + 20, general.levelExperience); // kill: (2 - 1) * 5 + 15

        // By the return to state 300, the 111 experience has rolled over to level 2 with 0 left,
        // and health is set to 190.
        game.paintUntil(300);
        assertEquals(0x200, general.levelExperience); // level 2, experience 0
        assertEquals(190, general.health);
        assertEquals(48, general.energy);
    }

    @Test
    public void aHitWhoseBoundsMeetEndsTheBattleScene() {
        Game game = Game.playerTurn();
        Stroke archer = game.unit(6);
        // Level 48 in the high byte and experience 0.
        archer.levelExperience = 48 << 8; // defence 154: 孙权's 165 leaves 11, randomRange(1, 1)
        archer.health = 50;
        game.key(Game.SELECT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.SELECT);
        game.key(Game.LEFT, Game.SELECT, Game.DOWN, Game.SELECT).paintUntil(600);
        // The only possible damage, 1, takes health from 50 to 49.
        assertEquals(49, archer.health);
    }
}

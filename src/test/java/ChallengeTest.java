import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The challenge and its round clearing rule, in one game for the class. Level 10
 * (data/levels/l10.txt): round n loads section n; round 1 one walker, round 3 a walker and a flyer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
    static final int WALKER = 458754;
    static final int FLYER = 196621;

    /** From the main menu: challenge, then item (1 continue, 2 new run); waits for the round's intro. */
    static void enter(int item)
    {
        Play.toMenu();
        Phone.select(2);
        Phone.press(-5);
        assertTrue("challenge menu", Play.in(6, 2));
        Phone.select(item);
        Phone.press(-5);
        Phone.waitUntil("the arena loaded", () -> GameScreen.gameState == 14 && GameScreen.stateTimer > 2);
        assertEquals(10, GameScreen.levelIndex);
        Phone.press('5');
        Phone.waitUntil("the round's intro", () -> GameScreen.gameState == 16 && GameScreen.challengeMode
            && GameScreen.phase == 0 && GameScreen.phaseTimer > 1);
    }

    /** Skips the two intro screens into the round itself. */
    static void fight()
    {
        Phone.press('5');
        Phone.press('5');
        Phone.waitUntil("the round", () -> GameScreen.phase == 1);
    }

    /** Removes the round's enemies of type through the game's own removeActor. */
    static void remove(int type)
    {
        Play.onFrame(() -> {
            for (Actor a; (a = Play.find(type)) != null;)
            {
                GameScreen.removeActor(a);
            }
        });
    }

    /** Clears the round in play, waits for its results and goes on. */
    static void clearRound()
    {
        int round = GameScreen.round;
        fight();
        remove(WALKER);
        remove(FLYER);
        Phone.waitUntil("round " + round + "'s results", () -> GameScreen.phase == 2 && GameScreen.phaseTimer == 1);
        Phone.press('5');
    }

    /** New run, round 1 fought with keys: timer, results, score and record; before the story ends, the run stops there. */
    @Test
    public void c1_newRunFirstRoundAndResults() throws Exception
    {
        Play.toMenu();
        Phone.select(2);
        Phone.press(-5);
        assertEquals("continue disabled without a run", 2, GameScreen.menuPos);
        enter(2);
        assertEquals("round 1", 1, GameScreen.round);
        assertEquals("1:00 on the clock", 600, GameScreen.timeLeft);
        assertEquals(100, Actor.player.health);
        fight();
        int time = GameScreen.timeLeft;
        Phone.frames(3);
        assertTrue("the clock runs", GameScreen.timeLeft < time);
        assertEquals("one walker", 1, GameScreen.enemyCount);
        Play.kill(Play.find(WALKER));
        Phone.waitUntil("round 1's results", () -> GameScreen.phase == 2 && GameScreen.phaseTimer == 1);
        // The results add 40 s to the clock; round 1 gives 1000, each second left 100, each pickup 100.
        int score = 1000 + 100 * ((GameScreen.timeLeft - 400) / 10) + 100 * GameScreen.challengePickups;
        assertEquals("round score", score, GameScreen.roundBonus);
        assertEquals("run score", score, GameScreen.scoreTotal);
        assertEquals("best score", score, GameScreen.bestScore);
        // The record is written later in the frame that sets phaseTimer; let that frame end.
        Phone.frames(2);
        assertEquals("best score saved", score, StoryTest.readInt(Phone.record(), 18));
        Phone.press('5');
        assertEquals("the run ends with a message", 20, GameScreen.gameState);
        assertEquals("the run starts over", 1, GameScreen.round);
        Play.toMenu();
    }

    /** A round clears only when no walker (458754) and no flyer (196621) is left. */
    @Test
    public void c2_roundClearsOnlyWithoutWalkersAndFlyers()
    {
        // Finishing the story opens all 15 rounds; a player needs long minutes for that.
        GameScreen.maxRound = 15;
        enter(2);
        clearRound();
        clearRound();
        Phone.waitUntil("round 3", () -> GameScreen.round == 3 && GameScreen.phaseTimer > 1);
        fight();
        assertEquals(1, GameScreen.enemyCount);
        assertEquals(1, GameScreen.flyerCount);
        remove(WALKER);
        Phone.frames(4);
        assertEquals("a flyer left: not cleared", 1, GameScreen.phase);
        assertEquals(0, GameScreen.phaseTimer);
        remove(FLYER);
        Phone.waitUntil("round 3 cleared", () -> GameScreen.phase == 2);
        Phone.press('5');
        Phone.waitUntil("round 4 saved", () -> GameScreen.round == 4 && GameScreen.phaseTimer > 1);
    }

    /** Continue resumes the saved run at round 4; clearing rounds up to 15 leads to the ending and its scene. */
    @Test
    public void c3_continueToTheEnding() throws Exception
    {
        int score = GameScreen.scoreTotal;
        Play.toMenu();
        Phone.select(2);
        Phone.press(-5);
        assertEquals("continue enabled", 1, GameScreen.menuPos);
        enter(1);
        assertEquals("saved round", 4, GameScreen.round);
        assertEquals("saved score", score, GameScreen.scoreTotal);
        for (int round = 4; round <= 15; round++)
        {
            clearRound();
        }
        Phone.waitUntil("the ending", () -> GameScreen.phase == 3);
        Phone.press('5');
        assertEquals("ending scene unlocked", 256, Actor.unlocked & 256);
        assertEquals("ending seen, saved", 1, Phone.record()[7] & 1);
        assertEquals("the scene viewer", 8, GameScreen.gameState);
        Phone.press(-7);
        Phone.waitUntil("the main menu", () -> Play.in(6, 0));
    }

    /** Failure: time out, try again from round 1; die, quit with confirmation. */
    @Test
    public void c4_timeOutAndDeath()
    {
        enter(2);
        fight();
        // A player would wait a minute for this.
        GameScreen.timeLeft = 5;
        Phone.waitUntil("time out", () -> GameScreen.roundOver == 2);
        Phone.press(-7);
        assertEquals("run restarted", 1, GameScreen.round);
        assertEquals(0, GameScreen.phase);
        Phone.waitUntil("a new clock", () -> GameScreen.phaseTimer > 1 && GameScreen.timeLeft == 600);
        fight();
        Actor.player.health = 0;
        Phone.waitUntil("death", () -> GameScreen.roundOver == 1);
        Phone.press(-6);
        assertTrue("quit asks", Play.in(17, 9));
        Phone.select(1);
        Phone.press(-5);
        Phone.waitUntil("the main menu", () -> Play.in(6, 0));
    }
}

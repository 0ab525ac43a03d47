import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MinigameTest
{
    // seeds that draw no forced triple in a round with one reel spinning, and then start a
    // minigame of type 0, 1 or 2 when the idle rounds allow one
    private static final long[] SEEDS = { 16, 47, 12 };

    private static String page()
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < MainMidlet.screen.wrappedLines.size(); ++i)
        {
            text.append(MainMidlet.screen.wrappedLines.elementAt(i)).append(' ');
        }
        return text.toString();
    }

    /** A round that pays nothing and, after more than eight idle rounds, offers the minigame. */
    private static void offer(int type)
    {
        // The spin raises this to more than eight. Seven was refused earlier.
        GameScreen.idleSpins = 8;
        // The seed fixes the draw, so the offered minigame is of this type.
        GameDriver.spinTo(1, 2, 3, SEEDS[type]);
        // State 27 is the offer page.
        GameDriver.waitFor(27);
        assertEquals(type, GameScreen.minigameType);
        String page = page();
        assertEquals(page, -1, page.indexOf('['));
        // Each figure must stand as its own word or end a sentence, so a bare substring match
        // can't pass.
        assertTrue(page, page.indexOf(" " + GameScreen.minigameAttempts + " ") >= 0);
        assertTrue(page, page.indexOf(GameScreen.bonusAmount + ".") >= 0);
        assertTrue(page, page.indexOf(GameScreen.lostMoneyAmount + ".") >= 0);
    }

    /** The result page's continue key, then the bonus or the loss paid in steps. */
    private static int settle()
    {
        // State 29 is the result page. Its continue key pays in steps until play (state 6)
        // returns.
        GameDriver.waitFor(29);
        int money = GameScreen.playerMoney;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6);
        // -1979 marks that no minigame is running.
        assertEquals(-1979, GameScreen.minigameType);
        return GameScreen.playerMoney - money;
    }

    @Test
    public void idleRoundsOfferBonusGamesThatPayOrCost()
    {
        GameDriver.play();
        GameScreen.currentBet = 10;
        GameScreen.idleSpins = 7;
        GameDriver.spinTo(1, 2, 3, SEEDS[0]);
        assertEquals("eight idle rounds are not enough", 6, GameScreen.state);

        offer(0);
        // The target lies between 1 and half the attempts, e.g. 1 to 3 for 7 attempts.
        assertTrue(GameScreen.countToWin >= 1 && GameScreen.countToWin <= GameScreen.minigameAttempts / 2);
        assertTrue(page().indexOf(" " + GameScreen.countToWin + " ") >= 0);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(6);
        assertEquals("declined", -1979, GameScreen.minigameType);

        // type 0: won once the chosen symbol has shown countToWin times on spinning reels
        offer(0);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(6);
        // These are lowered so that two rounds decide the game.
        GameScreen.countToWin = 2;
        GameScreen.minigameAttempts = 5;
        int fruit = GameScreen.fruitIndex;
        int bonus = GameScreen.bonusAmount;
        // Only reel 2 shows the chosen symbol, so each round counts it once and two rounds reach
        // 2.
        GameDriver.spinTo(fruit == 4 ? 5 : 4, fruit == 6 ? 7 : 6, fruit);
        GameDriver.waitFor(6);
        GameDriver.spinTo(fruit == 4 ? 5 : 4, fruit == 6 ? 7 : 6, fruit);
        assertTrue(GameScreen.minigameWon);
        assertTrue(page().indexOf(bonus + "") >= 0);
        assertEquals(bonus, settle());

        // type 1: lost when the rounds won less than moneyToWin
        offer(1);
        assertTrue(page().indexOf(" " + GameScreen.moneyToWin + " ") >= 0);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(6);
        // Two of symbol 0 at bet 10 pay 20, one short. One attempt makes this round the last.
        GameScreen.moneyToWin = 21;
        GameScreen.minigameAttempts = 1;
        int lost = GameScreen.lostMoneyAmount;
        GameDriver.spinTo(0, 0, 5);
        assertFalse("20 won of 21", GameScreen.minigameWon);
        assertEquals(-lost, settle());

        // type 2: won by a triple of the chosen symbol
        offer(2);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(6);
        fruit = GameScreen.fruitIndex;
        GameDriver.spinTo(fruit, fruit, fruit);
        assertTrue(GameScreen.minigameWon);
        assertEquals(GameScreen.bonusAmount, settle());
    }
}

/*
 * Plays rounds at a bet of 10 with chosen stops and checks what each pays: one symbol 0 pays
 * nothing, two pay 20, three pay 5 times the bet and three of symbol 8 pay 50 times. A background
 * thread samples the money while the machine is in state 4 or later, showing that the big payout
 * is counted up in more than 50 steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class PayoutTest
{
    /** Plays a round at a bet of 10 and returns what it paid. */
    private static int payout(int a, int b, int c)
    {
        GameScreen.currentBet = 10;
        int money = GameScreen.playerMoney;
        int winnings = GameScreen.winnings;
        GameDriver.spinTo(a, b, c);
        assertEquals(a, GameDriver.shown(0));
        assertEquals(b, GameDriver.shown(1));
        assertEquals(c, GameDriver.shown(2));
        // The bet leaves the money when the round starts, so the payout is the change in money
        // plus 10, and winnings must grow by exactly that; for example, two of symbol 0 move the
        // money by +10 and the winnings by 20.
        assertEquals("winnings", GameScreen.winnings - winnings, GameScreen.playerMoney - money + 10);
        return GameScreen.playerMoney - money + 10;
    }

    @Test
    public void triplesAndSymbolZeroPayTheirShareOfTheBet()
    {
        GameDriver.toMainMenu();
        GameDriver.newGame();
        assertEquals("one symbol 0", 0, payout(0, 3, 5));
        assertEquals("two of symbol 0", 20, payout(0, 4, 0));
        assertEquals("three of symbol 0", 5 * 10, payout(0, 0, 0));

        // the money seen while the machine pays (states 4, then 5) grows in steps
        final Vector seen = new Vector();
        Thread watcher = new Thread()
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    Integer money = new Integer(GameScreen.playerMoney);
                    if (GameScreen.machineState >= 4 && !seen.contains(money))
                    {
                        seen.addElement(money);
                    }
                }
            }
        };
        watcher.start();
        assertEquals("three of symbol 8", 50 * 10, payout(8, 8, 8));
        watcher.interrupt();
        assertTrue(seen.toString(), seen.size() > 50);
        assertEquals("a lucky streak", 30, GameScreen.state);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitFor(6);
    }
}

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game the way the phone does, in MicroEmulator with no window, and drives it with
 * key codes. Each test class runs in a JVM of its own, so each starts a new game.
 */
public class GameDriver
{
    /**
     * Soft key codes as the game reads them on the emulated device. Select is the 5 key.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int SELECT = Canvas.KEY_NUM5;

    /** Starts MainMidlet in the host; the game stops on the sound prompt. */
    public static void launch()
    {
        // The system class loader makes MainMidlet's statics the same ones the tests read. The
        // device is sized 240 by 320.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "MainMidlet" });
        waitFor(25);
    }

    /** Starts the game once a JVM, answers the sound prompt with the given soft key and skips the splash screens. */
    public static void toMainMenu(int soundAnswer)
    {
        if (MainMidlet.screen != null)
        {
            // started by an earlier test of the class, which ended on the main menu
            waitFor(3);
            return;
        }
        launch();
        press(soundAnswer);
        waitFor(1);
        // select skips each splash screen (states 1, 2) and the loading screen (21)
        int[] next = { 2, 21, 3 };
        for (int i = 0; i < next.length; ++i)
        {
            press(SELECT);
            waitFor(next[i]);
        }
    }

    public static void toMainMenu()
    {
        toMainMenu(RIGHT_SOFT);
    }

    /** In play, at a bet: a new game when this is the class's first test, else where the last one ended. */
    public static void play()
    {
        if (MainMidlet.screen == null)
        {
            toMainMenu();
            newGame();
        }
        waitFor(6);
    }

    /**
     * A key press and release, each on the host's event thread, as the phone delivers them, to
     * the game or to the Menu when that is on screen.
     */
    public static void press(final int keyCode)
    {
        onEventThread(new Runnable()
        {
            public void run()
            {
                // Menu is a Canvas of its own, so while it shows, presses go to it. Releases
                // always go to GameScreen.
                Displayable current = Display.getDisplay(MainMidlet.instance).getCurrent();
                if (current instanceof Menu)
                {
                    ((Menu)current).keyPressed(keyCode);
                }
                else
                {
                    MainMidlet.screen.keyPressed(keyCode);
                }
            }
        });
        // held long enough for the game thread, which reads play keys every 40 ms, to see it
        sleep(100);
        onEventThread(new Runnable()
        {
            public void run()
            {
                MainMidlet.screen.keyReleased(keyCode);
            }
        });
    }

    /** Runs the call between the host's paints, and waits for it. */
    public static void onEventThread(final Runnable call)
    {
        // An array, so the anonymous class can set the flag. It is also the lock.
        final boolean[] done = new boolean[1];
        Display.getDisplay(MainMidlet.instance).callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    call.run();
                }
                finally
                {
                    // Flagged in finally, so a call that throws does not leave the caller waiting
                    // out the timeout.
                    synchronized (done)
                    {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done)
        {
            // Gives up after five seconds without failing; the caller's own asserts then catch a
            // call that never ran.
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end)
            {
                try
                {
                    done.wait(100);
                }
                catch (InterruptedException ex) { }
            }
        }
    }

    public static void waitFor(int state)
    {
        long end = System.currentTimeMillis() + 15000;
        // The state does not count until startApp has made the screen.
        while ((MainMidlet.screen == null || GameScreen.state != state) && System.currentTimeMillis() < end)
        {
            sleep(10);
        }
        // Fails with the state actually reached after 15 seconds.
        assertEquals("game state", state, GameScreen.state);
    }

    /** Moves a menu's selection and waits until its slide has settled back in the menu's state. */
    public static void moveMenu(int keyCode, int menuState)
    {
        press(keyCode);
        waitFor(menuState);
    }

    /** From the main menu: a new game, through the how-to-play pages, to the first bet (state 6). */
    public static void newGame()
    {
        // New game is item 1. Continue (0) comes before it only when a save exists.
        while (GameScreen.menuSelection != 1)
        {
            moveMenu(Canvas.KEY_NUM8, 3);
        }
        press(SELECT);
        waitFor(18);
        throughHowToPlay();
    }

    /** From the welcome box (state 18), select through the how-to-play pages to the first bet. */
    public static void throughHowToPlay()
    {
        // 18 is the welcome box and 31 the how-to-play pages.
        while (GameScreen.state == 18 || GameScreen.state == 31)
        {
            press(SELECT);
        }
        waitFor(6);
    }

    /** Fire, then waits for the round to end: back in state 6 with its payout done, or another screen. */
    public static void spin()
    {
        press(SELECT);
        long end = System.currentTimeMillis() + 15000;
        // 5 and 7 are the round in play. In state 6, a machineState other than 1 means the payout
        // is still running. Any other state, such as 19, 20 or 30, ends the wait.
        while ((GameScreen.state == 5 || GameScreen.state == 7 || GameScreen.state == 6 && GameScreen.machineState != 1) && System.currentTimeMillis() < end)
        {
            sleep(10);
        }
    }

    /**
     * Plays one round that stops on the symbols a, b and c: reels 0 and 1 are held on a and b,
     * and every place on reel 2's strip shows c while it spins. Seed 1 draws no forced triple,
     * which would look for its symbol on each strip. Afterwards the strip is a shuffle again,
     * with c where reel 2 stopped.
     */
    public static void spinTo(int a, int b, int c)
    {
        spinTo(a, b, c, 1);
    }

    /** The same with another seed, which must also draw no forced triple. */
    public static void spinTo(int a, int b, int c, long seed)
    {
        int[] strip = GameScreen.reelSymbols[2];
        int[] shuffle = (int[])strip.clone();
        GameScreen.holdPhase = true;
        GameScreen.reelLocked[0] = true;
        GameScreen.reelLocked[1] = true;
        GameScreen.reelLocked[2] = false;
        // The strips must hold a and b; otherwise indexOf gives -1.
        GameScreen.reelPositions[0] = indexOf(GameScreen.reelSymbols[0], a);
        GameScreen.reelPositions[1] = indexOf(GameScreen.reelSymbols[1], b);
        // Fills nine places, the strip length these tests assume.
        for (int i = 0; i < 9; ++i)
        {
            strip[i] = c;
        }
        GameScreen.random.setSeed(seed);
        spin();
        // Swaps c back to where the reel stopped. With shuffle {4, 0, 3}, c 3 and stop 0: from is
        // 2, giving {3, 0, 4}.
        int stop = GameScreen.reelPositions[2];
        int from = indexOf(shuffle, c);
        shuffle[from] = shuffle[stop];
        shuffle[stop] = c;
        // Copied into the game's array rather than replacing it, since strip is the reference the
        // game holds.
        System.arraycopy(shuffle, 0, strip, 0, 9);
    }

    public static int indexOf(int[] strip, int symbol)
    {
        for (int i = 0; i < strip.length; ++i)
        {
            if (strip[i] == symbol)
            {
                return i;
            }
        }
        return -1;
    }

    /** The symbol in the middle row of a reel. */
    public static int shown(int reel)
    {
        return GameScreen.reelSymbols[reel][GameScreen.reelPositions[reel]];
    }

    public static byte[] record(String store)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // Only the first record the enumeration yields. Null when the store or a record is
            // missing.
            byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            rs.closeRecordStore();
            return data;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) { }
    }
}

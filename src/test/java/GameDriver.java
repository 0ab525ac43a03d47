import static org.junit.Assert.assertEquals;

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
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int SELECT = 53;

    /** Starts MainMidlet in the host; the game stops on the sound prompt. */
    public static void launch()
    {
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
        for (int splash = 2; splash <= 4; ++splash)
        {
            press(SELECT);
            waitFor(splash == 4 ? 3 : (splash == 2 ? 2 : 21));
        }
    }

    public static void toMainMenu()
    {
        toMainMenu(RIGHT_SOFT);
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
        while ((MainMidlet.screen == null || GameScreen.state != state) && System.currentTimeMillis() < end)
        {
            sleep(10);
        }
        assertEquals("game state", state, GameScreen.state);
    }

    /** Waits until the menu's slide has settled back in state 3. */
    public static void moveMenu(int keyCode)
    {
        press(keyCode);
        waitFor(3);
    }

    /** From the main menu: a new game, through the how-to-play pages, to the first bet (state 6). */
    public static void newGame()
    {
        while (GameScreen.menuSelection != 1)
        {
            moveMenu(56);
        }
        press(SELECT);
        waitFor(18);
        while (GameScreen.state == 18 || GameScreen.state == 31)
        {
            press(SELECT);
            sleep(50);
        }
        waitFor(6);
    }

    /** Fire, then waits for the round to end: back in state 6 with its payout done, or another screen. */
    public static void spin()
    {
        press(SELECT);
        long end = System.currentTimeMillis() + 15000;
        while ((GameScreen.state == 5 || GameScreen.state == 7 || GameScreen.state == 6 && GameScreen.machineState != 1) && System.currentTimeMillis() < end)
        {
            sleep(10);
        }
    }

    public static byte[] record(String store)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(store, false);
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

/*
 * MIDlet entry point: the constructor preloads GameScreen's shared background, startApp lazily
 * creates one GameScreen and shows it, and quitApp stops its song before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet
{
	public static MainMidlet instance;
	public static GameScreen screen = null;
	
    public MainMidlet()
    {
		System.err.println("MainMidlet.constructor - in");
		// quitApp reaches the MIDlet through this static field.
		instance = this;
        try
        {			
			GameScreen.background = Image.createImage("/l.png");
        }
        catch (Throwable e) { }			
		System.err.println("MainMidlet.constructor - out");
    }
	
    public void startApp()
    {
		// startApp may run again after a pause, so the existing screen is reused.
		if(null==screen)screen = new GameScreen();
		Display.getDisplay(instance).setCurrent(screen);
    }
	
    public void pauseApp() 
    {
    }
	
    public void destroyApp(boolean unconditional)
    {
     	// screen is still null when the midlet is destroyed before startApp ran.
     	if(null!=screen)screen.stopSong();
    }
	
	public static void quitApp()
	{
       System.err.println("quitApp() - in");
       // notifyDestroyed does not invoke destroyApp, so cleanup is called explicitly first.
       instance.destroyApp(true);
       instance.notifyDestroyed();
       System.err.println("quitApp() - out");
    }
}

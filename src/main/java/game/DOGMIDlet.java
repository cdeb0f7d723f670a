/*
 * MIDlet entry point: the constructor reads a URL property and builds one GameCanvas, and startApp
 * shows that canvas. Static fields give other code the canvas, the display and the running MIDlet.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class DOGMIDlet extends MIDlet
{

	public static GameCanvas	game;
	public static Display		display;
	public static DOGMIDlet		instance;
	public String				url;

	public DOGMIDlet()
    {
		instance = this;
		// Runs before the canvas is built, so url is set before game code runs; it stays null if
		// the property is absent.
		getURL();
		
		game = new GameCanvas();
		
		display = Display.getDisplay(this);

		GameCanvas.vibraAvailable = false;

    }

	public void startApp()
	{
		display.setCurrent(game);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	public static void exit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// Clearing instance means exit can be called only once.
		instance = null;
	}
	
	public void getURL()
	{
		try
		{
			url = this.getAppProperty("URL_ECAP_GMG");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void gotoURL(String link)
	{
		try
		{
			// Request failures are swallowed, so a bad link does nothing.
			this.platformRequest(link);
		}
		catch(Exception e)
		{
		}
	}

} // end DOGMIDlet

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Entry point, init, and exit of the game
public class gameMidlet extends MIDlet {
	public static Display display;
	public static StageCanvas stageScreen;
	public static GameCanvas gameCanvas;
	
	public gameMidlet() {
		// These are kept static so other screens can reach the display and the stage screen.
		// Everything is built here, so startApp does nothing on resume.
		display = Display.getDisplay(this);
		stageScreen = new StageCanvas();
		gameCanvas = new GameCanvas(this); // Game menu and animation controller
		display.setCurrent(gameCanvas);
	}

	public final void startApp() { }

	public final void pauseApp() { }
	
	public final void destroyApp(boolean unconditional) { // Minimal resource disposal
		Display.getDisplay(this).setCurrent(null);
	}
	
	public final void exitApp() { // Release the display, then notify that the MIDlet is destroyed
		// destroyApp clears the current screen, then notifyDestroyed ends the MIDlet.
		destroyApp(false);
		notifyDestroyed();
	}
}

/*
 * Boots the game: building the MIDlet creates its canvas, and starting shows that canvas on the
 * display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FighterMIDlet extends MIDlet {
	static FighterMIDlet instance;
	FighterCanvas gameScreen = new FighterCanvas(this);

	public FighterMIDlet() {
		instance = this;
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(this.gameScreen);

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		 // Signals the device that the MIDlet has ended, through the static instance set by the
		 // constructor.
		 instance.notifyDestroyed();
	}
}

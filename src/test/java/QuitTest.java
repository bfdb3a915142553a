/*
 * Choosing entry 7, Quit, must end the game loop thread and then the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends FromTheMenu
{
	@Test
	public void quitEndsTheMidlet()
	{
		Phone.choose(7);
		Phone.waitFor("the game loop to end", () -> !FighterCanvas.gameThread.isAlive());
		Phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != FighterMIDlet.instance);
	}
}

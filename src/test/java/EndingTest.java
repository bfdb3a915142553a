/*
 * Drives a run to the ending screen (state 12) and checks its soft keys: Left goes back to the
 * main menu, and Right stops the game loop thread.
 */
import org.junit.Test;

public class EndingTest extends FromTheMenu
{
	/**
	 * Wins the last stage's two rounds, as after four stages won.
	 */
	static void reachTheEnding()
	{
		Phone.startFight(1);
		// Stages run 0 to 4 (RulesTest picks opponents for stages 0 to 4), so two round wins now
		// count as the last stage's.
		game.stage = 4;
		Phone.timeOut(Phone.player());
		Phone.waitFor("round 2", () -> game.round == 2);
		Phone.timeOut(Phone.player());
		Phone.waitState(12);
	}

	@Test
	public void theEndingGoesBackToTheMenuOnOkAndQuitsOnTheRightSoftKey()
	{
		reachTheEnding();
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitState(3);

		reachTheEnding();
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor("the game loop to end", () -> !FighterCanvas.gameThread.isAlive());
	}
}

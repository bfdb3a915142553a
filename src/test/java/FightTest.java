/*
 * Plays whole fights through the emulated keypad and checks how a fight flows: picking a fighter,
 * the screens before a fight, the results of rounds and stages, pausing, and the pause that comes
 * when another screen covers the game. Each test starts at the main menu. Unless the game already
 * returns there, each test leaves through the pause menu with Phone.leaveFight, so the next test
 * finds the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class FightTest extends FromTheMenu
{
	@Test
	public void fightPicksAFighterThenFightsTheComputer()
	{
		Phone.choose(0);
		Phone.waitState(6);
		Phone.tap(Phone.RIGHT);
		assertEquals(1, game.playerIndex);
		Phone.tap(Phone.DOWN);
		assertEquals(2, game.playerIndex);
		Phone.tap(Phone.UP, Phone.LEFT);
		assertEquals(0, game.playerIndex);
		// Left from index 0 wraps to index 5, and Right from 5 wraps back to 0.
		Phone.tap(Phone.LEFT);
		assertEquals(5, game.playerIndex);
		Phone.tap(Phone.RIGHT);
		assertEquals(0, game.playerIndex);
		// The right soft key backs out of the selection to the main menu without starting a fight.
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitState(3);

		Phone.choose(0);
		Phone.waitState(6);
		Phone.tap(Phone.FIRE);
		// Screen 92 is state 9 with battle phase 2, as Phone.screen maps it: the fight itself.
		List<Integer> screens = Phone.watch(92);
		// stage name, versus card, countdown, fight
		assertTrue(screens.toString(), screens.containsAll(Arrays.asList(8, 7, 90)));
		// The order is checked as well as presence, because watch records each screen once, in the
		// order it appeared.
		assertTrue(screens.indexOf(8) < screens.indexOf(7) && screens.indexOf(7) < screens.indexOf(90));
		assertNotEquals(game.playerIndex, game.opponentIndex);

		// Slot 0 is the fighter's x position, so a change in it shows that the computer is
		// playing.
		int x = Phone.opponent()[0];
		Phone.waitFor("the computer to move its fighter", () -> Phone.opponent()[0] != x);
		Phone.leaveFight();
	}

	@Test
	public void aKnockOutWinStartsRoundTwo()
	{
		Phone.startFight(1);
		assertEquals(1, game.round);
		// Only the health is zeroed here; the game itself must then show the knockdown, which is
		// move 12 in slot 2.
		Phone.opponent()[11] = 0;
		Phone.waitFor("the knockdown", () -> Phone.opponent()[2] == 12);
		// The wait is 30 s instead of the default 20 s, to leave time for the knockdown to play
		// out.
		Phone.waitFor("round 2", () -> game.round == 2, 30000);
		assertEquals(0, game.battlePhase);
		// Slot 25 counts rounds won: one for the player and none for the opponent, while both
		// healths are back to 100.
		assertEquals(1, Phone.player()[25]);
		assertEquals(0, Phone.opponent()[25]);
		assertEquals(100, Phone.player()[11]);
		assertEquals(100, Phone.opponent()[11]);
		Phone.leaveFight();
	}

	@Test
	public void twoRoundWinsTakeTheStageAndBringANewOpponent()
	{
		Phone.startFight(1);
		int first = game.opponentIndex;
		Phone.timeOut(Phone.player());
		Phone.waitFor("round 2", () -> game.round == 2);
		Phone.timeOut(Phone.player());
		// Screen 8, the stage name, appears only once the stage is won; by then stage has become
		// 1.
		Phone.watch(8);
		assertEquals(1, game.stage);
		Phone.waitFight();
		assertEquals(1, game.round);
		assertNotEquals(first, game.opponentIndex);
		assertNotEquals(game.playerIndex, game.opponentIndex);
		// Rounds won start again from 0 on the new stage.
		assertEquals(0, Phone.player()[25]);
		Phone.leaveFight();
	}

	@Test
	public void twoRoundLossesGoBackToTheMenu()
	{
		Phone.startFight(1);
		Phone.timeOut(Phone.opponent());
		Phone.waitFor("round 2", () -> game.round == 2);
		assertEquals(1, Phone.opponent()[25]);
		Phone.timeOut(Phone.opponent());
		// Losing both rounds drops back to the menu and resets stage to 0.
		Phone.waitState(3);
		assertEquals(0, game.stage);
	}

	@Test
	public void pauseStopsTheClockAndThePauseMenuOffersItsEntries()
	{
		Phone.startFight(1);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitState(11);
		int timeLeft = game.roundTimeLeft;
		Phone.sleep(3000);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFight();
		// Lets one pass of the game loop run after the resume before the clock is read. Across the
		// three seconds paused, the clock may lose at most one second.
		Phone.nextFrame();
		assertTrue(game.roundTimeLeft + " after " + timeLeft, game.roundTimeLeft >= timeLeft - 1);

		// The left soft key opens the pause menu (state 10). Its five entries wrap under Down, as
		// 5 % 5 gives 0.
		Phone.tap(Phone.LEFT_SOFT);
		Phone.waitState(10);
		assertEquals(0, game.menuIndex);
		for (int step = 1; step <= 5; ++step)
		{
			Phone.tap(Phone.DOWN);
			assertEquals(step % 5, game.menuIndex);
		}
		Phone.tap(Phone.UP);
		assertEquals(4, game.menuIndex);
		// From entry 4, two Ups land on entry 2, which toggles the sound.
		Phone.tap(Phone.UP, Phone.UP, Phone.FIRE);
		assertTrue(game.soundOff);
		Phone.tap(Phone.FIRE);
		assertTrue(!game.soundOff);
		// Help opened from the pause menu goes back to it
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.waitState(4);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitState(10);
		// From entry 3, three Ups land on entry 0, which resumes the fight.
		Phone.tap(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
		Phone.waitFight();
		Phone.leaveFight();
	}

	@Test
	public void thePhoneHidingTheGameShowsThePauseScreen()
	{
		Phone.startFight(1);
		Display display = Display.getDisplay(FighterMIDlet.instance);
		// Showing another Displayable hides the canvas, and that alone brings up the pause screen.
		display.setCurrent(new Form("Incoming call"));
		Phone.waitState(11);
		display.setCurrent(game);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.leaveFight();
	}
}

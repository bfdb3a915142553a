/*
 * Plays the Tutorial (mode 2) and the Beauties Show (mode 3) with real key taps. It checks the
 * move each key sequence starts, the gauge kept full, the hint step, and that both fighters move
 * on their own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest extends FromTheMenu
{
	/**
	 * Waits for the player's fighter to stand idle, then presses the keys.
	 */
	static void make(int... keys)
	{
		// Slot 2 is the current move and slot 7 marks the super combo. Keys pressed while the
		// fighter is busy are used up without a move, so the wait keeps each sequence from being
		// lost.
		Phone.waitFor("the fighter to stand", () -> Phone.player()[2] == 0 && Phone.player()[7] == 0);
		Phone.tap(keys);
	}

	@Test
	public void theKeysWalkJumpPunchKickAndStartTheSpecialMoves()
	{
		Phone.startFight(2);
		// Move 6 must land on the opponent and put something into the opponent's gauge.
		make('0', '5');
		assertEquals(6, Phone.player()[2]);
		Phone.waitFor("the hit", () -> Phone.opponent()[11] < 100);
		assertTrue(Phone.opponent()[12] > 0);

		// Each key sequence pairs with the move at the same index; Up starts move 3, the same as
		// '2'.
		int[][] keys = { { '0', '8' }, { '0', '0', '5' }, { '5' }, { '8' }, { '2' }, { Phone.UP } };
		int[] moves = { 7, 8, 4, 5, 3, 3 };
		for (int i = 0; i < keys.length; ++i)
		{
			make(keys[i]);
			assertEquals(moves[i], Phone.player()[2]);
		}

		// The start x is taken once, so '6' must walk right of it and '4' must then walk back left
		// past it.
		int x = Phone.player()[0];
		make('6');
		assertEquals(2, Phone.player()[2]);
		Phone.waitFor("the walk", () -> Phone.player()[2] == 0);
		assertTrue(Phone.player()[0] > x);
		make('4');
		assertEquals(1, Phone.player()[2]);
		Phone.waitFor("the walk", () -> Phone.player()[2] == 0);
		assertTrue(Phone.player()[0] < x);

		make('0', '0', '8');
		assertEquals(1, Phone.player()[7]);
		Phone.leaveFight();
	}

	@Test
	public void theTutorialKeepsTheGaugeFullAndTheHintFollowsTheMoves()
	{
		Phone.startFight(2);
		make('4');
		Phone.leaveFight();
		Phone.startFight(2);
		Phone.player()[12] = 0;
		// Two passes give the loop time to refill the emptied gauge to maxSpecial.
		Phone.nextFrame();
		Phone.nextFrame();
		assertEquals(game.maxSpecial, Phone.player()[12]);

		// The hints move on one step per sequence, in this order, and comboStep counts the steps
		// done.
		int[][] hinted = { { '4' }, { '6' }, { '2' }, { '5' }, { '8' }, { '0', '5' }, { '0', '8' }, { '0', '0', '5' }, { '0', '0', '8' } };
		assertEquals(0, game.comboStep);
		for (int step = 0; step < hinted.length; ++step)
		{
			make(hinted[step]);
			assertEquals(step + 1, game.comboStep);
		}
		Phone.leaveFight();
	}

	@Test
	public void inTheBeautiesShowBothFightersMoveOnTheirOwn()
	{
		Phone.startFight(3);
		int playerX = Phone.player()[0];
		int opponentX = Phone.opponent()[0];
		Phone.waitFor("the player's fighter to move", () -> Phone.player()[0] != playerX);
		Phone.waitFor("the opponent to move", () -> Phone.opponent()[0] != opponentX);
		Phone.leaveFight();
	}
}

/*
 * Checks the main menu through key taps: the start-up sequence, the wrap over eight entries, and
 * what Level, Sound, About and Help do. Entries are chosen by index with Phone.choose, so the
 * tests rely on this order: Fight 0, Help 3, Level 4, Sound 5, About 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class MenuTest extends FromTheMenu
{
	@Test
	public void startGoesThroughSplashAndIntroToTheMenuWithFightSelected()
	{
		// Both values are recorded by Phone.start the first time the game boots in this JVM, so
		// they hold whichever test class runs first.
		assertEquals(Arrays.asList(1, 2, 3), Phone.statesAtStart);
		assertEquals(0, Phone.menuIndexAtStart);
	}

	@Test
	public void upAndDownMoveThroughTheEightEntriesAndWrap()
	{
		int first = game.menuIndex;
		for (int step = 1; step <= 8; ++step)
		{
			Phone.tap(Phone.DOWN);
			assertEquals((first + step) % 8, game.menuIndex);
		}
		for (int step = 1; step <= 8; ++step)
		{
			Phone.tap(Phone.UP);
			// Adding 8 before taking the modulus keeps the expected index non-negative as Up wraps
			// below 0.
			assertEquals((first + 8 - step) % 8, game.menuIndex);
		}
	}

	@Test
	public void levelCyclesNormalHardEasy()
	{
		// Difficulty starts at 1. Choosing Level steps it to 2, then to 0, then back to 1.
		assertEquals(1, game.difficulty);
		Phone.choose(4);
		assertEquals(2, game.difficulty);
		Phone.tap(Phone.FIRE);
		assertEquals(0, game.difficulty);
		Phone.tap(Phone.FIRE);
		assertEquals(1, game.difficulty);
	}

	@Test
	public void soundTogglesAndAMenuMovePlaysAClipOnlyWhenOn()
	{
		Phone.choose(5);
		assertTrue(game.soundOff);
		// Every clip is stopped first, so a playing menuSound afterwards can only come from the
		// taps.
		game.sound.stopAll();
		// Down then Up leaves the selection back on Sound for the Fire below.
		Phone.tap(Phone.DOWN, Phone.UP);
		assertNotEquals(Sound.SOUND_PLAYING, SoundManager.menuSound.getState());

		Phone.tap(Phone.FIRE);
		assertTrue(!game.soundOff);
		game.sound.stopAll();
		Phone.tap(Phone.DOWN);
		assertEquals(Sound.SOUND_PLAYING, SoundManager.menuSound.getState());
	}

	@Test
	public void aboutShowsAndBackReturnsToTheMenu()
	{
		Phone.choose(6);
		Phone.waitState(5);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitState(3);
	}

	@Test
	public void helpHasEightPagesThatWrapAndBackReturnsToTheMenu()
	{
		Phone.choose(3);
		Phone.waitState(4);
		assertEquals(0, game.helpIndex);
		Phone.tap(Phone.UP);
		assertEquals(7, game.helpIndex);
		Phone.tap(Phone.DOWN);
		assertEquals(0, game.helpIndex);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitState(3);
	}
}

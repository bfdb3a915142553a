import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real FighterMIDlet in MicroEmulator's Headless, once per test JVM, and presses the
 * phone's keys on the game's canvas as the phone does.
 */
public class Phone
{
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	static FighterCanvas game;
	/**
	 * The states the canvas went through from its start to the main menu.
	 */
	static List<Integer> statesAtStart;
	static int menuIndexAtStart;

	static synchronized FighterCanvas start()
	{
		if (game == null)
		{
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "FighterMIDlet" });
			waitFor("the MIDlet", () -> FighterMIDlet.instance != null);
			game = FighterMIDlet.instance.gameScreen;
			statesAtStart = watch(3);
			menuIndexAtStart = game.menuIndex;
		}
		return game;
	}

	/**
	 * The screen shown: the state, or in a fight 90 plus the battle phase.
	 */
	static int screen()
	{
		return game.state == 9 ? 90 + game.battlePhase : game.state;
	}

	/**
	 * Waits for a screen and returns the screens shown on the way, each once.
	 */
	static List<Integer> watch(int last)
	{
		List<Integer> screens = new ArrayList<Integer>();
		waitFor("screen " + last, () ->
		{
			int screen = screen();
			if (screens.isEmpty() || screens.get(screens.size() - 1) != screen)
			{
				screens.add(screen);
			}
			return screen == last && !game.switching;
		});
		return screens;
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		waitFor(what, condition, 20000);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(1);
		}
	}

	static void waitState(int state)
	{
		waitFor("state " + state, () -> game.state == state && !game.switching);
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Slot 10 of the player's row steps once at the start of each pass of the game loop, just
	 * before the loop handles a pending key.
	 */
	static int frame()
	{
		try
		{
			return game.playerData[game.playerIndex][10];
		}
		catch (NullPointerException e)
		{
			// the rows are being replaced for a new fight
			return -1;
		}
	}

	static void nextFrame()
	{
		int frame = frame();
		waitFor("a frame", () -> frame() != frame);
	}

	/**
	 * Presses the keys one after another, each held for one pass of the game loop, so the game
	 * reads it once. The keys go through the emulated display's event queue, as the phone's do.
	 * A key is released once the pass that read it has gone to sleep, so the pass has also
	 * handled what the key started.
	 */
	static void tap(int... keys)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess(FighterMIDlet.instance).getDisplayAccess();
		for (int key : keys)
		{
			waitFor("input", () -> !game.switching && game.inputEnabled && !game.keyPending);
			nextFrame();
			int frame = frame();
			display.keyPressed(key);
			waitFor("the key", () -> game.keyPending || frame() != frame);
			waitFor("the pass", () -> frame() != frame && (FighterCanvas.gameThread.getState() == Thread.State.TIMED_WAITING || !FighterCanvas.gameThread.isAlive()));
			display.keyReleased(key);
			waitFor("the key's release", () -> !game.keyPending);
		}
	}

	/**
	 * From the main menu, chooses entry `entry` with Down and Fire.
	 */
	static void choose(int entry)
	{
		waitState(3);
		while (game.menuIndex != entry)
		{
			tap(DOWN);
		}
		tap(FIRE);
	}

	/**
	 * From the main menu, starts Fight (1), Tutorial (2) or Beauties Show (3) with the first
	 * fighter and waits for the fight to begin.
	 */
	static void startFight(int mode)
	{
		choose(mode - 1);
		waitState(6);
		while (game.playerIndex != 0)
		{
			tap(RIGHT);
		}
		tap(FIRE);
		waitFight();
	}

	static void waitFight()
	{
		watch(92);
	}

	/**
	 * Lets the round clock run out with the given fighter ahead on health.
	 */
	static void timeOut(int[] ahead)
	{
		waitFight();
		ahead[11] = 100;
		(ahead == player() ? opponent() : player())[11] = 50;
		game.roundStartTime -= 100000;
		waitFor("the round to end", () -> game.battlePhase == 3);
	}

	/**
	 * From a fight, goes back to the main menu through the pause menu.
	 */
	static void leaveFight()
	{
		waitFight();
		tap(LEFT_SOFT);
		waitState(10);
		while (game.menuIndex != 1)
		{
			tap(DOWN);
		}
		tap(FIRE);
		waitState(3);
	}

	static int[] player()
	{
		return game.playerData[game.playerIndex];
	}

	static int[] opponent()
	{
		return game.playerData[game.opponentIndex];
	}
}

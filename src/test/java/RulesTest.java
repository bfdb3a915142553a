import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fight's rules, on a fight the game loaded and paused: on the Pause screen the game loop
 * leaves the fighters alone, so the tests set them up and call the rules themselves.
 */
public class RulesTest
{
	static FighterCanvas game;
	static int[] player;
	static int[] opponent;

	@BeforeClass
	public static void pauseAFight()
	{
		game = Phone.start();
		Phone.startFight(1);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitState(11);
		player = Phone.player();
		opponent = Phone.opponent();
	}

	/**
	 * Both fighters stand on the ground with full health and empty gauges, face to face with
	 * their bodies overlapping.
	 */
	@Before
	public void standFaceToFace()
	{
		for (int[] fighter : new int[][] { player, opponent })
		{
			fighter[1] = game.groundY;
			fighter[2] = 0;
			fighter[3] = 0;
			fighter[4] = 40;
			fighter[5] = 64;
			fighter[7] = 0;
			fighter[11] = 100;
			fighter[12] = 0;
			fighter[13] = 500000;
			fighter[14] = 0;
			fighter[19] = 0;
			fighter[21] = 0;
		}
		player[0] = 276;
		player[6] = 0;
		opponent[0] = 330;
		opponent[6] = game.flipFlag;
	}

	/**
	 * Gives the player these keys, pressed `age` ms ago, and lets the game match them.
	 */
	static void keys(long age, int... codes)
	{
		game.keyHistory.removeAllElements();
		game.keyTimes.removeAllElements();
		for (int code : codes)
		{
			game.keyHistory.addElement(Integer.toString(code));
			game.keyTimes.addElement(Long.toString(System.currentTimeMillis() - age));
		}
		game.checkCombo();
	}

	@Test
	public void combosMatchTheLongestSequenceCostGaugeAndKeysExpireAfterASecond()
	{
		keys(0, '0', '5');
		assertEquals(6, player[2]);
		assertEquals(0, game.keyHistory.size());

		// 0, 0, 5 is move 8, not 0, 5 or 5, and costs a third of the gauge
		player[2] = 0;
		player[12] = 15;
		keys(0, '0', '0', '5');
		assertEquals(8, player[2]);
		assertEquals(5, player[12]);
		player[2] = 0;
		keys(0, '0', '0', '5');
		assertEquals(6, player[2]);

		// 0, 0, 8 starts the super combo with a full gauge, else move 7
		player[2] = 0;
		player[12] = game.maxSpecial;
		keys(0, '0', '0', '8');
		assertEquals(1, player[7]);
		assertEquals(0, player[12]);
		player[7] = 0;
		keys(0, '0', '0', '8');
		assertEquals(7, player[2]);

		// a busy fighter's keys are used up without a move
		player[2] = 4;
		keys(0, '8');
		assertEquals(4, player[2]);
		assertEquals(0, game.keyHistory.size());

		player[2] = 0;
		keys(1500, '0');
		assertEquals(0, game.keyHistory.size());
		keys(500, '0');
		assertEquals(1, game.keyHistory.size());
	}

	/**
	 * Sets the fighters' moves and the times they started them, then lets the bodies collide.
	 */
	static void clash(int playerMove, int playerStart, int opponentMove, int opponentStart)
	{
		player[2] = playerMove;
		player[13] = playerStart;
		opponent[2] = opponentMove;
		opponent[13] = opponentStart;
		game.resolveCollision();
	}

	@Test
	public void theFighterWhoStruckFirstWithAnEqualOrStrongerMoveHitsAlone()
	{
		clash(5, 100, 4, 200);
		assertTrue(opponent[11] < 100);
		assertEquals(100, player[11]);
		assertEquals(10, opponent[2]);

		standFaceToFace();
		clash(4, 200, 5, 100);
		assertTrue(player[11] < 100);
		assertEquals(100, opponent[11]);

		// a weaker first strike trades hits
		standFaceToFace();
		clash(4, 100, 5, 200);
		assertTrue(player[11] < 100);
		assertTrue(opponent[11] < 100);

		// move 9 turns an attack aside
		standFaceToFace();
		clash(9, 200, 4, 100);
		assertEquals(100, player[11]);
		assertEquals(0, opponent[2]);
	}

	@Test
	public void aHitTakesHalfTheMovesDamageOnceAndFillsBothGauges()
	{
		// the first fighter's move 8 does 30
		assertEquals(0, game.playerIndex);
		player[2] = 8;
		game.applyHit(game.playerIndex);
		assertEquals(85, opponent[11]);
		assertEquals(15, opponent[21]);
		assertEquals(3, player[12]);
		assertEquals(7, opponent[12]);
		game.applyHit(game.playerIndex);
		assertEquals(85, opponent[11]);

		player[19] = 0;
		player[12] = 29;
		opponent[11] = 10;
		game.applyHit(game.playerIndex);
		assertEquals(game.maxSpecial, player[12]);
		assertEquals(0, opponent[11]);
		assertEquals(15, opponent[21]);

		player[2] = 2;
		player[19] = 0;
		opponent[11] = 100;
		game.applyHit(game.playerIndex);
		assertEquals(100, opponent[11]);
	}

	@Test
	public void whenTheClockRunsOutATieGoesToTheOpponent()
	{
		game.roundTimeLeft = 0;
		player[11] = 60;
		opponent[11] = 60;
		game.checkRoundEnd();
		assertEquals(3, game.battlePhase);
		assertEquals(2, player[24]);
		assertEquals(1, opponent[24]);

		player[11] = 61;
		game.checkRoundEnd();
		assertEquals(1, player[24]);
		assertEquals(2, opponent[24]);
	}

	@Test
	public void theOpponentOfEachStageIsNewAndNeverThePlayer()
	{
		short first = game.opponentIndex;
		for (int run = 0; run < 200; ++run)
		{
			Set<Short> picked = new HashSet<Short>();
			for (short stage = 0; stage < 5; ++stage)
			{
				game.stage = stage;
				game.pickOpponent();
				assertNotEquals(game.playerIndex, game.opponentIndex);
				assertTrue("picked twice in a run", picked.add(game.opponentIndex));
			}
		}
		game.stage = 0;
		game.opponentIndex = first;
	}

	@Test
	public void theComputerReachesFurtherOnAHarderLevel()
	{
		Random random = game.random;
		// every roll comes out 1
		game.random = new Random()
		{
			public int nextInt()
			{
				return 1;
			}
		};
		// 127 px apart: within reach on Hard, not on Normal or Easy
		opponent[0] = player[0] + 127;
		int[] moves = new int[3];
		for (byte level = 0; level < 3; ++level)
		{
			game.difficulty = level;
			opponent[2] = 0;
			game.chooseAiMove(game.opponentIndex);
			moves[level] = opponent[2];
		}
		game.difficulty = 1;
		game.random = random;
		assertEquals(0, moves[0]);
		assertEquals(0, moves[1]);
		assertEquals(6, moves[2]);
	}
}

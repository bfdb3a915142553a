import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Tests that each begin at the main menu of the game started in this JVM.
 */
public abstract class FromTheMenu
{
	static FighterCanvas game;

	@BeforeClass
	public static void startGame()
	{
		game = Phone.start();
	}

	@Before
	public void atMenu()
	{
		Phone.waitState(3);
	}
}

/*
 * Runs a two-fighter arcade fighting game on a full-screen 176 by 208 canvas, with splash, intro,
 * menu, help, about, character select, stage name, versus, fight, pause and ending screens. One
 * game thread loops every frameDelay milliseconds. On each pass it hands the pending key to
 * handleKey and, only while a round is live, runs combo matching, computer move choice, collision
 * and the round-end check. It then forces a synchronous repaint. paint draws the current state
 * and, in a fight, also advances both fighters' animations and the round phase, so the two methods
 * share and change the same fields without locking. All per-fighter state lives in playerData rows
 * indexed by fighter number, and images come from resources whose bytes are stored 5 higher and
 * are lowered on reading.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable of the game thread, so run and the paint callbacks read and
 * write every field below; paint changes state (frame counters, battle phase, positions) as well
 * as drawing.
 */
public class FighterCanvas extends FullCanvas implements Runnable 
{
	/**
	 * Static, so the reference is shared by every instance; run uses it to destroy the application
	 * once the loop ends.
	 */
	protected static FighterMIDlet midlet;
	/**
	 * Set by startThread; this thread runs this canvas's run loop.
	 */
	protected static Thread gameThread;
	
	/**
	 * Set by the Quit and Exit menu choices and by Exit on the ending screen; run checks it once
	 * per pass and then calls destroyApp.
	 */
	protected boolean quitFlag = false;
	/**
	 * Target frame length in milliseconds; the loop sleeps for whatever part of it the frame did
	 * not use. checkRoundEnd raises it to 300 for a knockdown, and updatePlayer and resetGame put
	 * it back to 80.
	 */
	protected short frameDelay = 80;
	protected Random random = new Random();
	/**
	 * Y of the fighters' feet when standing; sprites are drawn anchored by their bottom edge, and
	 * updatePlayer snaps y back to this line at the end of jumps and reactions.
	 */
	protected short groundY = 186;

	protected SoundManager sound = null;

	protected final short startOffset = 0;
	/**
	 * Used both as the DirectGraphics transform when drawing fighters, portraits and HUD parts,
	 * and as the slot 6 value that marks a fighter facing toward smaller x (facing -1).
	 */
	protected final short flipFlag = 8192;
	protected final short roundLimit = 5;
	/**
	 * Number of opponents beaten in this run; nextRound raises it after two round wins and shows
	 * the ending when it reaches 5. It also indexes stageOpponents.
	 */
	protected short stage = 0;
	/**
	 * Rounds started against the current opponent, counted from 1 by nextRound; chooseAiMove
	 * widens reach and raises attack odds as it grows.
	 */
	protected short round = 0;
	protected byte difficulty = 1; // 0 easy, 1 normal, 2 hard
	/**
	 * Used as the length of one round-clock second and as the age limit after which checkCombo
	 * drops stored keys.
	 */
	protected final long secondMillis = 1000L;
	/**
	 * Both graphics fields are refreshed at the start of each paint, so the draw methods expect to
	 * run inside paint.
	 */
	protected DirectGraphics directGraphics = null;
	protected Graphics graphics = null;
	
	/**
	 * Scenery images of the current stage; newGame replaces this with the images of resource 6
	 * plus the opponent's number, and drawBattle loops over its length.
	 */
	protected Image[] sceneryLayers = new Image[12];
	protected final short tileRows = 3;
	protected final short screenWidth = 176;
	protected final short screenHeight = 208;
	/**
	 * Camera step in pixels for each adjustment made by setScrollFor.
	 */
	protected final short moveStep = 4;
	/**
	 * Camera offset added to a stage x to get a screen x. setScrollFor keeps it between
	 * screenWidth - stageWidth (-528) and 0, and nextRound centers it at -264.
	 */
	protected short scrollX = -88;
	/**
	 * Stage width in pixels, four screens of 176.
	 */
	protected short stageWidth = 704;
	/**
	 * Selected row of the main menu (0..7), and also of the pause menu (0..4), whose handler wraps
	 * it in that smaller range.
	 */
	protected short menuIndex = 0;
	/**
	 * Direction of the last main menu move: 1 down, -1 up, 0 for no slide; drawMenu multiplies the
	 * slide offset by it.
	 */
	protected short menuDir = 1;
	/**
	 * Vertical spacing of menu rows; drawMenu divides it by 7 frames, so the slide moves 2 pixels
	 * per frame.
	 */
	protected final short menuRowHeight = 14;
	/**
	 * Number of main menu items; drawMenu and the menu keys wrap indices at this value.
	 */
	protected byte menuCount = 8;
	protected Font font = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * While true, paint draws drawTransition instead of the current state and handleKey ignores
	 * input; drawTransition clears it after its thirteenth frame.
	 */
	protected boolean switching = false;
	protected boolean hintShown = false;
	/**
	 * When true every sound call in this class is skipped; it is toggled from the main menu and
	 * the pause menu.
	 */
	protected boolean soundOff = false;

	/**
	 * Values for state, which picks what paint draws and how handleKey reads keys. They are final
	 * constants so they can serve as switch case labels.
	 */
	protected final short stateSplash = 1;
	protected final short stateIntro = 2;
	protected final short stateMenu = 3;
	protected final short stateHelp = 4;
	protected final short stateAbout = 5;
	protected final short stateSelect = 6;
	protected final short stateVersus = 7;
	protected final short stateStageName = 8;
	protected final short stateFight = 9;
	protected final short statePauseMenu = 10;
	protected final short statePause = 11;
	protected final short stateEnding = 12;
	protected final short stateLoading = 13;
	
	protected short state = stateSplash;
	
	/**
	 * Values of battlePhase after the countdown (0): one frame that starts the clock, the live
	 * fight, and the round-over sequence.
	 */
	protected final short phaseStartClock = 1;
	protected final short phaseFight = 2;
	protected final short phaseRoundOver = 3;
	
	/**
	 * 1 Fight against the computer, 2 Tutorial (the gauge is kept full and combo hints shown), 3
	 * Beauties Show (the computer plays both sides); set from the main menu and reset to 1 by
	 * resetGame.
	 */
	protected short controlMode = 1;
	/**
	 * 0 countdown, 1 start the round clock, 2 fight, 3 round over.
	 */
	protected short battlePhase = 0;
	
	/**
	 * Raw key codes compared by handleKey: the five negative codes are the direction and select
	 * keys and -6 and -7 the left and right soft keys as this handler uses them.
	 */
	protected final short keyUpCode = -1;
	protected final short keyDownCode = -2;
	protected final short keyLeftCode = -3;
	protected final short keyRightCode = -4;
	protected final short keyFireCode = -5;
	protected final short keyLeftSoftCode = -6;
	protected final short keyRightSoftCode = -7;
	/**
	 * Number keys arrive as their character codes, so key5 is 53; checkCombo and recordKey compare
	 * lastKey with these.
	 */
	protected final short key0 = '0';
	protected final short key2 = '2';
	protected final short key5 = '5';
	protected final short key4 = '4';
	protected final short key6 = '6';
	protected final short key8 = '8';
	protected final short key9 = '9';
	
	/**
	 * Latest pressed key after keyPressed's remapping; the run loop hands it to handleKey while
	 * keyPending is true.
	 */
	protected short lastKey = 0;
	/**
	 * Set by keyPressed and cleared by keyReleased or by handleKey in non-fight states; in a fight
	 * it stays set while the key is held, so recordKey sees that key on every frame.
	 */
	protected boolean keyPending = false;
	/**
	 * Result of the last sequence test in checkCombo. Being a field, it keeps its value across
	 * calls, including when the history is too short for any sequence to be tested.
	 */
	protected boolean matchFound = false;
	/**
	 * Cleared while resetGame and newGame rebuild state, so keyPressed drops presses made in
	 * between.
	 */
	protected boolean inputEnabled = true;
	/**
	 * Time the current loop pass began; run subtracts it from the end time to work out the sleep.
	 */
	protected long frameStart = 0;
	
	/**
	 * Six fighters; the arrays below have one row per fighter and are indexed by fighter number,
	 * not by side.
	 */
	protected byte playerCount = 6;
	/**
	 * Sprite images per fighter; newGame loads only the rows of the player and the opponent, so
	 * the other rows are null during a fight.
	 */
	protected Image[][] spriteFrames = new Image[playerCount][21];
	/**
	 * Per-fighter state by slot: 0 stage x (left edge when slot 6 is 0, right edge otherwise), 1
	 * feet y, 2 move, 3 frame within move, 4 and 5 sprite width and height, 6 draw transform, 7
	 * super combo on, 8 combo step, 9 saved x, 10 a 1..4 cycle (player row only), 11 health, 12
	 * special gauge, 13 attack start time, 14 box type, 15..18 effect box, 19 hit gate, 20 marker
	 * type, 21 recent damage, 22 effects on, 23 jump drift, 24 round result, 25 rounds won.
	 */
	protected int[][] playerData = new int[playerCount][26];
	/**
	 * Fighter number of the human side, chosen on the select screen; also the playerData row used
	 * for that side.
	 */
	protected short playerIndex = 0;
	/**
	 * Fighter number of the computer side, picked by pickOpponent; it also chooses the stage
	 * scenery, background bands and stage name.
	 */
	protected short opponentIndex = 5;
	
	/**
	 * Last fight keys as decimal strings, oldest first, at most three; keyTimes holds the matching
	 * press times as strings at the same positions, so both are always added to and removed from
	 * together.
	 */
	protected Vector keyHistory;
	protected Vector keyTimes;
	
	/**
	 * Health at the start of each round; drawHud scales the health bars by it.
	 */
	protected final short maxHealth = 100;
	protected final short maxSpecial = 30; // full special gauge
	
	/**
	 * moveFrames[f][move][frame] is the sprite index shown on that animation frame; a move ends
	 * when slot 3 reaches the length of its row.
	 */
	byte[][][]  moveFrames = new byte[playerCount][][];
	/**
	 * moveOffsets[f][move][frame] is {dx, dy}, added to the fighter's position on that frame;
	 * updatePlayer rewrites entry [f][0][0][0] while a fight runs.
	 */
	byte[][][][] moveOffsets = new byte[playerCount][][][];
	short frameCounter = 0; // frame counter for screens and animations
	int roundTimeLeft = 0; // seconds, counts down from 99
	
	byte helpIndex = 0; // 8 pages
	/**
	 * Opponent picked for each of the five stages; resetGame fills it with -1 and pickOpponent
	 * keeps its entries distinct from each other and from the player.
	 */
	byte[] stageOpponents = new byte[5];
	/**
	 * Time the round clock started; resuming from a pause moves it forward by the paused time so
	 * the clock continues where it stopped.
	 */
	long roundStartTime = 0;
	/**
	 * Set when a fight is paused, by key or by hideNotify, so the pause length can be added to
	 * roundStartTime.
	 */
	long pauseStartTime = 0;
	short mode = 0;
	/**
	 * Full-screen picture shared by the splash (the logo sheet), the intro and the main menu;
	 * drawIntro loads it and drawMenu draws whatever it holds.
	 */
	Image background = null;
	/**
	 * Ten digit images from resource 14; drawNumber draws index d for digit d.
	 */
	Image[] digitImages = new Image[10];
	/**
	 * Loaded from resource 13 while the object is being built, before the constructor body runs;
	 * drawMarker draws it centered on a hit point.
	 */
	Image markerImage = loadSingleImage(13);
	Image[][] imageSets = new Image[3][20]; // [0] fighter heads, [1] fighter portraits, [2] interface images
	
    /**
     * Names by fighter number, shown on the select screen and as help page titles.
     */
    String[] characterNames={"Qiqi","Elena","Margaret","Emily","Lena","Ashley"};
	
	/**
	 * Index of the tutorial hint shown by drawComboHint, 0..9; checkCombo advances it and
	 * resetGame sets it back to 0.
	 */
	int comboStep = 0;

	/**
	 * Logo sheet for the About screen, loaded on its first frame and released when leaving it.
	 */
	private Image splashImage = null;
    
	/**
	 * Loads the head, portrait and interface image sets shared by all screens, then starts the
	 * game thread, which begins with state at stateSplash.
	 */
	public FighterCanvas(FighterMIDlet midletRef)
	{
		midlet = midletRef;
		this.sound = new SoundManager(midletRef);
		this.imageSets[0] = this.loadImages(12);
		this.imageSets[1] = this.loadImages(16);
		this.imageSets[2] = this.loadImages(17);
		this.startThread();
	}

	/**
	 * Each pass handles a pending key, runs fight logic only during phaseFight, forces a
	 * synchronous repaint and sleeps out the rest of frameDelay. The loop ends when quitFlag is
	 * set or any exception escapes; either way the MIDlet is then destroyed.
	 */
	public void run()
	{
		try
		{
			while(!this.quitFlag)
			{
				this.frameStart = this.now();
				
				// Slot 10 of the player's row cycles 1, 2, 3, 4, 1 once per pass; drawBattle,
				// drawHud and drawComboHint read it to flicker and blink.
				int[] counters = this.playerData[this.playerIndex];
				counters[10] = counters[10] < 4 ? counters[10] + 1 : 1;
				// keyPending stays set while a fight key is held, so the same key can be handled
				// on consecutive passes.
				if(this.keyPending)
				{
					this.handleKey();
				}
				
				// Every state repaints each pass; only the fight state runs game logic first.
				switch(this.state)
				{
					default:
						this.repaint();
						this.serviceRepaints();
						break;
					case stateFight:
						// During the countdown and the round-over sequence the fighters are still
						// drawn and animated by paint, but no combo matching, computer moves,
						// damage or clock update happens.
						if(this.battlePhase == phaseFight)
						{
							// Combo matching comes before the computer's choice, so a move the
							// player starts this pass is already in slot 2 when chooseAiMove reads
							// the other fighter's move.
							this.checkCombo();
							switch(this.controlMode)
							{
								case 1: // Fight
									this.chooseAiMove(this.opponentIndex);
									break;
								case 2: // Tutorial: special gauge stays full
									this.playerData[this.playerIndex][12] = this.maxSpecial;
									break;
								case 3: // Beauties Show: both fighters are computer controlled
									this.chooseAiMove(this.opponentIndex);
									this.chooseAiMove(this.playerIndex);
									break;
							}
							
							// Seconds left, from roundStartTime: 30500 ms after the start gives 99
							// - 30 = 69. It can reach 0 or below, which checkRoundEnd treats as
							// time up.
							this.roundTimeLeft = (int)(99L - (this.now() - this.roundStartTime) / this.secondMillis);
							// Collision comes before checkRoundEnd, so damage dealt this pass can
							// end the round on the same pass.
							this.resolveCollision();
							this.checkRoundEnd();
						}
						
						// serviceRepaints returns only after paint has run, so drawing and the
						// logic above alternate on this thread's timing.
						this.repaint();
						this.serviceRepaints();
				}
				
				long frameEnd = this.now();
				long elapsed = frameEnd - this.frameStart;
				// With frameDelay 80 and a 30 ms pass the loop sleeps 50 ms; a pass longer than
				// frameDelay is followed by no sleep at all.
				if(this.frameDelay > elapsed)
				{
					Thread.sleep(this.frameDelay - elapsed);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends the loop; resetGame runs and control falls through to destroyApp.
			System.out.println("The error is run()");
			e.printStackTrace();
			this.resetGame();
		}
		
		// Reached after quitFlag is set or after an exception.
		midlet.destroyApp(true);
	}

	/**
	 * Stores the Graphics and its DirectGraphics for the draw helpers, then draws according to
	 * state. In the fight state it also advances both fighters and the round phase, so fight
	 * timing depends on one paint per loop pass. Exceptions are printed and the rest of that frame
	 * is skipped.
	 */
	public void paint(Graphics graphicsRef)
	{
		try
		{
			this.graphics = graphicsRef;
			graphicsRef.setFont(this.font);
			this.directGraphics = DirectUtils.getDirectGraphics(graphicsRef);

			// A running wipe replaces the whole frame, whatever the state.
			if(this.switching)
			{
				this.drawTransition();
				return;
			}
			
			switch(this.state)
			{
			case stateSplash:
				this.drawSplash();
				return;

			case stateIntro:
				this.drawIntro();
				return;

			case stateMenu:
				this.drawMenu();
				return;

			case stateHelp:
				this.drawHelp();
				return;

			case stateAbout:
				this.drawAbout("Fighting Rose", "1.0");
				return;

			case stateSelect:
				this.drawProfile();
				return;

			case stateVersus:
				this.drawVersusIntro();
				return;

			case stateStageName:
				this.drawStageName();
				return;
			case stateFight:
				// Scenery first, then the opponent and then the player, so the player's sprite is
				// drawn on top.
				this.drawBattle();
				this.updatePlayer(this.opponentIndex);
				this.updatePlayer(this.playerIndex);

				// Slot 20 is set by setMove when a hit or block lands; drawHitMarker draws the
				// mark once and clears the slot.
				if (this.playerData[this.opponentIndex][20] != 0)
				{
					this.drawHitMarker(this.opponentIndex);
				}

				if (this.playerData[this.playerIndex][20] != 0)
				{
					this.drawHitMarker(this.playerIndex);
				}

				// HUD and round-phase text come last so they overlay the fighters; updateRound may
				// also change battlePhase or start the next round here.
				this.drawHud();
				this.updateRound();
				return;

			case statePauseMenu:
				this.drawPauseMenu();
				return;

			case statePause:
				this.drawPause();
				return;

			case stateEnding:
				this.drawEnding();
				return;

			case stateLoading:
				this.drawLoading();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called when the canvas leaves the screen. Only a live round is paused, recording the time so
	 * resuming shifts the clock by the time spent hidden; no wipe is started.
	 */
	public void hideNotify()
	{
		if (this.state == stateFight && this.battlePhase == phaseFight)
		{
			this.pauseStartTime = this.now();
			this.state = statePause;
		}
	}

	/**
	 * Resets the clip to the whole screen before filling, so a clip left by an earlier draw cannot
	 * limit the fill.
	 */
	protected void clearScreen(int colorValue)
	{
		this.graphics.setColor(colorValue);
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * The text is anchored by its bottom right corner (40 is RIGHT|BOTTOM), two pixels in from the
	 * screen corner.
	 */
	protected void drawLoading()
	{
		this.clearScreen(0);
		this.graphics.setColor(0x00FF00);
		this.graphics.drawString("Loading...", 174, 206, 40);
	}

	/**
	 * Animates four pieces of the logo sheet /cwa.png over 70 frames counted by frameCounter, then
	 * moves to stateIntro on frame 69.
	 */
	protected void drawSplash()
	{
		// each part: source x, source y, width, height, offset x, offset y
		int[][] parts = new int[][] { { 0, 15, 85, 13, 16, 0 }, { 92, 0, 16, 14, 16, 0 }, { 0, 0, 89, 15, 14, 0 }, { 0, 28, 118, 10, 0, 70 } };

		// The screen is cleared by hand each frame, and color 0 stays set for the cover rectangles
		// drawn below.
		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// The sheet is loaded once and kept in background until the splash ends.
		if (null == this.background)
		{
			this.background = this.loadImage("/cwa.png");
		}

		for (int part = 0; part < parts.length; ++part)
		{
			// Part 1 slides right by 5 pixels per frame on frames 19..32 from its base offset of
			// 16, so frame 20 gives 26; outside that window it is moved to -500 so nothing of it
			// shows.
			if (part == 1)
			{
				if (this.frameCounter > 18 && this.frameCounter < 33)
				{
					parts[part][4] += (this.frameCounter - 18) * 5;
				}
				else
				{
					parts[part][4] = -500;
				}
			}
			else if (part == 3)
			{
				// Part 3 drops in: on frames 41..44 its y offset is 25 + (7 - (f - 40))² × 3, so
				// frame 41 gives 133 and frame 44 gives 52; from frame 45 it rests at 25, and
				// before frame 41 it sits at -500.
				if (this.frameCounter >= 45)
				{
					parts[part][5] = 25;
				}
				else if (this.frameCounter > 40 && this.frameCounter < 47)
				{
					parts[part][5] = 25 + (7 - (this.frameCounter - 40)) * (7 - (this.frameCounter - 40)) * 3;
				}
				else
				{
					parts[part][5] = -500;
				}
			}

			// The clip limits drawing to this part's rectangle, and the whole sheet is drawn
			// shifted so that the part's source corner lands at 29 + offset x, 80 + offset y.
			this.graphics.setClip(29 + parts[part][4], 80 + parts[part][5], parts[part][2], parts[part][3]);
			this.graphics.drawImage(this.background, 29 - parts[part][0] + parts[part][4], 80 - parts[part][1] + parts[part][5], 20);

			// Part 0 is covered entirely on frames 0..4, then uncovered from the middle out: on
			// frame f the cover starts f - 5 lower and is 2(f - 5) shorter, so at frame 11 one
			// pixel remains and from frame 12 on it has no height.
			if (part == 0)
			{
				if (this.frameCounter < 5)
				{
					this.graphics.fillRect(29 + parts[part][4], 80 + parts[part][5], parts[part][2], parts[part][3]);
				}
				else if (this.frameCounter >= 5 && this.frameCounter < 13)
				{
					this.graphics.fillRect(29 + parts[part][4], 80 + parts[part][5] + (this.frameCounter - 5), parts[part][2], parts[part][3] - (this.frameCounter - 5) * 2);
				}
			}
			else if (part == 12)
			{
				if (this.frameCounter < 10)
				{
					this.directGraphics.setARGBColor(0 + 335544320 * (10 - this.frameCounter));
					this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				}
			}
			else if (part == 3)
			{
				// After the last part two bars close in from both sides on frames 61..68, each
				// 176(f - 60)/16 wide, 88 each at frame 68; frame 69 draws them once more,
				// releases the sheet, resets frameCounter and goes to the intro.
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				if (this.frameCounter > 60 && this.frameCounter < 69)
				{
					this.graphics.fillRect(0, 0, this.screenWidth * (this.frameCounter - 60) / 16, this.screenHeight);
					this.graphics.fillRect(this.screenWidth - this.screenWidth * (this.frameCounter - 60) / 16, 0, this.screenWidth * (this.frameCounter - 60) / 16, this.screenHeight);
				}
				else if (this.frameCounter == 69)
				{
					this.graphics.fillRect(0, 0, this.screenWidth * (this.frameCounter - 60) / 16, this.screenHeight);
					this.graphics.fillRect(this.screenWidth - this.screenWidth * (this.frameCounter - 60) / 16, 0, this.screenWidth * (this.frameCounter - 60) / 16, this.screenHeight);
					this.background = null;
					this.frameCounter = 0;
					this.state = stateIntro;
				}
			}
		}

		// frameCounter drives every animation in this method and is reset only at frame 69.
		++this.frameCounter;
	}

	/**
	 * Shows image 0 of resource 15 for five frames, then moves to the menu; the image stays in
	 * background, where drawMenu draws it.
	 */
	protected void drawIntro()
	{
		int frames = 4;
		int imageX = 0;
		int imageY = 0;

		if (this.background == null)
		{
			// loadSingleImage decodes only the first image of the resource.
			this.background = this.loadSingleImage(15);
		}

		this.clearScreen(0);
		this.graphics.drawImage(this.background, imageX, imageY, 20);

		++this.frameCounter;
		if (this.frameCounter > frames)
		{
			this.frameCounter = 0;
			// Requests a garbage collection and lets other threads run before the menu appears;
			// the splash sheet has already been released.
			System.gc();
			Thread.yield();
			this.state = stateMenu;
		}
	}

	/**
	 * Final screen after stage 5. Soft key labels 3 and 4 are Menu and Exit, matching handleKey's
	 * stateEnding branch, where left soft or fire restarts and right soft quits.
	 */
	protected void drawEnding() 
	{
		this.drawBackground();
		this.graphics.setColor(0x00ffffff);
		// Anchor 1|0x10 is HCENTER|TOP, so each line is centered on x 88.
		this.graphics.drawString("Congratulations", 88, 10, 1 | 0x10);
		this.graphics.drawString("Thank you ",88,28,1|0x10);
		this.graphics.drawString("for your participating\uff01",88,58,1|0x10);
		this.graphics.drawString("Presented by (Sample Games)",88,76,1|0x10);
		this.drawSoftKeys(3, 4);
	}

	/**
	 * Shows the selected item in a 13-pixel window between two arrows, with a 7-frame slide after
	 * each move.
	 */
	protected void drawMenu()
	{
		String[] items = new String[]{"Fight", "Tutorial", "Beauties Show", "Help", "Level:", "Sound:", "About ", "Quit"};
		
		// The item window is 85 by 13 pixels, centered on x 88 with its top at y 184.
		int boxWidth = 85, boxHeight = 13;
		int boxX = 88 - boxWidth / 2;
		int boxY = 184;
		int scrollFrames = 7;
		short scrollStep = (short)(this.menuRowHeight / scrollFrames);

		this.graphics.drawImage(this.background, 0, 0, 20);

		// One triangle points up above the window and one points down below it; the color is
		// passed straight to fillTriangle as an ARGB value.
		this.directGraphics.fillTriangle(boxX + boxWidth / 2, boxY - 10, boxX + boxWidth / 2 + 5, boxY - 3, boxX + boxWidth / 2 - 5, boxY - 3, -16711936);
		this.directGraphics.fillTriangle(boxX + boxWidth / 2, boxY + boxHeight + 10, boxX + boxWidth / 2 + 5, boxY + boxHeight + 3, boxX + boxWidth / 2 - 5, boxY + boxHeight + 3, -16711936);
		// Clips to the window, so of the three rows drawn below only the one inside it shows.
		this.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
		
		// The Level and Sound labels are rebuilt every frame from the current settings.
		items[4] = this.difficulty == 0 ? "Level:Easy" : (this.difficulty == 1 ? "Level:Normal" : "Level:Hard");
		
		items[5] = this.soundOff ? "Sound:off" : "Sound:on";
		this.graphics.setFont(this.font);
		// firstItem is the item above the selection, wrapping: with menuIndex 0 it is item 7.
		int firstItem =  this.menuIndex-1 < 0 ? this.menuCount - 1 : this.menuIndex - 1;
		// Slide offset: -14 × menuDir on the frame of the press, moving 2 pixels per frame toward
		// 0, which it reaches after 7 frames; with menuDir 0 there is no slide.
		int scrollOffset = -this.menuDir * this.menuRowHeight + this.menuDir * this.frameCounter * scrollStep;

		// Rows are 14 pixels apart. At rest row 1, the selection, lands at y 184, the window's
		// top, while rows 0 and 2 fall outside the clip. Indices past the last item wrap to the
		// start, so menuIndex 7 shows items 6, 7 and 0.
		for(int row = 0; row < 3; ++row)
		{
			this.graphics.setColor(0x00FF00);
			this.graphics.drawString(row + firstItem > this.menuCount - 1 ? items[row + firstItem - this.menuCount] : items[row + firstItem], boxX + boxWidth / 2, boxY + boxHeight / 2 - 21 + row * this.menuRowHeight - scrollOffset + 1, 1 | 0x10);
		}

		// The counter stops at 7 so the slide rests at offset 0 until the next press resets it.
		if(this.frameCounter < scrollFrames)
		{
			++this.frameCounter;
		}
	}

	/**
	 * Draws 12 columns 14 pixels apart whose width grows one pixel per frame (column c is c +
	 * frameCounter wide). After 13 frames switching is cleared and frameCounter reset, so the next
	 * state starts its own animation from 0.
	 */
	protected void drawTransition()
	{
		int columns = 12;
		int columnWidth = screenWidth / columns;
		int rowHeight = screenHeight / columns;

		this.graphics.setColor(0);
		for(int column = 0; column < columns; ++column)
		{
			this.graphics.fillRect(column * columnWidth, 0, column + this.frameCounter, this.screenHeight);
		}
		++this.frameCounter;
		if(this.frameCounter > columns)
		{
			this.switching = false;
			this.frameCounter = 0;
			System.gc();
			Thread.yield();
		}
	}
	
	/**
	 * Character select screen: portrait of the selected fighter, a row of six head icons with a
	 * highlight frame on the selected one, plus the fighter's name and profile lines.
	 */
	protected void drawProfile() 
	{
		int playerPicX=49, playerPicY=155;
		int roseStartX=3, roseStartY=162, RoseWidth=26, RoseHeight=26;
		
		String[][] profiles={{"Birthday:", "29th August", "Age:17", "Height:165CM", 
			"Weight:50KG", "Stature:", "86-63-90"},
	            {"Birthday:", "12th May ", "Age:16", "Height:175CM", "Weight:57KG", 
	            			"Stature:", "96-66-94"},
	            {"Birthday:", "18th November", "Age:19", "Height:172CM", "Weight:50KG", 
	            			"Stature:", "88-60-88"},
	            {"Birthday:", "24th June", "Age:17", "Height:168CM", "Weight:51KG", 
	            			"Stature:", "90-62-90"},
	            {"Birthday:","12th April","Age:16","Height:157CM","Weight:43KG","Stature:","82-60-83"},
	            {"Birthday:","8th September","Age:18","Height:170CM","Weight:54KG","Stature:","95-65-95"}
				};
		
		drawBackground();
		// The portrait is anchored by its bottom center (1|0x20).
		graphics.drawImage(imageSets[1][playerIndex], playerPicX, playerPicY,1|0x20);
		// Heads sit 29 pixels apart (26 wide plus 3), starting at x 3; the highlight frame is
		// drawn 3 pixels up and left of the selected head.
		for(int row=0;row<playerCount;row++){
			graphics.drawImage(imageSets[0][row],row*(RoseWidth+3)+roseStartX,roseStartY,4|0x10);
		}
		graphics.drawImage(imageSets[2][4],playerIndex*(RoseWidth+3)+roseStartX-3, roseStartY-3,4|0x10);
		
		graphics.setColor(15756970);
		graphics.drawRect(3, 4, 171, 152);
		graphics.drawRect(4, 5, 169, 150);
		graphics.drawImage(imageSets[2][2], 58, roseStartY+RoseHeight+6,4|0x10);
		graphics.drawImage(imageSets[2][3], 116, roseStartY+RoseHeight+6,8|0x10);		
		graphics.setColor(0x00ffffff);
		// The name is centered on x 128, beside the portrait.
		graphics.drawString(characterNames[playerIndex],128,24,1|0x10);
		
		// Profile lines are left aligned at x 85, 14 pixels apart from y 48.
		for (int info=0;info<profiles[playerIndex].length;info++)
		{
			graphics.drawString(profiles[playerIndex][info], 85,48+info*14,4|0x10);
		}
		
		// Labels OK and Back, matching stateSelect in handleKey.
		drawSoftKeys(1, 2);
	}
	
	/**
	 * Full-screen backdrop, interface image 0, drawn behind most screens other than the fight.
	 */
	protected void drawBackground(){
		graphics.drawImage(imageSets[2][0], 0, 0, 4|0x10);
	}
	
	/**
	 * Shows the versus banner with both portraits on the first frame, the opponent's drawn with
	 * flipFlag, then counts to 12 frames and starts the fight.
	 */
	protected void drawVersusIntro()
	{
		// release images before getting new pictures
		imageSets[2][12] = null;
		if (imageSets[2][12]==null)
		{
			// Reads 4177 bytes of /vs with 5 subtracted from each and builds the banner image from
			// them.
			imageSets[2][12] = Image.createImage(loadBytes("/vs", 5, 0, 4177), 0, 4177);
		}
		
		// Only the first frame draws anything; the later frames just count.
		if (this.frameCounter==0)
		{
			int playerPortraitX=45,playerPortraitY=190;
			int enemyPortraitX=135,enemyPortraitY=190;
			drawBackground();
	        this.graphics.drawImage(this.imageSets[2][12], 88, 24, 1|0x10);
	        this.graphics.drawImage(this.imageSets[1][this.playerIndex],playerPortraitX,playerPortraitY, 1|0x20);
	        this.directGraphics.drawImage(this.imageSets[1][this.opponentIndex],enemyPortraitX,enemyPortraitY, 1|0x20,this.flipFlag);
	        this.graphics.drawImage(this.imageSets[2][1], 0, this.screenHeight, 4|32);
		}
		// frameCounter is reset here for the fight's countdown, which counts from 0.
		if (++this.frameCounter >= 12)
        {
            this.frameCounter = 0;
            this.state = stateFight;
        }
		// The banner is dropped again every frame, so nothing of it is kept after this screen.
		this.imageSets[2][12] = null;
	}
	
	/**
	 * Frame 0 of this screen loads the fight through newGame; frames 1..16 show the opponent's
	 * stage name, then the versus screen follows.
	 */
	protected void drawStageName() 
	{
		String[] stageNames = {"China Restaurant","Hawaii","Club",
			"Hollywood Theater","Tending Room","Special Army's Barrack"};
		drawBackground();
		if (this.frameCounter==0)
		{
            // newGame resets frameCounter through nextRound, and the increment below then makes it
            // 1.
            this.newGame();
		}
		else
		{
			this.graphics.setColor(0xFFFFFF);
			// Stage names are indexed by opponent, the same index that picks the scenery.
			this.graphics.drawString(stageNames[opponentIndex], 88, 104, 1|0x20);
		}
		if (++this.frameCounter> 16)
        {
            this.state = stateVersus;
            this.frameCounter = 0;
        }
	}
	
	/**
	 * Centers the text around y 104 and shows the first logo piece (source 0, 15, size 85 by 13)
	 * from the sheet through a clip.
	 */
	protected void drawAbout(String gameName, String version)
	{
		int[] srcRect = {0, 15, 85, 13};
		if(null == this.splashImage)
		{
			this.splashImage = this.loadImage("/cwa.png");
		}

		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.setColor(0xFFFF00);
		// Half the piece height is 6, so the three lines are bottom-anchored at y 58, 74 and 90.
		this.graphics.drawString(gameName, 88, 104 - srcRect[3] / 2 - 8 - 32, 1 | 0x20);
		this.graphics.drawString("Version: " + version, 88, 104 - srcRect[3] / 2 - 8 - 16, 1 | 0x20);
		this.graphics.drawString("www.studio.example", 88, 104 - srcRect[3] / 2 - 8 - 0, 1 | 0x20);
		// The clip and shifted draw show only the source rectangle, with its top at 104 - 6 + 4 =
		// 102 and centered on x 88.
		this.graphics.setClip(88 - srcRect[2] / 2, 104 - srcRect[3] / 2 + 4, srcRect[2], srcRect[3]);
		this.graphics.drawImage(this.splashImage, 88 - srcRect[2] / 2 - srcRect[0], 104 - srcRect[3] / 2 - srcRect[1] + 4, 20);
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// 0x11 is HCENTER|TOP; the two lines sit below the logo piece.
		this.graphics.drawString("Copyright Sample Games Ltd 2005", 88, 104 + srcRect[3] / 2 + 16 + 0, 0x11);
		this.graphics.drawString("All Rights Reserved", 88, 104 + srcRect[3] / 2 + 16 + 16, 0x11);
	}

	/**
	 * Draws one of eight pages chosen by helpIndex; the fighter pages take their titles from
	 * characterNames.
	 */
	protected void drawHelp()
	{
		String pages[][] = {
				{"Introduction","   Six beautiful girls are","fighting enthusiastically"
					,"! Seething,charming and","erogenous!\u2026\u2026","Page 1/8"},
	            {"Operation","Forward: 6 Backward: 4","Jump: 2     Defense: 4","Punch: 5    Kick: 8","Page 2/8"},
	            {characterNames[0],"Throwing Plates: 0+5","Half-moon Flash: 0+8","Bur Kick: 0+0+5","Super Combo: 0+0+8","Page 3/8"},
	            {characterNames[1],"Second Transfer: 0+5","Kill Shot: 0+8","Pounce: 0+0+5","Super Combo: 0+0+8","Page 4/8"},
	            {characterNames[2],"Sneak Kourbash-","Attack: 0+5","Queen's Hard Knee: 0+8","Crazy Kourbash: 0+0+5","Super Combo: 0+0+8","Page 5/8"},
	            {characterNames[3],"Hip Strike: 0+5","Heart Glamour: 0+8","Flash Dancing: 0+0+5","Super Combo: 0+0+8","Page 6/8"},
	            {characterNames[4],"Fatal Needle: 0+5","Profound Injection: 0+8","Crazy Needles: 0+0+5","Super Combo: 0+0+8","Page 7/8"},
	            {characterNames[5],"Shot: 0+5","Saber Onrush: 0+8","Bazooka Attack: 0+0+5","Super Combo: 0+0+8","Page 8/8"},
		};
		this.drawBackground();
		// The first line (the title) and the last (the page number) are centered on x 88 and the
		// others left aligned at x 20; lines are 20 pixels apart from y 48, and the last line is
		// drawn in a different color.
		for (short i = 0; i < pages[this.helpIndex].length; ++i)
		{
			this.graphics.setColor(i==pages[this.helpIndex].length-1?0x00ff0000:0xFFFFFF);
			this.graphics.drawString(pages[this.helpIndex][i], i != pages[this.helpIndex].length - 1 && i != 0 ? 20 : 88, 48 + i * 20, i != pages[this.helpIndex].length - 1 && i != 0 ? 4 | 0x10 : 1 | 0x10);
		}

		// Only the Back label; up and down change page.
		this.drawSoftKeys(0, 2);
	}

	/**
	 * Label indices: 0 draws nothing, 1 OK, 2 Back, 3 Menu, 4 Exit. The left key image is anchored
	 * top-left at x 4 and the right one top-right at x 172, each label centered beside its image.
	 */
	protected void drawSoftKeys(int leftKey, int rightKey)
	{
		int leftX = 4;
		int leftY = 193;
		int leftTextX = 26;
		int rightX = screenWidth - leftX;
		int rightY = 193;
		int rightTextX = 150;
		String[] labels = new String[]{"", "OK", "Back", "Menu", "Exit"};
		this.graphics.setColor(16777215);
		if(leftKey != 0)
		{
			this.graphics.drawImage(this.imageSets[2][9], leftX, leftY, 4 | 0x10);
			this.graphics.drawString(labels[leftKey], leftTextX, leftY + 1, 1 | 0x10);
		}

		if(rightKey != 0)
		{
			this.graphics.drawImage(this.imageSets[2][8], rightX, rightY, 8 | 0x10);
			this.graphics.drawString(labels[rightKey], rightTextX, rightY + 1, 1 | 0x10);
		}

	}

	/**
	 * Draws the fight background for the scene picked by opponentIndex: flat color bands and then
	 * scenery layers scrolled at three speeds, or a full flash during a knockdown or super combo.
	 * setScrollFor moves the camera for both fighters first.
	 */
	protected void drawBattle()
	{
		// scenery item positions: [scene][layer][item] = {x, y}
		short[][][][] layerPositions = {{{{22, 32}}, {{0, 0}}, {{3, 39}, {156, 39}}, {{0, 83}, {82, 81}}, {{9, 95}, {132, 88}},
				{{40, 92}, {154, 93}}, {{0, 173}, {40, 173}, {98, 181}, {0, 195}, {48, 195}},
				{{0, 151}, {82, 164}, {82, 158}, {98, 169}}}, {{{0, 0}}, {{0, 79}}, {{0, 87}}, {{0, 134}}, {{0, 18}}},
				{{{0, 0}}},
				{{{0, 0}, {89, 0}}, {{15, 0}, {38, -4}}, {{145, -4}}, {{72, 106}},
				{{1, 128}, {58, 124}, {75, 133}, {114, 140}, {139, 125}}, {{5, 88}, {41, 88}, {109, 88}, {143, 88}}},
				{{{91, 0}}, {{0, 0}}, {{0, 109}, {44, 109}, {88, 109}, {132, 109}},
				{{0, 118}, {23, 118}, {46, 118}, {69, 118}, {92, 118}}, {{1, 101}, {63, 101}, {125, 101}}},
				{{{176, 1}}, {{0, 22}, {69, 22}, {138, 22}}, {{0, 138}, {88, 138}}}};
		// scenery layer widths
		short[][] layerWidths = {{132, 170, 45, 48, 44, 40, 86, 79}, {170, 170, 170, 170, 90}, {170}, {88, 19, 19, 5, 15, 28},
				{83, 82, 44, 19, 51}, {62, 60, 70}};
		// layers below the first value are far, above the second value near, the rest middle
		short[][] layerSplits = {{3, 3}, {1, 2}, {-1, -1}, {0, 0}, {0, 1}, {0, 0}};
		// near layers that may flicker
		short[][] flickerLayers = {{12}, {1}, {12}, {12}, {20}, {20}};
		// bandColors[s][b] fills the vertical span from bandEdges[s][b] to bandEdges[s][b + 1]
		// below the play area top, so each edges row has one more entry than its colors row.
		int[][] bandColors = {{12288120, 8340026}, {13026246}, {5457472, 3684408, 4210752, 3684408},
				{2707034, 1389382, 3958894, 6260636}, {4682863, 0}, {2040374, 3229027}};
		int[][] bandEdges = {{0, 107, 176}, {0, 176}, {0, 69, 71, 125, 176}, {0, 86, 112, 121, 176}, {0, 129, 176},
				{0, 128, 176}};

		// The camera is moved here, inside paint, before anything is drawn with scrollX.
		this.setScrollFor(this.playerIndex);
		this.setScrollFor(this.opponentIndex);
		// The scenery follows the opponent: scene k uses the layers loaded from resource 6 + k.
		// The loop runs over sceneryLayers.length, so each scene needs one layer row per image in
		// its resource.
		short scene = this.opponentIndex;
		// The play area starts at y 32; band edges, item y values and the flash fills are measured
		// from it.
		int top = 32;
		this.clearScreen(0);
		
		// Scenery is drawn only while neither fighter is in a super combo; otherwise control goes
		// to the flashing fill at the end.
		if (this.playerData[this.playerIndex][7] != 1 && this.playerData[this.opponentIndex][7] != 1)
		{
			// On even frames of either fighter's knockdown (move 12) the play area is filled with
			// one solid color instead, so a knockdown flashes every other frame.
			if (this.playerData[this.playerIndex][2] == 12 && this.mod(this.playerData[this.playerIndex][3], 2) == 0 || 
				this.playerData[this.opponentIndex][2] == 12 && this.mod(this.playerData[this.opponentIndex][3], 2) == 0)
			{
				this.graphics.setColor(16777215);
				this.graphics.fillRect(0, top, this.screenWidth, 176);
				return;
			}

			this.graphics.setClip(0, top, this.screenWidth, this.screenHeight);
			for (short band = 0; band < bandColors[scene].length; ++band)
			{
				this.graphics.setColor(bandColors[scene][band]);
				this.graphics.fillRect(0, top + bandEdges[scene][band], this.screenWidth, bandEdges[scene][band + 1] - bandEdges[scene][band]);
			}

			this.graphics.setClip(0, top, this.screenWidth, this.screenHeight);

			// far layers scroll at 1/6, middle layers at 1/3 and near layers at full speed
			for (short layer = 0; layer < this.sceneryLayers.length; ++layer)
			{
				// Far items are drawn at scrollX / 6 plus their own x, twice, 176 apart, and only
				// when their left or right edge falls strictly inside the screen. With scrollX
				// -264 the shift is -44, so an item at x 22 lands at -22 and its copy at 154.
				if (layer < layerSplits[scene][0])
				{
					for (short item = 0; item < layerPositions[scene][layer].length; ++item)
					{
						for (short repeat = 0; repeat < 2; ++repeat)
						{
							if (scrollX / 6 + repeat * screenWidth + layerPositions[scene][layer][item][0] < screenWidth && scrollX / 6 + repeat * screenWidth + layerPositions[scene][layer][item][0] > 0 || scrollX / 6 + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] < screenWidth && scrollX / 6 + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] > 0)
							{
								this.graphics.drawImage(this.sceneryLayers[layer], scrollX / 6 + repeat * this.screenWidth + layerPositions[scene][layer][item][0], top + layerPositions[scene][layer][item][1], 20);
							}
						}
					}
				}
				else if (layer > layerSplits[scene][1])
				{
					// Near items move with scrollX itself and are repeated four times, 176 apart,
					// to span the 704-pixel stage.
					for (short item = 0; item < layerPositions[scene][layer].length; ++item)
					{
						for (short repeat = 0; repeat < 4; ++repeat)
						{
							for (short flicker = 0; flicker < flickerLayers[scene].length; ++flicker)
							{
								// A flicker layer, on frames where the player's slot 10 is 1, is
								// skipped one time in four by returning, which also leaves every
								// later layer undrawn for that frame.
								if (layer == flickerLayers[scene][flicker] && this.playerData[this.playerIndex][10] == 1 && this.randomInt(4) == 1)
								{
									return;
								}
							}

							if (scrollX + repeat * screenWidth + layerPositions[scene][layer][item][0] < screenWidth && scrollX + repeat * screenWidth + layerPositions[scene][layer][item][0] > 0 || scrollX + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] < screenWidth && scrollX + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] > 0)
							{
								this.graphics.drawImage(this.sceneryLayers[layer], scrollX + repeat * this.screenWidth + layerPositions[scene][layer][item][0], top + layerPositions[scene][layer][item][1], 20);
							}
						}
					}
				}
				else
				{
					// Middle layers move at scrollX / 3 and are repeated twice.
					for (short item = 0; item < layerPositions[scene][layer].length; ++item)
					{
						for (short repeat = 0; repeat < 2; ++repeat)
						{
							if (scrollX / 3 + repeat * screenWidth + layerPositions[scene][layer][item][0] < screenWidth && scrollX / 3 + repeat * screenWidth + layerPositions[scene][layer][item][0] > 0 || scrollX / 3 + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] < screenWidth && scrollX / 3 + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] > 0)
							{
								this.graphics.drawImage(this.sceneryLayers[layer], scrollX / 3 + repeat * this.screenWidth + layerPositions[scene][layer][item][0], top + layerPositions[scene][layer][item][1], 20);
							}
						}
					}
				}
			}
			// Normal frames end here; the fill below is reached only during a super combo.
			return;
		}

		// super combo in progress: flashing screen
		this.graphics.setColor(this.mod(this.playerData[this.playerIndex][10], 4) < 2 ? 0 : 16711680);
		this.graphics.fillRect(0, top, this.screenWidth, 176);
	}
	
	/**
	 * Moves the camera 4 pixels at a time to keep the given fighter on screen and clamps both the
	 * camera to the stage and the fighter to the stage ends. The sprite edge tested depends on
	 * facing, because x is the left edge when facing right and the right edge when flipped.
	 */
	protected void setScrollFor(short index)
	{
		// For the player only, the camera first steps 4 pixels toward the fighter's anchor x
		// whenever that x is off screen on either side.
		if (index == playerIndex && playerData[index][0] + scrollX<0)
		{
			scrollX+=moveStep;
		}
		if (index == playerIndex && playerData[index][0] +scrollX>screenWidth)
		{
			scrollX-=moveStep;
		}
		
		// Screen x of the sprite's right edge: x + width when facing right, x itself when flipped.
		int edgeX = (this.playerData[index][6] == 0) ? this.playerData[index][0] + this.playerData[index][4] + this.scrollX : this.playerData[index][0] + this.scrollX;
		if(edgeX > screenWidth)
		{
			// Within one step of the right limit the camera snaps to 176 - 704 = -528 and the
			// fighter is placed at the stage's right end.
			if(this.scrollX <= this.screenWidth - this.stageWidth + moveStep)
			{
				this.scrollX = (short)(this.screenWidth - this.stageWidth);
				this.playerData[index][0] = (this.playerData[index][6] == 0) ? (short)(this.stageWidth - this.playerData[index][4]) : this.stageWidth;
			}
			else
			{
				this.scrollX -= moveStep;
			}
		}
		else
		{
			// Otherwise the left edge is tested: x when facing right, x - width when flipped.
			edgeX = this.playerData[index][6] == 0 ? this.scrollX + this.playerData[index][0] : this.scrollX - this.playerData[index][4] + this.playerData[index][0];
			if(edgeX <= 0)
			{
				// At the left limit the camera is held at 0 and the fighter placed at the stage's
				// left end.
				if(this.scrollX >= 0)
				{
					this.scrollX = 0;
					this.playerData[index][0] = this.playerData[index][6] == 0 ? 0 : (short)this.playerData[index][4];
				}
				else
				{
					this.scrollX += moveStep;
				}
			}
		}

		// Final clamp keeping the whole sprite on the stage: the anchor stays within 0..704 -
		// width when facing right and within width..704 when flipped.
		if(this.playerData[index][6] == 0)
		{
			if(this.playerData[index][0] <= 0)
			{
				this.playerData[index][0] = 0;
			}
			else if(this.playerData[index][0] >= this.stageWidth - this.playerData[index][4])
			{
				this.playerData[index][0] = (short)(this.stageWidth - this.playerData[index][4]);
			}

			// Each facing clamps only one end of the camera range here: facing right the upper
			// limit 0, flipped the lower limit -528.
			if(this.scrollX >= 0)
			{
				this.scrollX = 0;
			}
		}
		else
		{
			if(this.playerData[index][0] <= this.playerData[index][4])
			{
				this.playerData[index][0] = this.playerData[index][4];
			}
			else if(this.playerData[index][0] >= this.stageWidth)
			{
				this.playerData[index][0] = this.stageWidth;
			}

			if(this.scrollX <= this.screenWidth - this.stageWidth)
			{
				this.scrollX = (short)(this.screenWidth - this.stageWidth);
			}
		}
	}

	/**
	 * Advances one fighter by one animation frame and draws it: ends finished moves, applies the
	 * frame's movement and bounds, swaps sides when the fighters cross, draws shadow, sprite and
	 * move effects, plays sounds, advances slot 3 and steps a super combo. paint calls it once per
	 * fighter per frame.
	 */
	protected void updatePlayer(short index)
	{
		// horizontal steps while jumping
		short[][] jumpSteps = new short[][]{ { 9, 9, 11, 11, 13, 11, 11, 9, 9 }, { 9, 9, 11, 11, 13, 11, 11, 9, 9 }, { 7, 7, 9, 9, 11, 9, 9, 7, 7 }, { 9, 9, 11, 11, 13, 11, 11, 9, 9 }, { 7, 7, 9, 9, 11, 9, 9, 7, 7 }, { 9, 9, 11, 11, 13, 11, 11, 9, 9 } };
		// +1 when facing right (slot 6 is 0), -1 when flipped; attack movement and effect offsets
		// are multiplied by it.
		int facing = this.playerData[index][6] == 0 ? 1 : -1;
		
		// A move has ended once its frame index reaches the length of its row in moveFrames.
		if(this.playerData[index][3] >= this.moveFrames[index][this.playerData[index][2]].length)
		{
			// the knockdown animation holds its last frame and ends the round
			if (this.playerData[index][2] == 12)
			{
				this.battlePhase = phaseRoundOver;
				// frameDelay returns to 80 after the 300 ms knockdown frames, and holding the last
				// frame keeps the fallen sprite on screen through the round-over sequence.
				this.frameDelay = 80;
				this.playerData[index][3] = this.moveFrames[index][this.playerData[index][2]].length - 1;
			}
			else 
			{
				// A finished walk (move 1 or 2) leaves its first step in the idle move's dx, so
				// the fighter drifts one more step on its first idle frame; when that one-frame
				// idle move ends, the else branch puts 0 back.
				if (this.playerData[index][2] == 1)
				{
					this.moveOffsets[index][0][0][0] = this.moveOffsets[index][1][0][0];
				}
				else if (this.playerData[index][2] == 2)
				{
					this.moveOffsets[index][0][0][0] = this.moveOffsets[index][2][0][0];
				}
				else
				{
					this.moveOffsets[index][0][0][0] = 0;
				}
				
				// Back to idle: attack time 500000 means no attack for resolveCollision, the jump
				// drift is cleared, and box type 0 makes collisions use the body box again.
				this.playerData[index][3] = 0;
				this.playerData[index][2] = 0;
				this.playerData[index][13] = 500000;
				this.playerData[index][23] = 0;
				this.setEffectRect(index, 0, 0, 0, 0, 0);
			}
			
		}

		// Width and height come from the image of the current frame, so body boxes follow the
		// animation.
		this.playerData[index][4] = (short)this.spriteFrames[index][this.moveFrames[index][this.playerData[index][2]][this.playerData[index][3]]].getWidth();
		this.playerData[index][5] = (short)this.spriteFrames[index][this.moveFrames[index][this.playerData[index][2]][this.playerData[index][3]]].getHeight();
		// Attack and reaction moves (4 and up) have dx relative to facing; a jump drifts by
		// jumpSteps in the direction held in slot 23 (1 toward larger x, 2 toward smaller,
		// anything else none); walks and idle use dx as stored, in stage direction.
		if(this.playerData[index][2] >= 4)
		{
			this.playerData[index][0] += this.moveOffsets[index][this.playerData[index][2]][this.playerData[index][3]][0] * facing;
		}
		else if(this.playerData[index][2] == 3)
		{
			switch(this.playerData[index][23])
			{
			case 1:
				this.playerData[index][0] += jumpSteps[index][this.playerData[index][3]];
				break;
			case 2:
				this.playerData[index][0] -= jumpSteps[index][this.playerData[index][3]];
			}
		}
		else
		{
			this.playerData[index][0] += this.moveOffsets[index][this.playerData[index][2]][this.playerData[index][3]][0];
		}

		// Facing right, x stays between 0 and 704 minus the other fighter's width; flipped, x
		// stays at least its own width plus the other fighter's.
		if(this.playerData[index][6] == 0)
		{
			this.playerData[index][0] = this.playerData[index][0] <= 0 ? 0 : (this.playerData[index][0] >= this.stageWidth - this.playerData[this.otherIndex(index)][4] ? (short)(this.stageWidth - this.playerData[this.otherIndex(index)][4]) : (short)this.playerData[index][0]);
		}
		else
		{
			this.playerData[index][0] = this.playerData[index][0] <= this.playerData[index][4] + this.playerData[this.otherIndex(index)][4] ? (short)(this.playerData[index][4] + this.playerData[this.otherIndex(index)][4]) : (short)this.playerData[index][0];
		}

		// dy applies to every move; y is then snapped to the ground on the last jump frame, on
		// frame length - 8 of moves 11 and 12 (frame 5 of their 13), and on every idle frame.
		this.playerData[index][1] += this.moveOffsets[index][this.playerData[index][2]][this.playerData[index][3]][1];
		if(this.playerData[index][2] == 3 && this.playerData[index][3] == this.moveFrames[index][this.playerData[index][2]].length - 1)  
		{
			this.playerData[index][1] = this.groundY;
		}
		
		if(this.playerData[index][2] == 11 && this.playerData[index][3] == this.moveFrames[index][this.playerData[index][2]].length - 8) 
		{
			this.playerData[index][1] = this.groundY;
		}
		if(this.playerData[index][2] == 12 && this.playerData[index][3] == this.moveFrames[index][this.playerData[index][2]].length - 8) 
		{
			this.playerData[index][1] = this.groundY;
		}
		if(this.playerData[index][2] == 0)
		{
			this.playerData[index][1] = this.groundY;
		}

		// fighters swap sides when they pass each other
		if(this.playerData[index][2] <= 3 && this.playerData[this.otherIndex(index)][2] <= 3 && (this.playerData[index][6] == 0 ? this.playerData[index][0] + this.playerData[index][4] / 2 : this.playerData[index][0] - this.playerData[index][4] / 2) > (this.playerData[this.otherIndex(index)][6] == 0 ? this.playerData[this.otherIndex(index)][0] + this.playerData[this.otherIndex(index)][4] / 2 : this.playerData[this.otherIndex(index)][0] - this.playerData[this.otherIndex(index)][4] / 2) && this.playerData[index][6] == 0)
		{
			// Centers are compared (x + w/2 facing right, x - w/2 flipped); once this right-facing
			// fighter's center passes the other's, both turn. Adding this sprite's width and
			// subtracting the other's keeps both in place, since each anchor switches between its
			// left and right edge.
			this.playerData[index][6] = this.flipFlag;
			this.playerData[index][0] += this.playerData[index][4];
			this.playerData[this.otherIndex(index)][6] = 0;
			this.playerData[this.otherIndex(index)][0] -= this.playerData[this.otherIndex(index)][4];
			// facing is recomputed so the shadow, sprite and effects below use the new side.
			facing = this.playerData[index][6] == 0 ? 1 : -1;
		}

		this.graphics.setColor(6710886);
		// The shadow ellipse shrinks with the height above ground h = groundY - y: 25 by 9 on the
		// ground and 15 by 4 at the jump's 80-pixel peak.
		this.graphics.fillArc(this.playerData[index][0] + this.scrollX + facing * this.playerData[index][4] / 2 - (10 - (this.groundY - this.playerData[index][1]) / 8 + 2), this.groundY - (5 - (this.groundY - this.playerData[index][1]) / 16 + 1), 10 - (this.groundY - this.playerData[index][1]) / 8 + 15, 5 - (this.groundY - this.playerData[index][1]) / 16 + 4, 0, 360);
		// Anchored at x by the bottom left corner when facing right and the bottom right corner
		// when flipped, with slot 6 as the transform.
		this.directGraphics.drawImage(this.spriteFrames[index][this.moveFrames[index][this.playerData[index][2]][this.playerData[index][3]]], this.playerData[index][0] + this.scrollX, this.playerData[index][1], (this.playerData[index][6] == 0 ? 4 : 8) | 32, this.playerData[index][6]);

		int effectFrame = 0;
		int effectX = -100;
		int effectY = -100;
		// Move effects are drawn while slot 22 is set; drawHitMarker clears it once an effect box
		// has hit, and setMove sets it from its last argument. The inner switches are keyed by
		// fighter number, then by move, and most pass the effect sound flag on even frames.
		if(this.playerData[index][22] == 1)
		{
			switch(index)
			{ 
			case 0: 
				switch(this.playerData[index][2])
				{
				case 6: 
					// Fighter 0, move 6: sprite 15 moves 24 pixels further ahead each frame, 33
					// above the feet.
					drawSprite(index, facing, 15, this.playerData[index][3] * 24, 33, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					break;
				case 7: 
					if(this.playerData[index][3] > 0)
					{
						// Frames 1 and 2 give sprite 13 and frames 3 and 4 sprite 14: (frame + 1)
						// / 2 - 1 + 13.
						int frame = (this.playerData[index][3] + 1) / 2 - 1 + 13;
						drawSprite(index, facing, frame, frame == 13 ? 8 : 39, frame == 13 ? 33 : 10, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					}
				}

				break;
			case 1: 
				switch(this.playerData[index][2])
				{
				case 6: 
					if(this.playerData[index][3] > 0)
					{
						drawSprite(index, facing, 14, (this.playerData[index][3] + 1) * 24, 36, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					}

					break;
				case 8: 
				{
					int frame;
					int offsetX;
					int offsetY;
					// Fighter 1, move 8: sprite 16 comes down from 144 to 96 to 48 pixels above
					// the feet on frames 0..2, then sprite 15 moves ahead 18 pixels per frame.
					if(this.playerData[index][3] < 3)
					{
						frame = 16;
						offsetX = 15;
						offsetY = (3 - this.playerData[index][3]) * 48;
					}
					else
					{
						frame = 15;
						offsetX = (this.playerData[index][3] - 2) * 18;
						offsetY = 6;
					}

					drawSprite(index, facing, frame, offsetX, offsetY, this.playerData[index][3] % 2 == 0 ? 1 : 0);
				}
				}

				break;
			case 2: 
				switch(this.playerData[index][2])
				{
				case 6: 
				{
					// Sprite 16 for frames 0..2 and sprite 13 after them.
					int frame = this.playerData[index][3] / 3 == 0 ? 16 : 13;
					drawSprite(index, facing, frame, frame == 16 ? -8 : 52, frame == 16 ? 20 : 1, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					break;
				}
				case 8: 
				{
					// Alternates sprites 14 and 15 every two frames.
					int frame = 14 + this.mod(this.playerData[index][3] / 2, 2);
					drawSprite(index, facing, frame, frame == 14 ? -18 : -33, frame == 14 ? 10 : 13, this.playerData[index][3] % 2 == 0 ? 1 : 0);
				}
				}

				break;
			case 3: 
				switch(this.playerData[index][2])
				{
				case 6: 
					drawSprite(index, facing, 12, 25, 13, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					break;
				case 7: 
					drawSprite(index, facing, 10 + this.randomInt(2), this.playerData[index][3] * 15, 25 + this.randomInt(15), this.playerData[index][3] % 2 == 0 ? 1 : 0);
					break;
				case 8: 
					// Fighter 3, move 8: a filled column centered 30 pixels ahead of x, 14 pixels
					// wider each frame and the full screen height, drawn in an ARGB color; it is
					// also stored as the effect box so it can hit.
					this.directGraphics.setARGBColor(-855638017 - 255 / (this.playerData[index][3] + 1));
					this.graphics.fillRect(this.playerData[index][0] + this.scrollX + facing * 30 - 7 * this.playerData[index][3], 0, 14 * this.playerData[index][3], this.screenHeight);
					this.setEffectRect(index, 1, this.playerData[index][0] + this.scrollX + facing * 30 - 7 * this.playerData[index][3], 0, 14 * this.playerData[index][3], this.screenHeight); 
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
				break;
			case 4: 
				switch(this.playerData[index][2])
				{
				case 6: 
					if(this.playerData[index][3] > 1)
					{
						drawSprite(index, facing, 13, this.playerData[index][3] * 24, 32, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					}
					else
					{
						drawSprite(index, facing, 10, 24, 10, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					}
					break;
				case 7: 
					// Sprite 14 on frames 0, 3, 6 and so on, sprite 12 on the others.
					switch(this.playerData[index][3] % 3)
					{
					case 0: 
						effectFrame = 14;
						effectX = 0;
						effectY = 55;
						break;
					case 1: 
					case 2: 
						effectFrame = 12;
						effectX = 37;
						effectY = 34;
					}

					drawSprite(index, facing, effectFrame, effectX, effectY, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					break;
				case 8: 
					// Sprite 10 on every fourth frame, otherwise sprite 13 stepping ahead in
					// multiples of 24.
					switch(this.playerData[index][3] % 4)
					{
					case 0: 
						effectFrame = 10;
						effectX = 24;
						effectY = 10;
						break;
					case 1: 
					case 2:
					case 3: 
						effectFrame = 13;
						effectX = (this.playerData[index][3] % 4 + 1) * 24;
						effectY = 32;
					}

					drawSprite(index, facing, effectFrame, effectX, effectY, this.playerData[index][3] % 2 == 0 ? 1 : 0);
				}

				break;
			case 5:
				switch(this.playerData[index][2])
				{
				case 6: 
					if(this.playerData[index][3] > 1)
					{
						drawSprite(index, facing, 19, this.playerData[index][3] * 24, 48, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					}
					else
					{
						drawSprite(index, facing, 15, 39, 44, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					}
					break;
				case 7: 
					switch(this.playerData[index][3])
					{
					case 1: 
					case 2: 
						drawSprite(index, facing, 13, 31, 18, this.playerData[index][3] % 2 == 0 ? 1 : 0);
						break;
					case 4: 
						drawSprite(index, facing, 14, 12, 27, this.playerData[index][3] % 2 == 0 ? 1 : 0);
						break;
					case 6: 
					case 7: 
						drawSprite(index, facing, 13, 25, -20, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					}
					break;
				case 8: 
					switch(this.playerData[index][3])
					{
					case 0: 
						break;
					case 1: 
						drawSprite(index, facing, 20, 57, 39, 0);
						break;
					default: 
						// From frame 2 a sprite from 16..18 is drawn at a random offset, then
						// sprite 7 moving ahead 24 pixels per frame; only the second passes the
						// sound flag, and being drawn last its box is the one kept.
						drawSprite(index, facing, (this.playerData[index][3] - 2) % 3 + 16, 13 + this.randomInt(13), -3, 0);
						drawSprite(index, facing, 7, this.playerData[index][3] * 24, 38, this.playerData[index][3] % 2 == 0 ? 1 : 0);
					}
				}
			}
		}
		
		// Landing sound on frames 5 and 9 of moves above 10 (the air reaction and the knockdown),
		// and below on frame 8, the last frame, of a jump.
		if (this.playerData[index][2] > 10 && (this.playerData[index][3]==5||this.playerData[index][3]==9) && !this.soundOff)
		{
			this.sound.stopAll();
			this.sound.playLandingSound();
		}
		if(this.playerData[index][2] == 3 && this.playerData[index][3] == 8 && !this.soundOff)
		{
			this.sound.stopAll();
			this.sound.playLandingSound();
		}
		
		// Advanced after drawing, so drawHitMarker, later in the same paint, reads the frame as
		// slot 3 minus 1.
		++this.playerData[index][3];
		
		// During a super combo the attacker is held beside the opponent: its x is the opponent's x
		// minus facing × 1.25 × the opponent's width, so with width 40 facing right it stands 50
		// pixels on the smaller-x side of the opponent's x.
		if(this.playerData[index][7] == 1)
		{
			// super combo move sequence per fighter
			short[][] comboMoves = new short[][] { { 0, 4, 5, 6, 6, 7, 5, 8 }, { 0, 4, 5, 4, 5, 4, 5, 7 }, { 0, 4, 5, 4, 4, 4, 6, 7 }, { 0, 5, 6, 5, 4, 5, 4, 8 }, { 0, 4, 5, 6, 4, 5, 4, 8 }, {0, 6, 4, 7, 5, 8, 6, 8} };
			this.playerData[index][0] = (short)(this.playerData[this.otherIndex(index)][0] - facing * (this.playerData[this.otherIndex(index)][4] + this.playerData[this.otherIndex(index)][4] / 4));
			// Each time a combo move finishes, the next entry of comboMoves starts at frame 0 with
			// an open hit gate and effects on. After the eighth entry the combo ends, the attacker
			// returns to the x saved in slot 9 and the opponent starts the air reaction, move 11.
			if(this.playerData[index][3] == this.moveFrames[index][this.playerData[index][2]].length)
			{
				this.playerData[index][3] = 0;
				this.playerData[index][19] = 0;
				this.playerData[index][22] = 1;
				++this.playerData[index][8];
				if(this.playerData[index][8] == comboMoves[index].length)
				{
					this.playerData[index][7] = 0;
					this.playerData[index][8] = 0;
					this.playerData[index][2] = 0;
					this.playerData[index][0] = this.playerData[index][9];
					this.playerData[index][19] = 0;
					this.playerData[this.otherIndex(index)][2] = 11;
					this.playerData[this.otherIndex(index)][3] = 0;
				}
				else
				{
					this.playerData[index][2] = comboMoves[index][this.playerData[index][8]];
				}
			}
		}
	}

	/**
	 * Draws effect sprite frameNum of the fighter x pixels along direction from its x and y pixels
	 * above its feet, mirrored with the fighter, and records the sprite's screen rectangle as the
	 * fighter's effect box (type 1). Each call replaces the box, so when one frame draws two
	 * effects the last one is what resolveCollision tests.
	 */
	protected void drawSprite(int index, int direction, int frameNum, int x, int y, int playEffect)
	{
		if (playEffect==1 && !soundOff)
		{
			this.sound.stopAll(); 
			this.sound.playEffectSound();
		}
		this.directGraphics.drawImage(this.spriteFrames[index][frameNum], this.playerData[index][0] + this.scrollX + direction * x, this.playerData[index][1] - y, (this.playerData[index][6] == 0 ? 4 : 8) | 0x20, this.playerData[index][6]);
		// For a flipped fighter the anchor is the sprite's right edge, so the box's left is the
		// draw x minus the sprite width.
		this.setEffectRect(index, 1, this.playerData[index][6] == 0 ? this.playerData[index][0] + this.scrollX + direction * x : this.playerData[index][0] + this.scrollX + direction * x - this.spriteFrames[index][frameNum].getWidth(), this.playerData[index][1] - y - this.spriteFrames[index][frameNum].getHeight(), this.spriteFrames[index][frameNum].getWidth(), this.spriteFrames[index][frameNum].getHeight());
	}

	/**
	 * Tutorial prompt for the next key sequence: hints[k] is the sequence of move k + 1 in
	 * checkCombo, and index 9, a blank, appears once all nine are done. The color switches with
	 * the player's slot 10 cycle, values 3 and 4 against 1 and 2.
	 */
	protected void drawComboHint()
	{
		String[] hints = new String[]{" 4", " 6", " 2", " 5", " 8", " 0, 5", " 0, 8", " 0, 0, 5", " 0, 0, 8", " "};
		graphics.setColor(0);
		graphics.fillRect(0, 64, screenWidth, 16);
		graphics.setColor(playerData[playerIndex][10]>2?0x0000ff00:0x00ffff00);
		graphics.drawString("Please press : "+hints[this.comboStep],88,65,1|16);
	}

	/**
	 * Draws the mark for a hit or block (slot 20: 1 marker image, 2 spark ellipse) at the center
	 * of the fighter's effect box if it has one, otherwise at the hit point listed for the sprite
	 * frame just shown, and clears slot 20 either way.
	 */
	protected void drawHitMarker(short index)
	{
		// hit point per fighter and sprite frame: {x, y, width, height}
		short[][][] hitPoints = {{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
				{0, 0, 0, 0}, {32, 8, 23, 13}, {34, 0, 22, 27}, {34, 0, 28, 27}, {0, 0, 0, 0}, {0, 0, 0, 0},
				{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
				{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {24, 3, 19, 23}, {0, 0, 0, 0}, {0, 0, 0, 0},
				{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {33, 8, 13, 16}, {0, 0, 0, 0}, {0, 0, 69, 26},
				{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
				{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {34, 5, 19, 19}, {17, 1, 9, 25}, {0, 0, 0, 0},
				{0, 0, 0, 0}, {29, 0, 25, 28}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
				{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
				{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {22, 5, 38, 27}, {0, 0, 0, 0},
				{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {27, 3, 28, 20},
				{0, 0, 0, 0}, {0, 0, 0, 0}},
				{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {27, 1, 24, 57}, {0, 0, 0, 0}, {27, 0, 28, 35},
				{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
				{0, 0, 0, 0}},
				{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {32, 6, 26, 33}, {0, 0, 0, 0}, {0, 0, 0, 0},
				{0, 0, 0, 0}, {21, 0, 20, 40}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
				{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}};
		int facing = this.playerData[index][6] == 0 ? 1 : -1;
		// updatePlayer has already advanced slot 3, so the frame just drawn is slot 3 minus 1,
		// held at 0.
		int frame = this.playerData[index][3] - 1 < 0 ? 0 : this.playerData[index][3] - 1;
		// With an effect box the mark goes to the box center, and the box type and effect flag are
		// cleared so the effect stops drawing and colliding.
		if(this.playerData[index][14] == 1)
		{
			if(this.playerData[index][20] == 1)
			{
				this.drawMarker(this.playerData[index][15] + this.playerData[index][17] / 2, this.playerData[index][16] + this.playerData[index][18] / 2);
			}
			else if(this.playerData[index][20] == 2)
			{
				this.drawHitSpark(this.playerData[index][15] + this.playerData[index][17] / 2, this.playerData[index][16] + this.playerData[index][18] / 2, -858993460);
			}

			this.playerData[index][14] = 0;
			this.playerData[index][22] = 0;
		}
		else if(hitPoints[index][this.moveFrames[index][this.playerData[index][2]][frame]][3] != 0)
		{
			// Otherwise a hit point with nonzero height is used: x at its far edge along facing
			// (point x plus its width), y at its middle, measured from the sprite top.
			if(this.playerData[index][20] == 1)
			{
				this.drawMarker(this.scrollX + this.playerData[index][0] + facing * hitPoints[index][this.moveFrames[index][this.playerData[index][2]][frame]][0] + facing * hitPoints[index][this.moveFrames[index][this.playerData[index][2]][frame]][2], this.playerData[index][1] - this.playerData[index][5] + hitPoints[index][this.moveFrames[index][this.playerData[index][2]][frame]][1] + hitPoints[index][this.moveFrames[index][this.playerData[index][2]][frame]][3] / 2);
			}
			else if(this.playerData[index][20] == 2)
			{
				this.drawHitSpark(this.scrollX + this.playerData[index][0] + facing * hitPoints[index][this.moveFrames[index][this.playerData[index][2]][frame]][0] + facing * hitPoints[index][this.moveFrames[index][this.playerData[index][2]][frame]][2], this.playerData[index][1] - this.playerData[index][5] + hitPoints[index][this.moveFrames[index][this.playerData[index][2]][frame]][1] + hitPoints[index][this.moveFrames[index][this.playerData[index][2]][frame]][3] / 2, 1717986918);
			}
		}

		// Cleared so the mark is drawn once per hit; a frame without a listed hit point draws
		// nothing.
		this.playerData[index][20] = 0;
	}

	protected void drawMarker(int x, int y)
	{
		// Anchor 1|2 is HCENTER|VCENTER, so the marker is centered on the point.
		this.graphics.drawImage(this.markerImage, x, y, 1 | 2);
	}

	protected void idle()
	{
	}

	/**
	 * Fills a 12 by 18 ellipse in the given ARGB color, starting 6 pixels left and 8 up of the
	 * point, and plays the spark sound.
	 */
	protected void drawHitSpark(int x, int y, int argbColor)
	{
		this.directGraphics.setARGBColor(argbColor);
		this.graphics.fillArc(x - 6, y - 8, 12, 18, 0, 360);
		if (!this.soundOff)
		{
			this.sound.stopAll();
			this.sound.playSparkSound();
		}
	}

	/**
	 * Draws the fight overlay: both health bars with a trailing part for recent damage, both
	 * special gauges with a segment for each full 10, the heads, round-win dots and the clock. The
	 * opponent's bars grow from their right end.
	 */
	protected void drawHud()
	{
		int healthWidth = 83;
		int healthHeight = 7;
		int healthX = 32;
		int healthY = 3;
		int enemyHealthWidth = 83;
		int enemyHealthHeight = 7;
		int enemyHealthX = screenWidth - enemyHealthWidth - 35;
		int enemyHealthY = 23;
		int specialWidth = 69;
		int specialHeight = 6;
		int specialX = 3;
		int specialY = screenHeight - specialHeight - 4;
		int enemySpecialWidth = 69;
		int enemySpecialHeight = 6;
		int enemySpecialX = screenWidth - enemySpecialWidth - 1 - 3;
		int enemySpecialY = screenHeight - enemySpecialHeight - 4;
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.drawImage(this.imageSets[2][5], 0, 0, 4 | 0x10);
		// Slot 21, the recent-damage trail, shrinks by one per frame and stops at 0, so the trail
		// drains away one point per frame.
		this.playerData[this.playerIndex][21]--;
		this.playerData[this.playerIndex][21] = this.playerData[this.playerIndex][21] <= 0 ? 0 : this.playerData[this.playerIndex][21];
		this.playerData[this.opponentIndex][21]--;
		this.playerData[this.opponentIndex][21] = this.playerData[this.opponentIndex][21] <= 0 ? 0 : this.playerData[this.opponentIndex][21];
		this.graphics.setColor(16711680);
		// The first bar covers health plus trail and the second, drawn over it, health alone, so
		// the difference shows recent damage. Widths scale by 80/100: health 60 gives 48 pixels.
		this.graphics.fillRect(healthX + 2, healthY + 2, (this.playerData[this.playerIndex][11] + this.playerData[this.playerIndex][21]) * (healthWidth - 3) / this.maxHealth, healthHeight - 3);
		// The opponent's bar is right aligned, ending at 58 - 1 + 83 = 140.
		this.graphics.fillRect(enemyHealthX - 1 + enemyHealthWidth - (this.playerData[this.opponentIndex][11] + this.playerData[this.opponentIndex][21]) * (enemyHealthWidth - 3) / this.maxHealth, enemyHealthY + 2, (this.playerData[this.opponentIndex][11] + this.playerData[this.opponentIndex][21]) * (enemyHealthWidth - 3) / this.maxHealth, enemyHealthHeight - 3);
		this.graphics.setColor(16776960);
		this.graphics.fillRect(healthX + 2, healthY + 2, this.playerData[this.playerIndex][11] * (healthWidth - 3) / this.maxHealth, healthHeight - 3);
		this.graphics.fillRect(enemyHealthX - 1 + enemyHealthWidth - this.playerData[this.opponentIndex][11] * (enemyHealthWidth - 3) / this.maxHealth, enemyHealthY + 2, this.playerData[this.opponentIndex][11] * (healthWidth - 3) / this.maxHealth, enemyHealthHeight - 3);
		this.graphics.drawImage(this.imageSets[2][7], healthX, healthY - 1, 4 | 0x10);
		this.directGraphics.drawImage(this.imageSets[2][7], enemyHealthX - 2, enemyHealthY - 1, 4 | 0x10, this.flipFlag);
		this.graphics.setColor(4463580);
		// Gauge width scales special by 66/30, so a full gauge is 66 pixels; one 22-pixel segment
		// is then drawn for each full 10, in a color that changes when the player's slot 10 is 1.
		this.graphics.fillRect(specialX + 2, specialY + 2, this.playerData[this.playerIndex][12] * (specialWidth - 3) / this.maxSpecial, specialHeight - 3);
		this.graphics.fillRect(enemySpecialX + enemySpecialWidth - this.playerData[this.opponentIndex][12] * (enemySpecialWidth - 3) / this.maxSpecial - 1, enemySpecialY + 2, this.playerData[this.opponentIndex][12] * (enemySpecialWidth - 3) / this.maxSpecial, enemySpecialHeight - 3);
		this.graphics.setColor(this.playerData[this.playerIndex][10] == 1 ? 4463580 : 6750156);

		int segment;
		for(segment = 0; segment < this.playerData[this.playerIndex][12] / 10; ++segment)
		{
			this.graphics.fillRect(specialX + 2 + segment * ((specialWidth - 3) / 3 + 1), specialY + 2, (specialWidth - 3) / 3, specialHeight - 3);
		}

		for(segment = 0; segment < this.playerData[this.opponentIndex][12] / 10; ++segment)
		{
			this.graphics.fillRect(enemySpecialX + enemySpecialWidth - segment * ((enemySpecialWidth - 3) / 3 + 1) - ((enemySpecialWidth - 3) / 3 + 1), enemySpecialY + 2, (enemySpecialWidth - 3) / 3, enemySpecialHeight - 3);
		}

		this.graphics.drawImage(this.imageSets[2][6], specialX - 1, specialY - 1, 4 | 0x10);
		this.directGraphics.drawImage(this.imageSets[2][6], enemySpecialX - 4, enemySpecialY - 1, 4 | 0x10, this.flipFlag);
		// Heads are clipped to 26-pixel squares at each top corner; anchor 17 is HCENTER|TOP.
		this.graphics.setClip(2, 3, 26, 26);
		this.graphics.drawImage(this.imageSets[0][this.playerIndex], 15, 3, 17);
		this.graphics.setClip(147, 3, 26, 26);
		this.directGraphics.drawImage(this.imageSets[0][this.opponentIndex], 160, 3, 17, this.flipFlag);
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.setColor(16711680);

		// Slot 25, rounds won, as 5-pixel squares 7 apart: the player's from x 32 rightward, the
		// opponent's from x 138 leftward.
		for(segment = 0; segment < this.playerData[this.playerIndex][25]; ++segment)
		{
			this.graphics.fillRect(healthX + segment * 7, 14, 5, 5);
		}

		for(segment = 0; segment < this.playerData[this.opponentIndex][25]; ++segment)
		{
			this.graphics.fillRect(138 - segment * 7, 14, 5, 5);
		}

		// drawNumber draws right to left, so the value is right aligned; 100 or more moves the
		// right edge to 92, and 0 during the countdown draws nothing.
		this.drawNumber(this.graphics, this.roundTimeLeft, this.roundTimeLeft < 100 ? 88 : 92, 9);
	}

	/**
	 * Five items stepped 18 pixels left per row, each on a button image, the selected one on
	 * interface image 11.
	 */
	protected void drawPauseMenu()
	{
		String items[] = { "Back to game", "Back to menu", "Sound:", "Help", "Exit" };
		this.drawBackground();
		items[2] = this.soundOff ? "Sound:off" : "Sound:on";
		this.graphics.setColor(0x00ffffff);
		for (short i = 0; i < items.length; ++i)
		{
			// The button is drawn 4 pixels above its label and 4 pixels left of the label's
			// center.
			this.graphics.drawImage(this.imageSets[2][i == menuIndex ? 11 : 10], 128-18 * i , 48 + i * 20 - 4, 1 | 0x10);
			this.graphics.drawString(items[i],132 - 18 * i, 48 + i * 20,1 | 0x10);
		}

		this.drawSoftKeys(1, 2);
	}

	protected void drawPause()
	{
		this.drawBackground();
		this.graphics.drawImage(this.imageSets[2][11], 88, 90, 1 | 0x10);
		this.graphics.setColor(16777215);
		this.graphics.drawString("Pause...", 88, 92, 1 | 0x10);
		this.drawSoftKeys(0, 2);
	}

	/**
	 * Draws the decimal digits of number from the right, 7 pixels apart, the last digit at rightX:
	 * 69 puts 9 at rightX and 6 at rightX - 7. Zero or a negative number draws nothing.
	 */
	protected void drawNumber(Graphics graphics, int number, int rightX, int topY)
	{
		int digitIndex = 0;

		while(number > 0)
		{
			graphics.drawImage(this.digitImages[number >= 10 ? this.mod(number, 10) : number], rightX - digitIndex * 7, topY, 0);
			number /= 10;
			++digitIndex;
		}
	}

	/**
	 * Draws cell (row, column) of a sheet split into rows × columns equal cells at x, y: clips to
	 * one cell, translates so that cell lands at x, y, draws with the transform, then undoes the
	 * translation and resets the clip to the screen.
	 */
	protected void drawClipped(Graphics graphics, Image image, int x, int y, int rows, int columns, int row, int column, int transform)
	{
		int frameWidth = image.getWidth() / columns;
		int frameHeight = image.getHeight() / rows;
		graphics.setClip(x, y, frameWidth, frameHeight);
		graphics.translate(x - frameWidth * column, y - frameHeight * row);
		DirectUtils.getDirectGraphics(graphics).drawImage(image, 0, 0, 0x14, transform);
		graphics.translate(-x + frameWidth * column, -y + frameHeight * row);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Runs the round phases from paint: a 24-frame countdown, one frame that starts the clock, the
	 * live fight with tutorial hints, and a 25-frame result sequence that ends in nextRound.
	 */
	protected void updateRound()
	{
		switch(this.battlePhase)
		{
		case 0: // countdown
			this.graphics.setColor(16711680);
			this.graphics.drawString("Ready...", 88, 98, 1 | 0x20);
			// Shows 3, 2 and 1 for eight frames each: frames 0..7 give 3, 8..15 give 2, 16..23
			// give 1.
			this.graphics.drawString(3 - this.frameCounter / 8 + "", 88, 98 + 14, 1 | 0x20);

			++this.frameCounter;
			if(this.frameCounter >= 3 * 8)
			{
				this.battlePhase = phaseStartClock;
				this.frameCounter = 0;
			}

			return;
		// The clock starts on the frame after the countdown; run begins fight logic on its next
		// pass, once the phase is phaseFight.
		case phaseStartClock:
			this.battlePhase = phaseFight;
			this.roundStartTime = this.now();
			this.frameCounter = 0;
			return;
		case phaseFight:
			if (this.controlMode == 2)
			{
				drawComboHint();
			}
			break;
		case phaseRoundOver:
			// Frames 0..11 show the result text; the win is counted only on frame 1, so each round
			// adds one win to one side.
			if (frameCounter<12)
			{
				if (frameCounter==1)
				{
					if (this.playerData[this.playerIndex][24] == 2)
					{
						this.playerData[this.opponentIndex][25]++;
					}
					else if (this.playerData[this.playerIndex][24] == 1)
					{
						this.playerData[this.playerIndex][25]++;
					}
				}
				this.graphics.setColor(0x00ff0000);
				this.graphics.drawString(this.playerData[this.playerIndex][24] == 1 ? "You win!" : "You lose!", 88, 98, 1 | 0x20);
			}
			else if (frameCounter>24)
			{
				// After frame 24 the screen is cleared until nextRound runs at frame 25.
				clearScreen(0);
			}
			else if (playerData[playerIndex][25]!=2 && playerData[opponentIndex][25]!=2)
			{
				// Skips the winner picture: the increment below makes 25.
				frameCounter = 12+12;
			}
			else
			{
				// release images before getting new pictures
				imageSets[2][13]=null;
				if(imageSets[2][13] == null)
				{
					// When a side has two wins, frames 12..24 show the winner's portrait with the
					// win banner read from /win (6597 bytes, each lowered by 5), loaded and
					// dropped again each frame.
					imageSets[2][13] = Image.createImage(loadBytes("/win", 5, 0, 6597), 0, 6597);
				}
				drawBackground();
				this.graphics.drawImage(this.imageSets[1][playerData[playerIndex][24] == 1?playerIndex:opponentIndex], 88, 24, 1|0x10);
				this.graphics.drawImage(this.imageSets[2][1], 0, this.screenHeight, 4 | 0x20);
				this.graphics.drawImage(this.imageSets[2][13], 18, 80, 4 | 0x10);
				imageSets[2][13]=null;
			}
			// At frame 25 the next round is set up; nextRound also advances the stage, shows the
			// ending or restarts the run.
			if (++this.frameCounter == 12+12+1)
			{
				this.nextRound();
			}
			return;
		}
	}

	protected void renderNothing(Graphics graphics)
	{
	}

	/**
	 * Stores the box type and a box in screen coordinates in slots 14..18, each cut to short; type
	 * 0 means collisions use the body box and the stored box is not read.
	 */
	protected void setEffectRect(int index, int rectType, int x, int y, int width, int height)
	{
		this.playerData[index][14] = (short)rectType;
		this.playerData[index][15] = (short)x;
		this.playerData[index][16] = (short)y;
		this.playerData[index][17] = (short)width;
		this.playerData[index][18] = (short)height;
	}

	/**
	 * Applies one hit by the attacker's current move to the other fighter. Only moves 4..9 have
	 * damage, and only while slot 19 is 0, which this sets to 1. The defender loses half the table
	 * value (held at 0) and adds it to the damage trail unless health reached 0; the attacker's
	 * gauge gains an eighth and the defender's a quarter, each capped at 30.
	 */
	protected void applyHit(short attackerIndex)
	{
		// damage per fighter and attack move
		byte[][] damage = new byte[][]{ { 6, 10, 14, 20, 30, 30 }, { 8, 8, 16, 18, 30, 32 }, { 6, 10, 12, 22, 32, 32 }, { 8, 12, 16, 20, 28, 30 }, { 8, 10, 16, 18, 30, 28 }, { 6, 8, 18, 22, 32, 32 } };
		if(this.playerData[attackerIndex][2] - 4 < 0 || this.playerData[attackerIndex][2] - 4 >= damage[attackerIndex].length)
		{
			return;
		}

		if(this.playerData[attackerIndex][19] == 0)
		{
			if (!this.soundOff)
			{
				this.sound.stopAll();
				this.sound.playHitSound();
			}
			this.playerData[attackerIndex][19] = 1;
			// Fighter 0 in move 6 deals damage[0][2] = 14: the defender loses 7 health and gains
			// 14 / 4 = 3 gauge, the attacker gains 14 / 8 = 1.
			this.playerData[this.otherIndex(attackerIndex)][11] -= damage[attackerIndex][this.playerData[attackerIndex][2] - 4] / 2;
			this.playerData[this.otherIndex(attackerIndex)][11] = this.playerData[this.otherIndex(attackerIndex)][11] <= 0 ? 0 : this.playerData[this.otherIndex(attackerIndex)][11];
			this.playerData[this.otherIndex(attackerIndex)][21] += this.playerData[this.otherIndex(attackerIndex)][11] <= 0 ? 0 : damage[attackerIndex][this.playerData[attackerIndex][2] - 4] / 2;
			this.playerData[attackerIndex][12] += damage[attackerIndex][this.playerData[attackerIndex][2] - 4] / 8;
			this.playerData[attackerIndex][12] = this.playerData[attackerIndex][12] >= this.maxSpecial ? this.maxSpecial : this.playerData[attackerIndex][12];
			this.playerData[this.otherIndex(attackerIndex)][12] += damage[attackerIndex][this.playerData[attackerIndex][2] - 4] / 4; 
			this.playerData[this.otherIndex(attackerIndex)][12] = this.playerData[this.otherIndex(attackerIndex)][12] >= this.maxSpecial ? this.maxSpecial : this.playerData[this.otherIndex(attackerIndex)][12];
		}

	}

	/**
	 * Decides the round. At time up the side with more health wins and a tie goes to the opponent.
	 * On a knockout slot 24 is set (1 win, 2 loss) and the loser starts knockdown move 12 at 300
	 * ms per frame, unless a super combo is running or the knockdown has already begun. For a
	 * knockout, updatePlayer starts the round-over phase when the knockdown animation ends.
	 */
	protected void checkRoundEnd()
	{
		// Time up ends the round at once, setting phaseRoundOver here without a knockdown.
		if(this.roundTimeLeft <= 0)
		{
			if(this.playerData[this.playerIndex][11] > this.playerData[this.opponentIndex][11])
			{
				this.playerData[this.playerIndex][24] = 1;
				this.playerData[this.opponentIndex][24] = 2;
			}
			else
			{
				this.playerData[this.playerIndex][24] = 2;
				this.playerData[this.opponentIndex][24] = 1;
			}

			this.battlePhase = phaseRoundOver;
			this.frameCounter = 0;
		}
		else if(this.playerData[this.playerIndex][11] <= 0)
		{
			this.playerData[this.playerIndex][24] = 2;
			this.playerData[this.opponentIndex][24] = 1;
			if(this.playerData[this.playerIndex][7] == 0 && this.playerData[this.opponentIndex][7] == 0 && this.playerData[this.playerIndex][2] != 12)
			{
				this.setMove(this.playerIndex, 12, 0, 0, 0, 0, 0);
				this.frameDelay = 300;
				this.frameCounter = 0;
			}
		}
		else if(this.playerData[this.opponentIndex][11] <= 0)
		{
			this.playerData[this.playerIndex][24] = 1;
			this.playerData[this.opponentIndex][24] = 2;
			if(this.playerData[this.opponentIndex][7] == 0 && this.playerData[this.playerIndex][7] == 0  && this.playerData[this.opponentIndex][2] != 12)
			{
				this.setMove(this.opponentIndex, 12, 0, 0, 0, 0, 0);
				this.frameDelay = 300;
				this.frameCounter = 0;
			}
		}

	}

	/**
	 * Draws a random opponent different from the player and records it for the current stage, then
	 * draws again for any entry of stages 1..stage that repeats an earlier entry or equals the
	 * player.
	 */
	protected void pickOpponent()
	{
		this.opponentIndex = (short)this.randomInt(this.playerCount);

		while(this.opponentIndex == this.playerIndex)
		{
			this.opponentIndex = (short)this.randomInt(this.playerCount);
		}

		// stageOpponents holds the opponent picked for each stage, indexed by stage, so stage
		// must stay below 5. nextRound shows the ending at stage 5 before any further pick.
		this.stageOpponents[this.stage] = (byte)this.opponentIndex;

		// A conflict redraws entry i and restarts the scan: i is set to 0 and the loop's increment
		// makes it 1, so entry 0 is covered only by the first loop. opponentIndex ends as the last
		// value drawn. Example: player 0, stageOpponents[0] 3, stage 1 drawing 3 gives a duplicate
		// at i 1, j 0.
		for(short i = 0; i <= this.stage; ++i)
		{
			for(short j = 0; j < i; ++j)
			{
				if(this.stageOpponents[i] == this.stageOpponents[j] || this.stageOpponents[i] == this.playerIndex)
				{
					this.opponentIndex = (short)this.randomInt(this.playerCount);
					this.stageOpponents[i] = (byte)this.opponentIndex;
					i = 0;
				}
			}
		}
	}

	/**
	 * Only records the key for the game thread, which acts on it in handleKey. Presses are dropped
	 * while inputEnabled is false.
	 */
	public void keyPressed(int keyCode)
	{
		if (!this.inputEnabled)
		{
			return;
		}
		
		// during the fight the direction keys act as number keys
		if(this.state == stateFight)
		{
			// In a fight up, left and right become 2, 4 and 6, so they pass through the same combo
			// tables as the number keys; down is not remapped.
			keyCode = keyCode == keyUpCode ? key2 : keyCode;
			keyCode = keyCode == keyLeftCode ? key4 : keyCode;
			keyCode = keyCode == keyRightCode ? key6 : keyCode;

		}

		this.lastKey = (short)keyCode;
		this.keyPending = true;
	}

	/**
	 * Any release ends the held key and clears the player's jump drift, so a jump already under
	 * way continues straight.
	 */
	public void keyReleased(int keyCode)
	{
		this.keyPending = false;
		this.playerData[this.playerIndex][23] = 0;
	}

	/**
	 * Acts on lastKey for the current state. Menu states clear keyPending so one press acts once,
	 * while in the fight it is left set so a held key reaches recordKey each pass.
	 */
	protected void handleKey()
	{
		if(this.switching)
		{
			return;
		}
		
		switch(this.state)
		{
		case stateMenu:
			this.keyPending = false;
			switch(this.lastKey)
			{
			case keyLeftSoftCode:
			case keyFireCode:
				switch(this.menuIndex)
				{
				// Shows the loading screen at once through a synchronous repaint, then starts the
				// wipe into the select screen in Fight mode; menuDir 0 stops the menu slide.
				case 0: //Fight
					state=stateLoading;
					drawLoading();
					repaint();
					serviceRepaints();
					this.switching = true;
					this.state = stateSelect;
					this.controlMode = 1;
					this.frameCounter = 0;
					this.menuDir = 0;
					break;
				case 1: //Tutorial
					state=stateLoading;
					drawLoading();
					repaint();
					serviceRepaints();
					this.switching = true;
					this.state = stateSelect;
					this.controlMode = 2;
					this.frameCounter = 0;
					this.menuDir = 0;
					break;
				case 2: //Beauties Show
					state=stateLoading;
					drawLoading();
					repaint();
					serviceRepaints();
					this.switching = true;
					this.state = stateSelect;
					this.controlMode = 3;
					// Sets light 0 to level 100 through the platform's DeviceControl for this
					// mode.
					DeviceControl.setLights(0, 100);
					this.frameCounter = 0;
					this.menuDir = 0;
					break;
				case 3: //Help
					state=stateLoading;
					drawLoading();
					repaint();
					serviceRepaints();
					this.switching = true;
					this.state = stateHelp;
					break;
				case 4: //Level
					// Difficulty cycles 0, 1, 2, 0.
					this.difficulty = this.difficulty >= 2 ? 0 : ++this.difficulty;
					break;
				case 5: //Sound
					this.soundOff = !this.soundOff;
					break;
				case 6: //About
					state=stateLoading;
					drawLoading();
					repaint();
					serviceRepaints();
					this.switching = true;
					this.state = stateAbout;
					break;
				case 7: //Quit
					this.quitFlag = true;
				}

				System.gc();
				Thread.yield();
				break;
			case keyDownCode:
				// Down wraps from item 7 to 0 and up from 0 to 7; each restarts the 7-frame slide.
				this.menuIndex = this.menuIndex >= this.menuCount - 1 ? 0 : ++this.menuIndex;
				this.menuDir = 1;
				this.frameCounter = 0;
				break;
			case keyUpCode:
				this.menuIndex = this.menuIndex <= 0 ? (short)(this.menuCount - 1) : --this.menuIndex;
				this.menuDir = -1;
				this.frameCounter = 0;
			}

			// Menu sound for every key this screen acts on, including up and down.
			switch(this.lastKey)
			{
			case keyLeftSoftCode:
			case keyFireCode:
			case keyDownCode:
			case keyUpCode:
				if (!this.soundOff)
				{
					this.sound.stopAll();
					this.sound.playMenuSound();
				}
			}
			break;
		case stateHelp:
			this.keyPending = false;
			switch(this.lastKey)
			{
			case keyRightSoftCode:
				this.switching = true;  
				// roundTimeLeft is 0 outside a round and nonzero while one is paused, so 0 means
				// help was opened from the main menu and Back restarts from the intro; otherwise
				// it returns to the pause menu.
				if(this.roundTimeLeft == 0)
				{
					this.resetGame();
				}
				else
				{
					this.state = statePauseMenu;
				}
				break;
			case keyDownCode:
				// Pages wrap between 0 and 7.
				this.helpIndex = this.helpIndex >= 7 ? 0 : ++this.helpIndex;
				break;
			case keyUpCode:
				this.helpIndex = this.helpIndex <= 0 ? 7 : --this.helpIndex;
			}

			switch(this.lastKey)
			{
			case keyRightSoftCode:
			case keyDownCode:
			case keyUpCode:
				if (!this.soundOff)
				{
					this.sound.stopAll();
					this.sound.playMenuSound();
				}
			}
			break;

		case stateAbout:
			this.keyPending = false;
			switch(this.lastKey)
			{
			case keyRightSoftCode:
				this.switching = true;
				// The logo sheet is released when leaving the About screen.
				this.splashImage = null;
				this.resetGame();
				break;
			}
			break;
		case stateSelect:
			this.keyPending = false;
			switch(this.lastKey)
			{
			case keyRightSoftCode:
				this.switching = true; 
				this.resetGame();
				break;
			case keyLeftSoftCode:
			case keyFireCode:
				// Confirms the fighter: shows the loading screen, picks the opponent for the
				// current stage, drops the menu picture and moves to the stage name screen, whose
				// first frame loads the fight.
				state=stateLoading;
				drawLoading();
				repaint();
				serviceRepaints();
				this.state = stateStageName;
				this.pickOpponent();
				// release images before getting new pictures
				this.background=null;
				this.frameCounter = 0;
				System.gc();
				Thread.yield();
				break;
			case keyRightCode:
			case keyDownCode:
				// Right and down choose the next fighter, left and up the previous, wrapping
				// within 0..5.
				this.playerIndex = this.playerIndex >= this.playerCount - 1 ? 0 : ++this.playerIndex;
				break;
			case keyLeftCode:
			case keyUpCode:
				this.playerIndex = this.playerIndex <= 0 ? (short)(this.playerCount - 1) : --this.playerIndex;
			}

			switch(this.lastKey)
			{
			case keyLeftSoftCode:
			case keyFireCode:
			case keyRightCode:
			case keyLeftCode:
			case keyDownCode:
			case keyUpCode:
				if (!this.soundOff)
				{
					this.sound.stopAll();
					this.sound.playMenuSound();
				}
			}
			break;
		case stateFight:
			// Keys are ignored during the countdown and the round-over sequence.
			if(this.battlePhase != phaseFight)
			{
				return;
			}

			switch(this.lastKey)
			{
			case keyRightSoftCode:
				this.keyPending = false;
				// Both soft keys record the pause time so the clock can be shifted on resume, and
				// start a wipe.
				this.pauseStartTime = this.now();
				this.switching = true;
				this.state = statePause;
				if (!this.soundOff)
				{
					this.sound.stopAll();
					this.sound.playMenuSound();
				}
				break;
			case keyLeftSoftCode:
				this.keyPending = false;
				this.pauseStartTime = this.now();
				this.switching = true;
				this.state = statePauseMenu;
				if (!this.soundOff)
				{
					this.sound.stopAll();
					this.sound.playMenuSound();
				}
				break;
			default: 
				// Any other key goes into the combo history.
				this.recordKey();
			}
			break;
		case statePauseMenu:
			this.keyPending = false;
			switch (this.lastKey)
			{
			case keyRightSoftCode: // back to game
				this.switching = true;
				// Moving roundStartTime by the paused time resumes the clock where it stopped.
				this.roundStartTime += this.now() - this.pauseStartTime;
				this.state = stateFight;
				break;
			case keyLeftSoftCode:
			case keyFireCode:
				switch (this.menuIndex)
				{
				case 0: //Back to game
					this.switching = true;
					this.roundStartTime += this.now() - this.pauseStartTime;
					this.state = stateFight;
					break;
				case 1: //Back to menu
					this.switching = true;
					this.resetGame();
					break;
				case 2: //Sound
					this.soundOff = !this.soundOff;
					break;
				case 3: //Help
					this.switching = true;
					this.state = stateHelp;
					break;
				case 4: //Exit
					this.quitFlag = true;
				}
				break;
			case keyDownCode:
				// The pause menu's selection wraps within 0..4.
				this.menuIndex = this.menuIndex >= 4 ? 0 : ++this.menuIndex;
				break;
			case keyUpCode:
				this.menuIndex = this.menuIndex <= 0 ? 4 : --this.menuIndex;
			}

			switch (this.lastKey)
			{
			case keyRightSoftCode:
			case keyLeftSoftCode:
			case keyDownCode:
			case keyUpCode:
				if (!this.soundOff)
				{
					this.sound.stopAll();
					this.sound.playMenuSound();
				}
				break;
			}
			break;
		case statePause:
			this.keyPending = false;
			if (this.lastKey == keyRightSoftCode)
			{
				this.switching = true;
				this.roundStartTime += this.now() - this.pauseStartTime;
				this.state = stateFight;
				if (!this.soundOff)
				{
					this.sound.stopAll();
					this.sound.playMenuSound();
				}
			}
			break;
		// Right soft quits; left soft or fire starts over from the intro.
		case stateEnding:
			this.keyPending = false;
			switch (this.lastKey)
			{
			case keyRightSoftCode:
				this.quitFlag=true;
				break;
		
			case keyLeftSoftCode:
			case keyFireCode:
				this.switching = true;
				this.resetGame();
				if (!this.soundOff)
				{
					this.sound.stopAll();
					this.sound.playMenuSound();
				}
				break;
			}
		}

	}

	/**
	 * During a jump (move 3) keys 4 and 6 only set the drift direction and nothing is recorded;
	 * otherwise the key and its time are appended as strings. The history keeps the three newest
	 * entries.
	 */
	protected void recordKey()
	{
		if (this.playerData[this.playerIndex][2] == 3)
		{
			switch(this.lastKey)
			{
			case key4: //Left
				this.playerData[this.playerIndex][23] = 2;
				break;
			case key6: //Right
				this.playerData[this.playerIndex][23] = 1; 
			}
		}
		else
		{
			this.keyHistory.addElement(this.intToString(this.lastKey));
			this.keyTimes.addElement(this.longToString(this.now()));
		}

		// Trims both vectors together so the key at each position stays paired with its time.
		if(this.keyHistory.size() > 3)
		{
			this.keyHistory.removeElementAt(0);
			this.keyTimes.removeElementAt(0);
		}

	}

	/**
	 * Picks an action for a computer fighter from its own health band, the other fighter's move
	 * and their distance, then starts it if the fighter is idle. Actions: 0 idle, 1 and 2 walk, 3
	 * jump, 4..7 and 9 start that move, 8 a special needing a third of the gauge, 10 and 11 the
	 * super combo.
	 */
	protected void chooseAiMove(short controlledIndex)
	{
		// reach widens the near zone and chance sets the odds of randomInt(chance) == 1. With
		// round 1, stage 0 and difficulty 1: reach 12 + 20 + 0 + 10 = 42, chance 12 - 1 - 3 - 0 =
		// 8 (one in eight), spread 2.
		short reach = (short)(12 + this.round * 20 + this.stage * 10 + this.difficulty * 10);
		short chance = (short)(12 - this.round - this.difficulty * 3 - this.stage / 3);
		short spread = (short)(1 + this.difficulty);
		short action = 0;
		// health / 20 gives 0..5: 0 and 1 (health below 40) are the low band, 2 and 3 the middle,
		// 4 and 5 (80..100) the high.
		switch(this.playerData[controlledIndex][11] / 20)
		{
		case 0:
		case 1:
			// Within each band the choice depends on the other fighter's move; near means the x
			// gap is at most both widths plus reach, far at least both widths plus 8 × reach, and
			// anything between is the middle case.
			switch(this.playerData[this.otherIndex(controlledIndex)][2])
			{
			case 0:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(5 + this.randomInt(spread)) : this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread * 2)) : this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : (short)6;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)0 : this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1;
				}
				break;
			case 1:
			case 2:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance * 2) == 1 ? (short)3 : this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : this.playerData[this.otherIndex(controlledIndex)][2] == 2 ? (short)2 : (short)1;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)(this.randomInt(2 * spread) + 5) : (short)0;
				}
				break;
			case 3:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : this.randomInt(chance) == 1 ? (short)6 : (short)0;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1;
				}
				break;
			case 4:
			case 5:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread + 1)) : this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(7 + this.randomInt(spread)) : this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread * 2)) : this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1;
				}
				break;
			case 6:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(7 + this.randomInt(spread * 2)) : this.randomInt(chance / 2) == 1 ? (short)3 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(8 + this.randomInt(spread)) : (short)0;
				}
				else
				{
					action = this.randomInt(2) == 1 ? (short)3 : (short)9;
				}
				break;
			case 7:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(7 + this.randomInt(spread * 2)) : this.randomInt(chance / 2) == 1 ? (short)3 : (short)9;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(8 + this.randomInt(spread)) : (short)0;
				}
				else
				{
					action = this.randomInt(2) == 1 ? (short)3 : (short)9;
				}
				break;
			case 8:
				action = this.randomInt(3 * chance) == 1 ? (short)10 : (short)9;
				break;
			case 9:
			case 10:
			case 11:
				action = this.randomInt(2) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : (short)0;
			}
			break;
		case 2:
		case 3:
			switch(this.playerData[this.otherIndex(controlledIndex)][2])
			{
			case 0:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance * 2) == 1 ? (short)(5 + this.randomInt(spread)) : this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread + 1)) : this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : this.randomInt(chance) == 1 ? (short)6 : (short)0;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)6 : this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1;
				}
				break;
			case 1:
			case 2:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance * 2) == 1 ? (short)3 : this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)0 : this.playerData[this.otherIndex(controlledIndex)][2] == 2 ? (short)2 : (short)1;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)(this.randomInt(2 * spread) + 5) : (short)0;
				}
				break;
			case 3:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : (short)0;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1;
				}
				break;
			case 4:
			case 5:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : this.randomInt(chance) == 1 ? (short)3 : this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)6 : this.randomInt(chance) == 1 ? (short)9 : this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread + 1)) : this.randomInt(4 * chance) == 1 ? (short)11 : (short)9;
				}
				break;
			case 6:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread * 2)) : this.playerData[controlledIndex][6] == 0 ? (short)3 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)9 : this.randomInt(chance) == 1 ? (short)3 : (short)0;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)3 : (short)9;
				}
				break;
			case 7:
			case 8:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread + 1)) : this.playerData[controlledIndex][6] == 0 ? (short)3 : (short)9;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)9 : this.randomInt(chance) == 1 ? (short)3 : (short)0;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)3 : (short)9;
				}
				break;
			case 9:
				action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : (short)6;
				break;
			case 10:
			case 11:
				action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : (short)0;
			}
			break;
		case 4:
		case 5:
			switch(this.playerData[this.otherIndex(controlledIndex)][2])
			{
			case 0:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance * 2) == 1 ? (short)(5 + this.randomInt(spread)) : this.randomInt(chance) == 1 ? (short)(5 + this.randomInt(spread)) : this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : (short)0;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)0 : this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1;
				}
				break;
			case 1:
			case 2:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance * 2) == 1 ? (short)3 : this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)0 : this.playerData[this.otherIndex(controlledIndex)][2] == 2 ? (short)2 : (short)1;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)(this.randomInt(2 * spread) + 5) : (short)0;
				}
				break;
			case 3:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1 : this.randomInt(chance) == 1 ? (short)6 : (short)0;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1;
				}
				break;
			case 4:
			case 5:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance / 2) == 1 ? (short)(4 + this.randomInt(2 * spread)) : this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)0 : this.playerData[this.otherIndex(controlledIndex)][6] == 0 ? (short)2 : (short)1;
				}
				else
				{
					action = this.randomInt(chance) == 1 ? (short)6 : this.playerData[this.otherIndex(controlledIndex)][6] == 0 ? (short)1 : (short)2;
				}
				break;
			case 6:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(7 + this.randomInt(spread)) : this.randomInt(chance) == 1 ? (short)3 : (short)0;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread)) : (short)0;
				}
				else
				{
					action = this.randomInt(2) == 1 ? (short)3 : this.randomInt(2) == 1 ? (short)6 : (short)9;
				}
				break;
			case 7:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread + 1)) : this.randomInt(chance) == 1 ? (short)3 : (short)9;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(8 + this.randomInt(spread)) : (short)0;
				}
				else
				{
					action = this.randomInt(2) == 1 ? (short)3 : this.randomInt(spread) == 1 ? (short)6 : (short)9;
				}
				break;
			case 8:
				if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(6 + this.randomInt(spread + 1)) : this.randomInt(chance) == 1 ? (short)3 : (short)9;
				}
				else if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + 8 * reach)
				{
					action = this.randomInt(chance) == 1 ? (short)(8 + this.randomInt(spread)) : (short)9;
				}
				else
				{
					action = this.randomInt(2) == 1 ? (short)3 : this.randomInt(spread) == 1 ? (short)6 : (short)9;
				}
				break;
			case 9:
			case 10:
			case 11:
				action = this.randomInt(2) == 1 ? this.playerData[controlledIndex][6] == 0 ? (short)1 : (short)2 : (short)0;
			}
		}

		// when pushed against the stage edge, break out with an attack or a jump
		if(this.playerData[controlledIndex][11] > 0 && this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) <= this.playerData[this.otherIndex(controlledIndex)][4] + this.playerData[controlledIndex][4] + reach)
		{
			// Facing right counts as pinned within 10 pixels of the screen's left edge, flipped
			// within 10 pixels of the stage's right end; a pinned fighter close to its foe attacks
			// or jumps.
			switch(this.playerData[controlledIndex][6])
			{
			case 0:
				if(this.playerData[controlledIndex][0] + this.scrollX <= 10)
				{
					action = this.randomInt(3) == 1 ? (short)(6 + this.randomInt(2)) : (this.randomInt(3) == 1 ? (short)3 : (short)(4 + this.randomInt(2)));
				}
				break;
			case flipFlag:
				if(this.playerData[controlledIndex][0] >= this.stageWidth - 10)
				{
					action = this.randomInt(3) == 1 ? (short)(6 + this.randomInt(2)) : (this.randomInt(3) == 1 ? (short)3 : (short)(4 + this.randomInt(2)));
				}
			}
		}

		// With the fighters a screen width or more apart the fighter walks: action 2 if facing
		// right, 1 if flipped.
		if(this.abs(this.playerData[this.otherIndex(controlledIndex)][0] - this.playerData[controlledIndex][0]) >= this.screenWidth)
		{
			action = this.playerData[controlledIndex][6] == 0 ? (short)2 : (short)1;
		}

		// While the other fighter performs a super combo this fighter takes no new action.
		if(this.playerData[this.otherIndex(controlledIndex)][7] == 1)
		{
			return;
		}

		if(action == 3)
		{
			// A jump picks a random drift 1..3 into slot 23 if none is set (3 gives no drift);
			// this happens even when the fighter is busy and no jump starts below.
			this.playerData[controlledIndex][23] = this.playerData[controlledIndex][23] == 0 ? (short)(1 + this.randomInt(3)) : (short)this.playerData[controlledIndex][23];
		}

		// New actions start only from idle (move 0).
		if(this.playerData[controlledIndex][2] != 0)
		{
			return;
		}

		// A full gauge starts the super combo and empties it; a partial gauge turns the action
		// into move 7.
		if (action>=10)
		{
			if (playerData[controlledIndex][12]==maxSpecial)
			{
				// A full gauge starts the super combo and empties the gauge; slot 9 saves the
				// fighter's own x. Without a full gauge the action becomes move 7.
				this.playerData[controlledIndex][7] = 1;
				this.playerData[controlledIndex][8] = 0;
				this.playerData[controlledIndex][9] = this.playerData[controlledIndex][0];
				this.playerData[controlledIndex][19] = 1;
				this.playerData[controlledIndex][12] -= maxSpecial;
			}
			else
			{
				this.playerData[controlledIndex][2] = 7;
			}
		}
		else if (action==8)
		{
			if (playerData[controlledIndex][12]>=maxSpecial/3)
			{
				this.playerData[controlledIndex][2] = 8;
				this.playerData[controlledIndex][12] -= maxSpecial/3;
			}
			else
			{
				this.playerData[controlledIndex][2] = 6;
			}
		}
		else if(action == 1)
		{
			// Action 1 means move 1 (toward smaller x), except that a right-facing fighter whose
			// opponent is in moves 4..9 takes move 2; action 2 mirrors this for a flipped fighter.
			this.playerData[controlledIndex][2] = this.playerData[controlledIndex][6] == 0 ? (this.playerData[this.otherIndex(controlledIndex)][2] > 3 && this.playerData[this.otherIndex(controlledIndex)][2] < 10 ? 2 : 1) : 1;
		}
		else if(action == 2)
		{
			this.playerData[controlledIndex][2] = this.playerData[controlledIndex][6] == this.flipFlag ? (this.playerData[this.otherIndex(controlledIndex)][2] > 3 && this.playerData[this.otherIndex(controlledIndex)][2] < 10 ? 1 : 2) : 2;
		}
		else
		{
			// Attacks 4..9 stamp their start time in ms since the round began, which
			// resolveCollision compares to see who struck first; other moves get 500000, more than
			// any stamp in a 99-second round.
			this.playerData[controlledIndex][2] = action;
			if(action > 3 && action < 10)
			{
				this.playerData[controlledIndex][13] = (int)(this.now() - this.roundStartTime);
				// Attack sound only for moves 4..8, not for defense move 9.
				if (!soundOff && action>3 && action<9)
				{
					this.sound.playAttackSound();
				}
			}
			else
			{
				this.playerData[controlledIndex][13] = 500000;
			}
		}

		// Every started move begins at frame 0 with effects on and the hit gate open.
		this.playerData[controlledIndex][3] = 0;
		this.playerData[controlledIndex][22] = 1;
		this.playerData[controlledIndex][19] = 0;
	}
	
	/**
	 * Tests the player's and opponent's boxes, each the body box or the effect box as slot 14
	 * says, and settles contact. The attack started earlier (smaller slot 13) wins; equal stamps
	 * can trade hits; defense move 9 blocks with a spark and a 5-pixel push; non-attacking
	 * fighters just push apart. On a hit the struck side enters reaction 10 (ground) or 11 (air,
	 * or attacker move 6 and up).
	 */
	protected void resolveCollision()
	{
	     	switch (this.playerData[playerIndex][14])    
		    {
		      case 0: 
		        switch (this.playerData[this.opponentIndex][14])
		        {
		          case 0: 
		            // Body boxes in screen coordinates: left is scrollX plus x, minus the width
		            // when flipped; top is feet y minus sprite height.
		            if (rectOverlap((short) (this.scrollX + (this.playerData[this.playerIndex][6] == 0 ? this.playerData[this.playerIndex][0] : this.playerData[this.playerIndex][0] - this.playerData[this.playerIndex][4])), (short)(this.playerData[this.playerIndex][1] - this.playerData[this.playerIndex][5]), (short) this.playerData[this.playerIndex][4], (short) this.playerData[this.playerIndex][5], (short) (this.scrollX + (this.playerData[this.opponentIndex][6] == 0 ? this.playerData[this.opponentIndex][0] : this.playerData[this.opponentIndex][0] - this.playerData[this.opponentIndex][4])), (short)(this.playerData[this.opponentIndex][1] - this.playerData[this.opponentIndex][5]), (short)this.playerData[this.opponentIndex][4], (short)this.playerData[this.opponentIndex][5]))
		            {
		              // The player's attack started first.
		              if (this.playerData[this.playerIndex][13] < this.playerData[this.opponentIndex][13])
		              {
		                if ((this.playerData[this.playerIndex][2] >= 4) && (this.playerData[this.playerIndex][2] < 9))
		                {
		                  if (this.playerData[this.opponentIndex][2] < 9)
		                  {
		                    // A player move number at least the opponent's lands alone; a higher
		                    // opponent attack makes both take damage and both enter reactions with
		                    // sparks.
		                    if (this.playerData[this.playerIndex][2] >= this.playerData[this.opponentIndex][2])
		                    {
		                      applyHit(this.playerIndex);
		                      setMove(this.opponentIndex, this.playerData[this.playerIndex][2] < 6 ? this.playerData[this.opponentIndex][1] < this.groundY ? 11 : 10 : 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		                      setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		                    }
		                    else
		                    {
		                      applyHit(this.playerIndex);
		                      applyHit(this.opponentIndex);
		                      setMove(this.opponentIndex, this.playerData[this.opponentIndex][1] < this.groundY ? 11 : 10, 0, 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                      setMove(this.playerIndex, this.playerData[this.playerIndex][1] < this.groundY ? 11 : 10, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		                    }
		                  }
		                  else if (this.playerData[this.opponentIndex][2] == 9)
		                  {
		                    // A defending opponent blocks: the player returns to idle with a spark
		                    // (marker 2) and the defender slides 5 pixels back.
		                    setMove(this.playerIndex, 0, 0, 0, 0, 2, 0);
		                    this.playerData[this.opponentIndex][0] += (this.playerData[this.opponentIndex][6] == 0 ? -5 : 5);
		                  }
		                  
		                }
		                else if (this.playerData[this.playerIndex][2] == 9)
		                {
		                  setMove(this.opponentIndex, 0, 0, 0, 0, 2, 0);
		                  this.playerData[this.playerIndex][0] += (this.playerData[this.playerIndex][6] == 0 ? -5 : 5);
		                }
		                else if (((this.playerData[this.playerIndex][2] >= 0) && (this.playerData[this.playerIndex][2] < 4)) && (this.playerData[this.opponentIndex][2] >= 4) && (this.playerData[this.opponentIndex][2] < 9))
		                {
		                  if (this.playerData[this.opponentIndex][2] >= this.playerData[this.playerIndex][2])
		                  {
		                    applyHit(this.opponentIndex);
		                    setMove(this.playerIndex, this.playerData[this.opponentIndex][2] < 6 ? this.playerData[this.playerIndex][1] < this.groundY ? 11 : 10 : 11, 0, 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 0, 0);
		                    setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                  }
		                  else
		                  {
		                    applyHit(this.playerIndex);
		                    applyHit(this.opponentIndex);
		                    setMove(this.opponentIndex, this.playerData[this.opponentIndex][1] < this.groundY ? 11 : 10, 0, 1, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                    setMove(this.playerIndex, this.playerData[this.playerIndex][1] < this.groundY ? 11 : 10, 0, 1, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		                  }
		                }
		              }
		              else if (this.playerData[this.opponentIndex][13] < this.playerData[this.playerIndex][13])
		              {
		                // The opponent's attack started first; this mirrors the branch above with
		                // the sides swapped.
		                if ((this.playerData[this.opponentIndex][2] >= 4) && (this.playerData[this.opponentIndex][2] < 9))
		                {
		                  if (this.playerData[this.playerIndex][2] < 9)
		                  {
		                    if (this.playerData[this.opponentIndex][2] >= this.playerData[this.playerIndex][2])
		                    {
		                      applyHit(this.opponentIndex);
		                      setMove(this.playerIndex, this.playerData[this.opponentIndex][2] < 6 ? this.playerData[this.playerIndex][1] < this.groundY ? 11 : 10 : 11, 0, 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 0, 0);
		                      setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                    }
		                    else
		                    {
		                      applyHit(this.playerIndex);
		                      applyHit(this.opponentIndex);
		                      setMove(this.opponentIndex, this.playerData[this.opponentIndex][1] < this.groundY ? 11 : 10, 0, 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                      setMove(this.playerIndex, this.playerData[this.playerIndex][1] < this.groundY ? 11 : 10, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		                    }
		                  }
		                  else if (this.playerData[this.playerIndex][2] == 9)
		                  {
		                    setMove(this.opponentIndex, 0, 0, 0, 0, 2, 0);
		                    this.playerData[this.playerIndex][0] += (this.playerData[this.playerIndex][6] == 0 ? -5 : 5);
		                  }
		                  
		                }
		                else if (this.playerData[this.opponentIndex][2] == 9)
		                {
		                  setMove(this.playerIndex, 0, 0, 0, 0, 2, 0);
		                  this.playerData[this.opponentIndex][0] += (this.playerData[this.opponentIndex][6] == 0 ? -5 : 5);
		                }
		                else if (((this.playerData[this.opponentIndex][2] >= 0) && (this.playerData[this.opponentIndex][2] < 4)) && (this.playerData[this.playerIndex][2] >= 4) && (this.playerData[this.playerIndex][2] < 9))
		                {
		                  applyHit(this.playerIndex);
		                  setMove(this.opponentIndex, this.playerData[this.playerIndex][2] < 6 ? this.playerData[this.opponentIndex][1] < this.groundY ? 11 : 10 : 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		                  setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		                }
		              }
		              else if (this.playerData[this.opponentIndex][13] == this.playerData[this.playerIndex][13])
		              {
		                // Equal start times: an attack against a non-attack lands, two attacks
		                // trade hits, and two non-attacks push apart.
		                if ((this.playerData[this.playerIndex][2] >= 4) && (this.playerData[this.playerIndex][2] < 9))
		                {
		                  if (this.playerData[this.opponentIndex][2] < 4)
		                  {
		                    applyHit(this.playerIndex);
		                    setMove(this.opponentIndex, this.playerData[this.playerIndex][2] < 6 ? this.playerData[this.opponentIndex][1] < this.groundY ? 11 : 10 : 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		                    setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		                  }
		                  else if ((this.playerData[this.opponentIndex][2] >= 4) && (this.playerData[this.opponentIndex][2] < 9))
		                  {
		                    applyHit(this.playerIndex);
		                    applyHit(this.opponentIndex);
		                    setMove(this.opponentIndex, this.playerData[this.opponentIndex][1] < this.groundY ? 11 : 10, 0, 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                    setMove(this.playerIndex, this.playerData[this.playerIndex][1] < this.groundY ? 11 : 10, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		                  }
		                }
		                else if (this.playerData[this.playerIndex][2] < 4)
		                {
		                  if (this.playerData[this.opponentIndex][2] < 4)
		                  {
		                    // Neither attacking: each steps 5 pixels back from its facing.
		                    this.playerData[this.opponentIndex][0] += (this.playerData[this.opponentIndex][6] == 0 ? -5 : 5);
		                    this.playerData[this.playerIndex][0] += (this.playerData[this.playerIndex][6] == 0 ? -5 : 5);
		                  }
		                  else if ((this.playerData[this.opponentIndex][2] >= 4) && (this.playerData[this.opponentIndex][2] < 9))
		                  {
		                    applyHit(this.opponentIndex);
		                    setMove(this.playerIndex, this.playerData[this.opponentIndex][2] < 6 ? this.playerData[this.playerIndex][1] < this.groundY ? 11 : 10 : 11, 0, 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 0, 0);
		                    setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                  }
		                }
		              }
		            }
		            break;
		          // The opponent has an effect box: the player's body is tested against it first,
		          // then body against body.
		          case 1: 
		            if (rectOverlap((short) (this.scrollX + (this.playerData[this.playerIndex][6] == 0 ? this.playerData[this.playerIndex][0] : this.playerData[this.playerIndex][0] - this.playerData[this.playerIndex][4])), (short)(this.playerData[this.playerIndex][1] - this.playerData[this.playerIndex][5]), (short) this.playerData[this.playerIndex][4], (short) this.playerData[this.playerIndex][5], (short)this.playerData[this.opponentIndex][15], (short)this.playerData[this.opponentIndex][16], (short)this.playerData[this.opponentIndex][17], (short)this.playerData[this.opponentIndex][18]))
		            {
		              // Whatever the stamps, the effect hits a player in moves below 9 and is
		              // blocked by move 9 with a spark; only the frame number passed to the
		              // opponent's setMove differs.
		              if (this.playerData[this.playerIndex][13] <= this.playerData[this.opponentIndex][13])
		              {
		                if ((this.playerData[this.playerIndex][2] > 3) && (this.playerData[this.playerIndex][2] < 9))
		                {
		                  applyHit(this.opponentIndex);
		                  setMove(this.playerIndex, 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		                  setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 1, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                }
		                else if (this.playerData[this.playerIndex][2] == 9)
		                {
		                  setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 1, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 2, 0);
		                  this.playerData[this.playerIndex][0] += (this.playerData[this.playerIndex][6] == 0 ? -5 : 5);
		                }
		                else if ((this.playerData[this.playerIndex][2] >= 0) && (this.playerData[this.playerIndex][2] < 4))
		                {
		                  applyHit(this.opponentIndex);
		                  setMove(this.playerIndex, 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		                  setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 1, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                }
		              }
		              else if (this.playerData[this.playerIndex][13] > this.playerData[this.opponentIndex][13])
		              {
		                if (this.playerData[this.playerIndex][2] < 9)
		                {
		                  applyHit(this.opponentIndex);
		                  setMove(this.playerIndex, 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		                  setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 1, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		                }
		                else if (this.playerData[this.playerIndex][2] == 9)
		                {
		                  setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 2, 0);
		                  this.playerData[this.playerIndex][0] += (this.playerData[this.playerIndex][6] == 0 ? -5 : 5);
		                }
		              }
		            }
		            else if (rectOverlap((short)(this.scrollX + (this.playerData[this.playerIndex][6] == 0 ? this.playerData[this.playerIndex][0] : this.playerData[this.playerIndex][0] - this.playerData[this.playerIndex][4])), (short)(this.playerData[this.playerIndex][1] - this.playerData[this.playerIndex][5]), (short)this.playerData[this.playerIndex][4], (short)this.playerData[this.playerIndex][5], (short)(this.scrollX + (this.playerData[this.opponentIndex][6] == 0 ? this.playerData[this.opponentIndex][0] : this.playerData[this.opponentIndex][0] - this.playerData[this.opponentIndex][4])), (short)(this.playerData[this.opponentIndex][1] - this.playerData[this.opponentIndex][5]), (short)this.playerData[this.opponentIndex][4], (short)this.playerData[this.opponentIndex][5]))
		            {
		              // Body against body when the effect missed: a player attack lands on the
		              // opponent, otherwise both step apart.
		              if ((this.playerData[this.playerIndex][2] > 3) && (this.playerData[this.playerIndex][2] < 9))
		              {
		                applyHit(this.playerIndex);
		                setMove(this.opponentIndex, 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		                setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 1, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		              }
		              else if ((this.playerData[this.playerIndex][2] != 9) && (this.playerData[this.playerIndex][2] >= 0) && (this.playerData[this.playerIndex][2] < 4))
		              {
		                this.playerData[this.opponentIndex][0] += (this.playerData[this.opponentIndex][6] == 0 ? -5 : 5);
		                this.playerData[this.playerIndex][0] += (this.playerData[this.playerIndex][6] == 0 ? -5 : 5);
		              }
		            }
		            break;
		        } 
		        break;
		      // The player has an effect box: the mirror image of the opponent case above.
		      case 1: 
		        switch (this.playerData[this.opponentIndex][14])
		        {
		          case 0: 
		            if (rectOverlap((short)this.playerData[this.playerIndex][15], (short)this.playerData[this.playerIndex][16], (short)this.playerData[this.playerIndex][17], (short)this.playerData[this.playerIndex][18], (short)(this.scrollX + (this.playerData[this.opponentIndex][6] == 0 ? this.playerData[this.opponentIndex][0] : this.playerData[this.opponentIndex][0] - this.playerData[this.opponentIndex][4])), (short)(this.playerData[this.opponentIndex][1] - this.playerData[this.opponentIndex][5]), (short)this.playerData[this.opponentIndex][4], (short)this.playerData[this.opponentIndex][5]))
		            {
		              if (this.playerData[this.opponentIndex][13] <= this.playerData[this.playerIndex][13])
		              {
		                if (this.playerData[this.opponentIndex][2] < 9)
		                {
		                  applyHit(this.playerIndex);
		                  setMove(this.opponentIndex, 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		                  setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 1, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		                }
		                else if (this.playerData[this.opponentIndex][2] == 9)
		                {
		                  setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 1, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 2, 0);
		                  this.playerData[this.opponentIndex][0] += (this.playerData[this.opponentIndex][6] == 0 ? -5 : 5);
		                }
		              }
		              else if (this.playerData[this.playerIndex][13] < this.playerData[this.opponentIndex][13])
		              {
		                if (this.playerData[this.opponentIndex][2] < 9)
		                {
		                  applyHit(this.playerIndex);
		                  setMove(this.opponentIndex, 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		                  setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 1, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		                }
		                else if (this.playerData[this.opponentIndex][2] == 9)
		                {
		                  setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 1, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 2, 0);
		                  this.playerData[this.opponentIndex][0] += (this.playerData[this.opponentIndex][6] == 0 ? -5 : 5);
		                }
		              }
		            }
		            else if (rectOverlap((short)(this.scrollX + (this.playerData[this.playerIndex][6] == 0 ? this.playerData[this.playerIndex][0] : this.playerData[this.playerIndex][0] - this.playerData[this.playerIndex][4])), (short)(this.playerData[this.playerIndex][1] - this.playerData[this.playerIndex][5]), (short)this.playerData[this.playerIndex][4], (short)this.playerData[this.playerIndex][5], (short)(this.scrollX + (this.playerData[this.opponentIndex][6] == 0 ? this.playerData[this.opponentIndex][0] : this.playerData[this.opponentIndex][0] - this.playerData[this.opponentIndex][4])), (short)(this.playerData[this.opponentIndex][1] - this.playerData[this.opponentIndex][5]), (short)this.playerData[this.opponentIndex][4], (short)this.playerData[this.opponentIndex][5]))
		            {
		              if ((this.playerData[this.opponentIndex][2] > 3) && (this.playerData[this.opponentIndex][2] < 9))
		              {
		                applyHit(this.opponentIndex);
		                setMove(this.playerIndex, 11, 0, 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 0, 0);
		                setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 1, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		              }
		              else if ((this.playerData[this.opponentIndex][2] != 9) && (this.playerData[this.opponentIndex][2] >= 0) && (this.playerData[this.opponentIndex][2] < 4))
		              {
		                this.playerData[this.playerIndex][0] += (this.playerData[this.playerIndex][6] == 0 ? -5 : 5);
		              }
		            }
		            break;
		          case 1: 
		            if (rectOverlap((short)this.playerData[this.playerIndex][15], (short)this.playerData[this.playerIndex][16], (short)this.playerData[this.playerIndex][17], (short)this.playerData[this.playerIndex][18], (short)this.playerData[this.opponentIndex][15], (short)this.playerData[this.opponentIndex][16], (short)this.playerData[this.opponentIndex][17], (short)this.playerData[this.opponentIndex][18]))
		            {
		              // Two effect boxes that meet cancel: both keep their moves with sparks and
		              // step 5 pixels back.
		              setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 1, 0, 1, 0);
		              setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 1, 0, 1, 0);
		              this.playerData[this.opponentIndex][0] += (this.playerData[this.opponentIndex][6] == 0 ? -5 : 5);
		              this.playerData[this.playerIndex][0] += (this.playerData[this.playerIndex][6] == 0 ? -5 : 5);
		            }
		            else if (rectOverlap((short) this.playerData[this.playerIndex][15], (short)this.playerData[this.playerIndex][16], (short)this.playerData[this.playerIndex][17], (short)this.playerData[this.playerIndex][18], (short)(this.scrollX + (this.playerData[this.opponentIndex][6] == 0 ? this.playerData[this.opponentIndex][0] : this.playerData[this.opponentIndex][0] - this.playerData[this.opponentIndex][4])), (short)(this.playerData[this.opponentIndex][1] - this.playerData[this.opponentIndex][5]), (short)this.playerData[this.opponentIndex][4], (short)this.playerData[this.opponentIndex][5]))
		            {
		              // Otherwise each effect box is tested against the other's body, then body
		              // against body.
		              applyHit(this.playerIndex);
		              setMove(this.opponentIndex, 11, 0, 0, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 0, 0);
		              setMove(this.playerIndex, this.playerData[this.playerIndex][2], this.playerData[this.playerIndex][3], 1, this.playerData[this.playerIndex][7] == 1 ? 1 : 0, 1, 0);
		            }
		            else if (rectOverlap((short)(this.scrollX + (this.playerData[this.playerIndex][6] == 0 ? this.playerData[this.playerIndex][0] : this.playerData[this.playerIndex][0] - this.playerData[this.playerIndex][4])), (short)(this.playerData[this.playerIndex][1] - this.playerData[this.playerIndex][5]), (short)this.playerData[this.playerIndex][4], (short)this.playerData[this.playerIndex][5], (short)this.playerData[this.opponentIndex][15], (short)this.playerData[this.opponentIndex][16], (short)this.playerData[this.opponentIndex][17], (short)this.playerData[this.opponentIndex][18]))
		            {
		              applyHit(this.opponentIndex);
		              setMove(this.playerIndex, 11, 0, 0, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 0, 0);
		              setMove(this.opponentIndex, this.playerData[this.opponentIndex][2], this.playerData[this.opponentIndex][3], 1, this.playerData[this.opponentIndex][7] == 1 ? 1 : 0, 1, 0);
		            }
		            else if (rectOverlap((short)(this.scrollX + (this.playerData[this.playerIndex][6] == 0 ? this.playerData[this.playerIndex][0] : this.playerData[this.playerIndex][0] - this.playerData[this.playerIndex][4])), (short)(this.playerData[this.playerIndex][1] - this.playerData[this.playerIndex][5]), (short)this.playerData[this.playerIndex][4], (short)this.playerData[this.playerIndex][5], (short)(this.scrollX + (this.playerData[this.opponentIndex][6] == 0 ? this.playerData[this.opponentIndex][0] : this.playerData[this.opponentIndex][0] - this.playerData[this.opponentIndex][4])), (short)(this.playerData[this.opponentIndex][1] - this.playerData[this.opponentIndex][5]), (short)this.playerData[this.opponentIndex][4], (short)this.playerData[this.opponentIndex][5]))
		            {
		              this.playerData[this.opponentIndex][0] += (this.playerData[this.opponentIndex][6] == 0 ? -5 : 5);
		              this.playerData[this.playerIndex][0] += (this.playerData[this.playerIndex][6] == 0 ? -5 : 5);
		            }
		            break;
		        }
		      	break;
		    }
	
	}
	
	/**
	 * Puts a fighter into a move at a given frame and sets its box type, hit gate (slot 19),
	 * marker type and effect flag, then pushes both fighters 3 pixels back from their facing.
	 */
	protected void setMove(short index, int move, int frame, int rectType, int isFollowUpStrike, int markerType, int visibility)
	{
		this.playerData[index][2] = (short)move;
		this.playerData[index][3] = (short)frame;
		this.playerData[index][14] = (short)rectType;
		this.playerData[index][19] = (short)isFollowUpStrike;
		this.playerData[index][20] = (short)markerType;
		this.playerData[index][22] = (short)visibility;
		// resolveCollision calls this once per fighter, so each fighter moves back 6 pixels per
		// contact.
		this.playerData[index][0] += this.playerData[index][6] == 0 ? -3 : 3;
		this.playerData[this.otherIndex(index)][0] += this.playerData[this.otherIndex(index)][6] == 0 ? -3 : 3;
	}

	/**
	 * Edges are inclusive, so boxes that only touch count: (0, 0, 10, 10) and (10, 0, 5, 5)
	 * overlap.
	 */
	protected boolean rectOverlap(short x1, short y1, short w1, short h1, short x2, short y2, short w2, short h2)
	{
		return x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2;
	}

	protected void startThread() // starts the main loop
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Returns everything to its start values and goes to the intro, which leads to the menu; input
	 * is off during the reset. Arrays are dropped and reallocated so their images can be
	 * reclaimed, and stageOpponents is filled with -1.
	 */
	protected void resetGame()
	{
		// Shows the loading screen first through a synchronous repaint.
		this.inputEnabled = false;
		state=stateLoading;
		drawLoading();
		repaint();
		serviceRepaints();

		this.quitFlag = false;
		this.frameDelay = 80;
		this.stage = 0;
		this.round = 0;

		short i;
		for(i = 0; i < this.sceneryLayers.length; ++i)
		{
			this.sceneryLayers[i] = null;
		}

		// Reallocated with 100 slots; newGame replaces it with the loaded layers before any fight
		// is drawn.
		this.sceneryLayers = new Image[100];
		this.scrollX = -88;
		this.stageWidth = 704;
		this.menuIndex = 0;
		this.menuDir = 1;
		this.hintShown = false;
		// each tutorial starts at the first hint
		this.comboStep = 0;
		// The intro reloads the picture that the menu draws.
		this.state = stateIntro;
		this.controlMode = 1;
		this.battlePhase = 0;
		this.lastKey = 0;
		this.keyPending = false;
		this.matchFound = false;
		this.frameStart = 0L;

		for(i = 0; i < this.spriteFrames.length; ++i)
		{
			this.spriteFrames[i] = null;
		}

		this.spriteFrames = new Image[this.playerCount][100];

		for(i = 0; i < this.playerData.length; ++i)
		{
			this.playerData[i] = null;
		}

		this.playerData = new int[this.playerCount][26];
		this.playerIndex = 0;
		this.opponentIndex = 5;

		for(i = 0; i < this.moveFrames.length; ++i)
		{
			this.moveFrames[i] = null;
		}

		this.moveFrames = new byte[this.playerCount][][];

		for(i = 0; i < this.moveOffsets.length; ++i)
		{
			this.moveOffsets[i] = null;
		}

		this.moveOffsets = new byte[this.playerCount][][][];
		this.frameCounter = 0;
		this.roundTimeLeft = 0;
		this.helpIndex = 0;

		for(i = 0; i < this.stageOpponents.length; ++i)
		{
			this.stageOpponents[i] = -1;
		}

		this.roundStartTime = 0L;
		this.pauseStartTime = 0L;
		this.mode = 0;
		this.background = null;

		for(i = 0; i < this.digitImages.length; ++i)
		{
			this.digitImages[i] = null;
		}

		this.inputEnabled = true;
	}

	/**
	 * Loads one fight: releases the previous images and tables, loads the two fighters' sprites,
	 * the opponent's scenery and the digits, builds the move tables, clears all fighter state and
	 * starts round 1 through nextRound. Input is off meanwhile.
	 */
	protected void newGame()
	{
		this.inputEnabled = false;

		short i;
		for(i = 0; i < this.sceneryLayers.length; ++i)
		{
			this.sceneryLayers[i] = null;
		}

		for(i = 0; i < this.spriteFrames.length; ++i)
		{
			this.spriteFrames[i] = null;
		}

		for(i = 0; i < this.playerData.length; ++i)
		{
			this.playerData[i] = null;
		}

		for(i = 0; i < this.moveFrames.length; ++i)
		{
			this.moveFrames[i] = null;
		}

		for(i = 0; i < this.moveOffsets.length; ++i)
		{
			this.moveOffsets[i] = null;
		}

		this.background = null;

		for(i = 0; i < this.digitImages.length; ++i)
		{
			this.digitImages[i] = null;
		}

		this.spriteFrames = new Image[this.playerCount][21];
		// Only two fighter rows are loaded; the other four stay null.
		this.spriteFrames[this.opponentIndex] = loadImages(this.opponentIndex);
		this.spriteFrames[this.playerIndex] = loadImages(this.playerIndex);

		// The scenery resource is 6 plus the opponent's number, matching drawBattle's tables for
		// that scene.
		this.sceneryLayers = loadImages(6 + this.opponentIndex);

		this.digitImages = loadImages(14);
		this.moveFrames = new byte[this.playerCount][][];
		this.moveOffsets = new byte[this.playerCount][][][];
		// loadMoveTables fills only the rows of the two fighters, so both tables are freshly
		// allocated first.
		this.loadMoveTables();
		this.playerData = new int[this.playerCount][26];

		for(i = 0; i < this.playerCount; ++i)
		{
			for(short j = 0; j < this.playerData[i].length; ++j)
			{
				this.playerData[i][j] = 0;
			}
		}

		// The combo history starts empty for each fight.
		this.keyHistory = new Vector(5);
		this.keyTimes = new Vector(5);
		this.round = 0;
		this.frameCounter = 0;
		this.keyPending = false;
		// With all fighter state zero, nextRound starts round 1 without counting any wins.
		this.nextRound();
		this.inputEnabled = true;
	}

	/**
	 * Starts the next round: resets the clock, phase and counters and places both fighters with
	 * full health. If the player has two wins it moves to the next stage or, after stage 5, the
	 * ending; if the opponent has two, the run restarts from the intro.
	 */
	protected void nextRound()
	{
		this.frameCounter = 0;
		this.battlePhase = 0;
		this.roundTimeLeft = 0;
		++this.round;
		// The camera is centered at -264; the player stands at x 276 (left edge, facing right) and
		// the opponent at 428 (right edge, flipped), so each is 12 pixels in from its screen edge.
		this.scrollX = (short)(-(this.stageWidth - this.screenWidth) / 2);
		this.playerData[this.playerIndex][0] = (short)((this.stageWidth - this.screenWidth) / 2 + 12);
		this.playerData[this.playerIndex][1] = this.groundY;
		this.playerData[this.playerIndex][2] = 0;
		this.playerData[this.playerIndex][3] = 0;
		this.playerData[this.playerIndex][6] = 0;
		this.playerData[this.playerIndex][11] = this.maxHealth;
		this.playerData[this.playerIndex][24] = 0;
		this.playerData[this.opponentIndex][0] = (short)((this.stageWidth + this.screenWidth) / 2 - 12);
		this.playerData[this.opponentIndex][1] = this.groundY;
		this.playerData[this.opponentIndex][2] = 0;
		this.playerData[this.opponentIndex][3] = 0;
		this.playerData[this.opponentIndex][6] = this.flipFlag;
		this.playerData[this.opponentIndex][11] = this.maxHealth;
		this.playerData[this.opponentIndex][24] = 0;
		// Win counts are not reset here, so they carry over between rounds; newGame clears them
		// when it rebuilds playerData for the next stage.
		if(this.playerData[this.playerIndex][25] >= 2)
		{
			++this.stage;
			if(this.stage >= 5)  
			{
				this.roundTimeLeft = 0;
				this.state = stateEnding;
			}
			else
			{
				this.pickOpponent();
				this.state = stateStageName;
				// A wipe plays before the stage name, whose first frame loads the new fight.
				switching=true;
			}
		}
		else if(this.playerData[this.opponentIndex][25] >= 2)
		{
			switching=true;
			this.resetGame();
		}
	}

	/**
	 * Builds the per-fighter animation tables and keeps the rows of the player and the opponent.
	 * Moves: 0 idle, 1 and 2 walks, 3 jump, 4..8 attacks, 9 defense, 10 and 11 hit reactions, 12
	 * knockdown. A jump's dy values add up to 0, rising 80 pixels by frame 4.
	 */
	protected void loadMoveTables()
	{
		// sprite frame indices per fighter and move
		byte[][][] frames = {{{1}, {1, 2}, {1, 2}, {0, 3, 3, 3, 3, 3, 3, 3, 3}, {7, 7, 7}, {8, 8, 8}, {4, 4, 4, 4, 4, 4},
				{5, 11, 11, 10, 10}, {5, 5, 9, 9, 9, 9}, {12, 12, 12}, {6, 6, 6},
				{16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16},
				{16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16}},
				{{1}, {1, 2}, {1, 2}, {0, 9, 9, 9, 9, 9, 9, 9, 9}, {11, 11, 11}, {4, 4, 4}, {7, 3, 3, 3, 3, 3},
				{13, 13, 13, 13, 13, 13}, {10, 10, 10, 8, 8, 8, 8, 8}, {6, 6, 6}, {5, 5, 5},
				{12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12},
				{12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12}},
				{{1}, {1, 2}, {1, 2}, {0, 11, 11, 11, 11, 11, 11, 11, 11}, {4, 4, 4}, {8, 8, 8}, {7, 7, 7, 3, 3, 3},
				{5, 5, 5, 5, 5, 5}, {9, 9, 10, 10, 9, 9, 10}, {7, 7, 7}, {6, 6, 6},
				{12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12},
				{12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12}},
				{{1}, {1, 2}, {1, 2}, {0, 8, 8, 8, 8, 8, 8, 8, 8}, {13, 13, 13}, {5, 5, 5}, {9, 9, 9, 9, 9, 9},
				{6, 6, 6, 6, 6, 6, 6, 6}, {4, 4, 4, 4, 4, 4, 4}, {7, 7, 7}, {14, 14, 14},
				{14, 14, 14, 14, 15, 15, 15, 15, 15, 15, 15, 15, 15},
				{14, 14, 14, 14, 15, 15, 15, 15, 15, 15, 15, 15, 15}},
				{{1}, {0, 2}, {0, 2}, {0, 5, 5, 5, 5, 5, 5, 5, 5}, {6, 6, 6}, {4, 4, 4}, {0, 0, 7, 7, 7, 7},
				{8, 9, 9, 8, 9, 9, 0}, {0, 7, 7, 7, 0, 7, 7, 7}, {9, 9, 9}, {3, 3, 3},
				{11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11},
				{11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11}},
				{{0}, {2, 1}, {2, 1}, {0, 6, 6, 6, 6, 6, 6, 6, 6}, {8, 8, 8}, {4, 4, 4}, {0, 9, 9, 9, 9, 9},
				{12, 12, 12, 11, 11, 4, 4, 4}, {10, 10, 10, 10, 10, 10, 10}, {2, 2, 2}, {3, 3, 3},
				{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5}, {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5}}};
		// per frame movement {dx, dy} per fighter and move
		byte[][][][] offsets = {{{{0, 0}}, {{-5, 0}, {-6, 0}}, {{5, 0}, {6, 0}},
				{{0, 0}, {0, -36}, {0, -24}, {0, -12}, {0, -8}, {0, 0}, {0, 20}, {0, 24}, {0, 36}},
				{{6, 0}, {0, 0}, {-6, 0}}, {{6, 0}, {0, 0}, {-6, 0}}, {{6, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {-6, 0}},
				{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{12, 0}, {24, 0}, {36, 0}, {36, 0}, {32, 0}, {16, 0}},
				{{-6, 0}, {3, 0}, {-3, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
				{{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
				{0, 0}, {0, 0}},
				{{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
				{0, 0}, {0, 0}}},
				{{{0, 0}}, {{-5, 0}, {-6, 0}}, {{5, 0}, {6, 0}},
				{{0, 0}, {0, -36}, {0, -24}, {0, -12}, {0, -8}, {0, 0}, {0, 20}, {0, 24}, {0, 36}},
				{{6, 0}, {0, 0}, {-6, 0}}, {{8, 0}, {0, 0}, {-8, 0}}, {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
				{{9, -24}, {24, 0}, {18, 0}, {18, 0}, {12, 0}, {0, 24}},
				{{0, -32}, {0, -24}, {0, -12}, {0, 0}, {0, 9}, {0, 9}, {0, 18}, {0, 16}}, {{-6, 0}, {3, 0}, {-3, 0}},
				{{-6, 0}, {3, 0}, {-3, 0}},
				{{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
				{0, 0}, {0, 0}},
				{{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
				{0, 0}, {0, 0}}},
				{{{0, 0}}, {{-5, 0}, {-6, 0}}, {{5, 0}, {6, 0}},
				{{0, 0}, {0, -36}, {0, -24}, {0, -12}, {0, -8}, {0, 0}, {0, 20}, {0, 24}, {0, 36}},
				{{2, 0}, {-2, 0}, {0, 0}}, {{2, 0}, {-2, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
				{{12, 0}, {24, 0}, {36, 0}, {36, 0}, {12, 0}, {0, 0}},
				{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
				{{-6, 0}, {3, 0}, {-3, 0}},
				{{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
				{0, 0}, {0, 0}},
				{{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
				{0, 0}, {0, 0}}},
				{{{0, 0}}, {{-5, 0}, {-6, 0}}, {{5, 0}, {6, 0}},
				{{0, 0}, {0, -36}, {0, -24}, {0, -12}, {0, -8}, {0, 0}, {0, 20}, {0, 24}, {0, 36}},
				{{2, 0}, {-2, 0}, {0, 0}}, {{2, 0}, {-2, 0}, {0, 0}},
				{{0, 0}, {8, 0}, {16, 0}, {24, 0}, {16, 0}, {0, 0}},
				{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
				{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
				{{-6, 0}, {3, 0}, {-3, 0}},
				{{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
				{0, 0}, {0, 0}},
				{{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
				{0, 0}, {0, 0}}},
				{{{0, 0}}, {{-5, 0}, {-6, 0}}, {{5, 0}, {6, 0}},
				{{0, 0}, {0, -36}, {0, -24}, {0, -12}, {0, -8}, {0, 0}, {0, 20}, {0, 24}, {0, 36}},
				{{6, 0}, {0, 0}, {-6, 0}}, {{6, 0}, {0, 0}, {-6, 0}}, {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
				{{0, 0}, {18, 0}, {0, 0}, {-18, 0}, {18, 0}, {0, 0}, {-18, 0}},
				{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
				{{-6, 0}, {3, 0}, {-3, 0}},
				{{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
				{0, 0}, {0, 0}},
				{{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
				{0, 0}, {0, 0}}},
				{{{0, 0}}, {{-5, 0}, {-6, 0}}, {{5, 0}, {6, 0}},
				{{0, 0}, {0, -36}, {0, -24}, {0, -12}, {0, -8}, {0, 0}, {0, 20}, {0, 24}, {0, 36}},
				{{6, 0}, {-6, 0}, {0, 0}}, {{2, -36}, {0, 0}, {-2, 36}},
				{{2, 0}, {0, 0}, {-4, 0}, {-2, 0}, {0, 0}, {0, 0}},
				{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, -36}, {0, 0}, {0, 36}},
				{{0, 0}, {-6, 0}, {-12, 0}, {-24, 0}, {-12, 0}, {0, 0}, {0, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
				{{-6, 0}, {3, 0}, {-3, 0}},
				{{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
				{0, 0}, {0, 0}},
				{{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
				{0, 0}, {0, 0}}}};
		// The tables are built anew on each call, so the change updatePlayer makes to the idle dx
		// lasts only for this fight.
		this.moveFrames[this.playerIndex] = frames[this.playerIndex];
		this.moveFrames[this.opponentIndex] = frames[this.opponentIndex];
		this.moveOffsets[this.playerIndex] = offsets[this.playerIndex];
		this.moveOffsets[this.opponentIndex] = offsets[this.opponentIndex];
	}

	/**
	 * Matches the key history against the player's sequences, from sequence 9 down to 1, always
	 * starting at the oldest stored key. A match starts the move if the player is idle and empties
	 * the history either way. With 0, 0, 5, sequence 9 fails on its third key and 8 matches; with
	 * 0, 5 the three-key sequences are skipped and 6 matches.
	 */
	protected void checkCombo()
	{
		// No input is taken while the opponent performs a super combo.
		if(this.playerData[this.opponentIndex][7] == 1)
		{
			return;
		}

		// key sequences per fighter; the position in the list is the move number
		short[][][] sequences = new short[][][]{ { { key4 }, { key6 }, { key2 }, { key5 }, { key8 }, { key0, key5 }, { key0, key8 }, { key0, key0, key5 }, { key0, key0, key8 } }, { { key4 }, { key6 }, { key2 }, { key5 }, { key8 }, { key0, key5 }, { key0, key8 }, { key0, key0, key5 }, { key0, key0, key8 } }, { { key4 }, { key6 }, { key2 }, { key5 }, { key8 }, { key0, key5 }, { key0, key8 }, { key0, key0, key5 }, { key0, key0, key8 } }, { { key4 }, { key6 }, { key2 }, { key5 }, { key8 }, { key0, key5 }, { key0, key8 }, { key0, key0, key5 }, { key0, key0, key8 } }, { { key4 }, { key6 }, { key2 }, { key5 }, { key8 }, { key0, key5 }, { key0, key8 }, { key0, key0, key5 }, { key0, key0, key8 } }, { { key4 }, { key6 }, { key2 }, { key5 }, { key8 }, { key0, key5 }, { key0, key8 }, { key0, key0, key5 }, { key0, key0, key8 } } };

		for(short move = (short)sequences[this.playerIndex].length; move >= 1; --move)
		{
			for(short start = 0; start <= this.keyHistory.size() - sequences[this.playerIndex][move - 1].length; ++start)
			{
				for(short key = 0; key < sequences[this.playerIndex][move - 1].length; ++key)
				{
					if(sequences[this.playerIndex][move - 1][key] != this.parseInt((String)this.keyHistory.elementAt(start + key)))
					{
						this.matchFound = false;
						break;
					}

					this.matchFound = true;
				}

				// A mismatch at the first start position ends the search for this sequence, so
				// only a match beginning with the oldest key counts.
				if(!this.matchFound)
				{
					break;
				}

				if(this.playerData[this.playerIndex][2] == 0)
				{
					// Sequence 9 starts the super combo only with a full gauge, emptying it and
					// saving x in slot 9; otherwise it becomes move 7.
					if(move == sequences[this.playerIndex].length)
					{
						if (this.playerData[this.playerIndex][12]==this.maxSpecial)
						{
							this.playerData[this.playerIndex][7] = 1;
							this.playerData[this.playerIndex][8] = 0;
							this.playerData[this.playerIndex][9] = this.playerData[this.playerIndex][0];
							this.playerData[this.playerIndex][19] = 1;
							this.playerData[this.playerIndex][12] = 0;
						}
						else
						{
							this.playerData[this.playerIndex][2] = 7;
						}
					}
					else
					{
						// Sequence 8 needs a third of the gauge (10) for move 8, otherwise it
						// gives move 6.
						if(move == 8)
						{
							if (this.playerData[this.playerIndex][12]>=this.maxSpecial/3)
							{
								this.playerData[this.playerIndex][2] = 8;
								this.playerData[this.playerIndex][12] -= this.maxSpecial/3;
							}
							else
							{
								this.playerData[this.playerIndex][2] = 6;
							}
						}
						else if(move == 1)
						{
							// Key 4 walks toward smaller x (move 1), but facing right while the
							// opponent is in a move above 2 it becomes defense, move 9; key 6
							// mirrors this for a flipped player.
							this.playerData[this.playerIndex][2] = this.playerData[this.playerIndex][6] == 0 ? (this.playerData[this.opponentIndex][2] > 2 ? 9 : 1) : 1;
						}
						else if(move == 2)
						{
							this.playerData[this.playerIndex][2] = this.playerData[this.playerIndex][6] == this.flipFlag ? (this.playerData[this.opponentIndex][2] > 2 ? 9 : 2) : 2;
						}
						else if(this.playerData[this.opponentIndex][7] != 1)
						{
							this.playerData[this.playerIndex][2] = move;
						}

						// Attacks stamp their start time for resolveCollision; walks, the jump and
						// a defense reached through keys 4 or 6 get 500000.
						if(move > 3 && move < 10)
						{
							this.playerData[this.playerIndex][13] = (int)(this.now() - this.roundStartTime);
						}
						else
						{
							this.playerData[this.playerIndex][13] = 500000;
						}

						if (!this.soundOff && move>3 && move<9)
						{
							this.sound.playAttackSound();
						}
					}

					this.playerData[this.playerIndex][3] = 0;
					this.playerData[this.playerIndex][22] = 1;
					this.playerData[this.playerIndex][19] = 0;
					// The tutorial hint moves on only when the keys matched are those of sequence
					// comboStep + 1, so the hints go through the moves in order; the super combo
					// (sequence 9) starts no move number of its own.
					if (this.comboStep==move-1)
					{
						this.comboStep++;
					}
				}
				
				// The history is cleared on any match, even when the player was busy and no move
				// started.
				this.keyHistory.removeAllElements();
				this.keyTimes.removeAllElements();
			}
		}

		// drop keys older than one second
		if(!this.matchFound)
		{
			for(short i = 0; i < this.keyTimes.size(); ++i)
			{
				// With the one-second limit, a key pressed 1200 ms ago is dropped and one pressed
				// 900 ms ago kept.
				if(this.now() - this.parseLong((String)this.keyTimes.elementAt(i)) > this.secondMillis)
				{
					this.keyHistory.removeElementAt(i);
					this.keyTimes.removeElementAt(i);
					// the next key has moved down to i
					--i;
				}
			}
		}

	}

	/**
	 * Returns the opponent for the player's index and the player for any other index.
	 */
	protected short otherIndex(short index)
	{
		return index == this.playerIndex ? this.opponentIndex : this.playerIndex;
	}
	
	/**
	 * Wall-clock milliseconds, used for the round clock, pause shifts, attack stamps and key ages.
	 */
	protected long now()
	{
		return System.currentTimeMillis();
	}

	protected int abs(int value)
	{
		return value < 0 ? -value : value;
	}

	/**
	 * Same result as Java's %: the sign follows value, so mod(7, 4) is 3 and mod(-7, 4) is -3;
	 * divisor 0 throws ArithmeticException.
	 */
	protected int mod(int value, int divisor)
	{
		return value - value / divisor * divisor;
	}

	/**
	 * The combo history stores keys and times as strings; this helper and the three after it
	 * convert both ways.
	 */
	protected String intToString(int value)
	{
		return Integer.toString(value);
	}

	protected String longToString(long value)
	{
		return Long.toString(value);
	}

	protected int parseInt(String value)
	{
		return Integer.parseInt(value);
	}

	protected long parseLong(String value)
	{
		return Long.parseLong(value);
	}

	/**
	 * Clears the sign bit of a random int before the remainder, so the result lies in 0..bound - 1
	 * for a positive bound: -7 becomes 2147483641, and with bound 4 that gives 1.
	 */
	protected int randomInt(int bound)
	{
		return (this.random.nextInt() & 0x7FFFFFFF) % bound;
	}
	
	/**
	 * Loads a plain image resource; a failure is printed and null returned.
	 */
	protected Image loadImage(String resName)
	{
	   try
	   {
	      return Image.createImage(resName);
	   }
	   catch(Exception e)
	   {
	      System.out.println("The error code is 11.\n " + e.toString());
	      return null;
	   }
	}
	
	// loads a resource holding several images, each byte shifted by 5
	protected Image[] loadImages(int resIndex)
	{
		// Total bytes read from each resource n, found at /n.png; the image slices listed below
		// must lie within this length.
		int[] resLength = new int[]{9189, 9648, 10509, 10963, 8265, 8827, 4582,
				14153, 7648, 4126, 2627, 3895, 5528, 521, 2702, 8644, 12209, 18495};

		// byte length of each image in the resource
		int[][] imageLengths = new int[][] {
				{ 617, 609, 572, 541, 587, 556, 563, 653, 707, 677, 670, 538, 542, 294, 338, 292, 433 },
				{ 577, 611, 597, 604, 619, 630, 584, 649, 621, 547, 610, 629, 519, 552, 263, 273, 233, 530 },
				{ 641, 720, 643, 635, 697, 691, 674, 691, 712, 606, 622, 630, 611, 231, 319, 305, 225, 200, 312, 344 },
				{ 618, 614, 604, 558, 685, 623, 592, 623, 535, 588, 1426, 1426, 251, 638, 548, 438, 196 },
				{ 595, 634, 625, 607, 737, 592, 605, 599, 625, 636, 226, 516, 811, 180, 277 },
				{ 555, 496, 527, 585, 559, 425, 481, 246, 498, 597, 664, 664, 616, 232, 272, 232, 236, 269, 278, 200, 195 },
				{ 1612, 342, 498, 597, 430, 400, 437, 266 },
				{ 2073, 2429, 218, 1902, 1925 },
				{ 7648 },
				{ 1038, 343, 336, 528, 203, 1678 },
				{ 939, 939, 200, 158, 391 },
				{ 955, 2742, 198 },
				{ 1164, 711, 888, 724, 713, 1328 },
				{ 521 },
				{ 208, 204, 211, 209, 208, 209, 208, 207, 202, 206 },
				{ 8644 },
				{ 1600, 2569, 2301, 2102, 1528, 1829 },
				{ 4179, 1655, 184, 183, 209, 900, 244, 212, 279, 226, 220, 220, 1120, 1812 }
		};

		// Images lie back to back in the buffer: in resource 14 image 0 is bytes 0..207 and image
		// 1 starts at 208.
		int count = imageLengths[resIndex].length;
		Image[] images = new Image[count];
		int offset = 0;
		byte[] buffer = new byte[resLength[resIndex]];
		InputStream stream = null;

		try
		{
			stream = this.getClass().getResourceAsStream("/" + resIndex + ".png");

			// Reads one byte at a time and subtracts 5 from each before any decoding.
			for(int i = 0; i < resLength[resIndex]; ++i)
			{
				buffer[i] = (byte)(stream.read() - 5);
			}

			// Each image is decoded from its own slice of the shared buffer, and the offset moves
			// past it.
			for(int i = 0; i < count; ++i)
			{
				images[i] = Image.createImage(buffer, offset, imageLengths[resIndex][i]);
				offset += imageLengths[resIndex][i];
			}

			stream.close(); 
			buffer = null;
			stream = null;  
			System.gc();
			Thread.yield();
			
			return images;
		}
		catch(Exception e)
		{
			// On failure the array is still returned, holding whatever images were decoded before
			// the failure and nulls after them.
			System.out.println("createImage1:" + resIndex + ".png");
			e.printStackTrace();
		}
		return images;

	}
	 
	// loads the first image of a resource, each byte shifted by 5
	protected Image loadSingleImage(int resIndex)
	{
		Image img=null;
		// For resource 15 these tables differ from those in loadImages: 11882 bytes are read and
		// the first 11772 decoded.
		int[] resLength = new int[]{9189, 9648, 10509, 10963, 8265, 8827, 4582,
				14153, 7648, 4126, 2627, 3895, 5528, 521, 2702, 11882, 12209, 18495};
		
		// Same tables as in loadImages except for resource 15, which is read here with its own
		// lengths.
		int[][] imageLengths = new int[][]{
				{ 617, 609, 572, 541, 587, 556, 563, 653, 707, 677, 670, 538, 542, 294, 338, 292, 433 },
				{ 577, 611, 597, 604, 619, 630, 584, 649, 621, 547, 610, 629, 519, 552, 263, 273, 233, 530 },
				{ 641, 720, 643, 635, 697, 691, 674, 691, 712, 606, 622, 630, 611, 231, 319, 305, 225, 200, 312, 344 },
				{ 618, 614, 604, 558, 685, 623, 592, 623, 535, 588, 1426, 1426, 251, 638, 548, 438, 196 },
				{ 595, 634, 625, 607, 737, 592, 605, 599, 625, 636, 226, 516, 811, 180, 277 },
				{ 555, 496, 527, 585, 559, 425, 481, 246, 498, 597, 664, 664, 616, 232, 272, 232, 236, 269, 278, 200, 195 },
				{ 1612, 342, 498, 597, 430, 400, 437, 266 },
				{ 2073, 2429, 218, 1902, 1925 },
				{ 7648 },
				{ 1038, 343, 336, 528, 203, 1678 },
				{ 939, 939, 200, 158, 391 },
				{ 955, 2742, 198 },
				{ 1164, 711, 888, 724, 713, 1328 },
				{ 521 },
				{ 208, 204, 211, 209, 208, 209, 208, 207, 202, 206 },
				{ 11772, 110 },
				{ 1600, 2569, 2301, 2102, 1528, 1829 },
				{ 4179, 1655, 184, 183, 209, 900, 244, 212, 279, 226, 220, 220, 1120, 1812 }
		};

		int offset = 0;
		byte[] buffer = new byte[resLength[resIndex]];
		InputStream stream = null;

		try
		{
			stream = this.getClass().getResourceAsStream("/" + resIndex + ".png");

			for(int i = 0; i < resLength[resIndex]; ++i)
			{
				buffer[i] = (byte)(stream.read() - 5);
			}

			// Only the first image's bytes are decoded; the rest of the buffer is discarded.
			img = Image.createImage(buffer, offset, imageLengths[resIndex][0]);
			stream.close(); 
			buffer = null;
			stream = null;  
			System.gc();
			Thread.yield();
			
			return img;
		}
		catch(Exception e)
		{
			// On failure null is returned after the error is printed.
			System.out.println("createImage2:" + resIndex + ".png");
			e.printStackTrace();
		}
		
		return img;
	}
	
	/**
	 * Reads len bytes of resName after skipping offset bytes, subtracting subtractNum from each;
	 * any failure is printed and null returned.
	 */
	protected byte[] loadBytes(String resName, int subtractNum, int offset, int len)
	{
		try
		{ 
			byte[] buffer = new byte[len];
			InputStream in = this.getClass().getResourceAsStream(resName);
			in.skip(offset);

			for(int i = 0; i < len; ++i)
			{
				buffer[i] = (byte)(in.read() - subtractNum);
			}

			in.close();
			in = null;
			System.gc();
			Thread.yield();
		
			return buffer;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.out.println("processRes...");
			return null;
		}
	}

}

/*
 * Runs the game screen as a small state machine on the static phase field: 0 shows the menu, 1
 * lets the player place pieces, 2 runs the traffic simulation, 3 and 4 fade out after leaving or
 * finishing a puzzle, and 5 shows the end screen. waitFor must complete first, because it loads
 * resources and builds every widget, counter and panel the other methods read. After that, tick
 * advances the state by delta milliseconds, render draws it, and clicks on widgets come back
 * through onCommand, which routes them by phase. A shared fade value moving between 0 and 1 drives
 * the iris wipes, and a wipe finishing is what triggers most phase changes. Board contents and the
 * car list live in Puzzle and Actor statics, which this class reads and changes directly.
 */
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

import netscape.javascript.JSObject;

public class GameScreen implements GameState, CommandListener {
	/**
	 * Cleared when a game starts and set again by resetStatics, so it is shared by every
	 * GameScreen instance.
	 */
	static boolean active = true;
	/**
	 * 0 menu, 1 editing, 2 simulating, 3 fading out towards the end screen, 4 fading out before
	 * loading levelNumber, 5 end screen; tick, render and onCommand all branch on it.
	 */
	static int phase;
	/**
	 * Milliseconds in which no actor moved; simulate stops adding once it reaches 3000.
	 */
	int stallTime = 0;
	/**
	 * Milliseconds the end screen waits before its fade-in begins.
	 */
	int fadeDelay = 0;
	/**
	 * Chooses what happens when the end screen has faded out: the menu when true, a fresh start of
	 * the current puzzle when false.
	 */
	boolean returnToMenu = false;
	/**
	 * True while the end screen accepts a click; clearing it starts the end screen's fade-out.
	 */
	boolean endScreenShown = false;
	/**
	 * Set by command 61 and consumed in tick only while introShowing, so a request before the
	 * intro appears has no effect.
	 */
	boolean resumeRequested = false;
	boolean introShowing = false;
	SaveStore saveStore;
	/**
	 * 0 while the button is still held since pickup, so release drops the piece; 1 after a short
	 * click, so the next press drops it.
	 */
	int dragState = 0;
	static GameApplet applet;
	/**
	 * Built over scene in waitFor; tick, updateMenu and updateEndScreen advance it by delta on
	 * each call.
	 */
	TimerQueue messages;
	EventDispatcher scene;
	/**
	 * Three digits showing the attempt count, capped at 999 by startRound.
	 */
	FlipCounter attemptCounter;
	Animation titleLabel;
	Animation packLabel;
	Animation levelLabel;
	Animation statusLabel;
	/**
	 * Seven digits showing elapsed time packed as hours*10000 + minutes*100 + seconds.
	 */
	FlipCounter timeCounter;
	Widget soundIcon;
	boolean celebrating;
	/**
	 * Milliseconds accumulated towards the next pair of fireworks; updateFireworks spends it in
	 * 1000 ms steps.
	 */
	int celebrationTime;
	/**
	 * Triangle wave in 0..1 over the 1000 ms pulseTime cycle, used to grow the drop-target
	 * outline.
	 */
	float pulse;
	float pulseTime;
	/**
	 * Counts down from 499 to 0 and wraps; dividing by 125 gives blink frames 0 to 3.
	 */
	int blinkTime;
	int holdTime;
	/**
	 * Piece carried by the mouse, or null; while set, clicks do not reach widgets and bonuses do
	 * not unlock.
	 */
	TrayPiece draggedPiece;
	/**
	 * Wipe progress from 0, fully covered, to 1, fully open; every change uses delta*0.001, so a
	 * full wipe takes one second.
	 */
	float fade;
	/**
	 * Mouse position at pickup, compared with the release position to decide dragState.
	 */
	Point dragStart = new Point(0, 0);
	HintPanel hintPanel = null;
	FrameCycler credits = null;
	Widget tutorialPanel = null;
	/**
	 * 0 outside the tutorial; the tens digit names one of the first five puzzles of pack 0 (1 to
	 * 5) and the units digit is the step within it.
	 */
	int tutorialStep = 0;
	/**
	 * Set when leaving a game; while true the menu neither fades in nor paints its wipe, until
	 * command 44 clears it.
	 */
	boolean pickerBusy = false;
	static boolean musicOn = true;
	Widget modeToggle;
	Widget altToggle;
	Widget soundToggle;
	Widget musicToggle;
	/**
	 * While nonzero and the fade is complete, tick sprinkles particles over widget 13.
	 */
	int bonusSparkle;
	/**
	 * Milliseconds left for paintCompletedMarks; command 51 sets Integer.MAX_VALUE so the marks
	 * stay on.
	 */
	int highlightTime;
	int clearedCount;
	/**
	 * Milliseconds spent on the current puzzle; loadLevel starts it at -500, so the clock shows
	 * zero for the first half second.
	 */
	int elapsed;
	/**
	 * 0 while undecided, 1 when solved, -1 when failed; simulate stops moving anything once it is
	 * negative.
	 */
	int result;
	int attempts;
	/**
	 * When true, tick runs simulate three times per call instead of once.
	 */
	boolean fastMode;
	int selection;
	boolean playing = false;
	boolean leftGame = false;
	/**
	 * Index of the puzzle within currentLevel.puzzles, also used as the bit position in its solved
	 * and available masks.
	 */
	int levelNumber;
	LevelPack currentLevel;
	boolean paused = false;
	LevelPanel levelPicker;
	/**
	 * Milliseconds until tutorial step 43 moves on to step 44; startRound sets it and endRound
	 * clears it.
	 */
	int hintDelay = 0;
	/**
	 * Indexed by levelPicker.levelIndex in levelComplete, so that index must stay below six.
	 */
	static String[] praise = {
		"", "Now it gets a little harder...",
		"You seem to be getting the hang of this!",
		"You're over half way there!", "Hey, you're pretty good at this!",
		"I can't believe you managed it!"
	};
	/**
	 * Seven firework launch points, indexed 0 to 6 by updateFireworks; each pairs with the
	 * fireworkY entry at the same index.
	 */
	static final int[] fireworkX = { 64, 200, 336, 64, 200, 336, 200 };
	static final int[] fireworkY = { 64, 64, 64, 240, 240, 240, 88 };
	/**
	 * Remembers the last launch point so that two bursts in a row never start from the same place.
	 */
	static int lastFirework = 0;
	/**
	 * Eight entries each, indexed by actor heading. The A pair is used when Puzzle.flipped is set,
	 * the B pair otherwise.
	 */
	static final int[] shadowDxA = { -1, 0, 0, 0, 2, -1, 0, 0 };
	static final int[] shadowDyA = { -5, -5, -5, -3, -5, -2, -1, -5 };
	static final int[] shadowDxB = { 2, 0, 0, -1, -1, 0, 0, 0 };
	static final int[] shadowDyB = { -5, -5, -1, -2, -5, -3, -5, -5 };

	/**
	 * Stores the applet in a static so static code can reach it, and leaves every widget reference
	 * null until waitFor builds them.
	 */
	public GameScreen(GameApplet applet) {
		GameScreen.applet = applet;
		messages = null;
		scene = null;
		result = 0;
		attempts = 0;
		attemptCounter = null;
		levelLabel = null;
		statusLabel = null;
		titleLabel = null;
		packLabel = null;
		timeCounter = null;
		celebrating = false;
		celebrationTime = 0;
		fade = 0.0F;
		pulse = 0.0F;
		pulseTime = 0.0F;
		holdTime = 0;
		draggedPiece = null;
		fastMode = false;
		selection = 0;
		levelNumber = 0;
		currentLevel = null;
		elapsed = 0;
		resetStatics();
	}

	static void resetStatics() {
		musicOn = true;
		active = true;
	}

	/**
	 * Needs Puzzle.active to be the newly loaded puzzle, so it must follow loadLevel; the title is
	 * one-based, so levelNumber 0 shows "No. 1".
	 */
	void resetRound() {
		stallTime = 0;
		// Moves the hint panel to x -256, left of the visible area, until updateEditing shows it
		// again.
		hintPanel.image.x = -256;
		attempts = 0;
		celebrating = false;
		celebrationTime = 0;
		fade = 0.0F;
		holdTime = 0;
		draggedPiece = null;
		attemptCounter.value = 0;
		levelLabel.setText(Puzzle.active.title);
		statusLabel.setText(Puzzle.active.subtitle);
		titleLabel.setText("No. " + Integer.toString(levelNumber + 1));
		result = 0;
		bonusSparkle = 0;
		highlightTime = 0;
	}

	/**
	 * Must finish before any other method, since it creates the widgets, counters and hint panel the
	 * rest of the class reads. It polls the loader every 50 ms until getState returns 250 or 0.
	 */
	public void waitFor() throws InterruptedException {
		// Loading order: sound bank, then actor and puzzle statics reset, then the resource loader
		// started before polling begins.
		SoundBank.loadSounds();
		Actor.reset();
		Puzzle.reset();
		ResourceLoader.start(applet);
		int state = ResourceLoader.getState();
		// Loader state 250 ends the loop normally and state 0 breaks out of it; every other state
		// keeps polling.
		while (state != 250) {
			GameApplet.runCounter++;
			Thread.sleep(50L);
			// The logos are copied on every pass once images are loaded, so the loading screen can
			// show them while the rest loads.
			if (ResourceLoader.imagesLoaded) {
				GameApplet.loader.logo = ResourceLoader.logoImage;
				GameApplet.loader.secondLogo = ResourceLoader.jpImage;
			}
			int newState = ResourceLoader.getState();
			if (newState == 0) {
				break;
			}
			GameApplet.loader.progress = ResourceLoader.getProgress();
			// An unchanged state skips the status text below, but progress was already refreshed
			// above.
			if (newState == state) {
				continue;
			}
			state = newState;
			if (newState == 4) {
				GameApplet.loader.showStatus("Loading Sounds...", true);
			} else if (newState == 1) {
				GameApplet.loader.showStatus("Loading graphics (140Kb)...", true);
			} else if (newState == 2) {
				GameApplet.loader.showStatus("Decompressing...", true);
			} else if (newState == 3) {
				GameApplet.loader.showStatus("Unpacking...", true);
			} else if (newState == -2) {
				GameApplet.loader.failData();
				GameApplet.printWarning();
				System.err.flush();
			}
		}
		GameApplet.loader.finish();
		Puzzle.initSprites();
		scene = new EventDispatcher(ResourceLoader.dataBank);
		// The dispatcher is created first, this screen is registered as its command listener, and
		// the timer queue built over it becomes its handler.
		scene.setListener(this);
		messages = new TimerQueue(scene);
		scene.setHandler(messages);
		Widget scoreBar = ResourceLoader.dataBank.getWidget(2);
		// The attempt counter is attached at (60, 5) inside widget 2.
		attemptCounter = new FlipCounter(3);
		attemptCounter.digitModes = 0;
		attemptCounter.image.x = 60;
		attemptCounter.image.y = 5;
		attemptCounter.value = 0;
		scoreBar.addChild(attemptCounter);
		Widget infoPanel = ResourceLoader.dataBank.getWidget(9);
		// Both text labels fill their parent panel's image bounds and start empty until resetRound
		// writes the puzzle texts.
		levelLabel = new Animation(new Bounds(0, 0, infoPanel.image.width, infoPanel.image.height), ResourceLoader.dataBank.getFont(1), (String) null);
		levelLabel.style |= 5;
		levelLabel.setText("");
		infoPanel.addChild(levelLabel);
		Widget labelPanel = ResourceLoader.dataBank.getWidget(10);
		statusLabel = new Animation(new Bounds(0, 0, labelPanel.image.width, labelPanel.image.height), ResourceLoader.dataBank.getFont(1), (String) null);
		statusLabel.style |= 5;
		statusLabel.setText("");
		labelPanel.addChild(statusLabel);
		titleLabel = (Animation) ResourceLoader.dataBank.getWidget(86);
		packLabel = (Animation) ResourceLoader.dataBank.getWidget(85);
		Widget hud = ResourceLoader.dataBank.getWidget(1);
		// The clock counter is attached at (81, 5) inside widget 1.
		timeCounter = new FlipCounter(7);
		timeCounter.digitModes = 2080;
		timeCounter.image.x = 81;
		timeCounter.image.y = 5;
		timeCounter.value = 0;
		hud.addChild(timeCounter);
		currentLevel = ResourceLoader.levels[0];
		levelNumber = 0;
		// Paints the whole applet area in the background colour on static layer 3 at depth 32767
		// before the menu is built.
		Renderer gfx = applet.renderer.begin();
		gfx.setOpaque(true);
		gfx.setDepth(32767);
		gfx.setLayer(3);
		gfx.setColor(Colors.background);
		gfx.fillRect(0, 0, GameApplet.width, GameApplet.height);
		gfx.flush();
		gfx.setLayer(0);
		soundIcon = ResourceLoader.dataBank.getWidget(164);
		// Creates the shared particle system that tick updates and render draws.
		Renderer.particles = new ParticleSystem(128, ResourceLoader.particleSheets, 128, 256, 32, 32, 0, 28, 4);
		Widget panel = ResourceLoader.dataBank.getWidget(36);
		levelPicker = new LevelPanel(new Bounds(0, 0, panel.image.width, panel.image.height));
		panel.addChild(levelPicker);
		levelPicker.setLevel(0);
		levelPicker.setLevel(0);
		modeToggle = ResourceLoader.dataBank.getWidget(257);
		altToggle = ResourceLoader.dataBank.getWidget(261);
		soundToggle = ResourceLoader.dataBank.getWidget(268);
		musicToggle = ResourceLoader.dataBank.getWidget(265);
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(373)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(428)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(459)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(460)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(477)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(494)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(587)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(604)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(605)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(634)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(668)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(705)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(723)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(736)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(823)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(838)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(859)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(880)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(899)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(916)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(984)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(1000)).active = true;
		((OscillatingLayer) ResourceLoader.dataBank.getWidget(1016)).active = true;
		// Sound defaults to on; the saved flags read below can turn it off again.
		SoundBank.setSoundEnabled(true);
		saveStore = new SaveStore(applet, "TrafficJammerJX");
		saveStore.load();
		// Saved flag bits: 0x1 clear forces the unflipped layout, 0x8 sets the sound state, 0x4
		// set turns music off. For example 0x9 leaves the flip setting as loaded, enables sound
		// and keeps music on.
		int savedFlags = ResourceLoader.parseStatus(saveStore.get("data"));
		if ((savedFlags & 0x1) == 0) {
			ResourceLoader.setFlipped(false);
		}
		if ((savedFlags & 0x8) == 0) {
			SoundBank.setSoundEnabled(false);
		} else {
			SoundBank.setSoundEnabled(true);
		}
		if ((savedFlags & 0x4) != 0) {
			musicOn = false;
		}
		// The hint panel hangs off the application root so it draws above the board.
		hintPanel = new HintPanel();
		Application.root.addChild(hintPanel);
		Widget menu = ResourceLoader.dataBank.getWidget(283);
		credits = new FrameCycler(new Bounds(0, 0, menu.image.width, menu.image.height));
		menu.addChild(credits);
		// Repaints the static layer as the menu background: a sky colour with hills drawn over it.
		gfx.setLayer(3);
		gfx.setColor(new Color(192, 192, 255));
		gfx.fillRect(0, 0, 512, 384);
		Scenery.drawHills(gfx, GameApplet.width, GameApplet.height);
		gfx.flush();
		gfx.setLayer(0);
		// phase 0 hands the first tick to updateMenu.
		phase = 0;
	}

	/**
	 * Draws the selected puzzle into the static layer and resets the per-puzzle clock and drag
	 * state; newGame is passed to Puzzle.applyPuzzle.
	 */
	private void loadLevel(boolean newGame) {
		packLabel.setText(currentLevel.name);
		Renderer gfx = applet.renderer.begin();
		gfx.setDepth(32767);
		gfx.setLayer(3);
		gfx.setColor(Colors.background);
		// Clears only the 400 x 346 board area, leaving the rest of the static layer in place.
		gfx.fillRect(0, 0, 400, 346);
		gfx.setLayer(2);
		Puzzle.applyPuzzle(currentLevel.puzzles[levelNumber], newGame);
		// Puzzles of the first pack always draw with no vertical offset.
		if (currentLevel == ResourceLoader.levels[0]) {
			Puzzle.offset.y = 0;
		}
		// The puzzle is drawn once into layer 2, and the invalidated rectangle makes the board
		// area repaint.
		currentLevel.puzzles[levelNumber].draw(gfx);
		gfx.invalidate(0, 0, 400, 346);
		gfx.setLayer(0);
		// Example: 1500 ms after loading, elapsed is 1000 and the clock shows one second.
		elapsed = -500;
		clearedCount = 0;
		timeCounter.value = 0;
		dragState = 0;
	}

	public void tick(int delta, boolean firstStep) {
		if (phase == 0) {
			// updateMenu returns false only in the call that starts a game, so the rest of tick
			// then runs in that same call with phase 1.
			if (updateMenu(delta)) {
				return;
			}
		} else if (phase == 5) {
			updateEndScreen(delta);
			return;
		}
		// Phases 3 and 4 reach this branch and fade out; phases 1 and 2 fade in below.
		if (phase != 2 && phase != 1) {
			if ((phase == 3 || phase == 4) && fade > 0.0F) {
				fade -= delta * 0.001F;
				if (fade < 0.0F) {
					fade = 0.0F;
					// When the fade-out ends, phase 3 goes to the end screen with returnToMenu
					// set, and phase 4 reloads levelNumber through retryLevel.
					if (phase != 4) {
						applet.renderer.begin();
						showEndScreen();
						returnToMenu = true;
						fadeDelay = 1000;
						// Cancels event 16 and detaches the info panels and widgets 59 to 61
						// before the end screen appears.
						messages.cancel(ResourceLoader.dataBank.getEvent(16));
						ResourceLoader.dataBank.getWidget(9).detach();
						ResourceLoader.dataBank.getWidget(10).detach();
						ResourceLoader.dataBank.getWidget(61).detach();
						ResourceLoader.dataBank.getWidget(60).detach();
						ResourceLoader.dataBank.getWidget(59).detach();
						return;
					}
					retryLevel();
				}
			}
		} else if (fade < 1.0F) {
			fade += delta * 0.001F;
			if (fade >= 1.0F) {
				// Without the intro, a fully opened wipe schedules the matching tutorial event at
				// once; with the intro showing it only sets tutorialStep and waits for
				// resumeRequested.
				if (!introShowing) {
					if (Puzzle.active == ResourceLoader.levels[0].puzzles[0]) {
						messages.scheduleNow(ResourceLoader.dataBank.getEvent(19));
						tutorialPanel = ResourceLoader.dataBank.getWidget(40);
						tutorialStep = 11;
					} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[1]) {
						messages.scheduleNow(ResourceLoader.dataBank.getEvent(23));
						tutorialPanel = ResourceLoader.dataBank.getWidget(44);
						tutorialStep = 21;
						// Exactly one of each widget pair gets bit 0, depending on
						// Puzzle.isFlipped().
						if (Puzzle.isFlipped()) {
							ResourceLoader.dataBank.getWidget(501).flags |= 0x1;
							ResourceLoader.dataBank.getWidget(539).flags &= ~0x1;
						} else {
							ResourceLoader.dataBank.getWidget(539).flags |= 0x1;
							ResourceLoader.dataBank.getWidget(501).flags &= ~0x1;
						}
					} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[2]) {
						messages.scheduleNow(ResourceLoader.dataBank.getEvent(26));
						tutorialPanel = ResourceLoader.dataBank.getWidget(47);
						tutorialStep = 31;
						bonusSparkle = 1;
						// Marks bonus slots 0 and 1 unlocked (bits 0 and 1) for the third tutorial
						// puzzle.
						Puzzle.active.unlockedSlots = 3;
					} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[3]) {
						messages.scheduleNow(ResourceLoader.dataBank.getEvent(29));
						tutorialPanel = ResourceLoader.dataBank.getWidget(50);
						tutorialStep = 41;
					} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[4]) {
						messages.scheduleNow(ResourceLoader.dataBank.getEvent(33));
						tutorialPanel = ResourceLoader.dataBank.getWidget(54);
						tutorialStep = 51;
					} else {
						messages.scheduleNow(ResourceLoader.dataBank.getEvent(16));
						tutorialStep = 0;
					}
				} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[0]) {
					tutorialStep = 11;
				} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[1]) {
					tutorialStep = 21;
				} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[2]) {
					tutorialStep = 31;
				} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[3]) {
					tutorialStep = 41;
				} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[4]) {
					tutorialStep = 51;
				} else {
					tutorialStep = 0;
				}
			}
		} else if (introShowing && resumeRequested) {
			introShowing = false;
			resumeRequested = false;
			if (Puzzle.active == ResourceLoader.levels[0].puzzles[0]) {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(19));
				tutorialPanel = ResourceLoader.dataBank.getWidget(40);
				tutorialStep = 11;
			} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[1]) {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(23));
				tutorialPanel = ResourceLoader.dataBank.getWidget(44);
				tutorialStep = 21;
				if (Puzzle.isFlipped()) {
					ResourceLoader.dataBank.getWidget(501).flags |= 0x1;
					ResourceLoader.dataBank.getWidget(539).flags &= ~0x1;
				} else {
					ResourceLoader.dataBank.getWidget(539).flags |= 0x1;
					ResourceLoader.dataBank.getWidget(501).flags &= ~0x1;
				}
			} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[2]) {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(26));
				tutorialPanel = ResourceLoader.dataBank.getWidget(47);
				tutorialStep = 31;
				bonusSparkle = 1;
				Puzzle.active.unlockedSlots = 3;
			} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[3]) {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(29));
				tutorialPanel = ResourceLoader.dataBank.getWidget(50);
				tutorialStep = 41;
			} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[4]) {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(33));
				tutorialPanel = ResourceLoader.dataBank.getWidget(54);
				tutorialStep = 51;
			} else {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(16));
				tutorialStep = 0;
			}
		}
		// Bit 0 of the sound icon follows the sound state on every tick.
		if (SoundBank.isSoundEnabled()) {
			soundIcon.flags |= 0x1;
		} else {
			soundIcon.flags &= ~0x1;
		}
		// A left press goes to the widgets only while nothing is carried; a hit clears the press
		// so updateEditing does not also act on it.
		Application.mouse.poll();
		if (draggedPiece == null) {
			if ((Application.mouse.pressed & 0x1) != 0) {
				if (Application.root.trigger(Application.mouse.position, scene) >= 0) {
					SoundBank.playSound(SoundBank.clickSound);
					Application.mouse.pressed &= ~0x1;
				}
			}
		}
		if (phase == 2) {
			// Example: with delta 20 in fast mode, simulate runs three times with 20 each, moving
			// the traffic 60 ms in one tick.
			int passes = 1;
			if (fastMode) {
				passes += 2;
			}
			while (passes > 0) {
				simulate(delta);
				passes--;
			}
		} else {
			// Phases 1, 3 and 4 go through updateEditing, which also ignores input until the fade
			// is complete.
			updateEditing(delta);
		}
		if (bonusSparkle != 0 && fade >= 1.0F) {
			Widget panel = ResourceLoader.dataBank.getWidget(13);
			// Sparkles appear only while widget 13 has both bits 0 and 1; each of the three
			// candidates fires with a 1 in 32 chance and picks colour 7 or 3 at even odds.
			if ((panel.flags & 0x3) == 3) {
				for (int j = 0; j < 3; j++) {
					int spawnX = panel.position.x + (int) Application.random(panel.image.width) - 4;
					int spawnY = panel.position.y + (int) Application.random(panel.image.height >> 1) - 4;
					if ((Application.nextRandom() & 0x1F) == 0) {
						if ((Application.nextRandom() & 0x1) != 0) {
							Renderer.particles.emitParticle(spawnX, spawnY, 24, 0, 7);
						} else {
							Renderer.particles.emitParticle(spawnX, spawnY, 24, 0, 3);
						}
					}
				}
			}
		}
		if (highlightTime > 0) {
			highlightTime -= delta;
		}
		blinkTime -= delta;
		if (blinkTime < 0) {
			blinkTime = 499;
		}
		// Example: pulseTime 750 gives pulse 0.5, pulseTime 500 gives 1.0, and pulseTime 1000
		// gives 0.
		pulseTime -= delta;
		if (pulseTime < 0.0F) {
			pulseTime = 1000.0F;
		}
		if (pulseTime > 500.0F) {
			pulse = (1000.0F - pulseTime) / 500.0F;
		} else {
			pulse = pulseTime / 500.0F;
		}
		// The clock runs in phases 1 and 2 until the puzzle is solved; during a tutorial it runs
		// only while widget 12 has bit 1.
		if ((phase == 2 || phase == 1) && result <= 0) {
			if (tutorialStep == 0 || tutorialStep != 0 && (ResourceLoader.dataBank.getWidget(12).flags & 0x2) != 0) {
				elapsed += delta;
			}
			int elapsedMs = elapsed;
			if (elapsed < 0) {
				elapsedMs = 0;
			}
			// Example: elapsed 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s, so the counter
			// shows 10203.
			int elapsedSec = elapsedMs / 1000;
			int hours = elapsedSec / 3600;
			elapsedSec -= hours * 3600;
			int minutes = elapsedSec / 60;
			int seconds = elapsedSec % 60;
			timeCounter.value = hours * 10000 + minutes * 100 + seconds;
			// After startRound arms hintDelay in step 43, the countdown swaps to the next panel
			// and step 44 once it reaches zero.
			if (tutorialStep == 43 && hintDelay > 0) {
				hintDelay -= delta;
				if (hintDelay <= 0) {
					tutorialPanel.detach();
					messages.scheduleNow(ResourceLoader.dataBank.getEvent(32));
					tutorialPanel = ResourceLoader.dataBank.getWidget(53);
					tutorialStep = 44;
				}
			}
		}
		if (celebrating) {
			updateFireworks(delta);
		}
		Renderer.particles.updateParticles(delta * 600);
		messages.advance(delta);
		// Outside the tutorial with music off, widget 13 loses bit 0 and gains bit 1; otherwise
		// bit 0 is set and bit 1 is cleared while paused, while the intro shows, or in tutorial
		// steps below 30.
		if (!musicOn && tutorialStep == 0) {
			ResourceLoader.dataBank.getWidget(13).flags &= ~0x1;
			ResourceLoader.dataBank.getWidget(13).flags |= 0x2;
		} else {
			ResourceLoader.dataBank.getWidget(13).flags |= 0x1;
			if (paused || introShowing || (tutorialStep != 0 && tutorialStep < 30)) {
				ResourceLoader.dataBank.getWidget(13).flags &= ~0x2;
			} else {
				ResourceLoader.dataBank.getWidget(13).flags |= 0x2;
			}
		}
		// Button flags are settled before the root updates, so the root sees this tick's state.
		updateButtons();
		Application.root.update(delta);
	}

	private void updateButtons() {
		// Widgets 19, 24 and 23 get bit 0 only while none of widgets 61, 60 and 59 is attached to
		// a parent.
		if (ResourceLoader.dataBank.getWidget(61).parent == null && ResourceLoader.dataBank.getWidget(60).parent == null && ResourceLoader.dataBank.getWidget(59).parent == null) {
			ResourceLoader.dataBank.getWidget(19).flags |= 0x1;
			ResourceLoader.dataBank.getWidget(24).flags |= 0x1;
			ResourceLoader.dataBank.getWidget(23).flags |= 0x1;
		} else {
			ResourceLoader.dataBank.getWidget(19).flags &= ~0x1;
			ResourceLoader.dataBank.getWidget(24).flags &= ~0x1;
			ResourceLoader.dataBank.getWidget(23).flags &= ~0x1;
		}
		// Outside the tutorial, widgets 4, 6, 5, 13 and 14 copy bit 1 from widget 12, and the
		// intro clears them all.
		if (tutorialStep == 0) {
			if (introShowing || (ResourceLoader.dataBank.getWidget(12).flags & 0x2) == 0) {
				ResourceLoader.dataBank.getWidget(4).flags &= ~0x2;
				ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
				ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
				ResourceLoader.dataBank.getWidget(13).flags &= ~0x2;
				ResourceLoader.dataBank.getWidget(14).flags &= ~0x2;
			} else {
				ResourceLoader.dataBank.getWidget(4).flags |= 0x2;
				ResourceLoader.dataBank.getWidget(6).flags |= 0x2;
				ResourceLoader.dataBank.getWidget(5).flags |= 0x2;
				ResourceLoader.dataBank.getWidget(13).flags |= 0x2;
				ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			}
			return;
		}
		// While paused, the tutorial flags stay as they were when the pause began.
		if (paused) {
			return;
		}
		// In any tutorial step widget 19 loses bit 0; steps without a case below, such as 200,
		// change nothing else.
		ResourceLoader.dataBank.getWidget(19).flags &= ~0x1;
		switch (tutorialStep) {
		case 14:
			if (phase == 2) {
				ResourceLoader.dataBank.getWidget(4).flags &= ~0x2;
			} else {
				ResourceLoader.dataBank.getWidget(4).flags |= 0x2;
			}
			ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(12).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(13).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags |= 0x1;
			break;
		case 13:
			ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(12).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(4).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(13).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags |= 0x1;
			break;
		case 12:
		case 11:
			ResourceLoader.dataBank.getWidget(4).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(13).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(14).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(12).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags &= ~0x1;
			break;
		case 22:
		case 21:
			ResourceLoader.dataBank.getWidget(4).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(12).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(13).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags &= ~0x1;
			break;
		case 23:
			ResourceLoader.dataBank.getWidget(4).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(12).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(13).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags |= 0x1;
			break;
		case 32:
		case 31:
			ResourceLoader.dataBank.getWidget(12).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(13).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(4).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags |= 0x1;
			break;
		case 33:
			ResourceLoader.dataBank.getWidget(12).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(13).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(4).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags |= 0x1;
			break;
		case 44:
			ResourceLoader.dataBank.getWidget(12).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(13).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(4).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(6).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags |= 0x1;
			break;
		case 43:
			ResourceLoader.dataBank.getWidget(12).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(13).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(4).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags |= 0x1;
			break;
		case 42:
		case 41:
		case 51:
		case 52:
		case 53:
			ResourceLoader.dataBank.getWidget(12).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(13).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(4).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(14).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(11).flags |= 0x1;
			break;
		case 54:
			ResourceLoader.dataBank.getWidget(12).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(13).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(4).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(14).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(6).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(5).flags |= 0x2;
			ResourceLoader.dataBank.getWidget(11).flags |= 0x1;
			break;
		}
		// The intro, phase 3 or any decided result clears bit 1 on the six buttons, whatever the
		// step set above.
		if (introShowing || phase == 3 || result != 0) {
			ResourceLoader.dataBank.getWidget(4).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(6).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(5).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(12).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(13).flags &= ~0x2;
			ResourceLoader.dataBank.getWidget(14).flags &= ~0x2;
		}
	}

	/**
	 * Asks the page holding the applet, through the JavaScript bridge, to open the address in a
	 * new window; any exception from the bridge is swallowed and nothing opens.
	 */
	private void openUrl(String url) {
		try {
			JSObject window = JSObject.getWindow(applet);
			JSObject document = (JSObject) window.getMember("document");
			JSObject location = (JSObject) document.getMember("location");
			window.eval((("javascript:") + "window.open(\"" + url) + "\", \"blank\", \"toolbar=yes,menubar=yes,resizable=yes,location=yes,status=yes,directories=yes,width=600,height=400,scrollbars=yes" + "\");");
		} catch (Exception exception) {
			return;
		}
	}

	public boolean updateMenu(int delta) {
		// playing is set by menu command 38; the wipe then closes, and when it reaches zero the
		// chosen puzzle is loaded and phase 1 begins.
		if (playing) {
			if (fade > 0.0F) {
				fade -= delta * 0.001F;
				if (fade < 0.0F) {
					returnToMenu = false;
					fade = 0.0F;
					Application.startSession();
					phase = 1;
					messages.scheduleNow(ResourceLoader.dataBank.getEvent(7));
					introShowing = true;
					resumeRequested = false;
					active = false;
					Renderer gfx = applet.renderer.begin();
					gfx.setDepth(32767);
					gfx.setLayer(3);
					gfx.setColor(Colors.background);
					gfx.fillRect(0, 0, 512, 384);
					gfx.flush();
					gfx.setLayer(0);
					fastMode = false;
					active = false;
					loadLevel(true);
					resetRound();
					// Returning false lets tick carry on in the same call with the new phase.
					return false;
				}
			}
		} else if (!pickerBusy) {
			if (fade < 1.0F) {
				fade += delta * 0.001F;
				if (fade >= 1.0F) {
					// leftGame is set when leaving a game (command 2). The next fade-in then
					// dispatches 35 instead of scheduling message 0.
					if (!leftGame) {
						messages.scheduleNow(ResourceLoader.dataBank.getEvent(0));
					} else {
						scene.dispatch(35);
						leftGame = false;
					}
				}
			}
		}
		// Each toggle's bit 0 mirrors the current setting, so the menu shows saved settings right
		// after load.
		if (Puzzle.isFlipped()) {
			modeToggle.flags |= 0x1;
			altToggle.flags &= ~0x1;
		} else {
			modeToggle.flags &= ~0x1;
			altToggle.flags |= 0x1;
		}
		if (SoundBank.isSoundEnabled()) {
			soundToggle.flags |= 0x1;
		} else {
			soundToggle.flags &= ~0x1;
		}
		if (musicOn) {
			musicToggle.flags |= 0x1;
		} else {
			musicToggle.flags &= ~0x1;
		}
		// The same click routing as tick: only while nothing is carried, and a hit consumes the
		// press.
		Application.mouse.poll();
		if (draggedPiece == null) {
			if ((Application.mouse.pressed & 0x1) != 0) {
				if (Application.root.trigger(Application.mouse.position, scene) >= 0) {
					SoundBank.playSound(SoundBank.clickSound);
					Application.mouse.pressed &= ~0x1;
				}
			}
		}
		messages.advance(delta);
		Application.root.update(delta);
		// Every call except the one that starts a game returns true, so tick stops after the menu.
		return true;
	}

	public void render(Renderer gfx) {
		if (phase == 0) {
			paintMenu(gfx);
			return;
		}
		if (phase == 5) {
			paintEndScreen(gfx);
			return;
		}
		// The board is drawn shifted by Puzzle.offset in the order roads, cars, pieces, then
		// completion marks; widgets, the carried piece and particles then draw in screen
		// coordinates.
		gfx.setDepth(0);
		gfx.setAutoClear(false);
		gfx.translate(Puzzle.offset.x, Puzzle.offset.y);
		paintRoads(gfx);
		paintCars(gfx);
		paintPieces(gfx);
		if (highlightTime > 0) {
			paintCompletedMarks(gfx);
		}
		gfx.translate(-Puzzle.offset.x, -Puzzle.offset.y);
		Application.root.paint(gfx);
		paintDragPiece(gfx);
		Renderer.particles.drawParticles(gfx);
		Rectangle clip = null;
		// iris wipe over the board while the fade is running
		if (fade < 1.0F) {
			// Ease-out curve t = 1 - (1 - fade)^2. Example: fade 0.5 gives t 0.75, an opening of
			// 301 x 259, insetX 50 and insetY 43.
			float t = 1.0F - (1.0F - fade) * (1.0F - fade);
			int width = (int) (402.0F * t);
			int height = (int) (346.0F * t);
			int insetX = (402 - width) >> 1;
			int insetY = (346 - height) >> 1;
			// The bottom band reaches past the board to the applet's full height.
			int bottomExtra = GameApplet.height - 342;
			gfx.setClip(0, 0, 400, 346);
			gfx.setColor(Colors.background);
			gfx.fillRect(0, 0, 402, insetY);
			gfx.fillRect(0, 346 - insetY, 402, insetY + bottomExtra);
			gfx.fillRect(0, insetY, insetX, height + 1);
			gfx.fillRect(insetX + width, insetY, insetX, height + 1);
			clip = gfx.getClip();
			gfx.setClip(insetX, insetY, width, height);
		}
		if (clip != null) {
			gfx.setClip(clip.x, clip.y, clip.width, clip.height);
		}
	}

	/**
	 * Paints the static layer in the sky colour and switches to phase 5; it is called with fade at
	 * zero, so updateEndScreen begins with the fadeDelay wait.
	 */
	private void showEndScreen() {
		Renderer gfx = applet.renderer.begin();
		gfx.setDepth(32767);
		gfx.setLayer(3);
		gfx.setColor(new Color(192, 192, 255));
		int width = GameApplet.width;
		int height = GameApplet.height;
		gfx.fillRect(0, 0, width, height);
		gfx.flush();
		gfx.setLayer(0);
		endScreenShown = true;
		phase = 5;
	}

	/**
	 * With the end screen shown it waits fadeDelay ms, fades in, then takes one click. Element 969
	 * sends command 46, and any other click starts the fade out.
	 */
	private void updateEndScreen(int delta) {
		Application.mouse.poll();
		Widget panel = ResourceLoader.dataBank.getWidget(58);
		// Widget 58 gets its own update next to the root, because paintEndScreen paints it
		// directly.
		panel.update(delta);
		messages.advance(delta);
		Application.root.update(delta);
		if (endScreenShown) {
			if (fadeDelay > 0) {
				fadeDelay -= delta;
			} else if (fade < 1.0F) {
				fade += delta * 0.001F;
				if (fade > 1.0F) {
					fade = 1.0F;
				}
			} else if ((Application.mouse.pressed & 0x1) != 0) {
				if (panel.findClickable(Application.mouse.position) == panel.findById(969)) {
					scene.sendCommand(46);
				} else {
					endScreenShown = false;
				}
				Application.mouse.pressed &= ~0x1;
			}
		} else if (fade > 0.0F) {
			fade -= delta * 0.001F;
			if (fade < 0.0F) {
				if (returnToMenu) {
					phase = 0;
					Renderer gfx = applet.renderer.begin();
					gfx.setLayer(3);
					gfx.setColor(new Color(192, 192, 255));
					gfx.fillRect(0, 0, 512, 384);
					int width = GameApplet.width;
					int height = GameApplet.height;
					Scenery.drawHills(gfx, width, height);
					gfx.flush();
					gfx.setLayer(0);
					Application.resetSession();
					playing = false;
					returnToMenu = false;
					endScreenShown = false;
				} else {
					fade = 0.0F;
					Application.startSession();
					phase = 1;
					messages.scheduleNow(ResourceLoader.dataBank.getEvent(7));
					introShowing = true;
					resumeRequested = false;
					active = false;
					Renderer gfx = applet.renderer.begin();
					gfx.setDepth(32767);
					gfx.setLayer(3);
					gfx.setColor(Colors.background);
					gfx.fillRect(0, 0, 512, 384);
					gfx.flush();
					gfx.setLayer(0);
					fastMode = false;
					active = false;
					loadLevel(true);
					resetRound();
				}
			}
		}
	}

	/**
	 * The wipe covers the whole applet; the extra pixel on widths and heights covers the gaps left
	 * by integer rounding.
	 */
	private void paintEndScreen(Renderer gfx) {
		gfx.setAutoClear(false);
		ResourceLoader.dataBank.getWidget(58).paint(gfx);
		if (fade < 1.0F) {
			float t = 1.0F - (1.0F - fade) * (1.0F - fade);
			int width = (int) (GameApplet.width * t);
			int height = (int) (GameApplet.height * t);
			int insetX = (GameApplet.width - width) >> 1;
			int insetY = (GameApplet.height - height) >> 1;
			gfx.setDepth(1);
			gfx.setColor(Colors.background);
			gfx.fillRect(0, 0, GameApplet.width + 1, insetY);
			int bottomInset = GameApplet.height - insetY;
			gfx.fillRect(0, bottomInset, GameApplet.width + 1, insetY);
			gfx.fillRect(0, insetY, insetX, height + 1);
			gfx.fillRect(insetX + width, insetY, insetX + 1, height + 1);
		}
		// The widget tree is painted over the end screen only when it leads back to the menu.
		if (returnToMenu) {
			gfx.setDepth(0);
			Application.root.paint(gfx);
		}
	}

	/**
	 * The root is painted first and the wipe over it; while the picker is busy no wipe is drawn.
	 */
	public void paintMenu(Renderer gfx) {
		gfx.setAutoClear(false);
		Application.root.paint(gfx);
		if (pickerBusy) {
			return;
		}
		if (fade < 1.0F) {
			float t = 1.0F - (1.0F - fade) * (1.0F - fade);
			int width = (int) (GameApplet.width * t);
			int height = (int) (GameApplet.height * t);
			int insetX = (GameApplet.width - width) >> 1;
			int insetY = (GameApplet.height - height) >> 1;
			gfx.setDepth(1);
			gfx.setColor(Colors.background);
			gfx.fillRect(0, 0, GameApplet.width + 1, insetY);
			int bottomInset = GameApplet.height - insetY;
			gfx.fillRect(0, bottomInset, GameApplet.width + 1, insetY);
			gfx.fillRect(0, insetY, insetX, height + 1);
			gfx.fillRect(insetX + width, insetY, insetX + 1, height + 1);
		}
	}

	/**
	 * Up to four unlocked slots are drawn, one per bonus slot, each pulsing with a 1000 ms period
	 * between 24 and 48 pixels. For example, highlightTime 2250 gives wave 0.25 and size 36,
	 * centred 7 pixels across and 1 pixel down in the 50 x 38 cell.
	 */
	void paintCompletedMarks(Renderer gfx) {
		float wave = highlightTime % 1000 / 1000.0F;
		if (wave > 0.5F) {
			wave = 1.0F - wave;
		}
		int size = 24 + (int) (24.0F * (wave * 2.0F));
		for (int bit = 0; bit < 4; bit++) {
			// Source columns come from the piece's mode and source rows from its kind, 32 pixels
			// each; a 1 in 16 chance per slot adds a particle, shifted into screen coordinates.
			if ((Puzzle.active.unlockedSlots & 1 << bit) != 0) {
				TrayPiece piece = Puzzle.active.getSlotPiece(bit);
				int cx = Puzzle.active.getSlotColumn(bit) * Puzzle.TILE_SIZE_X;
				int cy = Puzzle.active.getSlotRow(bit) * Puzzle.TILE_SIZE_Y;
				int sx = piece.mode * 32;
				int sy = (piece.kind - 1) * 32;
				int ox = (50 - size) >> 1;
				int oy = (38 - size) >> 1;
				int dx = cx + ox;
				int dy = cy + oy;
				gfx.drawImage(ResourceLoader.dataBank.getBitmap(5), dx, dy, dx + size, dy + size, sx, sy, sx + 32, sy + 32);
				if ((Application.nextRandom() & 0xF) == 0) {
					Renderer.particles.emitParticle(Puzzle.offset.x + dx + (int) Application.random(size) - 8, Puzzle.offset.y + dy + (int) Application.random(size) - 8, 24, 0, piece.kind);
				}
			}
		}
	}

	/**
	 * Intentionally empty; render does all the drawing.
	 */
	public void update(Renderer gfx) {
	}

	/**
	 * Draws markers on droppable cells, the outline under the cursor, and the carried piece; it
	 * does nothing while no piece is carried.
	 */
	private void paintDragPiece(Renderer gfx) {
		if (draggedPiece == null) {
			return;
		}
		int cell = -1;
		int dx = Application.mouse.position.x - 16;
		int dy = Application.mouse.position.y - 16;
		// A status 0 piece uses the sprite row of its kind; any other status uses row 0.
		int sx = draggedPiece.mode * 32;
		int sy;
		if (draggedPiece.status == 0) {
			sy = (draggedPiece.kind - 1) * 32;
		} else {
			sy = 0;
		}
		// The mouse position is moved into board coordinates for the cell tests and restored at
		// the end, so other readers see screen coordinates.
		Application.mouse.position.x -= Puzzle.offset.x;
		Application.mouse.position.y -= Puzzle.offset.y;
		if (Application.mouse.position.x >= 0 && Application.mouse.position.y >= 0 && Application.mouse.position.x < Renderer.board.width && Application.mouse.position.y < Renderer.board.height) {
			int x = Application.mouse.position.x - Application.mouse.position.x % Puzzle.TILE_SIZE_X;
			// Cell index is row * BOARD_COLS + column, taken from the mouse position rounded down
			// to its tile.
			cell = (Application.mouse.position.y - Application.mouse.position.y % Puzzle.TILE_SIZE_Y) / Puzzle.TILE_SIZE_Y * Puzzle.BOARD_COLS + x / Puzzle.TILE_SIZE_X;
		}
		gfx.translate(Puzzle.offset.x, Puzzle.offset.y);
		// blinkTime 499 to 0 gives frames 3 down to 0, each 25 pixels tall in bitmap 35.
		int frame = blinkTime / 125;
		for (int row = 0; row < Puzzle.BOARD_ROWS; row++) {
			for (int col = 0; col < Puzzle.BOARD_COLS; col++) {
				int index = row * Puzzle.BOARD_COLS + col;
				// Cell values 7 to 11 mark cells that accept a piece, the same range updateEditing
				// uses on drop.
				if (Puzzle.boardCells[index] >= 7 && Puzzle.boardCells[index] <= 11) {
					int dstX = col * Puzzle.TILE_SIZE_X;
					int dstY = row * Puzzle.TILE_SIZE_Y;
					gfx.drawImage(ResourceLoader.dataBank.getBitmap(35), dstX + 14, dstY + 4, dstX + 14 + 21, dstY + 4 + 25, 0, frame * 25, 21, frame * 25 + 25);
				}
			}
		}
		gfx.translate(-Puzzle.offset.x, -Puzzle.offset.y);
		if (Application.mouse.position.x >= 0 && Application.mouse.position.y >= 0 && Application.mouse.position.x < Renderer.board.width && Application.mouse.position.y < Renderer.board.height) {
			gfx.translate(Puzzle.offset.x, Puzzle.offset.y);
			int x = Application.mouse.position.x - Application.mouse.position.x % Puzzle.TILE_SIZE_X;
			int y = Application.mouse.position.y - Application.mouse.position.y % Puzzle.TILE_SIZE_Y;
			if (Puzzle.boardCells[cell] >= 7 && Puzzle.boardCells[cell] <= 11) {
				// The outline grows by up to 6 pixels with pulse: a 4-pixel frame in the
				// background colour under a 2-pixel highlight frame around the 50 x 38 cell.
				int grow = (int) (6.0F * pulse);
				gfx.setColor(Colors.background);
				gfx.fillRect(x - grow - 2, y - grow - 2, 50 + grow + grow + 4, 4);
				gfx.fillRect(x + 50 + grow - 2, y - grow - 1, 4, 38 + grow + grow + 4);
				gfx.fillRect(x - grow - 2, y + grow + 38 - 1, 50 + grow + grow + 4, 4);
				gfx.fillRect(x - grow - 2, y - grow - 2, 4, 38 + grow + grow + 4);
				gfx.setColor(Colors.highlight);
				gfx.fillRect(x - grow - 1, y - grow - 1, 50 + grow + grow + 2, 2);
				gfx.fillRect(x + 50 + grow - 1, y - grow - 1, 2, 38 + grow + grow + 2);
				gfx.fillRect(x - grow - 1, y + grow + 38, 50 + grow + grow + 2, 2);
				gfx.fillRect(x - grow - 1, y - grow - 1, 2, 38 + grow + grow + 2);
			}
			gfx.translate(-Puzzle.offset.x, -Puzzle.offset.y);
		}
		// dx and dy were taken before the shift, so the 32-pixel sprite is centred on the cursor
		// in screen coordinates.
		gfx.drawImage(ResourceLoader.dataBank.getBitmap(5), dx, dy, dx + 32, dy + 32, sx, sy, sx + 32, sy + 32);
		Application.mouse.position.x += Puzzle.offset.x;
		Application.mouse.position.y += Puzzle.offset.y;
	}

	public void pause() {
	}

	/**
	 * Moves units and actors one step, then decides failure through the stall timer and success or
	 * failure through Puzzle's counts.
	 */
	private void simulate(int delta) {
		if (result < 0) {
			return;
		}
		// Units update in mode 1 here; updateEditing uses mode 0.
		for (int i = 0; i < Puzzle.activeUnitCount; i++) {
			Puzzle.activeUnits[i].update(delta, 1);
		}
		Actor current = Actor.activeHead;
		Actor previous = null;
		int changes = 0;
		while (current != null) {
			int ox = current.posX;
			int oy = current.posY;
			// When update returns false the actor is counted as a change and the walk resumes from
			// previous.next, or from the head, without moving previous on.
			if (!current.update()) {
				changes++;
				if (previous != null) {
					current = previous.next;
					continue;
				}
				current = Actor.activeHead;
				continue;
			}
			// An actor that changed position also counts as a change; one that stayed put does
			// not.
			if (current.posX != ox || current.posY != oy) {
				changes++;
			}
			previous = current;
			current = current.next;
		}
		// nothing moved for three seconds: the round is stuck
		if (Actor.activeHead != null && changes == 0) {
			// stallTime stops at 3000, so the failure event is scheduled only once per stall.
			if (stallTime < 3000) {
				stallTime += delta;
				if (stallTime >= 3000) {
					result = -1;
					messages.scheduleStored(ResourceLoader.dataBank.getEvent(12));
				}
			}
		} else {
			stallTime = 0;
		}
		// Success needs deliveredCount to equal carTotal exactly. The other branch fails the round
		// when wrongCount > 0 and either six failures are reached or deliveredCount + wrongCount ==
		// carTotal.
		if (result == 0) {
			if (Puzzle.deliveredCount == Puzzle.carTotal) {
				result = 1;
				messages.scheduleStored(ResourceLoader.dataBank.getEvent(14));
				// On success any tutorial panel is removed and forgotten.
				if (tutorialPanel != null) {
					tutorialPanel.detach();
					tutorialPanel = null;
				}
			} else if (Puzzle.wrongCount > 0 && (Puzzle.wrongCount >= 6 || Puzzle.deliveredCount + Puzzle.wrongCount == Puzzle.carTotal)) {
				result = -1;
				messages.scheduleStored(ResourceLoader.dataBank.getEvent(12));
			}
		}
	}

	private void updateEditing(int delta) {
		checkBonuses();
		for (int i = 0; i < Puzzle.activeUnitCount; i++) {
			Puzzle.activeUnits[i].update(delta, 0);
		}
		// The hint panel follows the hovered status 1 piece, and is shown empty while a piece is
		// carried.
		int hoverX = (Application.mouse.position.x - Puzzle.offset.x) / Puzzle.TILE_SIZE_X;
		int hoverY = (Application.mouse.position.y - Puzzle.offset.y) / Puzzle.TILE_SIZE_Y;
		if (hoverX >= 0 && hoverY >= 0 && hoverX < Puzzle.BOARD_COLS && hoverY < Puzzle.BOARD_ROWS) {
			BoardPiece hovered = Puzzle.pieceGrid[hoverY * Puzzle.BOARD_COLS + hoverX];
			if (hovered != null && hovered.status == 1) {
				if (draggedPiece != null) {
					hintPanel.show((Unit) null);
				} else {
					hintPanel.show((Unit) hovered);
				}
			}
		}
		// Input is handled only with the wipe fully open, widget 12 bit 1 and widget 11 bit 0 set,
		// and outside tutorial step 31.
		if (fade < 1.0F) {
			return;
		}
		if ((ResourceLoader.dataBank.getWidget(12).flags & 0x2) == 0) {
			return;
		}
		if ((ResourceLoader.dataBank.getWidget(11).flags & 0x1) == 0) {
			return;
		}
		if (tutorialStep == 31) {
			return;
		}
		if (draggedPiece == null) {
			// second button removes a placed piece from the board
			if ((Application.mouse.pressed & 0x4) != 0) {
				Application.mouse.pressed &= ~0x4;
				Application.mouse.position.x -= Puzzle.offset.x;
				Application.mouse.position.y -= Puzzle.offset.y;
				int cellX = Application.mouse.position.x / Puzzle.TILE_SIZE_X;
				int cellY = Application.mouse.position.y / Puzzle.TILE_SIZE_Y;
				if (cellX >= 0 && cellX < Puzzle.BOARD_COLS && cellY >= 0 && cellY < Puzzle.BOARD_ROWS) {
					int index = cellY * Puzzle.BOARD_COLS + cellX;
					// Removal also needs the cursor inside the board image, checked in board
					// coordinates.
					if (Application.mouse.position.y >= 0 && Application.mouse.position.y < GameApplet.height && Application.mouse.position.x >= 0 && Application.mouse.position.x < Renderer.board.width && Application.mouse.position.y < Renderer.board.height) {
						BoardPiece piece = Puzzle.pieceGrid[index];
						// Only status 0 pieces can be removed; the cell is cleared, the piece
						// marked off-board, and bit 0 set on its owner, as on every other return
						// to the tray.
						if (piece != null && piece.status == 0) {
							Puzzle.pieceGrid[index] = null;
							piece.offsetX = -1;
							piece.offsetY = -1;
							((TrayPiece) piece).owner.flags |= 1;
							dragStart.x = Application.mouse.position.x;
							dragStart.y = Application.mouse.position.y;
							dragState = 0;
							if (((TrayPiece) piece).kind == 7) {
								Renderer.particles.emitBurst(Application.mouse.position.x + Puzzle.offset.x, Application.mouse.position.y + Puzzle.offset.y, 16, 4, 1, 2);
								Renderer.particles.emitBurst(Application.mouse.position.x + Puzzle.offset.x, Application.mouse.position.y + Puzzle.offset.y, 16, 4, 4, 3);
								Renderer.particles.emitBurst(Application.mouse.position.x + Puzzle.offset.x, Application.mouse.position.y + Puzzle.offset.y, 16, 4, 6, 5);
							} else {
								Renderer.particles.emitBurst(Application.mouse.position.x + Puzzle.offset.x, Application.mouse.position.y + Puzzle.offset.y, 16, 12, ((TrayPiece) piece).kind, ((TrayPiece) piece).kind);
							}
							SoundBank.playSound(SoundBank.whooshSound);
						}
					}
				}
				Application.mouse.position.x += Puzzle.offset.x;
				Application.mouse.position.y += Puzzle.offset.y;
			}
			// A left press inside the board width either takes a piece from the tray strip below
			// the board or lifts a placed piece from its cell.
			if ((Application.mouse.pressed & 0x1) != 0) {
				if (Application.mouse.position.y >= 0 && Application.mouse.position.y < GameApplet.height) {
					if (Application.mouse.position.x >= 0 && Application.mouse.position.x < Renderer.board.width) {
						Application.mouse.pressed &= ~0x1;
						if (Application.mouse.position.y >= Renderer.board.height) {
							// Tray slots are 25 pixels wide from x 4; for example x 54 gives slot
							// 2. Only a piece not on the board, with offsetX negative, can be
							// taken.
							int slot = (Application.mouse.position.x - 4) / 25;
							if (slot < Puzzle.trayCount && Puzzle.trayPieces[slot].offsetX < 0) {
								draggedPiece = Puzzle.trayPieces[slot];
								Puzzle.trayPieces[slot].offsetY = -1;
								Puzzle.trayPieces[slot].owner.flags &= ~0x1;
							}
						} else {
							Application.mouse.position.x -= Puzzle.offset.x;
							Application.mouse.position.y -= Puzzle.offset.y;
							int cellX = Application.mouse.position.x / Puzzle.TILE_SIZE_X;
							int cellY = Application.mouse.position.y / Puzzle.TILE_SIZE_Y;
							if (cellX >= 0 && cellX < Puzzle.BOARD_COLS && cellY >= 0 && cellY < Puzzle.BOARD_ROWS) {
								BoardPiece piece = Puzzle.pieceGrid[cellY * Puzzle.BOARD_COLS + cellX];
								// A placed piece is lifted only from the cell it records, so
								// clicking any other cell it covers does nothing.
								if (piece != null && piece.status == 0 && piece.offsetX == cellX && piece.offsetY == cellY) {
									draggedPiece = (TrayPiece) piece;
									Puzzle.pieceGrid[cellY * Puzzle.BOARD_COLS + cellX] = null;
									draggedPiece.offsetX = -1;
									draggedPiece.offsetY = -1;
								}
							}
							Application.mouse.position.x += Puzzle.offset.x;
							Application.mouse.position.y += Puzzle.offset.y;
						}
					}
				}
				// Pickup effects: kind 7 gets three bursts of different colours, any other kind
				// one burst in its own colour.
				if (draggedPiece != null) {
					dragStart.x = Application.mouse.position.x;
					dragStart.y = Application.mouse.position.y;
					dragState = 0;
					if (draggedPiece.kind == 7) {
						Renderer.particles.emitBurst(Application.mouse.position.x, Application.mouse.position.y, 16, 4, 1, 2);
						Renderer.particles.emitBurst(Application.mouse.position.x, Application.mouse.position.y, 16, 4, 4, 3);
						Renderer.particles.emitBurst(Application.mouse.position.x, Application.mouse.position.y, 16, 4, 6, 5);
					} else {
						Renderer.particles.emitBurst(Application.mouse.position.x, Application.mouse.position.y, 16, 12, draggedPiece.kind, draggedPiece.kind);
					}
					SoundBank.playSound(SoundBank.pickupSound);
					// Picking up a piece in tutorial step 14 moves the tutorial back to step 13
					// with its panel.
					if (tutorialStep == 14) {
						tutorialPanel.detach();
						messages.scheduleNow(ResourceLoader.dataBank.getEvent(21));
						tutorialPanel = ResourceLoader.dataBank.getWidget(42);
						tutorialStep = 13;
					}
				}
			}
		} else {
			// For the trail, kind 7 takes a random colour from 1 to 6; each of the two emit checks
			// fires with a 1 in 16 chance.
			int kind = draggedPiece.kind;
			if (kind == 7) {
				kind = (int) Application.random(6.0F) + 1;
			}
			if ((Application.nextRandom() & 0xF) == 0) {
				Renderer.particles.emitParticle(Application.mouse.position.x, Application.mouse.position.y, 24, 0, kind);
			}
			if ((Application.nextRandom() & 0xF) == 0) {
				Renderer.particles.emitParticle(Application.mouse.position.x, Application.mouse.position.y, 24, 0, kind);
			}
			// releasing close to the pick-up point keeps the piece until the next click
			if (dragState == 0 && (Application.mouse.released & 0x1) != 0) {
				// Example: moving 6 across and 8 down gives distance 10, under 16, so the piece
				// stays attached with dragState 1.
				int dx = Application.mouse.position.x - dragStart.x;
				int dy = Application.mouse.position.y - dragStart.y;
				int dist = (int) Math.sqrt((float) (dx * dx + dy * dy));
				if (dist < 16) {
					dragState = 1;
					Application.mouse.released &= ~0x1;
				}
			}
			Application.mouse.position.x -= Puzzle.offset.x;
			Application.mouse.position.y -= Puzzle.offset.y;
			// A drop happens on a press in state 1 or on a release in state 0.
			if (dragState == 1 && (Application.mouse.pressed & 0x1) != 0 || dragState == 0 && (Application.mouse.released & 0x1) != 0) {
				if (Application.mouse.position.x >= 0 && Application.mouse.position.y >= 0 && Application.mouse.position.x < Renderer.board.width && Application.mouse.position.y < Renderer.board.height) {
					if (dragState == 1) {
						Application.mouse.pressed &= ~0x1;
					} else {
						Application.mouse.released &= ~0x1;
					}
					Application.mouse.released &= ~0x1;
					int cellX = Application.mouse.position.x / Puzzle.TILE_SIZE_X;
					int cellY = Application.mouse.position.y / Puzzle.TILE_SIZE_Y;
					if (cellX < Puzzle.BOARD_COLS && cellY < Puzzle.BOARD_ROWS) {
						int index = cellY * Puzzle.BOARD_COLS + cellX;
						BoardPiece piece = Puzzle.pieceGrid[index];
						// Dropping on another status 0 piece swaps them: the old one goes back to
						// the tray and the carried one takes its cell; any other status rejects
						// the drop.
						if (piece != null) {
							if (piece.status == 0) {
								piece.offsetX = -1;
								piece.offsetY = 0;
								((TrayPiece) piece).owner.flags |= 1;
								Puzzle.pieceGrid[index] = draggedPiece;
								draggedPiece.offsetX = (byte) cellX;
								draggedPiece.offsetY = (byte) cellY;
								SoundBank.playSound(SoundBank.thudSound);
							} else {
								draggedPiece.offsetX = -1;
								draggedPiece.offsetY = 0;
								draggedPiece.owner.flags |= 1;
								SoundBank.playSound(SoundBank.carBadSound);
							}
						} else if (Puzzle.boardCells[index] != 0 && Puzzle.boardCells[index] >= 7 && Puzzle.boardCells[index] <= 11) {
							Puzzle.pieceGrid[index] = draggedPiece;
							draggedPiece.offsetX = (byte) cellX;
							draggedPiece.offsetY = (byte) cellY;
							SoundBank.playSound(SoundBank.thudSound);
							if (tutorialStep == 13) {
								tutorialPanel.detach();
								messages.scheduleNow(ResourceLoader.dataBank.getEvent(22));
								tutorialPanel = ResourceLoader.dataBank.getWidget(43);
								tutorialStep = 14;
							}
						} else {
							draggedPiece.owner.flags |= 1;
							draggedPiece.offsetY = 0;
							if (Puzzle.boardCells[index] == 0) {
								SoundBank.playSound(SoundBank.whooshSound);
							} else {
								SoundBank.playSound(SoundBank.carBadSound);
							}
						}
					} else {
						draggedPiece.offsetX = -1;
						draggedPiece.offsetY = 0;
						draggedPiece.owner.flags |= 1;
						SoundBank.playSound(SoundBank.carBadSound);
					}
				} else {
					draggedPiece.offsetX = -1;
					draggedPiece.offsetY = 0;
					draggedPiece.owner.flags |= 1;
					SoundBank.playSound(SoundBank.whooshSound);
				}
				if (draggedPiece.kind == 7) {
					Renderer.particles.emitBurst(Application.mouse.position.x + Puzzle.offset.x, Application.mouse.position.y + Puzzle.offset.y, 16, 4, 1, 2);
					Renderer.particles.emitBurst(Application.mouse.position.x + Puzzle.offset.x, Application.mouse.position.y + Puzzle.offset.y, 16, 4, 4, 3);
					Renderer.particles.emitBurst(Application.mouse.position.x + Puzzle.offset.x, Application.mouse.position.y + Puzzle.offset.y, 16, 4, 6, 5);
				} else {
					Renderer.particles.emitBurst(Application.mouse.position.x + Puzzle.offset.x, Application.mouse.position.y + Puzzle.offset.y, 16, 12, draggedPiece.kind, draggedPiece.kind);
				}
				// Every drop path ends with nothing carried.
				draggedPiece = null;
			}
			Application.mouse.position.x += Puzzle.offset.x;
			Application.mouse.position.y += Puzzle.offset.y;
		}
	}

	private void updateFireworks(int delta) {
		celebrationTime += delta;
		// Each full second launches two bursts, and a large delta launches several pairs; for
		// example 2500 ms from zero gives two pairs and leaves 500.
		while (celebrationTime > 1000) {
			celebrationTime -= 1000;
			for (int i = 0; i < 2; i++) {
				int spawner;
				// pick a launch point different from the previous one
				for (spawner = lastFirework; spawner == lastFirework; spawner = (int) (Math.random() * 6.999899864196777)) {
				}
				lastFirework = spawner;
				// Burst colour is the launch point's index plus one, giving colours 1 to 7.
				Renderer.particles.emitBurst(fireworkX[spawner], fireworkY[spawner], 16, 12, spawner + 1, spawner + 1);
			}
		}
	}

	private void paintCars(Renderer gfx) {
		gfx.setLayer(1);
		for (int i = 0; i < Puzzle.carGrid.length; i++) {
			Actor actor = Puzzle.carGrid[i];
			// An actor appears in every grid cell it occupies but is drawn only at its
			// occupiedIndex, so it is drawn once.
			if (actor != null && actor.occupiedIndex == i) {
				int baseX = -13;
				int baseY = -13;
				int angle = actor.heading;
				// Positions scale by 25/32 across and 19/32 down; for example posX 64 and posY 64
				// give x 37 and y 25 after the -13 base.
				int x = (int) (baseX + actor.posX * 0.78125F);
				int y = (int) (baseY + actor.posY * 0.59375F);
				int sx;
				int sy;
				if (Puzzle.flipped) {
					sx = x + shadowDxA[angle];
					sy = y + shadowDyA[angle];
				} else {
					sx = x + shadowDxB[angle];
					sy = y + shadowDyB[angle];
				}
				// Depth falls as sy grows, ordering cars by their screen row on layer 1.
				gfx.setDepth(640 - (sy + 22));
				// Each heading has its own 26-pixel column in the car type's sprite strip.
				gfx.drawImage(ResourceLoader.carSprites[actor.type], sx, sy, sx + 26, sy + 26, actor.heading * 26, 0, actor.heading * 26 + 26, 26);
			}
		}
		gfx.setLayer(0);
	}

	private void paintPieces(Renderer gfx) {
		// Placed pieces are dimmed while the simulation runs.
		if (phase == 2) {
			gfx.setDimmed(true);
		}
		for (int i = 0; i < Puzzle.trayCount; i++) {
			TrayPiece state = Puzzle.trayPieces[i];
			// Only pieces with a board cell, offsetX zero or more, are drawn, each inset 9 by 3
			// inside its cell.
			if (state.offsetX >= 0) {
				int x = state.offsetX * Puzzle.TILE_SIZE_X + 9;
				int y = state.offsetY * Puzzle.TILE_SIZE_Y + 3;
				int sx = state.mode * 32;
				int sy = (state.kind - 1) * 32;
				gfx.drawImage(ResourceLoader.dataBank.getBitmap(5), x, y, x + 32, y + 32, sx, sy, sx + 32, sy + 32);
			}
		}
		if (phase == 2) {
			gfx.setDimmed(false);
		}
	}

	private void paintRoads(Renderer gfx) {
		for (int i = 0; i < Puzzle.activeUnitCount; i++) {
			Puzzle.activeUnits[i].draw(gfx);
		}
	}

	/**
	 * Phase 0 commands go to onMenuCommand and phase 5 commands to onEndScreenCommand. All others
	 * are handled here.
	 */
	public void onCommand(int command) {
		if (phase == 0) {
			onMenuCommand(command);
			return;
		}
		if (phase == 5) {
			onEndScreenCommand(command);
			return;
		}
		switch (command) {
		case 18:
			if (tutorialStep == 44 && tutorialPanel != null) {
				tutorialPanel.detach();
			}
			// Commands 18 and 17 turn fast mode off and on; each toggles only when needed, so
			// repeating either is harmless.
			if (fastMode) {
				toggleFastMode();
			}
			break;
		case 17:
			if (tutorialStep == 44) {
				tutorialPanel.detach();
			}
			if (!fastMode) {
				toggleFastMode();
			}
			break;
		case 11:
			result = 0;
			break;
		case 0:
			highlightTime = 0;
			messages.cancel(ResourceLoader.dataBank.getEvent(16));
			ResourceLoader.dataBank.getWidget(9).detach();
			ResourceLoader.dataBank.getWidget(10).detach();
			if (tutorialPanel != null) {
				tutorialPanel.detach();
			}
			break;
		case 49:
			tutorialStep = 13;
			tutorialPanel = ResourceLoader.dataBank.getWidget(42);
			break;
		case 48:
			tutorialStep = 12;
			tutorialPanel = ResourceLoader.dataBank.getWidget(41);
			// Exactly one of widgets 391 and 396 gets bit 0, depending on the layout flip.
			if (Puzzle.isFlipped()) {
				ResourceLoader.dataBank.getWidget(391).flags |= 0x1;
				ResourceLoader.dataBank.getWidget(396).flags &= ~0x1;
			} else {
				ResourceLoader.dataBank.getWidget(396).flags |= 0x1;
				ResourceLoader.dataBank.getWidget(391).flags &= ~0x1;
			}
			break;
		case 19:
			takePiecesBack();
			break;
		case 54:
			tutorialStep = 42;
			tutorialPanel = ResourceLoader.dataBank.getWidget(51);
			if (Puzzle.isFlipped()) {
				ResourceLoader.dataBank.getWidget(739).flags |= 0x1;
				ResourceLoader.dataBank.getWidget(776).flags &= ~0x1;
			} else {
				ResourceLoader.dataBank.getWidget(776).flags |= 0x1;
				ResourceLoader.dataBank.getWidget(739).flags &= ~0x1;
			}
			break;
		case 55:
			tutorialStep = 43;
			tutorialPanel = ResourceLoader.dataBank.getWidget(52);
			break;
		case 20:
			paused = true;
			scene.dispatch(16);
			break;
		case 51:
			// The maximum value keeps the slot highlight on until command 52 clears it.
			highlightTime = Integer.MAX_VALUE;
			bonusSparkle = 0;
			tutorialStep = 32;
			tutorialPanel = ResourceLoader.dataBank.getWidget(48);
			break;
		case 52:
			highlightTime = 0;
			tutorialStep = 33;
			tutorialPanel = ResourceLoader.dataBank.getWidget(49);
			break;
		case 59:
			tutorialStep = 54;
			tutorialPanel = ResourceLoader.dataBank.getWidget(57);
			break;
		case 21:
			if (tutorialStep == 0) {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(16));
			}
			// Highlights unlocked slots for three seconds; outside the tutorial it also
			// reschedules event 16.
			highlightTime = 3000;
			bonusSparkle = 0;
			break;
		case 2:
			if (tutorialPanel != null) {
				tutorialPanel.detach();
				tutorialPanel = null;
			}
			paused = false;
			messages.cancel(ResourceLoader.dataBank.getEvent(16));
			ResourceLoader.dataBank.getWidget(9).detach();
			ResourceLoader.dataBank.getWidget(10).detach();
			// Leaving starts a phase 3 fade-out to the end screen, flags that the menu should
			// dispatch 35 on its next fade-in, and holds the menu wipe until command 44.
			phase = 3;
			playing = false;
			leftGame = true;
			pickerBusy = true;
			break;
		case 6:
			levelComplete();
			break;
		case 61:
			resumeRequested = true;
			break;
		case 5:
			if (tutorialPanel != null) {
				tutorialPanel.detach();
				tutorialPanel = null;
			}
			if (tutorialStep == 44 && fastMode) {
				scene.dispatch(18);
			}
			// Step 200 leaves the tutorial branch of updateButtons with no matching case until
			// retryLevel sets a real step after the fade.
			tutorialStep = 200;
			nextLevel();
			break;
		case 15:
			startRound();
			break;
		case 1:
			paused = false;
			if (tutorialPanel != null) {
				Application.root.addChild(tutorialPanel);
			}
			break;
		case 16:
			endRound();
			break;
		case 7:
			clearCelebration();
			break;
		case 24:
			paintScoreBar();
			break;
		case 25:
			paintHud();
			break;
		case 26:
			// Toggles sound and writes the settings to the save store straight away.
			SoundBank.setSoundEnabled(!SoundBank.isSoundEnabled());
			saveStore.put("data", ResourceLoader.buildStatus());
			saveStore.save();
			break;
		}
	}

	public void onEndScreenCommand(int command) {
		switch (command) {
		case 46:
			// Opens a web page in a new browser window.
			openUrl("http://www.studio.example/games/traffic_deluxe.php");
			break;
		case 44:
			// Puts the picker on the current puzzle and lets the menu fade in again.
			levelPicker.puzzleIndex = levelNumber;
			levelPicker.refreshLayout();
			pickerBusy = false;
			break;
		}
	}

	public void onMenuCommand(int command) {
		switch (command) {
		case 44:
			levelPicker.puzzleIndex = levelNumber;
			levelPicker.refreshLayout();
			// Repaints the static layer in the sky colour before the picker shows.
			Renderer gfx = applet.renderer.begin();
			gfx.setLayer(3);
			gfx.setColor(new Color(192, 192, 255));
			gfx.fillRect(0, 0, 512, 384);
			gfx.flush();
			gfx.setLayer(0);
			Application.resetSession();
			pickerBusy = false;
			break;
		case 39:
			// Each settings command persists at once through buildStatus and save.
			ResourceLoader.setFlipped(true);
			saveStore.put("data", ResourceLoader.buildStatus());
			saveStore.save();
			break;
		case 40:
			ResourceLoader.setFlipped(false);
			saveStore.put("data", ResourceLoader.buildStatus());
			saveStore.save();
			break;
		case 35:
			levelPicker.refreshLayout();
			break;
		case 42:
			musicOn = !musicOn;
			saveStore.put("data", ResourceLoader.buildStatus());
			saveStore.save();
			break;
		case 41:
			SoundBank.setSoundEnabled(!SoundBank.isSoundEnabled());
			saveStore.put("data", ResourceLoader.buildStatus());
			saveStore.save();
			break;
		case 38:
			// Records the chosen pack and puzzle; updateMenu then closes the wipe and starts the
			// game.
			playing = true;
			currentLevel = ResourceLoader.levels[levelPicker.levelIndex];
			levelNumber = levelPicker.puzzleIndex;
			break;
		case 31:
			credits.restart();
			break;
		case 36:
			levelPicker.nextUnsolved();
			break;
		case 43:
			openUrl("http://www.studio.example");
			break;
		}
	}

	private void startRound() {
		if (tutorialStep == 14) {
			tutorialPanel.detach();
		} else if (tutorialStep == 21) {
			tutorialPanel.detach();
			messages.scheduleNow(ResourceLoader.dataBank.getEvent(24));
			tutorialStep = 22;
			tutorialPanel = ResourceLoader.dataBank.getWidget(45);
		} else if (tutorialStep == 43 && (Puzzle.trayPieces[0].offsetX >= 0 || Puzzle.trayPieces[2].offsetX >= 0)) {
			hintDelay = 5000;
		}
		// Every start counts as an attempt, but the display stops at 999; the 1200th attempt still
		// shows 999.
		int count = ++attempts;
		if (count > 999) {
			count = 999;
		}
		attemptCounter.value = count;
		result = 0;
		// Counts are refreshed before phase 2 so that simulate judges the new round.
		Puzzle.recount();
		phase = 2;
	}

	private void endRound() {
		hintDelay = 0;
		// In step 22, a pause returns the tutorial to step 21, and a round stopped without a
		// result moves it to step 23.
		if (tutorialStep == 22) {
			tutorialPanel.detach();
			if (paused) {
				tutorialPanel.detach();
				tutorialStep = 21;
				tutorialPanel = ResourceLoader.dataBank.getWidget(44);
			} else if (result == 0) {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(25));
				tutorialStep = 23;
				tutorialPanel = ResourceLoader.dataBank.getWidget(46);
			}
		} else if (tutorialStep == 44) {
			// Step 44 leaves fast mode and, unless the puzzle was solved, goes back to step 43.
			scene.dispatch(18);
			if (result <= 0) {
				if (!paused) {
					messages.scheduleNow(ResourceLoader.dataBank.getEvent(31));
				}
				tutorialStep = 43;
				tutorialPanel = ResourceLoader.dataBank.getWidget(52);
			}
		}
		highlightTime = 0;
		phase = 1;
		// Returns to editing with actors released and the units laid out again.
		Actor.releaseAll();
		Puzzle.resetBoard(false);
	}

	private void toggleFastMode() {
		fastMode = !fastMode;
	}

	private void takePiecesBack() {
		Puzzle.resetBoard(true);
	}

	private void levelComplete() {
		int previousMask = currentLevel.solvedMask;
		// Example: puzzleCount 5 gives fullMask 31; with previousMask 15, solving puzzle 4 makes
		// solvedMask 31 and runs the completion messages.
		int fullMask = (1 << currentLevel.puzzleCount) - 1;
		celebrating = true;
		currentLevel.solvedMask |= 1 << levelNumber;
		saveStore.put("data", ResourceLoader.buildStatus());
		saveStore.save();
		// The completion messages run only when this solve finishes the pack, never again for a
		// pack already complete.
		if (fullMask != previousMask && currentLevel.solvedMask == fullMask) {
			int n;
			for (n = 0; n < ResourceLoader.levelCount; n++) {
				// Stops at the first pack that still has unsolved puzzles; reaching levelCount
				// means every pack is complete.
				if (ResourceLoader.levels[n].solvedMask != (1 << ResourceLoader.levels[n].puzzleCount) - 1) {
					break;
				}
			}
			if (n == ResourceLoader.levelCount) {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(39));
				return;
			} else if (currentLevel == ResourceLoader.levels[0]) {
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(37));
				return;
			} else {
				((Animation) ResourceLoader.dataBank.getWidget(999)).setText(praise[levelPicker.levelIndex]);
				((Animation) ResourceLoader.dataBank.getWidget(1001)).setText(currentLevel.caption);
				messages.scheduleNow(ResourceLoader.dataBank.getEvent(38));
			}
		}
	}

	private void clearCelebration() {
		result = 0;
		celebrating = false;
	}

	/**
	 * Picks the next puzzle and starts the phase 4 fade-out; tick then calls retryLevel, which
	 * loads levelNumber.
	 */
	private void nextLevel() {
		phase = 4;
		messages.scheduleNow(ResourceLoader.dataBank.getEvent(17));
		celebrating = false;
		// Only available puzzles count; for example puzzleCount 4 with availableMask 6 gives 6, so
		// puzzles 1 and 2 are the ones that must be solved.
		int available = (1 << currentLevel.puzzleCount) - 1 & currentLevel.availableMask;
		if (currentLevel.solvedMask != available) {
			levelNumber++;
			// Searches forward with wrap-around for an available, unsolved puzzle. Example:
			// solvedMask 7 and levelNumber 0 skip puzzles 1 and 2 and stop at 3.
			for (int i = 0; i < currentLevel.puzzleCount; i++) {
				if (levelNumber >= currentLevel.puzzleCount) {
					levelNumber = 0;
				}
				if ((currentLevel.availableMask & 1 << levelNumber) != 0 && (currentLevel.solvedMask & 1 << levelNumber) == 0) {
					break;
				}
				levelNumber++;
			}
		} else {
			// When every available puzzle is solved it simply moves to the next index, wrapping to
			// 0.
			levelNumber++;
			if (levelNumber >= currentLevel.puzzleCount) {
				levelNumber = 0;
			}
		}
	}

	/**
	 * Reloads the puzzle at levelNumber as a new game and picks the tutorial step from the puzzle
	 * now active.
	 */
	private void retryLevel() {
		messages.scheduleNow(ResourceLoader.dataBank.getEvent(18));
		loadLevel(true);
		resetRound();
		if (Puzzle.active == ResourceLoader.levels[0].puzzles[0]) {
			tutorialStep = 11;
		} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[1]) {
			tutorialStep = 21;
		} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[2]) {
			tutorialStep = 31;
		} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[3]) {
			tutorialStep = 41;
		} else if (Puzzle.active == ResourceLoader.levels[0].puzzles[4]) {
			tutorialStep = 51;
		} else {
			tutorialStep = 0;
		}
	}

	/**
	 * Paints widgets 8 and 0 into static layer 2, so they need no repainting each frame.
	 */
	private void paintScoreBar() {
		Renderer gfx = applet.renderer.begin();
		gfx.setAutoClear(false);
		gfx.setDepth(32767);
		gfx.setLayer(2);
		ResourceLoader.dataBank.getWidget(8).paint(gfx);
		ResourceLoader.dataBank.getWidget(0).paint(gfx);
		gfx.flush();
		gfx.setLayer(0);
	}

	/**
	 * Erases the rectangles of widgets 8 and 0 in static layer 2 with the background colour.
	 */
	private void paintHud() {
		Renderer gfx = applet.renderer.begin();
		gfx.setAutoClear(false);
		gfx.setDepth(32767);
		gfx.setColor(Colors.background);
		gfx.setLayer(2);
		Widget scoreBar = ResourceLoader.dataBank.getWidget(8);
		gfx.fillRect(scoreBar.image.x, scoreBar.image.y, scoreBar.image.width, scoreBar.image.height);
		Widget hud = ResourceLoader.dataBank.getWidget(0);
		gfx.fillRect(hud.image.x, hud.image.y, hud.image.width, hud.image.height);
		gfx.flush();
		gfx.setLayer(0);
	}

	/**
	 * Unlocks nothing while a result is pending or a piece is being carried. Each slot's unlocked bit
	 * is set only once.
	 */
	private void checkBonuses() {
		if (result != 0) {
			return;
		}
		if (draggedPiece != null) {
			return;
		}
		Puzzle puzzle = currentLevel.puzzles[levelNumber];
		// each bonus slot unlocks after its minute count (one byte per slot) has passed
		for (int i = 0; i < puzzle.slotCount; i++) {
			if ((puzzle.unlockedSlots & 1 << i) == 0) {
				// Each slot's byte gives minutes; for example slotMask 0x0302 unlocks slot 0 at
				// 120 s and slot 1 at 180 s. A zero byte unlocks at once, since elapsed / 1000 is
				// already 0 at -500.
				if ((puzzle.slotMask >> 8 * i & 0xFF) * 60 <= elapsed / 1000) {
					puzzle.unlockedSlots |= 1 << i;
					bonusSparkle = 1;
				}
			}
		}
	}
}

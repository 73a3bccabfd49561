/*
 * Runs a game inside an applet that is its own ImageProducer. start sizes the surface, builds the
 * colour model, back buffer, toolkit image and DoubleBuffer, then starts a "game" thread. That
 * thread reads page parameters and refuses to continue if another instance is bumping the shared
 * static run counter. Otherwise it shows a LoadingScreen and enters a fixed-step loop that ticks
 * the GameState in frameDelay steps, renders, and pushes the pixel array to the image consumer.
 * The AWT paint and repaint overrides are empty, so all drawing comes from the game thread.
 */
import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public abstract class GameApplet extends Applet implements ImageProducer, Runnable {
    /**
     * Surface size; start replaces these with the applet's real size before any buffer is built.
     */
    static int width = 512;
    static int height = 384;
    public int frameDelay = 20;
    public short fps = 0;
    public Image toolkitImage = null;
    public Image backBuffer = null;
    private ImageConsumer consumer = null;
    private DirectColorModel colorModel = null;
    private boolean frameReady = false;
    public DoubleBuffer renderer = null;
    private Thread gameThread = null;
    private StatsLogger statsLogger = null;
    private GameState gameState = null;
    public boolean loading = true;
    /**
     * These statics are shared by every instance loaded by the same class loader, which is why the
     * constructor resets them.
     */
    static volatile Resource appInfo = null;
    static volatile boolean hasThirdPartyLogo = false;
    static volatile Image logoImage = null;
    static volatile Image loadingImage = null;
    static volatile Image spareImage = null;
    /**
     * Incremented by run and by every frame of the game loop; a newly started run watches it to
     * detect a live instance.
     */
    public static volatile int runCounter;
    public static int gameId = -1;
    public static String gameName = "";
    public static LoadingScreen loader = null;
    public static GameApplet instance = null;
    static boolean compatibilityMode = true;

    String getCopyright() {
        return "(c) 2006-2008 Example Studio Ltd";
    }

    /**
     * Registers itself as the static instance and resets static fields so values left by an
     * earlier instance are not kept.
     */
    GameApplet() {
        GameApplet.instance = this;
        this.toolkitImage = null;
        this.backBuffer = null;
        this.consumer = null;
        this.colorModel = null;
        this.frameReady = false;
        this.renderer = null;
        this.gameThread = null;
        this.statsLogger = null;
        this.gameState = null;
        this.frameDelay = 20;
        this.fps = 0;
        this.printBanner();
        GameApplet.appInfo = null;
        GameApplet.hasThirdPartyLogo = false;
        GameApplet.logoImage = null;
        GameApplet.loadingImage = null;
        GameApplet.spareImage = null;
        GameApplet.gameId = -1;
        GameApplet.gameName = "";
    }

    void printBanner() {
        int lineWidth = 32;
        printCentered("--------------------------------", lineWidth);
        printCentered(getCopyright(), lineWidth);
        printCentered("All rights reserved", lineWidth);
        printCentered((String)null, lineWidth);
        printCentered("www.studio.example", lineWidth);
        printCentered("--------------------------------", lineWidth);
        String property = System.getProperty("java.version");
        if (property == null) {
            System.err.println(" ** Failed to detected JAVA version **");
            System.err.println("Falling back to 1.1 compatibility mode");
        } else {
            System.err.println(new StringBuffer().append("Detected JAVA version: ").append(property).toString());
            byte[] bytes = property.getBytes();
            try {
                // Compares the first three bytes with ASCII '1', '.' and '4': "1.6.0" clears
                // compatibility mode and "1.3.1" keeps it. A version string shorter than three
                // bytes throws, is caught, and leaves the mode on.
                if (bytes[0] >= 49 && bytes[1] == 46 && bytes[2] >= 52) {
                    GameApplet.compatibilityMode = false;
                }
            }
            catch (ArrayIndexOutOfBoundsException ex) {}
        }
        printCentered("--------------------------------", lineWidth);
    }

    static void printCentered(final String text, final int lineWidth) {
        if (text != null) {
            int length = text.length();
            String padding = new String();
            // Subtraction binds tighter than the shift, so this is half the spare width: a
            // 19-character line in 32 columns gets 6 spaces, and text longer than the line gets
            // none.
            final int padCount = lineWidth - length >> 1;
            for (int i = 0; i < padCount; ++i) {
                padding = new StringBuffer().append(padding).append(" ").toString();
            }
            final String line = new StringBuffer().append(padding).append(text).toString();
            System.err.println(line);
        }
        else {
            // A null line prints a single space as a blank separator.
            System.err.println(" ");
        }
    }

    static void printWarning() {
        System.err.println(" ");
        System.err.println("--------------------------------------");
        System.err.println("WARNING: This program is protected");
        System.err.println(" by international copyright law.");
        System.err.println(" ");
        System.err.println(" Copying, distributing, reverse");
        System.err.println(" engineering of this product are");
        System.err.println(" strictly prohibited.");
        System.err.println("--------------------------------------");
        System.err.println("For more information visit our website");
        System.err.println(" ");
        System.err.println("         www.studio.example");
        System.err.println("--------------------------------------");
        System.err.println(" ");
    }

    public String getAppletInfo() {
        if (GameApplet.appInfo != null) {
            return GameApplet.appInfo.getName();
        }
        return "";
    }

    protected void onLoad() {
    }

    protected void setGameState(final GameState gameState, final int updatesPerSecond) {
        this.gameState = gameState;
        // Integer milliseconds per step: 50 updates a second gives 20, 60 gives 16, and 0 throws
        // ArithmeticException.
        this.frameDelay = 1000 / updatesPerSecond;
    }

    /**
     * With these overrides empty, AWT repaint requests draw nothing; frames reach the screen only
     * through flushFrame.
     */
    public void repaint() {
    }

    public void repaint(final int x, final int y, final int rectWidth, final int rectHeight) {
    }

    public void repaint(final long time) {
    }

    public void paint(final Graphics graphics) {
    }

    public void paintAll(final Graphics graphics) {
    }

    public void update(final Graphics graphics) {
    }

    public void init() {
    }

    /**
     * Any failure reading the size or building buffers returns without starting the thread.
     */
    public void start() {
        try {
            GameApplet.width = this.getWidth();
            GameApplet.height = this.getHeight();
            this.initGraphics();
        }
        catch (Exception ex) {
            return;
        }
        // Stops a second start from launching another thread while one runs; runGameLoop clears
        // gameThread on exit so a later start can launch again.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(6);
            this.gameThread.setName("game");
            this.gameThread.start();
            AudioManager.init();
        }
    }

    public void stop() {
        if (this.gameThread != null) {
            // The interrupt makes the loop's next Thread.sleep throw InterruptedException, which
            // ends runGameLoop.
            this.gameThread.interrupt();
        }
        // The logger is closed here only once loading has finished and Application.running is set.
        if (this.statsLogger != null && !this.loading && Application.running != null) {
            this.statsLogger.close();
        }
    }

    public void run() {
        final String gidParameter = this.getParameter("gid");
        if (gidParameter != null) {
            try {
                // Integer.decode also accepts hex with 0x or # and octal with a leading 0; any bad
                // value falls back to -1.
                GameApplet.gameId = Integer.decode(gidParameter);
            }
            catch (Exception ex) {
                GameApplet.gameId = -1;
            }
        }
        final String nameParameter = this.getParameter("n");
        if (nameParameter != null) {
            GameApplet.gameName = nameParameter;
        }
        GameApplet.hasThirdPartyLogo = (this.getParameter("ThirdPartyLogo") != null);
        if (nameParameter != null) {
            GameApplet.gameName = nameParameter;
        }
        this.loading = true;
        // Takes a ticket, waits 200 ms, then compares; any increment in between means another run
        // or a live game loop shares this counter.
        ++GameApplet.runCounter;
        final int runCounter = GameApplet.runCounter;
        try {
            Thread.sleep(200L);
            if (runCounter != GameApplet.runCounter) {
                System.err.println("Already running...");
                int delay = 0;
                // Redraws the error at once and then every 5 seconds until the thread is
                // interrupted.
                while (true) {
                    final Graphics graphics = this.getGraphics();
                    graphics.setColor(Colors.background);
                    graphics.fillRect(0, 0, GameApplet.width, GameApplet.height);
                    graphics.setColor(Colors.text);
                    graphics.drawString("ERROR: This game is already running in another window", 16, 48);
                    graphics.dispose();
                    Thread.sleep((long)delay);
                    delay = 5000;
                }
            }
            this.loading = false;
            GameApplet.loader = new LoadingScreen(this, GameApplet.gameName, "Loading Game Code", GameApplet.width, GameApplet.height, false);
            Thread.sleep(100L);
        }
        catch (InterruptedException ex2) {
            System.err.println("Exiting...");
            return;
        }
        this.runGameLoop();
    }

    /**
     * Startup order is attach, prepare, open the stats logger, onLoad, clear, start, and then wait
     * for the game state before the first frame. Every exit, normal or by exception, ends by
     * pausing the game state and clearing gameThread.
     */
    public void runGameLoop() {
        try {
            try {
                Application.attach(this);
                GameApplet.loader.stage = 1;
            }
            catch (NoClassDefFoundError noClassDefFoundError) {
                GameApplet.loader.fail();
                printWarning();
                System.err.flush();
                // Rethrowing as InterruptedException sends the missing-class case to the quiet
                // exit instead of the error-logging path.
                throw new InterruptedException();
            }
            Application.prepare(this);
            (this.statsLogger = new StatsLogger(GameApplet.gameId)).open();
            this.onLoad();
            this.renderer.graphics.clear();
            Application.start(this);
            this.gameState.waitFor();
            // From here flushFrame pushes renderer pixels instead of showing the back buffer.
            this.invalidateFrame();
            int accumulated = 0;
            long fpsTime = 0L;
            short frameCount = 0;
            this.fps = 0;
            Application.beginLoop();
            this.statsLogger.start();
            long frameStart;
            while (true) {
                ++GameApplet.runCounter;
                frameStart = System.currentTimeMillis();
                Application.tick();
                accumulated = (int)(accumulated + Application.frameTime);
                // Capping at one second limits catch-up after a stall to 1000 / frameDelay steps,
                // which is 50 at 20 ms.
                if (accumulated > 1000) {
                    accumulated = 1000;
                }
                fpsTime += Application.frameTime;
                if (fpsTime > 1000L) {
                    this.fps = frameCount;
                    // Reports the rate over the real window, so 55 frames in 1010 ms records about
                    // 54.5. Time past 1000 ms carries over, and the reporting frame itself is not
                    // counted.
                    this.statsLogger.record(this.fps * 1000 / (float)fpsTime);
                    fpsTime -= 1000L;
                    frameCount = 0;
                }
                else {
                    ++frameCount;
                }
                boolean updated = false;
                boolean firstStep = true;
                if (accumulated >= this.frameDelay) {
                    Widget.tooltipShown = false;
                }
                // Fixed steps drain the accumulator; only the first step of a batch gets firstStep
                // true, and the tooltip flag is reset only when at least one step will run.
                while (accumulated >= this.frameDelay) {
                    updated = true;
                    this.gameState.tick(this.frameDelay, firstStep);
                    firstStep = false;
                    accumulated -= this.frameDelay;
                }
                if (updated) {
                    // A frame is rendered only after at least one step; a null Renderer or a
                    // failed flush ends the loop through InterruptedException.
                    final Renderer begin = this.renderer.begin();
                    if (begin == null) {
                        throw new InterruptedException();
                    }
                    this.gameState.render(begin);
                    this.gameState.update(begin);
                    if (!this.flushFrame()) {
                        throw new InterruptedException();
                    }
                }
                final long frameEnd = System.currentTimeMillis();
                // Sleeps for what is left of the step: with frameDelay 20 and 7 ms of work it
                // sleeps 13, and never a negative amount.
                long sleepTime = this.frameDelay - (frameEnd - frameStart);
                if (sleepTime < 0L) {
                    sleepTime = 0L;
                }
                Thread.sleep(sleepTime);
            }
        }
        catch (InterruptedException ex) {}
        catch (Exception ex2) {
            System.err.println(ex2.toString());
            ex2.printStackTrace();
            if (this.statsLogger != null) {
                this.statsLogger.logError(ex2.toString());
                this.statsLogger.close();
            }
        }
        if (this.gameState != null) {
            this.gameState.pause();
        }
        System.err.println("Exiting...");
        this.gameThread = null;
    }

    public void initGraphics() {
        // 32-bit pixels laid out as 0xRRGGBB with alpha mask 0, so the top byte of each pixel int
        // is ignored when the consumer reads it.
        this.colorModel = new DirectColorModel(32, 16711680, 65280, 255, 0);
        this.backBuffer = this.createImage(GameApplet.width, GameApplet.height);
        // The toolkit image pulls its pixels from this producer through startProduction, which
        // registers the consumer that flushFrame feeds.
        this.toolkitImage = Toolkit.getDefaultToolkit().createImage(this);
        this.renderer = new DoubleBuffer(this);
    }

    public void addInputListeners(final InputHandler keyListener) {
        this.addKeyListener(keyListener);
        this.addMouseListener(keyListener);
        this.addMouseMotionListener(keyListener);
    }

    /**
     * Synchronized with addConsumer so the consumer cannot change mid-push. Returns false when
     * there is no Graphics or any exception occurs, which the loop treats as a reason to stop.
     */
    public synchronized boolean flushFrame() {
        try {
            final Graphics graphics = this.getGraphics();
            if (graphics == null) {
                return false;
            }
            if (this.frameReady) {
                final int[] pixels = this.renderer.graphics.getPixels();
                if (this.consumer != null) {
                    this.consumer.setPixels(0, 0, GameApplet.width, GameApplet.height, this.colorModel, pixels, 0, GameApplet.width);
                    // 2 is ImageConsumer.SINGLEFRAMEDONE: this frame is finished but more may
                    // follow.
                    this.consumer.imageComplete(2);
                }
                if (this.toolkitImage != null) {
                    graphics.drawImage(this.toolkitImage, 0, 0, GameApplet.width, GameApplet.height, null);
                }
            }
            else if (this.backBuffer != null) {
                graphics.drawImage(this.backBuffer, 0, 0, GameApplet.width, GameApplet.height, null);
            }
            graphics.dispose();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public void invalidateFrame() {
        this.backBuffer = null;
        this.frameReady = true;
    }

    public Graphics createGraphics() {
        return this.renderer.getGraphics(this);
    }

    public synchronized void addConsumer(final ImageConsumer consumer) {
        // Only one consumer is held, and a later registration replaces it.
        this.consumer = consumer;
        this.consumer.setDimensions(GameApplet.width, GameApplet.height);
        // 30 combines TOPDOWNLEFTRIGHT, COMPLETESCANLINES, SINGLEPASS and SINGLEFRAME, matching
        // the whole-frame pushes in flushFrame.
        this.consumer.setHints(30);
        this.consumer.setColorModel(this.colorModel);
    }

    public synchronized boolean isConsumer(final ImageConsumer imageConsumer) {
        return true;
    }

    /**
     * Removal is ignored, so the last consumer keeps receiving frames.
     */
    public synchronized void removeConsumer(final ImageConsumer imageConsumer) {
    }

    public void startProduction(final ImageConsumer imageConsumer) {
        this.addConsumer(imageConsumer);
    }

    public void requestTopDownLeftRightResend(final ImageConsumer imageConsumer) {
    }
}

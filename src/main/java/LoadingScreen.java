import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Paints the loading progress into the applet's back buffer and flushes it to the screen, from a
 * painter thread of its own, from construction until finish, when the game loop takes the
 * screen over. A failure stays on the screen.
 */
class LoadingScreen implements Runnable {
    /**
     * 0 while the game code loads, 1 once it has: the progress bar shows from then on.
     */
    volatile int stage;
    /**
     * The first and the second logo, shown once ResourceLoader has them.
     */
    volatile Image logo;
    volatile Image secondLogo;
    /**
     * Progress of the current phase, 0 to 1.
     */
    volatile float progress;
    private GameApplet applet;
    private String name;
    private volatile String status;
    private volatile String error = null;
    private int width;
    private int height;
    private Thread painter;
    private boolean done = false;
    private boolean repaintNow = false;

    /**
     * With immediate set, the first frame is painted at once rather than at the painter's next
     * beat (every 100 ms).
     */
    LoadingScreen(GameApplet applet, String name, String status, int width, int height, boolean immediate) {
        this.applet = applet;
        this.name = name;
        this.status = status;
        this.width = width;
        this.height = height;
        this.painter = new Thread(this);
        this.painter.setDaemon(true);
        this.painter.setName("loading");
        this.painter.start();
        if (immediate) {
            this.wake();
        }
    }

    void showStatus(String text, boolean immediate) {
        this.status = text;
        if (immediate) {
            this.wake();
        }
    }

    /**
     * The game code failed to load.
     */
    void fail() {
        this.error = "ERROR: The game code failed to load";
        this.wake();
    }

    /**
     * The game data failed to load (ResourceLoader state -2).
     */
    void failData() {
        this.error = "ERROR: The game data failed to load";
        this.wake();
    }

    /**
     * Loading is over: the painter stops before this returns.
     */
    void finish() {
        synchronized (this) {
            this.done = true;
            this.notifyAll();
        }
        try {
            this.painter.join();
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void wake() {
        this.repaintNow = true;
        this.notifyAll();
    }

    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    if (!this.repaintNow && !this.done) {
                        this.wait(100L);
                    }
                    this.repaintNow = false;
                    if (this.done) {
                        return;
                    }
                }
                this.paintFrame();
            }
        }
        catch (InterruptedException ex) {}
    }

    private void paintFrame() {
        final Graphics graphics = this.applet.createGraphics();
        if (graphics == null) {
            return;
        }
        final FontMetrics metrics = graphics.getFontMetrics();
        graphics.setColor(Colors.background);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(Colors.text);
        graphics.drawString(this.name, (this.width - metrics.stringWidth(this.name)) / 2, 24);
        this.drawCentered(graphics, this.logo, this.height / 4);
        this.drawCentered(graphics, this.secondLogo, this.height * 3 / 4);
        final int barY = this.height / 2 + 16;
        final String error = this.error;
        if (error != null) {
            graphics.setColor(Colors.highlight);
            graphics.drawString(error, (this.width - metrics.stringWidth(error)) / 2, barY);
        }
        else {
            final String status = this.status;
            graphics.drawString(status, (this.width - metrics.stringWidth(status)) / 2, barY - 8);
            if (this.stage > 0) {
                final int barWidth = this.width / 2;
                graphics.drawRect(this.width / 4, barY, barWidth, 12);
                graphics.setColor(Colors.highlight);
                graphics.fillRect(this.width / 4 + 2, barY + 2, (int)((barWidth - 3) * this.progress), 9);
            }
        }
        graphics.dispose();
        this.applet.flushFrame();
    }

    private void drawCentered(Graphics graphics, Image image, int centreY) {
        if (image != null && image.getWidth(null) > 0) {
            graphics.drawImage(image, (this.width - image.getWidth(null)) / 2, centreY - image.getHeight(null) / 2, null);
        }
    }
}

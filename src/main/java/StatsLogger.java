/**
 * The game's statistics: no server is named, so the log goes to standard error. Nothing is
 * logged before open or after close.
 */
class StatsLogger {
    private int gameId;
    private boolean open = false;

    StatsLogger(int gameId) {
        this.gameId = gameId;
    }

    void open() {
        this.open = true;
        this.log("open");
    }

    void start() {
        this.log("start");
    }

    /**
     * Called about once a second with the frame rate.
     */
    void record(float fps) {
        this.log(new StringBuffer().append("fps ").append(Math.round(fps * 10.0F) / 10.0F).toString());
    }

    void logError(String error) {
        this.log(new StringBuffer().append("error ").append(error).toString());
    }

    void close() {
        this.log("close");
        this.open = false;
    }

    private void log(String entry) {
        if (this.open) {
            System.err.println(new StringBuffer().append("stats [game ").append(this.gameId).append("] ").append(entry).toString());
        }
    }
}

/** (skeleton: issue "application") */
class StatsLogger {
    StatsLogger(int gameId) {}
    void open() {}
    void start() {}
    void record(float fps) {}
    void logError(String error) {}
    void close() {}
}

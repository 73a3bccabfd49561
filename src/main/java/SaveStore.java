/** (skeleton: issue "application") */
class SaveStore {
    SaveStore(GameApplet applet, String name) {}
    void load() {}
    String get(String key) { return null; }
    void put(String key, String value) {}
    void save() {}
}

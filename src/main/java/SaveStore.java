/*
 * Keeps the entries as a singly linked list of StringNode in insertion order. load rebuilds that
 * list by calling put for each pair read, get and put scan it key by key, and save walks it twice,
 * first to count the nodes, then to write them. Nothing reaches the disk until save is called.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keys and values kept across runs in the file ".<name>.sav" in the user's home, one file per
 * store name. The file holds a short count, then each key and its value as writeUTF strings. A
 * missing or unreadable file is an empty store.
 */
class SaveStore {
    private String name;
    /**
     * Head of the list; null means the store is empty.
     */
    private StringNode entries = null;

    SaveStore(GameApplet applet, String name) {
        this.name = name;
    }

    private File file() {
        return new File(System.getProperty("user.home"), "." + this.name + ".sav");
    }

    void load() {
        // Cleared first, so load replaces the contents instead of merging with them.
        this.entries = null;
        try {
            final DataInputStream in = new DataInputStream(new FileInputStream(this.file()));
            try {
                // A key repeated in the file keeps its first position and takes the last value
                // read.
                for (int count = in.readShort(); count > 0; --count) {
                    final String key = in.readUTF();
                    this.put(key, in.readUTF());
                }
            }
            finally {
                in.close();
            }
        }
        catch (IOException ex) {
            // A failure partway through, including a missing file, drops any entries already read,
            // so the store ends empty rather than partial.
            this.entries = null;
        }
    }

    String get(String key) {
        for (StringNode node = this.entries; node != null; node = node.next) {
            if (node.key.equals(key)) {
                return node.value;
            }
        }
        return null;
    }

    /**
     * An existing key is updated in place; a new key is appended at the tail, which keeps save's
     * output in insertion order.
     */
    void put(String key, String value) {
        StringNode last = null;
        for (StringNode node = this.entries; node != null; node = node.next) {
            if (node.key.equals(key)) {
                node.value = value;
                return;
            }
            last = node;
        }
        final StringNode node = new StringNode();
        node.key = key;
        node.value = value;
        if (last != null) {
            last.next = node;
        }
        else {
            this.entries = node;
        }
    }

    void save() {
        try {
            final DataOutputStream out = new DataOutputStream(new FileOutputStream(this.file()));
            try {
                int count = 0;
                for (StringNode node = this.entries; node != null; node = node.next) {
                    ++count;
                }
                out.writeShort(count);
                for (StringNode node = this.entries; node != null; node = node.next) {
                    out.writeUTF(node.key);
                    out.writeUTF(node.value);
                }
            }
            finally {
                out.close();
            }
        }
        catch (IOException ex) {
            System.err.println(new StringBuffer().append("Could not save ").append(this.file()).append(": ").append(ex).toString());
        }
    }
}

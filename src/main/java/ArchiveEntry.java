/**
 * Holds an int id, offset and size as plain fields, with no checks.
 */
class ArchiveEntry {
    int id;
    int offset;
    int size;
}

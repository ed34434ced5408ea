package com.solsatra.gllib.pack;

/** Resource entry description of a section */
final class ResourceEntry {

    /** The path of the pack containing the entry */
    String packPath;

    /** Resource entry name */
    String name;

    /** Resource entry offset */
    int offset;

    /** Resource entry size */
    int size;

    /** Source type */
    int sourceType;

    public ResourceEntry() {

    }

    /**
     * Formats as packPath:name.
     */
    @Override
    public final String toString() {
        return packPath + ":" + name;
    }
}

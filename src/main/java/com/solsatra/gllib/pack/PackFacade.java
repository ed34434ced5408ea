package com.solsatra.gllib.pack;

import com.solsatra.gllib.secure.ByteOrderInputStream;

/**
 * Static front for one shared PackReader, so every caller shares its open stream and current pack.
 */
public final class PackFacade {

    public static PackReader manager = new PackReader();

    /**
     * Returns the stream used by the pack manager.
     *
     * @return ByteOrderInputStream - the current open stream
     */
    public static ByteOrderInputStream getStream() {
        // Null before a pack is opened and after the reader closes its stream.
        return manager.stream;
    }

    /**
     * Open the specified pack by id.
     *
     * @param packId - string identifier for pack to open
     */
    public static void openPack(String packId) {
        manager.openPack(packId);
    }

    public static void open(String packId) {
        openPack(packId);
    }

    public static Object getArray(int index) {
        return readArray(index);
    }

    /**
     * Set the pack names. Must be called before reading any packs.
     *
     * @param packNames - array of pack names
     */
    public static void setPackNames(String[] packNames) {
        manager.init(packNames);
    }

    /**
     * Reads an array object from the given resource.
     *
     * @param index resource index
     * @return Object - the array read
     */
    public static Object readArray(int index) {
        return manager.readArray(index);
    }

    /**
     * Returns size of resource from a given index
     *
     * @param resourceIndex the resource index
     * @return int size
     */
    public static int getResourceSize(int resourceIndex) {
        return manager.getResourceSize(resourceIndex);
    }

    /**
     * Moves the stream pointer to the given resourceIndex. Returns -1 on failure.
     *
     * @param resourceIndex the resource index
     * @return int size left to read (bytes)
     */
    public static int seekResource(int resourceIndex) {
        // The result is one less than the entry size because one byte is consumed while
        // positioning. A one-byte resource also returns 0.
        return manager.seekResource(resourceIndex);
    }

}

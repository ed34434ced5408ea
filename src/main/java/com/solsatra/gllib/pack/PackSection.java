package com.solsatra.gllib.pack;

import java.util.ArrayList;

/** The resource entries of one pack */
final class PackSection {

    /** Array of object entries */
    ArrayList<ResourceEntry> entries;
    /** The number of subpacks */
    int subPackCount;
    /** List to check which paths have been read */
    private ArrayList<String> loadedPaths;

    /**
     * 0 until allocateEntries has run.
     */
    public final int getEntryCount() {
        if (this.entries == null) {
            return 0;
        }
        return this.entries.size();
    }

    public PackSection() {
    }

    /**
     * Set a ResourceEntry located at the given Index
     *
     * @param index resource index
     * @param entry entry found on pack
     */
    public final void setEntry(int index, ResourceEntry entry) {
        // Requires allocateEntries first. The index must be below the allocated count.
        this.entries.set(index, entry);
    }

    /**
     * Add a loaded path into the list
     * 
     * @param path the path that was loaded
     */
    public final void addLoadedPath(String path) {
        // loadedPaths exists only after allocateEntries.
        this.loadedPaths.add(path);
    }

    /**
     * Check if the path was already loaded
     *
     * @param path into the pack
     * @return true if the path was read
     */
    public final boolean hasLoadedPath(String path) {
        // False before allocateEntries, so an empty section never reports a path.
        return this.loadedPaths != null && loadedPaths.indexOf(path) != -1;
    }

    /**
     * Allocate number of entries found on the section
     * @param size of entries found on the section
     */
    public final void allocateEntries(int size) {
        // Slots are pre-filled with null so sub-packs can set their index ranges in any order.
        // ArrayList.set fails on slots never added.
        this.entries = new ArrayList<ResourceEntry>(size);

        for (int i = 0; i < size; i++) {
            this.entries.add(null);
        }
        this.loadedPaths = new ArrayList<String>();
    }

    /**
     * Gets the resource entry for the given index
     *
     * @param i the index
     * @return ResourceEntry - the entry. Throws out of bounds if not found.
     */
    ResourceEntry getEntry(int i) {
        // Null for a slot no loaded sub-pack has filled.
        return this.entries.get(i);
    }

    /**
     * @param i the index to find the entry path
     * @return the path of the entry, throws out of bounds or NPE if not found
     */
    public final String getEntryPath(int i) {
        return getEntry(i).packPath;
    }

    /**
     * @param i of the entry where the source type is read
     * @return int sourceType, throws out of bounds or NPE if not found
     */
    public final int getEntrySourceType(int i) {
        return getEntry(i).sourceType;
    }

    /**
     * @param i of the entry where the size is read
     * @return int with the size of the entry
     */
    public final int getEntrySize(int i) {
        return getEntry(i).size;
    }

    /**
     * @param i of the entry where the name is read
     * @return String with name of the entry
     */
    public final String getEntryName(int i) {
        return getEntry(i).name;
    }

}

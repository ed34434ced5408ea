/*
 * Reads resources out of pack files through one shared forward-only stream. init stores the pack
 * names; openPack maps a name to its index, then loadSubPack opens the base file and each numbered
 * sub-pack file in turn. Each one fills that pack's PackSection with entries that give a file
 * path, an offset and a size. seekResource reopens or skips the stream to an entry's offset, and
 * readResourceData, readArray and readResourceCached then read from that position. The fields
 * stream, currentPath, sourceType and currentSection are shared by all these steps, so init must
 * run first and openPack must run before any seek or read.
 */
package com.solsatra.gllib.pack;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.gllib.secure.ByteOrderInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/*
 * Pack manager, used for resource management
 */
public final class PackReader {
    /**
     * The pack names.
     */
    private String[] packNames;
    /**
     * Id of the open pack; openPack compares a new id with it to decide whether to reload, and
     * close clears it.
     */
    public String packId;
    /** The pack sections */
    private ArrayList<PackSection> packSections;
    /**
     * Section of the open pack, set at the end of openPack; every seek, size lookup and readArray
     * reads entries from it.
     */
    private PackSection currentSection;
    /**
     * The resource count read from a DLC pack header.
     */
    private int currentResourceCount;
    /**
     * The currentPath in use if the stream is open
     */
    private String currentPath;
    /** The current pack index in use */
    private int packIndex;
    /** The source type where the resource is read from (1: asset manager, 2: external file system) */
    private int sourceType;
    /** Resource stream */
    ByteOrderInputStream stream;

    /** Start resource indices of the sub-packs */
    private short[] subPackStartIndices;
    private boolean positioned;
    /**
     * skipBuffer is scratch space for skipBytes, sized to RenderConfig.textureCacheSize when first
     * used; readBuffer is the array that readResourceCached reuses and grows when double buffering
     * is on.
     */
    private byte[] skipBuffer, readBuffer;

    /**
     * Close errors are ignored, and stream is set to null either way. currentPath is left as it
     * is, so callers that reuse a path must reset it or open a new stream.
     */
    private void closeStream() {
        if (this.stream != null) {
            try {
                this.stream.dataInput.close();
            } catch (Throwable t) {
            }
            this.stream = null;
        }
    }

    // Reads the next entry from the current stream
    private void readEntryHeader(ResourceEntry entry) throws IOException {
        // An entry header is one byte of name length, that many name bytes, then an int offset and
        // an int size, read in that order.
        ByteOrderInputStream base = this.stream;
        int nameLength = base.read();

        new StringBuilder()
                .append("  Name length: ").append(nameLength);
        byte[] nameBuffer = new byte[nameLength];
        base.read(nameBuffer, 0, nameLength);

        GLLib.debugTrace();
        entry.name = new String(nameBuffer);
        new StringBuilder()
                .append("  Name: ").append(entry.name);

        entry.offset = base.readInt();
        new StringBuilder()
                .append("  Offset: ").append(entry.offset);

        entry.size = base.readInt();
        new StringBuilder()
                .append("  Size: ").append(entry.size);
    }

    /**
     * Returns -1 on any exception after logging it, so the caller handles a read failure the same
     * way as end of stream.
     */
    private static int readChunk(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            return stream.read(buffer, offset, length);
        } catch (Exception e) {
            GLLib.logException(e);
            return -1;
        }
    }

    /**
     * Seeks to the resource, then fills the buffer from index 0. A given buffer is reused if large
     * enough, otherwise a new one of size bytes is made. Returns null when the seek fails, the read
     * reports -1 or available() throws.
     */
    private byte[] readResourceData(int resourceIndex, byte[] buffer) {
        new StringBuilder()
                .append("ReadData for resource ")
                .append(getResourceName(this.packIndex, resourceIndex))
                .append(". Pack: ")
                .append(this.packId);
        new StringBuilder()
                .append("Invalid resource index ")
                .append(resourceIndex);
        GLLib.debugTrace();

        // seekResource has already consumed the entry's first byte, so size is one less than the
        // stored entry size. For example, an entry of size 10 yields 9 bytes here.
        int size = seekResource(resourceIndex);
        if (size < 0) {
            return null;
        }
        new StringBuilder()
                .append("Invalid resource size received ")
                .append(size);
        GLLib.debugTrace();

        ByteOrderInputStream stream = this.stream;
        int available = 0;
        try {
            available = stream.available();
        } catch (IOException e) {
            GLLib.logException(e);
            return null;
        }

        // The returned array may be longer than size when a larger buffer is reused, so callers
        // must take the length from the entry size, not from the array.
        if (buffer == null || buffer.length < size) {
            byte[] newBuffer = new byte[size];
            // When a null buffer is passed and readBuffer is still null, the two compare equal, so
            // the new array also becomes the cached readBuffer. For example, a 4096-byte
            // readBuffer and a 6000-byte resource make a 6000-byte array that later cached reads
            // reuse.
            if (RenderConfig.useDoubleBuffer && buffer == this.readBuffer) {
                this.readBuffer = newBuffer;
                new StringBuilder()
                        .append("New buffer size: ")
                        .append(size)
                        .append(". Allocated for resource: ")
                        .append(getResourceName(this.packIndex, resourceIndex))
                        .append(" . Pack: ")
                        .append(this.packId);
            }
            buffer = newBuffer;
        }

        // Reads until size bytes are in the buffer or the stream ends.
        int total = 0;
        while (buffer != null && total < size) {
            int read = readChunk(stream, buffer, total, size - total);
            // A -1 from readChunk drops the buffer, which ends the loop and makes the method
            // return null.
            if (read == -1) {
                buffer = null;
            } else {
                total += read;
            }
        }
        if (buffer != null) {
            GLLib.debugTrace();
        }

        return buffer;
    }

    /** Opens a stream */
    private ByteOrderInputStream openStream(String path) {
        InputStream stream = null;

        // Source type 1 opens an asset and 2 opens a file on the external file system; for any
        // other value the wrapper is built around a null stream.
        if (sourceType == 1) {
            stream = GLLib.openAsset(path);
        } else if (sourceType == 2) {
            try {
                File packFile = new File(path);
                if (packFile.exists()) {
                    stream = (new FileInputStream(packFile));
                } else {
                    GLLib.logError("GLPackManager::GetInputStream: " + path + " is missing");
                    // A missing file returns null before currentPath is changed.
                    return null;
                }
            } catch (Exception e) {
                GLLib.logError("Exception while reading file from external file system : " + path);
                GLLib.logException(e);
                stream = null;
            }
        }

        ByteOrderInputStream inputStream;

        // currentPath is recorded so getStreamFor can hand back this same stream for the next
        // request with the same path.
        currentPath = path;
        inputStream = new ByteOrderInputStream(stream);
        // The stream is flagged little-endian before any header or entry field is read from it.
        inputStream.littleEndian = 1;
        return inputStream;
    }

    /**
     * Given a path, will return the stream for the given resource. Either opens a new one, or returns the existing one.
     *
     * @param path - string path for stream
     * @return ByteOrderInputStream - stream
     */
    private final ByteOrderInputStream getStreamFor(String path) {
        // A matching path returns the open stream wherever it is positioned; seekResource is what
        // moves it to the right offset.
        if (path.equals(this.currentPath)) {
            return this.stream;
        }
        closeStream();
        stream = openStream(path);
        return stream;
    }

    private int readFully(byte[] buffer, int start, int len) {
        GLLib.debugTrace();
        GLLib.debugTrace();
        GLLib.debugTrace();
        GLLib.debugTrace();
        // Bytes are written starting at index 0 of buffer, and the return value is always len. The
        // loop stops at the first exception.
        int startPos = 0;
        int remaining = len;
        while (remaining > 0) {
            try {
                int read = stream.read(buffer, startPos, remaining);
                GLLib.debugTrace();
                startPos += read;
                remaining -= read;
            } catch (Exception e) {
                GLLib.debugTrace();
                break;
            }
        }
        return len;
    }

    /**
     * Skip the provided number of bytes to the stream
     */
    private void skipBytes(int bytesToSkip) {
        byte[] scratch;

        if (bytesToSkip != 0) {
            new StringBuilder().append("Skip ").append(bytesToSkip).append(" bytes");
            // With no cache size set, the stream's own skip is called until the count is used up
            // or an exception occurs.
            if (RenderConfig.textureCacheSize == 0) {
                while (bytesToSkip > 0) {
                    try {
                        bytesToSkip -= stream.skip(bytesToSkip);
                    } catch (Exception e) {
                        GLLib.debugTrace();
                        return;
                    }
                }
                return;
            }
            if (this.skipBuffer == null) {
                this.skipBuffer = new byte[RenderConfig.textureCacheSize];
            }
            int i = 0;
            // Reads whole chunks of textureCacheSize through the scratch buffer, then reads the
            // remainder. For example, with a chunk size of 4096 and 10000 bytes to skip, two
            // chunks bring i to 8192 and 1808 bytes remain.
            while (true) {
                scratch = skipBuffer;
                if ((bytesToSkip - i) <= RenderConfig.textureCacheSize) {
                    break;
                }
                readFully(scratch, 0, RenderConfig.textureCacheSize);
                i += RenderConfig.textureCacheSize;
            }
            int remaining = bytesToSkip - i;
            if (remaining > 0) {
                readFully(scratch, 0, remaining);
            }
        }
    }


    private PackSection readPackHeader(String packName, boolean isDlc) throws IOException {
        new StringBuilder()
                .append("ReadPackHeader. packId: ")
                .append(packName)
                .append(", subPack: ")
                .append(", isDlcPack: ")
                .append(isDlc);

        int sectionEntries;
        ByteOrderInputStream stream = this.stream;

        // The header holds three unsigned shorts (system version, resource count, sub-pack count),
        // followed by one unsigned short start index per sub-pack.
        int systemVersion = stream.readUnsignedShort();
        new StringBuilder()
                .append("Read pack system version: ")
                .append(systemVersion);

        sectionEntries = stream.readUnsignedShort();
        new StringBuilder()
                .append("Resources count: ")
                .append(sectionEntries);

        int subPackCount = stream.readUnsignedShort();
        new StringBuilder()
                .append("Subpacks count: ")
                .append(sectionEntries);

        if (subPackCount > 0) {
            // subPackStartIndices is replaced only when the header lists sub-packs; loadSubPack
            // relies on it to split entries between files.
            subPackStartIndices = new short[subPackCount];
            for (int i = 0; i < subPackCount; i++) {
                int startIndex = stream.readUnsignedShort();
                subPackStartIndices[i] = (short) startIndex;
                new StringBuilder()
                        .append("Subpack start index: ")
                        .append(startIndex);
            }
        }

        PackSection section;
        // A DLC header only records the resource count and returns the current section without
        // allocating new entries.
        if (isDlc) {
            this.currentResourceCount = sectionEntries;
            section = currentSection;
            return section;
        }
        section = getSection(this.packIndex);
        // Fills the section with null slots, one per resource, so that setEntry can place entries
        // by index as each sub-pack file is read.
        section.allocateEntries(sectionEntries);
        section.subPackCount = subPackCount;

        return section;
    }

    private ByteOrderInputStream loadSubPack(String newPackId, int entryIndex) {
        PackSection section = null;

        if (entryIndex > 0) {
            // Add pack index suffix.
            newPackId = newPackId + "." + entryIndex;
        }

        ByteOrderInputStream result = this.getStreamFor(newPackId);
        new StringBuilder()
                .append("Read pack info from ")
                .append(newPackId);
        try {
            // Test if the section exists and has entries.
            boolean testLoaded = false;
            // When packSections is still null, the check stops early and readPackHeader creates
            // the list through getSection before the set below. The header is read only while the
            // section has no entries; otherwise entry headers are read from the stream's current
            // position.
            if ((this.packSections != null && (section = this.packSections.get(this.packIndex)) != null && section.getEntryCount() > 0)) {
                testLoaded = true;
            }

            if (testLoaded) {
              // Section exists.
              section = this.packSections.get(packIndex);
            } else {
              // Create a new section.
              section = readPackHeader(newPackId, false);
              this.packSections.set(this.packIndex, section);
            }

            // The loaded-path check stops entries from being read again when a pack is reopened
            // after close.
            if (!section.hasLoadedPath(this.currentPath)) {

                // The new pack path hasn't been registered yet.
                int entryCount = section.getEntryCount();
                int endIssue = 0;

                // Each file holds entries from its own start index up to the next file's start, or
                // up to the entry count for the last file. For example, with starts {0, 120, 300}
                // and 400 entries, file 1 covers 120 to 299.
                if (entryIndex + 1 < subPackStartIndices.length) {
                    endIssue = subPackStartIndices[entryIndex + 1];
                } else {
                    endIssue = entryCount;
                }

                for (int i = subPackStartIndices[entryIndex]; i < endIssue; i++) {

                    ResourceEntry entry = new ResourceEntry();

                    readEntryHeader(entry);

                    entry.sourceType = 1;
                    entry.packPath = newPackId;
                    section.setEntry(i, entry);

                }
                section.addLoadedPath(this.currentPath);
            }

        } catch (Throwable th) {
            // Any failure gives null, and entries already set before the failure stay in the
            // section.
            result = null;
        }
        return result;
    }

    public final byte[] readResource(int i, byte[] buffer) {
        GLLib.debugTrace();
        GLLib.markResourceRead(i);
        // The buffer argument is not passed on, so readResourceData always makes a new array sized
        // to the resource.
        return readResourceData(i, null);
    }

    public final byte[] readEntry(int i) {
        return readResource(i, null);
    }

    public final byte[] loadData(int i) {
        return readResource(i, null);
    }

    public final String getResourceName(int packIndex, int resourceIndex) {
        return getSection(packIndex).getEntryName(resourceIndex);
    }

    public final int indexOfPack(String packName) {
        // packNames must have been set by init, and -1 means the name is not listed.
        for (int i = 0; i < this.packNames.length; i++) {
            if (packName.equals(this.packNames[i])) {
                return i;
            }
        }
        return -1;
    }

    public final void openPack(String newPackId) {
        // A pack is loaded only when no stream is open, the id is null, or the id differs from the
        // open pack; otherwise the call does nothing.
        if (this.stream == null || newPackId == null || !newPackId.equals(this.packId)) {
            this.sourceType = 1;
            new StringBuilder()
                    .append("Open ")
                    .append(newPackId);
            this.packId = newPackId;
            this.packIndex = indexOfPack(newPackId);

            this.loadSubPack(newPackId, 0);

            // The sub-pack count is read only after the base file has loaded, because it comes
            // from that file's header. Files 1 onward are then loaded in order.
            int subPackCount = getSection(this.packIndex).subPackCount;

            for (int i = 1; i < subPackCount; i++) {
                // entryIndex is 0 - base pack then additional sub-packs
                this.loadSubPack(newPackId, i);
            }
            currentSection = packSections.get(this.packIndex);
        }
    }

    public final void close() {
        closeStream();
        this.packId = null;
        // currentPath is cleared so that a later getStreamFor for the same path opens a new stream
        // instead of returning the null one.
        this.currentPath = null;
    }

    public final void release() {
        close();
    }

    public final void clear() {
        close();
    }

    /**
     * Resets all stream and pack state, including the section list, which getSection rebuilds on
     * its next call.
     */
    public final void init(String[] packNames) {
        this.packNames = null;
        this.packIndex = 0;
        this.packId = null;
        closeStream();
        this.currentPath = null;
        this.subPackStartIndices = null;
        this.positioned = false;
        this.skipBuffer = null;
        this.packSections = null;
        this.packNames = packNames;
    }

    public final Object readArray(int resourceIndex) {
        GLLib.debugTrace();
        // Needs an open pack; if currentSection is null, this call throws.
        currentSection.getEntryCount();
        GLLib.debugTrace();
        new StringBuilder()
                .append("ReadArray(")
                .append(resourceIndex)
                .append(")");
        // The seek result is not checked, so the array is read from wherever the stream is after
        // the seek, including its consumed first byte.
        seekResource(resourceIndex);
        GLLib.beginArrayRead(0);
        return GLLib.readArray(this.stream);
    }

    /**
     * Returns size of resource from a given index
     *
     * @param resourceIndex the resource index
     * @return int size
     */
    public final int getResourceSize(int resourceIndex) {
        // Returns the full stored size, which is one more than the count seekResource returns.
        return currentSection.getEntrySize(resourceIndex);
    }

    /**
     * Moves to the entry's offset in its own file, consumes one byte, and returns size - 1. Any
     * error, including an unknown or unfilled index, returns -1.
     */
    public final int seekResource(int resourceIndex) {
        GLLib.debugTrace();
        new StringBuilder()
                .append("Positioning to resource: ")
                .append(resourceIndex);

        try {
            // An unknown index, or an entry slot that is still null, throws here and leads to the
            // -1 return.
            String entryPath = currentSection.getEntryPath(resourceIndex);
            // sourceType is set to the entry's source only long enough for openStream to choose
            // where to open from, then reset to 1.
            this.sourceType = currentSection.getEntrySourceType(resourceIndex);
            ByteOrderInputStream entryStream = getStreamFor(entryPath);
            this.sourceType = 1;

            int currentPosition = entryStream.bytesRead;
            int available = entryStream.available();
            int resourceOffset = currentSection.getEntry(resourceIndex).offset;
            int resourceSize = currentSection.getEntrySize(resourceIndex);
            new StringBuilder()
                    .append("Current stream pos: ")
                    .append(currentPosition)
                    .append(", available: ")
                    .append(available)
                    .append(", resource offset: ")
                    .append(resourceOffset)
                    .append(", size: ")
                    .append(resourceSize);
            // For example, with bytesRead at 500 and offset 800, 300 bytes are skipped. With
            // bytesRead at 900, the file is reopened and 800 bytes are skipped from its start.
            if (stream.bytesRead != resourceOffset) {
                if (stream.bytesRead > resourceOffset) {
                    // Streams only go forward, so reopen and skip from the start
                    closeStream();
                    this.sourceType = currentSection.getEntrySourceType(resourceIndex);
                    ByteOrderInputStream combine;
                    combine = openStream(currentSection.getEntryPath(resourceIndex));
                    this.stream = combine;
                    this.sourceType = 1;
                    GLLib.debugTrace();
                } else {
                    resourceOffset -= stream.bytesRead;
                }
                skipBytes(resourceOffset);
            }

            this.positioned = false;
            // Consumes the resource's first byte, which is why the returned count is size - 1.
            this.stream.read();
            return resourceSize - 1;
        } catch (Throwable th) {
            return -1;
        }
    }

    public final PackSection getSection(int packIndex) {
        // Creates one empty section per pack name on first use; packNames must be set, and an
        // index outside that range throws.
        if (packSections == null && this.packSections == null) {
            packSections = new ArrayList<PackSection>(this.packNames.length);
            for (int i = 0; i < this.packNames.length; i++) {
                packSections.add(new PackSection());
            }
        }
        return packSections.get(packIndex);
    }

    public final byte[] readResourceCached(int resourceindex) {
        GLLib.debugTrace();
        GLLib.markResourceRead(resourceindex);
        String currentPackId = this.packId;

        // With double buffering on, the cached readBuffer is passed so that it is reused or
        // replaced by a larger one; otherwise a new array is made for each read.
        return RenderConfig.useDoubleBuffer ? readResourceData(resourceindex, readBuffer) : readResourceData(resourceindex, null);
    }

}

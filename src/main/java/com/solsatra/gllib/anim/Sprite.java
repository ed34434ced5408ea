/*
 * Loads a binary sprite sheet from a little-endian stream and draws its frames through
 * BatchRenderer. load reads modules, frame modules, frames, animation frames, animations, optional
 * keyframe data and extra items. It then decodes palette-indexed pixel data into static scratch
 * buffers and uploads it as Texture objects, either per palette and image or as one atlas. Next it
 * runs a bounds-only draw pass (renderMode 1) to fill frameBounds, derives frameFlags, and may
 * record frames without slot images, mixed types or blending into GL handles. drawFrameScaled
 * culls, pushes transforms and either replays a handle or draws each module, recursing into nested
 * frames; scratch buffers, bounds and renderMode are static and shared by all instances.
 */
package com.solsatra.gllib.anim;

import android.opengl.GLES20;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.animation.AnimationReader;
import com.solsatra.gllib.camera.BatchRenderer;
import com.solsatra.gllib.camera.GLHandle;
import com.solsatra.gllib.camera.PerspectiveCamera;
import com.solsatra.gllib.math.MathUtil;
import com.solsatra.gllib.math.Matrix4;
import com.solsatra.gllib.pack.PackFacade;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.gllib.secure.ByteOrderInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Sprite {
    /**
     * Read by the visibility test in drawFrameScaled. drawFrameAt clears it for one draw and then
     * restores the previous value, so 3D draws are never rejected by the 2D clip test.
     */
    private static boolean cullingEnabled = true;
    /**
     * 0 for normal drawing, 1 while computeBounds runs a bounds-only pass. In mode 1,
     * drawFrameScaled skips culling and emits no geometry; it transforms each module's corners or
     * points and widens the static bounds fields instead.
     */
    private static int renderMode = 0;
    /**
     * Shared ARGB scratch buffer of RenderConfig.textureMemoryBudget ints, created on first use by
     * getTempIntBuffer. Every colour decoder writes here before a Texture is built from it, so
     * each decode must be consumed before the next decode of any sprite overwrites it.
     */
    private static int[] tempInt;
    private static short[] tempShort;
    private static short[] transformShort;
    /**
     * Second int buffer of the same size. getTempIntBuffer hands it out only when the caller
     * passes tempInt itself, so two distinct scratch arrays can be held at once.
     */
    private static int[] transformInt;
    /**
     * Byte scratch buffer for palette indices or alpha-only pixels, created lazily by
     * getTempByteBuffer with the same length as tempInt.
     */
    private static byte[] tempByte;
    /**
     * Running extents of the current bounds pass. computeBounds resets them to the opposite
     * extremes, updateBounds only widens them, and the result is read back as x, y, width and
     * height.
     */
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    /**
     * Four-int result slot {x, y, width, height} that computeBounds fills. drawFrameScaled and
     * load reuse this one array, so its contents are valid only until the next computeBounds call.
     */
    private static int[] boundsOut = new int[4];
    /**
     * Scratch x,y pairs handed to BatchRenderer.transformVertices. It holds the four corners of a
     * quad, or a polygon's points, which fit while the polygon has at most 128 points.
     */
    private static float[] vertexBuffer = new float[256];
    private static boolean dirtyFlag = false;
    /**
     * Main header flag word, tested by hasFlag. Many bits choose 16-bit over 8-bit storage: 32
     * module positions, 16 module sizes, 1024 origins, bounds and rectangles, 2048 modules per
     * frame, 0x100000 module ids, 0x200000 frame ids, 0x40000 animation-frame offsets, 0x80000
     * animation indices. Bit 0x400000 says that a second flag word follows.
     */
    private int flags;
    /**
     * Second flag word, read only when flags has 0x400000 and 0 otherwise. load ORs in bit 1 after
     * every section has been read, so from then on drawModuleAt applies a module rotation whenever
     * the transform arrays exist.
     */
    private int extraFlags;
    /**
     * Format version, read first from the stream. 1503 selects readModuleDataV1 and readAtlasV1,
     * and any other value selects the V2 readers. prepareModuleTexture has a separate path for
     * 1759.
     */
    private int version;
    /**
     * Module positions in the source image, filled only for type 0 modules. At most one pair of
     * arrays exists: 16-bit with flag 32, 8-bit with flag 2, and none when neither flag is set, in
     * which case getModuleMinX returns 0.
     */
    private short[] modulePosX16;
    private short[] modulePosY16;
    private byte[] modulePosX8;
    private byte[] modulePosY8;
    /**
     * Module sizes: 16-bit with flag 16, otherwise 8-bit. getModuleWidth and getModuleHeight read
     * both forms as unsigned.
     */
    private short[] moduleWidth16;
    private short[] moduleHeight16;
    private byte[] moduleWidth8;
    private byte[] moduleHeight8;
    /**
     * Image index per module, read only with flag 4. It selects the texture column in
     * drawModuleById and the entry of activePalette used for that module.
     */
    private byte[] moduleSlots;
    /**
     * Vertex list per module of type 244, stored as x0,y0,x1,y1 and so on. Rows of every other
     * module type stay null.
     */
    private short[][] polygonPoints;
    private int moduleCount;
    /**
     * Module type per module, created at the first non-zero type. While the array is null, every
     * module reads as type 0, an image rectangle.
     */
    private byte[] moduleTypes;
    /**
     * Colour per primitive module. For palette-cycling modules, the low byte holds the image whose
     * active palette is used and the second byte holds the entry in that palette.
     */
    private int[] moduleColors;
    private short[] imageSizes;
    /**
     * Per-image table of 256 entries that maps alpha codes to alpha values. readAlphaMap fills it
     * and decodeMappedPixels reads it.
     */
    private byte[][] alphaMaps;
    /**
     * Palettes indexed [image][palette][colour]. clearCaches sets this field to null once textures
     * are built, and from then on getPaletteData returns null.
     */
    private int[][][] palettes;
    /**
     * Palette kind per [image][palette]. 0 is a full colour table; 1 is a single colour with two
     * alpha bytes, kept in paletteSingle, paletteAlphaA and paletteAlphaB.
     */
    private byte[][] paletteFormat;
    private int[][] paletteSingle;
    private byte[][] paletteAlphaA;
    private byte[][] paletteAlphaB;
    /**
     * Largest palette count seen across images. It sizes the first dimension of textures, and
     * getPaletteCount returns it unless flag 0x40000000 asks for per-image counts.
     */
    private int maxPaletteCount;
    private int[] palettesPerImage;
    private int[] colorsPerPalette;
    /**
     * Selected palette per image. setActivePalette changes an entry only when the index lies
     * within that image's palette count.
     */
    public int[] activePalette;
    /**
     * Low-bit mask and shift per image for the run-length encodings that pack a palette index and
     * a run count into one byte; computePaletteMasks fills them.
     */
    private int[] indexMask;
    private int[] indexShift;
    /**
     * Set while palettes are read when any entry is not fully opaque. hasSemiTransparent is also
     * set when an entry's alpha is neither 0 nor full.
     */
    private boolean hasTransparent;
    private boolean hasSemiTransparent;
    /**
     * Codes read from the image header. pixelFormat picks how palette entries are decoded;
     * compression picks how the alpha plane is stored, with 160 meaning there is none; encoding
     * picks how colour indices are stored, with 256 meaning there are none.
     */
    private short pixelFormat;
    private short compression;
    private short encoding;
    /**
     * Number of images, one texture column each. The atlas loaders set it back to 1 after packing
     * everything into one texture.
     */
    private byte imageCount = 1;
    /**
     * Per-image encoding for the V1 atlas. readAtlasV1 copies the matching entry into encoding
     * before it decodes each module.
     */
    private short[] imageEncodings;
    /**
     * GL textures indexed [palette][image]. An atlas uses only [0][0].
     */
    private Texture[][] textures;
    public Texture cubeTexture;
    /**
     * Raw compressed colour and alpha blocks per image, or per atlas block. clearCaches drops them
     * once textures are built, except when load runs with loadMode 2.
     */
    private byte[][] moduleImageData;
    private byte[][] moduleAlphaData;
    /**
     * Module id per frame module: 16-bit with flag 0x100000, otherwise 8-bit. When the frame
     * module's flag 0x10 is set, the id names a frame instead of a module.
     */
    private short[] moduleIds16;
    private byte[] moduleIds8;
    private int totalDataSize = 0;
    /**
     * Placement offset of each frame module inside its frame: 16-bit with flag 1024, otherwise
     * 8-bit. Both forms are read as signed.
     */
    private short[] moduleOriginX16;
    private short[] moduleOriginY16;
    private byte[] moduleOriginX8;
    private byte[] moduleOriginY8;
    /**
     * Flags per frame module. 1 mirrors horizontally, 2 mirrors vertically, 4 rotates by 90
     * degrees (so getExtentX and getExtentY swap), and 0x10 makes the entry a nested frame.
     */
    private byte[] moduleFlags;
    /**
     * Palette index per frame module, read only with flag 0x4000. It is applied to every image
     * before the module draws, unless drawFlags bit 1 is set.
     */
    private byte[] modulePalette;
    private int frameModuleCount;
    /**
     * Blend mode and alpha per frame module, present only with extra flag 16. A mode of -1 means
     * no blending and does not set the blend bit in frameFlags.
     */
    private byte[] moduleBlend;
    private byte[] moduleBlendAlpha;
    /**
     * Rotation and scale per frame module. They stay null until ensureTransforms runs, which
     * happens only when transforms are read from the stream or a legacy flip flag needs
     * converting.
     */
    private short[] moduleRotation;
    private float[] moduleScaleX;
    private float[] moduleScaleY;
    /**
     * Number of modules in each frame; the array length is the frame count. Only one of the two
     * arrays exists, chosen by flag 2048.
     */
    private short[] modulesPerFrame16;
    private byte[] modulesPerFrame8;
    /**
     * Index of each frame's first entry in the frame-module arrays; getFrameModuleIndex reads it
     * as unsigned.
     */
    public short[] frameModuleStart;
    /**
     * Frame rectangles indexed [remapSlot][frame * 4 + k], where k = 0 to 3 gives x, y, width and
     * height. load rebuilds the table from a bounds pass, with one row per remap plus row 0 for no
     * remap.
     */
    private short[][] frameBounds;
    /**
     * Cumulative rectangle counts, one entry per frame plus a final total. Frame f owns the
     * rectangles from frameRectStart[f] up to frameRectStart[f + 1].
     */
    private short[] frameRectStart;
    private byte[] frameRect8;
    private short[] frameRect16;
    /**
     * Per-frame summary built by computeFrameFlags. Bit 2 means an image module with a slot above
     * 0, 4 means image and primitive modules are mixed, 8 means a marker (type 253) and 0x10 means
     * a blended module.
     */
    private int[] frameFlags;
    /**
     * For each frame, a list of remap offset tables copied out of the flat table that readFrames
     * reads.
     */
    private short[][][] frameRemapIndices;
    /**
     * First animation-frame record of each animation. getFrameAt and drawAnimFrame add the
     * animation-frame number to it.
     */
    public short[] animFrameStart;
    private short[] animFrameIndex16;
    byte[] animFrameIndex8;
    private short[] frameIds16;
    private byte[] frameIds8;
    public byte[] frameLength;
    private short[] frameOffsetX16;
    private short[] frameOffsetY16;
    private byte[] frameOffsetX8;
    private byte[] frameOffsetY8;
    /**
     * Rotation and scale per animation frame, present only with extra flag 2. The stored scale
     * values are hundredths.
     */
    public short[] frameRotation;
    public float[] frameScaleX;
    public float[] frameScaleY;
    private byte[] frameDelay;
    /**
     * Keyframe data read by readEntries when extra flag 4096 is set; null otherwise.
     */
    public ArrayList<Keyframe> entries;
    public ArrayList<Marker> markers;
    public ArrayList<KeyframeTrack> tracks;
    public ArrayList<AnimClip> animations;
    /**
     * Player for each keyframe of type 2, started on that keyframe's keyIndex.
     */
    public HashMap<Keyframe, AnimationPlayer> entryLinks;
    private ArrayList<AnimationReader> extraItems;
    /**
     * Pairs {moduleId, offset into polygonData} for modules that carry extra parameters;
     * findPolygonIndex scans it linearly.
     */
    private short[] polygonIndex;
    /**
     * Packed extra parameters in module order: 2 per arc, 4 per triangle and 3 per gradient
     * module.
     */
    private short[] polygonData;
    /**
     * For each remap, an x,y offset pair per module, added to the module origin while that remap
     * is active.
     */
    private short[][] remapOffsets16;
    private byte[][] remapOffsets8;
    /**
     * For each remap, a table from module id to the module drawn in its place. It is the identity
     * except for swapped entries.
     */
    private short[][] indexRemap;
    /**
     * Active remap, or -1 for none. Row currentRemap + 1 of frameBounds and of cachedQuads belongs
     * to it.
     */
    private int currentRemap;
    /**
     * Recorded GL handles indexed [remapSlot][frame]. A null entry means that frame is always
     * drawn module by module.
     */
    private GLHandle[][] cachedQuads;
    /**
     * Per-instance draw switches. Bit 1 stops per-module palettes, 2 turns on four-component
     * texturing for paletted textures, 4 disables cached replay and 8 disables culling.
     */
    private int drawFlags;
    /**
     * Resource name and id captured at load when RenderConfig.useLocalization is on;
     * drawModuleById uses them to look up a colour filter.
     */
    private String sourceName;
    private int sourceId;
    /**
     * Geometry recorded by the caller through reserveCachedSlot and cacheCurrentBuffer. An entry
     * whose handleState is null counts as free.
     */
    public ArrayList<GLHandle> cachedBuffers;
    /**
     * Per module, whether its colour comes from a palette entry rather than an ARGB value.
     */
    private boolean[] cyclePalettes;
    /**
     * Nesting depth of drawFrameScaled. It goes up on entry and down on exit, including on
     * recursion into nested frames.
     */
    private int drawDepth = 0;
    private int drawCount = 0;
    /**
     * Receives the transformed position of each marker module drawn while it is set.
     */
    protected PointerListener listener;

    /**
     * ensureTransforms allocates the three transform arrays together, so checking one of them is
     * enough.
     */
    private boolean hasTransforms() {
        return this.moduleRotation != null;
    }

    /**
     * Builds frameFlags by scanning the direct modules of every frame. Example: a frame holding a
     * type 0 module in slot 1 and a type 254 rectangle gets 2 | 4 = 6.
     */
    private void computeFrameFlags() {
        int frameCount = this.getFrameCount();
        this.frameFlags = new int[frameCount];
        for (int frame = 0; frame < frameCount; frame++) {
            int moduleCount = this.getModuleCount(frame);
            boolean hasSlotImage = false;
            boolean hasImage = false;
            boolean hasMarker = false;
            boolean hasPrimitive = false;
            for (int mod = 0; mod < moduleCount; mod++) {
                int moduleId = this.getModuleIdAt(frame, mod);
                int moduleFlag = this.getModuleFlagsAt(frame, mod);
                int moduleIndex = this.getFrameModuleIndex(frame, mod);
                // Nested frames are skipped, so a frame's flags describe only its own modules and
                // not those of the frames it includes.
                if ((moduleFlag & 16) != 0) continue;
                int moduleType = this.getModuleType(moduleId);
                if (moduleType == 0) {
                    if (this.getModuleSlot(moduleId) > 0) {
                        hasSlotImage = true;
                        hasImage = true;
                    } else {
                        hasImage = true;
                    }
                } else if (moduleType == 253) {
                    hasMarker = true;
                } else {
                    hasPrimitive = true;
                }
                // The blend bit is set only when per-module blend data exists and the module's
                // mode is not -1.
                if (!this.hasExtraFlag(16) || this.moduleBlend[moduleIndex] == -1) continue;
                this.frameFlags[frame] = this.frameFlags[frame] | 0x10;
            }
            if (hasPrimitive && hasImage) {
                this.frameFlags[frame] = this.frameFlags[frame] | 4;
            }
            if (hasMarker) {
                this.frameFlags[frame] = this.frameFlags[frame] | 8;
            }
            // cacheFrames skips any frame that has bit 2, 4 or 0x10, so such frames are always
            // drawn live.
            if (!hasSlotImage) continue;
            this.frameFlags[frame] = this.frameFlags[frame] | 2;
        }
    }

    /**
     * Number of remap rows to build bounds and caches for, or 0 without pooling. When indexRemap
     * has exactly RenderConfig.vertexCacheSize rows, it counts up to the last non-null row: 8 rows
     * with rows 0 to 2 filled give 3. Any other length counts every row.
     */
    private int countRemaps() {
        int remapCount = 0;
        if (RenderConfig.useMemoryPooling && this.indexRemap != null) {
            if (this.indexRemap.length != RenderConfig.vertexCacheSize) {
                remapCount = this.indexRemap.length;
            } else {
                int remapIdx = RenderConfig.vertexCacheSize - 1;
                while (remapIdx >= 0 && this.indexRemap[remapIdx] == null) {
                    --remapIdx;
                }
                remapCount = remapIdx + 1;
            }
        }
        return remapCount;
    }

    /**
     * Dropping the static buffers only frees memory; the next getTempIntBuffer call allocates
     * fresh ones.
     */
    public static void clearIntBuffers() {
        tempInt = null;
        transformInt = null;
    }

    public static void clearShortBuffers() {
        tempShort = null;
        transformShort = null;
    }

    public static void clearByteBuffer() {
        tempByte = null;
    }

    public static boolean isCullingEnabled() {
        return cullingEnabled;
    }

    public static void setCullingEnabled(boolean enabled) {
        Sprite.cullingEnabled = enabled;
    }

    /**
     * Only the two packed run-length encodings need masks. The mask is the smallest all-ones value
     * that covers colours - 1, and the shift is its bit count. Example: 16 colours give bits 15,
     * four loop turns, mask 15 and shift 4; 17 colours give mask 31 and shift 5; one colour gives
     * mask 0 and shift 0, so the whole byte becomes the run count.
     */
    private void computePaletteMasks() {
        if (this.encoding == 25840 || this.encoding == -22976) {
            if (this.indexMask == null) {
                this.indexMask = new int[this.imageCount];
                this.indexShift = new int[this.imageCount];
            }
            for (int img = 0; img < this.imageCount; ++img) {
                int bits = this.colorsPerPalette[img] - 1;
                this.indexMask[img] = 1;
                this.indexShift[img] = 0;
                while (bits != 0) {
                    bits >>= 1;
                    this.indexMask[img] <<= 1;
                    this.indexShift[img]++;
                }
                this.indexMask[img]--;
            }
        }
    }

    /**
     * Allocates palette storage once for all images, with RenderConfig.filterKernelSize palette
     * slots per image. Later calls keep the existing arrays, so imageCount must already be final
     * when this first runs.
     */
    private void allocatePalettes() {
        if (this.palettes == null) {
            this.palettes = new int[this.imageCount][RenderConfig.filterKernelSize][];
            this.paletteFormat = new byte[this.imageCount][RenderConfig.filterKernelSize];
            this.alphaMaps = new byte[this.imageCount][256];
            if (this.hasExtraFlag(0x1000000)) {
                this.paletteSingle = new int[this.imageCount][RenderConfig.filterKernelSize];
                this.paletteAlphaA = new byte[this.imageCount][RenderConfig.filterKernelSize];
                this.paletteAlphaB = new byte[this.imageCount][RenderConfig.filterKernelSize];
            }
        }
    }

    /**
     * Records each cacheable frame into a GL handle by drawing it once under BatchRenderer
     * recording, once per remap slot. cachedQuads is allocated before recording starts, so every
     * lookup in drawFrameScaled still finds null and the frame is drawn module by module into the
     * recording. frameFlags and frameBounds must already be built, because drawing culls through
     * computeBounds.
     */
    private void cacheFrames() {
        int frameCount = this.getFrameCount();
        int extraSlots = RenderConfig.useMemoryPooling && this.hasExtraFlag(131072) ? this.countRemaps() : 0;
        this.cachedQuads = new GLHandle[extraSlots + 1][frameCount];
        for (int slot = 0; slot <= extraSlots; ++slot) {
            // Slot 0 records with no remap (-1); slot s records with remap s - 1.
            int remapVal = slot - 1;
            if (RenderConfig.useMemoryPooling) {
                this.currentRemap = remapVal;
            }
            for (int frame = 0; frame < frameCount; ++frame) {
                boolean hasSlotImage = (this.frameFlags[frame] & 2) != 0;
                boolean hasMixed = (this.frameFlags[frame] & 4) != 0;
                boolean hasBlend = (this.frameFlags[frame] & 0x10) != 0;
                // Frames that use slot images, mix primitives with images or blend are never
                // cached and are always drawn live.
                if (hasSlotImage || hasMixed || hasBlend) continue;
                BatchRenderer.beginRecording();
                this.drawFrameOrigin(frame, 0.0f, 0.0f);
                this.cachedQuads[slot][frame] = BatchRenderer.endRecording();
            }
        }
    }

    /**
     * Reuses the first handle whose state has been cleared. Otherwise it returns size(), which
     * means the next handle is appended.
     */
    private int findFreeCachedSlot() {
        int i = 0;
        while (i < this.cachedBuffers.size()) {
            if (this.cachedBuffers.get(i).handleState == null) {
                return i;
            }
            ++i;
        }
        return this.cachedBuffers.size();
    }

    /**
     * Creates identity transforms (rotation 0, scale 1) for all frame modules on first use only,
     * so values already read are never reset.
     */
    private void ensureTransforms() {
        if (this.moduleRotation == null) {
            this.moduleRotation = new short[this.frameModuleCount];
            this.moduleScaleX = new float[this.frameModuleCount];
            this.moduleScaleY = new float[this.frameModuleCount];
            int moduleIdx = 0;
            while (moduleIdx < this.frameModuleCount) {
                this.moduleRotation[moduleIdx] = 0;
                this.moduleScaleX[moduleIdx] = 1.0f;
                this.moduleScaleY[moduleIdx] = 1.0f;
                ++moduleIdx;
            }
        }
    }

    /**
     * Draws one module of a frame at an explicit position and size, ignoring the frame module's
     * own origin. A size of -1 keeps the module's natural size; any other size adds a stretch
     * scale. Example: a 16 by 8 module drawn with width 48 and height -1 gets a stretch of 3 by 1.
     */
    public void drawModuleAt(int frame, int moduleSlot, float posX, float posY, float width, float height) {
        int frameModuleIdx = this.getFrameModuleIndex(frame, moduleSlot);
        int moduleId = this.getModuleId(frameModuleIdx);
        // With per-module palettes, the module's palette becomes active for every image before
        // drawing, and it stays active afterwards.
        if (this.hasFlag(0x4000) && (this.drawFlags & 1) == 0) {
            this.setAllPalettes(this.modulePalette[frameModuleIdx] & 0xFF);
        }
        float rotation = this.hasExtraFlag(1) && this.hasTransforms() ? (float) this.moduleRotation[frameModuleIdx] : 0.0f;
        int defaultWidth = this.getModuleWidth(moduleId);
        int defaultHeight = this.getModuleHeight(moduleId);
        if (width == -1.0f) {
            width = defaultWidth;
        }
        if (height == -1.0f) {
            height = defaultHeight;
        }
        float stretchX = width / (float) defaultWidth;
        float stretchY = height / (float) defaultHeight;
        float moduleScaleX;
        float moduleScaleY;
        if (this.hasTransforms()) {
            moduleScaleX = this.moduleScaleX[frameModuleIdx];
            moduleScaleY = this.moduleScaleY[frameModuleIdx];
        } else {
            moduleScaleY = 1.0f;
            moduleScaleX = 1.0f;
        }
        // a mirrored module is anchored on its far edge
        int transformStackDepth = BatchRenderer.applyTransform(moduleScaleX < 0.0f ? posX + width : posX, moduleScaleY < 0.0f ? posY + height : posY, moduleScaleX, moduleScaleY, rotation);
        // The extra scale is pushed only when needed and is counted, so popTransforms removes
        // exactly what was added.
        if (stretchX != 1.0f || stretchY != 1.0f) {
            BatchRenderer.addScale(stretchX, stretchY);
            ++transformStackDepth;
        }
        this.drawModuleById(moduleId);
        BatchRenderer.popTransforms(transformStackDepth);
    }

    /**
     * Runs the colour filter over one palette in place. Entries whose RGB is the 0xFF00FF key, and
     * entries with alpha 0, are left untouched so they stay transparent.
     */
    private void applyFilterToPalette(int imageIdx, int paletteIdx, Matrix4 filterMatrix) {
        int[] palette = this.getPaletteData(imageIdx, paletteIdx);
        int i = 0;
        while (i < palette.length) {
            if ((palette[i] & 0xFFFFFF) != 0xFF00FF && palette[i] >> 24 != 0) {
                palette[i] = GLLib.filterColor(palette[i], filterMatrix);
            }
            ++i;
        }
    }

    /**
     * Decodes the packed run-length encoding. Each byte holds a palette index in its low bits
     * (indexMask) and a run count above them (indexShift), and writes count + 1 pixels; with shift
     * 4, byte 0x35 writes palette[5] four times. An alpha plane follows: byte 254 is followed by a
     * count and an alpha applied to that many pixels, and any other byte is one pixel's alpha.
     * With stride above 0 the region lies inside an atlas row of that width.
     */
    private void decodeRleRows(int imageIdx, byte[] source, int stride, boolean toInt, int alphaStart, int pos, int src, int end, int limit, int skip, int[] palette) {
        int color = 0;
        byte colorByte = 0;
        while (pos < end) {
            int raw = source[src++] & 0xFF;
            if (toInt) {
                color = palette[this.indexMask[imageIdx] & raw];
            } else {
                colorByte = (byte) (this.indexMask[imageIdx] & raw);
            }
            int runLen = raw >> this.indexShift[imageIdx];
            while (runLen-- >= 0) {
                if (toInt) {
                    Sprite.tempInt[pos++] = color;
                } else {
                    Sprite.tempByte[pos++] = colorByte;
                }
                // Row wrap inside an atlas: on reaching the end of the region's row, pos jumps
                // over the rest of the atlas row. Example: with stride 256, x 10 and width 16,
                // after the pixel at y*256+25 pos becomes (y+1)*256+10.
                if (stride > 0 && pos >= limit) {
                    limit += stride;
                    pos += skip;
                }
            }
        }
        // The alpha plane starts again at the region start and replaces only the top byte, keeping
        // the colour already decoded.
        int alphaPos = alphaStart;
        while (alphaPos < end) {
            int value = source[src++] & 0xFF;
            if (value == 254) {
                int count = source[src++] & 0xFF;
                int alpha = source[src++] & 0xFF;
                while (count-- > 0) {
                    if (toInt) {
                        Sprite.tempInt[alphaPos] = alpha << 24 | Sprite.tempInt[alphaPos] & 0xFFFFFF;
                        alphaPos++;
                    }
                    if (stride > 0 && alphaPos >= limit) {
                        limit += stride;
                        alphaPos += skip;
                    }
                }
                continue;
            }
            if (toInt) {
                Sprite.tempInt[alphaPos] = value << 24 | Sprite.tempInt[alphaPos] & 0xFFFFFF;
                alphaPos++;
                if (stride > 0 && alphaPos >= limit) {
                    limit += stride;
                    alphaPos += skip;
                }
            }
        }
    }

    /**
     * Pending batched geometry is flushed first, so the recorded mesh is drawn after everything
     * submitted before it.
     */
    private static void drawCachedQuad(GLHandle quad) {
        BatchRenderer.flush();
        BatchRenderer.drawMeshBatch(quad);
    }

    /**
     * Reads the alpha code table unless compression is 160, which means there is no alpha plane. A
     * count byte of 0 stands for 256 entries. Each direct dataInput read is paired with
     * ++bytesRead to keep the stream's byte count in step.
     */
    private void readAlphaMap(ByteOrderInputStream data, int imageIdx) throws IOException {
        if (this.compression != 160) {
            ++data.bytesRead;
            int mapEntries = data.dataInput.readUnsignedByte();
            if (mapEntries == 0) {
                mapEntries = 256;
            }
            int i = 0;
            while (i < mapEntries) {
                ++data.bytesRead;
                this.alphaMaps[imageIdx][i] = data.dataInput.readByte();
                ++i;
            }
        }
    }

    /**
     * Reads every palette of one image. With extra flag 0x1000000 each palette starts with a
     * format byte; without it the format stays 0. Format 0 reads colorCount entries decoded by
     * pixelFormat, and format 1 reads a single colour plus two alpha bytes. The format value
     * carries over to the next palette when no format byte is present.
     */
    private void readPaletteEntries(ByteOrderInputStream data, int colorCount, int imageIdx) throws IOException {
        byte format = 0;
        int i = 0;
        while (i < this.getPaletteCount(imageIdx)) {
            if (this.hasExtraFlag(0x1000000)) {
                ++data.bytesRead;
                format = data.dataInput.readByte();
            }
            this.paletteFormat[imageIdx][i] = format;
            this.palettes[imageIdx][i] = new int[colorCount];
            int[] palette = this.palettes[imageIdx][i];
            if (format == 0) {
                // 32-bit entries used directly as ARGB. An alpha that is neither full nor 0 marks
                // the sheet semi-transparent as well as transparent.
                if (this.pixelFormat == -30584) {
                    int j = 0;
                    while (j < colorCount) {
                        int color = data.readInt();
                        if ((color & 0xFF000000) != -16777216) {
                            this.hasTransparent = true;
                            if ((color & 0xFF000000) != 0) {
                                this.hasSemiTransparent = true;
                            }
                        }
                        palette[j] = color;
                        ++j;
                    }
                } else if (this.pixelFormat == 17476) {
                    // 16-bit entries with four bits per channel, each nibble doubled into a byte.
                    // Example: 0xF84C becomes 0xFF8844CC.
                    int j = 0;
                    while (j < colorCount) {
                        short color = data.readShort();
                        if ((color & 0xF000) != 61440) {
                            this.hasTransparent = true;
                            if ((color & 0xF000) != 0) {
                                this.hasSemiTransparent = true;
                            }
                        }
                        palette[j] = color & 0xF | ((color & 0xF000) << 16 | (color & 0xF000) << 12 | (color & 0xF00) << 12 | (color & 0xF00) << 8 | (color & 0xF0) << 8 | (color & 0xF0) << 4 | (color & 0xF) << 4);
                        ++j;
                    }
                } else if (this.pixelFormat == 21781) {
                    // 16-bit entries with a 1-bit alpha and five bits per colour channel, each
                    // channel shifted to the top of its byte.
                    int j = 0;
                    while (j < colorCount) {
                        short color = data.readShort();
                        int alpha;
                        if ((color & 0x8000) != 32768) {
                            this.hasTransparent = true;
                            alpha = 0;
                        } else {
                            alpha = 0xFF000000;
                        }
                        int rgba = alpha | (color & 0x7C00) << 9 | (color & 0x3E0) << 6 | (color & 0x1F) << 3;
                        // A cleared alpha bit with red and blue at maximum and green at 0 is
                        // normalised to 0xFF00FF, the colour key that isTransparentPixel and
                        // applyFilterToPalette test.
                        if (rgba == 16253176) {
                            rgba = 0xFF00FF;
                        }
                        palette[j] = rgba;
                        ++j;
                    }
                } else if (this.pixelFormat == -30712) {
                    // Three bytes per entry: the first byte lands in bits 0 to 7 and the third in
                    // bits 16 to 23. The key colour 0xFF00FF keeps alpha 0 and marks the sheet
                    // transparent, while every other entry becomes opaque. hasSemiTransparent is
                    // reset because these entries have no partial alpha.
                    this.hasSemiTransparent = false;
                    int j = 0;
                    while (j < colorCount) {
                        ++data.bytesRead;
                        int r = data.dataInput.readUnsignedByte();
                        ++data.bytesRead;
                        int g = data.dataInput.readUnsignedByte();
                        ++data.bytesRead;
                        int b = data.dataInput.readUnsignedByte();
                        int rgb = r + (g << 8) + (b << 16);
                        if (rgb == 0xFF00FF) {
                            this.hasTransparent = true;
                        } else {
                            rgb |= 0xFF000000;
                        }
                        palette[j] = rgb;
                        ++j;
                    }
                } else if (this.pixelFormat == 128) {
                    // One byte per entry, stored as it is with alpha 0.
                    int j = 0;
                    while (j < colorCount) {
                        ++data.bytesRead;
                        palette[j] = data.dataInput.readUnsignedByte();
                        ++j;
                    }
                } else {
                    new StringBuilder().append("Sprite Pixel Format Error: Unsupported format! Format ID: 0x").append(Integer.toHexString(this.pixelFormat));
                    GLLib.debugAssert();
                }
                // The filter runs on each full palette right after it is read, before any texture
                // is decoded from it.
                if (GLLib.isColorFilterActive()) {
                    this.applyFilterToPalette(imageIdx, i, GLLib.getPaletteFilter());
                }
            } else if (format == 1) {
                this.paletteSingle[imageIdx][i] = data.readInt();
                ++data.bytesRead;
                this.paletteAlphaA[imageIdx][i] = data.dataInput.readByte();
                ++data.bytesRead;
                this.paletteAlphaB[imageIdx][i] = data.dataInput.readByte();
            }
            ++i;
        }
    }

    /**
     * Decodes one module's palette indices into tempInt through the image's active palette. With
     * stride 0 the pixels start at x + y * width in an image-sized buffer; with stride above 0
     * they start at y * stride + x in an atlas of row width stride. In the atlas case, a pixel
     * whose RGB is already non-zero is kept unless overwrite is set. Encodings other than 10225,
     * 22018 and 22258 write nothing.
     */
    private void decodeIndexedModule(byte[] source, int imageIdx, int x, int y, int width, int stride, boolean overwrite) {
        int[] palette = this.getPaletteData(imageIdx, this.activePalette[imageIdx]);
        int[] target = Sprite.getTempIntBuffer(null);
        int dstPos = x + y * width;
        int src = 0;
        int sourceEnd = source.length;
        int limit = y * stride + x + width;
        int skip = stride - width;
        boolean clipped = false;
        if (stride > 0) {
            clipped = true;
            dstPos = y * stride + x;
        }
        switch (this.encoding) {
            // Bytes above 127 start a run of (byte - 128) copies of the next byte's colour; any
            // other byte is a palette index itself. Example: 0x83 0x07 writes palette[7] three
            // times.
            case 10225: {
                int pos = dstPos;
                while (src < sourceEnd) {
                    int cmd = source[src++] & 0xFF;
                    if (cmd > 127) {
                        int color = palette[source[src++] & 0xFF];
                        int repeat = cmd - 128;
                        while (repeat-- > 0) {
                            if (clipped && (target[pos] & 0xFFFFFF) != 0 && !overwrite) {
                                ++pos;
                            } else {
                                target[pos++] = color;
                            }
                            if (clipped && pos >= limit) {
                                limit += stride;
                                pos += skip;
                            }
                        }
                        continue;
                    }
                    int color = palette[cmd];
                    if (clipped && (target[pos] & 0xFFFFFF) != 0 && !overwrite) {
                        ++pos;
                    } else {
                        target[pos++] = color;
                    }
                    if (stride > 0 && pos >= limit) {
                        limit += stride;
                        pos += skip;
                    }
                }
                break;
            }
            // One palette index per byte. In the atlas case only the RGB is replaced, so the alpha
            // written earlier by decodeMappedPixels in readAtlasV2 survives.
            case 22018: {
                int pos = dstPos;
                while (src < sourceEnd) {
                    int color = palette[source[src++] & 0xFF];
                    if (clipped && !overwrite && (target[pos] & 0xFFFFFF) != 0) {
                        ++pos;
                    } else if (clipped) {
                        target[pos] = target[pos] & 0xFF000000 | color & 0xFFFFFF;
                        ++pos;
                    } else {
                        target[pos++] = color;
                    }
                    if (clipped && pos >= limit) {
                        limit += stride;
                        pos += skip;
                    }
                }
                break;
            }
            // Signed count byte. A negative count means count + 128 literal indices follow;
            // otherwise one index follows and is repeated count times. The do-while loops write at
            // least one pixel, so a count of 0 or -128 still writes once. Example: 0x82 0x01 0x02
            // writes palette[1] then palette[2]; 0x03 0x05 writes palette[5] three times.
            case 22258: {
                int pos = dstPos;
                decode:
                while (src < sourceEnd) {
                    int count = source[src++];
                    if (count < 0) {
                        count += 128;
                        do {
                            int color = palette[source[src++] & 0xFF];
                            if (clipped && (target[pos] & 0xFFFFFF) != 0 && !overwrite) {
                                ++pos;
                            } else {
                                target[pos++] = color;
                            }
                            if (clipped && pos >= limit) {
                                limit += stride;
                                pos += skip;
                            }
                        } while (--count > 0);
                        continue decode;
                    }
                    int color = palette[source[src++] & 0xFF];
                    do {
                        if (clipped && (target[pos] & 0xFFFFFF) != 0 && !overwrite) {
                            ++pos;
                        } else {
                            target[pos++] = color;
                        }
                        if (clipped && pos >= limit) {
                            limit += stride;
                            pos += skip;
                        }
                    } while (--count > 0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Decodes run-length data in which a byte above 127 announces (byte - 128) literal entries and
     * any other byte repeats the next entry that many times. Example: 0x03 0x09 writes entry 9
     * three times, and 0x82 0x01 0x02 writes 1 then 2. Both loops also stop when the source runs
     * out. The alpha plane that follows uses the 254 count/alpha run form; in byte mode it is read
     * but not written.
     */
    private static void decodeRleRuns(byte[] source, int x, int y, int width, int stride, boolean toInt, int alphaStart, int pos, int src, int end, int limit, int skip, int[] palette) {
        int runColor = 0;
        byte runByte = 0;
        while (pos < end && src < source.length) {
            int runLen = source[src++] & 0xFF;
            if (runLen > 127) {
                runLen -= 128;
                while (runLen-- > 0) {
                    if (toInt) {
                        Sprite.tempInt[pos] = palette[source[src] & 0xFF];
                        src++;
                        pos++;
                    } else {
                        Sprite.tempByte[pos] = source[src];
                        src++;
                        pos++;
                    }
                    if (stride > 0 && pos >= limit) {
                        limit += stride;
                        pos += skip;
                    }
                }
            } else {
                if (toInt) {
                    runColor = palette[source[src] & 0xFF];
                } else {
                    runByte = source[src];
                }
                src++;
                while (runLen-- > 0) {
                    if (toInt) {
                        Sprite.tempInt[pos] = runColor;
                        pos++;
                    } else {
                        Sprite.tempByte[pos] = runByte;
                        pos++;
                    }
                    if (stride > 0 && pos >= limit) {
                        limit += stride;
                        pos += skip;
                    }
                }
            }
        }
        // The alpha pass recomputes its row limit from the region start, because the colour pass
        // has already moved limit past the last row.
        int alphaLimit = y * stride + width + x;
        int alphaPos = alphaStart;
        while (alphaPos < end && src < source.length) {
            int value = source[src++] & 0xFF;
            if (value == 254) {
                int count = source[src++] & 0xFF;
                int alpha = source[src++] & 0xFF;
                while (count-- > 0) {
                    if (toInt) {
                        Sprite.tempInt[alphaPos] = alpha << 24 | Sprite.tempInt[alphaPos] & 0xFFFFFF;
                        alphaPos++;
                        if (stride > 0 && alphaPos >= alphaLimit) {
                            alphaLimit += stride;
                            alphaPos += skip;
                        }
                    }
                }
                continue;
            }
            if (toInt) {
                Sprite.tempInt[alphaPos] = value << 24 | Sprite.tempInt[alphaPos] & 0xFFFFFF;
                alphaPos++;
                if (stride > 0 && alphaPos >= alphaLimit) {
                    alphaLimit += stride;
                    alphaPos += skip;
                }
            }
        }
    }

    /**
     * Four 6-bit palette indices are packed into three bytes, most significant bits first. The
     * first pass stores raw indices. The second reads one alpha byte per pixel and replaces each
     * index with alpha << 24 | the RGB of its palette colour. Example: bytes 0x04 0x20 0xC4 give
     * indices 1, 2, 3 and 4.
     */
    private static void decodeSixBit(byte[] source, int stride, boolean toInt, int alphaStart, int pos, int src, int end, int limit, int skip, int[] palette) {
        int phase = 0;
        while (pos < end) {
            switch (phase) {
                case 0:
                    Sprite.tempInt[pos] = (source[src] & 0xFC) >> 2;
                    pos++;
                    break;
                case 1:
                    Sprite.tempInt[pos] = (source[src] & 3) << 4;
                    src++;
                    Sprite.tempInt[pos] = (source[src] & 0xF0) >> 4 | Sprite.tempInt[pos];
                    pos++;
                    break;
                case 2:
                    Sprite.tempInt[pos] = (source[src] & 0xF) << 2;
                    src++;
                    Sprite.tempInt[pos] = (source[src] & 0xC0) >> 6 | Sprite.tempInt[pos];
                    pos++;
                    break;
                case 3:
                    Sprite.tempInt[pos] = source[src] & 0x3F;
                    pos++;
                    src++;
                    phase = -1;
                    break;
                default:
                    break;
            }
            phase++;
            if (stride > 0 && pos >= limit) {
                limit += stride;
                pos += skip;
            }
        }
        int alphaPos = alphaStart;
        // Counting end down gives one iteration per remaining pixel. At each row wrap, end drops
        // by skip while alphaPos jumps forward by it.
        while (--end >= alphaStart) {
            if (toInt) {
                Sprite.tempInt[alphaPos] = (source[src] & 0xFF) << 24 | palette[Sprite.tempInt[alphaPos] & 0xFF] & 0xFFFFFF;
                src++;
                alphaPos++;
            } else {
                Sprite.tempByte[alphaPos] = source[src];
                alphaPos++;
                src++;
            }
            if (stride > 0 && alphaPos >= limit) {
                limit += stride;
                end -= skip;
                alphaPos += skip;
            }
        }
    }

    /**
     * Eight 7-bit indices are packed into seven bytes, most significant bits first; each phase
     * takes the leftover low bits of one byte and the high bits of the next. Example: bytes 0x02
     * 0x08 begin with indices 1 and 2. As in decodeSixBit, indices become colours only in the
     * alpha pass.
     */
    private static void decodeSevenBit(byte[] source, int stride, boolean toInt, int alphaStart, int pos, int src, int end, int limit, int skip, int[] palette) {
        int phase = 0;
        while (pos < end) {
            switch (phase) {
                case 0:
                    Sprite.tempInt[pos] = (source[src] & 0xFE) >> 1;
                    pos++;
                    break;
                case 1:
                    Sprite.tempInt[pos] = (source[src] & 1) << 6;
                    src++;
                    Sprite.tempInt[pos] = (source[src] & 0xFC) >> 2 | Sprite.tempInt[pos];
                    pos++;
                    break;
                case 2:
                    Sprite.tempInt[pos] = (source[src] & 3) << 5;
                    src++;
                    Sprite.tempInt[pos] = (source[src] & 0xF8) >> 3 | Sprite.tempInt[pos];
                    pos++;
                    break;
                case 3:
                    Sprite.tempInt[pos] = (source[src] & 7) << 4;
                    src++;
                    Sprite.tempInt[pos] = (source[src] & 0xF0) >> 4 | Sprite.tempInt[pos];
                    pos++;
                    break;
                case 4:
                    Sprite.tempInt[pos] = (source[src] & 0xF) << 3;
                    src++;
                    Sprite.tempInt[pos] = (source[src] & 0xE0) >> 5 | Sprite.tempInt[pos];
                    pos++;
                    break;
                case 5:
                    Sprite.tempInt[pos] = (source[src] & 0x1F) << 2;
                    src++;
                    Sprite.tempInt[pos] = (source[src] & 0xC0) >> 6 | Sprite.tempInt[pos];
                    pos++;
                    break;
                case 6:
                    Sprite.tempInt[pos] = (source[src] & 0x3F) << 1;
                    src++;
                    Sprite.tempInt[pos] = (source[src] & 0x80) >> 7 | Sprite.tempInt[pos];
                    pos++;
                    break;
                case 7:
                    Sprite.tempInt[pos] = source[src] & 0x7F;
                    src++;
                    pos++;
                    phase = -1;
                    break;
                default:
                    break;
            }
            phase++;
            if (stride > 0 && pos >= limit) {
                limit += stride;
                pos += skip;
            }
        }
        int alphaPos = alphaStart;
        while (--end >= alphaStart) {
            if (toInt) {
                Sprite.tempInt[alphaPos] = (source[src] & 0xFF) << 24 | palette[Sprite.tempInt[alphaPos] & 0xFF] & 0xFFFFFF;
                src++;
                alphaPos++;
            } else {
                Sprite.tempByte[alphaPos] = source[src];
                alphaPos++;
                src++;
            }
            if (stride > 0 && alphaPos >= limit) {
                limit += stride;
                end -= skip;
                alphaPos += skip;
            }
        }
    }

    /**
     * Uses the same command bytes as encoding 10225: a byte above 127 repeats the next entry byte
     * - 128 times, and any other byte is the entry itself, so literal entries reach only 127. The
     * colour data is followed by the 254 count/alpha alpha plane used by decodeRleRows.
     */
    private static void decodeRleRunsAlt(byte[] source, int stride, boolean toInt, int alphaStart, int pos, int src, int end, int limit, int skip, int[] palette) {
        int runColor = 0;
        byte runByte = 0;
        while (pos < end) {
            int cmd = source[src++] & 0xFF;
            if (cmd > 127) {
                int val = source[src++] & 0xFF;
                if (toInt) {
                    runColor = palette[val];
                } else {
                    runByte = (byte) val;
                }
                int repeat = cmd - 128;
                while (repeat-- > 0) {
                    if (toInt) {
                        Sprite.tempInt[pos++] = runColor;
                    } else {
                        Sprite.tempByte[pos++] = runByte;
                    }
                    if (stride > 0 && pos >= limit) {
                        limit += stride;
                        pos += skip;
                    }
                }
                continue;
            }
            if (toInt) {
                Sprite.tempInt[pos++] = palette[cmd];
            } else {
                Sprite.tempByte[pos++] = (byte) cmd;
            }
            if (stride > 0 && pos >= limit) {
                limit += stride;
                pos += skip;
            }
        }
        int alphaPos = alphaStart;
        while (alphaPos < end) {
            int value = source[src++] & 0xFF;
            if (value == 254) {
                int count = source[src++] & 0xFF;
                int alpha = source[src++] & 0xFF;
                while (count-- > 0) {
                    if (toInt) {
                        Sprite.tempInt[alphaPos] = alpha << 24 | Sprite.tempInt[alphaPos] & 0xFFFFFF;
                        alphaPos++;
                        if (stride > 0 && alphaPos >= limit) {
                            alphaPos += skip;
                            limit += stride;
                        }
                    }
                }
                continue;
            }
            if (toInt) {
                Sprite.tempInt[alphaPos] = value << 24 | Sprite.tempInt[alphaPos] & 0xFFFFFF;
                alphaPos++;
                if (stride > 0 && alphaPos >= limit) {
                    limit += stride;
                    alphaPos += skip;
                }
            }
        }
    }

    /**
     * Gives each transparent index pixel the colour of a non-transparent neighbour up to maxDist
     * away, without making it visible. At each distance the order of preference is right, left,
     * up, down. The neighbour's index is shifted by 127 into the alpha-cleared copy that padPalette
     * built. Example: a neighbour with index 5 writes 132, where the padded palette holds
     * palette[5] with alpha 0. Needs a palette returned by padPalette.
     */
    private static void bleedEdgeBytes(byte[] pixels, int[] palette, int width, int height, int maxDist) {
        if (maxDist > 0) {
            int total = width * height;
            // Indices closer than maxDist to either end are skipped, so i - d and i + d stay
            // inside the array. Horizontal neighbours are taken linearly, so near a row end they
            // come from the adjacent row.
            int startIdx = maxDist;
            int endIdx = total - maxDist;
            int i = startIdx;
            while (i < endIdx) {
                if (Sprite.isTransparentPixel(palette[pixels[i] & 0xFF])) {
                    int d = 1;
                    // The loop does not stop at the first hit, so a match at a larger distance
                    // overwrites a nearer one. A pixel already rewritten points into the
                    // alpha-cleared half of the palette, so it still reads as transparent to later
                    // pixels.
                    while (d <= maxDist) {
                        if (!Sprite.isTransparentPixel(palette[pixels[i + d] & 0xFF])) {
                            pixels[i] = (byte)((pixels[i + d] & 0xFF) + 127);
                        } else if (!Sprite.isTransparentPixel(palette[pixels[i - d] & 0xFF])) {
                            pixels[i] = (byte)((pixels[i - d] & 0xFF) + 127);
                        } else if (i - d * width > 0 && !Sprite.isTransparentPixel(palette[pixels[i - d * width] & 0xFF])) {
                            pixels[i] = (byte)((pixels[i - d * width] & 0xFF) + 127);
                        } else if (d * width + i < total && !Sprite.isTransparentPixel(palette[pixels[d * width + i] & 0xFF])) {
                            pixels[i] = (byte)((pixels[d * width + i] & 0xFF) + 127);
                        }
                        ++d;
                    }
                }
                ++i;
            }
        }
    }

    /**
     * Widens the static bounds by the given points, read as x,y pairs. The local extremes start
     * from the opposite Integer limits, and the merged result is truncated to int.
     */
    private static void updateBounds(float[] vertices, int vertexCount) {
        float minX = Integer.MAX_VALUE;
        float minY = Integer.MAX_VALUE;
        float maxX = Integer.MIN_VALUE;
        float maxY = Integer.MIN_VALUE;
        int i = 0;
        while (i < vertexCount) {
            float x = vertices[i << 1];
            if (!(minX < x)) {
                minX = x;
            }
            if (!(maxX > x)) {
                maxX = x;
            }
            float y = vertices[(i << 1) + 1];
            if (!(minY < y)) {
                minY = y;
            }
            if (!(maxY > y)) {
                maxY = y;
            }
            ++i;
        }
        Sprite.boundsMinX = (int) (minX < Sprite.boundsMinX ? minX : (float) Sprite.boundsMinX);
        Sprite.boundsMinY = (int) (minY < Sprite.boundsMinY ? minY : (float) Sprite.boundsMinY);
        Sprite.boundsMaxX = (int) (maxX > Sprite.boundsMaxX ? maxX : (float) Sprite.boundsMaxX);
        Sprite.boundsMaxY = (int) (maxY > Sprite.boundsMaxY ? maxY : (float) Sprite.boundsMaxY);
    }

    /**
     * Uses the same neighbour search as bleedEdgeBytes, but on ARGB pixels. A transparent pixel
     * takes a visible neighbour's RGB with alpha 0, so it stays invisible while no longer holding
     * black or the colour key. A match at a larger distance overwrites a nearer one.
     */
    private static void bleedEdgeInts(int[] pixels, int width, int height, int maxDist) {
        if (maxDist > 0) {
            int total = width * height;
            int startIdx = maxDist;
            int endIdx = total - maxDist;
            int i = startIdx;
            while (i < endIdx) {
                if (Sprite.isTransparentPixel(pixels[i])) {
                    int d = 1;
                    while (d <= maxDist) {
                        if (!Sprite.isTransparentPixel(pixels[i + d])) {
                            pixels[i] = pixels[i + d] & 0xFFFFFF;
                        } else if (!Sprite.isTransparentPixel(pixels[i - d])) {
                            pixels[i] = pixels[i - d] & 0xFFFFFF;
                        } else if (i - d * width > 0 && !Sprite.isTransparentPixel(pixels[i - d * width])) {
                            pixels[i] = pixels[i - d * width] & 0xFFFFFF;
                        } else if (d * width + i < total && !Sprite.isTransparentPixel(pixels[d * width + i])) {
                            pixels[i] = pixels[d * width + i] & 0xFFFFFF;
                        }
                        ++d;
                    }
                }
                ++i;
            }
        }
    }

    /**
     * Decodes a whole image as colours into tempInt, starting at index 0 with no atlas stride.
     */
    private boolean decodeImage(int imageIdx, byte[] source, int width, int height) {
        return this.decodeImageSized(imageIdx, source, width, height, true);
    }

    /**
     * Decodes one image, or one atlas region, of the current encoding into tempInt (toInt) or
     * tempByte (indices only). With stride 0 the output is width * height contiguous pixels from
     * index 0; otherwise it is a region at (x, y) of an atlas with row width stride. Example:
     * stride 256, x 10, y 4, width 16 and height 8 give pos 1034, a first-row limit of 1050, skip
     * 240 and end 2842. It returns false only when colour output has no palette.
     */
    private boolean decodeImageRegion(int imageIdx, byte[] source, int x, int y, int width, int height, int stride, boolean toInt, boolean skipTransparent) {
        int pos = stride * y + x;
        int src = 0;
        int end;
        if (stride == 0) {
            end = width * height;
        } else {
            end = (height + y - 1) * stride + width + x;
        }
        int limit = y * stride + width + x;
        int skip = stride - width;
        if (toInt) {
            Sprite.getTempIntBuffer(null);
            new StringBuilder().append("DecodeImage_Algorithm: Image size > temp_int.length (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(tempInt.length).append(")! Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
            GLLib.debugAssert();
        } else {
            Sprite.getTempByteBuffer(null);
            new StringBuilder().append("DecodeImage_Algorithm: Image size > temp_byte.length (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(tempByte.length).append(")!  Either decrease module size or increase GLLibConfig.TMP_BUFFER_SIZE!");
            GLLib.debugAssert();
        }
        // With per-module palettes enabled, the palette selected through image 0 is tried first,
        // then the image's own active palette.
        int[] palette = null;
        if (toInt) {
            if (this.hasFlag(0x4000) && (this.drawFlags & 1) == 0) {
                palette = this.getPaletteData(imageIdx, this.activePalette[0]);
            }
            if (palette == null) {
                palette = this.getPaletteData(imageIdx, this.activePalette[imageIdx]);
            }
            if (palette == null) {
                return false;
            }
        }
        int colorInt = 0;
        byte colorByte = 0;
        // Same packed run format as decodeRleRows, but without an alpha plane.
        if (this.encoding == 25840) {
            while (pos < end) {
                int raw = source[src++] & 0xFF;
                if (toInt) {
                    colorInt = palette[this.indexMask[imageIdx] & raw];
                } else {
                    colorByte = (byte) (this.indexMask[imageIdx] & raw);
                }
                int runLen = raw >> this.indexShift[imageIdx];
                while (runLen-- >= 0) {
                    if (toInt) {
                        Sprite.tempInt[pos++] = colorInt;
                    } else {
                        Sprite.tempByte[pos++] = colorByte;
                    }
                    if (stride > 0 && pos >= limit) {
                        limit += stride;
                        pos += skip;
                    }
                }
            }
        } else if (this.encoding == 10225) {
            while (pos < end) {
                int cmd = source[src++] & 0xFF;
                if (cmd > 127) {
                    int idx = source[src++] & 0xFF;
                    if (toInt) {
                        colorInt = palette[idx];
                    } else {
                        colorByte = (byte) idx;
                    }
                    int runLen = cmd - 128;
                    while (runLen-- > 0) {
                        if (toInt) {
                            Sprite.tempInt[pos++] = colorInt;
                        } else {
                            Sprite.tempByte[pos++] = colorByte;
                        }
                        if (stride > 0 && pos >= limit) {
                            limit += stride;
                            pos += skip;
                        }
                    }
                    continue;
                }
                if (toInt) {
                    Sprite.tempInt[pos++] = palette[cmd];
                } else {
                    Sprite.tempByte[pos++] = (byte) cmd;
                }
                if (stride > 0 && pos >= limit) {
                    limit += stride;
                    pos += skip;
                }
            }
        } else if (this.encoding == 22258) {
            // Both cursors start one before their first positions, because every read and write
            // pre-increments. With skipTransparent, colours with alpha 0 only advance pos, so the
            // atlas pixels underneath keep their values.
            int readPos = -1;
            pos--;
            int last = end - 1;
            if (pos < last) {
                do {
                    int count = source[++readPos];
                    if (count < 0) {
                        count += 128;
                        do {
                            if (toInt) {
                                colorInt = palette[source[++readPos] & 0xFF];
                                if (skipTransparent && (0xFF000000 & colorInt) == 0) {
                                    pos++;
                                } else {
                                    Sprite.tempInt[++pos] = colorInt;
                                }
                            } else {
                                Sprite.tempByte[++pos] = source[++readPos];
                            }
                            if (stride > 0 && pos >= limit) {
                                limit += stride;
                                pos += skip;
                            }
                        } while (--count > 0);
                    } else {
                        if (toInt) {
                            colorInt = palette[source[++readPos] & 0xFF];
                        } else {
                            colorByte = source[++readPos];
                        }
                        do {
                            if (toInt) {
                                if (skipTransparent && (0xFF000000 & colorInt) == 0) {
                                    pos++;
                                } else {
                                    Sprite.tempInt[++pos] = colorInt;
                                }
                            } else {
                                Sprite.tempByte[++pos] = colorByte;
                            }
                            if (stride > 0 && pos >= limit) {
                                limit += stride;
                                pos += skip;
                            }
                        } while (--count > 0);
                    }
                } while (pos < last);
            }
        } else if (this.encoding == 5632) {
            // Two 4-bit indices per byte, high nibble first. n is end / 2 rounded up, because the
            // addition binds before the shift: end 5 gives (5 + 2) >> 1 = 3 bytes.
            int n = ((end & 1) == 0 ? 0 : 2) + end >> 1;
            int out = pos;
            while (--n >= pos) {
                byte packed = source[src++];
                if (toInt) {
                    Sprite.tempInt[out++] = palette[packed >> 4 & 0xF];
                    Sprite.tempInt[out++] = palette[packed & 0xF];
                } else {
                    Sprite.tempByte[out++] = (byte)(packed >> 4 & 0xF);
                    Sprite.tempByte[out++] = (byte)(packed & 0xF);
                }
                if (stride > 0 && out >= limit) {
                    limit += stride;
                    out += skip;
                    n -= skip;
                }
            }
        } else if (this.encoding == 1024) {
            // Four 2-bit indices per byte, highest bits first, with end rounded up to a whole
            // byte.
            int n = ((end & 3) == 0 ? 0 : 4) + end >> 2;
            int out = pos;
            while (--n >= pos) {
                byte packed = source[src++];
                if (toInt) {
                    Sprite.tempInt[out++] = palette[packed >> 6 & 3];
                    Sprite.tempInt[out++] = palette[packed >> 4 & 3];
                    Sprite.tempInt[out++] = palette[packed >> 2 & 3];
                    Sprite.tempInt[out++] = palette[packed & 3];
                } else {
                    Sprite.tempByte[out++] = (byte)(packed >> 6 & 3);
                    Sprite.tempByte[out++] = (byte)(packed >> 4 & 3);
                    Sprite.tempByte[out++] = (byte)(packed >> 2 & 3);
                    Sprite.tempByte[out++] = (byte)(packed & 3);
                }
                if (stride > 0 && out >= limit) {
                    limit += stride;
                    out += skip;
                    n -= skip;
                }
            }
        } else if (this.encoding == 512) {
            // Eight 1-bit indices per byte, highest bit first. Example: 0xA0 gives 1, 0, 1, 0, 0,
            // 0, 0, 0.
            int n = ((end & 7) == 0 ? 0 : 8) + end >> 3;
            int out = pos;
            while (--n >= pos) {
                byte packed = source[src++];
                if (toInt) {
                    Sprite.tempInt[out++] = palette[packed >> 7 & 1];
                    Sprite.tempInt[out++] = palette[packed >> 6 & 1];
                    Sprite.tempInt[out++] = palette[packed >> 5 & 1];
                    Sprite.tempInt[out++] = palette[packed >> 4 & 1];
                    Sprite.tempInt[out++] = palette[packed >> 3 & 1];
                    Sprite.tempInt[out++] = palette[packed >> 2 & 1];
                    Sprite.tempInt[out++] = palette[packed >> 1 & 1];
                    Sprite.tempInt[out++] = palette[packed & 1];
                } else {
                    Sprite.tempByte[out++] = (byte)(packed >> 7 & 1);
                    Sprite.tempByte[out++] = (byte)(packed >> 6 & 1);
                    Sprite.tempByte[out++] = (byte)(packed >> 5 & 1);
                    Sprite.tempByte[out++] = (byte)(packed >> 4 & 1);
                    Sprite.tempByte[out++] = (byte)(packed >> 3 & 1);
                    Sprite.tempByte[out++] = (byte)(packed >> 2 & 1);
                    Sprite.tempByte[out++] = (byte)(packed >> 1 & 1);
                    Sprite.tempByte[out++] = (byte)(packed & 1);
                }
                if (stride > 0 && out >= limit) {
                    limit += stride;
                    out += skip;
                    n -= skip;
                }
            }
        } else if (this.encoding == 22018) {
            // One index per byte. With skipTransparent, colours whose alpha is 0 leave the target
            // pixel unchanged.
            int out = pos;
            while (--end >= pos) {
                if (toInt) {
                    int color = palette[source[src++] & 0xFF];
                    if (skipTransparent && (0xFF000000 & color) == 0) {
                        ++out;
                    } else {
                        Sprite.tempInt[out++] = color;
                    }
                } else {
                    Sprite.tempByte[out++] = source[src++];
                }
                if (stride > 0 && out >= limit) {
                    limit += stride;
                    end -= skip;
                    out += skip;
                }
            }
        } else if (this.encoding == -23198) {
            // Two bytes per pixel: an alpha byte, then a palette index whose RGB is kept. In byte
            // mode a single byte per pixel is copied.
            int out = pos;
            while (--end >= pos) {
                if (toInt) {
                    int alpha = (source[src++] & 0xFF) << 24;
                    int color = alpha | palette[source[src++] & 0xFF] & 0xFFFFFF;
                    if (skipTransparent && (0xFF000000 & color) == 0) {
                        ++out;
                    } else {
                        Sprite.tempInt[out++] = color;
                    }
                } else {
                    Sprite.tempByte[out++] = source[src++];
                }
                if (stride > 0 && out >= limit) {
                    limit += stride;
                    end -= skip;
                    out += skip;
                }
            }
        } else if (this.encoding == -24476) {
            // The remaining encodings keep their own cursors, and pos also serves as the start of
            // their alpha pass.
            Sprite.decodeSixBit(source, stride, toInt, pos, pos, 0, end, limit, skip, palette);
        } else if (this.encoding == -24280) {
            Sprite.decodeSevenBit(source, stride, toInt, pos, pos, 0, end, limit, skip, palette);
        } else if (this.encoding == -22976) {
            this.decodeRleRows(imageIdx, source, stride, toInt, pos, pos, 0, end, limit, skip, palette);
        } else if (this.encoding == -24281) {
            Sprite.decodeRleRunsAlt(source, stride, toInt, pos, pos, 0, end, limit, skip, palette);
        } else if (this.encoding == -23978) {
            Sprite.decodeRleRuns(source, x, y, width, stride, toInt, pos, pos, 0, end, limit, skip, palette);
        } else {
            new StringBuilder().append("ERROR : sprite encoding for ").append(Integer.toHexString(this.encoding)).append(" is not enabled. Check sprite_useEncodeFormat in GllibConfiguration");
            GLLib.debugAssert();
        }
        return true;
    }

    /**
     * Decodes a whole image with no atlas stride, either as colours (toInt) or as raw indices into
     * tempByte.
     */
    private boolean decodeImageSized(int imageIdx, byte[] source, int sizeW, int sizeH, boolean toInt) {
        return this.decodeImageRegion(imageIdx, source, 0, 0, sizeW, sizeH, 0, toInt, false);
    }

    /**
     * Reads the module table. Each record starts with a type byte. Type 0 is an image rectangle
     * (slot, position, size), 244 a textured polygon (slot, point list) and 253 a marker (size
     * only); the other types are primitives carrying a colour plus a size or extra parameters.
     * Arc, triangle and gradient parameters are gathered per module and packed into polygonData
     * and polygonIndex at the end.
     */
    private void readModules(ByteOrderInputStream data) throws IOException {
        this.moduleCount = data.readUnsignedShort();
        new StringBuilder().append("nModules = ").append(this.moduleCount);
        if (this.moduleCount > 0) {
            if (this.hasFlag(32)) {
                this.modulePosX16 = new short[this.moduleCount];
                this.modulePosY16 = new short[this.moduleCount];
            } else if (this.hasFlag(2)) {
                this.modulePosX8 = new byte[this.moduleCount];
                this.modulePosY8 = new byte[this.moduleCount];
            }
            if (this.hasFlag(16)) {
                this.moduleWidth16 = new short[this.moduleCount];
                this.moduleHeight16 = new short[this.moduleCount];
            } else {
                this.moduleWidth8 = new byte[this.moduleCount];
                this.moduleHeight8 = new byte[this.moduleCount];
            }
            if (this.hasFlag(4)) {
                this.moduleSlots = new byte[this.moduleCount];
            }
            boolean hasPosition = false;
            boolean hasSize = false;
            int paramTotal = 0;
            int paramModules = 0;
            boolean hasColor = false;
            short[][] extraData = null;
            // The fields of one record are read in a fixed order: type, slot or points,
            // palette-cycle data, colour, gradient, position, size, then arc or triangle values.
            for (int m = 0; m < this.moduleCount; m++) {
                boolean hasArcParams = false;
                boolean hasTriangleParams = false;
                ++data.bytesRead;
                int moduleType = data.dataInput.readUnsignedByte();
                if (moduleType != 0) {
                    // The type arrays are created on demand when a non-zero type is read;
                    // moduleColors appears once a type other than 253 is seen.
                    this.ensureTypeArrays(this.moduleCount, moduleType);
                    this.moduleTypes[m] = (byte) moduleType;
                }
                boolean hasGradientParams;
                boolean hasPaletteColor;
                if (moduleType == 0) {
                    hasSize = true;
                    if (this.hasFlag(4)) {
                        ++data.bytesRead;
                        this.moduleSlots[m] = data.dataInput.readByte();
                    }
                    hasPosition = true;
                    hasGradientParams = false;
                    hasColor = false;
                    hasPaletteColor = false;
                } else if (moduleType == 244) {
                    // The point count is one byte, so a polygon has at most 255 points.
                    // Coordinates use the module position width: 16-bit with flag 32, 8-bit with
                    // flag 2.
                    hasSize = false;
                    if (this.hasFlag(4)) {
                        ++data.bytesRead;
                        this.moduleSlots[m] = data.dataInput.readByte();
                    }
                    ++data.bytesRead;
                    int pointCount = data.dataInput.readUnsignedByte();
                    if (this.polygonPoints == null) {
                        this.polygonPoints = new short[this.moduleCount][];
                    }
                    this.polygonPoints[m] = new short[pointCount << 1];
                    for (int i = 0; i < pointCount; i++) {
                        if (this.hasFlag(32)) {
                            this.polygonPoints[m][i << 1] = data.readShort();
                            this.polygonPoints[m][(i << 1) + 1] = data.readShort();
                        } else if (this.hasFlag(2)) {
                            ++data.bytesRead;
                            this.polygonPoints[m][i << 1] = data.dataInput.readByte();
                            ++data.bytesRead;
                            this.polygonPoints[m][(i << 1) + 1] = data.dataInput.readByte();
                        }
                    }
                    hasPosition = false;
                    hasGradientParams = false;
                    hasColor = false;
                    hasPaletteColor = false;
                } else if (moduleType == 255) {
                    hasPaletteColor = true;
                    hasColor = true;
                    hasSize = true;
                    hasPosition = false;
                    hasGradientParams = false;
                } else if (moduleType == 254) {
                    hasPaletteColor = true;
                    hasColor = true;
                    hasSize = true;
                    hasPosition = false;
                    hasGradientParams = false;
                } else if (moduleType == 253) {
                    hasSize = true;
                    hasPosition = false;
                    hasGradientParams = false;
                    hasColor = false;
                    hasPaletteColor = false;
                } else if (moduleType == 252) {
                    hasPaletteColor = true;
                    hasSize = true;
                    hasPosition = false;
                    hasColor = true;
                    hasArcParams = true;
                    hasGradientParams = false;
                } else if (moduleType == 251) {
                    hasPaletteColor = true;
                    hasSize = true;
                    hasPosition = false;
                    hasColor = true;
                    hasArcParams = true;
                    hasGradientParams = false;
                } else if (moduleType == 250) {
                    hasPaletteColor = true;
                    hasSize = false;
                    hasPosition = false;
                    hasColor = true;
                    hasTriangleParams = true;
                    hasGradientParams = false;
                } else if (moduleType == 249) {
                    hasPaletteColor = true;
                    hasSize = false;
                    hasPosition = false;
                    hasColor = true;
                    hasTriangleParams = true;
                    hasGradientParams = false;
                } else if (moduleType == 248) {
                    hasPaletteColor = true;
                    hasSize = true;
                    hasPosition = false;
                    hasColor = true;
                    hasTriangleParams = false;
                    hasGradientParams = false;
                } else if (moduleType == 247) {
                    hasPosition = false;
                    hasSize = true;
                    hasPaletteColor = false;
                    hasColor = true;
                    hasTriangleParams = false;
                    hasGradientParams = true;
                } else {
                    new StringBuilder().append("Invalid module type : ").append(moduleType).append("   module #").append(m);
                    hasGradientParams = false;
                    hasPaletteColor = false;
                    GLLib.debugAssert();
                }
                // With extra flag 0x400000, a palette-colour module carries a byte, and 1 means
                // its colour comes from a palette. The next two bytes then fill the low and second
                // bytes of moduleColors, and the ARGB colour read is skipped.
                if (hasPaletteColor && this.hasExtraFlag(0x400000)) {
                    if (this.cyclePalettes == null) {
                        this.cyclePalettes = new boolean[this.moduleCount];
                    }
                    ++data.bytesRead;
                    boolean cycle = data.dataInput.readByte() == 1;
                    this.cyclePalettes[m] = cycle;
                    if (cycle) {
                        ++data.bytesRead;
                        byte lo = data.dataInput.readByte();
                        this.moduleColors[m] &= 0xFF00;
                        this.moduleColors[m] |= lo & 0xFF;
                        ++data.bytesRead;
                        byte hi = data.dataInput.readByte();
                        this.moduleColors[m] &= 0xFF;
                        this.moduleColors[m] |= (hi & 0xFF) << 8;
                    }
                }
                if (this.hasPaletteCycle(m)) {
                    hasColor = false;
                }
                if (hasColor) {
                    this.moduleColors[m] = data.readInt();
                }
                if (hasGradientParams) {
                    if (extraData == null) {
                        extraData = new short[this.moduleCount][];
                    }
                    // The gradient's second colour arrives as one int, split into low and high
                    // 16-bit halves, followed by a direction byte. drawModuleById reassembles the
                    // colour from the two shorts.
                    short[] gradient = new short[3];
                    int colors = data.readInt();
                    gradient[0] = (short) colors;
                    gradient[1] = (short) (colors >> 16);
                    ++data.bytesRead;
                    gradient[2] = data.dataInput.readByte();
                    extraData[m] = gradient;
                    paramModules++;
                    paramTotal += 3;
                }
                if (hasPosition) {
                    if (this.hasFlag(32)) {
                        this.modulePosX16[m] = data.readShort();
                        this.modulePosY16[m] = data.readShort();
                    } else if (this.hasFlag(2)) {
                        ++data.bytesRead;
                        this.modulePosX8[m] = data.dataInput.readByte();
                        ++data.bytesRead;
                        this.modulePosY8[m] = data.dataInput.readByte();
                    }
                }
                if (hasSize) {
                    if (this.hasFlag(16)) {
                        this.moduleWidth16[m] = data.readShort();
                        this.moduleHeight16[m] = data.readShort();
                    } else {
                        ++data.bytesRead;
                        this.moduleWidth8[m] = data.dataInput.readByte();
                        ++data.bytesRead;
                        this.moduleHeight8[m] = data.dataInput.readByte();
                    }
                }
                if (hasArcParams) {
                    if (extraData == null) {
                        extraData = new short[this.moduleCount][];
                    }
                    extraData[m] = new short[]{data.readShort(), data.readShort()};
                    paramModules++;
                    paramTotal += 2;
                }
                if (hasTriangleParams) {
                    if (extraData == null) {
                        extraData = new short[this.moduleCount][];
                    }
                    extraData[m] = new short[]{data.readShort(), data.readShort(), data.readShort(), data.readShort()};
                    paramModules++;
                    paramTotal += 4;
                }
            }
            // Packs the per-module parameters in module order. Example: an arc at module 3 and a
            // triangle at module 7 give polygonIndex {3, 0, 7, 2} and six polygonData values.
            if (paramModules > 0) {
                this.polygonData = new short[paramTotal];
                this.polygonIndex = new short[paramModules << 1];
                short dataPos = 0;
                int entry = 0;
                for (short m = 0; m < this.moduleCount; m++) {
                    int paramCount;
                    if (this.getModuleType(m) == 252 || this.getModuleType(m) == 251) {
                        paramCount = 2;
                    } else if (this.getModuleType(m) == 250 || this.getModuleType(m) == 249) {
                        paramCount = 4;
                    } else if (this.getModuleType(m) == 247) {
                        paramCount = 3;
                    } else {
                        paramCount = -1;
                    }
                    if (paramCount > 0) {
                        this.polygonIndex[entry << 1] = m;
                        this.polygonIndex[(entry << 1) + 1] = dataPos;
                        for (int p = 0; p < paramCount; p++) {
                            this.polygonData[dataPos] = extraData[m][p];
                            dataPos++;
                        }
                        extraData[m] = null;
                        entry++;
                    }
                }
            }
        }
    }

    /**
     * Reads the palette set of one image in the V2 format. The palette count byte is absent for
     * atlases (extra flag 0x800000), which use one palette. A colour count of 0 means 256 unless
     * encoding is 256, which has no colour indices. Only the 32-bit pixel format is decoded;
     * format 1 palettes read a single colour and two alpha bytes, as in readPaletteEntries.
     */
    private void readPaletteSet(ByteOrderInputStream data, int imageIdx) throws IOException {
        byte paletteCount;
        if (!this.hasExtraFlag(0x800000)) {
            ++data.bytesRead;
            paletteCount = data.dataInput.readByte();
        } else {
            paletteCount = 1;
        }
        ++data.bytesRead;
        int colorCount = data.dataInput.readUnsignedByte();
        new StringBuilder().append("PalettesCount = ").append(this.maxPaletteCount);
        this.palettesPerImage[imageIdx] = paletteCount;
        if (this.maxPaletteCount < paletteCount) {
            this.maxPaletteCount = paletteCount;
        }
        GLLib.debugAssert();
        if (colorCount == 0 && this.encoding != 256) {
            colorCount = 256;
        }
        this.colorsPerPalette[imageIdx] = colorCount;
        new StringBuilder().append("colors = ").append(colorCount);
        byte format = 0;
        int i = 0;
        while (i < this.getPaletteCount(imageIdx)) {
            if (this.hasExtraFlag(0x1000000)) {
                ++data.bytesRead;
                format = data.dataInput.readByte();
            }
            this.paletteFormat[imageIdx][i] = format;
            this.palettes[imageIdx][i] = new int[colorCount];
            int[] palette = this.palettes[imageIdx][i];
            if (format == 0) {
                if (this.pixelFormat == -30584) {
                    int j = 0;
                    while (j < colorCount) {
                        int color = data.readInt();
                        if ((color & 0xFF000000) != -16777216) {
                            this.hasTransparent = true;
                            if ((color & 0xFF000000) != 0) {
                                this.hasSemiTransparent = true;
                            }
                        }
                        palette[j] = color;
                        ++j;
                    }
                } else {
                    new StringBuilder().append("Sprite Pixel Format Error: Unsupported format! Format ID: 0x").append(Integer.toHexString(this.pixelFormat)).append(". Only 8888 is supported for bsprite v6.");
                    GLLib.debugAssert();
                }
                if (GLLib.isColorFilterActive()) {
                    this.applyFilterToPalette(imageIdx, i, GLLib.getPaletteFilter());
                }
            } else if (format == 1) {
                this.paletteSingle[imageIdx][i] = data.readInt();
                ++data.bytesRead;
                this.paletteAlphaA[imageIdx][i] = data.dataInput.readByte();
                ++data.bytesRead;
                this.paletteAlphaB[imageIdx][i] = data.dataInput.readByte();
            }
            ++i;
        }
    }

    /**
     * Decodes the alpha plane of one image. Each code is looked up in the table from
     * readAlphaMap, and the result becomes the pixel's alpha byte while the low 24 bits are
     * kept. With encoding 256 (no colour data) the alpha values go alone to tempByte. Compression
     * 5792 packs two 4-bit codes per byte, high nibble first, and 22178 uses one code per byte.
     * Any other compression writes nothing.
     */
    private void decodeMappedPixels(byte[] source, int imageIdx, int x, int y, int width, int stride, boolean overwrite) {
        // Encoding 256 means there is no colour data, so alpha goes to tempByte alone; otherwise
        // it is merged into tempInt.
        boolean toInt = this.encoding != 256;
        byte[] alphaMap = this.alphaMaps[imageIdx];
        int pos = y * width + x;
        int src = 0;
        int length = source.length;
        byte[] bytes;
        int[] ints;
        if (toInt) {
            ints = Sprite.getTempIntBuffer(null);
            bytes = null;
        } else {
            bytes = Sprite.getTempByteBuffer(null);
            ints = null;
        }
        int limit = y * stride + x + width;
        int skip = stride - width;
        if (stride > 0) {
            pos = y * stride + x;
        }
        switch (this.compression) {
            case 5792:
                while (src < length) {
                    byte packed = source[src++];
                    int alphaHigh = alphaMap[packed >> 4 & 0xF] & 0xFF;
                    int alphaLow = alphaMap[packed & 0xF] & 0xFF;
                    if (toInt) {
                        int old = ints[pos];
                        ints[pos++] = alphaHigh << 24 | old & 0xFFFFFF;
                        if (stride > 0 && pos >= limit) {
                            limit += stride;
                            pos += skip;
                        }
                        old = ints[pos];
                        ints[pos++] = old & 0xFFFFFF | alphaLow << 24;
                        if (stride > 0 && pos >= limit) {
                            limit += stride;
                            pos += skip;
                        }
                    } else {
                        bytes[pos++] = (byte) alphaHigh;
                        if (stride > 0 && pos >= limit) {
                            limit += stride;
                            pos += skip;
                        }
                        bytes[pos++] = (byte) alphaLow;
                        if (stride > 0 && pos >= limit) {
                            limit += stride;
                            pos += skip;
                        }
                    }
                }
                break;
            case 22178:
                while (src < length) {
                    int alpha = alphaMap[source[src++] & 0xFF] & 0xFF;
                    if (toInt) {
                        int old = ints[pos];
                        // In an atlas with overwrite false, a pixel that already holds any value
                        // is left alone, so alpha is written only where nothing has been decoded
                        // yet.
                        if (stride > 0 && old != 0 && !overwrite) {
                            pos++;
                        } else {
                            ints[pos++] = alpha << 24 | old & 0xFFFFFF;
                        }
                    } else {
                        bytes[pos++] = (byte) alpha;
                    }
                    if (stride > 0 && pos >= limit) {
                        limit += stride;
                        pos += skip;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports whether another texture of this sprite that has a palette uses the same GL texture
     * id. The result is passed to Texture.release whenever a texture is replaced.
     */
    private boolean isSharedTexture(Texture texture) {
        int ti = 0;
        while (ti < this.textures.length) {
            if (this.textures[ti] != null) {
                int i = 0;
                while (i < this.textures[ti].length) {
                    if (this.textures[ti][i] != null && this.textures[ti][i].hasPalette() && texture != this.textures[ti][i] && texture.textureIds[0] == this.textures[ti][i].textureIds[0]) {
                        return true;
                    }
                    ++i;
                }
            }
            ++ti;
        }
        return false;
    }

    /**
     * Creates moduleTypes, all type 0, on the first call, and moduleColors the first time a type
     * other than 253 is seen.
     */
    private void ensureTypeArrays(int moduleCount, int moduleType) {
        if (this.moduleTypes == null) {
            this.moduleTypes = new byte[moduleCount];
            int i = 0;
            while (i < moduleCount) {
                this.moduleTypes[i] = 0;
                ++i;
            }
        }
        if (this.moduleColors == null && moduleType != 253) {
            this.moduleColors = new int[moduleCount];
        }
    }

    /**
     * Writes an origin at the storage width chosen by flag 1024; larger values are truncated by
     * the cast.
     */
    private void setOriginX(int index, int val) {
        if (this.hasFlag(1024)) {
            this.moduleOriginX16[index] = (short) val;
        } else {
            this.moduleOriginX8[index] = (byte) val;
        }
    }

    private void setOriginY(int index, int val) {
        if (this.hasFlag(1024)) {
            this.moduleOriginY16[index] = (short) val;
        } else {
            this.moduleOriginY8[index] = (byte) val;
        }
    }

    /**
     * The sum is masked after the addition, so a start stored as a negative short is used as
     * unsigned. Example: start -32768 plus slot 2 gives 32770.
     */
    private int getFrameModuleIndex(int frame, int moduleSlot) {
        return this.frameModuleStart[frame] + moduleSlot & 0xFFFF;
    }

    /**
     * Height of a frame module as drawn: its width when flag 4 rotates it by 90 degrees, otherwise
     * its height.
     */
    private int getExtentY(int frame, int moduleSlot) {
        return (this.getModuleFlagsAt(frame, moduleSlot) & 4) != 0 ? this.getModuleWidth(this.getModuleIdAt(frame, moduleSlot)) : this.getModuleHeight(this.getModuleIdAt(frame, moduleSlot));
    }

    /**
     * Returns null for an index outside the image's palette count or the allocated slots, and
     * after clearCaches has dropped the palettes.
     */
    private int[] getPaletteData(int imageIdx, int paletteIdx) {
        return paletteIdx >= 0 && paletteIdx < this.getPaletteCount(imageIdx) && this.palettes != null && paletteIdx < this.palettes[imageIdx].length ? this.palettes[imageIdx][paletteIdx] : null;
    }

    /**
     * Out-of-range indices are ignored without error, so the previous palette stays active.
     */
    private void setActivePalette(int imageIdx, int paletteIdx) {
        if (this.palettesPerImage != null && paletteIdx < this.palettesPerImage[imageIdx] && paletteIdx >= 0) {
            this.activePalette[imageIdx] = paletteIdx;
        }
    }

    /**
     * Replaces one palette slot outright; prepareModuleTexture uses this to install the padded
     * palette.
     */
    private void setPalette(int imageIdx, int paletteIdx, int[] palette) {
        GLLib.debugAssert();
        new StringBuilder().append("SetPalette: Palette Index to set is invalid: ").append(paletteIdx);
        GLLib.debugAssert();
        new StringBuilder().append("SetPalette: Palette Index to set is invalid: ").append(paletteIdx);
        GLLib.debugAssert();
        this.palettes[imageIdx][paletteIdx] = palette;
    }

    /**
     * Reads the frame-module table. Each record holds a module id, an origin, an optional palette
     * byte, a flags byte, an optional rotation and scale, and an optional blend mode and alpha.
     * Scales are hundredths, so 150 means 1.5 and -100 mirrors. Converting legacy flip flags calls
     * getModuleWidth, so the modules must already have been read.
     */
    private void readFrameModules(ByteOrderInputStream data) throws IOException {
        this.frameModuleCount = data.readUnsignedShort();
        new StringBuilder().append("nFModules = ").append(this.frameModuleCount);
        if (this.frameModuleCount > 0) {
            if (this.hasFlag(0x100000)) {
                this.moduleIds16 = new short[this.frameModuleCount];
            } else {
                this.moduleIds8 = new byte[this.frameModuleCount];
            }
            if (this.hasFlag(1024)) {
                this.moduleOriginX16 = new short[this.frameModuleCount];
                this.moduleOriginY16 = new short[this.frameModuleCount];
            } else {
                this.moduleOriginX8 = new byte[this.frameModuleCount];
                this.moduleOriginY8 = new byte[this.frameModuleCount];
            }
            this.moduleFlags = new byte[this.frameModuleCount];
            if (this.hasFlag(0x4000)) {
                this.modulePalette = new byte[this.frameModuleCount];
            }
            if (this.hasExtraFlag(16)) {
                this.moduleBlend = new byte[this.frameModuleCount];
                this.moduleBlendAlpha = new byte[this.frameModuleCount];
            }
            int i = 0;
            while (i < this.frameModuleCount) {
                if (this.hasFlag(0x100000)) {
                    this.moduleIds16[i] = data.readShort();
                } else {
                    ++data.bytesRead;
                    this.moduleIds8[i] = data.dataInput.readByte();
                }
                if (this.hasFlag(1024)) {
                    this.moduleOriginX16[i] = data.readShort();
                    this.moduleOriginY16[i] = data.readShort();
                } else {
                    ++data.bytesRead;
                    this.moduleOriginX8[i] = data.dataInput.readByte();
                    ++data.bytesRead;
                    this.moduleOriginY8[i] = data.dataInput.readByte();
                }
                if (this.hasFlag(0x4000)) {
                    ++data.bytesRead;
                    this.modulePalette[i] = data.dataInput.readByte();
                }
                ++data.bytesRead;
                this.moduleFlags[i] = data.dataInput.readByte();
                if (this.hasExtraFlag(1)) {
                    this.ensureTransforms();
                    this.moduleRotation[i] = data.readShort();
                    this.moduleScaleX[i] = (float)data.readShort() / 100.0f;
                    this.moduleScaleY[i] = (float)data.readShort() / 100.0f;
                } else if (this.moduleFlags[i] != 0) {
                    // convert the legacy flip/rotate flags into a rotation and scale
                    this.ensureTransforms();
                    int flags = this.getModuleFlags(i);
                    int originX = this.getOriginX(i);
                    int originY = this.getOriginY(i);
                    int moduleId = this.getModuleId(i);
                    int moduleW = this.getModuleWidth(moduleId);
                    int moduleH = this.getModuleHeight(moduleId);
                    // Rotated by 90 degrees, the module's width spans y and its height spans x, so
                    // the origin shifts use the swapped sizes.
                    if ((flags & 4) != 0) {
                        this.moduleRotation[i] = 90;
                        if ((flags & 1) != 0) {
                            this.moduleScaleX[i] = -1.0f;
                            if ((flags & 2) != 0) {
                                this.moduleScaleY[i] = -1.0f;
                                originY += moduleW;
                            } else {
                                originY += moduleW;
                                originX += moduleH;
                            }
                        } else if ((flags & 2) != 0) {
                            this.moduleScaleY[i] = -1.0f;
                        } else {
                            originX += moduleH;
                        }
                        this.setOriginY(i, originY);
                        this.setOriginX(i, originX);
                    } else {
                        // Without rotation, mirroring moves the origin by the module's own size.
                        // Example: a 16 by 8 module with flag 1 at origin (0, 0) gets scaleX -1
                        // and origin (16, 0).
                        if ((flags & 1) != 0) {
                            this.moduleScaleX[i] = -1.0f;
                            this.setOriginX(i, originX + moduleW);
                        }
                        if ((flags & 2) != 0) {
                            this.moduleScaleY[i] = -1.0f;
                            this.setOriginY(i, originY + moduleH);
                        }
                    }
                }
                if (this.hasExtraFlag(16)) {
                    ++data.bytesRead;
                    this.moduleBlend[i] = data.dataInput.readByte();
                    ++data.bytesRead;
                    this.moduleBlendAlpha[i] = data.dataInput.readByte();
                }
                ++i;
            }
        }
    }

    /**
     * Reads V1 image data: pixel format, encoding and image count, then each image's palettes,
     * then each image's size and raw indices. One texture is built per palette and image unless
     * loadMode is 2, which keeps the raw data instead; loadMode 1 builds paletted textures.
     * textures is sized only after all palettes are read, because its first dimension is
     * maxPaletteCount.
     */
    private void readModuleDataV1(ByteOrderInputStream data, int loadMode) throws IOException {
        this.pixelFormat = data.readShort();
        this.encoding = data.readShort();
        ++data.bytesRead;
        this.imageCount = data.dataInput.readByte();
        this.palettesPerImage = new int[this.imageCount];
        if (this.colorsPerPalette == null) {
            this.colorsPerPalette = new int[this.imageCount];
        }
        if (this.imageSizes == null) {
            this.imageSizes = new short[this.imageCount << 1];
        }
        this.ensureActivePalette(this.imageCount);
        int img = 0;
        while (img < this.imageCount) {
            ++data.bytesRead;
            byte paletteCount = data.dataInput.readByte();
            this.palettesPerImage[img] = paletteCount;
            if (this.maxPaletteCount < paletteCount) {
                this.maxPaletteCount = paletteCount;
            }
            new StringBuilder().append("_palettes = ").append(this.maxPaletteCount);
            GLLib.debugAssert();
            ++data.bytesRead;
            int colorCount = data.dataInput.readUnsignedByte();
            if (colorCount == 0) {
                colorCount = 256;
            }
            this.colorsPerPalette[img] = colorCount;
            new StringBuilder().append("colors = ").append(colorCount);
            this.allocatePalettes();
            this.readPaletteEntries(data, colorCount, img);
            ++img;
        }
        // Masks must be computed after every colour count is known and before any decode.
        this.computePaletteMasks();
        int img2 = 0;
        while (img2 < this.imageCount) {
            short width = data.readShort();
            short height = data.readShort();
            this.imageSizes[img2 << 1] = width;
            this.imageSizes[(img2 << 1) + 1] = height;
            int dataSize = data.readInt();
            int nPalettes = this.getPaletteCount(img2);
            if (this.textures == null) {
                this.textures = new Texture[this.maxPaletteCount][];
            }
            if (this.moduleImageData == null) {
                this.moduleImageData = new byte[this.imageCount][];
            }
            this.moduleImageData[img2] = new byte[dataSize];
            data.read(this.moduleImageData[img2], 0, dataSize);
            int s = 0;
            while (s < nPalettes) {
                // Each palette is made active for all images before its texture is built, and
                // palette 0 is selected again at the end.
                this.setAllPalettes(s);
                if (this.textures[s] == null) {
                    this.textures[s] = new Texture[this.imageCount];
                }
                if (loadMode != 2) {
                    this.prepareModuleTexture(s, img2, loadMode == 1, 0);
                }
                // totalDataSize grows by width * height once for each palette built.
                this.totalDataSize += width * height;
                ++s;
            }
            ++img2;
        }
        // Unless loadMode is 2, raw data and palettes are dropped once the textures exist.
        if (loadMode != 2) {
            this.clearCaches();
        }
        this.setAllPalettes(0);
        this.flags |= 0x20000000;
    }

    /**
     * Reads frame data: an optional rectangle table, an optional remap offset table, the per-frame
     * records, optional stored bounds and a skipped block. The remap table is a flat list of
     * offset pairs plus one entry count per remap, and start positions advance by two values per
     * entry. Example: counts 2 and 3 give starts 0 and 4. Frames then take remaps from this list
     * in order through remapCursor.
     */
    private void readFrames(ByteOrderInputStream data) throws IOException {
        if (RenderConfig.useColorWrite && this.hasFlag(0x8000)) {
            // The count is of rectangles, and each rectangle has four values: x, y, width and
            // height.
            int rectValues = data.readUnsignedShort() << 2;
            if (this.hasFlag(1024)) {
                this.frameRect16 = new short[rectValues];
                short[] rects = this.frameRect16;
                for (int i = 0; i < rectValues; i++) {
                    rects[i] = data.readShort();
                }
            } else {
                this.frameRect8 = new byte[rectValues];
                data.read(this.frameRect8, 0, rectValues);
            }
        }
        short[] remapOffsetsFlat = null;
        short[] remapEntryCounts = null;
        short[] remapStartPositions = null;
        if (this.hasExtraFlag(0x4000000)) {
            int pairCount = data.readUnsignedShort();
            remapOffsetsFlat = new short[pairCount << 1];
            int i = 0;
            while (i < pairCount << 1) {
                if (this.hasFlag(1024)) {
                    remapOffsetsFlat[i] = data.readShort();
                } else {
                    ++data.bytesRead;
                    remapOffsetsFlat[i] = data.dataInput.readByte();
                }
                ++i;
            }
            short totalRemaps = data.readShort();
            remapEntryCounts = new short[totalRemaps];
            remapStartPositions = new short[totalRemaps];
            int offset = 0;
            int r = 0;
            while (r < totalRemaps) {
                remapStartPositions[r] = (short) offset;
                remapEntryCounts[r] = data.readShort();
                offset += remapEntryCounts[r] << 1;
                ++r;
            }
        }
        int frameCount = data.readUnsignedShort();
        new StringBuilder().append("nFrames = ").append(frameCount);
        if (frameCount > 0) {
            if (this.hasExtraFlag(0x4000000)) {
                this.frameRemapIndices = new short[frameCount][][];
            }
            this.frameFlags = new int[frameCount];
            if (this.hasFlag(2048)) {
                this.modulesPerFrame16 = new short[frameCount];
            } else {
                this.modulesPerFrame8 = new byte[frameCount];
            }
            this.frameModuleStart = new short[frameCount];
            if (RenderConfig.useColorWrite && this.hasFlag(0x8000)) {
                this.frameRectStart = new short[frameCount + 1];
            }
            short rectEntries = 0;
            int remapCursor = 0;
            int i = 0;
            while (i < frameCount) {
                new StringBuilder().append("Frame: ").append(i);
                if (this.hasFlag(2048)) {
                    this.modulesPerFrame16[i] = data.readShort();
                } else {
                    ++data.bytesRead;
                    this.modulesPerFrame8[i] = data.dataInput.readByte();
                }
                this.frameModuleStart[i] = data.readShort();
                if (RenderConfig.useColorWrite && this.hasFlag(0x8000)) {
                    // Records the running rectangle total before adding this frame's count, so
                    // frameRectStart is a prefix sum.
                    this.frameRectStart[i] = rectEntries;
                    ++data.bytesRead;
                    rectEntries += data.dataInput.readByte();
                }
                if (this.hasExtraFlag(0x4000000)) {
                    ++data.bytesRead;
                    byte remapCount = data.dataInput.readByte();
                    this.frameRemapIndices[i] = new short[remapCount][];
                    int n = 0;
                    while (n < remapCount) {
                        short srcStart = remapStartPositions[remapCursor];
                        short srcCount = remapEntryCounts[remapCursor];
                        this.frameRemapIndices[i][n] = new short[srcCount << 1];
                        GLLib.arrayCopy(remapOffsetsFlat, srcStart, this.frameRemapIndices[i][n], 0, srcCount << 1);
                        ++n;
                        ++remapCursor;
                    }
                }
                ++i;
            }
            if (RenderConfig.useColorWrite && this.hasFlag(0x8000)) {
                this.frameRectStart[this.frameRectStart.length - 1] = rectEntries;
            }
            // Bounds read here are replaced later, when load rebuilds frameBounds with a bounds
            // pass.
            if (!this.hasFlag(4096)) {
                int totalValues = frameCount << 2;
                this.frameBounds = new short[1][totalValues];
                int i2 = 0;
                while (i2 < totalValues) {
                    short val;
                    if (this.hasFlag(1024)) {
                        val = data.readShort();
                    } else {
                        ++data.bytesRead;
                        val = data.dataInput.readByte();
                    }
                    this.frameBounds[0][i2] = val;
                    ++i2;
                }
            }
            // Data under flag 8192 is skipped: 8 bytes per frame in 16-bit form, 4 in 8-bit form.
            if (this.hasFlag(8192)) {
                int skipSize;
                if (this.hasFlag(1024)) {
                    skipSize = frameCount << 3;
                    data.bytesRead += skipSize;
                    data.dataInput.skipBytes(skipSize);
                } else {
                    skipSize = frameCount << 2;
                    data.bytesRead += skipSize;
                    data.dataInput.skipBytes(skipSize);
                }
            }
        }
    }

    /**
     * Reads V2 image data: pixel format, alpha compression, colour encoding and image count, then
     * an alpha map and palette set per image. For each image it then reads the size, the alpha
     * plane unless compression is 160, and the colour indices unless encoding is 256. Block sizes
     * are ints with flag 128, otherwise unsigned shorts. Texture building, loadMode and cache
     * dropping work as in readModuleDataV1.
     */
    private void readModuleDataV2(ByteOrderInputStream data, int loadMode) throws IOException {
        this.pixelFormat = data.readShort();
        this.compression = data.readShort();
        this.encoding = data.readShort();
        ++data.bytesRead;
        this.imageCount = data.dataInput.readByte();
        this.palettes = new int[this.imageCount][RenderConfig.filterKernelSize][];
        this.paletteFormat = new byte[this.imageCount][RenderConfig.filterKernelSize];
        this.alphaMaps = new byte[this.imageCount][256];
        this.palettesPerImage = new int[this.imageCount];
        this.colorsPerPalette = new int[this.imageCount];
        if (this.hasExtraFlag(0x1000000)) {
            this.paletteSingle = new int[this.imageCount][RenderConfig.filterKernelSize];
            this.paletteAlphaA = new byte[this.imageCount][RenderConfig.filterKernelSize];
            this.paletteAlphaB = new byte[this.imageCount][RenderConfig.filterKernelSize];
        }
        if (this.imageSizes == null) {
            this.imageSizes = new short[this.imageCount << 1];
        }
        this.ensureActivePalette(this.imageCount);
        int img = 0;
        while (img < this.imageCount) {
            this.readAlphaMap(data, img);
            this.readPaletteSet(data, img);
            ++img;
        }
        this.moduleImageData = new byte[this.imageCount][];
        this.moduleAlphaData = new byte[this.imageCount][];
        int img2 = 0;
        while (img2 < this.imageCount) {
            short width = data.readShort();
            short height = data.readShort();
            this.imageSizes[img2 << 1] = width;
            this.imageSizes[(img2 << 1) + 1] = height;
            if (this.compression != 160) {
                int alphaDataSize = this.hasFlag(128) ? data.readInt() : data.readUnsignedShort();
                this.moduleAlphaData[img2] = new byte[alphaDataSize];
                data.read(this.moduleAlphaData[img2], 0, alphaDataSize);
            }
            if (this.encoding != 256) {
                int dataSize = this.hasFlag(128) ? data.readInt() : data.readUnsignedShort();
                this.moduleImageData[img2] = new byte[dataSize];
                data.read(this.moduleImageData[img2], 0, dataSize);
            }
            int nPalettes = this.getPaletteCount(img2);
            if (this.textures == null) {
                this.textures = new Texture[this.maxPaletteCount][];
            }
            int s = 0;
            while (s < nPalettes) {
                this.setAllPalettes(s);
                if (this.textures[s] == null) {
                    this.textures[s] = new Texture[this.imageCount];
                }
                if (loadMode != 2) {
                    this.prepareModuleTexture(s, img2, loadMode == 1, 0);
                }
                this.totalDataSize += width * height;
                ++s;
            }
            ++img2;
        }
        if (loadMode != 2) {
            this.clearCaches();
        }
        this.setAllPalettes(0);
        this.flags |= 0x20000000;
    }

    /**
     * Reads the animation frames. Each record holds a frame id, a length byte, an offset, a delay
     * byte and, with extra flag 2, a rotation and scales in hundredths.
     */
    private void readAnimFrames(ByteOrderInputStream data) throws IOException {
        int n = data.readUnsignedShort();
        new StringBuilder().append("nAFrames = ").append(n);
        if (n > 0) {
            if (this.hasFlag(0x200000)) {
                this.frameIds16 = new short[n];
            } else {
                this.frameIds8 = new byte[n];
            }
            this.frameLength = new byte[n];
            if (this.hasFlag(0x40000)) {
                this.frameOffsetX16 = new short[n];
                this.frameOffsetY16 = new short[n];
            } else {
                this.frameOffsetX8 = new byte[n];
                this.frameOffsetY8 = new byte[n];
            }
            this.frameDelay = new byte[n];
            if (this.hasExtraFlag(2)) {
                this.frameRotation = new short[n];
                this.frameScaleX = new float[n];
                this.frameScaleY = new float[n];
            }
            int i = 0;
            while (i < n) {
                if (this.hasFlag(0x200000)) {
                    this.frameIds16[i] = data.readShort();
                } else {
                    ++data.bytesRead;
                    this.frameIds8[i] = data.dataInput.readByte();
                }
                ++data.bytesRead;
                this.frameLength[i] = data.dataInput.readByte();
                if (this.hasFlag(0x40000)) {
                    this.frameOffsetX16[i] = data.readShort();
                    this.frameOffsetY16[i] = data.readShort();
                } else {
                    ++data.bytesRead;
                    this.frameOffsetX8[i] = data.dataInput.readByte();
                    ++data.bytesRead;
                    this.frameOffsetY8[i] = data.dataInput.readByte();
                }
                ++data.bytesRead;
                this.frameDelay[i] = data.dataInput.readByte();
                if (this.hasExtraFlag(2)) {
                    this.frameRotation[i] = data.readShort();
                    this.frameScaleX[i] = (float)data.readShort() / 100.0f;
                    this.frameScaleY[i] = (float)data.readShort() / 100.0f;
                }
                ++i;
            }
        }
    }

    /**
     * For each animation, reads one value into animFrameIndex and then its first animation-frame
     * record into animFrameStart.
     */
    private void readAnims(ByteOrderInputStream data) throws IOException {
        int anim;
        int n = data.readUnsignedShort();
        new StringBuilder().append("nAnims = ").append(n);
        if (n > 0) {
            if (this.hasFlag(0x80000)) {
                this.animFrameIndex16 = new short[n];
            } else {
                this.animFrameIndex8 = new byte[n];
            }
            this.animFrameStart = new short[n];
            anim = 0;
            while (anim < n) {
                if (this.hasFlag(0x80000)) {
                    this.animFrameIndex16[anim] = data.readShort();
                } else {
                    ++data.bytesRead;
                    this.animFrameIndex8[anim] = data.dataInput.readByte();
                }
                this.animFrameStart[anim] = data.readShort();
                ++anim;
            }
        }
    }

    /**
     * Returns tempInt, or transformInt when the caller passes tempInt, so a caller already holding
     * one buffer gets the other. Both are allocated lazily with RenderConfig.textureMemoryBudget
     * entries. If the two were the same array, a warning is logged and null is returned.
     */
    public static int[] getTempIntBuffer(int[] target) {
        int[] resultBuffer;
        if (target != null && target == tempInt) {
            if (target != null && target == transformInt) {
                GLLib.logWarning("GetPixelBuffer_int: Error - passed buffer equals both temp_int AND transform_int, this means temp_int == transform_int?!?!");
                resultBuffer = null;
            } else {
                if (transformInt == null) {
                    transformInt = new int[RenderConfig.textureMemoryBudget];
                }
                resultBuffer = transformInt;
            }
        } else {
            if (tempInt == null) {
                tempInt = new int[RenderConfig.textureMemoryBudget];
            }
            resultBuffer = tempInt;
        }
        return resultBuffer;
    }

    /**
     * Optional keyframe data (extra flag 4096), read as keyframes, markers, tracks, then clips.
     * Several fields per record are read and dropped only to keep the stream in step. Tracks index
     * keyframes by firstKey and keyCount, and clips index tracks by firstTrack, so the lists must
     * arrive in this order. On IOException the error is logged and whatever was read is kept.
     */
    private void readEntries(ByteOrderInputStream data) {
        if (this.hasExtraFlag(4096)) {
            try {
                int entryCount = data.readUnsignedShort();
                this.entries = new ArrayList<>(entryCount);
                int index = 0;
                while (index < entryCount) {
                    Keyframe keyframe = new Keyframe();
                    keyframe.keyIndex = data.readUnsignedShort();
                    ++data.bytesRead;
                    keyframe.type = data.dataInput.readByte();
                    keyframe.time = data.readUnsignedShort();
                    keyframe.offsetX = data.readShort();
                    keyframe.offsetY = data.readShort();
                    keyframe.angle = data.readShort();
                    keyframe.scaleX = (float)data.readShort() / 100.0f;
                    keyframe.scaleY = (float)data.readShort() / 100.0f;
                    ++data.bytesRead;
                    keyframe.alpha = data.dataInput.readUnsignedByte();
                    data.readUnsignedShort();
                    data.readShort();
                    data.readShort();
                    data.readShort();
                    data.readShort();
                    ++data.bytesRead;
                    data.dataInput.readUnsignedByte();
                    data.readUnsignedShort();
                    this.entries.add(index, keyframe);
                    // Each keyframe of type 2 gets an AnimationPlayer on this sprite, started with
                    // its keyIndex.
                    if (keyframe.type == 2) {
                        if (this.entryLinks == null) {
                            this.entryLinks = new HashMap<>();
                        }
                        AnimationPlayer link = new AnimationPlayer(this, 0, 0);
                        link.play(keyframe.keyIndex, -1);
                        this.entryLinks.put(keyframe, link);
                    }
                    ++index;
                }
                int markerCount = data.readUnsignedShort();
                this.markers = new ArrayList<>(markerCount);
                int markerIdx = 0;
                while (markerIdx < markerCount) {
                    Marker marker = new Marker();
                    marker.lerpFlags = data.readUnsignedShort();
                    marker.startTime = data.readUnsignedShort();
                    marker.endTime = data.readUnsignedShort();
                    this.markers.add(markerIdx, marker);
                    ++markerIdx;
                }
                int trackCount = data.readUnsignedShort();
                this.tracks = new ArrayList<>(trackCount);
                int trackIdx = 0;
                while (trackIdx < trackCount) {
                    KeyframeTrack track = new KeyframeTrack();
                    track.keyCount = data.readUnsignedShort();
                    track.firstKey = data.readUnsignedShort();
                    track.markerCount = data.readUnsignedShort();
                    track.firstMarker = data.readUnsignedShort();
                    data.readUnsignedShort();
                    this.tracks.add(trackIdx, track);
                    ++trackIdx;
                }
                int animCount = data.readUnsignedShort();
                this.animations = new ArrayList<>(animCount);
                int aIndex = 0;
                while (aIndex < animCount) {
                    AnimClip anim = new AnimClip();
                    anim.trackCount = data.readUnsignedShort();
                    anim.firstTrack = data.readUnsignedShort();
                    data.readUnsignedShort();
                    // A clip lasts until the latest key across all its tracks, plus one. Example:
                    // tracks whose last keys are at 30 and 45 give duration 46. A track without
                    // keys is ignored.
                    int maxTime = 0;
                    int trackOffset = 0;
                    while (trackOffset < anim.trackCount) {
                        KeyframeTrack track = this.tracks.get(anim.firstTrack + trackOffset);
                        if (track.keyCount > 0) {
                            Keyframe lastKey = this.entries.get(track.keyCount + track.firstKey - 1);
                            maxTime = Math.max(maxTime, lastKey.time);
                        }
                        ++trackOffset;
                    }
                    anim.duration = maxTime + 1;
                    this.animations.add(anim);
                    ++aIndex;
                }
            }
            catch (IOException e) {
                GLLib.logException(e);
            }
        }
    }

    /**
     * Returns the palette followed by 127 extra entries, where index i + 127 holds palette[i] with
     * alpha cleared. Palettes with more than 127 entries return null, so every shifted index stays
     * inside the array. Example: 16 colours give 143 entries, with 16 to 126 left zero and 127 to
     * 142 holding the copies.
     */
    private static int[] padPalette(int[] palette) {
        if (palette.length > 127) {
            return null;
        }
        int[] padded = new int[palette.length + 127];
        GLLib.arrayCopy(palette, 0, padded, 0, palette.length);
        int i = 0;
        while (i < palette.length) {
            padded[i + 127] = palette[i] & 0xFFFFFF;
            ++i;
        }
        return padded;
    }

    /**
     * Reads index remaps when pooling is enabled. Each remap starts as the identity, where module
     * m draws module m, and then stores swapCount replacements. Each replacement may carry x,y
     * offsets: 16-bit with extra flag 0x80000, otherwise 8-bit. Example: 4 modules with the swap
     * (2, 5) give {0, 1, 5, 3}.
     */
    private void readRemaps(ByteOrderInputStream data) throws IOException {
        if (RenderConfig.useMemoryPooling) {
            int r;
            short remapCount = data.readShort();
            this.indexRemap = new short[remapCount][];
            if (this.hasExtraFlag(0x40000)) {
                if (this.hasExtraFlag(0x80000)) {
                    this.remapOffsets16 = new short[remapCount][];
                } else {
                    this.remapOffsets8 = new byte[remapCount][];
                }
            }
            r = 0;
            while (r < remapCount) {
                if (this.indexRemap[r] == null) {
                    this.indexRemap[r] = new short[this.moduleCount];
                    int m = 0;
                    while (m < this.moduleCount) {
                        this.indexRemap[r][m & 0xFFFF] = (short) m;
                        ++m;
                    }
                }
                if (this.hasExtraFlag(0x40000)) {
                    if (this.hasExtraFlag(0x80000)) {
                        this.remapOffsets16[r] = new short[this.moduleCount << 1];
                    } else {
                        this.remapOffsets8[r] = new byte[this.moduleCount << 1];
                    }
                }
                short swapCount = data.readShort();
                int s = 0;
                while (s < swapCount) {
                    short dstIdx = data.readShort();
                    short srcVal = data.readShort();
                    this.indexRemap[r][dstIdx & 0xFFFF] = srcVal;
                    if (this.hasExtraFlag(0x40000)) {
                        if (this.hasExtraFlag(0x80000)) {
                            short offsetX = data.readShort();
                            short offsetY = data.readShort();
                            this.remapOffsets16[r][dstIdx << 1] = offsetX;
                            this.remapOffsets16[r][(dstIdx << 1) + 1] = offsetY;
                        } else {
                            ++data.bytesRead;
                            this.remapOffsets8[r][dstIdx << 1] = data.dataInput.readByte();
                            ++data.bytesRead;
                            this.remapOffsets8[r][(dstIdx << 1) + 1] = data.dataInput.readByte();
                        }
                    }
                    ++s;
                }
                ++r;
            }
        }
    }

    /**
     * Allocates once, with at least one entry, so getActivePalette works even without images.
     */
    private void ensureActivePalette(int imageCount) {
        if (this.activePalette == null) {
            if (imageCount == 0) {
                this.activePalette = new int[1];
            } else {
                this.activePalette = new int[imageCount];
            }
        }
    }

    /**
     * Reads a V1 atlas: every image and polygon module is decoded into one tempInt image of
     * atlasWidth by atlasHeight, which is uploaded as textures[0][0]. Each module record names a
     * data block. The block is decoded at the module's position minus padding, with padding added
     * on every side, using its image's encoding and skipping transparent colours so neighbouring
     * modules stay intact.
     */
    private void readAtlasV1(ByteOrderInputStream data) throws IOException {
        ++data.bytesRead;
        byte padding = data.dataInput.readByte();
        new StringBuilder().append("padding = ").append(padding);
        short atlasWidth = data.readShort();
        new StringBuilder().append("atlas width = ").append(atlasWidth);
        short atlasHeight = data.readShort();
        new StringBuilder().append("atlas height = ").append(atlasHeight);
        // The atlas is cleared first because decodes with skipTransparent leave untouched pixels
        // as they were.
        GLLib.clearPixels(Sprite.getTempIntBuffer(null), 0, atlasWidth * atlasHeight);
        ++data.bytesRead;
        this.imageCount = data.dataInput.readByte();
        new StringBuilder().append("number image = ").append(this.imageCount);
        this.imageEncodings = new short[this.imageCount];
        this.palettesPerImage = new int[this.imageCount];
        if (this.colorsPerPalette == null) {
            this.colorsPerPalette = new int[this.imageCount];
        }
        this.maxPaletteCount = 1;
        this.ensureActivePalette(this.imageCount);
        if (this.textures == null) {
            this.textures = new Texture[this.maxPaletteCount][];
        }
        this.allocatePalettes();
        int i = 0;
        while (i < this.imageCount) {
            this.pixelFormat = data.readShort();
            this.imageEncodings[i] = data.readShort();
            ++data.bytesRead;
            int colorCount = data.dataInput.readByte() & 0xFF;
            new StringBuilder().append("colors = ").append(colorCount);
            this.palettesPerImage[i] = colorCount;
            if (colorCount == 0) {
                colorCount = 256;
            }
            this.colorsPerPalette[i] = colorCount;
            this.readPaletteEntries(data, colorCount, i);
            ++i;
        }
        this.computePaletteMasks();
        short dataCount = data.readShort();
        new StringBuilder().append("number module image data = ").append(dataCount);
        this.moduleImageData = new byte[dataCount][];
        int dIdx = 0;
        while (dIdx < dataCount) {
            int dataSize = this.hasFlag(128) ? data.readInt() : data.readUnsignedShort();
            new StringBuilder().append("module image data size = ").append(dataSize);
            this.totalDataSize += dataSize;
            this.moduleImageData[dIdx] = new byte[dataSize];
            data.read(this.moduleImageData[dIdx], 0, dataSize);
            ++dIdx;
        }
        // Any previous atlas texture is released before the new one replaces it.
        if (this.textures[0] == null) {
            this.textures[0] = new Texture[1];
        }
        if (this.textures[0][0] != null) {
            this.textures[0][0].release(this.isSharedTexture(this.textures[0][0]));
            this.textures[0][0] = null;
        }
        int m = 0;
        while (m < this.moduleCount) {
            if (this.getModuleType(m) == 0 || this.getModuleType(m) == 244) {
                short moduleImage = data.readShort();
                byte[] moduleData = this.moduleImageData[moduleImage];
                byte slot = this.moduleSlots[m];
                this.encoding = this.imageEncodings[slot];
                if (moduleData != null) {
                    this.decodeImageRegion(slot, moduleData, this.getModuleMinX(m) - padding, this.getModuleMinY(m) - padding, padding * 2 + this.getModuleWidth(m), padding * 2 + this.getModuleHeight(m), atlasWidth, true, true);
                }
            }
            ++m;
        }
        // Edge bleeding runs over the whole atlas after every module has been placed.
        if (RenderConfig.useSoftwareFallback && BatchRenderer.isFpsDebugAllowed()) {
            Sprite.bleedEdgeInts(Sprite.tempInt, atlasWidth, atlasHeight, RenderConfig.textureUnitCount);
        }
        this.textures[0][0] = Texture.fromPixels(Sprite.tempInt, atlasWidth, atlasHeight);
        this.flags |= 0x20000000;
        // Everything now lives in one texture, so imageCount becomes 1 and palette updates loop
        // over image 0 only.
        this.imageCount = 1;
        this.clearCaches();
    }

    private int getModuleId(int index) {
        return this.hasFlag(0x100000) ? this.moduleIds16[index] & 0xFFFF : this.moduleIds8[index] & 0xFF;
    }

    private int getModuleFlags(int index) {
        return this.moduleFlags[index] & 0xFF;
    }

    /**
     * Atlas sheets (extra flag 0x800000) always use slot 0, since everything is packed into
     * textures[0][0]. Without slot data the slot is also 0.
     */
    private int getModuleSlot(int index) {
        return this.moduleSlots != null && !this.hasExtraFlag(0x800000) ? (int) this.moduleSlots[index] : 0;
    }

    private boolean hasPaletteCycle(int index) {
        return this.cyclePalettes == null ? false : this.cyclePalettes[index];
    }

    /**
     * A pixel is transparent when its alpha is 0, or when its RGB equals the 0xFF00FF key at any
     * alpha.
     */
    private static boolean isTransparentPixel(int color) {
        return color >>> 24 == 0 || (color & 0xFFFFFF) == 0xFF00FF;
    }

    /**
     * imageSizes holds each image's width at 2i and its height at 2i + 1.
     */
    private int getImageWidth(int index) {
        return this.imageSizes == null ? 0 : (int) this.imageSizes[index << 1];
    }

    private int getImageHeight(int index) {
        return this.imageSizes == null ? 0 : (int) this.imageSizes[(index << 1) + 1];
    }

    /**
     * Scans the pairs and returns the stored offset into polygonData, or -1 when the module has no
     * extra parameters.
     */
    private int findPolygonIndex(int moduleId) {
        if (this.polygonIndex != null) {
            int i = 0;
            while (i < this.polygonIndex.length) {
                if (this.polygonIndex[i] == moduleId) {
                    return this.polygonIndex[i + 1];
                }
                i += 2;
            }
        }
        return -1;
    }

    /**
     * Reads a V2 atlas. The header, alpha maps and palettes come first, then a list of data
     * blocks, each holding an optional alpha plane and optional colour indices. Each image or
     * polygon module names a block, which is decoded into tempInt at the module position minus
     * padding, with an atlas stride of atlasWidth.
     */
    private void readAtlasV2(ByteOrderInputStream data) throws IOException {
        this.pixelFormat = data.readShort();
        this.compression = data.readShort();
        this.encoding = data.readShort();
        ++data.bytesRead;
        byte padding = data.dataInput.readByte();
        short atlasWidth = data.readShort();
        short atlasHeight = data.readShort();
        new StringBuilder().append("padding = ").append(padding);
        new StringBuilder().append("atlas width = ").append(atlasWidth);
        new StringBuilder().append("atlas height = ").append(atlasHeight);
        GLLib.clearPixels(Sprite.getTempIntBuffer(null), 0, atlasWidth * atlasHeight);
        ++data.bytesRead;
        this.imageCount = data.dataInput.readByte();
        new StringBuilder().append("number image = ").append(this.imageCount);
        this.palettesPerImage = new int[this.imageCount];
        if (this.colorsPerPalette == null) {
            this.colorsPerPalette = new int[this.imageCount];
        }
        this.maxPaletteCount = 1;
        this.textures = new Texture[this.maxPaletteCount][];
        this.allocatePalettes();
        this.ensureActivePalette(this.imageCount);
        int i = 0;
        while (i < this.imageCount) {
            this.readAlphaMap(data, i);
            this.readPaletteSet(data, i);
            ++i;
        }
        short dataCount = data.readShort();
        new StringBuilder().append("number module image data = ").append(dataCount);
        this.moduleImageData = new byte[dataCount][];
        this.moduleAlphaData = new byte[dataCount][];
        int r = 0;
        while (r < dataCount) {
            if (this.compression != 160) {
                int alphaSize = this.hasFlag(128) ? data.readInt() : data.readUnsignedShort();
                this.moduleAlphaData[r] = new byte[alphaSize];
                data.read(this.moduleAlphaData[r], 0, alphaSize);
            }
            if (this.encoding != 256) {
                int dataSize = this.hasFlag(128) ? data.readInt() : data.readUnsignedShort();
                this.moduleImageData[r] = new byte[dataSize];
                data.read(this.moduleImageData[r], 0, dataSize);
            }
            ++r;
        }
        if (this.textures[0] == null) {
            this.textures[0] = new Texture[1];
        }
        if (this.textures[0][0] != null) {
            this.textures[0][0].release(this.isSharedTexture(this.textures[0][0]));
            this.textures[0][0] = null;
        }
        int m = 0;
        while (m < this.moduleCount) {
            int moduleType = this.getModuleType(m);
            if (moduleType == 0 || moduleType == 244) {
                short moduleImage = data.readShort();
                byte slot = this.moduleSlots[m];
                if (this.compression != 160) {
                    byte[] alphaData = this.moduleAlphaData[moduleImage];
                    int destX = this.getModuleMinX(m) - padding;
                    int destY = this.getModuleMinY(m) - padding;
                    int destW = padding * 2 + this.getModuleWidth(m);
                    this.getModuleHeight(m);
                    // Alpha is decoded before colour, and decodeIndexedModule keeps it for
                    // encoding 22018. overwrite is true only for rectangle modules, so polygons
                    // leave pixels already set by earlier modules.
                    this.decodeMappedPixels(alphaData, slot, destX, destY, destW, atlasWidth, moduleType == 0);
                }
                byte[] colorData = this.moduleImageData[moduleImage];
                int destX = this.getModuleMinX(m) - padding;
                int destY = this.getModuleMinY(m) - padding;
                int destW = padding * 2 + this.getModuleWidth(m);
                this.getModuleHeight(m);
                this.decodeIndexedModule(colorData, slot, destX, destY, destW, atlasWidth, moduleType == 0);
            }
            ++m;
        }
        if (RenderConfig.useSoftwareFallback && BatchRenderer.isFpsDebugAllowed()) {
            Sprite.bleedEdgeInts(Sprite.getTempIntBuffer(null), atlasWidth, atlasHeight, RenderConfig.textureUnitCount);
        }
        this.textures[0][0] = Texture.fromPixels(Sprite.getTempIntBuffer(null), atlasWidth, atlasHeight);
        this.flags |= 0x20000000;
        this.imageCount = 1;
        this.clearCaches();
    }

    /**
     * Returns the single byte buffer, allocating it on first use.
     */
    private static byte[] getTempByteBuffer(byte[] target) {
        if (tempByte == null) {
            tempByte = new byte[RenderConfig.textureMemoryBudget];
        }
        return tempByte;
    }

    /**
     * Fills vertexBuffer with the four corners of an axis-aligned rectangle, runs them through the
     * current BatchRenderer transform and widens the static bounds.
     */
    private static void addQuadToBounds(float x, float y, float width, float height) {
        Sprite.vertexBuffer[0] = x;
        Sprite.vertexBuffer[1] = y;
        Sprite.vertexBuffer[2] = x + width;
        Sprite.vertexBuffer[3] = y;
        Sprite.vertexBuffer[4] = x + width;
        Sprite.vertexBuffer[5] = y + height;
        Sprite.vertexBuffer[6] = x;
        Sprite.vertexBuffer[7] = y + height;
        BatchRenderer.transformVertices(Sprite.vertexBuffer, 0, 2, 4);
        Sprite.updateBounds(Sprite.vertexBuffer, 4);
    }

    /**
     * Reads extra items when extra flag 0x2000000 is set; each AnimationReader reads its own
     * record from the same stream. An IOException is printed and loading continues.
     */
    private void readExtraItems(ByteOrderInputStream data) {
        if (this.hasExtraFlag(0x2000000)) {
            try {
                int count = data.readUnsignedShort();
                this.extraItems = new ArrayList<>();
                int i = 0;
                while (i < count) {
                    this.extraItems.add(new AnimationReader(this, data));
                    ++i;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops palettes, masks and raw image data, so getPaletteData returns null afterwards.
     * prepareModuleTexture and buildCubeTexture both need the raw data these fields held.
     */
    public final void clearCaches() {
        this.palettes = null;
        this.indexMask = null;
        this.indexShift = null;
        this.moduleImageData = null;
        this.moduleAlphaData = null;
    }

    /** The number of keyframe clips (AnimClip) the sprite holds; 0 before loading. */
    public final int getClipCount() {
        return this.animations != null ? this.animations.size() : 0;
    }

    /**
     * The frame count is the length of whichever modules-per-frame array was allocated, or 0
     * before frames are read.
     */
    public final int getFrameCount() {
        return this.hasFlag(2048) && this.modulesPerFrame16 != null ? this.modulesPerFrame16.length : (this.modulesPerFrame8 != null ? this.modulesPerFrame8.length : 0);
    }

    /**
     * Palette of image 0, which drawFrameScaled treats as the palette of the whole sprite.
     */
    public final int getActivePalette() {
        return this.activePalette[0];
    }

    /**
     * Builds one cube-map texture from six images, when extra flag 0x100000 is set and there are
     * exactly six. Each face is decoded into tempInt and uploaded in image order, and images
     * without data are skipped. It needs moduleImageData, which survives load only with loadMode
     * 2.
     */
    public final void buildCubeTexture() {
        if (this.hasExtraFlag(0x100000) && this.imageCount == 6) {
            this.cubeTexture = new Texture();
            this.cubeTexture.textureIds = new int[1];
            this.cubeTexture.target = 34067;
            GLES20.glGenTextures(1, this.cubeTexture.textureIds, 0);
            BatchRenderer.bindTextureUnit(0, this.cubeTexture, true);
            GLES20.glTexParameterf(34067, 10241, 9729.0f);
            GLES20.glTexParameterf(34067, 10240, 9729.0f);
            GLES20.glTexParameterf(34067, 10242, 33071.0f);
            GLES20.glTexParameterf(34067, 10243, 33071.0f);
            BatchRenderer.isBatchingSupported();
            int img = 0;
            while (img < 6) {
                int imageWidth = this.getImageWidth(img);
                int imageHeight = this.getImageHeight(img);
                byte[] imageData = this.moduleImageData[img];
                if (imageData != null && this.decodeImage(img, imageData, imageWidth, imageHeight)) {
                    Texture.uploadCubeFace(Sprite.tempInt, img, imageWidth, imageHeight);
                }
                ++img;
            }
        }
    }

    /**
     * Starts a BatchRenderer recording and returns the slot the recording will occupy. Draw, then
     * call cacheCurrentBuffer, then replay with drawCachedAt. cacheCurrentBuffer computes the slot
     * again, so the list must not change in between.
     */
    public final int reserveCachedSlot() {
        if (this.cachedBuffers == null) {
            this.cachedBuffers = new ArrayList<>();
        }
        BatchRenderer.beginRecording();
        return this.findFreeCachedSlot();
    }

    /**
     * Releases every texture and recorded handle and drops the geometry tables. Keyframe data,
     * module types, colours and transforms are kept.
     */
    public final void releaseResources() {
        if (this.textures != null) {
            int ti = 0;
            while (ti < this.textures.length) {
                if (this.textures[ti] != null) {
                    int i = 0;
                    while (i < this.textures[ti].length) {
                        if (this.textures[ti][i] != null) {
                            this.textures[ti][i].release(false);
                            this.textures[ti][i] = null;
                        }
                        ++i;
                    }
                }
                ++ti;
            }
        }
        if (this.cachedBuffers != null) {
            int i = 0;
            while (i < this.cachedBuffers.size()) {
                this.cachedBuffers.get(i).release();
                ++i;
            }
            this.cachedBuffers = null;
        }
        if (this.cachedQuads != null) {
            int ti = 0;
            while (ti < this.cachedQuads.length) {
                int i = 0;
                while (i < this.cachedQuads[ti].length) {
                    if (this.cachedQuads[ti][i] != null) {
                        this.cachedQuads[ti][i].release();
                    }
                    ++i;
                }
                ++ti;
            }
            this.cachedQuads = null;
        }
        this.modulePosY16 = null;
        this.modulePosX16 = null;
        this.modulePosX8 = null;
        this.modulePosY8 = null;
        this.moduleWidth16 = null;
        this.moduleHeight16 = null;
        this.moduleWidth8 = null;
        this.moduleHeight8 = null;
        this.moduleIds16 = null;
        this.moduleIds8 = null;
        this.modulesPerFrame16 = null;
        this.modulesPerFrame8 = null;
        this.frameIds16 = null;
        this.frameIds8 = null;
        this.animFrameIndex16 = null;
        this.animFrameIndex8 = null;
        this.frameModuleStart = null;
        this.frameBounds = null;
        this.frameRemapIndices = null;
        this.frameRect8 = null;
        this.frameRect16 = null;
        this.frameRectStart = null;
        this.animFrameStart = null;
        this.indexRemap = null;
        this.remapOffsets8 = null;
        this.remapOffsets16 = null;
        this.palettes = null;
    }

    /**
     * Draws a frame of exactly nine modules as a 3-by-3 grid, numbered row by row from the top
     * left and stretched to width by height. Corners keep their size, modules 1 and 7 stretch
     * across, 3 and 5 stretch down, and 4 stretches both ways. Example: 8-pixel corners and a 100
     * by 40 target give an 84 by 24 centre. Frames with any other module count draw nothing.
     */
    public final void drawNineSlice(int frame, float posX, float posY, float width, float height) {
        if (this.getModuleCount(frame) == 9) {
            int fw = this.getExtentX(frame, 0);
            int fh = this.getExtentY(frame, 0);
            float innerWidth = width - (float)this.getExtentX(frame, 0) - (float)this.getExtentX(frame, 2);
            float innerHeight = height - (float)this.getExtentY(frame, 0) - (float)this.getExtentY(frame, 6);
            this.drawModuleAt(frame, 0, posX, posY, -1.0f, -1.0f);
            this.drawModuleAt(frame, 2, (float)fw + posX + innerWidth, posY, -1.0f, -1.0f);
            this.drawModuleAt(frame, 6, posX, (float)fh + posY + innerHeight, -1.0f, -1.0f);
            this.drawModuleAt(frame, 8, (float)fw + posX + innerWidth, (float)fh + posY + innerHeight, -1.0f, -1.0f);
            this.drawModuleAt(frame, 1, posX + (float)fw, posY, innerWidth, -1.0f);
            this.drawModuleAt(frame, 7, posX + (float)fw, (float)fh + posY + innerHeight, innerWidth, -1.0f);
            this.drawModuleAt(frame, 3, posX, posY + (float)fh, -1.0f, innerHeight);
            this.drawModuleAt(frame, 5, (float)fw + posX + innerWidth, posY + (float)fh, -1.0f, innerHeight);
            this.drawModuleAt(frame, 4, posX + (float)fw, posY + (float)fh, innerWidth, innerHeight);
        }
    }

    /**
     * Draws one frame at a position, scale and rotation. After the visibility test it pushes the
     * frame transform, then either replays the cached handle for the active remap row or walks the
     * frame's modules. In the bounds pass the same walk measures the modules instead of drawing
     * them.
     */
    public final void drawFrameScaled(int frame, float posX, float posY, float scaleX, float scaleY, float rotation) {
        // Visibility test. It is skipped in the bounds pass (renderMode 1), when cullingEnabled is
        // off, and with drawFlags bit 8.
        if (Sprite.cullingEnabled && Sprite.renderMode == 0 && (this.drawFlags & 8) == 0) {
            this.computeBounds(Sprite.boundsOut, frame, posX, posY, scaleX, scaleY, rotation, false);
            float boundX = Sprite.boundsOut[0];
            float boundY = Sprite.boundsOut[1];
            float boundW = Sprite.boundsOut[2];
            float boundH = Sprite.boundsOut[3];
            boolean shouldDraw;
            // In perspective, the frame is drawn if any corner of its rectangle lies inside the
            // camera.
            if (BatchRenderer.getCamera() instanceof PerspectiveCamera) {
                PerspectiveCamera cam = (PerspectiveCamera) BatchRenderer.getCamera();
                shouldDraw = cam.containsScreenPoint(boundX, boundY, 0.0f) || cam.containsScreenPoint(boundX + boundW, boundY, 0.0f) || cam.containsScreenPoint(boundW + boundX, boundY + boundH, 0.0f) || cam.containsScreenPoint(boundX, boundH + boundY, 0.0f);
            } else {
                int clipX = BatchRenderer.getClipX();
                int clipY = BatchRenderer.getClipY();
                int clipW = BatchRenderer.getClipWidth();
                int clipH = BatchRenderer.getClipHeight();
                float camZoom = BatchRenderer.getCameraZoom();
                // The orthographic test scales the rectangle by the camera zoom unless the zoom
                // equals GLLib.unitScale.
                if (camZoom != GLLib.unitScale) {
                    boundH = camZoom * boundH;
                    boundW *= camZoom;
                    boundY *= camZoom;
                    boundX *= camZoom;
                }
                boolean debugFlag = BatchRenderer.debugFlag;
                // Mirrored scales produce negative sizes, which are flipped here so the rectangle
                // test below works.
                if (boundW < 0.0f) {
                    boundX += boundW;
                    boundW = -boundW;
                }
                if (boundH < 0.0f) {
                    boundY += boundH;
                    boundH = -boundH;
                }
                // Overlap test against the clip rectangle; a rectangle whose right edge equals
                // clipX still counts as visible.
                shouldDraw = !(boundW + boundX < clipX) && !(boundH + boundY < clipY) && !(boundX >= clipX + clipW) && !(boundY >= clipY + clipH);
            }
            if (!shouldDraw) {
                return;
            }
        }
        int transformStackDepth = BatchRenderer.applyTransform(posX, posY, scaleX, scaleY, rotation);
        ++this.drawDepth;
        int activePal = this.getActivePalette();
        int fmt = this.getPaletteFormat(0, activePal);
        boolean paletteTinted = false;
        // A format 1 palette tints the frame with blend mode 5 and the palette's single colour;
        // the tint is reset after a live draw. BitmapFont instances are excluded.
        if (fmt == 1 && !(this instanceof BitmapFont)) {
            BatchRenderer.setBlendMode(5);
            int palEntry = this.getPaletteEntry(0, activePal);
            BatchRenderer.setColor(palEntry >> 16 & 0xFF, palEntry >> 8 & 0xFF, palEntry & 0xFF, BatchRenderer.tintA);
            paletteTinted = true;
        }
        boolean hasCachedData;
        if (this.cachedQuads != null) {
            // Cache row 0 is the unremapped one, and remap r uses row r + 1.
            int slot = (RenderConfig.useMemoryPooling ? this.currentRemap : -1) + 1;
            hasCachedData = this.cachedQuads[slot][frame] != null;
        } else {
            hasCachedData = false;
        }
        // Marker frames need listener callbacks, which only a live draw makes, so they bypass the
        // cache while a listener is set.
        boolean noListenerMarker = !(this.listener != null && (this.frameFlags[frame] & 8) != 0);
        boolean canUseCache = noListenerMarker & hasCachedData;
        boolean noBlend = ((this.frameFlags[frame] & 0x10) == 0) & canUseCache;
        boolean debugFlag = BatchRenderer.debugFlag;
        // Replay needs a full palette, a non-blended cached frame, no recording in progress and
        // caching enabled (drawFlags bit 4 clear).
        if ((fmt != 1) & noBlend & !BatchRenderer.isRecording() & (this.drawFlags & 4) == 0) {
            int activeTex = this.activePalette[0];
            int cacheSlot = (RenderConfig.useMemoryPooling ? this.currentRemap : -1) + 1;
            GLHandle cachedHandle = this.cachedQuads[cacheSlot][frame];
            // With several palettes, the handle's texture is switched to the active palette before
            // replay.
            if (this.getPaletteCount(0) > 1) {
                if (this.imageCount > 1) {
                    // swap the recorded texture for the same image in the active palette
                    Texture handleTex = cachedHandle.handleState.texture;
                    int texColumn = -1;
                    search:
                    for (int row = 0; row < this.textures.length; row++) {
                        for (int col = 0; col < this.textures[row].length; col++) {
                            if (this.textures[row][col] == handleTex) {
                                texColumn = col;
                                break search;
                            }
                        }
                    }
                    cachedHandle.handleState.texture = this.textures[activeTex][texColumn];
                } else {
                    cachedHandle.handleState.texture = this.textures[activeTex][0];
                }
            }
            Sprite.drawCachedQuad(this.cachedQuads[cacheSlot][frame]);
        } else {
            GLLib.debugAssert();
            // Live path: each module gets its own origin transform and is then drawn, or measured
            // in the bounds pass.
            int moduleCount = this.getModuleCount(frame);
            if (moduleCount > 0) {
                int midx = 0;
                while (midx < moduleCount) {
                    int frameModIdx = this.getFrameModuleIndex(frame, midx);
                    int modFlags = this.getModuleFlags(frameModIdx);
                    int moduleId = this.getModuleId(frameModIdx);
                    if (this.hasFlag(0x4000) && (this.drawFlags & 1) == 0) {
                        this.setAllPalettes(this.modulePalette[frameModIdx] & 0xFF);
                    }
                    float originX = this.getOriginX(frameModIdx);
                    float originY = this.getOriginY(frameModIdx);
                    int targetId;
                    // Remaps apply only to image modules, not to nested frames.
                    if (RenderConfig.useMemoryPooling && (modFlags & 0x10) == 0 && this.currentRemap >= 0) {
                        if (this.hasExtraFlag(0x40000)) {
                            if (this.hasExtraFlag(0x80000)) {
                                originX += (float)this.remapOffsets16[this.currentRemap][moduleId << 1];
                                originY += (float)this.remapOffsets16[this.currentRemap][(moduleId << 1) + 1];
                            } else {
                                originX += (float)this.remapOffsets8[this.currentRemap][moduleId << 1];
                                originY += (float)this.remapOffsets8[this.currentRemap][(moduleId << 1) + 1];
                            }
                        }
                        targetId = this.indexRemap[this.currentRemap][moduleId] & 0xFFFF;
                    } else {
                        targetId = moduleId;
                    }
                    float modRotation = 0.0f;
                    float modScaleX = 1.0f;
                    float modScaleY = 1.0f;
                    if (this.hasTransforms()) {
                        modRotation = this.moduleRotation[frameModIdx];
                        modScaleX = this.moduleScaleX[frameModIdx];
                        modScaleY = this.moduleScaleY[frameModIdx];
                    }
                    int transformCount = BatchRenderer.applyTransform(originX, originY, modScaleX, modScaleY, modRotation);
                    // Bounds pass: nested frames recurse through drawFrameOrigin, markers are
                    // measured centred on the origin, polygons by their points relative to the
                    // first point, and everything else as a rectangle from the origin.
                    if (Sprite.renderMode == 1) {
                        if ((modFlags & 0x10) != 0) {
                            this.drawFrameOrigin(targetId, 0.0f, 0.0f);
                        } else {
                            int moduleType = this.getModuleType(targetId);
                            int moduleWidth = this.getModuleWidth(targetId);
                            int moduleHeight = this.getModuleHeight(targetId);
                            if (moduleType == 253) {
                                Sprite.addQuadToBounds(-moduleWidth / 2, -moduleHeight / 2, moduleWidth, moduleHeight);
                            } else if (moduleType == 244) {
                                short[] polyVerts = this.polygonPoints[targetId];
                                int pi = 0;
                                while (pi < polyVerts.length) {
                                    Sprite.vertexBuffer[pi] = polyVerts[pi] - polyVerts[0];
                                    Sprite.vertexBuffer[pi + 1] = polyVerts[pi + 1] - polyVerts[1];
                                    pi += 2;
                                }
                                BatchRenderer.transformVertices(Sprite.vertexBuffer, 0, 2, polyVerts.length / 2);
                                Sprite.updateBounds(Sprite.vertexBuffer, polyVerts.length / 2);
                            } else {
                                Sprite.addQuadToBounds(0.0f, 0.0f, moduleWidth, moduleHeight);
                            }
                        }
                        BatchRenderer.popTransforms(transformCount);
                    } else {
                        // The listener receives the marker origin after the current transform has
                        // been applied.
                        if (this.listener != null && this.getModuleType(targetId) == 253) {
                            Sprite.vertexBuffer[0] = 0.0f;
                            Sprite.vertexBuffer[1] = 0.0f;
                            BatchRenderer.transformVertices(Sprite.vertexBuffer, 0, 2, 1);
                            this.listener.onMove(Sprite.vertexBuffer[0], Sprite.vertexBuffer[1]);
                        }
                        // Blend mode 0 draws normally and 24 selects renderer mode 3; any other
                        // value draws normally at full opacity. Both the mode and the colour are
                        // reset after the module.
                        if (this.hasExtraFlag(16)) {
                            byte blendMode = this.moduleBlend[frameModIdx];
                            BatchRenderer.setColor(255, 255, 255, this.moduleBlendAlpha[frameModIdx] & 0xFF);
                            switch (blendMode) {
                                case 0: {
                                    BatchRenderer.setBlendMode(0);
                                    break;
                                }
                                case 24: {
                                    BatchRenderer.setBlendMode(3);
                                    break;
                                }
                                default: {
                                    BatchRenderer.setBlendMode(0);
                                    BatchRenderer.setColor(255, 255, 255, 255);
                                    break;
                                }
                            }
                        }
                        if ((modFlags & 0x10) != 0) {
                            this.drawFrameOrigin(targetId, 0.0f, 0.0f);
                        } else {
                            // drawModuleById applies the remap itself, so it takes the unremapped
                            // id.
                            this.drawModuleById(moduleId);
                        }
                        BatchRenderer.popTransforms(transformCount);
                        if (this.hasExtraFlag(16)) {
                            BatchRenderer.setBlendMode(0);
                            BatchRenderer.setColor(255, 255, 255, 255);
                        }
                    }
                    ++midx;
                }
            }
            if (paletteTinted) {
                BatchRenderer.setBlendMode(0);
                BatchRenderer.setColor(255, 255, 255, BatchRenderer.tintA);
            }
        }
        // The frame transform is popped on every path, including cached replay.
        --this.drawDepth;
        BatchRenderer.popTransforms(transformStackDepth);
    }

    /**
     * Draws a frame at a 3D position. It pushes the position and, when the camera has one, its
     * projection, then draws with cullingEnabled cleared so the 2D visibility test is skipped. The
     * flag is restored afterwards, and one or two transforms are popped to match.
     */
    public final void drawFrameAt(int frame, float posX, float posY, float posZ, float scaleX, float scaleY, float rotation) {
        BatchRenderer.addTranslate(posX, posY, posZ);
        float[] proj = BatchRenderer.getCamera().getProjectionMatrix();
        int depth = 1;
        if (proj != null) {
            depth = 2;
            BatchRenderer.applyTransforms(proj);
        }
        boolean prevCulling = Sprite.cullingEnabled;
        Sprite.cullingEnabled = false;
        this.drawFrameScaled(frame, 0.0f, 0.0f, scaleX, scaleY, rotation);
        Sprite.cullingEnabled = prevCulling;
        BatchRenderer.popTransforms(depth);
    }

    /**
     * Draws frame getFrameAt(anim, animFrame) with that animation frame's offset,
     * rotation and scale. The offset is multiplied by the caller's scale first. Translate, scale
     * and rotate are then pushed in that order, each only when it is not identity. Example: offset
     * 4 at scale 2 moves the frame by 8 units.
     */
    public final void drawAnimFrame(int anim, int animFrame, float posX, float posY, float scaleX, float scaleY, float rotation) {
        int instanceIndex = this.animFrameStart[anim] + animFrame;
        int frame = this.getFrameAt(anim, animFrame);
        float offsetX = (float)this.getOffsetX(instanceIndex) * scaleX;
        float offsetY = (float)this.getOffsetY(instanceIndex) * scaleY;
        float originX = offsetX + posX;
        float originY = offsetY + posY;
        if (this.hasExtraFlag(2)) {
            scaleX *= this.frameScaleX[instanceIndex];
            scaleY *= this.frameScaleY[instanceIndex];
            rotation += (float)this.frameRotation[instanceIndex];
        }
        int transformCount = 0;
        if (originX != 0.0f || originY != 0.0f) {
            BatchRenderer.addTranslate(originX, originY);
            transformCount = 1;
        }
        if (scaleX != 1.0f || scaleY != 1.0f) {
            BatchRenderer.addScale(scaleX, scaleY);
            ++transformCount;
        }
        if (rotation != 0.0f) {
            BatchRenderer.addRotateZ(rotation);
            ++transformCount;
        }
        this.drawFrameOrigin(frame, 0.0f, 0.0f);
        BatchRenderer.popTransforms(transformCount);
    }

    /**
     * Builds the texture of one image for one palette, only with extra flag 0x100000 and a format
     * 0 palette. The old texture is released, and the palette is made active for the decode, with
     * the previous one restored at the end. paletted gives an index texture with its palette;
     * otherwise colours are decoded into tempInt and uploaded. downscale shrinks the colour image
     * before upload in the version 1759 path.
     */
    public final void prepareModuleTexture(int palette, int image, boolean paletted, int downscale) {
        if (this.version == 1759) {
            if (this.hasExtraFlag(0x100000) && this.getPaletteFormat(image, palette) == 0) {
                int savedPalette = this.activePalette[image];
                Texture existing = this.textures[palette][image];
                if (existing != null) {
                    existing.release(this.isSharedTexture(existing));
                    this.textures[palette][image] = null;
                }
                int imageWidth = this.getImageWidth(image);
                int imageHeight = this.getImageHeight(image);
                this.setActivePalette(image, palette);
                byte[] imageData = this.moduleImageData[image];
                if (paletted) {
                    // reuse the index texture already uploaded for another palette
                    int reusedTexId;
                    int ri = 0;
                    while (true) {
                        if (ri >= this.textures.length) {
                            reusedTexId = -1;
                            break;
                        }
                        if (this.textures[ri] != null && this.textures[ri][image] != null && this.textures[ri][image].hasPalette()) {
                            reusedTexId = this.textures[ri][image].textureIds[0];
                            break;
                        }
                        ++ri;
                    }
                    boolean padded = false;
                    // With software fallback, palettes of at most 127 entries are extended by
                    // padPalette, so bleedEdgeBytes can point transparent pixels at alpha-cleared
                    // copies.
                    if (RenderConfig.useSoftwareFallback) {
                        int[] paddedPal = Sprite.padPalette(this.getPaletteData(image, palette));
                        GLLib.debugAssert();
                        if (paddedPal != null) {
                            padded = true;
                            this.setPalette(image, palette, paddedPal);
                        }
                    }
                    int[] currentPal = this.getPaletteData(image, palette);
                    if (reusedTexId != -1) {
                        this.textures[palette][image] = new Texture(reusedTexId, currentPal, imageWidth, imageHeight);
                    } else if (imageData != null && this.decodeImageSized(image, imageData, imageWidth, imageHeight, false)) {
                        if (padded) {
                            Sprite.bleedEdgeBytes(Sprite.tempByte, currentPal, imageWidth, imageHeight, RenderConfig.textureUnitCount);
                        }
                        this.textures[palette][image] = new Texture(Sprite.tempByte, currentPal, imageWidth, imageHeight);
                    }
                } else if (this.encoding != 256 || this.compression != 160) {
                    // Version 1759 decodes colour indices and a separate alpha plane. When only
                    // alpha exists, an alpha texture is built from tempByte.
                    if (this.encoding != 256) {
                        this.decodeIndexedModule(this.moduleImageData[image], image, 0, 0, imageWidth, 0, false);
                        if (this.compression != 160) {
                            this.decodeMappedPixels(this.moduleAlphaData[image], image, 0, 0, imageWidth, 0, false);
                        }
                        if (RenderConfig.useSoftwareFallback && BatchRenderer.isFpsDebugAllowed()) {
                            Sprite.bleedEdgeInts(Sprite.getTempIntBuffer(null), imageWidth, imageHeight, RenderConfig.textureUnitCount);
                        }
                        if (downscale != 0) {
                            // keep every scaleFactor-th pixel of every scaleFactor-th row
                            int scaleFactor = MathUtil.powerOf2(2, downscale);
                            int[] srcBuf = Sprite.getTempIntBuffer(null);
                            int newWidth = imageWidth / scaleFactor;
                            int newSize = newWidth * (imageHeight / scaleFactor);
                            int column = 0;
                            int srcOffset = 0;
                            int si = 0;
                            // Example with scaleFactor 2 and width 8: output row 0 takes source
                            // pixels 0, 2, 4 and 6, and the next output row starts at source pixel
                            // 16, skipping one row. The buffer is compacted in place.
                            while (si < newSize) {
                                srcBuf[si] = srcBuf[srcOffset];
                                srcOffset += scaleFactor;
                                if (++column == newWidth) {
                                    column = 0;
                                    srcOffset += (scaleFactor - 1) * imageWidth;
                                }
                                ++si;
                            }
                            imageWidth /= scaleFactor;
                            imageHeight /= scaleFactor;
                        }
                        this.textures[palette][image] = Texture.fromPixels(Sprite.getTempIntBuffer(null), imageWidth, imageHeight);
                    } else if (this.compression != 160) {
                        this.decodeMappedPixels(this.moduleAlphaData[image], image, 0, 0, imageWidth, 0, false);
                        this.textures[palette][image] = new Texture(null, Sprite.getTempByteBuffer(null), imageWidth, imageHeight, 10497);
                    }
                }
                this.setActivePalette(image, savedPalette);
            }
        } else {
            // Other versions take the same steps but decode through decodeImageRegion, without a
            // separate alpha plane or downscaling.
            GLLib.debugAssert();
            if (this.hasExtraFlag(0x100000) && this.getPaletteFormat(image, palette) == 0) {
                int savedPalette = this.activePalette[image];
                Texture existing = this.textures[palette][image];
                if (existing != null) {
                    existing.release(this.isSharedTexture(existing));
                    this.textures[palette][image] = null;
                }
                int imageWidth = this.getImageWidth(image);
                int imageHeight = this.getImageHeight(image);
                this.setActivePalette(image, palette);
                byte[] imageData = this.moduleImageData[image];
                if (paletted) {
                    int reusedTexId;
                    int ri = 0;
                    while (true) {
                        if (ri >= this.textures.length) {
                            reusedTexId = -1;
                            break;
                        }
                        if (this.textures[ri] != null && this.textures[ri][image] != null && this.textures[ri][image].hasPalette()) {
                            reusedTexId = this.textures[ri][image].textureIds[0];
                            break;
                        }
                        ++ri;
                    }
                    boolean padded = false;
                    if (RenderConfig.useSoftwareFallback) {
                        int[] paddedPal = Sprite.padPalette(this.getPaletteData(image, palette));
                        GLLib.debugAssert();
                        if (paddedPal != null) {
                            padded = true;
                            this.setPalette(image, palette, paddedPal);
                        }
                    }
                    int[] currentPal = this.getPaletteData(image, palette);
                    if (reusedTexId != -1) {
                        this.textures[palette][image] = new Texture(reusedTexId, currentPal, imageWidth, imageHeight);
                    } else if (imageData != null && this.decodeImageSized(image, imageData, imageWidth, imageHeight, false)) {
                        if (padded) {
                            Sprite.bleedEdgeBytes(Sprite.tempByte, currentPal, imageWidth, imageHeight, RenderConfig.textureUnitCount);
                        }
                        this.textures[palette][image] = new Texture(Sprite.tempByte, currentPal, imageWidth, imageHeight);
                    }
                } else if (imageData != null && this.decodeImage(image, imageData, imageWidth, imageHeight)) {
                    if (RenderConfig.useSoftwareFallback && BatchRenderer.isFpsDebugAllowed()) {
                        Sprite.bleedEdgeInts(Sprite.tempInt, imageWidth, imageHeight, RenderConfig.textureUnitCount);
                    }
                    this.textures[palette][image] = Texture.fromPixels(Sprite.tempInt, imageWidth, imageHeight);
                }
                this.setActivePalette(image, savedPalette);
            }
        }
    }

    public final void setListener(PointerListener listener) {
        this.listener = listener;
    }

    public final void loadStream(InputStream stream, int offset) {
        this.load(stream, offset, 0, 0);
    }

    /**
     * Reads a whole sprite from stream, after skipping offset bytes, in a fixed section order.
     * loadMode 2 keeps raw image data instead of building textures, and loadMode 1 builds paletted
     * textures; cacheMode 0 records cacheable frames. Any exception is caught here and ends
     * loading at the point reached.
     */
    public final void load(InputStream stream, int offset, int loadMode, int cacheMode) {
        try {
            if (stream == null) {
                GLLib.debugAssert();
            } else {
                if (RenderConfig.useLocalization) {
                    this.sourceName = PackFacade.manager.packId;
                    this.sourceId = GLLib.getResourceId();
                }
                new StringBuilder().append("ASprite.Load...").append(this);
                ByteOrderInputStream data = new ByteOrderInputStream(stream);
                // Multi-byte values are read little-endian.
                data.littleEndian = 1;
                data.bytesRead += offset;
                data.dataInput.skipBytes(offset);
                this.version = data.readShort();
                new StringBuilder().append("  bs_version = 0x").append(Integer.toHexString(this.version));
                new StringBuilder().append("ASprite::Load::Invalid BSprite version !  GLLib supports only (0x").append(Integer.toHexString(1503)).append(") and (0x").append(Integer.toHexString(1759)).append(")    this sprite version (0x").append(Integer.toHexString(this.version)).append(")");
                GLLib.debugAssert();
                this.flags = data.readInt();
                new StringBuilder().append("  bs_flags = 0x").append(Integer.toHexString(this.flags));
                if (this.hasFlag(0x400000)) {
                    this.extraFlags = data.readInt();
                    new StringBuilder().append("  bs_extra_flags0 = 0x").append(Integer.toHexString(this.extraFlags));
                }
                this.readModules(data);
                this.readFrameModules(data);
                this.readFrames(data);
                this.readAnimFrames(data);
                this.readAnims(data);
                this.readEntries(data);
                this.readExtraItems(data);
                // Sheets without modules stop here, with no textures, bounds or caches.
                if (this.moduleCount > 0) {
                    if (this.hasExtraFlag(0x100000)) {
                        if (this.version == 1503) {
                            this.readModuleDataV1(data, loadMode);
                        } else {
                            this.readModuleDataV2(data, loadMode);
                        }
                    }
                    if (this.hasFlag(0x400000) && this.hasExtraFlag(0x800000)) {
                        if (this.version == 1503) {
                            this.readAtlasV1(data);
                        } else {
                            this.readAtlasV2(data);
                        }
                    }
                    if (this.palettesPerImage != null) {
                        // activePalette needs one entry per image palette set; ensureActivePalette
                        // does nothing when the array already exists.
                        this.ensureActivePalette(this.palettesPerImage.length);
                    } else {
                        this.ensureActivePalette(1);
                    }
                    if (RenderConfig.useMemoryPooling) {
                        this.currentRemap = -1;
                        if (this.hasExtraFlag(0x20000)) {
                            this.readRemaps(data);
                        } else {
                            // Without remap data, the table is allocated with vertexCacheSize
                            // empty rows, and countRemaps then counts only the filled ones.
                            this.indexRemap = new short[RenderConfig.vertexCacheSize][];
                        }
                    }
                    int totalRemaps;
                    if (RenderConfig.useMemoryPooling && this.hasExtraFlag(0x20000)) {
                        totalRemaps = this.countRemaps();
                    } else {
                        totalRemaps = 0;
                    }
                    // From here on, bit 1 marks transforms as present for drawModuleAt.
                    this.extraFlags |= 1;
                    int frameCount = this.getFrameCount();
                    if (frameCount > 0) {
                        // Bounds are measured with a real bounds pass, once per remap row,
                        // replacing anything read from the stream. This happens before
                        // computeFrameFlags and cacheFrames, while cachedQuads is still null, so
                        // every frame is measured module by module.
                        this.frameBounds = new short[totalRemaps + 1][frameCount << 2];
                        int r = 0;
                        while (r <= totalRemaps) {
                            int remapEffective = r - 1;
                            if (RenderConfig.useMemoryPooling) {
                                this.currentRemap = remapEffective;
                            }
                            int idx = 0;
                            int fi = 0;
                            while (fi < frameCount) {
                                this.computeBounds(Sprite.boundsOut, fi, 0.0f, 0.0f, GLLib.unitScale, GLLib.unitScale, 0.0f, true);
                                this.frameBounds[r][idx++] = (short) Sprite.boundsOut[0];
                                this.frameBounds[r][idx++] = (short) Sprite.boundsOut[1];
                                this.frameBounds[r][idx++] = (short) Sprite.boundsOut[2];
                                this.frameBounds[r][idx++] = (short) Sprite.boundsOut[3];
                                ++fi;
                            }
                            ++r;
                        }
                    }
                    this.computeFrameFlags();
                    if (cacheMode == 0) {
                        // Caching is refused with a warning when frame modules carry palettes or
                        // when format 1 palettes are possible.
                        if (!this.hasFlag(0x4000) && !this.hasExtraFlag(0x1000000)) {
                            this.cacheFrames();
                        } else {
                            GLLib.logWarning("WARNING: trying to cache frames in VBO, but sprite has BS_FM_PALETTE flag. Caching is disabled");
                        }
                    }
                    // Leaves the sprite with no remap active.
                    if (RenderConfig.useMemoryPooling) {
                        this.currentRemap = -1;
                    }
                }
            }
        }
        catch (Exception e) {
            new StringBuilder().append("Asprite::Load:: error while loading sprite : ").append(e);
            GLLib.debugAssert();
        }
    }

    /**
     * Fills output with x, y, width and height for a frame drawn at the given transform.
     * skipRender true runs drawFrameScaled in bounds mode over every module. false uses the stored
     * frameBounds: directly when no transform is involved, otherwise by transforming its four
     * corners. Example: stored -4, -10, 8, 10 at (100, 50) with identity gives {96, 40, 8, 10}. On
     * the false path, a frame with no modules leaves output unchanged.
     */
    public final void computeBounds(int[] output, int frame, float posX, float posY, float scaleX, float scaleY, float rotation, boolean skipRender) {
        Sprite.boundsMinX = Integer.MAX_VALUE;
        Sprite.boundsMinY = Integer.MAX_VALUE;
        Sprite.boundsMaxX = Integer.MIN_VALUE;
        Sprite.boundsMaxY = Integer.MIN_VALUE;
        if (skipRender) {
            Sprite.renderMode = 1;
            this.drawFrameScaled(frame, posX, posY, scaleX, scaleY, rotation);
            // renderMode is set back to 0, not to the value it had before.
            Sprite.renderMode = 0;
            output[0] = Sprite.boundsMinX;
            output[1] = Sprite.boundsMinY;
            output[2] = Sprite.boundsMaxX - Sprite.boundsMinX;
            output[3] = Sprite.boundsMaxY - Sprite.boundsMinY;
        } else if (this.getModuleCount(frame) > 0) {
            int frameX = this.getFrameX(frame);
            int frameY = this.getFrameY(frame);
            int frameW = this.getFrameW(frame);
            int frameH = this.getFrameH(frame);
            if (scaleX == 1.0f && scaleY == 1.0f && rotation == 0.0f && BatchRenderer.getTransformCount() == 0) {
                output[0] = (int)(frameX + posX);
                output[1] = (int)(frameY + posY);
                output[2] = frameW;
                output[3] = frameH;
            } else {
                int tc = BatchRenderer.applyTransform(posX, posY, scaleX, scaleY, rotation);
                Sprite.addQuadToBounds(frameX, frameY, frameW, frameH);
                BatchRenderer.popTransforms(tc);
                output[0] = Sprite.boundsMinX;
                output[1] = Sprite.boundsMinY;
                output[2] = Sprite.boundsMaxX - Sprite.boundsMinX;
                output[3] = Sprite.boundsMaxY - Sprite.boundsMinY;
            }
        }
    }

    /**
     * Copies the first rectangle of a frame into dest as x, y, width and height, with the position
     * signed and the size unsigned. A frame without rectangles gets zeros. Example: 8-bit values
     * -3, 2, 200, 10 give width 200.
     */
    public final void readFrameRect(int frame, int offset, int[] dest) {
        if (RenderConfig.useColorWrite && this.frameRectStart != null && dest != null) {
            int start = this.frameRectStart[frame];
            int rectCount = this.frameRectStart[frame + 1] - start;
            if (rectCount > 0 && rectCount > 0) {
                int idx = start << 2;
                if (this.hasFlag(1024)) {
                    if (this.frameRect16 != null) {
                        dest[0] = this.frameRect16[idx];
                        dest[1] = this.frameRect16[idx + 1];
                        dest[2] = this.frameRect16[idx + 2] & 0xFFFF;
                        dest[3] = this.frameRect16[idx + 3] & 0xFFFF;
                    }
                } else if (this.frameRect8 != null) {
                    dest[0] = this.frameRect8[idx];
                    dest[1] = this.frameRect8[idx + 1];
                    dest[2] = this.frameRect8[idx + 2] & 0xFF;
                    dest[3] = this.frameRect8[idx + 3] & 0xFF;
                }
            } else {
                dest[0] = 0;
                dest[1] = 0;
                dest[2] = 0;
                dest[3] = 0;
            }
        }
    }

    public final int getModuleIdAt(int frame, int moduleSlot) {
        return this.getModuleId(this.getFrameModuleIndex(frame, moduleSlot));
    }

    public final int getModuleFlagsAt(int frame, int moduleSlot) {
        return this.getModuleFlags(this.getFrameModuleIndex(frame, moduleSlot));
    }

    /**
     * Width of a frame module as drawn: its height when flag 4 rotates it by 90 degrees, otherwise
     * its width.
     */
    public final int getExtentX(int frame, int moduleSlot) {
        return (this.getModuleFlagsAt(frame, moduleSlot) & 4) != 0 ? this.getModuleHeight(this.getModuleIdAt(frame, moduleSlot)) : this.getModuleWidth(this.getModuleIdAt(frame, moduleSlot));
    }

    /**
     * 16-bit frame ids are used as signed values, and 8-bit ids as 0 to 255.
     */
    public final int getFrameAt(int anim, int animFrame) {
        int instanceIndex = this.animFrameStart[anim] + animFrame;
        return this.hasFlag(0x200000) ? (int) this.frameIds16[instanceIndex] : this.frameIds8[instanceIndex] & 0xFF;
    }

    /**
     * Indexed by palette first, then by image.
     */
    public final Texture getTexture(int image, int palette) {
        return this.textures[palette][image];
    }

    public final int getPaletteFormat(int image, int palette) {
        return this.paletteFormat[image][palette];
    }

    /**
     * Single colour of a format 1 palette, read from the row of image 0.
     */
    public final int getPaletteEntry(int image, int palette) {
        return this.paletteSingle[0][palette];
    }

    /**
     * Clearing drawFlags bit 4 enables cached replay, and setting it disables replay.
     */
    public final void setCacheEnabled(boolean enable) {
        if (enable) {
            this.drawFlags &= -5;
        } else {
            this.drawFlags |= 4;
        }
    }

    /**
     * Turns the visibility test of drawFrameScaled on or off (drawFlags bit 8). A sheet that other
     * objects draw in the world is switched off so its frames are never culled by the 2D test.
     */
    public final void setCullable(boolean test) {
        if (test) {
            this.drawFlags &= ~8;
        } else {
            this.drawFlags |= 8;
        }
    }

    /**
     * Passes enable to generateMipmaps on every texture that has been built.
     */
    public final void setFiltering(boolean enable) {
        int ti = 0;
        while (ti < this.textures.length) {
            int i = 0;
            while (i < this.textures[ti].length) {
                if (this.textures[ti][i] != null) {
                    this.textures[ti][i].generateMipmaps(enable);
                }
                ++i;
            }
            ++ti;
        }
    }

    public final void drawFrame(int frame, float posX, float posY) {
        this.drawFrameOrigin(frame, posX, posY);
    }

    public final void drawFrame(int frame, float posX, float posY, float scaleX, float scaleY, float rotation) {
        this.drawFrameScaled(frame, posX, posY, scaleX, scaleY, rotation);
    }

    public final void drawFrameOrigin(int frame, float posX, float posY) {
        this.drawFrameScaled(frame, posX, posY, GLLib.unitScale, GLLib.unitScale, 0.0f);
    }

    public final void loadFromBytes(byte[] bytes, int offset) {
        this.loadStream(new ByteArrayInputStream(bytes), offset);
    }

    public final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public final boolean hasExtraFlag(int flag) {
        return (this.extraFlags & flag) != 0;
    }

    public final int getAnimFrameIndex(int anim) {
        return this.hasFlag(0x80000) ? (int)this.animFrameIndex16[anim] : this.animFrameIndex8[anim] & 0xFF;
    }

    /**
     * The 16-bit count is used as signed, and the 8-bit count as 0 to 255.
     */
    public final int getModuleCount(int frame) {
        return this.hasFlag(2048) ? (int)this.modulesPerFrame16[frame] : this.modulesPerFrame8[frame] & 0xFF;
    }

    /**
     * Returns type 0 when no type array exists.
     */
    public final int getModuleType(int index) {
        return this.moduleTypes != null ? this.moduleTypes[index] & 0xFF : 0;
    }

    /**
     * Polygons report the smallest x among their points; other modules report their stored
     * position, read unsigned, or 0 without position data.
     */
    public final int getModuleMinX(int index) {
        int minX;
        if (this.getModuleType(index) == 244) {
            minX = Integer.MAX_VALUE;
            short[] verts = this.polygonPoints[index];
            int i = 0;
            while (i < verts.length) {
                minX = Math.min(minX, verts[i]);
                i += 2;
            }
        } else {
            minX = this.hasFlag(32) ? this.modulePosX16[index] & 0xFFFF : (this.hasFlag(2) ? this.modulePosX8[index] & 0xFF : 0);
        }
        return minX;
    }

    public final int getModuleMinY(int index) {
        int minY;
        if (this.getModuleType(index) == 244) {
            minY = Integer.MAX_VALUE;
            short[] verts = this.polygonPoints[index];
            int i = 1;
            while (i < verts.length) {
                minY = Math.min(minY, verts[i]);
                i += 2;
            }
        } else {
            minY = this.hasFlag(32) ? this.modulePosY16[index] & 0xFFFF : (this.hasFlag(2) ? this.modulePosY8[index] & 0xFF : 0);
        }
        return minY;
    }

    /**
     * Polygon width is the largest x minus the smallest. Example: points (2, 1), (10, 5) and (4,
     * 9) give x 2, y 1, width 8 and height 8.
     */
    public final int getModuleWidth(int index) {
        int moduleWidth;
        if (this.getModuleType(index) == 244) {
            int maxX = Integer.MIN_VALUE;
            short[] verts = this.polygonPoints[index];
            int i = 0;
            while (i < verts.length) {
                maxX = Math.max(maxX, verts[i]);
                i += 2;
            }
            moduleWidth = maxX - this.getModuleMinX(index);
        } else {
            moduleWidth = this.hasFlag(16) ? this.moduleWidth16[index] & 0xFFFF : this.moduleWidth8[index] & 0xFF;
        }
        return moduleWidth;
    }

    public final int getModuleHeight(int index) {
        int moduleHeight;
        if (this.getModuleType(index) == 244) {
            int maxY = Integer.MIN_VALUE;
            short[] verts = this.polygonPoints[index];
            int i = 1;
            while (i < verts.length) {
                maxY = Math.max(maxY, verts[i]);
                i += 2;
            }
            moduleHeight = maxY - this.getModuleMinY(index);
        } else {
            moduleHeight = this.hasFlag(16) ? this.moduleHeight16[index] & 0xFFFF : this.moduleHeight8[index] & 0xFF;
        }
        return moduleHeight;
    }

    /**
     * Offsets are signed in both storage widths.
     */
    public final int getOffsetX(int index) {
        return this.hasFlag(0x40000) ? (int)this.frameOffsetX16[index] : (int)this.frameOffsetX8[index];
    }

    public final int getOffsetY(int index) {
        return this.hasFlag(0x40000) ? (int)this.frameOffsetY16[index] : (int)this.frameOffsetY8[index];
    }

    public final int getOriginX(int index) {
        return this.hasFlag(1024) ? (int)this.moduleOriginX16[index] : (int)this.moduleOriginX8[index];
    }

    public final int getOriginY(int index) {
        return this.hasFlag(1024) ? (int)this.moduleOriginY16[index] : (int)this.moduleOriginY8[index];
    }

    /**
     * Stored frame rectangle for the active remap row: width and height are unsigned, x and y
     * signed.
     */
    public final int getFrameW(int frame) {
        int remapSlot = (RenderConfig.useMemoryPooling ? this.currentRemap : -1) + 1;
        return this.frameBounds[remapSlot][(frame << 2) + 2] & 0xFFFF;
    }

    public final int getFrameH(int frame) {
        int remapSlot = (RenderConfig.useMemoryPooling ? this.currentRemap : -1) + 1;
        return this.frameBounds[remapSlot][(frame << 2) + 3] & 0xFFFF;
    }

    public final int getFrameX(int frame) {
        int remapSlot = (RenderConfig.useMemoryPooling ? this.currentRemap : -1) + 1;
        return this.frameBounds[remapSlot][frame << 2];
    }

    public final int getFrameY(int frame) {
        int remapSlot = (RenderConfig.useMemoryPooling ? this.currentRemap : -1) + 1;
        return this.frameBounds[remapSlot][(frame << 2) + 1];
    }

    /**
     * Counts modules after expanding nested frames: each nested entry is replaced by its frame's
     * count, recursively. Example: three modules, one of them a nested frame with four, give 6.
     */
    public final int countAllModules(int frame) {
        int moduleCount = this.getModuleCount(frame);
        int totalCount = moduleCount;
        int midx = 0;
        while (midx < moduleCount) {
            int moduleId = this.getModuleIdAt(frame, midx);
            if ((this.getModuleFlagsAt(frame, midx) & 0x10) != 0) {
                --totalCount;
                totalCount += this.countAllModules(moduleId);
            }
            ++midx;
        }
        return totalCount;
    }

    /**
     * Number of rectangles in a frame, or 0 without rectangle data.
     */
    public final int getFrameRectSize(int frame) {
        return RenderConfig.useColorWrite && this.frameRectStart != null ? this.frameRectStart[frame + 1] - this.frameRectStart[frame] : 0;
    }

    /**
     * Returns the image's own palette count when flag 0x40000000 is set, otherwise the largest
     * count across images.
     */
    public final int getPaletteCount(int image) {
        return this.hasFlag(0x40000000) ? this.palettesPerImage[image] : this.maxPaletteCount;
    }

    public final void setPaletteIndex(int palette) {
        this.setAllPalettes(palette);
    }

    public final void setPalette(int palette) {
        this.setAllPalettes(palette);
    }

    /**
     * Selects the palette for every image; images with fewer palettes keep their current one.
     */
    public final void setAllPalettes(int palette) {
        byte count = this.imageCount;
        int i = 0;
        while (i < count) {
            this.setActivePalette(i, palette);
            ++i;
        }
    }

    /**
     * Draws one module at the current transform's origin, after applying the active remap.
     * Primitives set their colour (ARGB if it has alpha, otherwise RGB only) and draw according to
     * their type, and markers draw nothing. Image and polygon modules draw from the texture of
     * their slot and active palette.
     */
    public final void drawModuleById(int moduleId) {
        if (RenderConfig.useMemoryPooling && this.currentRemap >= 0) {
            moduleId = this.indexRemap[this.currentRemap][moduleId] & 0xFFFF;
        }
        float moduleW = this.getModuleWidth(moduleId);
        float moduleH = this.getModuleHeight(moduleId);
        if (this.getModuleType(moduleId) != 0 && this.getModuleType(moduleId) != 244) {
            if (this.getModuleType(moduleId) != 253) {
                int color;
                if (this.getModuleType(moduleId) != 0 && this.moduleColors != null) {
                    // A palette-cycling colour is looked up at draw time: entry palIdx of the
                    // active palette of image palColorIdx.
                    if (this.hasExtraFlag(0x400000) && this.hasPaletteCycle(moduleId)) {
                        int palColorIdx = this.moduleColors[moduleId] & 0xFF;
                        int palIdx = this.moduleColors[moduleId] >> 8 & 0xFF;
                        color = this.getPaletteData(0, this.activePalette[palColorIdx])[palIdx];
                    } else {
                        color = this.moduleColors[moduleId];
                    }
                } else {
                    color = 0;
                }
                Matrix4 filterMatrix = null;
                // While a colour filter is active, the filter for this resource replaces it for
                // the draw, and the previous one is restored afterwards.
                if (GLLib.isColorFilterActive()) {
                    filterMatrix = GLLib.getColorFilter();
                    GLLib.setColorFilter(GLLib.findColorFilter(this.sourceName.substring(this.sourceName.lastIndexOf(47)), this.sourceId));
                    BatchRenderer.setColorRgb(color);
                } else if ((0xFF000000 & color) != 0) {
                    BatchRenderer.setColorArgb(color);
                    filterMatrix = null;
                } else {
                    BatchRenderer.setColorRgb(color);
                }
                int drawW = this.getModuleWidth(moduleId);
                int drawH = this.getModuleHeight(moduleId);
                switch (this.getModuleType(moduleId)) {
                    case 247: {
                        int polyIdx = this.findPolygonIndex(moduleId);
                        if (polyIdx != -1) {
                            int secondColor = this.polygonData[polyIdx] & 0xFFFF | this.polygonData[polyIdx + 1] << 16 & 0xFFFF0000;
                            short direction = this.polygonData[polyIdx + 2];
                            // Directions 0, 1 and 2 map to renderer codes 4, 8 and 16; any other
                            // value maps to 32.
                            BatchRenderer.fillGradientRect(0.0f, 0.0f, drawW, drawH, color, secondColor, direction == 0 ? 4 : (direction == 1 ? 8 : (direction == 2 ? 16 : 32)), false);
                        }
                        break;
                    }
                    case 248: {
                        BatchRenderer.drawLine(0.0f, 0.0f, drawW, drawH);
                        break;
                    }
                    case 249:
                    case 250: {
                        int polyIdx = this.findPolygonIndex(moduleId);
                        if (polyIdx != -1) {
                            float x2 = this.polygonData[polyIdx];
                            float y2 = this.polygonData[polyIdx + 1];
                            float x3 = this.polygonData[polyIdx + 2];
                            float y3 = this.polygonData[polyIdx + 3];
                            if (this.getModuleType(moduleId) == 250) {
                                BatchRenderer.drawLine(0.0f, 0.0f, x2, y2);
                                BatchRenderer.drawLine(x2, y2, x3, y3);
                                BatchRenderer.drawLine(0.0f, 0.0f, x3, y3);
                                break;
                            }
                            BatchRenderer.drawFilledTriangle(0.0f, 0.0f, x2, y2, x3, y3);
                        }
                        break;
                    }
                    case 251:
                    case 252: {
                        int polyIdx = this.findPolygonIndex(moduleId);
                        if (polyIdx != -1) {
                            short startAngle = this.polygonData[polyIdx];
                            short arcAngle = this.polygonData[polyIdx + 1];
                            if (this.getModuleType(moduleId) == 252) {
                                BatchRenderer.drawArc(0.0f, 0.0f, drawW, drawH, startAngle, arcAngle);
                                break;
                            }
                            BatchRenderer.fillArc(0.0f, 0.0f, drawW, drawH, startAngle, arcAngle);
                        }
                        break;
                    }
                    case 254: {
                        BatchRenderer.fillRect(0.0f, 0.0f, drawW, drawH);
                        break;
                    }
                    case 255: {
                        // Outlines are drawn one pixel smaller in each direction.
                        drawW--;
                        BatchRenderer.drawRectOutline(0.0f, 0.0f, drawW, drawH - 1);
                        break;
                    }
                    default:
                        break;
                }
                if (GLLib.isColorFilterActive() && filterMatrix != null) {
                    GLLib.setColorFilter(filterMatrix);
                }
            }
        } else {
            int modX = this.getModuleMinX(moduleId);
            int modY = this.getModuleMinY(moduleId);
            int moduleSlot = this.getModuleSlot(moduleId);
            int slotPalette = this.activePalette[moduleSlot];
            Texture modTexture;
            // A format 1 palette uses the single texture at [0][0].
            if (this.getPaletteFormat(moduleSlot, slotPalette) == 1) {
                modTexture = this.textures[0][0];
            } else {
                modTexture = this.textures[slotPalette][moduleSlot];
            }
            // drawFlags bit 2 enables four-component texturing, and only for paletted textures.
            if ((this.drawFlags & 2) != 0) {
                BatchRenderer.setFourComponent(modTexture.hasPalette());
            } else {
                BatchRenderer.setFourComponent(false);
            }
            if (this.getModuleType(moduleId) == 244) {
                BatchRenderer.drawTexturedPolygon(modTexture, this.polygonPoints[moduleId]);
            } else {
                BatchRenderer.drawTextureRegion(modTexture, modX, modY, (int) moduleW, (int) moduleH, 0.0f, 0.0f, 0);
            }
        }
    }

    /**
     * Replays a handle stored by cacheCurrentBuffer.
     */
    public final void drawCachedAt(int slot) {
        Sprite.drawCachedQuad(this.cachedBuffers.get(slot));
    }

    /**
     * Ends the recording started by reserveCachedSlot and stores it in the first free slot, or
     * appends it.
     */
    public final void cacheCurrentBuffer() {
        int slot = this.findFreeCachedSlot();
        GLHandle handle = BatchRenderer.endRecording();
        if (slot != this.cachedBuffers.size()) {
            this.cachedBuffers.set(slot, handle);
        } else {
            this.cachedBuffers.add(handle);
        }
    }
}

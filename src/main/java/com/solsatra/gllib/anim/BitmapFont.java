package com.solsatra.gllib.anim;

import com.solsatra.gllib.GLLib;
import com.solsatra.gllib.render.RenderConfig;
import com.solsatra.gllib.camera.BatchRenderer;

import java.util.Arrays;

public final class BitmapFont extends Sprite {
	private boolean enabled = false;
	private int pendingIndex = 0;
	private boolean underlineActive = false;
	private boolean emboldened = false;
	private int baseOffset;
	public int ascent;
	public int lineGap;
	public int charSpacing;
	public int spaceWidth;
	private short[] shortCharMap;
	private int[] intCharMap;
	private char[] charKeys;
	private int[] charValues;
	private short bucketCount;
	private int[] bucketOffsets;
	public static int textWidth;
	public static int textHeight;
	private static char markerChar = '|';
	private static char[] textBuffer;
	private static short[] layoutBuffer;
	private static boolean packedMode;
	private static boolean colorOff;
	private static int savedColor;
	private static int shadowOffset = 1;
	public static int charLimit = -1;
	private int underlineStartX;
	private int underlineY;

	private static char charAt(String str, char[] arr, int idx) {
		return str != null ? str.charAt(idx) : arr[idx];
	}

	// Data layout: bucket count, one (key, value) pair per bucket, then (bucket, count) headers,
	// each followed by 'count' extra pairs for that bucket.
	private int buildCharTable(Object data, int format) {
		short[] shortData = null;
		int[] intData;
		int limit;

		if (format == 0) {
			shortData = (short[]) data;
			limit = shortData.length;
			bucketCount = shortData[0];
			intData = null;
		} else if (format == 1) {
			intData = (int[]) data;
			limit = intData.length;
			bucketCount = (short) intData[0];
		} else {
			intData = null;
			limit = -1;
		}

		bucketOffsets = new int[bucketCount + 1];
		int totalSize = bucketCount << 1;
		for (int i = 0; i < bucketCount; ++i) {
			bucketOffsets[i] = i << 1;
		}

		int bucketSize;
		for (int pos = totalSize + 1; pos < limit; pos += bucketSize) {
			int bucket;
			int entryCount;
			if (format == 0) {
				bucket = shortData[pos++];
				entryCount = shortData[pos++];
			} else if (format == 1) {
				bucket = intData[pos++];
				entryCount = intData[pos++];
			} else {
				bucket = -1;
				entryCount = -1;
			}

			bucketSize = entryCount << 1;
			totalSize += bucketSize;
			for (int j = bucket + 1; j < bucketOffsets.length; ++j) {
				bucketOffsets[j] += bucketSize;
			}
		}

		bucketOffsets[bucketOffsets.length - 1] = totalSize;
		return totalSize;
	}

	private void loadMetrics() {
		baseOffset = -getOriginY(frameModuleStart[0]);
		ascent = getOriginY(frameModuleStart[0] + 1) + baseOffset;
		lineGap = getOriginY(frameModuleStart[0] + 2) - getOriginY(frameModuleStart[0] + 1);
		int spaceIdx = lookupGlyph(32);
		spaceWidth = getOriginX(frameModuleStart[spaceIdx]);
	}

	private int indexOfChar(char ch) {
		if (listener == null || charKeys == null || ch < charKeys[0]) {
			return -1;
		}
		return Arrays.binarySearch(charKeys, ch);
	}

	private int getGlyphIndex(int pos) {
		return charKeys != null ? charValues[pos << 1] : -1;
	}

	private final int getGlyphWidth(int index) {
		return getOriginX(frameModuleStart[index]);
	}

	private void applyColor() {
		if (hasExtraFlag(16777216)) {
			if (getPaletteFormat(0, getActivePalette()) == 1) {
				BatchRenderer.setBlendMode(5);
				int c = getPaletteEntry(0, getActivePalette());
				BatchRenderer.setTint(c >> 16 & 255, c >> 8 & 255, c & 255, BatchRenderer.tintA);
			} else {
				BatchRenderer.setBlendMode(0);
				BatchRenderer.setTint(255, 255, 255, BatchRenderer.tintA);
			}
		}
	}

	private void drawUnderline(int endX) {
		int idx = lookupGlyph(95);
		int startX = underlineStartX;
		float unitX = getExtentX(idx, 1);
		while ((float) (endX - startX) / unitX > 0.5f) {
			drawFrameOrigin(idx, startX, underlineY);
			startX = (int) (startX + unitX);
		}
	}

	private void measureRange(String str, char[] arr, int startIdx, int endIdx) {
		if (str == null && arr == null) {
			return;
		}
		textWidth = 0;
		textHeight = ascent;
		int curWidth = 0;
		boolean useStr = str != null;
		int stIdx = startIdx < 0 ? 0 : startIdx;
		int edIdx = useStr ? (endIdx < 0 ? str.length() : endIdx)
				: (endIdx < 0 ? arr.length : endIdx);
		boolean bold = emboldened;

		for (int i = stIdx; i < edIdx; i++) {
			int ch = charAt(str, arr, i);
			int gi = -1;
			int mField = 1;
			int lookup = indexOfChar((char) ch);
			if (lookup >= 0) {
				gi = getGlyphIndex(lookup);
				mField = 0;
			}

			if (RenderConfig.useDepthWrite && ch == '\\') {
				i++;
				if (charAt(str, arr, i) == '^') {
					bold = !bold;
				}
				if (charAt(str, arr, i) != '\\') {
					continue;
				}
				ch = lookupGlyph(ch);
			} else if (ch == markerChar) {
				continue;
			} else if (ch <= ' ') {
				if (ch == markerChar) {
					continue;
				}
				if (ch == ' ') {
					curWidth += spaceWidth;
					continue;
				}
				if (ch == '\n') {
					if (curWidth > textWidth) {
						textWidth = curWidth;
					}
					curWidth = 0;
					textHeight += lineGap + ascent;
					continue;
				}
				if (ch == '\u0001') {
					++i;
					continue;
				}
				if (ch != '\u0002') {
					continue;
				}
				++i;
				ch = charAt(str, arr, i);
			} else {
				ch = lookupGlyph(ch);
			}

			if (mField != 0) {
				curWidth += getGlyphWidth(ch) + charSpacing;
			} else {
				curWidth += charSpacing + gi;
			}

			Math.abs(0);
			if (bold) {
				++curWidth;
			}
		}

		if (curWidth > textWidth) {
			textWidth = curWidth;
		}
		if (textWidth > 0) {
			textWidth -= charSpacing;
		}
	}

	public static char getMarkerChar() {
		return markerChar;
	}

	public static void resetMarkerChar(char ch) {
		markerChar = '|';
	}

	private void drawTextRange(String str, char[] arr, float x, float y, int align,
			int altPalette, boolean applyAlignment, boolean prebuiltTable, boolean pendingText,
			int startIdx, int endIdx) {
		boolean useStr = str != null;
		if (str == null && arr == null) {
			return;
		}

		if (!pendingText) {
			y = (float) baseOffset + y;
			if (prebuiltTable) {
				drawChars(str, arr);
			}
			if ((align & 43) != 0) {
				if (!prebuiltTable) {
					drawChars(str, arr);
				}
				if ((align & 8) != 0) {
					x -= (float) textWidth;
				} else if ((align & 1) != 0) {
					x -= (float) (textWidth >> 1);
				}
				if ((align & 32) != 0) {
					y -= (float) textHeight;
				} else if ((align & 2) != 0) {
					y -= (float) (textHeight >> 1);
				}
			}
		}

		if (applyAlignment) {
			savedColor = getActivePalette();
		}
		if (startIdx < 0) {
			startIdx = 0;
		}
		int edIdx = useStr ? (endIdx < 0 ? str.length() : endIdx)
				: (endIdx < 0 ? arr.length : endIdx);
		float curX = x;
		if (charLimit >= 0 && edIdx > charLimit) {
			if (packedMode) {
				// keep the right edge where the unclipped text would end
				measureRange(str, arr, startIdx, edIdx);
				float clipOffsetX = textWidth + x;
				edIdx = charLimit;
				measureRange(str, arr, startIdx, edIdx);
				curX = clipOffsetX - textWidth;
			} else {
				edIdx = charLimit;
			}
		}

		if (edIdx <= startIdx) {
			return;
		}

		if (packedMode) {
			// wrap the text in palette markers so the current palette survives reordering
			int bufLen = edIdx - startIdx + 4;
			if (textBuffer == null) {
				textBuffer = new char[Math.max(1024, bufLen)];
			}
			if (textBuffer.length < bufLen) {
				textBuffer = new char[bufLen];
			}
			char[] buf;
			if (arr == null) {
				str.getChars(startIdx, edIdx, textBuffer, 2);
				str = null;
				buf = textBuffer;
			} else {
				GLLib.arraycopy(arr, startIdx, textBuffer, 2, edIdx - startIdx);
				buf = textBuffer;
			}
			textBuffer[0] = '\u0001';
			textBuffer[1] = (char) getActivePalette();
			textBuffer[bufLen - 2] = '\u0001';
			textBuffer[bufLen - 1] = (char) getActivePalette();
			startIdx = 0;
			edIdx = bufLen;
			GLLib.reorderText(buf, bufLen, true, true);
			arr = buf;
		}

		if (altPalette != -1) {
			boolean prevPacked = packedMode;
			boolean prevOff = colorOff;
			colorOff = false;
			int saved = getActivePalette();
			setAllPalettes(altPalette);
			packedMode = false;
			setColorEnabled(false);
			drawTextRange(str, arr, x - (float) shadowOffset, y - (float) shadowOffset, 0, -1,
					false, false, true, startIdx, edIdx);
			drawTextRange(str, arr, x - (float) shadowOffset, y + (float) shadowOffset, 0, -1,
					false, false, true, startIdx, edIdx);
			drawTextRange(str, arr, x + (float) shadowOffset, y + (float) shadowOffset, 0, -1,
					false, false, true, startIdx, edIdx);
			drawTextRange(str, arr, x + (float) shadowOffset, y - (float) shadowOffset, 0, -1,
					false, false, true, startIdx, edIdx);
			setColorEnabled(!prevOff);
			packedMode = prevPacked;
			setAllPalettes(saved);
		}

		applyColor();

		for (int i = startIdx; i < edIdx; i++) {
			if (underlineActive && i == startIdx) {
				underlineStartX = (int) curX;
				underlineY = (int) y;
			}

			char ch2 = charAt(str, arr, i);
			int gi2 = -1;
			boolean mField2 = true;
			int lookup2 = indexOfChar(ch2);
			if (lookup2 >= 0) {
				gi2 = getGlyphIndex(lookup2);
				mField2 = false;
				listener.onAction(ch2, curX, y);
			}

			if (RenderConfig.useDepthWrite && ch2 == '\\') {
				++i;
				char next = charAt(str, arr, i);
				if (next == '_') {
					underlineActive = !underlineActive;
					if (underlineActive) {
						underlineStartX = (int) curX;
						underlineY = (int) y;
					}
					if (!underlineActive) {
						drawUnderline((int) curX);
					}
					continue;
				} else if (next == '^') {
					emboldened = !emboldened;
					continue;
				} else if (next == '\\') {
					gi2 = lookupGlyph(next);
				} else {
					int si = next & 255;
					if (!colorOff) {
						si = si - 48;
						setAllPalettes(si);
						applyColor();
					}
					continue;
				}
			} else if (ch2 == markerChar) {
				continue;
			} else if (ch2 <= ' ') {
				if (ch2 == ' ') {
					curX += spaceWidth;
					continue;
				} else if (ch2 == '\n') {
					y += lineGap + ascent;
					curX = x;
					continue;
				} else if (ch2 == '\u0001') {
					++i;
					int pi = charAt(str, arr, i);
					if (pi >= 48) {
						pi = (pi - 48);
					}
					if (pi < getPaletteCount(0) && !colorOff) {
						setAllPalettes(pi);
						applyColor();
					}
					if (pi == 255 && !colorOff) {
						setAllPalettes(savedColor);
						applyColor();
					}
					continue;
				} else if (ch2 == '\u0002') {
					++i;
					gi2 = charAt(str, arr, i);
				} else {
					continue;
				}
			} else {
				gi2 = lookupGlyph(ch2);
			}

			if (mField2) {
				drawFrameOrigin(gi2, curX, y);
			}
			if (emboldened) {
				curX += 1.0F;
				if (mField2) {
					drawFrameOrigin(gi2, curX, y);
				}
			}

			if (mField2) {
				curX += getGlyphWidth(gi2) + charSpacing;
			} else {
				curX += charSpacing + gi2;
			}
		}

		if (underlineActive) {
			drawUnderline((int) curX);
		}

		if (getPaletteFormat(0, getActivePalette()) == 1) {
			BatchRenderer.setBlendMode(0);
			BatchRenderer.setTint(255, 255, 255, BatchRenderer.tintA);
		}
		if (applyAlignment) {
			setAllPalettes(savedColor);
		}
	}

	private void drawTextBase(String str, char[] arr, float x, float y, int align, int altPalette,
			boolean applyAlignment, boolean prebuiltTable) {
		drawTextRange(str, null, x, y, align, altPalette, applyAlignment,
				prebuiltTable, false, 0, str != null ? str.length() : ((char[]) null).length);
	}

	private void drawLayoutLines(String str, short[] layout, float x, float y, int startLine,
			int lineCount, int align, int visibleChars, int altPalette) {
		int totalLines = layout[0];
		if (lineCount == -1) {
			lineCount = totalLines;
		}
		if (startLine + lineCount > totalLines) {
			lineCount = totalLines - startLine;
		}

		int totalH = layout[4];
		for (int i = 1; i < lineCount; i++) {
			totalH += layout[(i << 2) + 4] + lineGap;
		}

		if ((align & 32) != 0) {
			y -= (float) totalH;
		} else if ((align & 2) != 0) {
			y -= (float) (totalH >> 1);
		}
		savedColor = getActivePalette();

		if (visibleChars >= 0) {
			int startChar = startLine > 0 ? layout[((startLine - 1) << 2) + 1]
					+ layout[((startLine - 1) << 2) + 2] : 0;
			charLimit = startChar + visibleChars;
		}

		// visible vertical range, widened by the text height
		int clr = (int) (BatchRenderer.getClipY() * GLLib.baseScale / BatchRenderer.getCameraZoom());
		int cR2 = (int) (clr + BatchRenderer
				.getClipHeight() * GLLib.baseScale / BatchRenderer.getCameraZoom());
		clr -= totalH;
		cR2 += totalH;

		for (int i = startLine; i < startLine + lineCount; i++) {
			int lineStart = layout[(i << 2) + 1];
			int lineEnd = lineStart + layout[(i << 2) + 2];
			if (lineStart < str.length() && str.charAt(lineStart) == '\n') {
				++lineStart;
			}

			y += i == startLine
					? (float) (layout[(i << 2) + 4] - ascent)
					: lineGap + layout[(i << 2) + 4];

			if (y < clr) {
				continue;
			}
			if (y > cR2) {
				break;
			}

			float lineX = x;
			if ((align & 43) != 0) {
				if ((align & 8) != 0) {
					lineX = x - layout[(i << 2) + 3];
				} else if ((align & 1) != 0) {
					lineX = x - (layout[(i << 2) + 3] >> 1);
				}
			}
			drawTextRange(str, null, lineX, y, 0, altPalette, false, false, false,
					lineStart, lineEnd);
		}

		charLimit = -1;
		setAllPalettes(savedColor);
	}

	public final void drawText(String text, float x, float y, int align) {
		drawTextDefault(text, x, y, align, true);
	}

	public final void drawModule(String text, int x, int y, int align) {
		drawText(text, x, y, align);
	}

	public final void drawString(String text, int x, int y, int align) {
		drawText(text, x, y, align);
	}

	public final void drawModuleScaled(String text, int x, int y, int align, float scale, int palette) {
		drawTextScaled(text, x, y, align, scale, palette);
	}

	public final void drawTextDefault(String text, float x, float y, int align,
			boolean applyAlignment) {
		drawTextBase(text, null, x, y, align, -1, true, true);
	}

	public final void drawTextScaled(String text, int x, int y, int align, float scaleFactor, int palette) {
		float scale = scaleFactor / GLLib.baseScale;
		float bkZoom = BatchRenderer.getCameraZoom();
		BatchRenderer.setCameraZoom(scale * bkZoom);
		drawTextBase(text, null, (float) x / scale, (float) y / scale, align, -1, true, true);
		BatchRenderer.setCameraZoom(bkZoom);
	}

	public final void drawChars(String text, char[] chars) {
		if (text != null || chars != null) {
			measureRange(text, chars, 0, text != null ? text.length() : chars.length);
		}
	}

	public final void drawLayout(String str, short[] layout, float x, float y, int startLine,
			int lineCount, int align, int visibleChars) {
		drawLayoutLines(str, layout, x, y, startLine, lineCount, align, visibleChars, -1);
	}

	public final void drawLayoutScaled(String str, short[] layout, int x, int y, int startLine,
			int lineCount, int align, float scaleFactor, int palette) {
		float scale = scaleFactor / GLLib.baseScale;
		float bkZoom = BatchRenderer.getCameraZoom();
		BatchRenderer.setCameraZoom(scale * bkZoom);
		drawLayoutLines(str, layout, (float) x / scale, (float) y / scale, startLine, -1, align, -1, -1);
		BatchRenderer.setCameraZoom(bkZoom);
	}

	private static void setColorEnabled(boolean enabled) {
		colorOff = !enabled;
	}

	public static void setPackedMode(boolean on) {
		packedMode = on;
	}

	public final void setCharMap(char[] keys, int[] values) {
		GLLib.ensureInitialized();
		charKeys = Arrays.copyOf(keys, keys.length);
		charValues = Arrays.copyOf(values, values.length);

		// selection sort on the keys, keeping the value pairs in step
		for (int i = 0; i < charKeys.length; ++i) {
			char minKey = charKeys[i];
			int minIdx = i;
			for (int j = i + 1; j < charKeys.length; ++j) {
				if (charKeys[j] < minKey) {
					minIdx = j;
					minKey = charKeys[j];
				}
			}

			if (minIdx != i) {
				char tmpK = charKeys[minIdx];
				charKeys[minIdx] = charKeys[i];
				charKeys[i] = tmpK;

				int tmpV1 = charValues[minIdx << 1];
				charValues[minIdx << 1] = charValues[i << 1];
				charValues[i << 1] = tmpV1;

				int tmpV2 = charValues[(minIdx << 1) + 1];
				charValues[(minIdx << 1) + 1] = charValues[(i << 1) + 1];
				charValues[(i << 1) + 1] = tmpV2;
			}
		}
	}

	// Result: [0] = line count, then per line: start index, length, width, height.
	public final short[] buildLayout(String str, int maxWidth, int gap, boolean justify,
			float dstW) {
		if (layoutBuffer == null) {
			layoutBuffer = new short[RenderConfig.loadTimeoutMs];
		}

		maxWidth = (int) ((float) maxWidth / dstW);
		int len = str.length();
		short curWidth = 0;
		short lineStart = 0;
		short idx = 1;
		int curAscent = ascent;
		short lastSpace = 0;
		boolean bk = emboldened;
		int spaceSeen = 0;
		short leftX = 0;
		boolean bld = emboldened;

		for (int i = 0; i < len; ++i) {
			char ch = str.charAt(i);
			int pos = indexOfChar(ch);
			int curGlyph;
			int offset;
			if (pos >= 0) {
				curGlyph = getGlyphIndex(pos);
				offset = charKeys != null ? charValues[(pos << 1) + 1] : -1;
			} else {
				curGlyph = getGlyphWidth(lookupGlyph(ch));
				lookupGlyph(ch);
				offset = ascent;
			}

			if (curAscent >= offset) {
				offset = curAscent;
			}

			if (ch != ' ' && ch != markerChar) {
				if (RenderConfig.useDepthWrite && ch == '\\') {
					i++;
					if (str.charAt(i) == '^') {
						bld = !bld;
					}
					curAscent = offset;
				} else if (ch == '\n') {
					layoutBuffer[idx++] = lineStart;
					layoutBuffer[idx++] = (short) (i - lineStart);
					layoutBuffer[idx++] = curWidth;
					layoutBuffer[idx++] = (short) offset;
					lineStart = (short) (i + 1);
					curWidth = 0;
					curAscent = ascent;
					spaceSeen = 0;
				} else {
					measure: {
						if (ch < ' ') {
							if (ch == '\u0001' || ch != '\u0002') {
								if (ch == '\u0001') {
									++i;
								}
								break measure;
							}
							ch = str.charAt(++i);
							curGlyph = getGlyphWidth(ch);
						}

						int charW = ch == ' ' ? spaceWidth : charSpacing + curGlyph;
						if (bld) {
							++charW;
						}
						leftX = (short) ((short) charW + leftX);
						curWidth = (short) ((short) charW + curWidth);

						if (curWidth > maxWidth) {
							// break inside the word unless a word boundary is available
							boolean splitNow = justify || spaceSeen == 0;
							int prevI;

							if (curWidth != charW) {
								if (splitNow) {
									i--;
									leftX = 0;
									prevI = 1;
									lastSpace = 0;
									curWidth -= (short) charW;
								} else {
									curWidth -= str.charAt(lastSpace) == ' ' ? (short) spaceWidth : (short) 0;
									prevI = 0;
									i = lastSpace;
								}
							} else {
								prevI = 0;
							}

							layoutBuffer[idx++] = lineStart;
							layoutBuffer[idx++] = (short) (prevI + (i - lineStart));
							layoutBuffer[idx++] = (short) (curWidth - leftX);
							layoutBuffer[idx++] = (short) offset;

							if (splitNow) {
								leftX = 0;
							} else {
								bld = bk;
							}
							lineStart = (short) (i + 1);
							curAscent = ascent;
							curWidth = 0;
							bk = bld;
							spaceSeen = 0;
							continue;
						}
					}
					curAscent = offset;
				}
			} else {
				if (ch == ' ') {
					curWidth = (short) ((short) spaceWidth + curWidth);
				}
				lastSpace = (short) i;
				leftX = 0;
				if (curWidth > maxWidth && !justify) {
					if (str.charAt(lastSpace) == ' ') {
						curWidth -= (short) spaceWidth;
					}
					layoutBuffer[idx++] = lineStart;
					layoutBuffer[idx++] = (short) (lastSpace - lineStart);
					layoutBuffer[idx++] = curWidth;
					layoutBuffer[idx++] = (short) offset;
					curAscent = ascent;
					curWidth = 0;
					lineStart = (short) ((short) (lastSpace - lineStart + 1) + lineStart);
					bk = bld;
					spaceSeen = 0;
				} else {
					bk = bld;
					spaceSeen = 1;
					curAscent = offset;
				}
			}
		}

		layoutBuffer[idx++] = lineStart;
		layoutBuffer[idx++] = (short) (len - lineStart);
		layoutBuffer[idx++] = curWidth;
		layoutBuffer[idx++] = (short) curAscent;
		layoutBuffer[0] = (short) (idx / 4);
		return layoutBuffer;
	}

	public final void loadIntCharMap(int[] data) {
		intCharMap = new int[buildCharTable(data, 1)];
		int pos = 1;

		for (int i = 0; i < bucketCount; ++i) {
			int off = bucketOffsets[i];
			intCharMap[off] = data[pos++];
			intCharMap[off + 1] = data[pos++];
		}

		while (pos < data.length) {
			int bucket = data[pos++];
			int off = bucketOffsets[bucket];
			int entryCount = data[pos++];
			for (int j = 1; j <= entryCount; ++j) {
				intCharMap[(j << 1) + off] = data[pos++];
				intCharMap[(j << 1) + off + 1] = data[pos++];
			}
		}

		loadMetrics();
	}

	public final int lookupGlyph(int ch) {
		int result = 1;
		if (intCharMap == null && shortCharMap == null) {
			GLLib.debugPrint("ERROR: _pMapCharInt and _pMapCharShort are null!!! Did you set the Char Map?");
			result = 0;
		} else {
			int hash = ch % bucketCount;
			int off = bucketOffsets[hash];
			if (intCharMap != null) {
				if (intCharMap[off] == ch) {
					result = intCharMap[off + 1];
				} else {
					int sz = bucketOffsets[hash + 1] - bucketOffsets[hash];
					int s = 2;
					while (s < sz) {
						if (intCharMap[off + s] == ch) {
							break;
						}
						s += 2;
					}
					if (s < sz) {
						result = intCharMap[s + off + 1];
					}
				}
			} else if (shortCharMap[off] == ch) {
				result = shortCharMap[off + 1];
			} else {
				int sz = bucketOffsets[hash + 1] - bucketOffsets[hash];
				int s = 2;
				while (s < sz) {
					if (shortCharMap[off + s] == ch) {
						break;
					}
					s += 2;
				}
				if (s < sz) {
					result = shortCharMap[s + off + 1];
				}
			}
		}
		return result;
	}
}

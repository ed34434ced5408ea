/*
 * Encodes text as an Aztec barcode with ZXing and scales it to a requested size. The four-argument
 * encode passes no hints to the five-argument one. That method takes the charset, error-correction
 * value and layer count from the hints, defaulting to bBg, 33 and 0. It rejects any format but
 * AZTEC, encodes the bytes with the ZXing Aztec Encoder, and hands the result to a, which scales
 * each module by one whole-number factor and centres the symbol.
 */
package com.google.a.a;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.Charset;
import java.util.Map;

public final class a_2 implements Writer
{
    /**
     * Charset used to turn contents into bytes when no CHARACTER_SET hint is given.
     */
    private static final Charset bBg = Charset.forName("ISO-8859-1");

    private static BitMatrix a(AztecCode code, int width, int height)
    {
        BitMatrix matrix = code.getMatrix();
        if(matrix == null)
            throw new IllegalStateException();
        int matrixWidth  = matrix.getWidth();
        int matrixHeight = matrix.getHeight();

        // A requested size smaller than the symbol is raised to the symbol's size, so the scale
        // factor below is at least 1.
        width  = Math.max(width, matrixWidth);
        height = Math.max(height, matrixHeight);
        // leftPadding briefly holds the vertical ratio. For a 23x23 symbol at 100x80: multiple =
        // min(100/23, 80/23) = min(4, 3) = 3, leftPadding = (100-69)/2 = 15 and outputY =
        // (80-69)/2 = 5.
        int multiple    = width / matrixWidth;
        int leftPadding = height / matrixHeight;
        multiple        = Math.min(multiple, leftPadding);
        leftPadding     = (width - multiple * matrixWidth) / 2;
        int outputY     = (height - multiple * matrixHeight) / 2;
        BitMatrix bitmatrix = new BitMatrix(width, height);

        // Each pass handles one symbol row: outputY steps by multiple in the header and inputY
        // steps at the end of the body.
        for(int inputY = 0; inputY < matrixHeight; outputY += multiple)
        {
            int outputX = leftPadding;
            for(int inputX = 0; inputX < matrixWidth; outputX += multiple)
            {
                // A set module fills a multiple-by-multiple square; unset modules stay clear in
                // the new matrix.
                if(matrix.get(inputX, inputY))
                    bitmatrix.setRegion(outputX, outputY, multiple, multiple);
                inputX++;
            }
            inputY++;
        }

        return bitmatrix;
    }

    @Override
    public final BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
    {
        return encode(contents, format, width, height, null);
    }

    @Override
    public final BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints)
    {
        Charset charset     = bBg;
        int     errorCorrec = 33;
        int     layers      = 0;
        // Hint values are read through toString, so either a String or an Integer works; a
        // non-numeric value makes parseInt throw, and an unknown charset name makes
        // Charset.forName throw.
        if(hints != null)
        {
            if(hints.containsKey(EncodeHintType.CHARACTER_SET))
                charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
            if(hints.containsKey(EncodeHintType.ERROR_CORRECTION))
                errorCorrec = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            if(hints.containsKey(EncodeHintType.AZTEC_LAYERS))
                layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
        }
        // The format is checked only after the hints are parsed, so a bad hint throws before a
        // wrong format does.
        if(format != BarcodeFormat.AZTEC)
            throw new IllegalArgumentException((new StringBuilder()).append("Can only encode AZTEC, but got ").append(format).toString());
        else
            return a(Encoder.encode(contents.getBytes(charset), errorCorrec, layers), width, height);
    }
}

/*
 * Stand-in for Play services Vision's com.google.android.gms.vision.barcode.BarcodeDetector,
 * which no reachable registry serves. It does the real detection by handing on to zxing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Finds the barcodes in a frame, in any of the four quarter-turn orientations.
 */
public class BarcodeDetector {

    /** Whether detectors can work, as on a device whose Play services hold the detector. */
    private static volatile boolean operational = true;

    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
                BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.PDF_417, BarcodeFormat.AZTEC));
    }

    private boolean released;

    private BarcodeDetector() {
    }

    /** Makes every detector report (not) operational; for tests of the fallback paths. */
    public static void setOperational(boolean value) {
        operational = value;
    }

    public boolean isOperational() {
        return operational && !released;
    }

    public void release() {
        released = true;
    }

    /** The barcodes in the frame; empty when there are none or the detector does not work. */
    public SparseArray<Barcode> detect(Frame frame) {
        if (frame == null) {
            throw new IllegalArgumentException("No frame supplied.");
        }
        SparseArray<Barcode> barcodes = new SparseArray<>();
        if (!isOperational()) {
            return barcodes;
        }
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        byte[] luminance = luminanceOf(frame, width, height);
        // Detection runs zxing's multi-barcode reader over the luminance bytes rather than the
        // Vision detector, so what it finds can differ from Play services.
        Result[] results = decode(luminance, width, height);
        if (results.length == 0) {
            // Only when the upright image yields nothing is the frame decoded once more, turned a
            // quarter clockwise, with width and height swapped.
            results = decode(turn(luminance, width, height), height, width);
        }
        for (int i = 0; i < results.length; i++) {
            barcodes.append(i, toBarcode(results[i]));
        }
        return barcodes;
    }

    private static byte[] luminanceOf(Frame frame, int width, int height) {
        byte[] luminance = new byte[width * height];
        Bitmap bitmap = frame.getBitmap();
        if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                // Fully transparent pixels read as white, like the page behind them.
                luminance[i] = (byte) ((p >>> 24) == 0 ? 0xff : (r + 2 * g + b) / 4);
            }
        } else {
            ByteBuffer data = frame.getGrayscaleImageData().duplicate();
            data.rewind();
            data.get(luminance);
        }
        return luminance;
    }

    /** The image turned a quarter clockwise. */
    private static byte[] turn(byte[] luminance, int width, int height) {
        byte[] turned = new byte[luminance.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + (height - 1 - y)] = luminance[y * width + x];
            }
        }
        return turned;
    }

    private static Result[] decode(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), HINTS);
        } catch (NotFoundException e) {
            return new Result[0];
        }
    }

    private static Barcode toBarcode(Result result) {
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.format = toFormat(result.getBarcodeFormat());
        // The bytes as they were encoded where zxing keeps them, the text's otherwise.
        Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
        Object segments = metadata == null ? null : metadata.get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments instanceof List && !((List<?>) segments).isEmpty()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (Object segment : (List<?>) segments) {
                bytes.write((byte[]) segment, 0, ((byte[]) segment).length);
            }
            barcode.rawBytes = bytes.toByteArray();
        } else {
            barcode.rawBytes = result.getText().getBytes(StandardCharsets.UTF_8);
        }
        return barcode;
    }

    private static int toFormat(BarcodeFormat format) {
        switch (format) {
            case CODE_128:
                return Barcode.CODE_128;
            case CODE_39:
                return Barcode.CODE_39;
            case CODE_93:
                return Barcode.CODE_93;
            case CODABAR:
                return Barcode.CODABAR;
            case DATA_MATRIX:
                return Barcode.DATA_MATRIX;
            case EAN_13:
                return Barcode.EAN_13;
            case EAN_8:
                return Barcode.EAN_8;
            case ITF:
                return Barcode.ITF;
            case UPC_A:
                return Barcode.UPC_A;
            case UPC_E:
                return Barcode.UPC_E;
            case PDF_417:
                return Barcode.PDF417;
            case AZTEC:
                return Barcode.AZTEC;
            default:
                return Barcode.QR_CODE;
        }
    }

    public static class Builder {
        /**
         * The context is ignored, and there is no setBarcodeFormats as on the Vision builder, so
         * every detector looks for all thirteen formats in HINTS.
         */
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}

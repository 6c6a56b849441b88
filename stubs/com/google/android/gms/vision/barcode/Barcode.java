/*
 * Stand-in for Play services Vision's com.google.android.gms.vision.barcode.Barcode, which no
 * reachable registry serves. The format flags have the values the real API gives them.
 */
package com.google.android.gms.vision.barcode;

/**
 * A barcode the detector found: its text, the bytes it holds, and its format as one single-bit
 * flag.
 */
public class Barcode {

    /**
     * Only format, rawValue and rawBytes are kept; the Vision Barcode also carries displayValue,
     * valueFormat and cornerPoints.
     */
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    /** One of the format flags above. */
    public int format;

    /** The text the barcode holds. */
    public String rawValue;

    /** The bytes the barcode holds, before they were read as text. */
    public byte[] rawBytes;
}

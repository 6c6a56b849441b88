/*
 * Mirrors zxing's BarcodeFormat constant for constant; since results convert by ordinal, a
 * constant added or moved here without the same change there shifts every later format.
 */
package scan;

/**
 * The formats a scan can have. The constants follow zxing's BarcodeFormat in the same order,
 * since results from the zxing decoders are mapped by ordinal.
 */
public enum ScanFormat {
    AZTEC,
    CODABAR,
    CODE_39,
    CODE_93,
    CODE_128,
    DATA_MATRIX,
    EAN_8,
    EAN_13,
    ITF,
    MAXICODE,
    PDF_417,
    QR_CODE,
    RSS_14,
    RSS_EXPANDED,
    UPC_A,
    UPC_E,
    UPC_EAN_EXTENSION
}

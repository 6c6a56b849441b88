/*
 * Holds a stored entry and rebuilds its ScanResult on request. When the result has no raw bytes of
 * its own, they are filled in from the Base64 details column.
 */
package share;

import android.util.Base64;

import scan.ScanResult;

/**
 * A stored entry as it is opened or handed on: its result, the text shown for it and its details
 * column, which holds the code's raw bytes in Base64 when the scan gave any.
 */
public class ShareItem {
    private final ScanResult result;
    private final String display;
    private final String details;

    public ShareItem(ScanResult result, String display, String details) {
        this.result = result;
        this.display = display;
        this.details = details;
    }

    /** The result with its raw bytes restored; null when there is no text to show. */
    public ScanResult getData() {
        if (result == null || result.getText() == null) {
            return null;
        }
        byte[] rawBytes = result.getRawBytes();
        // Bytes already on the result take priority. details is only decoded when those are absent
        // and it is non-null and non-empty.
        if (rawBytes == null && details != null && !details.isEmpty()) {
            try {
                // Malformed Base64 makes decode throw IllegalArgumentException. The copy then
                // carries no raw bytes instead of failing.
                rawBytes = Base64.decode(details, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                rawBytes = null;
            }
        }
        // Each call returns a new ScanResult; the stored one is not changed.
        return new ScanResult(result.getText(), rawBytes, result.getBarcodeFormat(),
                result.getResultMetadata(), result.getTimestamp());
    }
}

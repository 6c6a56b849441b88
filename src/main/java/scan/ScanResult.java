/*
 * Holds one code's data: the text, bytes and format are fixed at construction, while the time and
 * metadata can be replaced. The shorter constructors all call the full one, with null metadata and
 * the current clock as defaults.
 */
package scan;

import com.google.zxing.ResultMetadataType;

import java.util.EnumMap;
import java.util.Map;

/**
 * One scanned or stored code: its text, raw bytes, format, metadata and time.
 */
public final class ScanResult {

    private final String text;
    private final byte[] rawBytes;
    private final ScanFormat format;
    /**
     * Stays null when none is given; the constructor keeps the caller's map as it is, while the
     * setter stores a copy.
     */
    private Map<ResultMetadataType, Object> resultMetadata;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis when no time is given.
     */
    private long timestamp;

    public ScanResult(String text, byte[] rawBytes, ScanFormat format) {
        this(text, rawBytes, format, null, System.currentTimeMillis());
    }

    public ScanResult(String text, byte[] rawBytes, ScanFormat format, Map<ResultMetadataType, Object> metadata) {
        this(text, rawBytes, format, metadata, System.currentTimeMillis());
    }

    public ScanResult(String text, byte[] rawBytes, ScanFormat format, long timestamp) {
        this(text, rawBytes, format, null, timestamp);
    }

    public ScanResult(String text, byte[] rawBytes, ScanFormat format, Map<ResultMetadataType, Object> metadata, long timestamp) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.format = format;
        this.resultMetadata = metadata;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    /**
     * Returns the same field as getFormat.
     */
    public ScanFormat getBarcodeFormat() {
        return format;
    }

    public ScanFormat getFormat() {
        return format;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Map<ResultMetadataType, Object> getResultMetadata() {
        return resultMetadata;
    }

    public void setResultMetadata(Map<ResultMetadataType, Object> metadata) {
        // The EnumMap copy keeps later changes to the caller's map out of this result, and null
        // clears the metadata; an empty map that isn't an EnumMap makes the EnumMap constructor
        // throw IllegalArgumentException.
        this.resultMetadata = metadata == null ? null : new EnumMap<>(metadata);
    }

    @Override
    public String toString() {
        // Returns the raw text, so a result can be shown or joined into strings directly.
        return text;
    }
}

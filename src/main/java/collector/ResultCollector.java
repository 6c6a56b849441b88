/*
 * Fills in the possible country of EAN-13 and UPC-A scan results by drawing the code's text as a
 * one-row barcode with zxing's writer and reading that row back with the matching reader, which
 * reports the country. Results of any other format, or without text or format, are left untouched.
 */
package collector;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEANReader;

import java.util.EnumMap;
import java.util.Map;

import scan.ScanResult;

/**
 * Gives a result that carries no metadata the metadata the result screen shows from it: the
 * possible country of an EAN-13 or UPC-A product code. zxing's UPC/EAN reader finds that country
 * from the manufacturer prefix, so the code is drawn again and read back by it.
 */
public class ResultCollector {

    public void collect(ScanResult result) {
        if (result == null || result.getText() == null || result.getBarcodeFormat() == null) {
            return;
        }
        UPCEANReader reader;
        BarcodeFormat format;
        switch (result.getBarcodeFormat()) {
            case EAN_13:
                reader = new EAN13Reader();
                format = BarcodeFormat.EAN_13;
                break;
            case UPC_A:
                reader = new UPCAReader();
                format = BarcodeFormat.UPC_A;
                break;
            default:
                return;
        }
        try {
            // Width 0 lets the writer use the code's minimal width and height 1 gives a single
            // row, which is all decodeRow needs; an invalid text, such as a wrong check digit,
            // makes encode throw and lands in the catch.
            BitMatrix matrix = new MultiFormatWriter().encode(result.getText(), format, 0, 1);
            Result read = reader.decodeRow(0, matrix.getRow(0, null), null);
            Map<ResultMetadataType, Object> found = read.getResultMetadata();
            if (found != null && found.containsKey(ResultMetadataType.POSSIBLE_COUNTRY)) {
                Map<ResultMetadataType, Object> metadata = new EnumMap<>(ResultMetadataType.class);
                metadata.put(ResultMetadataType.POSSIBLE_COUNTRY, found.get(ResultMetadataType.POSSIBLE_COUNTRY));
                // Replaces the result's metadata with a map holding only the country.
                result.setResultMetadata(metadata);
            }
        } catch (Exception e) {
            // Not a valid product code: it stays without metadata.
        }
    }
}

package app.result;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Receives a scanned barcode together with an index.
 */
public interface BarcodeResultListener {

    void onBarcodeResult(int index,Barcode barCode);
}

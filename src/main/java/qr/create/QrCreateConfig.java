/*
 * Static tables for the Create screen. ICONS and TITLES are read in parallel with the same index,
 * and the list takes its built-in row count from ICONS alone. The two arrays must therefore keep
 * the same length and order. CUSTOM_TITLES are shown as plain text labels.
 */
package qr.create;

import com.lizma.scan.R;

/**
 * The templates of the Create screen. A template's index is its position in ICONS and TITLES;
 * the custom templates follow them, index ICONS.length + i for CUSTOM_TITLES[i]. The input form
 * of each index comes from encoder.ScanSettings.create:
 * 0 clipboard, 1 text, 2 URL, 3 contact, 4 email, 5 SMS, 6 phone, 7 Wi-Fi, 8 location,
 * 9 calendar event, 10 My QR (the contact form). A custom template writes its content in the
 * barcode format of that name (com.google.zxing.BarcodeFormat).
 */
public final class QrCreateConfig {

    /**
     * Eleven icons, indexes 0 to 10; TITLES must match them index for index.
     */
    public static final int[] ICONS = {
            R.drawable.create_clipboard,
            R.drawable.create_text,
            R.drawable.create_url,
            R.drawable.create_contact,
            R.drawable.create_email,
            R.drawable.create_sms,
            R.drawable.create_phone,
            R.drawable.create_wifi,
            R.drawable.create_geo,
            R.drawable.create_event,
            R.drawable.create_my_qr
    };

    public static final int[] TITLES = {
            R.string.create_clipboard,
            R.string.create_text,
            R.string.create_url,
            R.string.create_contact,
            R.string.create_email,
            R.string.create_sms,
            R.string.create_phone,
            R.string.create_wifi,
            R.string.create_geo,
            R.string.create_event,
            R.string.create_my_qr
    };

    /**
     * Twelve names, each spelled exactly as the BarcodeFormat constant it stands for; e.g.
     * template index 11 + 4 is CODE_128.
     */
    public static final CharSequence[] CUSTOM_TITLES = {
            "EAN_13",
            "EAN_8",
            "UPC_A",
            "UPC_E",
            "CODE_128",
            "CODE_39",
            "CODE_93",
            "CODABAR",
            "ITF",
            "PDF_417",
            "DATA_MATRIX",
            "AZTEC"
    };

    private QrCreateConfig() {
    }
}

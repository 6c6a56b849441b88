/*
 * Keeps a CursorLoader's start arguments for the screen to read back when loading ends, and turns
 * a stored scan into what the Create screen takes back. decode parses the text with zxing's
 * ResultParser under its barcode format, using QR_CODE when the format is absent. It puts the text
 * into a Bundle under BarcodeRenderer.DATA and picks a template index. A non-QR format named in
 * QrCreateConfig.CUSTOM_TITLES gets that custom template; anything else is chosen by the parsed
 * content type.
 */
package history;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import qr.create.QrCreateConfig;
import render.BarcodeRenderer;
import scan.ScanResult;

/**
 * The history list's loader: a CursorLoader that also carries the arguments it was started
 * with, which onLoadFinished reads back.
 */
public class HistoryLoader extends CursorLoader {

    private final Bundle args;

    public HistoryLoader(Context context, Uri uri, String[] projection, String selection,
                         String[] selectionArgs, String sortOrder, Bundle args) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.args = args;
    }

    public Bundle getArgs() {
        return args;
    }

    /**
     * A stored code as the Create screen takes it back: {the data bundle of its input form (as
     * render.BarcodeRenderer reads it), zxing's parse of it, the template index
     * (qr.create.QrCreateConfig)}. A code that is not a QR code goes to the custom template of
     * its format when there is one; any other to the QR template of its content type, else text.
     * With no code, the text template and no data.
     */
    public static Object[] decode(ScanResult result) {
        if (result == null || result.getText() == null) {
            // With no text there is no data and no parse, and the index is 1, the same index the
            // default branch gives plain text.
            return new Object[]{null, null, 1};
        }
        String formatName = result.getBarcodeFormat() != null ? result.getBarcodeFormat().name() : "QR_CODE";
        // The parse is made even for custom formats, so callers always get zxing's reading of the
        // text when the text is present.
        ParsedResult parsed = ResultParser.parseResult(new Result(result.getText(), null, null,
                BarcodeFormat.valueOf(formatName)));
        Bundle data = new Bundle();
        data.putString(BarcodeRenderer.DATA, result.getText());
        if (!"QR_CODE".equals(formatName)) {
            for (int i = 0; i < QrCreateConfig.CUSTOM_TITLES.length; i++) {
                // Custom indices follow the icon ones: the i-th custom title maps to ICONS.length
                // + i. For example, with 10 icons, the first custom title gets index 10.
                if (formatName.equals(QrCreateConfig.CUSTOM_TITLES[i].toString())) {
                    data.putString(BarcodeRenderer.TYPE, "TEXT_TYPE");
                    data.putString(BarcodeRenderer.FORMAT, formatName);
                    return new Object[]{data, parsed, QrCreateConfig.ICONS.length + i};
                }
            }
        }
        String type;
        int index;
        // zxing content types with no template of their own, such as product, ISBN or plain text,
        // fall through to the text template.
        switch (parsed.getType()) {
            case URI:
                type = "URL_TYPE";
                index = 2;
                break;
            case ADDRESSBOOK:
                type = "CONTACT_TYPE";
                index = 3;
                break;
            case EMAIL_ADDRESS:
                type = "EMAIL_TYPE";
                index = 4;
                break;
            case SMS:
                type = "SMS_TYPE";
                index = 5;
                break;
            case TEL:
                type = "PHONE_TYPE";
                index = 6;
                break;
            case WIFI:
                type = "WIFI_TYPE";
                index = 7;
                break;
            case GEO:
                type = "LOCATION_TYPE";
                index = 8;
                break;
            case CALENDAR:
                type = "CALENDAR_TYPE";
                index = 9;
                break;
            default:
                type = "TEXT_TYPE";
                index = 1;
                break;
        }
        data.putString(BarcodeRenderer.TYPE, type);
        return new Object[]{data, parsed, index};
    }
}

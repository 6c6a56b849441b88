/*
 * Makes the result screen's item for a scan. It rebuilds a zxing Result from the scan's text, raw
 * bytes and format, lets zxing's parser classify it, then picks the matching item class for the
 * parsed type. The format conversion depends on the two enums listing their constants in the same
 * order. Types with no item class of their own become a 1D product item when the code's format is
 * in the 1D set, and a text item otherwise.
 */
package handler;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.util.EnumSet;
import java.util.Set;

import parsed.ContactResultItem;
import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * Classifies a scan with zxing's result parser and makes its {@link ResultItem}. zxing's product
 * and ISBN results stay PRODUCT and ISBN; any other text it finds in a 1D code is BARCODE1D. The
 * keys name a contact's fields (and a preset text) in the bundles the create screens pass on.
 */
public final class ResultItemFactory {
    public static final String KEY_PRESET_TEXT = "preset_text";
    public static final String KEY_NAME = "contact_name";
    public static final String KEY_PHONES = "contact_phones";
    public static final String KEY_NOTE = "contact_note";
    public static final String KEY_EMAILS = "contact_emails";
    public static final String KEY_ADDRESSES = "contact_addresses";
    public static final String KEY_URLS = "contact_urls";
    public static final String KEY_ORGANIZATION = "contact_organization";

    /**
     * The formats treated as 1D codes, which decide between a 1D product item and a text item in
     * the fallback branch.
     */
    private static final Set<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(BarcodeFormat.CODABAR,
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_8,
            BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.UPC_EAN_EXTENSION);

    /**
     * Static-only helper; it has no instances.
     */
    private ResultItemFactory() {
    }

    public static ResultItem create(Context context, ScanResult scanResult) {
        // ScanFormat follows zxing's BarcodeFormat constant for constant.
        BarcodeFormat format = scanResult.getBarcodeFormat() == null
                ? null : BarcodeFormat.values()[scanResult.getBarcodeFormat().ordinal()];
        ParsedResult parsed = ResultParser.parseResult(
                new Result(scanResult.getText(), scanResult.getRawBytes(), null, format));
        // Each cast matches the parsed result class that zxing gives for that type.
        switch (parsed.getType()) {
            case ADDRESSBOOK:
                return new ContactResultItem(context, scanResult, (AddressBookParsedResult) parsed);
            case EMAIL_ADDRESS:
                return new EmailResultItem(context, scanResult, (EmailAddressParsedResult) parsed);
            case PRODUCT:
                return new ProductResultItem(context, scanResult, parsed, ParsedResultType.PRODUCT);
            case ISBN:
                return new ProductResultItem(context, scanResult, parsed, ParsedResultType.ISBN);
            case URI:
                return new UriResultItem(context, scanResult, (URIParsedResult) parsed);
            case GEO:
                return new GeoResultItem(context, scanResult, (GeoParsedResult) parsed);
            case TEL:
                return new TelResultItem(context, scanResult, (TelParsedResult) parsed);
            case SMS:
                return new SmsResultItem(context, scanResult, (SMSParsedResult) parsed);
            case CALENDAR:
                return new CalendarResultItem(context, scanResult, (CalendarParsedResult) parsed);
            case WIFI:
                return new WifiResult(context, scanResult, (WifiParsedResult) parsed);
            default:
                // TEXT, and the VIN and expanded product kinds that only 1D codes give.
                if (ONE_D_FORMATS.contains(format)) {
                    return new ProductResultItem(context, scanResult, parsed, ParsedResultType.BARCODE1D);
                }
                return new TextResultItem(context, scanResult, parsed);
        }
    }
}

/*
 * Maps a history row to a filter kind with its label and icon: indexOf gives the index and entries
 * gives the rest. Because a type's index is its enum ordinal, every ParsedResultType must appear
 * here in declaration order before the final created entry. Adding a constant to the enum without
 * a row here makes indexOf return the wrong entries.
 */
package history;

import com.lizma.scan.R;

import parsed.ParsedResultType;

/**
 * The kinds of entry the history tells apart: one per ParsedResultType, in its order (so a
 * type's index is its ordinal), then the codes made in the app. The type filter drawer lists
 * them in this order.
 */
public final class ResultTypeTable {

    /**
     * Thirteen entries: indexes 0 to 11 match the ordinals of ParsedResultType, and index 12 is
     * the created kind.
     */
    public static final Entry[] entries = {
            new Entry(ParsedResultType.URI, R.string.result_type_uri, R.drawable.result_type_uri),
            new Entry(ParsedResultType.TEXT, R.string.result_type_text, R.drawable.result_type_text),
            new Entry(ParsedResultType.WIFI, R.string.result_type_wifi, R.drawable.result_type_wifi),
            new Entry(ParsedResultType.PRODUCT, R.string.result_type_product, R.drawable.result_type_product),
            new Entry(ParsedResultType.BARCODE1D, R.string.result_type_barcode1d, R.drawable.result_type_barcode1d),
            new Entry(ParsedResultType.TEL, R.string.result_type_tel, R.drawable.result_type_tel),
            new Entry(ParsedResultType.ADDRESSBOOK, R.string.result_type_addressbook, R.drawable.result_type_addressbook),
            new Entry(ParsedResultType.ISBN, R.string.result_type_isbn, R.drawable.result_type_isbn),
            new Entry(ParsedResultType.EMAIL_ADDRESS, R.string.result_type_email, R.drawable.result_type_email),
            new Entry(ParsedResultType.SMS, R.string.result_type_sms, R.drawable.result_type_sms),
            new Entry(ParsedResultType.GEO, R.string.result_type_geo, R.drawable.result_type_geo),
            new Entry(ParsedResultType.CALENDAR, R.string.result_type_calendar, R.drawable.result_type_calendar),
            new Entry(null, R.string.history_type_created, R.drawable.d_create)
    };

    private ResultTypeTable() {
    }

    /** The entry of a row: the last one for a code made in the app, else its type's. */
    public static int indexOf(ParsedResultType type, boolean created) {
        if (created) {
            // A created code always maps to the last entry whatever its type, e.g. a created URL
            // gives 12, not 0.
            return entries.length - 1;
        }
        // A row with no type counts as text, index 1; otherwise the ordinal is used, e.g. GEO
        // gives 10.
        return type == null ? ParsedResultType.TEXT.ordinal() : type.ordinal();
    }

    /** One kind: its type (null for codes made in the app), label and icon. */
    public static final class Entry {
        /**
         * null only in the last entry.
         */
        public final ParsedResultType type;
        /**
         * label is an R.string id and icon an R.drawable id.
         */
        public final int label;
        public final int icon;

        Entry(ParsedResultType type, int label, int icon) {
            this.type = type;
            this.label = label;
            this.icon = icon;
        }
    }
}

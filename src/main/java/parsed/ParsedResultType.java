/*
 * Lists the content kinds. getCode derives each kind's stored code from its position, so inserting
 * or reordering constants changes the meaning of codes already saved in the settings.
 */
package parsed;

/**
 * The kinds of content a code can hold. Each has a code, "0" to "11" in this order, under which
 * the settings store the result types a custom action applies to.
 */
public enum ParsedResultType {
    URI,
    TEXT,
    WIFI,
    PRODUCT,
    BARCODE1D,
    TEL,
    ADDRESSBOOK,
    ISBN,
    EMAIL_ADDRESS,
    SMS,
    GEO,
    CALENDAR;

    public String getCode() {
        // The code is the ordinal as a string, e.g. WIFI gives "2" and CALENDAR gives "11".
        return String.valueOf(ordinal());
    }
}

/*
 * Runs one scan per parsed result type through ResultItemFactory.create and checks the item it
 * builds. The checks cover the type, the icon's resource name, the type label, the labels of its
 * actions in order, whether auto-copy is blocked, and what launching the first action starts. Each
 * row of the case table drives one pass of a single loop, so covering another type means adding a
 * row.
 */
package handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import parsed.ParsedResultType;
import scan.ScanFormat;
import scan.ScanResult;

@RunWith(RobolectricTestRunner.class)
public class ResultItemFactoryTest {

    @Test
    public void classifiesEveryTypeAndItsFirstActionLaunches() {
        Application app = RuntimeEnvironment.getApplication();
        // Shared by the product and 1D barcode rows; each label is followed by '|', so the
        // expected string ends with one.
        String product = "Web search|Product search|Share|Copy|Amazon|eBay|";
        // text, format, type, icon/label, actions, first action's intent action and data
        Object[][] cases = {
                {"https://example.test/a", ScanFormat.QR_CODE, ParsedResultType.URI, "uri", "Link", "Open|Copy|",
                        Intent.ACTION_VIEW, "https://example.test/a"},
                {"just words", ScanFormat.QR_CODE, ParsedResultType.TEXT, "text", "Text", "Web search|Copy|",
                        Intent.ACTION_WEB_SEARCH, null},
                {"WIFI:S:Net;T:WPA;P:password1;;", ScanFormat.QR_CODE, ParsedResultType.WIFI, "wifi", "Wi-Fi",
                        "Connect|Copy password|", null, null},
                {"4006381333931", ScanFormat.EAN_13, ParsedResultType.PRODUCT, "product", "Product", product,
                        Intent.ACTION_WEB_SEARCH, null},
                {"ABC-123", ScanFormat.CODE_128, ParsedResultType.BARCODE1D, "barcode1d", "Barcode", product,
                        Intent.ACTION_WEB_SEARCH, null},
                {"tel:+15551234", ScanFormat.QR_CODE, ParsedResultType.TEL, "tel", "Phone number",
                        "Call|Add contact|Copy|", Intent.ACTION_DIAL, "tel:+15551234"},
                {"MECARD:N:Doe,John;TEL:5551234;EMAIL:j@d.test;;", ScanFormat.QR_CODE, ParsedResultType.ADDRESSBOOK,
                        "addressbook", "Contact", "Add contact|Call|Send email|Copy|",
                        ContactsContract.Intents.Insert.ACTION, null},
                {"9780201379624", ScanFormat.EAN_13, ParsedResultType.ISBN, "isbn", "Book",
                        "Web search|Product search|Book search|Share|Copy|Amazon|eBay|", Intent.ACTION_WEB_SEARCH, null},
                {"mailto:a@b.test?subject=Hi", ScanFormat.QR_CODE, ParsedResultType.EMAIL_ADDRESS, "email", "Email",
                        "Send email|Add contact|Copy|", Intent.ACTION_SENDTO, "mailto:a@b.test"},
                {"smsto:+15551234:hello", ScanFormat.QR_CODE, ParsedResultType.SMS, "sms", "SMS", "Send SMS|Copy|",
                        Intent.ACTION_SENDTO, "smsto:+15551234"},
                {"geo:48.85,2.35", ScanFormat.QR_CODE, ParsedResultType.GEO, "geo", "Location", "Show map|Copy|",
                        Intent.ACTION_VIEW, "geo:48.85,2.35"},
                {"BEGIN:VEVENT\r\nSUMMARY:Meet\r\nDTSTART:20300101T100000Z\r\nEND:VEVENT", ScanFormat.QR_CODE,
                        ParsedResultType.CALENDAR, "calendar", "Event", "Add event|Copy|", Intent.ACTION_INSERT, null},
        };
        for (Object[] c : cases) {
            // The byte argument is null in every case, so only the text and format reach the
            // factory.
            ResultItem item = ResultItemFactory.create(app, new ScanResult((String) c[0], null, (ScanFormat) c[1]));
            // The scanned text is the failure message, so a failing assert names its row.
            assertEquals(c[0].toString(), c[2], item.getType());
            // Icons are matched by resource entry name, so the drawable must be named result_type_
            // plus the row's key, for example result_type_isbn.
            assertEquals("result_type_" + c[3], app.getResources().getResourceEntryName(item.getIcon()));
            assertEquals(c[4], app.getString(item.getTypeLabel()));
            StringBuilder labels = new StringBuilder();
            for (ResultAction action : item.getActions()) {
                labels.append(app.getString(action.labelRes)).append('|');
            }
            assertEquals(c[5], labels.toString());
            // Only the Wi-Fi row expects blocksAutoCopy to be true.
            assertEquals(c[2] == ParsedResultType.WIFI, item.blocksAutoCopy());
            // Wi-Fi asks for location first; without a callback nothing starts.
            item.performAction(item.getActions()[0].actionId);
            // Returns the next intent started on the application and removes it, so each pass sees
            // only what its own action started; it is null when nothing started.
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (c[6] == null) {
                assertNull(intent);
                // Wi-Fi display contents put network name, security type and password on separate
                // lines: S:Net, T:WPA and P:password1 become Net, WPA and password1.
                assertEquals("Net\nWPA\npassword1", item.getDisplayContents().toString());
            } else {
                assertEquals(c[6], intent.getAction());
                assertEquals(c[7], intent.getDataString());
            }
        }
    }
}

/*
 * Drives the create flow of a running activity under Robolectric. Screens are opened through the
 * activity (showCreateOptions, showResultMessage, incoming intents), and form fields are filled in
 * the QR screen's current child fragment. generate taps the toolbar action and returns the
 * QrCreateFragment that is shown. Each made code is checked twice: by decoding its bitmap with
 * zxing, and by reading its history row through BulkResultStore and the history content URI.
 * TestApp.idle runs pending work after each step, so fragment transactions have finished before
 * assertions read views.
 */
package app.qrgen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.lizma.scan.R;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.TestApp;
import com.prilano.barcodeapp.ui.camera.BarcodeCameraFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import history.BulkResultStore;
import qr.create.CreateOptionFragment;
import qr.create.QrCreateConfig;
import render.BarcodeRenderer;
import scan.ScanFormat;
import scan.ScanResult;

@RunWith(RobolectricTestRunner.class)
public class QrCreateTest {

    BarcodeCaptureActivity activity;

    @Before
    public void setUp() {
        // Every test starts from a fresh activity.
        activity = TestApp.start();
    }

    QrResultFragment screen() {
        // The helpers below rely on this lookup, so they only work while the QR screen is added.
        return (QrResultFragment) activity.getSupportFragmentManager().findFragmentByTag(QrResultFragment.FRAGMENT_TAG);
    }

    String title() {
        return ((TextView) screen().requireView().findViewById(R.id.title_text)).getText().toString();
    }

    void type(int id, String text) {
        ((EditText) screen().currentFragment.requireView().findViewById(id)).setText(text);
    }

    String field(int id) {
        return ((EditText) screen().currentFragment.requireView().findViewById(id)).getText().toString();
    }

    /** Taps generate in the toolbar; the created code's fragment, or null when none shows. */
    QrCreateFragment generate() {
        // Asserting the action first means a missing action fails the test clearly, instead of the
        // tap quietly doing nothing.
        assertNotNull(activity.getToolbar().getMenu().findItem(R.id.action_generate));
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_generate, 0);
        TestApp.idle();
        QrCreateFragment created = screen().childFragment;
        // A refused generate leaves childFragment null or detached, and the test gets null.
        return created != null && created.isAdded() ? created : null;
    }

    static Result decode(QrCreateFragment created) throws Exception {
        ImageView view = created.requireView().findViewById(R.id.qr_image_view);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // getPixels fills ARGB values row by row, which RGBLuminanceSource turns into luminance.
        // TRY_HARDER helps with dense codes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    static String text(QrCreateFragment created, int id) {
        return ((TextView) created.requireView().findViewById(id)).getText().toString();
    }

    /** Column col of history row id, in BulkResultStore.PROJECTION's order. */
    String column(int id, int col) {
        // The tests read column 0 as the content, 2 as the format name, 5 as the favorite flag, 6
        // as a flag that is "1" for made codes, and 8 as the custom name.
        Cursor cursor = BulkResultStore.query(activity, id);
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(col);
        } finally {
            cursor.close();
        }
    }

    int rows() {
        // Counts every history row, with no selection.
        Cursor cursor = activity.getContentResolver().query(store.HistoryContract.CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void pickingTextFromTheListMakesItsCodeAndKeepsItAsCreated() throws Exception {
        activity.showCreateOptions(false);
        TestApp.idle();
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(CreateOptionFragment.CREATE_TAG)
                .requireView().findViewById(R.id.create_list);
        // The list holds one row for each fixed template plus one for each custom format; position
        // 1 is the Text form.
        assertEquals(QrCreateConfig.ICONS.length + QrCreateConfig.CUSTOM_TITLES.length, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestApp.idle();
        assertEquals("Text", title());

        // Empty text is refused with the generic error toast, and nothing is shown.
        assertNull(generate());
        assertEquals(activity.getString(R.string.error_generate), ShadowToast.getTextOfLatestToast());

        // Non-ASCII text must survive encoding and decoding unchanged.
        type(R.id.encode_text, "Grüße, 日本");
        QrCreateFragment created = generate();
        assertEquals("Grüße, 日本", decode(created).getText());
        assertEquals("Text", text(created, R.id.qr_name_view));
        assertEquals("Grüße, 日本", text(created, R.id.qr_label_view));
        // The generate action leaves the toolbar once the code shows.
        assertNull(activity.getToolbar().getMenu().findItem(R.id.action_generate));
        assertEquals("Grüße, 日本", column(created.recordId, 0));
        assertEquals("1", column(created.recordId, 6));

        // Back returns to the form; made again, the code keeps its history row.
        activity.onBackPressed();
        TestApp.idle();
        assertFalse(created.isAdded());
        assertEquals("Grüße, 日本", field(R.id.encode_text));
        type(R.id.encode_text, "again");
        // The same record id comes back and its content is rewritten in place, so the row count
        // stays at 1.
        assertEquals(created.recordId, generate().recordId);
        assertEquals("again", column(created.recordId, 0));
        assertEquals(1, rows());
    }

    @Test
    public void everyTemplateWritesItsKindOfContent() throws Exception {
        // Template index, the kind zxing reads back, then field id and value pairs; the first
        // value shows in the code's readable form.
        Object[][] forms = {
                {2, ParsedResultType.URI, R.id.encode_text, "example.com/a"},
                {3, ParsedResultType.ADDRESSBOOK, R.id.contact_name, "Ann Lee", R.id.contact_phone, "+4912345"},
                {4, ParsedResultType.EMAIL_ADDRESS, R.id.email_to, "ann@example.com", R.id.email_subject, "Hi there"},
                {5, ParsedResultType.SMS, R.id.sms_number, "+4912345", R.id.sms_message, "Hello"},
                {6, ParsedResultType.TEL, R.id.encode_text, "+4912345"},
                {7, ParsedResultType.WIFI, R.id.wifi_ssid, "Home;Net", R.id.wifi_password, "secret"},
                {8, ParsedResultType.GEO, R.id.geo_latitude, "52.5", R.id.geo_longitude, "13.4"},
                {9, ParsedResultType.CALENDAR, R.id.event_title, "Meeting", R.id.event_start, "2024-05-01 10:00"},
        };
        for (Object[] form : forms) {
            // Each form opens by template index; -1 as the record means no stored row.
            activity.showResultMessage((Integer) form[0], -1, false);
            TestApp.idle();
            for (int f = 2; f < form.length; f += 2) {
                type((Integer) form[f], (String) form[f + 1]);
            }
            // ResultParser classifies the decoded text, and the form's first value must appear in
            // its display text. For example, the SSID with a semicolon must come back whole.
            ParsedResult parsed = ResultParser.parseResult(decode(generate()));
            assertEquals(form[1], parsed.getType());
            assertTrue(parsed.getDisplayResult(), parsed.getDisplayResult().contains((String) form[3]));
        }

        // The contact form's save adds the contact to the device's contacts.
        activity.showResultMessage(3, -1, false);
        TestApp.idle();
        type(R.id.contact_name, "Ann Lee");
        // Save, unlike generate, hands the fields to the contacts insert screen.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_save, 0);
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    @Test
    public void aCustomFormatWritesThatFormatAndRefusesWhatItCantHold() throws Exception {
        // Custom formats follow the fixed templates, so index ICONS.length is the first custom
        // entry, titled EAN_13.
        int ean13 = QrCreateConfig.ICONS.length;
        activity.showResultMessage(ean13, -1, false);
        TestApp.idle();
        assertEquals("EAN_13", title());
        // Letters can't go into EAN-13, so the custom error toast shows.
        type(R.id.encode_text, "abc");
        assertNull(generate());
        assertEquals(activity.getString(R.string.error_generate_custom), ShadowToast.getTextOfLatestToast());

        // The first twelve digits weigh 1 and 3 in turn to a sum of 83, so the check digit is 7,
        // which matches the last digit.
        type(R.id.encode_text, "5901234123457");
        QrCreateFragment created = generate();
        Result result = decode(created);
        assertEquals(BarcodeFormat.EAN_13, result.getBarcodeFormat());
        assertEquals("5901234123457", result.getText());
        // Column 2 stores the format's name.
        assertEquals("EAN_13", column(created.recordId, 2));

        // A format name that no writer knows ends in the toast, not in a crash.
        Bundle unknown = new Bundle();
        unknown.putString(BarcodeRenderer.DATA, "5901234123457");
        // Calls showResult directly with a format name that has no writer, skipping the form.
        unknown.putString(BarcodeRenderer.FORMAT, "EAN_14");
        screen().showResult(unknown);
        TestApp.idle();
        assertEquals(activity.getString(R.string.custom_template_unsupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMadeDataMatrixCodeIsReadBackByTheAppsImageScan() throws Exception {
        // The index is ICONS.length plus the position of DATA_MATRIX among the custom titles.
        activity.showResultMessage(QrCreateConfig.ICONS.length
                + Arrays.asList(QrCreateConfig.CUSTOM_TITLES).indexOf("DATA_MATRIX"), -1, false);
        TestApp.idle();
        type(R.id.encode_text, "dm text");
        ImageView image = generate().requireView().findViewById(R.id.qr_image_view);
        File file = new File(activity.getCacheDir(), "made.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) image.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 16 is handled as a picked image. awaitResult waits until the scan yields
        // the written text.
        activity.onActivityResult(16, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestApp.awaitResult(activity, "dm text");
    }

    @Test
    public void theEmailFormRefusesTextThatIsNoAddress() {
        activity.showResultMessage(4, -1, false);
        TestApp.idle();
        // Text without an at sign is not accepted as an address.
        type(R.id.email_to, "not-an-address");
        assertNull(generate());
        assertEquals(activity.getString(R.string.error_generate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptySharedTextShowsTheToastAndGoesBack() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The shared clip holds empty text.
        intent.setClipData(ClipData.newPlainText("", ""));
        // Shared to the running scanner, Back returns to it.
        activity.handleIncomingIntent(intent, null);
        TestApp.idle();
        assertEquals(activity.getString(R.string.template_unsupported), ShadowToast.getTextOfLatestToast());
        // The camera screen stays in front and the activity keeps running.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BarcodeCameraFragment.TAG));
        assertFalse(activity.isFinishing());
        // Started by the share, Back leaves the app as from any shared text.
        ShadowToast.reset();
        // A fresh activity is started by the share itself.
        activity = TestApp.start(intent);
        assertEquals(activity.getString(R.string.template_unsupported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    QrCreateFragment createText(String content) {
        // Template 1 is the Text form.
        activity.showResultMessage(1, -1, false);
        TestApp.idle();
        type(R.id.encode_text, content);
        return generate();
    }

    @Test
    public void theCreatedCodeIsRenamedStarredSharedAndSaved() throws Exception {
        QrCreateFragment created = createText("hello");

        created.requireView().findViewById(R.id.btn_rename).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.custom_name_edittext)).setText("My note ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("My note ", text(created, R.id.qr_name_view));
        assertEquals("My note", column(created.recordId, 8));

        created.requireView().findViewById(R.id.btn_favorite).performClick();
        // Column 5 becomes "1" once the code is starred.
        assertEquals("1", column(created.recordId, 5));

        created.requireView().findViewById(R.id.share_qr_btn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing writes a JPEG into the cache's images folder and passes it through the file
        // provider.
        assertEquals("content://com.lizma.scan.fileprovider/images/shared_QR.jpg", stream.toString());
        assertTrue(new File(activity.getCacheDir(), "images/shared_QR.jpg").length() > 0);

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The test relies on the save's insert getting a URI ending in /1, where the registered
        // stream collects the image bytes.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), image);
        created.requireView().findViewById(R.id.save_qr_btn).performClick();
        assertTrue(image.size() > 0);
        // The toast names the folder the image went to.
        assertEquals(Environment.DIRECTORY_PICTURES + "/Barcode Scanner", ShadowToast.getTextOfLatestToast());
    }

    /** Stands in for a gallery that refuses writes while refuse is set. */
    public static class RefusingGallery extends ContentProvider {
        /**
         * Starts out refusing, so the first save fails.
         */
        boolean refuse = true;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) {
                // A SecurityException from insert is what makes the save ask for the storage
                // permission.
                throw new SecurityException("no storage");
            }
            return null;
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void savingAsksForStorageWhenTheGalleryRefuses() {
        QrCreateFragment created = createText("hello");
        RefusingGallery gallery = new RefusingGallery();
        // Registered under the media authority, so the save's insert reaches this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);

        created.requireView().findViewById(R.id.save_qr_btn).performClick();
        // 14 is the request code the permission result is sent back with.
        assertEquals(14, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        gallery.refuse = false;
        ShadowToast.reset();
        // A grant with the same code retries the save, which now goes through.
        activity.onRequestPermissionsResult(14, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Environment.DIRECTORY_PICTURES + "/Barcode Scanner", ShadowToast.getTextOfLatestToast());

        // Asked once already: a second refusal sends the user to the app's settings.
        gallery.refuse = true;
        created.requireView().findViewById(R.id.save_qr_btn).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Row position of the popup window shown last. */
    static View popupItem(int position) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = (RecyclerView) popup.getContentView();
        // The popup's list is measured and laid out by hand so its view holders exist to be
        // clicked.
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        // The click goes to the row's icon view.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_icon);
    }

    /** Opens the options popup with the toolbar's options button and picks a row. */
    void option(int position) {
        View options = activity.findViewById(R.id.toolbar_options);
        assertEquals(View.VISIBLE, options.getVisibility());
        options.performClick();
        popupItem(position).performClick();
    }

    @Test
    public void theOptionsExportDeleteAndClose() throws Exception {
        QrCreateFragment created = createText("hello");

        // Export: the primary format shares the entry as text, the alternative saves it in
        // Downloads; the custom export writes CSV.
        option(1);
        // Option 1 opens a second popup, and this picks its first row.
        popupItem(0).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent is wrapped in a chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("hello"));

        option(2);
        popupItem(1).performClick();
        // The CSV file is named after the entry's title.
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Text.csv");
        assertTrue(new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).contains("hello"));

        int id = created.recordId;
        // Option 0 deletes the row and returns to the form, which keeps its text.
        option(0);
        TestApp.idle();
        assertFalse(BulkResultStore.recordExists(activity, id));
        assertFalse(created.isAdded());
        assertEquals("hello", field(R.id.encode_text));

        created = generate();
        // Option 3 closes the code but keeps its row.
        option(3);
        TestApp.idle();
        assertFalse(created.isAdded());
        assertTrue(BulkResultStore.recordExists(activity, created.recordId));
    }

    @Test
    public void myQrKeepsOneRowAndShowsTheStoredContactAtOnce() throws Exception {
        // My QR opens the contact form straight away.
        activity.showCreateOptions(true);
        TestApp.idle();
        type(R.id.contact_name, "Ann Lee");
        type(R.id.contact_phone, "+4912345");
        QrCreateFragment created = generate();
        assertTrue(decode(created).getText().contains("FN:Ann Lee"));
        // My QR keeps its row id in the my_contact preferences under db_id.
        int id = activity.getSharedPreferences("my_contact", Context.MODE_PRIVATE).getInt("db_id", -1);
        assertEquals(created.recordId, id);

        activity.showCreateOptions(false);
        TestApp.idle();
        // Reopened, My QR shows the stored code without generating, using the same single row.
        activity.showCreateOptions(true);
        TestApp.idle();
        QrCreateFragment shown = screen().childFragment;
        assertNotNull(shown);
        assertTrue(shown.isAdded());
        assertTrue(decode(shown).getText().contains("Ann Lee"));
        assertTrue(decode(shown).getText().contains("+4912345"));
        assertEquals(id, shown.recordId);
        assertEquals(1, rows());
    }

    @Test
    public void theClipboardTextPrefillsTheFormOfItsKind() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.com/x"));
        // Opening template 0 with text on the clipboard fills its field from it.
        activity.showResultMessage(0, -1, false);
        TestApp.idle();
        assertEquals(activity.getString(R.string.create_url), title());
        assertEquals("https://example.com/x", field(R.id.encode_text));
        assertEquals("https://example.com/x", decode(generate()).getText());
    }

    @Test
    public void sharedTextShowsItsCodeAtOnce() throws Exception {
        // The old activity ends; the share intent starts a new one.
        activity.finish();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.setClipData(ClipData.newPlainText("", "shared words"));
        activity = TestApp.start(intent);
        // The code shows without a generate tap, and its row is already stored.
        QrCreateFragment shown = screen().childFragment;
        assertEquals("shared words", decode(shown).getText());
        assertEquals("shared words", column(shown.recordId, 0));
    }

    @Test
    public void aStoredRecordOpensItsFormAndIsReplacedWhenMadeAgain() throws Exception {
        BulkResultStore store = new BulkResultStore(activity, false);
        // Two rows are stored directly, with timestamps 5 and 6.
        int wifi = store.insertRecord(activity, new ScanResult("WIFI:T:WPA;S:Home;P:secret;;", null, ScanFormat.QR_CODE, 5L), "Home", false);
        int ean = store.insertRecord(activity, new ScanResult("5901234123457", null, ScanFormat.EAN_13, 6L), "5901234123457", false);

        // A template index of -1 with a record id opens the form that fits the stored content,
        // with its fields filled.
        activity.showResultMessage(-1, wifi, false);
        TestApp.idle();
        assertEquals("Home", field(R.id.wifi_ssid));
        type(R.id.wifi_ssid, "Office");
        QrCreateFragment created = generate();
        // Made again, the code keeps the record's id and replaces its content.
        assertEquals(wifi, created.recordId);
        assertEquals("WIFI:T:WPA;S:Office;P:secret;;", column(wifi, 0));

        activity.showResultMessage(-1, ean, false);
        TestApp.idle();
        // The EAN_13 record opens the custom EAN_13 form.
        assertEquals("EAN_13", title());
        assertEquals(BarcodeFormat.EAN_13, decode(generate()).getBarcodeFormat());
        // Only the two rows stored above exist.
        assertEquals(2, rows());

        // Without a record the form is the text template's.
        activity.showResultMessage(-1, -1, false);
        TestApp.idle();
        assertEquals("Text", title());
        type(R.id.encode_text, "no record");
        assertEquals("no record", decode(generate()).getText());
    }
}

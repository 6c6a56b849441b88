/*
 * Works out the text to encode, the format and a readable label in the constructor, then draws the
 * image on demand. The text comes from DATA or, for a contact without DATA, from a vCard or MECARD
 * built from the bundle. The format name is resolved, and zxing's ResultParser supplies the label.
 * Both render methods share encode(), which picks a character set, adds a border for Data Matrix
 * and copies the bit matrix into a bitmap. The two card syntaxes reserve different characters, so
 * each has its own escaping.
 */
package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import encode.EncodeException;
import handler.ResultItemFactory;
import scan.ScanResult;

/**
 * Turns the data bundle of an input form into a code image with zxing's writers.
 * <p>
 * The bundle holds {@link #TYPE} (e.g. "TEXT_TYPE", "CONTACT_TYPE"), {@link #DATA} (the text to
 * encode) and optionally {@link #FORMAT} (a BarcodeFormat name, QR_CODE when absent). A
 * "CONTACT_TYPE" bundle without DATA holds the contact under ResultItemFactory's keys instead
 * (KEY_NAME a String; KEY_PHONES, KEY_EMAILS, KEY_ADDRESSES, KEY_URLS, KEY_NOTE, KEY_ORGANIZATION
 * String arrays), written as a vCard or a MECARD.
 */
public class BarcodeRenderer {

    /**
     * The input forms must write their bundles under exactly these keys.
     */
    public static final String TYPE = "ENCODE_TYPE";
    public static final String DATA = "ENCODE_DATA";
    public static final String FORMAT = "ENCODE_FORMAT";

    /**
     * The requested edge length in pixels, used for every instance render.
     */
    private final int size;
    private final String contents;
    private final String label;
    public final BarcodeFormat format;

    public BarcodeRenderer(Context context, Bundle data, int size, boolean useVCard) throws EncodeException {
        this.size = size;
        String text = data.getString(DATA);
        // An empty DATA counts as missing here, so a contact form can leave DATA empty and put the
        // fields under the contact keys.
        if ((text == null || text.isEmpty()) && "CONTACT_TYPE".equals(data.getString(TYPE))) {
            text = useVCard ? vCard(data) : meCard(data);
        }
        // Empty contents are left to render(), which draws no image for them.
        contents = text != null ? text : "";
        String formatName = data.getString(FORMAT);
        try {
            // A missing name means QR_CODE; a name that isn't a constant, e.g. "QR", becomes an
            // EncodeException instead of escaping as IllegalArgumentException.
            format = formatName == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(formatName);
        } catch (IllegalArgumentException e) {
            throw new EncodeException("Unknown format " + formatName, e);
        }
        // ResultParser recognises the content kind, so a MECARD string labels as its fields rather
        // than as raw syntax.
        ParsedResult parsed = ResultParser.parseResult(new Result(contents, null, null, format));
        label = parsed.getDisplayResult();
    }

    /** The text the code holds. */
    public String getText() {
        return contents;
    }

    /** The readable form of the contents, shown under the code and kept in history. */
    public String getLabel() {
        return label;
    }

    /** The code image, or null when there are no contents or the format can't hold them. */
    public Bitmap render() throws EncodeException {
        // Whitespace-only text also gives null, though getText still returns it unchanged.
        if (contents.trim().isEmpty()) {
            return null;
        }
        try {
            return encode(contents, format, size);
        } catch (IllegalArgumentException e) {
            // Writers throw IllegalArgumentException for contents a format can't hold, e.g.
            // letters for EAN_13; that becomes null, not an error.
            return null;
        } catch (WriterException e) {
            // Any other writer failure reaches the caller wrapped in EncodeException.
            throw new EncodeException("Writer failed", e);
        }
    }

    /** Draws a stored result again in the given format. */
    public static Bitmap render(ScanResult result, BarcodeFormat format, int size) throws WriterException {
        // Unlike render(), there is no empty check and no catch: an empty text goes straight to
        // the writer, and WriterException is not wrapped.
        return encode(result.getText(), format, size);
    }

    private static Bitmap encode(String contents, BarcodeFormat format, int size) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A single character above 0x7F sets the UTF-8 hint; pure ASCII sends no charset hint, so
        // the writer uses its default.
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0x7F) {
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                break;
            }
        }
        // zxing draws Data Matrix with no quiet zone, which readers need: it gets a white border.
        int border = format == BarcodeFormat.DATA_MATRIX ? size / 10 : 0;
        // For size 400, a Data Matrix gets a border of 40 and the writer is asked for 320 by 320;
        // other formats get the full 400.
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, size - 2 * border, size - 2 * border, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Row-major buffer with one ARGB int per pixel, width times height in all.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width + 2 * border, height + 2 * border, Bitmap.Config.ARGB_8888);
        // Erasing to white paints the border; setPixels then places the matrix at (border, border)
        // with a stride of width.
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixels(pixels, 0, width, border, border, width, height);
        return bitmap;
    }

    private static String vCard(Bundle data) {
        // vCard 3.0, one property per line, each line ending in \n.
        StringBuilder card = new StringBuilder("BEGIN:VCARD\nVERSION:3.0\n");
        String name = data.getString(ResultItemFactory.KEY_NAME);
        if (name != null && !name.isEmpty()) {
            // The whole name goes into both N and FN, not split into its parts.
            card.append("N:").append(escapeVCard(name)).append('\n');
            card.append("FN:").append(escapeVCard(name)).append('\n');
        }
        // Each non-blank value becomes its own line, e.g. two phones give two TEL: lines.
        appendAll(card, "ORG:", data.getStringArray(ResultItemFactory.KEY_ORGANIZATION), true);
        appendAll(card, "ADR:", data.getStringArray(ResultItemFactory.KEY_ADDRESSES), true);
        appendAll(card, "TEL:", data.getStringArray(ResultItemFactory.KEY_PHONES), true);
        appendAll(card, "EMAIL:", data.getStringArray(ResultItemFactory.KEY_EMAILS), true);
        appendAll(card, "URL:", data.getStringArray(ResultItemFactory.KEY_URLS), true);
        appendAll(card, "NOTE:", data.getStringArray(ResultItemFactory.KEY_NOTE), true);
        return card.append("END:VCARD\n").toString();
    }

    private static String meCard(Bundle data) {
        // Each MECARD field ends in ';' and the record ends with one more: name Ann and phone 123
        // give MECARD:N:Ann;TEL:123;;
        StringBuilder card = new StringBuilder("MECARD:");
        String name = data.getString(ResultItemFactory.KEY_NAME);
        if (name != null && !name.isEmpty()) {
            card.append("N:").append(escapeMeCard(name)).append(';');
        }
        appendAll(card, "ORG:", data.getStringArray(ResultItemFactory.KEY_ORGANIZATION), false);
        appendAll(card, "ADR:", data.getStringArray(ResultItemFactory.KEY_ADDRESSES), false);
        appendAll(card, "TEL:", data.getStringArray(ResultItemFactory.KEY_PHONES), false);
        appendAll(card, "EMAIL:", data.getStringArray(ResultItemFactory.KEY_EMAILS), false);
        appendAll(card, "URL:", data.getStringArray(ResultItemFactory.KEY_URLS), false);
        appendAll(card, "NOTE:", data.getStringArray(ResultItemFactory.KEY_NOTE), false);
        return card.append(';').toString();
    }

    private static void appendAll(StringBuilder card, String prefix, String[] values, boolean vCard) {
        if (values == null) {
            return;
        }
        for (String value : values) {
            // Null and blank values are skipped, and the escape functions trim the rest.
            if (value != null && !value.trim().isEmpty()) {
                card.append(prefix).append(vCard ? escapeVCard(value) : escapeMeCard(value)).append(vCard ? '\n' : ';');
            }
        }
    }

    private static String escapeVCard(String value) {
        // Backslash, comma and semicolon get a leading backslash, e.g. a,b becomes a\,b; CRLF is
        // replaced before LF so it yields one \n, not two.
        return value.trim().replaceAll("([\\\\,;])", "\\\\$1").replace("\r\n", "\\n").replace("\n", "\\n");
    }

    private static String escapeMeCard(String value) {
        // MECARD also escapes colons, and each newline becomes a space.
        return value.trim().replaceAll("([\\\\:;,])", "\\\\$1").replace('\n', ' ');
    }
}

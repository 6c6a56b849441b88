/*
 * Base form for every template. The arguments double as a data bundle: onViewCreated hands them to
 * prefill once, and buildEncodeData produces the same shape with TYPE and DATA keys. The shared
 * helpers read and write EditText fields by id, parse stored text the way zxing parses a scan, and
 * reject blank required values with EncodeException. Subclasses that adjust the input field do so
 * before calling super.onViewCreated, so prefill fills a view that is already configured.
 */
package encoder;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

import encode.EncodeException;
import render.BarcodeRenderer;

/**
 * The input form of one template. Its arguments, when given, are a data bundle as
 * render.BarcodeRenderer reads it, and prefill the fields; buildEncodeData turns the fields back
 * into such a bundle.
 */
public abstract class EncoderFragment extends Fragment {

    public EncoderFragment(int layoutId) {
        super(layoutId);
    }

    /** The data bundle of the fields; throws when they are empty or unusable. */
    public abstract Bundle buildEncodeData() throws EncodeException;

    /** Fills the fields from a data bundle. */
    abstract void prefill(Bundle data);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prefill runs only on a fresh view; after a restore the fields keep the user's edited
        // text rather than reverting to the arguments.
        if (savedInstanceState == null && getArguments() != null) {
            prefill(getArguments());
        }
    }

    /** The trimmed text of the field, "" when there is none. */
    String field(int id) {
        View view = getView();
        EditText editText = view == null ? null : (EditText) view.findViewById(id);
        // With no view or no such field the result is "", so required rejects it as empty.
        return editText == null ? "" : editText.getText().toString().trim();
    }

    void setField(int id, String text) {
        View view = getView();
        EditText editText = view == null ? null : (EditText) view.findViewById(id);
        // A null text leaves the field unchanged instead of clearing it, so absent parsed parts
        // keep the layout's content.
        if (editText != null && text != null) {
            editText.setText(text);
        }
    }

    /** The stored text of a data bundle parsed as zxing does for a scan; null without text. */
    static ParsedResult parse(Bundle data) {
        String text = data.getString(BarcodeRenderer.DATA);
        if (text == null) {
            return null;
        }
        // The text is wrapped in a Result with no raw bytes or points; QR_CODE is a placeholder
        // format the parser needs.
        return ResultParser.parseResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    static Bundle data(String type, String text) {
        Bundle bundle = new Bundle();
        bundle.putString(BarcodeRenderer.TYPE, type);
        bundle.putString(BarcodeRenderer.DATA, text);
        return bundle;
    }

    /**
     * Callers pass already trimmed text, so a whitespace-only field counts as empty as well.
     */
    static String required(String value) throws EncodeException {
        if (value == null || value.isEmpty()) {
            throw new EncodeException("Empty field");
        }
        return value;
    }

    /**
     * Null for a null or empty array, which setField then ignores.
     */
    static String first(String[] values) {
        return values != null && values.length > 0 ? values[0] : null;
    }
}

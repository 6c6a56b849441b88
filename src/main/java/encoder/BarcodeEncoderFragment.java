/*
 * Plain-text form whose barcode format comes from the fragment arguments, with QR_CODE as the
 * default. Before the data bundle is built, the content is test-encoded in that format, so text
 * the format cannot hold is rejected early. The bundle records the format name beside the text, so
 * the renderer and a later prefill both see it.
 */
package encoder;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.lizma.scan.R;

import encode.EncodeException;
import handler.ResultItemFactory;
import render.BarcodeRenderer;

/**
 * Input form of a custom template: text written in the barcode format named by the arguments
 * (BarcodeRenderer.FORMAT, or ResultItemFactory.KEY_PRESET_TEXT with the template's title).
 */
public class BarcodeEncoderFragment extends EncoderFragment {

    /**
     * Stays QR_CODE unless onCreate finds a format name in the arguments.
     */
    BarcodeFormat format = BarcodeFormat.QR_CODE;

    public BarcodeEncoderFragment() {
        super(R.layout.encoder_single);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // FORMAT wins; the preset text is only the fallback default. The name must match a
            // BarcodeFormat constant exactly.
            String name = args.getString(BarcodeRenderer.FORMAT, args.getString(ResultItemFactory.KEY_PRESET_TEXT));
            if (name != null) {
                format = BarcodeFormat.valueOf(name);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        EditText text = view.findViewById(R.id.encode_text);
        text.setHint(R.string.encode_hint_content);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        String content = required(field(R.id.encode_text));
        try {
            // Encodes at a 1x1 request only to find out whether the content fits the format, for
            // example letters in a digits-only format; the matrix is discarded.
            new MultiFormatWriter().encode(content, format, 1, 1);
        } catch (IllegalArgumentException | WriterException e) {
            throw new EncodeException("Not writable as " + format, e);
        }
        Bundle data = data("TEXT_TYPE", content);
        // Stored as the enum name so that the valueOf call in onCreate can read it back.
        data.putString(BarcodeRenderer.FORMAT, format.name());
        return data;
    }

    @Override
    void prefill(Bundle data) {
        setField(R.id.encode_text, data.getString(BarcodeRenderer.DATA));
    }
}

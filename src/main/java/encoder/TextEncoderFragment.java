/*
 * Plain-text form on the shared single-line layout, switched to multi-line input. The trimmed text
 * is stored as is, and prefill puts the stored text back unparsed.
 */
package encoder;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lizma.scan.R;

import encode.EncodeException;
import render.BarcodeRenderer;

/**
 * Input form for plain text.
 */
public class TextEncoderFragment extends EncoderFragment {

    public TextEncoderFragment() {
        super(R.layout.encoder_single);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        EditText text = view.findViewById(R.id.encode_text);
        text.setHint(R.string.encode_hint_text);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The hint and input type are set before super so that prefill writes into an already
        // configured field.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        // Leading and trailing whitespace is dropped by field, and blank text is rejected.
        return data("TEXT_TYPE", required(field(R.id.encode_text)));
    }

    @Override
    void prefill(Bundle data) {
        setField(R.id.encode_text, data.getString(BarcodeRenderer.DATA));
    }
}

/*
 * Web address form that adds the http string resource to input without a scheme, then accepts the
 * result only if zxing parses it as a URI. Prefill shows the parsed URI when there is one,
 * otherwise the raw stored text.
 */
package encoder;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.lizma.scan.R;

import encode.EncodeException;
import render.BarcodeRenderer;

/**
 * Input form for a web address; one without a scheme gets "http://".
 */
public class UrlEncoderFragment extends EncoderFragment {

    public UrlEncoderFragment() {
        super(R.layout.encoder_single);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        EditText text = view.findViewById(R.id.encode_text);
        text.setHint(R.string.encode_hint_url);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        String url = required(field(R.id.encode_text));
        if (!url.contains("://")) {
            url = getString(R.string.http) + url;
        }
        Bundle data = data("URL_TYPE", url);
        // The check runs on the prefixed text, so the stored data is exactly what was validated.
        if (!(parse(data) instanceof URIParsedResult)) {
            throw new EncodeException("Not a web address");
        }
        return data;
    }

    @Override
    void prefill(Bundle data) {
        ParsedResult parsed = parse(data);
        // Falls back to the raw text so that a stored value zxing does not read as a URI still
        // appears for editing.
        setField(R.id.encode_text, parsed instanceof URIParsedResult
                ? ((URIParsedResult) parsed).getURI() : data.getString(BarcodeRenderer.DATA));
    }
}

/*
 * Phone form on the shared single-line layout: a required number limited to common dialing
 * characters, written as a tel: link. The character rule is shared with the SMS form.
 */
package encoder;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.lizma.scan.R;

import encode.EncodeException;

/**
 * Input form for a phone number.
 */
public class PhoneEncoderFragment extends EncoderFragment {

    /**
     * Matched against the whole string: digits, plus, star, hash, parentheses, hyphen, dot, slash
     * and space, at least one character; "+12 (34) 56-78" passes, while "12a" fails.
     */
    static final String PHONE_CHARS = "[+0-9*#()\\-. /]+";

    public PhoneEncoderFragment() {
        super(R.layout.encoder_single);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        EditText text = view.findViewById(R.id.encode_text);
        text.setHint(R.string.encode_hint_phone);
        // The phone keypad input type only shapes the keyboard; buildEncodeData still checks the
        // characters.
        text.setInputType(InputType.TYPE_CLASS_PHONE);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        String number = required(field(R.id.encode_text));
        if (!number.matches(PHONE_CHARS)) {
            throw new EncodeException("Not a phone number");
        }
        // "+12 34" becomes tel:+12 34, with spaces kept.
        return data("PHONE_TYPE", "tel:" + number);
    }

    @Override
    void prefill(Bundle data) {
        ParsedResult parsed = parse(data);
        if (parsed instanceof TelParsedResult) {
            setField(R.id.encode_text, ((TelParsedResult) parsed).getNumber());
        }
    }
}

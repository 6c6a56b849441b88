/*
 * SMS form that requires a number made of the phone characters and allows an optional message,
 * written as SMSTO text. Prefill reads zxing's SMS result.
 */
package encoder;

import android.os.Bundle;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.lizma.scan.R;

import encode.EncodeException;

/**
 * Input form for a text message: number and message, written as SMSTO:number:message.
 */
public class SmsEncoderFragment extends EncoderFragment {

    public SmsEncoderFragment() {
        super(R.layout.encoder_sms);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        String number = required(field(R.id.sms_number));
        if (!number.matches(PhoneEncoderFragment.PHONE_CHARS)) {
            throw new EncodeException("Not a phone number");
        }
        String message = field(R.id.sms_message);
        // Number 123 with message hi gives SMSTO:123:hi; with no message the trailing colon is
        // left out, giving SMSTO:123.
        return data("SMS_TYPE", "SMSTO:" + number + (message.isEmpty() ? "" : ":" + message));
    }

    @Override
    void prefill(Bundle data) {
        ParsedResult parsed = parse(data);
        if (parsed instanceof SMSParsedResult) {
            SMSParsedResult sms = (SMSParsedResult) parsed;
            // Only the first recipient is shown, because the form has a single number field.
            setField(R.id.sms_number, first(sms.getNumbers()));
            setField(R.id.sms_message, sms.getBody());
        }
    }
}

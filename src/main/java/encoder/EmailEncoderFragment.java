/*
 * Email form that writes a mailto: link from a required address and an optional subject and body.
 * The address is checked on its own through the same parser used for scans, and the link with
 * query parameters is built from the fields.
 */
package encoder;

import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.lizma.scan.R;

import encode.EncodeException;

/**
 * Input form for an email: address, subject and body, written as a mailto: link.
 */
public class EmailEncoderFragment extends EncoderFragment {

    public EmailEncoderFragment() {
        super(R.layout.encoder_email);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        String to = required(field(R.id.email_to));
        String subject = field(R.id.email_subject);
        String body = field(R.id.email_body);
        StringBuilder uri = new StringBuilder("mailto:").append(to);
        char separator = '?';
        if (!subject.isEmpty()) {
            uri.append(separator).append("subject=").append(Uri.encode(subject));
            // The first parameter present takes ? and any later one takes &, so a body without a
            // subject still starts with ?.
            separator = '&';
        }
        if (!body.isEmpty()) {
            uri.append(separator).append("body=").append(Uri.encode(body));
        }
        // Any mailto: text parses as an email, so the address is parsed alone.
        if (!(parse(data("EMAIL_TYPE", to)) instanceof EmailAddressParsedResult)) {
            throw new EncodeException("Not an email address");
        }
        // The full link is stored, not the address that was checked above.
        return data("EMAIL_TYPE", uri.toString());
    }

    @Override
    void prefill(Bundle data) {
        ParsedResult parsed = parse(data);
        if (parsed instanceof EmailAddressParsedResult) {
            EmailAddressParsedResult email = (EmailAddressParsedResult) parsed;
            setField(R.id.email_to, first(email.getTos()));
            setField(R.id.email_subject, email.getSubject());
            setField(R.id.email_body, email.getBody());
        }
    }
}

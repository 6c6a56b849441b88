/*
 * Wraps a parsed email address or message for the result screen. Its three action ids match their
 * positions in getActions. Writing a mail builds a sendto intent; adding a contact goes through
 * the base class's contact form with only the email addresses; copying puts the display text on
 * the clipboard.
 */
package handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.EmailAddressParsedResult;
import com.lizma.scan.R;

import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * An email address or message: write the mail, add contact, copy.
 */
public class EmailResultItem extends ResultItem {
    private static final int EMAIL = 0;
    private static final int ADD_CONTACT = 1;
    private static final int COPY = 2;

    private final EmailAddressParsedResult email;

    public EmailResultItem(Context context, ScanResult result, EmailAddressParsedResult email) {
        super(context, result, email, ParsedResultType.EMAIL_ADDRESS);
        this.email = email;
    }

    @Override
    public int getTypeLabel() {
        return R.string.result_type_email;
    }

    @Override
    public int getIcon() {
        return R.drawable.result_type_email;
    }

    @Override
    public ResultAction[] getActions() {
        return new ResultAction[]{
                new ResultAction(R.drawable.result_action_email, R.string.result_action_email, EMAIL, ResultAction.TYPE_PLAIN),
                new ResultAction(R.drawable.result_action_add_contact, R.string.result_action_add_contact, ADD_CONTACT, ResultAction.TYPE_PLAIN),
                new ResultAction(R.drawable.result_action_copy, R.string.result_action_copy, COPY, ResultAction.TYPE_COPY)
        };
    }

    @Override
    public void performAction(int actionId) {
        if (actionId == EMAIL) {
            // The mailto URI carries only the first recipient, or none when there is no list. The
            // full to, cc and bcc lists, the subject and the body go as extras, each only when it
            // is not null.
            String to = first(email.getTos());
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
            if (email.getTos() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, email.getTos());
            }
            if (email.getCCs() != null) {
                intent.putExtra(Intent.EXTRA_CC, email.getCCs());
            }
            if (email.getBCCs() != null) {
                intent.putExtra(Intent.EXTRA_BCC, email.getBCCs());
            }
            if (email.getSubject() != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
            }
            if (email.getBody() != null) {
                intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
            }
            launch(intent, String.valueOf(getDisplayContents()));
        } else if (actionId == ADD_CONTACT) {
            // Only the recipient addresses fill the form; addContact keeps at most the first three
            // and drops null or empty ones.
            addContact(null, null, email.getTos(), null, null, null);
        } else if (actionId == COPY) {
            copy(getDisplayContents());
        }
    }
}

/*
 * Wraps a parsed text message for the result screen. Its two action ids match their positions in
 * getActions. Writing the message builds a sendto intent through the shared launch; copying puts
 * the display text on the clipboard.
 */
package handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.SMSParsedResult;
import com.lizma.scan.R;

import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * A text message: write it to the first number, copy.
 */
public class SmsResultItem extends ResultItem {
    private static final int SMS = 0;
    private static final int COPY = 1;

    private final SMSParsedResult sms;

    public SmsResultItem(Context context, ScanResult result, SMSParsedResult sms) {
        super(context, result, sms, ParsedResultType.SMS);
        this.sms = sms;
    }

    @Override
    public int getTypeLabel() {
        return R.string.result_type_sms;
    }

    @Override
    public int getIcon() {
        return R.drawable.result_type_sms;
    }

    @Override
    public ResultAction[] getActions() {
        return new ResultAction[]{
                new ResultAction(R.drawable.result_action_sms, R.string.result_action_sms, SMS, ResultAction.TYPE_PLAIN),
                new ResultAction(R.drawable.result_action_copy, R.string.result_action_copy, COPY, ResultAction.TYPE_COPY)
        };
    }

    @Override
    public void performAction(int actionId) {
        if (actionId == SMS) {
            // Only the first number goes into the URI. With no numbers the URI is a bare "smsto:",
            // and the body goes in the sms_body extra only when present.
            String number = first(sms.getNumbers());
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
            if (sms.getBody() != null) {
                intent.putExtra("sms_body", sms.getBody());
            }
            // The display text is only what the failure log records if no messaging app takes the
            // intent.
            launch(intent, String.valueOf(getDisplayContents()));
        } else if (actionId == COPY) {
            copy(getDisplayContents());
        }
    }
}

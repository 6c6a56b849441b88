/*
 * Wraps a parsed phone number for the result screen. Its three action ids match their positions in
 * getActions. Dialing, adding a contact and copying all use the parsed number, not the display
 * text.
 */
package handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.TelParsedResult;
import com.lizma.scan.R;

import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * A phone number: dial, add contact, copy.
 */
public class TelResultItem extends ResultItem {
    private static final int CALL = 0;
    private static final int ADD_CONTACT = 1;
    private static final int COPY = 2;

    private final TelParsedResult tel;

    public TelResultItem(Context context, ScanResult result, TelParsedResult tel) {
        super(context, result, tel, ParsedResultType.TEL);
        this.tel = tel;
    }

    @Override
    public int getTypeLabel() {
        return R.string.result_type_tel;
    }

    @Override
    public int getIcon() {
        return R.drawable.result_type_tel;
    }

    @Override
    public ResultAction[] getActions() {
        return new ResultAction[]{
                new ResultAction(R.drawable.result_action_call, R.string.result_action_call, CALL, ResultAction.TYPE_PLAIN),
                new ResultAction(R.drawable.result_action_add_contact, R.string.result_action_add_contact, ADD_CONTACT, ResultAction.TYPE_PLAIN),
                new ResultAction(R.drawable.result_action_copy, R.string.result_action_copy, COPY, ResultAction.TYPE_COPY)
        };
    }

    @Override
    public void performAction(int actionId) {
        if (actionId == CALL) {
            // The dial intent opens the dialer with the number filled in and places no call. The
            // tel URI is the intent data, and the bare number is the text the failure log records.
            launch(new Intent(Intent.ACTION_DIAL, Uri.parse(tel.getTelURI())), tel.getNumber());
        } else if (actionId == ADD_CONTACT) {
            // The title becomes the contact's name and the number its only phone; addContact
            // leaves out a null or empty title.
            addContact(tel.getTitle(), new String[]{tel.getNumber()}, null, null, null, null);
        } else if (actionId == COPY) {
            // Unlike the other items, copy puts the bare number on the clipboard rather than the
            // display text.
            copy(tel.getNumber());
        }
    }
}

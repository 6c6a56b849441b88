/*
 * Wraps a zxing AddressBookParsedResult for the result screen. The getters pass its fields
 * through, getActions builds buttons from the fields that are present, and performAction maps an
 * action id back to an intent or a base-class call. The ids are fixed constants rather than list
 * positions, so buttons can be left out without changing what the others do. The single-value
 * actions use only the first phone, email, address and link.
 */
package parsed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.lizma.scan.R;

import java.util.ArrayList;
import java.util.List;

import handler.ResultAction;
import handler.ResultItem;
import scan.ScanResult;

/**
 * A contact card: add it to the contacts, and call, mail, map or open its first number, address,
 * place and link where it has one; copy.
 */
public class ContactResultItem extends ResultItem {
    /**
     * Action ids stored in each ResultAction and matched in performAction; they stay the same
     * whichever buttons are shown.
     */
    private static final int ADD_CONTACT = 0;
    private static final int CALL = 1;
    private static final int EMAIL = 2;
    private static final int MAP = 3;
    private static final int OPEN = 4;
    private static final int COPY = 5;

    private final AddressBookParsedResult contact;

    public ContactResultItem(Context context, ScanResult result, AddressBookParsedResult contact) {
        super(context, result, contact, ParsedResultType.ADDRESSBOOK);
        this.contact = contact;
    }

    public String[] getNames() {
        return contact.getNames();
    }

    public String[] getPhoneNumbers() {
        return contact.getPhoneNumbers();
    }

    public String getNote() {
        return contact.getNote();
    }

    public String[] getEmails() {
        return contact.getEmails();
    }

    public String[] getAddresses() {
        return contact.getAddresses();
    }

    public String[] getUrls() {
        return contact.getURLs();
    }

    public String getOrganization() {
        return contact.getOrg();
    }

    @Override
    public int getTypeLabel() {
        return R.string.result_type_addressbook;
    }

    @Override
    public int getIcon() {
        return R.drawable.result_type_addressbook;
    }

    @Override
    public ResultAction[] getActions() {
        // Add contact and copy are always offered; each other action appears only where first(...)
        // is non-null, e.g. a card with a phone and no email gives add, call, copy.
        List<ResultAction> actions = new ArrayList<>();
        actions.add(new ResultAction(R.drawable.result_action_add_contact, R.string.result_action_add_contact, ADD_CONTACT, ResultAction.TYPE_PLAIN));
        if (first(getPhoneNumbers()) != null) {
            actions.add(new ResultAction(R.drawable.result_action_call, R.string.result_action_call, CALL, ResultAction.TYPE_PLAIN));
        }
        if (first(getEmails()) != null) {
            actions.add(new ResultAction(R.drawable.result_action_email, R.string.result_action_email, EMAIL, ResultAction.TYPE_PLAIN));
        }
        if (first(getAddresses()) != null) {
            actions.add(new ResultAction(R.drawable.result_action_map, R.string.result_action_map, MAP, ResultAction.TYPE_PLAIN));
        }
        if (first(getUrls()) != null) {
            actions.add(new ResultAction(R.drawable.result_action_open, R.string.result_action_open, OPEN, ResultAction.TYPE_PLAIN));
        }
        actions.add(new ResultAction(R.drawable.result_action_copy, R.string.result_action_copy, COPY, ResultAction.TYPE_COPY));
        // toArray sizes the result from the list, so its length is 2 to 6.
        return actions.toArray(new ResultAction[0]);
    }

    @Override
    public void performAction(int actionId) {
        switch (actionId) {
            case ADD_CONTACT:
                // Only the first name and the first address are passed, but all phone numbers and
                // all emails.
                addContact(first(getNames()), getPhoneNumbers(), getEmails(), first(getAddresses()), getOrganization(), getNote());
                break;
            case CALL:
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launch(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + first(getPhoneNumbers()))), first(getPhoneNumbers()));
                break;
            case EMAIL:
                launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + first(getEmails()))), first(getEmails()));
                break;
            case MAP:
                // geo:0,0?q= asks a map app to search for the address text; Uri.encode escapes
                // spaces and commas so the whole address stays one query value.
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(first(getAddresses())))), first(getAddresses()));
                break;
            case OPEN:
                openUrl(first(getUrls()));
                break;
            case COPY:
                // Copies the display text of the whole card, not a single field.
                copy(getDisplayContents());
                break;
            // Unknown ids do nothing.
            default:
                break;
        }
    }
}

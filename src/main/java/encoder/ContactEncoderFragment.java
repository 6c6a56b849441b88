/*
 * Contact form, used for both the contact template and My QR. Generating stores the name as a
 * string and every other field as a one-element array under the ResultItemFactory keys; at least
 * one field must be filled in. Prefill reads either a parsed address-book text or those same keys.
 * Save hands the current fields to the system contacts insert screen.
 */
package encoder;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.lizma.scan.R;

import encode.EncodeException;
import handler.ResultItemFactory;

/**
 * Input form for a contact (also My QR); save adds the contact to the device's contacts.
 */
public class ContactEncoderFragment extends SaveableEncoderFragment {

    public ContactEncoderFragment() {
        super(R.layout.encoder_contact);
    }

    @Override
    public Bundle buildEncodeData() throws EncodeException {
        // The bundle carries only the type and keyed fields, with no DATA text, so the renderer
        // builds the contact from the keys.
        Bundle data = new Bundle();
        data.putString(render.BarcodeRenderer.TYPE, "CONTACT_TYPE");
        // Stays true only while every field so far was blank; each filled field clears it.
        boolean empty = true;
        String name = field(R.id.contact_name);
        if (!name.isEmpty()) {
            data.putString(ResultItemFactory.KEY_NAME, name);
            empty = false;
        }
        // putArray returns true when it stored a value, so the negation keeps empty true only if
        // this field was blank as well.
        empty &= !putArray(data, ResultItemFactory.KEY_PHONES, field(R.id.contact_phone));
        empty &= !putArray(data, ResultItemFactory.KEY_EMAILS, field(R.id.contact_email));
        empty &= !putArray(data, ResultItemFactory.KEY_ORGANIZATION, field(R.id.contact_organization));
        empty &= !putArray(data, ResultItemFactory.KEY_ADDRESSES, field(R.id.contact_address));
        empty &= !putArray(data, ResultItemFactory.KEY_URLS, field(R.id.contact_url));
        empty &= !putArray(data, ResultItemFactory.KEY_NOTE, field(R.id.contact_note));
        if (empty) {
            throw new EncodeException("Empty contact");
        }
        return data;
    }

    /**
     * Wraps the single value in an array to match the array-valued keys that prefill reads back
     * through first.
     */
    private static boolean putArray(Bundle data, String key, String value) {
        if (value.isEmpty()) {
            return false;
        }
        data.putStringArray(key, new String[]{value});
        return true;
    }

    @Override
    void prefill(Bundle data) {
        // Stored DATA text takes precedence; if it does not parse as an address book, the keyed
        // bundle that buildEncodeData writes is read instead.
        ParsedResult parsed = parse(data);
        if (parsed instanceof AddressBookParsedResult) {
            AddressBookParsedResult contact = (AddressBookParsedResult) parsed;
            // Only the first of each multi-valued list is shown, because each field holds one
            // value.
            setField(R.id.contact_name, first(contact.getNames()));
            setField(R.id.contact_phone, first(contact.getPhoneNumbers()));
            setField(R.id.contact_email, first(contact.getEmails()));
            setField(R.id.contact_organization, contact.getOrg());
            setField(R.id.contact_address, first(contact.getAddresses()));
            setField(R.id.contact_url, first(contact.getURLs()));
            setField(R.id.contact_note, contact.getNote());
        } else {
            setField(R.id.contact_name, data.getString(ResultItemFactory.KEY_NAME));
            setField(R.id.contact_phone, first(data.getStringArray(ResultItemFactory.KEY_PHONES)));
            setField(R.id.contact_email, first(data.getStringArray(ResultItemFactory.KEY_EMAILS)));
            setField(R.id.contact_organization, first(data.getStringArray(ResultItemFactory.KEY_ORGANIZATION)));
            setField(R.id.contact_address, first(data.getStringArray(ResultItemFactory.KEY_ADDRESSES)));
            setField(R.id.contact_url, first(data.getStringArray(ResultItemFactory.KEY_URLS)));
            setField(R.id.contact_note, first(data.getStringArray(ResultItemFactory.KEY_NOTE)));
        }
    }

    @Override
    public void save() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // Blank fields are passed as empty strings; the URL field has no extra here and is not
        // carried over.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, field(R.id.contact_name));
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, field(R.id.contact_phone));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, field(R.id.contact_email));
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, field(R.id.contact_organization));
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, field(R.id.contact_address));
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, field(R.id.contact_note));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(), R.string.intent_failed, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Base of every result kind. Subclasses supply the label, icon, action list and performAction;
 * this class holds the shared helpers those actions call. The screen sets the public search and
 * browser fields and the Amazon and eBay params before actions run. Every outgoing path ends in
 * launch or in the UrlHandler, so a failed startActivity always ends in openFallback instead of
 * throwing.
 */
package handler;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResult;
import com.lizma.scan.R;

import app.clipboard.ClipboardHelper;
import common.PreferencesProvider;
import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * A scan as the result screen shows it: its type, label, icon, display text and the actions it
 * offers. Each action does its work through an intent; a launch that fails goes to
 * {@link #openFallback}.
 */
public abstract class ResultItem {

    /** Opens a link some other way than the system browser, e.g. in the in-app browser. */
    public interface UrlHandler {
        void openUrl(String url);
    }

    private static final String TAG = "ResultItem";
    private static final String PRODUCT_SEARCH_URL = "https://www.google.com/search?tbm=shop&q=";

    /**
     * Used to start activities and to reach resources, preferences and the clipboard.
     */
    protected final Context context;
    protected final ScanResult result;
    protected final ParsedResult parsedResult;
    private final ParsedResultType type;

    /**
     * The search URL the encoded query is appended to. Null or empty keeps the default engine, the
     * system's web search.
     */
    public String searchEngineUrl;
    /** The search URL is the user's own string; "{code}" in it takes the query. */
    public boolean customSearchEngine;
    /**
     * The internal browser is used only when urlHandler is also set; otherwise links go through a
     * view intent.
     */
    public boolean useInternalBrowser;
    public UrlHandler urlHandler;

    /**
     * Set through setAmazonParams and setEbayParams, and read only by the Amazon and eBay
     * searches.
     */
    private String amazonDomain;
    private String amazonTag;
    private String ebayDomain;
    private String ebayTag;

    protected ResultItem(Context context, ScanResult result, ParsedResult parsedResult, ParsedResultType type) {
        this.context = context;
        this.result = result;
        this.parsedResult = parsedResult;
        this.type = type;
    }

    public ParsedResultType getType() {
        return type;
    }

    /** The string resource naming the type. */
    public abstract int getTypeLabel();

    /** The drawable resource of the type. */
    public abstract int getIcon();

    /** A new array of the actions, in the order the screen shows them. */
    public abstract ResultAction[] getActions();

    /** Runs the action with this id. */
    public abstract void performAction(int actionId);

    public CharSequence getDisplayContents() {
        return parsedResult.getDisplayResult();
    }

    /** The link whose page may fill the supplement line, or null. */
    public String getLinkTarget() {
        return null;
    }

    public boolean blocksAutoCopy() {
        return false;
    }

    /** The action's label resource name, as events record it. */
    public String getActionName(int actionId) {
        // getActions builds a new array on each call and is scanned in order. An entry whose label
        // is -1 is passed over, and with no match the id comes back as text, so id 3 gives "3".
        for (ResultAction action : getActions()) {
            if (action.actionId == actionId && action.labelRes != -1) {
                return context.getResources().getResourceEntryName(action.labelRes);
            }
        }
        return String.valueOf(actionId);
    }

    /** Amazon's host without its country ending, e.g. "www.amazon", and the partner tag. */
    public void setAmazonParams(String domain, String tag) {
        amazonDomain = domain;
        amazonTag = tag;
    }

    /** eBay's host without its country ending, e.g. "www.ebay", and the campaign id. */
    public void setEbayParams(String domain, String tag) {
        ebayDomain = domain;
        ebayTag = tag;
    }

    public void openUrl(String url) {
        if (useInternalBrowser && urlHandler != null) {
            urlHandler.openUrl(url);
            return;
        }
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), url);
    }

    /** Searches the text with the chosen engine, or the system's web search by default. */
    public void searchText(String text) {
        // Three cases. With no engine, the system web search gets the raw text. With a custom
        // engine that contains {code}, the encoded text replaces it. Any other engine, including a
        // custom one without {code}, gets the encoded text appended, so "a b" becomes "a%20b" on
        // the end.
        if (searchEngineUrl == null || searchEngineUrl.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, text);
            launch(intent, text);
        } else if (customSearchEngine && searchEngineUrl.contains("{code}")) {
            openUrl(searchEngineUrl.replace("{code}", Uri.encode(text)));
        } else {
            openUrl(searchEngineUrl + Uri.encode(text));
        }
    }

    /** Tells the user that no app could take the intent for this text. */
    public static void openFallback(Context context, Intent intent, String text) {
        // The log entry is always written; the toast is shown only when a context exists.
        Log.w(TAG, "No activity for " + intent + ": " + text);
        if (context != null) {
            Toast.makeText(context, R.string.intent_failed, Toast.LENGTH_LONG).show();
        }
    }

    protected void launch(Intent intent, String text) {
        // Android needs a new task to start an activity from a context that is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            openFallback(context, intent, text);
        }
    }

    protected void copy(CharSequence text) {
        ClipboardHelper.setClipboardText(text, context);
    }

    protected void share(CharSequence text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        // The chooser has no title; the plain text is what the failure log records.
        launch(Intent.createChooser(intent, null), text.toString());
    }

    protected void productSearch(String code) {
        openUrl(PRODUCT_SEARCH_URL + Uri.encode(code));
    }

    /** Searches the code on Amazon in the country chosen in the settings. */
    protected void amazonSearch(String code) {
        // The stored country ending, "com" by default, follows the domain after a dot. The code
        // and the tag are both encoded into the query.
        String locale = PreferencesProvider.getPreferences(context).getString("g_search_locale_amazon", "com");
        openUrl("https://" + amazonDomain + "." + locale + "/s?k=" + Uri.encode(code) + "&tag=" + Uri.encode(amazonTag));
    }

    /** Searches the code on eBay in the country chosen in the settings. */
    protected void ebaySearch(String code) {
        String locale = PreferencesProvider.getPreferences(context).getString("g_search_locale_ebay", "com");
        openUrl("https://" + ebayDomain + "." + locale + "/sch/i.html?_nkw=" + Uri.encode(code) + "&campid=" + Uri.encode(ebayTag));
    }

    /** Opens the contacts app's new contact form with the fields given; nulls are left out. */
    protected void addContact(String name, String[] phones, String[] emails, String address, String company, String note) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        putExtra(intent, ContactsContract.Intents.Insert.NAME, name);
        String[] phoneKeys = {ContactsContract.Intents.Insert.PHONE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE, ContactsContract.Intents.Insert.TERTIARY_PHONE};
        // Only the first three phones and emails are used, one per contact-form key; a null array
        // skips its loop.
        for (int i = 0; phones != null && i < Math.min(phones.length, phoneKeys.length); i++) {
            putExtra(intent, phoneKeys[i], phones[i]);
        }
        String[] emailKeys = {ContactsContract.Intents.Insert.EMAIL,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL, ContactsContract.Intents.Insert.TERTIARY_EMAIL};
        for (int i = 0; emails != null && i < Math.min(emails.length, emailKeys.length); i++) {
            putExtra(intent, emailKeys[i], emails[i]);
        }
        putExtra(intent, ContactsContract.Intents.Insert.POSTAL, address);
        putExtra(intent, ContactsContract.Intents.Insert.COMPANY, company);
        putExtra(intent, ContactsContract.Intents.Insert.NOTES, note);
        launch(intent, String.valueOf(getDisplayContents()));
    }

    private static void putExtra(Intent intent, String key, String value) {
        // Empty strings are dropped like nulls, so the form gets no blank fields.
        if (value != null && !value.isEmpty()) {
            intent.putExtra(key, value);
        }
    }

    /**
     * Returns null for a null or empty array, which callers turn into an empty address.
     */
    protected static String first(String[] values) {
        return values != null && values.length > 0 ? values[0] : null;
    }
}

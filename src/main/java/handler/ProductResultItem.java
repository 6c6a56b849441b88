/*
 * Wraps a 1D code result and keeps one search string, chosen by the kind of parsed result. Action
 * ids are fixed constants, separate from the positions in the list: the ISBN list puts book search
 * third and shifts the rest down. Because performAction dispatches on the id, reordering the
 * returned array never changes what a button does. Most actions use the kept code, while copy uses
 * the display text.
 */
package handler;

import android.content.Context;
import android.net.Uri;

import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;
import com.lizma.scan.R;

import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * A product code (PRODUCT), a book number (ISBN) or any other 1D code (BARCODE1D): web search,
 * product search, (book search,) share, copy, Amazon, eBay. Amazon sits at index 4, or 5 for an
 * ISBN, where the result screen may move it to the front.
 */
public class ProductResultItem extends ResultItem {
    private static final int SEARCH = 0;
    private static final int PRODUCT_SEARCH = 1;
    private static final int SHARE = 2;
    private static final int COPY = 3;
    private static final int AMAZON = 4;
    private static final int EBAY = 5;
    private static final int BOOK_SEARCH = 6;

    /**
     * The encoded code is appended directly after this prefix.
     */
    private static final String BOOK_SEARCH_URL = "https://books.google.com/books?vid=isbn";

    private final String code;

    public ProductResultItem(Context context, ScanResult result, ParsedResult parsedResult, ParsedResultType type) {
        super(context, result, parsedResult, type);
        // The code is the product id for a product result, the ISBN for a book result, and the raw
        // scanned text for anything else, such as a BARCODE1D item.
        if (parsedResult instanceof ProductParsedResult) {
            code = ((ProductParsedResult) parsedResult).getProductID();
        } else if (parsedResult instanceof ISBNParsedResult) {
            code = ((ISBNParsedResult) parsedResult).getISBN();
        } else {
            code = result.getText();
        }
    }

    @Override
    public int getTypeLabel() {
        // Any type other than ISBN or PRODUCT gets the 1D label, and getIcon below follows the
        // same rule.
        if (getType() == ParsedResultType.ISBN) {
            return R.string.result_type_isbn;
        }
        return getType() == ParsedResultType.PRODUCT ? R.string.result_type_product : R.string.result_type_barcode1d;
    }

    @Override
    public int getIcon() {
        if (getType() == ParsedResultType.ISBN) {
            return R.drawable.result_type_isbn;
        }
        return getType() == ParsedResultType.PRODUCT ? R.drawable.result_type_product : R.drawable.result_type_barcode1d;
    }

    @Override
    public ResultAction[] getActions() {
        // The actions are built fresh on each call, so the result screen may reorder or filter the
        // array; the non-plain types mark the buttons it shows only under conditions.
        ResultAction search = new ResultAction(R.drawable.result_action_search, R.string.result_action_search, SEARCH, ResultAction.TYPE_PLAIN);
        ResultAction productSearch = new ResultAction(R.drawable.result_action_product_search, R.string.result_action_product_search, PRODUCT_SEARCH, ResultAction.TYPE_PRODUCT_SEARCH);
        ResultAction share = new ResultAction(R.drawable.result_action_share, R.string.result_action_share, SHARE, ResultAction.TYPE_PLAIN);
        ResultAction copy = new ResultAction(R.drawable.result_action_copy, R.string.result_action_copy, COPY, ResultAction.TYPE_COPY);
        ResultAction amazon = new ResultAction(R.drawable.result_action_amazon, R.string.result_action_amazon, AMAZON, ResultAction.TYPE_AMAZON);
        ResultAction ebay = new ResultAction(R.drawable.result_action_ebay, R.string.result_action_ebay, EBAY, ResultAction.TYPE_EBAY);
        if (getType() == ParsedResultType.ISBN) {
            ResultAction book = new ResultAction(R.drawable.result_action_book_search, R.string.result_action_book_search, BOOK_SEARCH, ResultAction.TYPE_PLAIN);
            return new ResultAction[]{search, productSearch, book, share, copy, amazon, ebay};
        }
        return new ResultAction[]{search, productSearch, share, copy, amazon, ebay};
    }

    @Override
    public void performAction(int actionId) {
        // An unknown id does nothing.
        switch (actionId) {
            case SEARCH:
                searchText(code);
                break;
            case PRODUCT_SEARCH:
                productSearch(code);
                break;
            case SHARE:
                share(code);
                break;
            case COPY:
                copy(getDisplayContents());
                break;
            case AMAZON:
                amazonSearch(code);
                break;
            case EBAY:
                ebaySearch(code);
                break;
            case BOOK_SEARCH:
                // The code is encoded, so characters such as spaces become escapes before they
                // reach the query.
                openUrl(BOOK_SEARCH_URL + Uri.encode(code));
                break;
            default:
                break;
        }
    }
}

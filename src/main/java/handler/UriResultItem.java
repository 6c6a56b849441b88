/*
 * Wraps a scanned link as a result item whose display text and link target are both the parsed URI
 * string. getActions offers OPEN and COPY, and performAction maps those ids back to the base
 * class's openUrl and copy, each given the same URI; other ids are ignored.
 */
package handler;

import android.content.Context;

import com.google.zxing.client.result.URIParsedResult;
import com.lizma.scan.R;

import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * A link: open, copy. Its display text is the link itself.
 */
public class UriResultItem extends ResultItem {
    private static final int OPEN = 0;
    private static final int COPY = 1;

    /**
     * Kept so that every method reads the link from the parsed result and not from the base
     * class's display text.
     */
    private final URIParsedResult uri;

    public UriResultItem(Context context, ScanResult result, URIParsedResult uri) {
        super(context, result, uri, ParsedResultType.URI);
        this.uri = uri;
    }

    @Override
    public int getTypeLabel() {
        return R.string.result_type_uri;
    }

    @Override
    public int getIcon() {
        return R.drawable.result_type_uri;
    }

    @Override
    public CharSequence getDisplayContents() {
        return uri.getURI();
    }

    @Override
    public String getLinkTarget() {
        return uri.getURI();
    }

    @Override
    public ResultAction[] getActions() {
        return new ResultAction[]{
                new ResultAction(R.drawable.result_action_open, R.string.result_action_open, OPEN, ResultAction.TYPE_PLAIN),
                new ResultAction(R.drawable.result_action_copy, R.string.result_action_copy, COPY, ResultAction.TYPE_COPY)
        };
    }

    @Override
    public void performAction(int actionId) {
        if (actionId == OPEN) {
            openUrl(uri.getURI());
        } else if (actionId == COPY) {
            copy(uri.getURI());
        }
    }
}

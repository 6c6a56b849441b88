/*
 * Wraps a parsed location for the result screen. The map action opens the geo URI with a view
 * intent through the shared launch. The copy action puts the display text on the clipboard.
 */
package handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.GeoParsedResult;
import com.lizma.scan.R;

import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * A place: show it on a map, copy.
 */
public class GeoResultItem extends ResultItem {
    private static final int MAP = 0;
    private static final int COPY = 1;

    private final GeoParsedResult geo;

    public GeoResultItem(Context context, ScanResult result, GeoParsedResult geo) {
        super(context, result, geo, ParsedResultType.GEO);
        this.geo = geo;
    }

    @Override
    public int getTypeLabel() {
        return R.string.result_type_geo;
    }

    @Override
    public int getIcon() {
        return R.drawable.result_type_geo;
    }

    @Override
    public ResultAction[] getActions() {
        return new ResultAction[]{
                new ResultAction(R.drawable.result_action_map, R.string.result_action_map, MAP, ResultAction.TYPE_PLAIN),
                new ResultAction(R.drawable.result_action_copy, R.string.result_action_copy, COPY, ResultAction.TYPE_COPY)
        };
    }

    @Override
    public void performAction(int actionId) {
        if (actionId == MAP) {
            // The geo URI serves as both the intent data and the text the failure log records.
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(geo.getGeoURI())), geo.getGeoURI());
        } else if (actionId == COPY) {
            copy(getDisplayContents());
        }
    }
}

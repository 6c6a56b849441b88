/*
 * A value holding one result-screen button. The item dispatches on actionId, and the screen
 * decides from type whether the button appears. All fields are final and set once in the
 * constructor.
 */
package handler;

import android.widget.ImageView;

/**
 * One button of the result screen: its icon, label, the id its item acts on, and its kind.
 * Kinds 0 (Amazon) and 1 (eBay) need their remote config, 2 (product search) the remote
 * integration flag, 3 is the user's custom action and 4 (copy) shows only while auto copy is off.
 */
public class ResultAction {
    public static final short TYPE_AMAZON = 0;
    public static final short TYPE_EBAY = 1;
    public static final short TYPE_PRODUCT_SEARCH = 2;
    public static final short TYPE_CUSTOM = 3;
    public static final short TYPE_COPY = 4;
    public static final short TYPE_PLAIN = 5;

    public final int icon;
    public final int labelRes;
    public final int actionId;
    public final short type;

    public ResultAction(int icon, int labelRes, int actionId, short type) {
        this.icon = icon;
        this.labelRes = labelRes;
        this.actionId = actionId;
        this.type = type;
    }

    /**
     * Shows this action's icon resource in the given view.
     */
    public void applyIcon(ImageView imageView) {
        imageView.setImageResource(icon);
    }
}

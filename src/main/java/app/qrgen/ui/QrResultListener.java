package app.qrgen.ui;

import androidx.appcompat.widget.Toolbar;

/**
 * What QrResultFragment asks of the activity that hosts it.
 */
public interface QrResultListener {

    /** The toolbar whose menu holds the generate and save actions. */
    Toolbar getToolbar();

    /** Shows or hides the bottom bar, e.g. while the soft keyboard is open. */
    void setBottomBarVisible(boolean visible);

    /** True while a created code is shown in place of the input form. */
    void setResultMode(boolean resultMode);
}

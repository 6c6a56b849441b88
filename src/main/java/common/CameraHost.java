package common;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * What the screens ask of the activity that hosts them.
 */
public interface CameraHost {

    /** A screen came to the front under tag. */
    void onFragmentChanged(Fragment fragment, boolean consumed, String tag);

    /** A screen made its view. */
    void onViewCreated(View view, ViewGroup group, String tag);

    /** A screen's view went away. */
    void onViewRemoved(ViewGroup group, String tag);

    /** Space that the toolbar takes above the content. */
    int getTopInset();

    /** Space that the bottom bar takes below the content. */
    int getBottomInset();

    /** The navigation entry that is selected. */
    int getDrawerSelection();
}

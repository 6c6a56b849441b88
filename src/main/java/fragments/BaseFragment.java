/*
 * Abstract base that each camera screen extends, supplying its own log tag, camera switching and
 * torch toggling.
 */
package fragments;

import androidx.fragment.app.Fragment;

/**
 * A camera screen: it has a tag of its own and can switch the camera and the torch.
 */
public abstract class BaseFragment extends Fragment {

    public abstract String getLogTag();

    public abstract void switchCamera();

    /** Returns whether the torch is on afterwards. */
    public abstract boolean toggleTorch();
}

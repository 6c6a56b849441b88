/*
 * Callback that receives the current camera screen to act on it.
 */
package fragments;

/**
 * Work to do on the camera screen once it is known.
 */
public interface FragmentAction {
    void apply(BaseFragment fragment);
}

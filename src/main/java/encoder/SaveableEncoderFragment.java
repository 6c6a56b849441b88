/*
 * A form that also offers a save action; the caller can use it for forms of this type besides
 * generating a code.
 */
package encoder;

/**
 * An input form with a save action besides generate.
 */
public abstract class SaveableEncoderFragment extends EncoderFragment {

    public SaveableEncoderFragment(int layoutId) {
        super(layoutId);
    }

    /** Saves what the fields hold. */
    public abstract void save();
}

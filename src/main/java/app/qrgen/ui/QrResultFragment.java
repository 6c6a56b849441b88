/*
 * Drives the create-and-show flow for one code type. An encoder child built by ScanSettings fills
 * encoder_container; generating turns its bundle into a QrCreateFragment placed in
 * result_container while the input area is hidden. onCreate decodes the newInstance arguments into
 * a type index, a record id and an optional saved bundle, and onCreateView picks between a stored
 * result, the saved contact, a decoded text and the encoder. showResult, goBack and dismissResult
 * swap the containers and keep showingResult, savedBundle and the toolbar's generate and save
 * items in step, while a layout listener hides the bottom bar whenever the soft keyboard is open.
 */
package app.qrgen.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import parsed.ContactResultItem;
import handler.ResultItem;

import handler.ResultItemFactory;
import history.BulkResultStore;
import history.HistoryLoader;
import common.CameraHost;
import common.ViewUtils;
import encoder.EncoderFragment;
import encoder.SaveableEncoderFragment;
import encoder.ScanSettings;
import qr.create.QrCreateConfig;
import com.lizma.scan.R;
import com.google.zxing.BarcodeFormat;
import scan.ScanFormat;
import scan.ScanResult;

public class QrResultFragment extends Fragment {
    /**
     * Type index from the arguments; onCreate may replace it with the type decoded from a stored
     * record or text, and values past the built-in icons select a custom type.
     */
    int generateIndex;
    QrCreateFragment childFragment;
    int topMenuColor;
    Toolbar toolbar;
    /**
     * True only for index 10; the screen then shows the contact stored under the my_contact
     * preferences when one is found.
     */
    boolean isContactMode = false;
    /**
     * Id of the stored record to show; -1 means none, and delete resets it to -1. It is passed on
     * to each result screen.
     */
    int recordId = -1;
    ViewGroup contentContainer;
    ViewGroup resultContainer;
    TextView titleText;
    ImageView iconImage;
    QrResultListener listener;
    /**
     * Save is offered only for index 3 and for the contact screen.
     */
    boolean showSaveAction;
    /**
     * Data carried between steps: set from a decoded record or text, consumed by showEncoder, and
     * kept by showResult so that a recreated view can show the same result again.
     */
    Bundle savedBundle = null;
    /**
     * Encoder child created by showEncoder; generate reads its data, and save needs it to be a
     * SaveableEncoderFragment.
     */
    EncoderFragment currentFragment;
    ContactResultItem contactInfo;
    /**
     * Bottom inset from the host, reapplied as padding whenever the keyboard closes.
     */
    int contentPadding;
    boolean isSpecialMode = false;
    boolean favoritesOnly = false;
    String randomText = null;
    boolean isRandomMode = false;
    /**
     * True from showResult until goBack or dismissResult; onCreateView, onResume and the options
     * menu all read it.
     */
    boolean showingResult = false;

    public static final String FRAGMENT_TAG = QrResultFragment.class.getName();
    /**
     * Tags reported to the host in onResume: PREV_TAG while a result is shown outside contact
     * mode, MY_QR_TAG in contact mode.
     */
    public static final String PREV_TAG = QrResultFragment.class.getName()+"prev";
    public static final String MY_QR_TAG = QrResultFragment.class.getName()+"my_qr";

    /**
     * random_text is written only when non-null, so onCreate can tell a missing text from a given
     * one with containsKey.
     */
    public static QrResultFragment newInstance(int index, int themeColor, int recordId, boolean favOnly, String random) {
        QrResultFragment fragment = new QrResultFragment();
        Bundle args = new Bundle();
        args.putInt("generate_index", index);
        args.putInt("topmenucolor", themeColor);
        args.putInt("insert_data", recordId);
        args.putBoolean("fav_only", favOnly);
        if (random != null) {
            args.putString("random_text", random);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            generateIndex = getArguments().getInt("generate_index");
            // Index 0 is the random mode; giving randomText a non-null value makes the decode step
            // further down run even without a random_text argument.
            if (generateIndex == 0) {
                isRandomMode = true;
                if (randomText == null) randomText = "";
            }
            topMenuColor = getArguments().getInt("topmenucolor");
            recordId = getArguments().getInt("insert_data");
            favoritesOnly = getArguments().getBoolean("fav_only", false);
            isContactMode = (10 == generateIndex);
            showSaveAction = (3 == generateIndex || isContactMode);
            if (getArguments().containsKey("random_text")) {
                randomText = getArguments().getString("random_text");
            }
            // Index -1 loads the stored record of the record id; the record's own type index
            // replaces generateIndex, and without a record that is the text template. A bundle
            // this instance already holds is kept.
            if (this.generateIndex == -1) {
                ScanResult sr = BulkResultStore.findById(getActivity(), recordId);
                Object[] res = HistoryLoader.decode(sr);
                if (savedBundle == null) {
                    savedBundle = (Bundle) res[0];
                }
                generateIndex = (Integer) res[2];
            }

            // isSpecialMode is fixed from the index as it stands here, before any decoded text
            // below replaces it. With 11 icons, index 13 sets it and index 10 does not.
            if (generateIndex > QrCreateConfig.ICONS.length-1) {
                isSpecialMode = true;
            }
            // A text given as an argument, or the random mode's value, is decoded as a QR code
            // result; its bundle fills savedBundle unless one is already held, and its type index
            // replaces generateIndex.
            if (randomText != null) {
                ScanResult sr = new ScanResult(randomText, null, ScanFormat.QR_CODE);
                Object[] res = HistoryLoader.decode(sr);
                if (savedBundle == null) {
                    savedBundle = (Bundle) res[0];
                }
                generateIndex = (Integer) res[2];
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_result, container, false);
        // The cast requires the host activity to implement CameraHost; its bottom inset becomes
        // the view's bottom padding.
        contentPadding = getActivity() != null ? ((CameraHost)getActivity()).getBottomInset() : 0;
        rootView = view;
        ViewUtils.applyBottomInset(view, contentPadding);

        if (getActivity() != null && getActivity().getWindow() != null) {
            // The listener watches the window's content view rather than this fragment's view, so
            // the height comparison covers the whole window.
            contentView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        }
        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        // Options items are added only when the activity has a support action bar, which is also
        // tinted with the color from the arguments.
        if (getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
            setHasOptionsMenu(true);
            ColorDrawable colorDrawable
                    = new ColorDrawable(topMenuColor);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }

        contentContainer = (ViewGroup) view.findViewById(R.id.content_container);
        resultContainer = (ViewGroup) view.findViewById(R.id.result_container);
        titleText = (TextView) view.findViewById(R.id.title_text);
        iconImage = (ImageView) view.findViewById(R.id.icon_image);

        // Title and icon are set only for an index inside the tables: a custom index must lie
        // within CUSTOM_TITLES, a built-in one within both TITLES and ICONS, and otherwise the
        // layout's defaults stay. With 11 icons, index 13 shows CUSTOM_TITLES[2] with the custom
        // icon.
        if ((getNormalizedIndex() >= 0 && getNormalizedIndex() < QrCreateConfig.CUSTOM_TITLES.length && isSpecialMode) ||
             (getNormalizedIndex() < QrCreateConfig.TITLES.length &&
                getNormalizedIndex() < QrCreateConfig.ICONS.length)) {

            if (isSpecialMode) {
                titleText.setText(QrCreateConfig.CUSTOM_TITLES[getNormalizedIndex()].toString());
            } else {
                titleText.setText(QrCreateConfig.TITLES[getNormalizedIndex()]);
            }
            iconImage.setImageResource(isSpecialMode ? R.drawable.ic_custom : QrCreateConfig.ICONS[getNormalizedIndex()]);
        }

        if (isContactMode) {
            // The contact record id comes from the my_contact preferences, with -1 used when none
            // is stored; only a record that parses to a ContactResultItem sets contactInfo.
            SharedPreferences prefs = getActivity().getSharedPreferences("my_contact", Context.MODE_PRIVATE);
            int dbID = prefs.getInt("db_id", -1);
            ScanResult sr = BulkResultStore.findById(getActivity(), dbID);
            if (sr != null) {
                ResultItem si = ResultItemFactory.create(getActivity(), sr);
                if (si instanceof ContactResultItem) contactInfo = (ContactResultItem) si;
            }
        }

        // Order matters: a result shown before the view was recreated wins, then the saved
        // contact, then a decoded text shown directly as a result, and only otherwise the empty or
        // prefilled encoder.
        if (showingResult && savedBundle != null) {
            showResult(savedBundle);
        } else if (contactInfo != null) {
            showContact();
        } else if (randomText != null && !isRandomMode) {
            restoreResult();
        } else {
            showEncoder(view);
        }

        // The bottom bar starts visible; the layout listener hides it later if the keyboard opens.
        if (listener != null) listener.setBottomBarVisible(true);
        if (getActivity() != null && !isDetached()) {
            ((CameraHost)getActivity()).onViewCreated(view, null, FRAGMENT_TAG);
        }

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A context that does not implement QrResultListener leaves listener and toolbar null, and
        // each use of them checks for null.
        if (context instanceof QrResultListener) {
            listener = (QrResultListener) context;
            toolbar = listener.getToolbar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !isDetached()) {
            ((CameraHost)getActivity()).onFragmentChanged(this, true, childFragment != null && !childFragment.isDetached() && !isContactMode ? PREV_TAG : isContactMode ? MY_QR_TAG : FRAGMENT_TAG);
        }
        // On every resume while a result is shown, generate and save are removed again and the
        // host is told it is in result mode.
        if (showingResult) {
            hideMenuActions();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Nothing is added on the contact screen once a contact is loaded. Generate appears only
        // while the encoder is shown and no given text is being shown as a result; order value 1
        // places save before generate.
        if (!isContactMode || contactInfo == null) {
            if (randomText == null || isRandomMode) {
                if (!showingResult) {
                    MenuItem item = menu.add(0, R.id.action_generate, 2, "");
                    item.setIcon(R.drawable.ic_generate);
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    showWord(item, R.string.button_word_generate);
                }
            }
            if (showSaveAction) {
                MenuItem item = menu.add(0, R.id.action_save, 1, "");
                item.setIcon(R.drawable.ic_save);
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                showWord(item, R.string.save);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /** The item shows its word under its icon, as the toolbar's other buttons do. */
    void showWord(final MenuItem item, int word) {
        // Uses the toolbar's context when there is one, so the button is inflated with the
        // toolbar's theme.
        View button = LayoutInflater.from(toolbar != null ? toolbar.getContext() : getActivity())
                .inflate(R.layout.toolbar_word_button, null);
        ((ImageView) button.findViewById(R.id.word_button_icon)).setImageDrawable(item.getIcon());
        ((TextView) button.findViewById(R.id.word_button_label)).setText(word);
        // A custom action view takes the item's clicks, so the button calls onOptionsItemSelected
        // itself.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });
        item.setActionView(button);
    }

    public boolean dismissResult() {
        // Acts only when a result child is attached and this fragment still has a view; otherwise
        // it returns false so the caller can handle the event.
        if (childFragment != null && childFragment.isAdded() && isAdded() && getView() != null) {
            showingResult = false;
            try {
                // commit throws once the state has been saved; the retry with
                // commitAllowingStateLoss lets the removal go through anyway, and a second failure
                // is ignored.
                getChildFragmentManager().beginTransaction().remove(childFragment).commit();
            } catch (Throwable e) {
                try {
                    getChildFragmentManager().beginTransaction().remove(childFragment).commitAllowingStateLoss();
                } catch (Throwable e2) { }
            }
            contentContainer.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.GONE);
            updateMenu();
            // Unlike goBack, this always builds a fresh encoder, so the earlier input is not kept.
            showEncoder(this.getView());
            return true;
        }
        return false;
    }

    void showEncoder(View view) {
        // Every custom type uses encoder type 11; built-in types use their normalized index.
        currentFragment = ScanSettings.create(isSpecialMode ? 11 : getNormalizedIndex());

        // A held bundle prefills the encoder once and is then cleared, so a later call starts
        // empty; a custom type without one gets its title as preset text.
        if (savedBundle != null) {
            currentFragment.setArguments(savedBundle);
            savedBundle = null;
        } else if (isSpecialMode) {
            Bundle args = new Bundle();
            args.putString(ResultItemFactory.KEY_PRESET_TEXT, QrCreateConfig.CUSTOM_TITLES[getNormalizedIndex()].toString());
            currentFragment.setArguments(args);
        }

        // The child is replaced only when the given view holds encoder_container, with the same
        // commit fallback as in dismissResult.
        if (currentFragment != null && view.findViewById(R.id.encoder_container) != null) {
            try {
                getChildFragmentManager().beginTransaction().replace(R.id.encoder_container, currentFragment).commit();
            } catch (Throwable t) {
                try {
                    getChildFragmentManager().beginTransaction().replace(R.id.encoder_container, currentFragment).commitAllowingStateLoss();
                } catch (Throwable t2) {}
            }
        }
    }

    void showContact() {
        if (contactInfo != null) {
            Bundle b = new Bundle();
            if (contactInfo.getNames() != null)
                b.putString(ResultItemFactory.KEY_NAME, contactInfo.getNames() != null && contactInfo.getNames().length > 0 ? contactInfo.getNames()[0] : "");
            if (contactInfo.getPhoneNumbers() != null)
                b.putStringArray(ResultItemFactory.KEY_PHONES, contactInfo.getPhoneNumbers());
            // Note and organization are single strings wrapped in one-element arrays, and they are
            // skipped when empty.
            if (contactInfo.getNote() != null && !"".equals(contactInfo.getNote()))
                b.putStringArray(ResultItemFactory.KEY_NOTE, new String[]{contactInfo.getNote()});
            if (contactInfo.getEmails() != null)
                b.putStringArray(ResultItemFactory.KEY_EMAILS, contactInfo.getEmails());
            if (contactInfo.getAddresses() != null)
                b.putStringArray(ResultItemFactory.KEY_ADDRESSES, contactInfo.getAddresses());
            if (contactInfo.getUrls() != null)
                b.putStringArray(ResultItemFactory.KEY_URLS, contactInfo.getUrls());
            if (contactInfo.getOrganization() != null && !"".equals(contactInfo.getOrganization()))
                b.putStringArray(ResultItemFactory.KEY_ORGANIZATION, new String[]{contactInfo.getOrganization()});

            b.putString("ENCODE_TYPE", "CONTACT_TYPE");

            // The contact goes straight to the result screen without an encoder, and generate and
            // save are then removed.
            showResult(b);
            if (toolbar != null && toolbar.getMenu() != null) {
                toolbar.getMenu().removeItem(R.id.action_generate);
                if (showSaveAction) toolbar.getMenu().removeItem(R.id.action_save);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_generate) {
            try {
                // Any failure, whether from invalid input or from a missing encoder, ends in a
                // toast and leaves the encoder shown; custom types use their own message.
                Bundle generateData = currentFragment.buildEncodeData();
                showResult(generateData);
            } catch (Throwable e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getResources().getString(isSpecialMode ? R.string.error_generate_custom : R.string.error_generate), Toast.LENGTH_LONG).show();
                }
            }
        } else if (item.getItemId() == R.id.action_save) {
            // Save works only on encoders that implement SaveableEncoderFragment; others ignore
            // it.
            if (currentFragment != null && currentFragment instanceof SaveableEncoderFragment) {
                ((SaveableEncoderFragment) currentFragment).save();
            }
        }
        // The item is always reported as handled.
        return true;
    }

    void showResult(Bundle data) {
        // A null bundle changes nothing.
        if (data != null) {
            // The bundle is kept so that onCreateView can show the same result again if the view
            // is recreated.
            savedBundle = data;
            showingResult = true;
            try {
                // Hides the soft keyboard from whichever view has focus; any error here is ignored
                // so that the result still shows.
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            } catch (Throwable e) {
            }

            contentContainer.setVisibility(View.GONE);
            resultContainer.setVisibility(View.VISIBLE);

            // The last argument is -1 outside contact mode, 1 when the saved contact is shown and
            // 0 for a contact screen without one.
            childFragment = QrCreateFragment.newInstance(data, generateIndex, recordId, isContactMode ?
                    (contactInfo != null ? 1 : 0) : -1);
            try {
                getChildFragmentManager().beginTransaction().replace(R.id.result_container, childFragment).commit();
            } catch (Throwable e) {
                try {
                    getChildFragmentManager().beginTransaction().replace(R.id.result_container, childFragment).commitAllowingStateLoss();
                } catch (Throwable e2) { }
            }

            hideMenuActions();
        }
    }

    /**
     * Removes generate and save from the toolbar and switches the host into result mode;
     * updateMenu undoes both.
     */
    void hideMenuActions() {
        if (toolbar != null && toolbar.getMenu() != null) {
            toolbar.getMenu().removeItem(R.id.action_generate);
            if (showSaveAction) toolbar.getMenu().removeItem(R.id.action_save);
        }
        if (listener != null) listener.setResultMode(true);
    }

    void restoreResult() {
        // Shows the bundle decoded in onCreate as a result at once, skipping the encoder; does
        // nothing when no bundle is held.
        if (savedBundle != null) {
            showResult(savedBundle);
            if (toolbar != null && toolbar.getMenu() != null) {
                toolbar.getMenu().removeItem(R.id.action_generate);
                if (showSaveAction) toolbar.getMenu().removeItem(R.id.action_save);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // removeOnGlobalLayoutListener exists from API 16 on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && contentView != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Resets the bottom bar in case the keyboard listener had hidden it.
        if (listener != null) listener.setBottomBarVisible(true);
        if (getActivity() != null && !isDetached()) ((CameraHost)getActivity()).onViewRemoved(null, FRAGMENT_TAG);
    }

    @Override
    public void onDetach() {
        // Cleared before detaching, so later callbacks no longer reach the old activity.
        listener = null;
        super.onDetach();
    }

    public void retrySaveImage() {
        // Passes the call to the result child; does nothing without one, and errors are ignored.
        if (childFragment != null && childFragment.isAdded()) {
            try {
                childFragment.saveImage();
            } catch (Throwable t) { }
        }
    }

    /**
     * This fragment's inflated view; the layout listener toggles its bottom padding.
     */
    View rootView;
    /**
     * Window content view that the layout listener is registered on; it stays null when the
     * activity has no window.
     */
    View contentView;

    // Indexes past the built-in types refer to the custom types
    int getNormalizedIndex() {
        // An index within the icons is returned unchanged, so 4 stays 4.
        int nIndex = generateIndex;
        if (nIndex > QrCreateConfig.ICONS.length - 1) {
            // Only one subtraction: with 11 icons, index 13 maps to custom slot 2, while 22 or
            // more stays out of range.
            nIndex -= QrCreateConfig.ICONS.length;
        }
        return nIndex;
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            try {
                // Skips the work before the view exists and after detaching; any error is
                // swallowed so that a layout pass never fails.
                if (rootView == null || QrResultFragment.this.isDetached()) return;
                // The soft keyboard counts as open when it covers more than about a third of the screen
                int diff = contentView.getRootView().getHeight() - contentView.getHeight();
                // Example: with a 2000 px root the threshold is 680. A 1200 px content view gives
                // a diff of 800, so the keyboard counts as open, the padding drops to 0 and the
                // bottom bar hides; 1800 px gives 200, which restores the inset and the bar.
                final double keyboardThreshold = contentView.getRootView().getHeight()*0.34;
                if (diff > keyboardThreshold) {
                    rootView.setPadding(0, 0, 0, 0);
                    if (listener != null) listener.setBottomBarVisible(false);
                } else {
                    if (listener != null) listener.setBottomBarVisible(true);
                    rootView.setPadding(0, 0, 0, contentPadding);
                }
            } catch (Throwable t) { }
        }
    };

    public void forwardPermissionResult(int requestCode, int[] grantResults) {
        // Hands a storage permission result to the result child, if one is attached.
        if (childFragment != null && childFragment.isAdded()) {
            childFragment.onStoragePermissionResult(requestCode, grantResults);
        }
    }

    public boolean goBack() {
        // Returns false when no result is shown or no encoder exists, leaving the back press to
        // the caller.
        if (childFragment != null && childFragment.isAdded()) {
            if (currentFragment == null) return false;
            showingResult = false;
            // Keeps the record id the result screen last held, so it is passed to the next result
            // screen.
            if (getArguments() != null) recordId = childFragment.recordId;
            try {
                getChildFragmentManager().beginTransaction().remove(childFragment).commit();
            } catch (Throwable e) {
                try {
                    getChildFragmentManager().beginTransaction().remove(childFragment).commitAllowingStateLoss();
                } catch (Throwable e2) { }
            }
            contentContainer.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.GONE);
            updateMenu();
            // The existing encoder is reused while it is still attached, so the user's input
            // stays; a new one is built only otherwise.
            if (currentFragment == null || !currentFragment.isAdded()) {
                showEncoder(this.getView());
            }
            return true;
        }
        return false;
    }

    void updateMenu() {
        if (toolbar != null && toolbar.getMenu() != null) {
            // findItem prevents duplicates when generate or save are still present.
            if (toolbar.getMenu().findItem(R.id.action_generate) == null) {
                MenuItem item = toolbar.getMenu().add(0, R.id.action_generate, 2, "");
                item.setIcon(R.drawable.ic_generate);
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                showWord(item, R.string.button_word_generate);
            }
            if (showSaveAction) {
                if (toolbar.getMenu().findItem(R.id.action_save) == null) {
                    MenuItem item = toolbar.getMenu().add(0, R.id.action_save, 1, "");
                    item.setIcon(R.drawable.ic_save);
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    showWord(item, R.string.save);
                }
            }
        }
        if (listener != null) listener.setResultMode(false);
    }

    public void showOptionsPopup(View v) {
        // Four entries in this order: delete, export, custom export and close; the click handler
        // below relies on these positions.
        final ColorPickerPopup listPopupWindow = new ColorPickerPopup(getActivity(),
                new int[]{R.drawable.ic_delete, R.drawable.ic_export, R.drawable.ic_export_custom, R.drawable.ic_close});

        listPopupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.popup_background)));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listPopupWindow.setElevation(getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.popup_elevation));
        }

        listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        listPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        listPopupWindow.setOutsideTouchable(true);
        listPopupWindow.setFocusable(true);

        // Negative offsets shift the popup left and up from the anchor by the configured
        // dimensions.
        listPopupWindow.showAsDropDown(v, -getActivity().getResources()
                .getDimensionPixelSize(R.dimen.popup_offset_x),
                -getActivity().getResources()
                        .getDimensionPixelSize(R.dimen.popup_offset_y));

        listPopupWindow.setSelectListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Entries are ignored once the result child is detached.
                if (childFragment != null && !childFragment.isDetached()) {
                    if (position == 0) {
                        listPopupWindow.dismiss();
                        childFragment.deleteQr(favoritesOnly);
                        // Both the field and the arguments drop the deleted id, so a recreated
                        // fragment does not look it up again.
                        QrResultFragment.this.recordId = -1;
                        if (getArguments() != null) getArguments().putInt("insert_data", -1);
                        // The contact screen with a contact loaded returns to a fresh encoder;
                        // other screens go back to their encoder.
                        if (QrResultFragment.this.isContactMode && contactInfo != null) dismissResult();
                        else QrResultFragment.this.goBack();
                    } else if (position == 1) {
                        // The export entries keep the options popup open; the format choice closes
                        // it after a pick.
                        showFormatChoice(listPopupWindow, view, false);
                        return;
                    } else if (position == 2) {
                        showFormatChoice(listPopupWindow, view, true);
                        return;
                    } else if (position == 3) {
                        listPopupWindow.dismiss();
                        if (QrResultFragment.this.isContactMode && contactInfo != null) dismissResult();
                        else QrResultFragment.this.goBack();
                    }
                }
            }
        });
    }

    /**
     * Asks for the primary or alternative format for a plain or CSV export, then calls saveQr on
     * the result child with that choice.
     */
    public void showFormatChoice(final PopupWindow popup, final View button, final boolean csv) {

        boolean showDialog = true;

        // On API 21 and up a small icon popup is tried first; any failure while building or
        // showing it falls back to the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                final IconPopupWindow listPopupWindow = new IconPopupWindow(getActivity());

                listPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    listPopupWindow.setElevation(getActivity().getResources()
                            .getDimensionPixelSize(R.dimen.popup_elevation));
                }

                listPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                listPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                listPopupWindow.setOutsideTouchable(true);
                listPopupWindow.setFocusable(true);

                // Example: a 100 px wide button gives an x offset of -97, so the list opens almost
                // a button's width to the left, and a y offset of minus the height lines its top
                // up with the button's top.
                final double xOffset = button.getWidth() * -0.97;
                listPopupWindow.showAsDropDown(button, (int)xOffset, -button.getHeight());
                listPopupWindow.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Position 0 is the primary format and 1 the alternative, so position > 0
                        // asks for the alternative; both popups then close.
                        childFragment.saveQr(csv, position > 0);
                        listPopupWindow.dismiss();
                        popup.dismiss();
                    }
                });

                showDialog = false;
            } catch (Throwable t) {
            }
        }

        if (showDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // No item starts checked (-1); picking index 1 asks for the alternative format, and
            // the dialog closes on any pick.
            builder.setSingleChoiceItems(new String[]{
                            getActivity().getString(R.string.format_primary),
                            getActivity().getString(R.string.format_alternative)
                    }, -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            childFragment.saveQr(csv, which > 0);
                            dialog.dismiss();
                        }
                    });
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Maps each listed ZXing format to the ScanFormat of the same name; any other value falls back
     * to QR_CODE, and a null argument throws NullPointerException from the switch.
     */
    public static ScanFormat convertFormat(BarcodeFormat f) {
        switch (f) {
            case AZTEC:
                return ScanFormat.AZTEC;
            case CODABAR:
                return ScanFormat.CODABAR;
            case CODE_39:
                return ScanFormat.CODE_39;
            case CODE_93:
                return ScanFormat.CODE_93;
            case CODE_128:
                return ScanFormat.CODE_128;
            case DATA_MATRIX:
                return ScanFormat.DATA_MATRIX;
            case EAN_8:
                return ScanFormat.EAN_8;
            case EAN_13:
                return ScanFormat.EAN_13;
            case ITF:
                return ScanFormat.ITF;
            case MAXICODE:
                return ScanFormat.MAXICODE;
            case QR_CODE:
                return ScanFormat.QR_CODE;
            case RSS_14:
                return ScanFormat.RSS_14;
            case RSS_EXPANDED:
                return ScanFormat.RSS_EXPANDED;
            case UPC_A:
                return ScanFormat.UPC_A;
            case UPC_E:
                return ScanFormat.UPC_E;
            case PDF_417:
                return ScanFormat.PDF_417;
            case UPC_EAN_EXTENSION:
                return ScanFormat.UPC_EAN_EXTENSION;
        }
        return ScanFormat.QR_CODE;
    }
}

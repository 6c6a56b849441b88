/*
 * Shows one decoded barcode and the actions offered for it. newInstance packs the text, format,
 * timestamp and history flags into arguments, and keeps raw bytes, bitmap and metadata in fields.
 * onCreateView rebuilds a ScanResult from both and calls showResult, which builds a ResultItem and
 * passes it to bindResult. bindResult inserts a fresh scan into history or reads the stored row,
 * fills the header views, and lays the item's actions into two rows of placeholder buttons
 * according to preferences and remote configuration. historyId, customName, favoriteState and
 * resultText are shared with the rename, favorite, delete and export paths.
 */
package app.result;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.RemoteConfigManager;
import com.lizma.scan.R;

import app.camera.CameraCaptureFragment;
import app.clipboard.ClipboardHelper;
import app.qrgen.ui.ColorPickerPopup;
import app.qrgen.ui.IconAdapter;
import app.qrgen.ui.IconPopupWindow;
import app.qrgen.ui.QrCreateFragment;

import render.BarcodeRenderer;
import common.CameraHost;
import common.PreferencesProvider;
import history.ResultTypeTable;
import history.BulkResultStore;
import handler.ResultAction;
import handler.ResultActionClickListener;
import handler.ResultItem;
import handler.ResultItemFactory;
import handler.WifiResult;
import fetch.UrlDataFetcher;
import browser.CustomTabsHelper;
import scan.ScanFormat;
import com.google.zxing.ResultMetadataType;
import scan.ScanResult;

import collector.ResultCollector;
import parsed.ParsedResultType;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ResultFragment extends Fragment {
    static {
        EnumSet.of(ResultMetadataType.ISSUE_NUMBER,
                ResultMetadataType.SUGGESTED_PRICE,
                ResultMetadataType.ERROR_CORRECTION_LEVEL,
                ResultMetadataType.POSSIBLE_COUNTRY);
    }

    /**
     * Root of the result layout; bindResult looks up all its views inside it, and the Wi-Fi
     * permission listener is invoked with it.
     */
    View resultContainer;
    /**
     * Opened in onCreateView; bindResult uses it to insert fresh scans and remove duplicates, and
     * passes it to UrlDataFetcher.
     */
    BulkResultStore historyDb;
    /**
     * Host listener.
     */
    private CameraHost resultListener;
    /**
     * Scanned result.
     */
    ScanResult result;
    /**
     * rawBytes, barcodeBitmap and resultMetadata are set directly by newInstance rather than
     * through the arguments Bundle; onCreateView combines them with the Bundle values.
     */
    byte[] rawBytes;
    Bitmap barcodeBitmap;
    Map<ResultMetadataType, Object> resultMetadata;
    ViewGroup adContainer;
    /**
     * Value is saved in database for save/share operations.
     */
    String resultText;
    /**
     * Eight buttons per row on large screens.
     */
    boolean twoColumn;
    /**
     * Shared preference.
     */
    SharedPreferences prefs;
    /**
     * True flag indicates that already in history.
     */
    boolean fromHistory = false;
    /**
     * 0 means not a favorite, and any positive value read from the store marks one; the toggle in
     * bindResult only writes 0 or 1.
     */
    int favoriteState = 0;
    boolean favoriteOnly;
    /**
     * Empty by default; a stored row can set it to null, which getDisplayName and the rename
     * dialog both treat like empty.
     */
    String customName = "";
    /**
     * Row id in history.
     */
    int historyId = -1;


    public ResultFragment() {
        super();
    }

    /**
     * Opens url in a Custom Tab and does nothing once the fragment is detached; bindResult
     * installs this as the item's urlHandler when the internal browser preference is on.
     */
    private void openUrl(String url) {
        if (getActivity() != null) {
            CustomTabsHelper.build(getActivity()).launchUrl(getActivity(), Uri.parse(url));
        }
    }

    /**
     * Returns null for a null result. When the result carries no metadata, a ResultCollector is
     * run over it before the metadata is copied into the field.
     */
    public static ResultFragment newInstance(ScanResult result, Bitmap resultBitmap, boolean fromHistory, boolean favoriteOnly, long timestamp, int historyId) {
        ResultFragment fragment = new ResultFragment();
        ResultCollector resultCollector = new ResultCollector();
        if (result != null) {
            Bundle args = new Bundle();
            fragment.rawBytes = result.getRawBytes();
            fragment.barcodeBitmap = resultBitmap;
            if (result.getResultMetadata() == null)
                resultCollector.collect(result);
            fragment.resultMetadata = result.getResultMetadata();
            args.putSerializable("resultFormat", result.getBarcodeFormat());
            args.putString("resultText", result.getText());
            args.putLong("resultTimestamp", timestamp);
            args.putBoolean("fromhistory", fromHistory);
            args.putInt("history_id", historyId);
            args.putBoolean("favorite_only", favoriteOnly);
            fragment.setArguments(args);
            return fragment;
        } else {
            return null;
        }
    }

    /**
     * Redraws the code only for history entries, at the size the QR generator uses; fresh scans
     * without a captured bitmap leave the image empty, and a rendering error is printed with the
     * view left unchanged.
     */
    void renderBarcode(ImageView imageView, final ScanResult result) {
        if (fromHistory) {
            try {
                Bitmap bitmap = BarcodeRenderer.render(result, CameraCaptureFragment.toBarcodeFormat(result), QrCreateFragment.getQrSize(getActivity()));
                imageView.setImageBitmap(bitmap);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    boolean exportCsv = false;

    /**
     * Remembers the CSV flag so onSavePermissionResult can repeat the same kind of export after a
     * grant. save is true for the Save choice and false for Share, and the row id passed on is the
     * field this.historyId.
     */
    public void exportResult(String resultText, int historyId, boolean csv, boolean save) {
        exportCsv = csv;
        BulkResultStore.export(getActivity(), save, resultText, this.historyId, exportCsv, 13, false, -1L, -1L, false, null, null);

    }

    /**
     * Clears both rows and fills each with buttonsQuantity invisible placeholders of equal weight:
     * 4 per row, or 8 with weightSum 8 on large screens, so up to 8 or 16 actions fit.
     * acquireFreeButton later reveals the placeholders in order.
     */
    public void prepareButtonRows(final ViewGroup row_1, final ViewGroup row_2) {
        View iconRelativeLayout;
        int buttonsQuantity;
        row_1.removeAllViews();
        row_2.removeAllViews();
        if (twoColumn) {
            buttonsQuantity = 8;
            ((LinearLayout) row_1).setWeightSum(8);
            ((LinearLayout) row_2).setWeightSum(8);
        } else {
            buttonsQuantity = 4;
        }

        LayoutInflater inflater = getLayoutInflater();
        for (int x = 0; x < buttonsQuantity; x++) {
            iconRelativeLayout = inflater.inflate(R.layout.result_icon, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            iconRelativeLayout.setVisibility(View.INVISIBLE);
            row_1.addView(iconRelativeLayout, lp);
        }
        for (int x = 0; x < buttonsQuantity; x++) {
            iconRelativeLayout = inflater.inflate(R.layout.result_icon, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            iconRelativeLayout.setVisibility(View.INVISIBLE);
            row_2.addView(iconRelativeLayout, lp);
        }
    }

    /**
     * Fresh scans get the current time as their timestamp, but only while attached; history
     * entries keep their stored time. This runs from onCreateView and again after the Wi-Fi
     * permission is granted.
     */
    public void showResult() {
        ScanResult result = getResult();
        if (!fromHistory) {
            long timestamp = System.currentTimeMillis();
            if (getActivity() != null)
                result.setTimestamp(timestamp);
        }

        ResultItem resultItem = ResultItemFactory.create(getActivity(), result);
        // Wi-Fi results get a callback that requests WifiResult.PERMISSIONS with request code 3,
        // the code onRequestPermissionsResult checks; below API 23 no request is made. The
        // listener is run at once with resultContainer rather than attached to a view.
        if (resultItem.getType() == ParsedResultType.WIFI) {
            ((WifiResult) resultItem).permissionCallback = new WifiResult.WifiPermissionCallback() {
                @Override
                public void onPermissionNeeded() {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(WifiResult.PERMISSIONS, 3);
                            }
                        }
                    };
                    listener.onClick(resultContainer);

                }
            };
        }

        bindResult(result, resultItem, barcodeBitmap);
    }


    /**
     * Returns the first invisible slot in row1, then in row2, and makes it visible. row2 itself is
     * made visible only when one of its slots is used. Returns null when every slot is taken, and
     * bindResult then leaves that action out.
     */
    public View acquireFreeButton(ViewGroup row1, ViewGroup row2) {
        View view;
        for (int n = 0; n < row1.getChildCount(); n++) {
            view = row1.getChildAt(n);
            if (view != null && view.getVisibility() == View.INVISIBLE) {
                view.setVisibility(View.VISIBLE);
                return view;
            }
        }
        for (int n = 0; n < row2.getChildCount(); n++) {
            view = row2.getChildAt(n);
            if (view != null && view.getVisibility() == View.INVISIBLE) {
                row2.setVisibility(View.VISIBLE);
                view.setVisibility(View.VISIBLE);
                return view;
            }
        }
        return null;
    }

    public ScanResult getResult() {
        return result;
    }

    /**
     * A non-null, non-empty customName wins; otherwise the localized label of the item's type is
     * used.
     */
    String getDisplayName(ResultItem resultItem) {
        return customName != null && !"".equals(customName) ? customName : getResources().getString(resultItem.getTypeLabel());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement CameraHost to receive the view, removal and resume callbacks;
        // otherwise those calls are skipped.
        if (context instanceof CameraHost) {
            resultListener = (CameraHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs is read by bindResult, onDetach and the menus, so it must be set before
        // onCreateView runs.
        prefs = PreferencesProvider.getPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Rebuilds the ScanResult from the arguments plus the fields newInstance set; a missing
        // timestamp defaults to now.
        ScanFormat format = (ScanFormat) args.getSerializable("resultFormat");
        String textResult = args.getString("resultText");
        long timestamp = args.getLong("resultTimestamp", System.currentTimeMillis());
        result = new ScanResult(textResult, rawBytes, format, timestamp);
        result.setResultMetadata(resultMetadata);
        fromHistory = args.getBoolean("fromhistory");
        favoriteOnly = args.getBoolean("favorite_only", false);
        // A historyId already set, for example by an earlier insert before the view was recreated,
        // is kept so the scan is not stored a second time.
        historyId = historyId >= 0 ? historyId : args.getInt("history_id", -1);
        // Store failures are swallowed here; prepare runs only for fresh scans, which bindResult
        // will insert.
        try {
            historyDb = new BulkResultStore(getContext(), false);
            if (!fromHistory)
                historyDb.prepare();
        } catch (Throwable t) {
        }
        View rootView = inflater.inflate(R.layout.fragment_result, container, false);
        resultContainer = rootView.findViewById(R.id.result_container);
        // Only the LARGE size class gets eight buttons per row; small, normal and xlarge screens
        // get four.
        int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        twoColumn = screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE;
        // showResult needs resultContainer and twoColumn, so it runs after both are set.
        showResult();
        adContainer = rootView.findViewById(R.id.ad_native_container);
        // The host receives the root and the ad container under the tag MainResultFragment;
        // onDestroyView reports the removal with the same tag.
        if (resultListener != null) {
            resultListener.onViewCreated(rootView, adContainer, "MainResultFragment");
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (resultListener != null)
            resultListener.onViewRemoved(adContainer, "MainResultFragment");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When history saving is off, the row bindResult inserted for a fresh scan is deleted as
        // the fragment detaches, and historyId is reset. Entries opened from history are never
        // deleted here.
        if (!fromHistory) {
            if (!prefs.getBoolean("g_preferences_save_to_history", true)) {
                BulkResultStore.deleteEntry(getActivity(), historyId, favoriteOnly, favoriteState);
                historyId = -1;
            }
        }
        resultListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 3 is the request code used by the Wi-Fi permission request in showResult.
        if (requestCode == 3) {
            // A denial, or an empty result from a cancelled request, shows a dialog whose OK
            // finishes the host activity. A grant reruns showResult, which now finds historyId set
            // and reads the stored row instead of inserting again.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.wifi_permission_title)
                        .setMessage(R.string.no_wifi_permission)
                        .setPositiveButton(R.string.ok, clickListener)
                        .show();
            } else {
                // the user has granted the permission for us to connect to the wifi
                showResult();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host this fragment is showing, under the same tag as the view callbacks.
        if (resultListener != null) {
            resultListener.onFragmentChanged(this, true, "MainResultFragment");
        }
    }

    /**
     * Fresh scans are inserted first so historyId is valid before the favorite, rename and delete
     * actions use it. History entries, and a scan bound again, instead read their name and
     * favorite state from the stored row.
     */
    void bindResult(ScanResult result, ResultItem resultItem, Bitmap barcodeBitmap) {
        resultContainer.setVisibility(View.VISIBLE);
        ImageView barcodeImageView = (ImageView) resultContainer.findViewById(R.id.barcode_image_view);
        // A captured bitmap is shown as is; without one, only history entries get a re-rendered
        // image.
        if (barcodeBitmap == null) {
            renderBarcode(barcodeImageView, result);
        } else {
            barcodeImageView.setImageBitmap(barcodeBitmap);
        }
        if (!fromHistory && historyId < 0) {
            // insert returns the new row id, which the favorite, rename, delete and export actions
            // then use.
            historyId = historyDb.insert(getActivity(), result, resultItem);
            if (!prefs.getBoolean("g_preferences_remember_duplicates", true)) {
                // With duplicate remembering off, the store is asked to remove rows with the same
                // text and is given the new row's id as a string.
                historyDb.removeDuplicates(result.getText(), historyId + "");
            }
            favoriteState = 0;
        } else {
            Cursor cursor = BulkResultStore.query(getActivity(), historyId);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 8 is read as the custom name and column 5 as the favorite state; both
                    // keep their current values when no row is found.
                    customName = cursor.getString(8);
                    favoriteState = cursor.getInt(5);
                }
                cursor.close();
            }
        }
        TextView formatTextView = (TextView) resultContainer.findViewById(R.id.format_text_view);
        formatTextView.setText(result.getBarcodeFormat().toString() + ", ");
        TextView typeTextView = (TextView) resultContainer.findViewById(R.id.type_text_view);
        typeTextView.setText(resultItem.getType().toString() + ", ");
        ImageView typeIcon = (ImageView) resultContainer.findViewById(R.id.history_type_icon);
        typeIcon.setImageResource(resultItem.getIcon());
        final ImageView favMark = (ImageView) resultContainer.findViewById(R.id.favorite_mark);
        final ImageView renameMark = (ImageView) resultContainer.findViewById(R.id.rename_button);
        favMark.setImageResource(favoriteState > 0 ? R.drawable.d_favorites_add : R.drawable.d_favorites);
        // Holds the display name that share and save exports pass on; the rename dialog refreshes
        // it.
        resultText = getDisplayName(resultItem);
        final TextView nameView = (TextView) resultContainer.findViewById(R.id.history_type_text_view);
        renameMark.setOnClickListener(new RenameClickListener(this, resultItem, nameView));
        favMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 0 and 1 and writes the new state to the row at historyId.
                favoriteState = favoriteState > 0 ? 0 : 1;
                favMark.setImageResource(favoriteState > 0 ? R.drawable.d_favorites_add : R.drawable.d_favorites);
                BulkResultStore.setFavorite(getActivity(), historyId, favoriteState);
            }
        });
        nameView.setText(getDisplayName(resultItem));
        DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT, getResources().getConfiguration().locale);
        TextView timeTextView = (TextView) resultContainer.findViewById(R.id.time_text_view);
        Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
        try {
            String displayTime;
            // Results carrying POSSIBLE_COUNTRY use the format that also shows the country, and
            // both formats include the time and barcode format. Any formatting error leaves the
            // time view as it was.
            if (metadata != null && metadata.containsKey(ResultMetadataType.POSSIBLE_COUNTRY)) {

                displayTime = (String) metadata.get(ResultMetadataType.POSSIBLE_COUNTRY);
                String time = dateFormat.format(new Date(result.getTimestamp()));
                displayTime = getString(R.string.result_date_country_format, time, displayTime, result.getBarcodeFormat());
            } else {
                String time = dateFormat.format(new Date(result.getTimestamp()));
                displayTime = getString(R.string.result_date_format, time, result.getBarcodeFormat());
            }
            timeTextView.setText(displayTime);
        } catch (Throwable t) {
        }
        TextView metaTextView = (TextView) resultContainer.findViewById(R.id.meta_text_view);
        View metaTextViewLabel = resultContainer.findViewById(R.id.meta_text_view_label);
        // The metadata view and its label are always hidden.
        metaTextView.setVisibility(View.GONE);
        metaTextViewLabel.setVisibility(View.GONE);
        TextView contentsTextView = (TextView) resultContainer.findViewById(R.id.contents_text_view);
        CharSequence displayContents = resultItem.getDisplayContents();
        // Logs one event per bind, HISTORY for stored entries and SCAN for fresh ones, with type
        // and format.
        if (fromHistory) {
            Analytics.getInstance().logEvent("HISTORY", "type", "" + resultItem.getType().toString(), "format", "" + result.getBarcodeFormat().toString());
        } else {
            Analytics.getInstance().logEvent("SCAN", "type", "" + resultItem.getType().toString(), "format", "" + result.getBarcodeFormat().toString());
        }
        if (resultItem.getType() == ParsedResultType.URI) {
            setUnderlinedText(displayContents, contentsTextView);
        } else {
            contentsTextView.setText(displayContents);
        }
        // Longer contents get smaller text, never below 20sp. For example, 12 characters give 26 -
        // 12/4 = 23sp, and 40 characters give 26 - 10 = 16, which is raised to 20sp.
        contentsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(20, 26 - displayContents.length() / 4));
        TextView supplementTextView = (TextView) resultContainer.findViewById(R.id.contents_supplement_text_view);
        // Cleared here because UrlDataFetcher may be handed this view at the end of the bind.
        supplementTextView.setText("");
        supplementTextView.setOnClickListener(null);
        ViewGroup resultButtonMainMenu = (ViewGroup) resultContainer.findViewById(R.id.result_button_view);
        ViewGroup row_1 = (ViewGroup) resultContainer.findViewById(R.id.row1);
        ViewGroup row_2 = (ViewGroup) resultContainer.findViewById(R.id.row2);
        ResultAction buttonArray[] = resultItem.getActions();
        resultButtonMainMenu.requestFocus();

        // Four button slots per row, eight on large screens.
        prepareButtonRows(row_1, row_2);

        // Both defaults come from remote configuration; auto-copy defaults to on when the copy
        // button is not meant to be shown.
        boolean showCustomAction = prefs.getBoolean("g_preferences_show_custom_url", false);
        boolean copyClipboard = prefs.getBoolean("g_preferences_copy_to_clipboard", !RemoteConfigManager.getInstance().isShowCopyClipboardButton());
        if (showCustomAction) {
            Set<String> actions = prefs.getStringSet("g_preferences_show_custom_url_type", null);
            // The type filter applies only when fewer than ResultTypeTable.entries.length - 1
            // types are checked; otherwise the custom action stays on for every type. Each result
            // type is matched against its own fixed string key in the stored set.
            if (actions != null && actions.size() < ResultTypeTable.entries.length - 1) {
                showCustomAction = false;
                if ((resultItem.getType() == ParsedResultType.URI) && actions.contains("0"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.TEXT) && actions.contains("1"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.PRODUCT) && actions.contains("3"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.ADDRESSBOOK) && actions.contains("6"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.EMAIL_ADDRESS) && actions.contains("8"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.SMS) && actions.contains("9"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.GEO) && actions.contains("10"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.TEL) && actions.contains("5"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.CALENDAR) && actions.contains("11"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.WIFI) && actions.contains("2"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.ISBN) && actions.contains("7"))
                    showCustomAction = true;
                else if ((resultItem.getType() == ParsedResultType.BARCODE1D) && actions.contains("4"))
                    showCustomAction = true;
            }
        }
        // Items that block auto-copy are never copied, and clipboard or toast failures are
        // ignored.
        if ((!resultItem.blocksAutoCopy() && copyClipboard)) {
            try {
                ClipboardHelper.setClipboardText(displayContents, getActivity());
                Toast.makeText(getActivity(), R.string.result_toast_clipboard_worning, Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
            }
        }
        boolean amazonFound = false;
        boolean ebayFound = false;
        boolean productSearchEnabled = false;
        // The copy button is offered only when the contents are not already copied automatically.
        boolean showCopy = !copyClipboard;

        // Only product, ISBN and 1D results read the Amazon and eBay settings. For other types,
        // amazonFound, ebayFound and productSearchEnabled stay false, and those actions are
        // skipped below.
        if ((resultItem.getType() == ParsedResultType.PRODUCT)
                || (resultItem.getType() == ParsedResultType.ISBN)
                || (resultItem.getType() == ParsedResultType.BARCODE1D)) {
            productSearchEnabled = RemoteConfigManager.getInstance().isProductSearchEnabled();
            String amazonParams = RemoteConfigManager.getInstance().getAmazonJson();
            String ebayParams = RemoteConfigManager.getInstance().getEbayJson();
            boolean amazonFirst = false;
            // Expects a JSON object with domain and tag strings and an optional first boolean; a
            // parse error or missing key leaves amazonFound false.
            if (amazonParams != null && !"".equals(amazonParams)) {
                try {
                    JSONObject amazonJson = new JSONObject(amazonParams);
                    resultItem.setAmazonParams(amazonJson.getString("domain"), amazonJson.getString("tag"));
                    amazonFound = true;
                    if (amazonJson.has("first") && amazonJson.getBoolean("first")) {
                        amazonFirst = true;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Same shape as the Amazon settings but without first; any failure leaves ebayFound
            // false.
            if (ebayParams != null && !"".equals(ebayParams)) {
                try {
                    JSONObject ebayJson = new JSONObject(ebayParams);
                    resultItem.setEbayParams(ebayJson.getString("domain"), ebayJson.getString("tag"));
                    ebayFound = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Position of the action moved to the front when first is set: 4 for product and 1D
            // barcodes, 5 for ISBN.
            int mIndex = 0;
            if (resultItem.getType() == ParsedResultType.PRODUCT || (resultItem.getType() == ParsedResultType.BARCODE1D)) {
                mIndex = 4;
            } else {
                mIndex = 5;
            }
            if (amazonFirst) {
                ResultAction firstAction = buttonArray[mIndex];
                try {
                    // Shifts the leading actions right by one, then puts the saved action first.
                    // With mIndex 4 and [A,B,C,D,E,F], E is saved, the copy gives [A,A,B,C,D,F],
                    // and the result is [E,A,B,C,D,F].
                    System.arraycopy(buttonArray, 0, buttonArray, 1, Math.min(mIndex, buttonArray.length));
                } catch (Throwable t) {
                }
                buttonArray[0] = firstAction;
            }
            if (showCustomAction) {
                // For product-like types the custom action goes before the last three actions: 7
                // actions put it at index 4, and fewer than 3 put it first.
                buttonArray = insertAction(buttonArray, new ResultAction(R.drawable.after_custom, -1, -1, ResultAction.TYPE_CUSTOM), Math.max(buttonArray.length - 3, 0));
            }
        } else {
            if (showCustomAction) {
                // Other types append the custom action after all the rest.
                buttonArray = insertAction(buttonArray, new ResultAction(R.drawable.after_custom, -1, -1, ResultAction.TYPE_CUSTOM), buttonArray.length);
            }
        }
        int selection = prefs.getInt("g_preferences_search_engine_selection", 0);
        // 0 keeps the item's default search. Indexes below the last pick a URL from the array, and
        // the last index uses the custom string from preferences and sets customSearchEngine. With
        // five entries, 1 to 3 are presets and 4 is custom.
        if (selection > 0) {
            String[] searchEngines = getResources().getStringArray(R.array.search_engines_urls);
            resultItem.searchEngineUrl = selection < searchEngines.length - 1 ? searchEngines[selection] : prefs.getString("g_preferences_search_engine_custom_string", "");
            resultItem.customSearchEngine = selection == searchEngines.length - 1;
        }
        // The default comes from remote configuration; when on, the item opens links through
        // openUrl in a Custom Tab.
        if (prefs.getBoolean("g_preferences_open_internal_browser", RemoteConfigManager.getInstance().isShowInternalBrowser())) {
            resultItem.useInternalBrowser = true;
            resultItem.urlHandler = url -> openUrl(url);
        }
        for (int i = 0, loopMax = buttonArray.length; i < loopMax; i++) {
            ResultAction action = buttonArray[i];
            // Skip actions whose feature is not available for this result.
            if ((!amazonFound && action.type == ResultAction.TYPE_AMAZON)
                    || (ebayFound == false && action.type == ResultAction.TYPE_EBAY)
                    || (!productSearchEnabled && action.type == ResultAction.TYPE_PRODUCT_SEARCH)
                    || (!(showCopy) && action.type == ResultAction.TYPE_COPY)
            ) {
                continue;
            }
            // null means every slot is already used, so this action is left out.
            View view = acquireFreeButton(row_1, row_2);
            if (view != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                TextView textView = (TextView) view.findViewById(R.id.label);
                action.applyIcon(imageView);
                // Custom actions are labelled with the user's chosen name, others with their
                // string resource.
                textView.setText(
                        action.type != ResultAction.TYPE_CUSTOM ? getResources().getString(action.labelRes) :
                                prefs.getString("g_preferences_custom_url_name", ""));
                if (action.type == ResultAction.TYPE_CUSTOM) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String custom = prefs.getString("g_preferences_custom_url_string", "");
                            if (custom != null) {
                                try {
                                    // {code} in the template is replaced with the URL-encoded
                                    // contents, so "a b&c" becomes "a+b%26c". A valid URL is
                                    // opened, and anything else is searched as text; errors are
                                    // only printed.
                                    custom = custom.replace("{code}", URLEncoder.encode("" + resultItem.getDisplayContents(), "utf-8"));
                                    if (URLUtil.isValidUrl(custom))
                                        resultItem.openUrl(custom);
                                    else
                                        resultItem.searchText(custom);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                    });
                } else {
                    // The inner listener logs the action with its name and, for Wi-Fi action id 1,
                    // shows the clipboard toast; it is handed to ResultActionClickListener with
                    // the item and action id.
                    view.setOnClickListener(
                            new ResultActionClickListener(resultItem, action.actionId, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Analytics.getInstance().logEvent("RESULT_ACTION", "type", "" + resultItem.getType().toString(), "format", "" + result.getBarcodeFormat().toString(), "action", resultItem.getActionName(action.actionId));
                                    if (action.actionId == 1 && resultItem.getType() == ParsedResultType.WIFI) {
                                        try {
                                            Toast.makeText(getActivity(), R.string.result_toast_clipboard_worning, Toast.LENGTH_LONG).show();
                                        } catch (Throwable t) {
                                        }
                                    }
                                }
                            })
                    );
                }
            }
        }
        // The default is the inverse of the remote isUrlInfEnabled flag. The supplement view
        // cleared earlier is passed in as the target, and the completion callback does nothing.
        if (prefs.getBoolean("g_preferences_retrieve_url_data", !RemoteConfigManager.getInstance().isUrlInfEnabled())) {
            UrlDataFetcher.fetch(supplementTextView,
                    resultItem.getLinkTarget(),
                    historyDb,
                    getContext(),
                    false,
                    (displayVals, index) -> {
                    });
        }
    }

    /**
     * The request code is not checked. Any grant repeats the export with save permission set,
     * using the bound historyId and the last CSV flag.
     */
    public void onSavePermissionResult(int requestCode, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BulkResultStore.export(getActivity(), true, resultText, historyId, exportCsv, 13, false, -1L, -1L, false, null, null);
        }
    }

    /**
     * Returns a copy one element longer, with action at index and later elements shifted right;
     * [a,b,c] with index 1 gives [a,X,b,c]. An index outside 0..length makes arraycopy throw, and
     * the original array is returned unchanged.
     */
    public ResultAction[] insertAction(ResultAction[] array, ResultAction action, int index) {
        try {
            ResultAction[] newArray = new ResultAction[array.length + 1];
            System.arraycopy(array, 0, newArray, 0, index);
            newArray[index] = action;
            System.arraycopy(array, index, newArray, index + 1, array.length - index);
            return newArray;
        } catch (Throwable t) {
        }
        return array;
    }


    /**
     * Underlines the whole text and makes the view open it as a URI; if building the span fails,
     * the plain text is shown with the same click behavior.
     */
    void setUnderlinedText(final CharSequence text, TextView textView) {
        try {
            final SpannableString contentText = new SpannableString(text);
            contentText.setSpan(new UnderlineSpan(), 0, contentText.length(), 0);
            textView.setText(contentText);
        } catch (Exception e) {
            textView.setText(text);
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text.toString()));
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // If no activity can handle the intent or starting it is refused,
                    // ResultItem.openFallback gets the intent and text instead.
                    getActivity().startActivity(intent);
                } catch (SecurityException | ActivityNotFoundException ignored) {
                    ResultItem.openFallback(getActivity(), intent, text.toString());
                }
            }
        });
    }

    /**
     * With history saving on, the popup has four icons and the first deletes the entry; with it
     * off, only the two export icons remain, so each position shifts down by one. Delete and the
     * fourth icon cast the host to BarcodeCaptureActivity.
     */
    public void showOptionsMenu(View view) {
        final boolean historyEnabled = prefs.getBoolean("g_preferences_save_to_history", true);
        final ColorPickerPopup popup = new ColorPickerPopup(getActivity(), historyEnabled ? new int[]{
                R.drawable.clearhistory,
                R.drawable.export_txt,
                R.drawable.export_csv,
                R.drawable.d_create
        } : new int[]{
                R.drawable.export_txt,
                R.drawable.export_csv});
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
        }
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.showAsDropDown(view, -getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_xoffset),
                -getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_yoffset));
        popup.setSelectListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == 0 && historyEnabled) {
                    // Deleting resets historyId and then leaves the screen through onBackPressed.
                    BulkResultStore.deleteEntry(getActivity(), historyId, favoriteOnly, favoriteState);
                    historyId = -1;
                    popup.dismiss();
                    ((BarcodeCaptureActivity) getActivity()).onBackPressed();
                } else if ((position == 0 && !historyEnabled) || (position == 1 && historyEnabled)) {
                    showShareMenu(popup, view, resultText, historyId, false);
                } else if ((position == 1 && !historyEnabled) || (position == 2 && historyEnabled)) {
                    showShareMenu(popup, view, resultText, historyId, true);
                } else if (position == 3) {
                    if (getActivity() != null)
                        ((BarcodeCaptureActivity) getActivity()).showResultMessage(-1, historyId, favoriteOnly);
                    popup.dismiss();
                }
            }
        });
    }

    /**
     * On API 21+ it tries an icon popup placed left of the anchor by 97% of its width and level
     * with its top, so a 100px by 40px anchor gives offsets -97 and -40. Choice 0 shares and
     * anything above saves, and both paths call exportResult with the csv flag.
     */
    public void showShareMenu(PopupWindow popup, View view, String result, int id, boolean csv) {
        boolean oldStyle = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                final IconPopupWindow shareMenu = new IconPopupWindow(getActivity());
                shareMenu.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    shareMenu.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
                }
                shareMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                shareMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                shareMenu.setOutsideTouchable(true);
                shareMenu.setFocusable(true);
                int xoff = (int) (-view.getWidth() * 0.97);
                shareMenu.showAsDropDown(view, xoff, -view.getHeight());
                shareMenu.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        exportResult(result, id, csv, position > 0);
                        shareMenu.dismiss();
                        popup.dismiss();
                    }
                });
                oldStyle = false;
            } catch (Throwable t) {
            }
        }
        // Older APIs, or a failure while building the popup, fall back to a single-choice dialog
        // offering Share and Save.
        if (oldStyle) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(new String[] {
                    getActivity().getString(R.string.button_share),
                    getActivity().getString(R.string.save)
            }, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    exportResult(result, id, csv, which > 0);
                    dialog.dismiss();
                }
            });

            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        }
    }
}

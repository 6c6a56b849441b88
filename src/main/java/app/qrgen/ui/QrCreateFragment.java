/*
 * Shows one generated code. onCreate reads the template data, the template index and the history
 * ids from the arguments set by newInstance. onCreateView then renders the bitmap through
 * BarcodeRenderer, writes or replaces its history record, and wires the rename, favorite, share
 * and save controls. recordId, starred and customName are shared state: they are filled from the
 * stored record after rendering, then read or changed by the button handlers, the rename listeners
 * and the save and delete methods. A SecurityException while saving to the gallery starts a
 * storage permission request, whose answer is handled in onStoragePermissionResult.
 */
package app.qrgen.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import common.CameraHost;
import encode.EncodeException;
import scan.ScanResult;
import render.BarcodeRenderer;
import com.lizma.scan.R;

public class QrCreateFragment extends Fragment {
    private static final String ARG_DATA = "data";
    private static final String ARG_INDEX = "index";
    private static final String ARG_RECORD_ID = "insert_data";
    public static final String TAG = QrCreateFragment.class.getName();
    private static final String ARG_MY_QR = "my_qr";
    private Bundle dataBundle;
    int index;
    history.BulkResultStore historyDb;
    /**
     * -1 means no history record yet; onCreateView then inserts one and stores its id here.
     */
    public int recordId = -1;

    boolean exportCsv = false;
    /**
     * Favorite flag as 0 or 1, read from the stored record and toggled by the star button.
     */
    int starred = 0;
    /**
     * Name set by the user; when it is empty, getDisplayName falls back to the template title.
     */
    String customName = "";
    /**
     * True when index points past the built-in icons, that is, at a custom template.
     */
    boolean isCustom = false;
    Bitmap qrBitmap;
    /**
     * Set only when rendering produced a bitmap; it gates writing the history record.
     */
    boolean hasBitmap = false;
    /**
     * Non-negative only for the user's own contact code, whose history id is kept in the
     * my_contact preferences under db_id.
     */
    int myQrId = -1;

    /**
     * Uses 7/8 of the shorter screen side, capped at 512 pixels. A 1080x1920 screen gives 945,
     * which is capped to 512, while 480x800 gives 420. Without a window manager the cap itself is
     * returned.
     */
    public static int getQrSize(Activity activity){
        WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        if(wm!=null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            return Math.min(Math.min(width, height) * 7 / 8, 512);
        }
        return 512;
    }

    // Writes the bitmap as a JPEG into the shared pictures collection and returns the relative folder
    private String saveBitmapToGallery(Bitmap bitmap) {
        // The returned folder is what saveImage shows to the user, even when no row could be
        // inserted.
        String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + getResources().getString(R.string.app_name);

        final ContentValues contentValues = new ContentValues();
        // The current time in milliseconds serves as the file name, so successive saves get
        // distinct names.
        contentValues.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, "" + System.currentTimeMillis());
        contentValues.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // Only on API 29 and later is the folder stored, and the row is created pending so other
        // apps don't see a half-written image until the flag is cleared below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            contentValues.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }

        final ContentResolver resolver = requireActivity().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        // A null URI means the insert was refused; nothing is written, but the folder is still
        // returned.
        if (uri == null) {
            return relativeLocation;
        }

        try (OutputStream stream = resolver.openOutputStream(uri)) {
            if(stream != null) {
                // JPEG at quality 90; a null stream writes nothing, yet the row is still finalised
                // below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
        } catch (IOException e) {
            // On a write failure the half-written row is deleted. If deleting also fails, the row
            // is un-pended and observers are notified before that error is thrown out of the
            // method.
            try {
                resolver.delete(uri, null, null);
            } catch (Throwable deleteError) {
                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        contentValues.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
                        resolver.update(uri, contentValues, null, null);
                    }
                    resolver.notifyChange(uri, null);
                } catch (Throwable ignored) {

                }
                throw deleteError;
            }
        } catch (Throwable ignored) {

        }

        // Clearing IS_PENDING and DATE_EXPIRES publishes the image. This runs after the write
        // whatever its outcome, and any error here is ignored.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                contentValues.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
                resolver.update(uri, contentValues, null, null);
            }
            resolver.notifyChange(uri, null);
        } catch (Throwable ignored) {

        }
        return relativeLocation;
    }

    /**
     * Packs the template data and ids into arguments so the system can recreate the fragment;
     * onCreate unpacks them. Pass -1 as recordId to create a new record, and -1 as myQrId for any
     * code but the user's own.
     */
    public static QrCreateFragment newInstance(Bundle bundle, int index, int recordId, int myQrId) {
        QrCreateFragment fragment = new QrCreateFragment();
        Bundle args = new Bundle();
        args.putBundle(ARG_DATA, bundle);
        args.putInt(ARG_INDEX, index);
        args.putInt(ARG_RECORD_ID, recordId);
        args.putInt(ARG_MY_QR, myQrId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this empty constructor to recreate the fragment; all state comes from
     * the arguments.
     */
    public QrCreateFragment() {

    }

    /**
     * Writes the bitmap to one fixed file in the cache's images folder, overwriting the previous
     * share, and returns a FileProvider URI for it. Any failure, including a null bitmap, is
     * logged and yields null.
     */
    private Uri cacheBitmapForShare(Bitmap bitmap){
        File folder = new File(getActivity().getCacheDir(), "images");

        Uri bmpUri = null;
        try {
            folder.mkdirs();
            File file = new File(folder, "shared_QR.jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
            bmpUri = FileProvider.getUriForFile(getActivity(), getResources().getString(R.string.file_provider_authority), file);
        } catch (Throwable e) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return bmpUri;
    }

    private void shareImage(Uri uri){
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setType("image/jpeg");
        startActivity(intent);
    }

    /**
     * Opens this app's system details page, where the user can grant permissions by hand. A null
     * activity or any failure to start the page does nothing.
     */
    public static void openAppSettings(Activity context) {
        if (context == null) {
            return;
        }
        try {
            final Intent i = new Intent();
            i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + context.getPackageName()));
            // New task, no history and excluded from recents, so the settings screen does not stay
            // in this app's back stack or recents list.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(i);
        } catch (Throwable ignored) {

        }
    }

    /**
     * exportCsv is kept so onStoragePermissionResult can save with the same value later.
     */
    public void saveQr(boolean csv, boolean save){
        exportCsv = csv;
        // Exports under the current display name and record id; the remaining fixed arguments
        // match those in onStoragePermissionResult.
        history.BulkResultStore.export(getActivity(), save, getDisplayName(), recordId, csv, 13, false, -1L, -1L, false, null, null);
    }

    /**
     * Clearing the stored db_id for the user's own code makes the next creation insert a new
     * record instead of replacing the deleted one.
     */
    public void deleteQr(boolean favoritesOnly){
        if(myQrId >= 0){
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("my_contact", Context.MODE_PRIVATE);
            if(sharedPreferences.contains("db_id")){
                sharedPreferences.edit().remove("db_id").apply();
            }
        }
        history.BulkResultStore.deleteEntry(getActivity(), recordId, favoritesOnly, starred);
    }

    /**
     * Returns null when there is no template data or the data cannot be encoded; onCreateView
     * treats both cases as a failed render.
     */
    public BarcodeRenderer buildEncoder(){
        if(dataBundle == null)
            return null;
        int size = getQrSize(getActivity());
        try {
            return new BarcodeRenderer(getActivity(),
                    dataBundle, size, true);
        } catch (EncodeException e) {
            return null;
        }
    }

    /**
     * Template title used as the rename hint; unlike getDisplayName, it ignores any custom name.
     */
    String getHintText(){
        if(isCustom){
            return qr.create.QrCreateConfig.CUSTOM_TITLES[getIconIndex()].toString();
        } else {
            return getResources().getString(qr.create.QrCreateConfig.TITLES[getIconIndex()]);
        }
    }

    int getIconIndex(){
        // custom templates are indexed after the built-in ones
        int iconIndex = index;
        // With 11 built-in icons, index 13 maps to custom entry 2.
        if(index > qr.create.QrCreateConfig.ICONS.length-1)
            iconIndex = index - qr.create.QrCreateConfig.ICONS.length;
        return iconIndex;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            dataBundle = args.getBundle(ARG_DATA);
            index = args.getInt(ARG_INDEX);
            if(args.containsKey(ARG_RECORD_ID))
                recordId = args.getInt(ARG_RECORD_ID);
            // Indexes beyond the last built-in icon name custom templates; getIconIndex maps them
            // back into the custom lists.
            if(index > qr.create.QrCreateConfig.ICONS.length-1){
                isCustom = true;
            }
            if(args.containsKey(ARG_MY_QR))
                myQrId = args.getInt(ARG_MY_QR, -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_qr, container, false);
        TextView nameView = v.findViewById(R.id.qr_name_view);
        ImageView iconView = v.findViewById(R.id.qr_icon_view);
        // All custom templates show the same generic icon; built-in ones use their own.
        iconView.setImageResource(isCustom ? R.drawable.ic_intent : qr.create.QrCreateConfig.ICONS[getIconIndex()]);
        View shareBtn = v.findViewById(R.id.share_qr_btn);
        View saveBtn = v.findViewById(R.id.save_qr_btn);
        ((ImageView)shareBtn.findViewById(R.id.btn_icon)).setImageResource(R.drawable.ic_share);
        ImageView shareIcon = shareBtn.findViewById(R.id.btn_icon);
        ImageView saveIcon = saveBtn.findViewById(R.id.btn_icon);
        final ImageView favoriteBtn = v.findViewById(R.id.btn_favorite);
        final ImageView renameBtn = v.findViewById(R.id.btn_rename);
        ImageView qrImageView = v.findViewById(R.id.qr_image_view);

        historyDb = new history.BulkResultStore(getContext(), false);
        // A null encoder makes render throw, which lands in the catch below: the toast shows but
        // the screen stays open.
        BarcodeRenderer encoder = buildEncoder();
        try{
            qrBitmap = encoder.render();
            if(qrBitmap != null){
                hasBitmap = true;
                qrImageView.setImageBitmap(qrBitmap);
            } else {
                // A null bitmap means the template can't be drawn: the user is told, the screen
                // closes itself and the failure is logged.
                Toast.makeText(getContext(), isCustom ? R.string.custom_template_unsupported : R.string.template_unsupported, Toast.LENGTH_LONG).show();
                // Back waits until this screen is made: taken while it is being made, it left
                // this screen over the one it returned to.
                final Activity activity = getActivity();
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.onBackPressed();
                    }
                });
                // The failure event carries the encode type from the data bundle and the encoder's
                // format.
                app.result.Analytics.getInstance().logEvent("CREATE", "create", "fail", "type", dataBundle.getString("ENCODE_TYPE"), "format", encoder.format.toString());
            }
        } catch(Throwable t){
            // Any exception, including the null-encoder case, shows the same message but leaves
            // the screen open; hasBitmap stays false, so no record is written.
            Toast.makeText(getContext(), isCustom ?  R.string.custom_template_unsupported : R.string.template_unsupported, Toast.LENGTH_LONG).show();
            app.result.Analytics.getInstance().logEvent("CREATE", "create", "fail", "type", dataBundle.getString("ENCODE_TYPE"), "format", encoder != null ? encoder.format.toString() : null);
        }
        // Only a rendered code becomes a history entry, stamped with the current time.
        if(hasBitmap) {
            ScanResult result = new ScanResult(encoder.getText(), null, QrResultFragment.convertFormat(encoder.format), System.currentTimeMillis());
            app.result.Analytics.getInstance().logEvent("CREATE", "create", "success", "type", dataBundle.getString("ENCODE_TYPE"), "format", encoder.format.toString());
            // recordId -1 means a fresh creation; otherwise the record given in the arguments is
            // replaced with the new content.
            if (recordId == -1) {
                // For the user's own code, the id remembered under db_id is reused while that
                // record still exists, so repeated edits keep one history entry. Otherwise a new
                // record is inserted and its id remembered.
                if(myQrId >= 0){
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("my_contact", Context.MODE_PRIVATE);
                    if(sharedPreferences.contains("db_id")
                            && history.BulkResultStore.recordExists(getActivity(), sharedPreferences.getInt("db_id", -1))){
                        recordId = sharedPreferences.getInt("db_id", -1);
                        recordId = historyDb.replaceRecord(recordId, getActivity(), result, encoder.getLabel());
                    } else {
                        recordId = historyDb.insertRecord(getActivity(), result, encoder.getLabel(), true);
                        sharedPreferences.edit().putInt("db_id", recordId).apply();
                    }
                } else {
                    recordId = historyDb.insertRecord(getActivity(), result, encoder.getLabel(), true);
                }
                // A newly inserted record has no custom name yet.
                customName = "";
            } else {
                recordId = historyDb.replaceRecord(recordId, getActivity(), result, encoder.getLabel());

            }
            // Reading the record back gives starred from column 5 and the custom name from column
            // 8, so a replaced record keeps showing its stored favorite flag and name. The cursor
            // is closed here.
            Cursor record = history.BulkResultStore.query(getActivity(), recordId);
            if(record != null) {
                if (record.moveToFirst()) {
                    starred = record.getInt(5);
                    customName = record.getString(8);
                }
                record.close();
            }
            nameView.setText(getDisplayName());
        }

        renameBtn.setOnClickListener(new ShowRenameDialogListener(this, nameView));

        // The star reflects starred, which stays 0 if no record was read.
        favoriteBtn.setImageResource(starred > 0 ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);

        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between 0 and 1 and writes the new value to recordId at once.
                starred = starred > 0 ? 0 : 1;
                favoriteBtn.setImageResource(starred > 0 ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);
                history.BulkResultStore.setFavorite(getActivity(), recordId, starred);
            }
        });

        shareIcon.setImageResource(R.drawable.ic_share);
        ((TextView)shareBtn.findViewById(R.id.btn_summary)).setText(R.string.share);
        saveIcon.setImageResource(R.drawable.ic_save);
        ((TextView)saveBtn.findViewById(R.id.btn_summary)).setText(R.string.save);

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null URI, for example from a null bitmap, skips sharing, but the share event
                // is still logged.
                Uri contentUri = cacheBitmapForShare(qrBitmap);
                if(contentUri != null)
                    shareImage(contentUri);
                app.result.Analytics.getInstance().logEvent("created_qr_share");
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.result.Analytics.getInstance().logEvent("created_qr_save");
                try {
                    try {
                        // A SecurityException from the image write starts the storage permission
                        // flow below.
                        saveImage();
                    }
                    catch (SecurityException e){
                        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                            // No rationale to show together with a false flag means the user was
                            // asked before and declined further prompts, so only the settings page
                            // can grant the permission. On the first ask the rationale check is
                            // also false, but the flag still holds its default true, so the
                            // request is made and the flag is cleared.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    && !getActivity().getSharedPreferences("adafs", Context.MODE_PRIVATE).getBoolean("fad13asds", true)) {
                                openAppSettings(getActivity());
                            } else {
                                String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The answer is handled by onStoragePermissionResult, which does
                                // not check the request code.
                                ActivityCompat.requestPermissions(getActivity(), storagePermissions, 14);
                                getActivity().getSharedPreferences("adafs", Context.MODE_PRIVATE).edit().putBoolean("fad13asds", false).apply();
                            }
                        }
                    }
                } catch (Throwable ignored){

                }
            }
        });

        TextView labelView = v.findViewById(R.id.qr_label_view);
        // The label is shown even when rendering failed, as long as an encoder was built.
        if(encoder != null)
            labelView.setText(encoder.getLabel());

        // The host activity must implement CameraHost, or this cast throws.
        if(getActivity() != null && !isDetached())
            ((CameraHost)getActivity()).onViewCreated(v, null, QrResultFragment.PREV_TAG);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A non-empty custom name wins. Otherwise the template title is used: from CUSTOM_TITLES for
     * custom templates, or from the TITLES string resources for built-in ones.
     */
    String getDisplayName(){
        if(customName != null && !"".equals(customName)){
            return customName;
        }
        if(isCustom){
            return qr.create.QrCreateConfig.CUSTOM_TITLES[getIconIndex()].toString();
        }
        return getResources().getString(qr.create.QrCreateConfig.TITLES[getIconIndex()]);
    }

    /**
     * On a grant this saves only the history record, using exportCsv from saveQr; no image is
     * written here.
     */
    public void onStoragePermissionResult(int requestCode, int[] grants){
        // An empty grants array, as after an interrupted request, counts as denied.
        if(grants.length > 0 && grants[0]==PackageManager.PERMISSION_GRANTED){
            history.BulkResultStore.export(getActivity(), true, getDisplayName(), recordId, exportCsv, 13, false, -1L, -1L, false, null, null);
        }
    }

    /**
     * Shows the folder name returned by saveBitmapToGallery; a SecurityException from the write
     * reaches the save button's handler.
     */
    public void saveImage(){
        String result = saveBitmapToGallery(qrBitmap);
        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
    }

}

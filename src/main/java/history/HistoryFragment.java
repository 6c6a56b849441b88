/*
 * Shows stored scan results in a RecyclerView, as the full history, the favorites only, or the
 * rows of one batch scan between the bulk_id and bulk_end timestamps. A Loader queries the history
 * content provider, and each finished cursor is swapped into the adapter, after which
 * updateToolbar syncs the host activity's toolbar, the drawer lock and the empty view. Swipe
 * removal, undo, batch selection, type filtering from the end drawer, renaming, favorites,
 * sharing, CSV import and export all write through BulkResultStore and then call reloadHistory to
 * restart the loader. The host activity must be a BarcodeCaptureActivity, since toolbar and result
 * calls cast to it.
 */
package history;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.qrgen.ui.IconAdapter;
import app.qrgen.ui.IconPopupWindow;
import app.result.Analytics;
import scan.ScanFormat;
import scan.ScanResult;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.lizma.scan.R;
import common.CameraHost;
import common.ViewUtils;
import share.ShareItem;
import store.HistoryContract;
import store.HistoryItem;

import java.util.ArrayList;

import qr.create.CreateOptionFragment;

public class HistoryFragment extends Fragment {
    /**
     * Tags passed to the host in onCreateView and onResume; favoritesOnly takes priority over
     * bulkId when picking one.
     */
    public static final String historyTag = HistoryFragment.class.getName();
    public static final String favoritesTag = HistoryFragment.class.getName() + "Fav";
    public static final String batchTag = HistoryFragment.class.getName() + "Batch";
    /**
     * Id under which loaderCallbacks.onCreateLoader builds the HistoryLoader; any other id gets a
     * null loader.
     */
    private static final int LOADER_ID = 2;
    RecyclerView recyclerView;
    View noItemsView;
    LoaderManager loaderManager;
    TextView emptyTitleView;
    TextView emptyDetailView;
    View snackBar;
    /**
     * Extras of the row last removed by swipe, kept so the snackbar action can restore it.
     */
    Bundle selectedBundle;
    /**
     * Last export request, stored by exportItems so the permission callback can repeat it with the
     * same arguments.
     */
    int exportRowId = -1;
    String exportName = null;
    boolean exportCsv = false;
    CameraHost listener;
    /**
     * Time bounds of the last export request; the delete confirmations also set them to bulkId and
     * -1.
     */
    long endTime = -1;
    long startTime = -1;
    public boolean favoritesOnly = false;
    /**
     * Batch range start timestamp; any value of 0 or more switches the fragment to the batch range
     * query and batch title.
     */
    public long bulkId = -1;
    public long bulkEnd = -1;
    public int bulkCount = -1;
    DrawerLayout drawerLayout;
    private BulkResultStore historyHelper;
    /**
     * Set once onCreateLoader has run, and handed to BulkResultStore.restartLoader on every
     * reload.
     */
    boolean loadRequested = false;
    private HistoryAdapter adapter;


    /**
     * Packs the arguments that onCreate reads back; pass -1 for bulkId, end and bulkCount to show
     * the plain history or favorites.
     */
    public static HistoryFragment newInstance(long bulkId, long end, int bulkCount, boolean favoritesOnly) {
        HistoryFragment frag = new HistoryFragment();
        Bundle b = new Bundle();
        b.putBoolean("fav", favoritesOnly);
        b.putLong("bulk_id", bulkId);
        b.putLong("bulk_end", end);
        b.putInt("bulk_count", bulkCount);
        frag.setArguments(b);
        return frag;
    }


    /**
     * The position and height travel in the loader args, and onLoadFinished applies that height to
     * the view at that position once the new cursor arrives.
     */
    private void restartLoaderWithHeight(int position, int height) {
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("height", height);
        this.historyHelper.restartLoader(this.loaderManager, this.loaderCallbacks, this.loadRequested, args);
    }

    /**
     * The snackbar hides itself after 2000 ms unless the undo action slides it out first.
     */
    private void showSnackBar() {
        ViewUtils.slideIn(snackBar);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.slideOut(snackBar);
            }
        }, 2000);
    }

    /**
     * Updates the toolbar, the drawer lock and the empty view to the current list state
     */
    void updateToolbar() {
        // Can run from loader callbacks after the fragment has left its activity, so it does
        // nothing then.
        if (getActivity() == null) {
            return;
        }

        // Batch mode replaces the title with the selection count, for example "3 selected" when
        // adapter.selectedCount is 3.
        if (adapter.batchMode) {
            ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setTitle(getActivity().getResources().getString(R.string.selected_codes, adapter.selectedCount));
        }

        ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setMenuEnabled(adapter.getCursor() != null && adapter.getCursor().getCount() > 0);

        // drawerLayout is only assigned near the end of onCreateView, after the first
        // setBrowseMode call, so it can still be null here.
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode((adapter.getCursor() != null && adapter.getCursor().getCount() > 0 && !adapter.batchMode) ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Rows exist but the type filter left none in adapter.items, so the empty view shows the
        // filter message and hides its title.
        if (adapter.getCursor() != null && adapter.getCursor().getCount() > 0 && adapter.typeFilter != null && adapter.items != null && adapter.items.size() == 0) {
            this.noItemsView.setVisibility(View.VISIBLE);

            emptyDetailView.setText(R.string.filter_empty);
            emptyTitleView.setVisibility(View.GONE);
        }
        else if (adapter.items != null && adapter.items.size() > 0) {
            this.noItemsView.setVisibility(View.GONE);
            emptyTitleView.setVisibility(View.VISIBLE);
        }


        ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setRightIcon(adapter.batchMode ? R.drawable.clearhistory : adapter.typeFilter != null ? R.drawable.filter_list : R.drawable.filter_list_off);

    }

    /**
     * Leaves batch mode through the adapter, and restores the browse toolbar only when the adapter
     * reports a change; the title shows the batch count when bulkId is 0 or more, else the history
     * title.
     */
    boolean setBrowseMode(boolean enable) {
        boolean update = adapter.setBrowse(enable);
        if (update && getActivity() != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setRightIcon(adapter.typeFilter != null ? R.drawable.filter_list : R.drawable.filter_list_off);
            ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setBackVisible(false);
            ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setTitle(bulkId >= 0 ? getActivity().getResources().getString(R.string.batch_scan_his_title, bulkCount) : getActivity().getResources().getString(R.string.screen_title_history));

            ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setHomeEnabled(true);
        }
        // Runs even when nothing changed, so the menu, drawer lock and empty view still follow the
        // current cursor.
        this.updateToolbar();
        return update;
    }

    /**
     * Switches the toolbar and the drawer into batch selection mode
     */
    void enterBatchMode() {
        // Called from the adapter's mode callback, which can come after detach.
        if (getActivity() == null) {
            return;
        }

        // The filter drawer stays closed while items are being selected; updateToolbar keeps it
        // locked until batch mode ends.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setRightIcon(R.drawable.clearhistory);
        ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setBackVisible(true);
        ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setHomeEnabled(false);
    }

    /**
     * Stores the request so onRequestPermissionsResult can repeat it after a permission prompt.
     * Row id -1 exports the whole list, and with an empty list only a toast is shown.
     */
    public void exportItems(final String name, final int rowId, boolean csv, boolean save, long start, long end, boolean overwrite) {
        exportCsv = csv;
        exportRowId = rowId;
        exportName = name;
        startTime = start;
        endTime = end;
        // Only a whole-list export is checked for emptiness; a single row id goes straight to the
        // store.
        if (rowId == -1 && adapter.getItemCount() == 0) {
            int msg = (this.favoritesOnly) ? R.string.history_empty_detail_fav : R.string.history_empty_detail;
            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            return;
        }

        // In batch mode the live cursor and item list go along so only the selection is exported;
        // otherwise both are null and the store uses the time range and favorites flag.
        BulkResultStore.export(getActivity(), save, name, rowId, csv, 13, this.favoritesOnly, start, end, overwrite, adapter.batchMode ? adapter.getCursor() : null, adapter.batchMode ? adapter.items : null);
    }

    /**
     * Opens a document picker for CSV files with request code 5, which onActivityResult matches.
     */
    public void importFile(String typeFilter, int position, boolean force) {
        try {
            Intent intent;
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            // Multiple selection is only requested where the platform supports
            // EXTRA_ALLOW_MULTIPLE.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            intent.setType("text/comma-separated-values");
            startActivityForResult(intent, 5);
        } catch (Throwable e) {
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.ACTION_OPEN_DOCUMENT, true);
                intent.setType("text/*");
                startActivityForResult(intent, 5);
            } catch (Throwable ex) {
                Analytics.getInstance().logEvent("import_intent_not_found");
                Toast.makeText(getContext(), this.getActivity().getString(R.string.intent_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Show the detail screen
     */
    public boolean openItem(int id) {
        // Columns 0 to 4 of the projection are read below as raw text, display text, format name,
        // timestamp and raw bytes.
        Cursor cur = getActivity().getContentResolver().query(HistoryContract.CONTENT_URI, BulkResultStore.PROJECTION,
                "id =? ",
                new String[]{id + ""},
                "timestamp DESC");
        if (cur != null) {
            if (cur.moveToFirst()) {
                String display = null;
                String raw = null;
                String format = null;
                long time = 0;
                String rawBytes = null;
                raw = cur.getString(0);
                display = cur.getString(1);
                format = cur.getString(2);
                time = cur.getLong(3);
                rawBytes = cur.getString(4);
                // ScanFormat.valueOf throws IllegalArgumentException if the stored format name
                // is not a constant of the enum.
                ScanResult r = new ScanResult(raw, null, ScanFormat.valueOf(format), time);
                ShareItem data = new ShareItem(r, display, rawBytes);
                // The result screen opens only when ShareItem yields data; the method still
                // returns true because the query returned a cursor.
                if (data.getData() != null) {
                    ((BarcodeCaptureActivity) getActivity()).showResult(data.getData(), this.favoritesOnly, id);
                }
            }
            cur.close();
            return true;
        }
        // False only when the provider returned no cursor at all.
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The activity may be gone by the time the picker returns, so the import only starts while
        // it is attached.
        if (requestCode == 5 && data != null && getActivity() != null) {

            ((BarcodeCaptureActivity) getActivity()).setImportUris(BulkResultStore.collectUris(getActivity(), data, false, 15, new Runnable() {
                @Override
                public void run() {
                    reloadHistory();
                }
            }));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a CameraHost leaves listener null, and every use of it below checks
        // for that.
        if (context instanceof CameraHost) {
            listener = (CameraHost) context;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults match the -1 values newInstance uses for the plain list, so a fragment built
        // without arguments shows the full history.
        Bundle b = getArguments();
        if (b != null) {
            favoritesOnly = b.getBoolean("fav", false);
            bulkId = b.getLong("bulk_id", -1);
            bulkEnd = b.getLong("bulk_end", -1);
            bulkCount = b.getInt("bulk_count", -1);
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Reset because the view and its loader state are built anew each time the view is
        // created.
        loadRequested = false;
        this.loaderManager = LoaderManager.getInstance(this);

        // The adapter starts with no cursor; the first reloadHistory below fills it.
        adapter = new HistoryAdapter(getActivity(), null, this.favoritesOnly, bulkId);

        if (getActivity() != null) {
            ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setMenuEnabled(false);

            ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setRightIcon(adapter.typeFilter != null ? R.drawable.filter_list : R.drawable.filter_list_off);
        }

        View view = inflater.inflate(R.layout.fragment_history, container,
                false);

        // Pads the layout by the host's top inset, or by nothing when no CameraHost is attached.
        ViewUtils.applyTopInset(view, listener != null ? listener.getTopInset() : 0);


        snackBar = view.findViewById(R.id.snack_bar);

        historyHelper = new BulkResultStore(getContext(), false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        noItemsView = view.findViewById(R.id.no_items_view);

        emptyTitleView = noItemsView.findViewById(R.id.history_title);

        emptyDetailView = noItemsView.findViewById(R.id.history_detail);

        // A batch range shows no detail text when empty, while history and favorites show their
        // own empty message.
        if (bulkId >= 0) {
            emptyDetailView.setText("");
        } else {
            emptyDetailView.setText((this.favoritesOnly) ? R.string.history_empty_detail_fav : R.string.history_empty_detail);
        }


        recyclerView.setAdapter(adapter);

        // The ParsedResult callback drives swipe and drag on the list, and the adapter keeps the
        // helper so its rows can start drags.
        ItemTouchHelper.Callback callback =
                new ParsedResult(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        adapter.touchHelper = touchHelper;


        adapter.itemListener = new HistoryAdapter.ItemListener() {

            @Override
            public void onItemMenu(RecyclerView.ViewHolder viewHolder, HistoryViewHolder holder, View anchor, final int menuPosition, final int offset, int id, final int favorite, String display, final String oldName, String defText, long timestamp, long lastId) {
                if (id == 0) {
                    // With both bounds set the item stands for a time range, so deleting it asks
                    // first and removes every row in that range; otherwise the tap goes to the
                    // adapter.
                    if (timestamp >= 0 && lastId >= 0) {
                        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setMessage(
                                getResources().getString(R.string.msg_sure_date, oldName)
                        );
                        alertDialogBuilder.setCancelable(true);
                        alertDialogBuilder.setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The export fields are reset to this batch start with no
                                        // end before the range is deleted.
                                        startTime = bulkId;
                                        endTime = -1;

                                        BulkResultStore.deleteRange(getActivity(), favoritesOnly, timestamp, lastId);
                                        reloadHistory();
                                        dialog.dismiss();
                                    }
                                });
                        alertDialogBuilder.setNegativeButton(R.string.button_cancel, null);
                        alertDialogBuilder.show();
                    }
                    else {
                        adapter.onItemTapped(viewHolder, offset);
                    }
                } else if (id == 1) {
                    // Returns early so the item menu stays open under the export popup that is
                    // anchored to it.
                    showShareMenu(holder, anchor, display, menuPosition, false, timestamp, lastId);
                    return;
                } else if (id == 2) {
                    showShareMenu(holder, anchor, display, menuPosition, true, timestamp, lastId);
                    return;
                } else if (id == 3) {
                    // Falls through to dismiss the item menu after the share chooser starts.
                    shareItems(menuPosition, timestamp, lastId);
                } else if (id == 4) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    final View dialogView = getLayoutInflater().inflate(R.layout.edit_name_field, null);

                    alertDialogBuilder.setView(dialogView);
                    final EditText text = dialogView.findViewById(R.id.name);
                    text.setText(oldName);
                    text.setHint(defText);
                    alertDialogBuilder.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String name = text.getText().toString();
                                    // Blank or whitespace-only input keeps the old name; otherwise
                                    // the trimmed text is stored for the row id in menuPosition.
                                    if (name != null && !name.trim().equals("")) {
                                        name = name.trim();
                                        BulkResultStore.rename(getActivity(), menuPosition, name);
                                    }
                                }
                            });
                    alertDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    holder.dismiss();
                    alertDialogBuilder.show();
                    return;
                } else if (favoritesOnly && id == 5) {
                    BulkResultStore.setFavorite(getActivity(), menuPosition, favorite > 0 ? 0 : 1);
                    reloadHistory();
                } else if ((!favoritesOnly && id == 5) || (favoritesOnly && id == 6)) {
                    if (getActivity() != null) {
                        ((CreateOptionFragment.CreateOptionListener) getActivity()).showResultMessage(-1, menuPosition, favoritesOnly);
                    }
                } else {
                    // Unknown ids return without dismissing the menu.
                    return;
                }
                holder.dismiss();
            }

            @Override
            public void onToggle(int rowId, int itemPosition, int favorite) {
                // Same flip as the favorites menu entry: a favorite above 0 becomes 0, any other
                // becomes 1.
                BulkResultStore.setFavorite(getActivity(), rowId, favorite > 0 ? 0 : 1);
                reloadHistory();
            }

            @Override
            public void onModeChanged(boolean batchMode, int selectedCount, int totalCount) {
                if (batchMode) {
                    enterBatchMode();
                }
                // Called for both directions, so leaving batch mode still refreshes the title and
                // drawer lock.
                updateToolbar();
            }

            @Override
            public void onDataChanged(int to, int from, long movedTime, int movedOrder, int targetOrder, int movedId, long targetTime, int targetId) {
                // Drag reordering only writes the new order through the store; the list is not
                // reloaded here.
                historyHelper.updateItem(to, from, movedTime, movedOrder, targetOrder, movedId, targetTime, targetId);
            }

            @Override
            public void onRowClicked(int rowId) {
                // In batch mode a row click changes the selection, so only the count in the
                // toolbar needs updating.
                if (!adapter.batchMode) {
                    openItem(rowId);
                } else {
                    updateToolbar();
                }
            }

        };

        if (listener != null) {
            // Tells the host which of the three lists this view belongs to.
            listener.onViewCreated(view, null, favoritesOnly ? favoritesTag : (bulkId >= 0) ? batchTag : historyTag);
        }


        // After the swipe-away animation ends, the row at that adapter position is deleted and the
        // undo snackbar shown; the height is passed on so the reload can size the view at that
        // position.
        HistoryItemAnimator itemAnimator = new HistoryItemAnimator(new HistoryItemAnimator.AnimatorListener() {

            @Override
            public void onAnimationFinished(RecyclerView.ViewHolder finishedHolder, int height) {
                int pos = finishedHolder.getAdapterPosition();
                removeItem(adapter.getItemIdAt(pos), height, pos);
                showSnackBar();
            }
        });
        recyclerView.setItemAnimator(itemAnimator);


        snackBar.findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo only works for the last removed row, since each removal overwrites
                // selectedBundle.
                if (selectedBundle != null) {
                    BulkResultStore.restoreItem(getActivity(), favoritesOnly, selectedBundle);
                    reloadHistory();
                }
                ViewUtils.slideOut(snackBar);
            }

        });
        ((TextView) snackBar.findViewById(R.id.text)).setText(R.string.deleted);


        // Starts in browse mode, then loads the first cursor.
        setBrowseMode(false);

        this.reloadHistory();

        drawerLayout = (DrawerLayout) view.findViewById(R.id.history_drawer_layout);

        // Set the adapter for the list view
        final ListView listView = (ListView) view.findViewById(R.id.right_drawer);
        final DrawerAdapter drawerAdapter = new DrawerAdapter(getContext());
        listView.setAdapter(drawerAdapter);

        // Set the list's click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                    long id) {
                                                drawerAdapter.toggle(position);
                                            }
                                        }
        );

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View view) {

            }

            @Override
            public void onDrawerSlide(@NonNull View view, float slideOffset) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            // The filter only takes effect when the drawer closes, not on each checkbox tap.
            @Override
            public void onDrawerClosed(@NonNull View view) {
                // apply the type filter chosen in the drawer
                int count = 0;
                for (boolean isChecked : drawerAdapter.checked) {
                    if (isChecked) {
                        count++;
                    }
                }

                // Nothing or everything checked means no filter; for example 2 of 5 types checked
                // keeps the checked array as the filter.
                if (count == 0 || count == drawerAdapter.checked.length) {
                    adapter.typeFilter = null;
                } else {
                    adapter.typeFilter = drawerAdapter.checked;
                }

                reloadHistory();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {

        // Leaves batch mode and closes the adapter's cursor so it is not held after the fragment
        // goes.
        this.setBrowseMode(false);
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
        if (getActivity() != null) {
            ((BarcodeCaptureActivity) getActivity()).toolbarHelper.setMenuEnabled(false);
        }

        super.onDetach();
        // Cleared after super.onDetach so the host is no longer called from later callbacks.
        listener = null;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }


    LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =

            new LoaderManager.LoaderCallbacks<Cursor>() {

                @Override
                public Loader<Cursor> onCreateLoader(int id,
                                                     Bundle args) {
                    // Recorded before building the loader, so later reloadHistory calls pass true
                    // to the store.
                    loadRequested = true;
                    switch (id) {
                        case LOADER_ID:
                            // The range query bounds timestamps by bulkId and bulkEnd inclusive,
                            // newest first.
                            if (bulkId >= 0) { //range
                                return new HistoryLoader(getContext(),
                                        HistoryContract.CONTENT_URI,
                                        BulkResultStore.PROJECTION,
                                        "timestamp >= ? AND timestamp <= ? ",
                                        new String[]{bulkId + "", bulkEnd + ""},
                                        "timestamp DESC ", args);
                            } else {
                                // Favorite values of 1 or more show in favorites, values below 2
                                // in history, so a value of 1 appears in both lists; favorites
                                // sort by sorting_order first.
                                return new HistoryLoader(getContext(),
                                        HistoryContract.CONTENT_URI,
                                        BulkResultStore.PROJECTION,
                                        (favoritesOnly ? "favorite >= ? " : "favorite < ? "), new String[]{
                                        (favoritesOnly ? "1" : "2")

                                },

                                        ((favoritesOnly ? "sorting_order DESC, " : "") + "timestamp DESC"), args);
                            }
                    }
                    return null;
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    adapter.swapCursor(null);
                    adapter.notifyDataSetChanged();
                    updateToolbar();
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader,
                                           Cursor data) {
                    // The same cursor delivered again needs no swap or refresh.
                    if (data == adapter.getCursor()) {
                        return;
                    }
                    if (data != null && data.getCount() > 0) {
                        noItemsView.setVisibility(View.GONE);
                    }
                    else {
                        noItemsView.setVisibility(View.VISIBLE);
                    }
                    HistoryLoader historyLoader = (HistoryLoader) loader;

                    // Args exist only for reloads started by restartLoaderWithHeight; the view
                    // found at that position gets the passed height.
                    if (historyLoader.getArgs() != null) {
                        int position = historyLoader.getArgs().getInt("position");
                        int height = historyLoader.getArgs().getInt("height");
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                        if (holder != null) {
                            View itemView = holder.itemView;
                            itemView.getLayoutParams().height = height;
                            itemView.requestLayout();
                        }
                    }
                    adapter.swapCursor(data);
                    adapter.notifyDataSetChanged();
                    updateToolbar();
                }

            };

    /**
     * Retries the last export once the permission was granted
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Repeats the stored export with save forced on and overwrite off, only when the first
        // result is a grant.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BulkResultStore.export(getActivity(), true, exportName, exportRowId, exportCsv, 13, this.favoritesOnly, startTime, endTime, false, adapter.batchMode ? adapter.getCursor() : null, adapter.batchMode ? adapter.items : null);
        }
    }

    public boolean onBackPressed() {
        // Returns what setBrowseMode(true) returns, so the caller learns whether this fragment
        // handled back.
        return setBrowseMode(true);
    }

    public void reloadHistory() {
        // Null args mean onLoadFinished does not resize any row.
        historyHelper.restartLoader(loaderManager, this.loaderCallbacks, loadRequested, null);
    }

    public void shareItems(int offset, long timestamp, long lastId) {
        Cursor cur = null;
        try {
            // With both bounds the whole time range is shared, leaving out favorite value 2;
            // otherwise the offset is used as a single row id.
            if (timestamp >= 0 && lastId >= 0) {
                cur = getActivity().getContentResolver().query(HistoryContract.CONTENT_URI, new String[]{"display"},
                        "timestamp >= ? " + ((lastId >= 0) ? " AND timestamp <= ? AND favorite < ? " : ""),
                        ((lastId >= 0) ? new String[]{timestamp + "", lastId + "", "2"} : new String[]{timestamp + ""}),
                        "timestamp DESC");
            } else {
                cur = getActivity().getContentResolver().query(HistoryContract.CONTENT_URI, new String[]{"display"},
                        "id =? ",
                        new String[]{offset + ""},
                        "timestamp DESC");
            }
            if (cur != null) {
                if (cur.moveToFirst()) {

                    StringBuilder builder = new StringBuilder();
                    // Each display value is formatted and ends with CRLF, so two rows "a" and "b"
                    // give "a\r\nb\r\n" as the shared text.
                    do {
                        builder.append(BulkResultStore.formatForShare(cur.getString(0))).append("\r\n");
                    } while (cur.moveToNext());

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                    // The chooser opens in its own document task.
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    getActivity().startActivity(Intent.createChooser(sendIntent, null));
                }

            }
        } finally {
            // Closed in finally so the cursor is released even when building or starting the share
            // intent throws.
            if (cur != null) {
                cur.close();
            }
        }
    }

    public void showOptionsMenu(View view) {
        // The batch range view uses a different option order than the full list.
        boolean recentView = (bulkId >= 0);
        final HistoryOptionsPopup popup = new HistoryOptionsPopup(getActivity(), recentView, adapter.batchMode);
        popup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bg_color)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
        }


        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

// Closes the popup window when touch outside


        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

// Show anchored to button

        popup.showAsDropDown(view, -getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_xoffset), -getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_yoffset));

        // Position mapping: in the full list 0 clears, 1 imports, 2 and 3 open the export menu
        // without and with CSV; in the batch range view 0 clears, 1 and 2 export, 4 imports; in
        // batch mode 0 and 1 export and 2 exports the selection.
        popup.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position == (HistoryFragment.this.adapter.batchMode ? -1 : 0)) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setMessage(HistoryFragment.this.favoritesOnly ? R.string.msg_sure_favorites : R.string.msg_sure_history);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clears either this batch range or, with bulkId and bulkEnd at -1,
                            // the whole current list, as the store decides from these bounds.
                            startTime = bulkId;
                            endTime = -1;
                            BulkResultStore.deleteRange(getActivity(), favoritesOnly, bulkId, bulkEnd);
                            reloadHistory();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.show();
                } else if (position == (HistoryFragment.this.adapter.batchMode ? -1 : (recentView) ? 4 : 1)) {
                    importFile(null, -1, true);
                } else if (position == (HistoryFragment.this.adapter.batchMode ? 1 : (recentView) ? 2 : 3)) {
                    // The popup stays open here because the export menu closes it once an entry is
                    // picked.
                    showShareMenu(popup, v, null, -1, true, bulkId, bulkEnd);
                    return;
                } else if (position == (HistoryFragment.this.adapter.batchMode ? 0 : (recentView) ? 1 : 2)) {
                    showShareMenu(popup, v, null, -1, false, bulkId, bulkEnd);
                    return;
                } else {
                    // Any other position does nothing and leaves the popup open, except position 2
                    // in batch mode, which exports the selected items at once.
                    if (position == (HistoryFragment.this.adapter.batchMode ? 2 : -1)) {
                        exportItems(null, -1, false, false, -1, -1, true);
                    }
                    return;
                }
                popup.dismiss();

            }
        });


    }

    /**
     * Shows a two-entry menu where the first entry shares and the second saves; the browser flag
     * is passed to exportItems as its CSV flag.
     */
    public void showShareMenu(final PopupWindow popup, View attachTo, final String display, final int menuPosition, final boolean browser, final long start, final long end) {
        boolean failed = true;
        // The icon popup is only tried where elevation is available; any failure there sets up the
        // plain dialog instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                final IconPopupWindow popupWindow = new IconPopupWindow(getActivity());

                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

                popupWindow.setElevation(getActivity().getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));


                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

// Closes the popup window when touch outside


                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);

// Show anchored to button
                popupWindow.showAsDropDown(attachTo, (int) (0.97 * -attachTo.getWidth()), -attachTo.getHeight());

                popupWindow.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {

                        // Position 0 shares and any later position saves; both this popup and the
                        // parent menu close afterwards.
                        exportItems(display, menuPosition, browser, position > 0, start, end, false);
                        popupWindow.dismiss();
                        popup.dismiss();

                    }
                });

                failed = false;
            } catch (Throwable e) {
                // fall back to the dialog below
            }
        }
        if (failed) {

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            // Same choice as the popup: index 0 shares, index 1 saves.
            builder.setSingleChoiceItems(new String[]{getActivity().getString(R.string.button_share), getActivity().getString(R.string.save)}, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    exportItems(display, menuPosition, browser, which > 0, start, end, false);
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if (listener != null) {
            // Reports this fragment as shown under the same tag rule used in onCreateView.
            listener.onFragmentChanged(this, true, favoritesOnly ? favoritesTag : (bulkId >= 0) ? batchTag : historyTag);
        }

        updateToolbar();


    }


    /**
     * Keeps the row's extras before deletion, so the snackbar can hand them to restoreItem for
     * undo.
     */
    void removeItem(long id, int height, int position) {

        selectedBundle = adapter.getItemExtras(position);

        int selectedFavorite = 0;
        if (selectedBundle != null) {
            // The favorite value is passed to the store along with the list type, since a row can
            // belong to both lists.
            selectedFavorite = selectedBundle.getInt("favorite", 0);
        }


        BulkResultStore.deleteEntry(getActivity(), id, this.favoritesOnly, selectedFavorite);
        restartLoaderWithHeight(position, height);
        showSnackBar();
    }

    /**
     * In batch mode the button deletes the selection after confirmation; otherwise it opens or
     * closes the filter drawer at the end edge.
     */
    public void onActionButtonClicked(View v) {
        if (adapter.batchMode) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setMessage(
                    getResources().getString(R.string.msg_sure_select, adapter.selectedCount)
            );
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ArrayList<ContentProviderOperation> deletions = new ArrayList<>();
                            ArrayList<ContentProviderOperation> demotions = new ArrayList<>();
                            int count = 0;
                            for (HistoryItem item : adapter.items) {
                                // Skipped items are not counted or changed even when selected;
                                // cursorPosition maps each item back to its cursor row.
                                if (item.selected && !item.skipped) {
                                    count++;
                                    Cursor cur = adapter.getCursor();
                                    cur.moveToPosition(item.cursorPosition);

                                    int favorite = cur.getInt(5);
                                    // A row only in the current list is deleted; a row in both
                                    // lists (favorite 1) is moved out of this list, to 0 when in
                                    // favorites and to 2 when in history.
                                    if ((favoritesOnly && favorite == 2 || !favoritesOnly && favorite == 0)) {
                                        int rowId = cur.getInt(7);
                                        deletions.add(ContentProviderOperation.newDelete(HistoryContract.CONTENT_URI).withSelection("id =? ", new String[]{rowId + ""}).build());
                                    } else if ((favoritesOnly && favorite == 1) || (!favoritesOnly && favorite == 1)) {
                                        demotions.add(ContentProviderOperation.newUpdate(HistoryContract.CONTENT_URI).withValue("favorite",
                                                favoritesOnly ? "0" : "2").withSelection("id =? ", new String[]{cur.getInt(7) + ""}).build());
                                    }
                                }
                            }
                            // The batch count drops by the selected items and is written back to
                            // the arguments so the title keeps the new count when arguments are
                            // read again.
                            bulkCount = bulkCount - count;
                            if (getArguments() != null) {
                                getArguments().putInt("bulk_count", bulkCount);
                            }

                            // Deletions and favorite changes go out as two separate batches to the
                            // history authority; a failure in either is ignored and the list still
                            // reloads.
                            try {
                                if (deletions.size() > 0) {
                                    getActivity().getContentResolver().applyBatch(HistoryContract.AUTHORITY, deletions);
                                }
                                if (demotions.size() > 0) {
                                    getActivity().getContentResolver().applyBatch(HistoryContract.AUTHORITY, demotions);
                                }
                            } catch (Throwable e) {
                                // failed batch operations are ignored
                            }

                            // Ends batch mode before the reload so the refreshed toolbar shows the
                            // browse state.
                            setBrowseMode(false);

                            reloadHistory();


                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();

        } else {
            if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.openDrawer(Gravity.END);
            } else {
                drawerLayout.closeDrawer(Gravity.END);
            }
        }
    }


}

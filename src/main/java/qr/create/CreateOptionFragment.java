/*
 * Shows the creation templates as a list and reports the tapped row to the host activity. onCreate
 * reads the two arguments set by newInstance, and onCreateView then tints the action bar and
 * builds the adapter. A host that is a CameraHost is told when the view is created, when the
 * fragment resumes and when the view goes away, each time under CREATE_TAG. The tapped adapter
 * position is passed on unchanged as the template index.
 */
package qr.create;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lizma.scan.R;

import common.CameraHost;

/**
 * The Create screen: lists the templates of QrCreateConfig (the built-in ones, then the custom
 * ones when asked for) and hands the picked index to the activity.
 */
public class CreateOptionFragment extends Fragment {

    /**
     * The class name serves as the tag the host uses to recognise this screen in its callbacks.
     */
    public static final String CREATE_TAG = CreateOptionFragment.class.getName();

    /** Opens the creation screen of a template (mode) or of a stored record (mode -1). */
    public interface CreateOptionListener {
        void showResultMessage(int mode, int recordId, boolean favoritesOnly);
    }

    /**
     * When false, only the eleven built-in rows are listed.
     */
    boolean withCustom;
    int themeColor;

    public static CreateOptionFragment newInstance(boolean withCustom, int themeColor) {
        CreateOptionFragment fragment = new CreateOptionFragment();
        Bundle args = new Bundle();
        args.putBoolean("with_custom", withCustom);
        // These keys must match the ones read back in onCreate.
        args.putInt("topmenucolor", themeColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, withCustom stays false and themeColor 0, which as a ColorDrawable is
        // fully transparent.
        if (getArguments() != null) {
            withCustom = getArguments().getBoolean("with_custom");
            themeColor = getArguments().getInt("topmenucolor");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_options, container, false);
        // Only an AppCompatActivity with a support action bar gets the tint; other hosts keep
        // their bar as it is.
        if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(themeColor));
        }
        RecyclerView list = view.findViewById(R.id.create_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new OptionAdapter());
        // The host callbacks are optional; a host that isn't a CameraHost gets none of them.
        if (getActivity() instanceof CameraHost) {
            ((CameraHost) getActivity()).onViewCreated(view, null, CREATE_TAG);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof CameraHost) {
            ((CameraHost) getActivity()).onFragmentChanged(this, true, CREATE_TAG);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() instanceof CameraHost) {
            ((CameraHost) getActivity()).onViewRemoved(null, CREATE_TAG);
        }
    }

    void onOptionPicked(int index) {
        if (getActivity() instanceof CreateOptionListener) {
            ((CreateOptionListener) getActivity()).showResultMessage(index, -1, false);
        }
    }

    class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionHolder> {

        @NonNull
        @Override
        public OptionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_create_option, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OptionHolder holder, int position) {
            // With 11 built-in rows, position 13 is custom: CUSTOM_TITLES[13 - 11], "UPC_A", with
            // the generic custom icon.
            int builtIn = QrCreateConfig.ICONS.length;
            if (position < builtIn) {
                holder.icon.setImageResource(QrCreateConfig.ICONS[position]);
                holder.title.setText(QrCreateConfig.TITLES[position]);
            } else {
                holder.icon.setImageResource(R.drawable.ic_custom);
                holder.title.setText(QrCreateConfig.CUSTOM_TITLES[position - builtIn]);
            }
        }

        @Override
        public int getItemCount() {
            // With custom rows the count is 11 + 12 = 23.
            return QrCreateConfig.ICONS.length + (withCustom ? QrCreateConfig.CUSTOM_TITLES.length : 0);
        }

        class OptionHolder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView title;

            OptionHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.create_icon);
                title = itemView.findViewById(R.id.create_title);
                // The listener is set once per holder, and the position is read at click time
                // because holders are rebound to other rows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // NO_POSITION comes back while a row is being removed or the data changed
                        // before layout; such taps are ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            onOptionPicked(position);
                        }
                    }
                });
            }
        }
    }
}

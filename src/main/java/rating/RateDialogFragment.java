/*
 * Shows a star-rating dialog under the tag "rateee_dialog", unless one with that tag is already
 * there, and reports the result to the host activity through OnRateListener. The confirm button
 * stays disabled until the rating bar changes. Confirming sets userRated; a rating of 5 or more
 * opens the app's store page and a lower one shows a toast, and both report onRated with
 * isCancelled false. Closing the dialog any other way reports the current rating with isCancelled
 * true from onDismiss. The action code given to showRateDialog goes back unchanged in every
 * callback.
 */
package rating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lizma.scan.R;

public class RateDialogFragment extends DialogFragment {
    /**
     * Set from the host activity in onAttach and cleared in onDetach, so no callback is made after
     * detach.
     */
    OnRateListener listener;
    RatingBar ratingBar;
    /**
     * A caller-defined code, read from the arguments in onCreate and passed back unchanged in
     * onRated.
     */
    int action = 0;
    /**
     * Set true when the confirm button is pressed; onDismiss checks it so that a confirmed rating
     * is not reported again as cancelled.
     */
    boolean userRated = false;


    public static void showRateDialog(FragmentActivity act, String appName, int action) {
        // A null activity shows nothing, and the tag check stops a second dialog from stacking on
        // one already added.
        if (act != null && act.getSupportFragmentManager()
                .findFragmentByTag("rateee_dialog") == null) {
            RateDialogFragment
                    rateDialogFragment = newInstance();
            Bundle args
                    = new Bundle();
            args.putString("app_name", appName);
            args.putInt("action", action);
            rateDialogFragment.setArguments(args);
            rateDialogFragment.setCancelable(true);
            rateDialogFragment.show(act.getSupportFragmentManager(), "rateee_dialog");
        }
    }


    public static RateDialogFragment newInstance() {
        RateDialogFragment fragment = new RateDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tries the store's https page first and falls back to the market: scheme if that start
     * throws; if both fail, nothing happens.
     */
    public void openStore() {
        final String appPackageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        } catch (Throwable anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + appPackageName)));
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // OnRateListener.
        listener = (OnRateListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appName = getArguments().getString("app_name");
        // When the dialog came from newInstance alone, with no action set, getInt gives 0.
        action = getArguments().getInt("action");

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog is built with no title or buttons of its own; all of its content comes from
        // rate_dialog, inflated below.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault_Dialog))
                .setCancelable(true)
                .create();
        View v = getActivity().getLayoutInflater().inflate(R.layout.rate_dialog, null, false);


        Button btnYes = (Button) v.findViewById(R.id.yes_button);
        Button btnNo = (Button) v.findViewById(R.id.no_button);
        TextView titleText = (TextView) v.findViewById(R.id.title_text);
        TextView contentText = (TextView) v.findViewById(R.id.content_text);


        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userRated = true;
                // Only a rating of at least 5 goes to the store; 4.5 stars, for example, shows
                // low_rating_toast instead.
                if (ratingBar.getRating() >= 5) {
                    dismiss();
                    openStore();
                } else {
                    Toast.makeText(getActivity(), R.string.low_rating_toast, Toast.LENGTH_LONG)
                            .show();
                    dismiss();

                }
                if (listener != null) {
                    listener.onRated(ratingBar.getRating(), false, action);
                }


            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userRated = false;
                dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);


        // The button starts disabled; the change listener below enables it on the first rating
        // change, whether it comes from the user or from code.
        btnYes.setEnabled(false);
        btnYes.setTextColor(getResources().getColor(R.color.disabled_button_text));
        ratingBar = (RatingBar) v.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                btnYes.setEnabled(true);
                btnYes.setTextColor(getResources().getColor(R.color.enabled_button_text));
            }
        });
        dialog.setView(v);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports the bar's current rating, which can be nonzero if the user picked stars but left
        // without confirming.
        if (!userRated) {
            if (listener != null) {
                listener.onRated(ratingBar.getRating(), true, action);
            }
        }
    }


    public interface OnRateListener {
        void onRated(float rate, boolean isCancelled, int action);
    }
}

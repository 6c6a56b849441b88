/*
 * Shows a consent dialog that cannot be dismissed until it has been answered once, and stores the
 * answer in the shared preferences. init binds the activity as listener when it implements
 * GdprListener and posts onConsentCheck to the main thread; the host then calls shouldShowPopup,
 * and a button press stores the answer and reports it through onConsentResult.
 */
package consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.lizma.scan.R;

import common.PreferencesProvider;

/**
 * Asks once, on a first start, whether the user agrees, with a plain accept / decline dialog. The
 * answer is kept in the preferences; the host hears of the check and of the answer.
 */
public class GdprManager {

    public interface GdprListener {
        void onConsentCheck();

        void onConsentResult(boolean accepted);
    }

    static final String KEY_ANSWERED = "gdpr_answered";
    static final String KEY_ACCEPTED = "gdpr_accepted";

    GdprListener listener;
    AlertDialog dialog;

    /** Runs the host's consent check once the activity has been set up. */
    public void init(final Activity activity) {
        if (activity instanceof GdprListener) {
            listener = (GdprListener) activity;
        }
        // Posted, so the check runs after the main thread's current work, such as the rest of the
        // activity's setup, and is skipped for an activity already finishing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !activity.isFinishing()) {
                    listener.onConsentCheck();
                }
            }
        });
    }

    /** True once the popup has been answered, either way; the answer is kept as gdpr_accepted. */
    public boolean isConsentGiven(Context context) {
        return PreferencesProvider.getPreferences(context).getBoolean(KEY_ANSWERED, false);
    }

    /** Shows the popup unless it was answered before. Returns whether it shows. */
    public boolean shouldShowPopup(final Activity activity) {
        if (isConsentGiven(activity)) {
            return false;
        }
        // A dialog already on screen is kept, so repeated calls do not stack dialogs.
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        // Not cancelable, so only a button closes it and every close stores an answer.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setPositiveButton(R.string.consent_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(activity, true);
                    }
                })
                .setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(activity, false);
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
        return true;
    }

    void answer(Context context, boolean accepted) {
        // apply writes to disk in the background but the in-memory values change at once, so
        // isConsentGiven returns true right after.
        PreferencesProvider.getPreferences(context).edit()
                .putBoolean(KEY_ANSWERED, true)
                .putBoolean(KEY_ACCEPTED, accepted)
                .apply();
        dialog = null;
        // The listener hears the result only after it is stored.
        if (listener != null) {
            listener.onConsentResult(accepted);
        }
    }
}

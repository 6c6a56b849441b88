/*
 * Writes session events to EventLog in the order init, resume, release; init keeps the activity so
 * that release can tell a finish from a recreation.
 */
package lifecycle;

import android.app.Activity;

import common.EventLog;

/**
 * Records the main screen's session in the event log: its start, each resume, and its end when
 * the activity finishes.
 */
public class LifecycleHelper {

    /**
     * Set by init and cleared by release; a release with no init before it logs nothing.
     */
    Activity activity;

    public void init(Activity activity) {
        this.activity = activity;
        EventLog.log("session_start");
    }

    public void resume() {
        EventLog.log("session_resume");
    }

    /** A destroy for a configuration change is no end of the session. */
    public void release() {
        if (activity != null && activity.isFinishing()) {
            EventLog.log("session_end");
        }
        // Cleared so the helper holds no destroyed activity; a later release logs an end only
        // after another init.
        activity = null;
    }
}

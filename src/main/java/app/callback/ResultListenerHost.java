package app.callback;

import androidx.annotation.Nullable;

public interface ResultListenerHost
{

    interface ResultListener
    {
        /**
         * Called with the outcome, which may be null.
         */
        void onResult(@Nullable ResultData data);
    }

}

/*
 * Declares a nested callback that receives one scan result, which may be null.
 */
package app.callback;

import androidx.annotation.Nullable;

import scan.ScanResult;

public interface ResultListenerHost
{

    interface ResultListener
    {
        void onResult(@Nullable ScanResult data);
    }

}

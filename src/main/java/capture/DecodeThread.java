/*
 * Runs a Looper thread on which a DecodeHandler is built with the hints prepared here, so work
 * sent to that handler runs off the caller's thread. The constructor merges the caller's hints,
 * the chosen formats, the character set and a callback that passes possible result points to the
 * viewfinder, and reads the invert preference once. Callers start the thread, then call
 * getHandler, which blocks until run has made the handler.
 */
package capture;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import common.PreferencesProvider;

/**
 * The thread the second camera's frames are decoded on.
 */
final class DecodeThread extends Thread {

    private final ParsedResultProvider provider;
    private final Map<DecodeHintType, Object> hints;
    private final boolean invert;
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    /** formats and characterSet may be null: then every format, and zxing's own guess. */
    DecodeThread(final ParsedResultProvider provider, Collection<BarcodeFormat> decodeFormats,
                 Map<DecodeHintType, ?> baseHints, String characterSet) {
        this.provider = provider;
        // An EnumMap copy, so the caller's baseHints map is never changed; entries added below
        // override the same keys from it, e.g. a non-empty decodeFormats replaces any
        // POSSIBLE_FORMATS in baseHints.
        hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(ResultPoint point) {
                final ViewfinderProvider viewfinder = provider.getViewfinder();
                // The viewfinder is looked up for each point, so points found while none is
                // available are dropped.
                if (viewfinder != null) {
                    viewfinder.addPossibleResultPoint(point);
                }
            }
        });
        // "Invert scan": frames are read as their negative, for white codes on black.
        invert = PreferencesProvider.getPreferences(provider.getHostActivity())
                .getBoolean("g_preferences_invert_scan", false);
    }

    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(provider, hints, invert);
        // Counted down only after handler is assigned, so a thread released from await in
        // getHandler sees the new handler.
        handlerInitLatch.countDown();
        Looper.loop();
    }
}

/*
 * Static helpers read, check and write the system clipboard's primary clip as plain text, and each
 * one contains any exception instead of passing it to the caller.
 */
package app.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public final class ClipboardHelper {
  private static final String TAG = "a";
  
  private static ClipboardManager getClipboardManager(Context context) {
    return (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
  }
  
  /**
   * Returns the first clip item coerced to text when the clip has items, null when it is empty,
   * and an empty string below Honeycomb or if any call throws.
   */
  public static CharSequence getClipboardText(Context context) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        ClipData clipData = getClipboardManager(context).getPrimaryClip();
        return hasClipboardText(context) ? clipData.getItemAt(0).coerceToText(context) : null;
      }
    } catch (Throwable throwable) {
      // ignored, falls through to the empty result
    }
    return "";
  }
  
  /**
   * True only when a primary clip exists with at least one item; the item's type is not checked,
   * since coerceToText turns any item into text.
   */
  public static boolean hasClipboardText(Context context) {
    try {
      ClipData clipData = getClipboardManager(context).getPrimaryClip();
      boolean hasText = false;
      if (clipData != null) {
        int itemCount = clipData.getItemCount();
        if (itemCount > 0)
          hasText = true; 
      } 
      return hasText;
    } catch (Throwable throwable) {
      return false;
    } 
  }
  
  /**
   * Null text is ignored. The clip is stored as plain text with a null label, and failures are
   * logged rather than thrown.
   */
  public static void setClipboardText(CharSequence text, Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && text != null)
      try {
        getClipboardManager(context).setPrimaryClip(ClipData.newPlainText(null, text));
      } catch (NullPointerException throwable) {
        Log.w(TAG, "Clipboard bug", throwable);
      } catch (Throwable throwable) {
        Log.w(TAG, "Clipboard bug", throwable);
      }  
  }
}

/*
 * Writes a debug line under the given tag, logging a null message as the text "null".
 */
package mds.dragonlords.utils;

import android.util.Log;

public class LogUtils {

    public static void Print(String tag, String message) {
        // Log refuses a null message.
        Log.d(tag, String.valueOf(message));
    }
}

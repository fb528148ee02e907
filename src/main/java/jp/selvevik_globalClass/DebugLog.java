/*
 * Debug-level logging used by GameHelper and its requests.
 */
package jp.selvevik_globalClass;

import android.util.Log;

public class DebugLog {

    /**
     * Writes the values, separated by spaces, to Android's log under the tag.
     */
    public static void log(String tag, Object... values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            // append turns null into "null"; trim drops the last space.
            builder.append(value).append(' ');
        }
        Log.d(tag, builder.toString().trim());
    }
}

/*
 * Static text helpers that keep no state.
 */
package jp.selvevik_globalClass;

public class GlobalUtil {

    /**
     * Joins the parts as text.
     */
    public static String concat(Object[] parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // Each part goes through String.valueOf, so a null part adds "null"; a null array
            // throws NullPointerException.
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * True when the text is there and not empty.
     */
    public static boolean checkString(String text) {
        return text != null && !text.isEmpty();
    }
}

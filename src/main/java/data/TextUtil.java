package data;

/**
 * String building helpers: each appends its parts in order and returns the text.
 */
public final class TextUtil {

    public static String concat(final StringBuilder sb, final String a, final String b) {
        // Appends to sb and returns all of sb's text, including anything it held before.
        return sb.append(a).append(b).toString();
    }

    public static String concat(final StringBuilder sb, final int n, final String suffix) {
        return sb.append(n).append(suffix).toString();
    }

    public static String join(final String prefix, final int n, final String suffix) {
        return prefix + n + suffix;
    }

    /**
     * The number comes first in the arguments but last in the result: join(3, "a_") gives "a_3".
     */
    public static String join(final int n, final String prefix) {
        return prefix + n;
    }
}

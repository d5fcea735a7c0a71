package game;

/**
 * Label table Unit reads when it is built; nothing in the code fills or uses it.
 */
public final class Platform {
    /**
     * Zero length, so any index into it throws.
     */
    public static final String[] labels = new String[0];
}

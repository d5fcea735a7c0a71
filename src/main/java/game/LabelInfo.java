package game;

/**
 * Mutable label with a detail line and its measured width.
 */
public final class LabelInfo {

    public String label;

    public String detail;

    public float width;
}

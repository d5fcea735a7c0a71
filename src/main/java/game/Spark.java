package game;

public final class Spark {
    /**
     * Fields start at Java defaults: zero and false.
     */
    public float brightness;
    public float size;
    public int count;
    public boolean burst;
    public boolean glowing;
}

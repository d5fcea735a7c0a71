/*
 * Plain mutable state holding a position, a seal count and two flags.
 */
package game;

public final class Spark {
    public float x;
    public float y;
    public int seals;
    public boolean burst;
    public boolean stopped;
}

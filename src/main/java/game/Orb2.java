/*
 * Mutable orb state, where kind starts at -1 until assigned.
 */
package game;

public final class Orb2 {
    public int kind = -1;
    public float posX;
    public float posY;
    public float posZ;
    public int frame;
    public float speed;
    public float angle;
    public boolean active;
}

/*
 * Immutable pair of float x and y coordinates.
 */
package game;

public final class Vec2 {

    public final float x;

    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

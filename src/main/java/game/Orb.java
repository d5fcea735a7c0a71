/*
 * One moving orb that always starts at y = 70, with a phase derived from x and speed; for example
 * x 100 and speed 50 give 7.1 + 0.95 = 8.05.
 */
package game;

public final class Orb {

    public float angle;

    public float x;

    public float y;

    public final float speed;

    public final float radius;

    public final int colorIndex;

    public final float phase;

    public Orb(float x, float speed, float radius, int colorIndex) {
        this.x = x;
        this.y = 70.0f;
        this.speed = speed;
        this.radius = radius;
        this.colorIndex = colorIndex;
        this.phase = (x * 0.071f) + (speed * 0.019f);
    }
}

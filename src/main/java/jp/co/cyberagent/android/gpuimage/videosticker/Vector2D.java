package jp.co.cyberagent.android.gpuimage.videosticker;

/**
 * An immutable 2-D vector for placing stickers along the face axis; every operation returns a new
 * vector.
 */
public class Vector2D {

    private final float x;
    private final float y;

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float length() {
        return (float) Math.hypot(x, y);
    }

    /**
     * The unit vector of the same direction; the zero vector stays zero.
     */
    public Vector2D normalized() {
        float length = length();
        return length == 0.0f ? new Vector2D(0.0f, 0.0f) : new Vector2D(x / length, y / length);
    }

    public Vector2D scale(float factor) {
        return new Vector2D(x * factor, y * factor);
    }

    public Vector2D multiply(float factor) {
        return new Vector2D(x * factor, y * factor);
    }

    public Vector2D subtract(Vector2D other) {
        return new Vector2D(x - other.x, y - other.y);
    }

    public static Vector2D add(Vector2D a, Vector2D b) {
        return new Vector2D(a.x + b.x, a.y + b.y);
    }

    /**
     * The vector turned a quarter counter-clockwise, (-y, x).
     */
    public static Vector2D perpendicular(Vector2D v) {
        return new Vector2D(-v.y, v.x);
    }
}

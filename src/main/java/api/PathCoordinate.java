package api;

/**
 * One point of a traced path; type 0 starts a new path, 1 continues it.
 */
public class PathCoordinate {

    private double x;
    private double y;
    private int type;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getType() {
        return type;
    }
}

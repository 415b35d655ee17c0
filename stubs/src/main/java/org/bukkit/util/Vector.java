// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.util;

/**
 * Vectors compare by identity here, unlike Bukkit's Vector, whose equals compares coordinates
 * within an epsilon.
 */
public class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public double distanceSquared(Vector other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Vector other) {
        return Math.sqrt(distanceSquared(other));
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}

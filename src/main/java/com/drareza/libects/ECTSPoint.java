package com.drareza.libects;

/**
 * One location sample kept by ECTSProcessor around a possible accident; mode is "wait" for samples
 * taken during the delay and "avg" for those taken while averaging the speed.
 */
public class ECTSPoint {

    private final double latitude;
    private final double longitude;
    private final float speed;
    private final double forceX;
    private final double forceY;
    private final double forceZ;
    private final String mode;

    /**
     * All fields are final, so a sample cannot change after it is taken; mode stays the plain
     * string the caller passes.
     */
    public ECTSPoint(double latitude, double longitude, float speed, double forceX, double forceY,
                     double forceZ, String mode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.forceX = forceX;
        this.forceY = forceY;
        this.forceZ = forceZ;
        this.mode = mode;
    }

    public float getSpeed() {
        return speed;
    }

    public double getForceX() {
        return forceX;
    }

    public double getForceY() {
        return forceY;
    }

    public double getForceZ() {
        return forceZ;
    }

    /**
     * Callers tell delay samples from averaging samples by this string, so it must match exactly.
     */
    public String getMode() {
        return mode;
    }
}

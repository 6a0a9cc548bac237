/*
 * Callbacks that report peak force, a possible accident and its outcome.
 */
package com.drareza.libects;

public interface ECTSListener {
    void onGMaxForceChanged(double gForceX,double gForceY,double gForceZ, double gMaxForce);
    void onPossibleAccidentDetected();
    void onFalsePositive(int reason);
    void onAccidentDetected();
}

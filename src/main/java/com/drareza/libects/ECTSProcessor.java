/*
 * Detects likely crashes in two stages from force and location samples that the caller pushes in.
 * addForces turns each acceleration sample into a g value and tracks the peak. When a sample
 * reaches gForce while speed is at least minSpeed, it marks a possible accident and starts a
 * one-second timer. The timer waits possibleAccidentInterval, then collects location points for
 * avgSpeedInterval and compares their mean speed with speedAccident. It reports an accident or a
 * false positive through the ECTSListener. After either outcome all input is ignored until reset()
 * is called.
 */
package com.drareza.libects;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ECTSProcessor {



    /**
     * Reason codes for onFalsePositive: 1 when the averaging window collected no points, 2 when
     * their mean speed was above speedAccident.
     */
    public static final int FALSEPOSITIVE_NOSPEEDRECORDS =1 ;
    public static final int FALSEPOSITIVE_SPEED = 2;
    private static ECTSProcessor instance;
    /**
     * Defaults: the trigger is 1.5 g, only at speed 20 or above; the mean speed for an accident is
     * at most 7; the waits are 8000 and 5000 ms.
     */
    private float gForce = 1.5f;
    private float minSpeed = 20;
    private float speedAccident = 7;
    private int possibleAccidentInterval = 8000;
    private int avgSpeedInterval = 5000;
    private boolean possibleAccident = false;
    private float speed = 0;
    private double currentGForce ;
    private double gMaxForce = 0 ;
    private long possibleAccidentTime = 0;
    /**
     * Set when the outcome is a false positive; together with accidentDetected it stops addForces
     * and addLocation until reset().
     */
    private boolean possibleAccidentDetected = false;
    /**
     * False while waiting out possibleAccidentInterval and true during the averaging window; it
     * routes each new point to pointsBefore or pointsAfter.
     */
    private boolean speedFlag = false;
    private long speedTime=0;
    private boolean accidentDetected = false;
    private List<ECTSPoint> pointsBefore;
    private List<ECTSPoint> pointsAfter;
    private ECTSListener listener ;
    private boolean running = false;
    private double lastForces[] = new double[3];
    private float dataSpeedAvg;



    /**
     * Creates the shared instance on first call; getInstance returns null until then.
     */
    public static ECTSProcessor createInstance(){
        if(instance==null){
            instance = new ECTSProcessor();

        }
        return instance;
    }

    public static ECTSProcessor getInstance(){
        return instance;
    }

    ECTSProcessor(){

    }

    public void setGForce(float gForce) {
        this.gForce = gForce;
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
    }

    public void setSpeedAccident(float speedAccident) {
        this.speedAccident = speedAccident;
    }

    public void setPossibleAccidentInterval(int possibleAccidentInterval) {
        this.possibleAccidentInterval = possibleAccidentInterval;
    }

    public void setAvgSpeedInterval(int avgSpeedInterval) {
        this.avgSpeedInterval = avgSpeedInterval;
    }


    public float getGForce() {
        return gForce;
    }

    public float getMinSpeed() {
        return minSpeed;
    }

    public float getSpeedAccident() {
        return speedAccident;
    }

    public int getPossibleAccidentInterval() {
        return possibleAccidentInterval;
    }

    public int getAvgSpeedInterval() {
        return avgSpeedInterval;
    }

    public float getDataSpeedAvg() {
        return dataSpeedAvg;
    }

    public double getGMaxForce() {
        return gMaxForce;
    }

    public List<ECTSPoint> getPointsBefore() {
        return pointsBefore;
    }

    public List<ECTSPoint> getPointsAfter() {
        return pointsAfter;
    }

    public double[] getLastForces() {
        return lastForces;
    }

    public void setListener(ECTSListener listener) {
        this.listener = listener;
    }


    /**
     * Returns the same object so configuration can chain, such as
     * createInstance().builder().gForce(2f).listener(l).
     */
    public ECTSProcessor builder() {
        return this;
    }



    public ECTSProcessor gForce(float gForce) {
        setGForce(gForce);
        return this;
    }
    public ECTSProcessor minSpeed(float minSpeed) {
        setMinSpeed(minSpeed);
        return this;
    }

    public ECTSProcessor speedAccident(float speedAccident) {
        setSpeedAccident(speedAccident);
        return this;
    }

    public ECTSProcessor possibleAccidentInterval(int possibleAccidentInterval) {
        setPossibleAccidentInterval(possibleAccidentInterval);
        return this;
    }

    public ECTSProcessor avgSpeedInterval(int avgSpeedInterval) {
        setAvgSpeedInterval(avgSpeedInterval);
        return this;
    }

    public ECTSProcessor listener(ECTSListener listener) {
        setListener(listener);
        return this;
    }

    /**
     * Existing lists are emptied rather than replaced, so lists already obtained from the getters
     * are emptied too. Thresholds and the listener are kept. Clearing running lets the next
     * trigger schedule a new timer.
     */
    public void reset(){
            gMaxForce = 0 ;
            possibleAccident = false;
            speed = 0;
            currentGForce = 0;
            possibleAccidentTime = 0;
            possibleAccidentDetected = false;
            speedFlag = false;
            speedTime=0;
            accidentDetected = false;
            dataSpeedAvg =0;
            running = false ;

            if(pointsBefore!=null){
                pointsBefore.clear();
            }else{
                pointsBefore = new ArrayList<>();
            }

            if(pointsAfter!=null){
                pointsAfter.clear();
            }else{
                pointsAfter = new ArrayList<>();
            }

    }

    public void addForces(double x ,double y,double z){
        // The latest sample is stored even after an outcome, for the addLocation overload that
        // takes no forces.
        lastForces[0] = x;
        lastForces[1] = y;
        lastForces[2] = z;
        if(accidentDetected)
            return;
        if(possibleAccidentDetected)
            return;
        // The magnitude divided by 10 is taken as g: a sample of 12, 9, 8 has magnitude 17 and
        // gives 1.7, which passes the default 1.5.
        currentGForce = Math.sqrt(x*x+y*y+z*z)/10;
        if(currentGForce>gMaxForce){
            gMaxForce = currentGForce;
            if(listener!=null)
                listener.onGMaxForceChanged(x,y,z,gMaxForce);

        }

        // Before a trigger, a last reported speed below minSpeed blocks detection, though the peak
        // is still tracked. Once triggered, both checks are skipped and later samples only update
        // gMaxForce.
        if(!possibleAccident && speed<minSpeed){
            return;
        }

        if(!possibleAccident && currentGForce>=gForce){
            possibleAccident=true;
            possibleAccidentTime = System.currentTimeMillis();
            if(listener!=null)
                listener.onPossibleAccidentDetected();

            internalRun();

        }

    }

    private void internalRun(){
        if(running)
            return;
        running = true;
        Timer timer = new Timer("ECTSTimer");
        // The first run is immediate and later runs are one second apart, so each wait ends on the
        // first tick at or after its length. With the defaults, the window opens about 8 s after
        // the trigger and the verdict comes about 5 s later.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Any earlier outcome ends the timer; cancelling the Timer, not just the task, lets
                // its thread end.
                if(accidentDetected || possibleAccidentDetected){
                    timer.cancel();
                    return;
                }
                if(speedFlag==false) {
                    if ((System.currentTimeMillis() - possibleAccidentTime) >= possibleAccidentInterval) {
                        speedFlag = true;
                        speedTime = System.currentTimeMillis();
                        pointsAfter = new ArrayList<ECTSPoint>();
                    }
                }else{
                    if(System.currentTimeMillis()-speedTime>=avgSpeedInterval){
                        //los filtros de velocidad ya ingresaron puntos en pointsAfter
                        // son los puntos que se acumularon después de detectar  el evento de gmaxForce
                        if(pointsAfter!=null && !pointsAfter.isEmpty()){
                            // Example: speeds 4, 6 and 8 average 6, which is at most the default
                            // 7, so the outcome is an accident. An average of 12 gives the speed
                            // false positive.
                            dataSpeedAvg = getAvgSpeed();

                            // With no points collected the outcome is the no-records false
                            // positive instead. The listener must be set here or the timer thread
                            // throws.
                            if(dataSpeedAvg<=speedAccident){
                                accidentDetected = true;
                                listener.onAccidentDetected();
                                timer.cancel();
                            }else{
                                possibleAccidentDetected = true;
                                listener.onFalsePositive(FALSEPOSITIVE_SPEED);
                                timer.cancel();
                            }

                        }else{
                            possibleAccidentDetected = true;
                            listener.onFalsePositive(FALSEPOSITIVE_NOSPEEDRECORDS);
                            timer.cancel();
                        }
                    }
                }
            }
        },0,1000);

    }

    
    /**
     * Sums a copy of pointsAfter and divides by its size; an empty list gives 0 rather than
     * dividing by zero.
     */
    private float getAvgSpeed(){
        if(pointsAfter.isEmpty())
            return 0;
        float totalSpeed = 0;

        List<ECTSPoint> points = new ArrayList<ECTSPoint>();
        points.addAll(pointsAfter);

        for(ECTSPoint point: points){
            totalSpeed = totalSpeed+point.getSpeed();
        }

        return totalSpeed/points.size();
    }

    /**
     * Synchronized so concurrent addLocation calls append one at a time; each list is created on
     * demand if reset() has never run.
     */
    private synchronized void addInternalPoint(ECTSPoint point){
        if(this.speedFlag){
            if(pointsAfter == null)
                pointsAfter  = new ArrayList<ECTSPoint>();
            pointsAfter.add(point);
        }else{
            if(pointsBefore == null)
                pointsBefore = new ArrayList<ECTSPoint>();
            pointsBefore.add(point);

        }
    }

    /**
     * Reuses the forces last passed to addForces, which are all zero until the first sample.
     */
    public void addLocation(float speed,double latitude,double longitude){
        addLocation(speed, latitude, longitude, lastForces[0], lastForces[1], lastForces[2]);
    }
    
    public void addLocation(float speed,double latitude,double longitude,double gForceX,double gForceY,double gForceZ  ){
        if(accidentDetected)
            return;
        if(possibleAccidentDetected)
            return;
        // Speed is stored before the running check because addForces uses it to gate the trigger
        // while no timer runs.
        this.speed = speed;
        if(!running)
            return;



        // Points are tagged "wait" while the interval is being waited out and "avg" once they
        // count toward the mean.
        ECTSPoint point = new ECTSPoint(latitude,longitude,speed,gForceX,gForceY,gForceZ,  speedFlag ? "avg": "wait" );
        addInternalPoint(point);



    }
}

/*
 * Draws a countdown ring around a yes/no prompt. start() runs a one-second Timer whose ticks grow
 * a red arc over a white disc, and an AccidentListener hears when the count runs out or a button
 * is pressed. Ticks run off the UI thread, so each angle change becomes an
 * ECTSAccidentViewAnimation posted to the stored Activity's UI thread; there it eases the angle
 * field, and onDraw paints the arc from that field. The ticks field also serves as the running
 * flag: start() only begins when it is zero, and each button and the elapsed path set it back to
 * zero.
 */
package com.drareza.libects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ECTSAccidentView extends RelativeLayout {

    /**
     * Arc start in Canvas degrees, where 0 points right and angles grow clockwise, so 90 starts
     * the ring at the bottom.
     */
    private static final int START_ANGLE_POINT = 90;
    private static final int DEFAULT_TEXT_COLOR = 0x7F000000;
    /**
     * Easing time in milliseconds, equal to the tick period, so one step ends as the next begins.
     */
    private static final int ANIMATION_DURATION = 1000;

    private final Paint paintBackground;
    private final Paint paintStroke;
    private final int STROKE_WIDTH = dpToPx(10);
    private final int BACKGROUND_SIZE = dpToPx(250);

    private final RectF rect;
    /**
     * Written by each animation frame; read by onDraw and by each new animation as its starting
     * point.
     */
    private float angle;
    private Activity activity;
    private int seconds;
    private Timer timer;
    /**
     * Seconds elapsed since start(); zero means idle, which is what start() checks before
     * scheduling.
     */
    private long ticks = 0;
    private AccidentListener listener;

    public interface AccidentListener {
        void onYesClick();
        void onNoClick();
        void onElapsedTime();
    }

    /**
     * Holders for this view's own inflated children, so two views on screen keep apart.
     */
    private static class Ui {
        public TextView buttonYes;
        public TextView buttonNo;
        public TextView description;
        public LinearLayout container;
    }

    private final Ui ui = new Ui();

    public ECTSAccidentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.accident_view, this);

        ui.buttonYes = findViewById(R.id.yes);
        ui.buttonNo = findViewById(R.id.no);
        ui.description = findViewById(R.id.description);
        ui.container = findViewById(R.id.container);

        // Clicking before start() has run finds no timer to cancel; clicking without setListener
        // leaves listener null.
        ui.buttonYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zeroing ticks as well as cancelling lets a later start() schedule again.
                ticks = 0;
                if (timer != null) timer.cancel();
                listener.onYesClick();
            }
        });

        ui.buttonNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ticks = 0;
                if (timer != null) timer.cancel();
                listener.onNoClick();
            }
        });

        /* Paint object used to draw the background color into the canvas */
        paintBackground = new Paint();
        paintBackground.setStyle(Paint.Style.FILL);
        paintBackground.setColor(Color.WHITE);

        /* Paint object used to draw the lines into the canvas */
        paintStroke = new Paint();
        paintStroke.setAntiAlias(true);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(STROKE_WIDTH);
        paintStroke.setColor(Color.RED);
        rect = new RectF(STROKE_WIDTH, STROKE_WIDTH, BACKGROUND_SIZE + STROKE_WIDTH, BACKGROUND_SIZE + STROKE_WIDTH);
        angle = 0;

        // Let the layout call onDraw
        setWillNotDraw(false);

    }

    /**
     * Propagates visibility to the inflated children, which runs before the constructor has filled
     * ui when the superclass constructor applies attributes.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        ui.container.setVisibility(visibility);
        ui.buttonYes.setVisibility(visibility);
        ui.buttonNo.setVisibility(visibility);
        ui.description.setVisibility(visibility);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(getVisibility()==View.GONE || getVisibility()==View.INVISIBLE)
            return;
        // Draw the background
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, BACKGROUND_SIZE / 2, paintBackground);
        // The bounds are inset by the stroke width so the thick stroke is not clipped at the
        // view's edges; useCenter false draws a bare arc rather than a wedge.
        canvas.drawArc(new RectF(STROKE_WIDTH, STROKE_WIDTH, getWidth() - STROKE_WIDTH, getHeight() - STROKE_WIDTH), START_ANGLE_POINT, angle, false, paintStroke);

    }

    public void setListener(AccidentListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Each call starts a new animation from the current angle to this one; the animation stores
     * each frame's angle itself.
     */
    public void setAngle(float angle) {
        updateUi(angle);
    }

    /**
     * Precondition: activity must be non-null, since updateUi and the elapsed callback post
     * through it. A call while ticks is non-zero is ignored, so timers do not stack. The first
     * tick fires after one second.
     */
    public void start(Activity activity, final int seconds) {
        if (ticks == 0) {
            this.activity = activity;
            this.seconds = seconds;
            ticks = 0;
            timer = new Timer("timer");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ticks++;
                    // 360 / seconds is integer division, then multiplied by the long ticks. With
                    // seconds 10 each tick adds 36 degrees; with seconds 7 it adds 51, reaching
                    // 357 at tick 7. A seconds value of 0 throws here on the timer thread.
                    setAngle(360/ ECTSAccidentView.this.seconds * ticks);
                    // Stops on the tick after the count reaches seconds: for seconds 10 that is
                    // tick 11, after a sweep of 396 was requested. With no listener set, the timer
                    // keeps ticking.
                    if ((ticks) > ECTSAccidentView.this.seconds && listener!=null) {
                        ticks = 0;
                        timer.cancel();

                        // Posted because this code runs on the timer's thread, not the UI thread.
                        ECTSAccidentView.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onElapsedTime();
                            }
                        });

                    }

                }
            },1000, 1000);
        }
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the horizontal physical dpi over 160, so an xdpi of 320 turns 10 dp into 20
        // px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void updateUi(float angle) {

        // Built on the calling thread, so it starts from whatever angle the last frame left.
        // Starting it on the UI thread replaces any animation still running on this view.
        ECTSAccidentViewAnimation updateUIAnimation = new ECTSAccidentViewAnimation(this,(int)angle);
        updateUIAnimation.setDuration(ANIMATION_DURATION);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    startAnimation(updateUIAnimation);

            }
        });

    }



    public static class ECTSAccidentViewAnimation extends Animation {
        private ECTSAccidentView view;
        private float newAngle;
        private float oldAngle;

        public ECTSAccidentViewAnimation(ECTSAccidentView ectsAccidentView, int angle) {
            // A step begun mid-animation starts from the partly eased value.
            oldAngle = ectsAccidentView.getAngle();
            newAngle = angle;
            view = ectsAccidentView;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Linear blend: with old 36, new 72 and interpolatedTime 0.5, the angle is 54.
            float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);
            view.angle = angle;
            view.requestLayout();
        }
    }

}

/*
 * Draws a round speedometer with a needle and a scrolling speed-history chart, fed by location
 * updates from the shared sensor handler. When an update event arrives, the speed in metres per
 * second is converted to km/h or mph as targetSpeed. A Handler runnable then eases displaySpeed
 * toward it every 50 ms and redraws only the overlay view, which holds the text and needle and is
 * stacked over the static dial. A second runnable adds displaySpeed to the history every 2 s.
 * Listener registration and both runnables start in onResume and stop in onPause.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SpeedoFragment extends Fragment implements SensorHandler.Listener
{
    /**
     * Each animation frame is 50 ms; together with sampleInterval this makes every frame cover
     * 50/1000 = 1/20 of the remaining gap.
     */
    private final int frameDelay = 50;
    private final int sampleInterval = 1000;
    /**
     * A history sample every 2000 ms.
     */
    private final int historyDelay = sampleInterval * 2;

    private SpeedoView speedoView;
    private OverlayView overlayView;
    private HistoryView historyView;

    /**
     * displaySpeed is what the needle and text show; targetSpeed is the latest converted reading
     * it moves toward.
     */
    private float displaySpeed = 0.0f;
    private float targetSpeed = 0.0f;
    /**
     * True while SpeedoRunnable is posted, so onEvent does not queue a second copy.
     */
    private boolean animating = false;
    private Handler handler;
    private SpeedoRunnable speedoRunnable;
    private HistoryRunnable historyRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        speedoRunnable = new SpeedoRunnable();
        historyRunnable = new HistoryRunnable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.speedo_fragment, container, false);
        FrameLayout frame = (FrameLayout)view.findViewById(R.id.speedoFrame);
        speedoView = new SpeedoView(view.getContext());
        frame.addView(speedoView);
        overlayView = new OverlayView(view.getContext());
        frame.addView(overlayView);

        frame = (FrameLayout)view.findViewById(R.id.historyFrame);
        historyView = new HistoryView(view.getContext());
        frame.addView(historyView);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        speedoView.invalidate();
        // Gives the animation a goal from the last known fix before any new event arrives.
        updateTargetSpeed();
        startAnimation();
        SensorHandler.instance.addListener(this);
        // The history runnable reposts itself every 2 s until onPause removes it.
        handler.postDelayed(historyRunnable, historyDelay);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SensorHandler.instance.removeListener(this);
        // animating may still be true after this, which is why onResume restarts the animation
        // without checking the flag.
        handler.removeCallbacks(speedoRunnable);
        handler.removeCallbacks(historyRunnable);
    }

    @Override
    public void onEvent(int event, Bundle args)
    {
        // Only event 2 refreshes the speed; all other events are ignored.
        if (event == 2)
        {
            updateTargetSpeed();
            if (!animating)
                startAnimation();
        }
    }

    private void updateTargetSpeed()
    {
        Location location = SensorHandler.instance.getLocation();
        // With no fix, the previous target is kept.
        if (location != null)
        {
            // getSpeed is in metres per second; for 10 m/s the target becomes 36 km/h with unit 1,
            // otherwise 36000 / 1609.344 ≈ 22.4 mph.
            float currentSpeed = location.getSpeed();
            // 1 = metric units (km/h), otherwise miles per hour
            if (Misc.settings.measureUnit == 1)
                targetSpeed = currentSpeed * 3.6f;
            else
                targetSpeed = currentSpeed * 3600.0f / 1609.344f;
        }
    }

    private void startAnimation()
    {
        // SpeedoRunnable clears the flag once displaySpeed equals targetSpeed.
        animating = true;
        handler.postDelayed(speedoRunnable, frameDelay);
    }

    private String formatSpeed(float speed)
    {
        // The format resource receives the float speed as its argument.
        return getString(Misc.settings.measureUnit == 1 ? R.string.measKmPerHour : R.string.measMilesPerHour, speed);
    }

    private class SpeedoRunnable implements Runnable
    {
        /**
         * Records whether the last frame changed the speed, so the final snap and redraw happen
         * only once.
         */
        private boolean moving = true;

        @Override
        public void run()
        {
            if (SensorHandler.instance.getLocation() != null)
            {
                // Gaps under 0.25 are not stepped but snapped below.
                float speedDelta = (targetSpeed - displaySpeed);
                if (Math.abs(speedDelta) >= 0.25f)
                {
                    // Example: target 100 and display 0 give 100 * 50 / 1000 = 5 per frame; with a
                    // gap of 5 the increment is 0.25, below 0.4, so a fixed step of ±0.4 is used
                    // instead and the approach does not crawl.
                    float increment = speedDelta * frameDelay / sampleInterval;
                    if (Math.abs(increment) < 0.4f)
                        displaySpeed += Math.signum(increment) / 2.5f;
                    else
                        displaySpeed += increment;
                    moving = true;
                    overlayView.invalidate();
                } else if (moving)
                {
                    // Setting it exactly equal lets the check below end the animation.
                    displaySpeed = targetSpeed;
                    moving = false;
                    overlayView.invalidate();
                }
            }
            // Reposts until the two values are equal; then clearing the flag lets the next event
            // start a new animation.
            if (displaySpeed != targetSpeed)
                handler.postDelayed(this, frameDelay);
            else
                animating = false;
        }
    }

    private class SpeedoView extends View
    {
        /**
         * These defaults are replaced by updateScale on every draw.
         */
        private float maxSpeed = 200f;
        private float tickStep = 20.0f;
        /**
         * The dial spans 270 degrees, from 135 degrees left of straight up to 135 degrees right,
         * with zero speed at the lower left.
         */
        private float startAngle = -135;
        private float sweepAngle = 270;
        /**
         * Only the first three slots are used: the rim, the inner end of a tick, and the label
         * baseline.
         */
        private float[] tickPositions = new float[5];
        private Paint paint;

        public SpeedoView(Context context)
        {
            super(context);

            paint = new Paint();
            paint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Settings are read on every draw, so a changed maximum applies without recreating the
            // view.
            updateScale();

            float w = getWidth();
            float h = getHeight();
            float sf = Misc.scaleFactor(w, h);
            // Radius is half the shorter side minus a 10 dp margin; example: a 300×400 view gives
            // (300 − margin) / 2.
            float r = (w > h ? h : w) - Misc.scaleDpToPx(10.0f, sf);
            r /= 2;
            float cx = w / 2.0f;
            float cy = h / 2.0f;

            paint.setColor(Misc.settings.textColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Misc.scaleDpToPx(5.0f, sf));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStrokeWidth(Misc.scaleDpToPx(3.0f, sf));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Misc.scaleDpToPx(15.0f, sf));
            // All positions are on the vertical line above the centre; rotating the canvas carries
            // them around the dial.
            tickPositions[0] = cy - r;
            tickPositions[1] = cy - r + Misc.scaleDpToPx(10.0f, sf);
            tickPositions[2] = cy - r + Misc.scaleDpToPx(30.0f, sf);

            // Example: max 200 with step 20 gives 10 intervals of 27 degrees and 11 ticks labelled
            // 0 to 200.
            int tickMax = (int)(maxSpeed / tickStep);
            float tickAngle = sweepAngle / tickMax;
            // Each pass draws on the same vertical line and then rotates by tickAngle, so the
            // rotations add up around the dial.
            canvas.rotate(startAngle, cx, cy);
            float val = 0.0f;
            for (int i = 0; i <= tickMax; ++i)
            {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(cx, tickPositions[0], cx, tickPositions[1], paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(String.format("%.0f", val), cx, tickPositions[2], paint);
                val += tickStep;
                canvas.rotate(tickAngle, cx, cy);
            }
        }

        private void updateScale()
        {
            maxSpeed = Misc.settings.speedometerMax;
            // The thresholds sit 10 above round values; example: 300 picks step 20 (15 intervals)
            // and 100 picks step 10.
            if (maxSpeed < 110)
                tickStep = 10f;
            else if (maxSpeed < 310)
                tickStep = 20f;
            else if (maxSpeed < 510)
                tickStep = 50f;
            else if (maxSpeed < 1010)
                tickStep = 100f;
            else
                tickStep = 200f;
        }
    }

    private class OverlayView extends View
    {
        private Paint textPaint;

        public OverlayView(Context context)
        {
            super(context);
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // The needle angle needs the dial's scale values from speedoView.
            if (speedoView == null)
                return;

            float w = getWidth();
            float h = getHeight();
            float sf = Misc.scaleFactor(w, h);
            // Same radius and centre formula as SpeedoView, so in their shared frame the needle
            // and text line up with the dial.
            float r = (w > h ? h : w) - Misc.scaleDpToPx(10.0f, sf);
            r /= 2;
            float cx = w / 2.0f;
            float cy = h / 2.0f;

            textPaint.setTextSize(Misc.scaleDpToPx(20.0f, sf));
            textPaint.setColor(Misc.settings.textColor);
            textPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(formatSpeed(displaySpeed), cx, cy + r / 3.0f, textPaint);

            textPaint.setColor(Color.RED);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(Misc.scaleDpToPx(3.0f, sf));
            // Example: 100 on a 200 dial gives −135 + 100 × 270 / 200 = 0 degrees, straight up.
            canvas.rotate(speedoView.startAngle + displaySpeed * speedoView.sweepAngle / speedoView.maxSpeed, cx, cy);
            // The needle runs from the rim through the centre to r/5 beyond it.
            canvas.drawLine(cx, cy - r, cx, cy + r / 5.0f, textPaint);

            textPaint.setColor(Misc.settings.textColor);
            textPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, r / 20.0f, textPaint);
        }
    }

    private class HistoryView extends View
    {
        private Paint textPaint, linePaint;
        /**
         * Newest sample first at index 0, stored truncated to whole units.
         */
        private ArrayList<Integer> history;

        public HistoryView(Context context)
        {
            super(context);
            history = new ArrayList<>();
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Misc.settings.textColor);
            textPaint.setStrokeWidth(Misc.dpToPx(2.0f));
            textPaint.setTextSize(Misc.dpToPx(15.0f));
            textPaint.setTextAlign(Paint.Align.CENTER);
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setColor(Color.RED);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(Misc.dpToPx(2.0f));
        }

        public void addSample(float value)
        {
            // Prepending puts the newest value at the left of the chart; example: 37.9 is stored
            // as 37.
            history.add(0, (int)value);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            float w = getWidth();
            float h = getHeight();

            textPaint.setStyle(Paint.Style.STROKE);
            // The axis sits 40 dp from the left edge, with the max and zero labels to its left.
            float x = Misc.dpToPx(40.0f);
            canvas.drawLine(x, 0, x, h, textPaint);

            textPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(String.format("%.0f", speedoView.maxSpeed), Misc.dpToPx(20.0f), Misc.dpToPx(15.0f), textPaint);
            canvas.drawText(String.format("%d", 0), Misc.dpToPx(20.0f), h - Misc.dpToPx(10.0f), textPaint);

            // −1 marks that no previous sample exists yet, so the first sample only sets prevY and
            // each later one adds a 10 dp segment from its predecessor.
            int prevY = -1;
            for (int i = 0; i < history.size(); ++i)
            {
                if (prevY >= 0)
                {
                    // Example: a sample of 100 on a 200 maximum in a 300 px tall view lies 150 px
                    // above the bottom.
                    float y0 = prevY * h / speedoView.maxSpeed;
                    float y1 = history.get(i) * h / speedoView.maxSpeed;
                    canvas.drawLine(x, h - y0, x + Misc.dpToPx(10.0f), h - y1, linePaint);
                    // Once a segment starts past the right edge, samples from i onward are
                    // removed, so the list holds about as many as fit in the width.
                    if (x > w)
                    {
                        while (history.size() > i)
                            history.remove(i);
                        break;
                    }
                    x += Misc.dpToPx(10.0f);
                }
                prevY = history.get(i);
            }
        }
    }

    private class HistoryRunnable implements Runnable
    {
        @Override
        public void run()
        {
            if (historyView != null)
            {
                // The animated displaySpeed is sampled, not the raw target.
                historyView.addSample(displaySpeed);
                historyView.invalidate();
            }
            historyView.invalidate();
            // Reposts itself, so samples keep coming until onPause removes the callback.
            handler.postDelayed(this, historyDelay);
        }
    }
}

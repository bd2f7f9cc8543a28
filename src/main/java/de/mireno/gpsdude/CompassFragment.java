/*
 * Shows a compass rose and a heading needle stacked in one frame, plus a label that names the
 * nearest of 32 directions. On resume it reads the orientation from SensorHandler and then listens
 * for type 3 events. Each event stores the azimuth in heading, refreshes the label and redraws the
 * needle. The rose angle changes when the rose is dragged, when the set button aligns it with the
 * current heading, or when reset is pressed. The needle, the label and the set button correct the
 * heading by the display rotation in 90 degree steps.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Rotatable 32-dash compass rose with a needle driven by the sensor heading; the rose rotation is
 * kept in Misc.settings.compassRotation.
 */
public class CompassFragment extends Fragment
	implements View.OnClickListener, SensorHandler.Listener {

	/**
	 * Dash lengths in dp for the 32 dashes, clockwise from the top: 15 at the four cardinal
	 * points, 12 at the intercardinal points, and 9 or 7 between them. Dashes of 12 or more get a
	 * label.
	 */
	private final int[] scaleTicks = { 15, 7, 9, 7, 12, 7, 9, 7, 15, 7, 9, 7, 12, 7, 9, 7,
		                               15, 7, 9, 7, 12, 7, 9, 7, 15, 7, 9, 7, 12, 7, 9, 7 };
	/**
	 * onDraw and updateLabel index this from 0 to 31, so the resource must supply 32
	 * comma-separated entries.
	 */
	private String[] scaleLabels;
	/**
	 * Starts at -1, so the first updateLabel always sets the text.
	 */
	private int lastScaleIndex = -1;

    private View rootView;
    private CompassView compassView;
    private NeedleView needleView;
    private TextView headingText;
    private Button setButton;
    private Button resetButton;

    /**
     * Azimuth in radians. It stays null until the first reading; while null the needle is drawn
     * unrotated and the set button does nothing.
     */
    private Float heading;
	private Display display;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.scaleLabels = this.getString(R.string.compassScale).split(",", 32);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.compass_fragment, container, false);

		WindowManager wm = (WindowManager)(this.rootView.getContext().getSystemService(Context.WINDOW_SERVICE));
		this.display = wm.getDefaultDisplay();

        FrameLayout compassFrame = (FrameLayout)(this.rootView.findViewById(R.id.compassFrame));

        // The needle is added after the rose, so the FrameLayout draws it on top.
        this.compassView = new CompassView(this.rootView.getContext());
        compassFrame.addView(this.compassView);

        this.needleView = new NeedleView(this.rootView.getContext());
        compassFrame.addView(this.needleView);

        this.headingText = (TextView)(this.rootView.findViewById(R.id.textView));

		this.setButton = (Button)this.rootView.findViewById(R.id.btnCompassSet);
		this.setButton.setOnClickListener(this);

		this.resetButton = (Button)this.rootView.findViewById(R.id.btnCompassReset);
		this.resetButton.setOnClickListener(this);

		return this.rootView;
    }

    @Override
    public void onResume() {
		super.onResume();

		// Reads the current heading before listening, so label and needle don't wait for the next
		// event; the listener is removed in onPause().
		this.updateHeading();
		SensorHandler.instance.addListener(this);
    }

    @Override
    public void onPause() {
		super.onPause();

		SensorHandler.instance.removeListener(this);
    }

	@Override
	public void onEvent(int sensorType, Bundle extra) {
		switch (sensorType) {
			// Only type 3 refreshes the heading; other event types are ignored.
			case 3:
				this.updateHeading();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCompassSet:
				if (this.heading != null) {
					// This is the angle NeedleView rotates by, so the rose's north dash ends up
					// under the red tip. For example, a heading of 0.5 rad (28.65°) at display
					// rotation 0 gives -28.65, which normalizes to 331.35.
					float offset = (float)(Math.toDegrees(-this.heading)) - this.display.getRotation()*90;

					// Normalize to positive value
					while (offset < 0)
						offset += 360;

					// The % 360 keeps the stored value below 360, even if float rounding in the
					// loop lands exactly on 360.
					Misc.settings.compassRotation = offset % 360;
					this.compassView.invalidate();
				}
				break;
			case R.id.btnCompassReset:
				// Rotate compass back to default
				Misc.settings.compassRotation = 0;
				this.compassView.invalidate();
				break;
		}
	}

    private void updateHeading() {
		// Without orientation data, heading keeps its previous value.
		if (SensorHandler.instance.getOrientation() != null) {
			this.heading = SensorHandler.instance.getOrientation()[0];
			this.updateLabel();
			this.needleView.invalidate();
		}
	}

	private void updateLabel() {
		// Normalize to positive values
		float angle = (float)(Math.toDegrees(this.heading)) + this.display.getRotation()*90;
		while (angle < 0)
			angle += 360;

		// Map to one of the 32 dashes on the compass
		int degree = Math.round((angle % 360) / (360/32f)) % 32;

		// The TextView is touched only when the dash index changes.
		if (degree != this.lastScaleIndex) {
			this.headingText.setText(this.scaleLabels[degree]);
			this.lastScaleIndex = degree;
		}
	}

    public class NeedleView extends View {

        private Paint paint = new Paint();
        private Path path = new Path();

        public NeedleView(Context context) {
            super(context);
            this.paint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = this.getWidth();
            int height = this.getHeight();
            int cx = width / 2;
            int cy = height / 2;
			float scale = Misc.scaleFactor(width, height);
            // The radius is half the smaller side, less 5 dp when there is room, the same as
            // CompassView, so the needle tip stays inside the rim.
            int radius = (cx < cy) ? cx : cy;
			if (radius > Misc.scaleDpToPx(5, scale))
				radius -= Misc.scaleDpToPx(5, scale);
            // The half-width of the needle base is one eighth of the radius.
            int indRadius = radius / 8;

			if (CompassFragment.this.heading != null) {
				// Heading is in radians, but rotate needs degrees
				float indAngle = (float)(Math.toDegrees(-CompassFragment.this.heading)) - CompassFragment.this.display.getRotation()*90;
				// The set button stores this same angle as the rose rotation, which is why
				// pressing it lines the needle and the north dash up.
				canvas.rotate(indAngle, cx, cy);
			}

            this.paint.setColor(Misc.settings.textColor);
            this.paint.setStyle(Paint.Style.FILL);
            this.path.reset();
            // Plain-colored triangle from the bottom tip to the two base points.
            this.path.moveTo(cx, cy + radius);
            this.path.lineTo(cx + indRadius, cy);
            this.path.lineTo(cx - indRadius, cy);
            this.path.close();
            canvas.drawPath(this.path, this.paint);

			// Red needle indicator
            this.paint.setColor(Color.RED);
            this.path.reset();
            // Red kite from the top tip through both side points to a short point below the
            // center.
            this.path.moveTo(cx, cy - radius);
			this.path.lineTo(cx + indRadius, cy);
			this.path.lineTo(cx, cy + indRadius);
			this.path.lineTo(cx - indRadius, cy);
            this.path.close();
            canvas.drawPath(this.path, this.paint);

            this.paint.setColor(Misc.settings.textColor);
            // The hub is drawn last so it covers the joint of both halves.
            canvas.drawCircle(cx, cy, Misc.scaleDpToPx(8, scale), this.paint);
        }
    }

	public class CompassView extends View implements View.OnTouchListener {

		private Paint paint = new Paint();
		private Path path = new Path();
		/**
		 * Set on each onDraw and read by angleFrom to measure touches around the center.
		 */
		private int cx, cy;
		/**
		 * Rose rotation minus the finger angle at ACTION_DOWN, so the rose keeps its offset to the
		 * finger instead of jumping to it.
		 */
		private float startAngle;

		public CompassView(Context context) {
			super(context);
			this.paint.setAntiAlias(true);
			this.paint.setTextAlign(Paint.Align.CENTER);
			this.setOnTouchListener(this);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = this.getWidth();
			int height = this.getHeight();
			this.cx = width / 2;
			this.cy = height / 2;
			float scale = Misc.scaleFactor(width, height);
			int radius = (this.cx < this.cy) ? this.cx : this.cy;
			if (radius > Misc.scaleDpToPx(5, scale))
				radius -= Misc.scaleDpToPx(5, scale);

			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(Misc.scaleDpToPx(5, scale));
			this.paint.setColor(Misc.settings.textColor);
			// The rim is drawn before the rotation, so only the scale follows compassRotation.
			canvas.drawCircle(this.cx, this.cy, radius, this.paint);

			// Turns the canvas so that dash 0 sits compassRotation degrees clockwise from the top.
			canvas.rotate(Misc.settings.compassRotation, this.cx, this.cy);

			this.paint.setStrokeWidth(Misc.scaleDpToPx(3, scale));
			for (int i = 0; i < 32; i++) {  // Draw a scale of 32 dashes, labelling the major ones
				this.paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(this.cx, this.cy-radius, this.cx, this.cy-radius+Misc.scaleDpToPx(CompassFragment.this.scaleTicks[i], scale), this.paint);

				if (CompassFragment.this.scaleTicks[i] >= 12) {
					this.paint.setStyle(Paint.Style.FILL);
					this.paint.setTextSize(Misc.scaleDpToPx(CompassFragment.this.scaleTicks[i] == 15 ? 20 : 12, scale));
					// The label baseline sits 20 dp below the end of its dash; cardinal labels are
					// 20 dp tall and intercardinal labels 12 dp.
					canvas.drawText(CompassFragment.this.scaleLabels[i], this.cx, this.cy-radius+Misc.scaleDpToPx(CompassFragment.this.scaleTicks[i] + 20, scale), this.paint);
				}
				canvas.rotate(360f/32, this.cx, this.cy);  // ** (this.cx, this.cy) is the pivot point for the rotation (drawing) **
			}
		}

		private float angleFrom(float x, float y) {
			// atan2(dx, -dy) gives clockwise degrees from 12 o'clock in -180..180. A touch right
			// of center gives 90, and a touch straight below gives ±180.
			return (float)(Math.toDegrees(Math.atan2(x - this.cx, this.cy - y)));
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					this.startAngle = Misc.settings.compassRotation - this.angleFrom(event.getX(), event.getY());
					// Returning true for ACTION_DOWN makes Android deliver the following MOVE
					// events to this listener.
					handled = true;
					break;
				case MotionEvent.ACTION_MOVE:
				{
					float angle = this.startAngle + this.angleFrom(event.getX(), event.getY());

					// Normalize to positive value
					angle = (angle + 360) % 360;

					Misc.settings.compassRotation = angle;
					this.invalidate();
					handled = true;
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					handled = true;
					break;
			}

			return handled;
		}
	}
}

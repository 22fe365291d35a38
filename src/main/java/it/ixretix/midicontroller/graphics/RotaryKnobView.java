package it.ixretix.midicontroller.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import it.ixretix.midicontroller.R;

/**
 * Image knob turned by dragging a finger around its centre; it reports each move as +1 or -1 and
 * draws in 36-degree steps.
 */
public class RotaryKnobView extends ImageView {

	private float angle = 0;
	private float theta_old = 0;
	private float absoluteAngle = 0;
	private int absoluteAngleDecimals = 0;

	private RotaryKnobListener listener;

	/**
	 * @param context
	 *            the view's context.
	 * @param attrs
	 *            the attribute set provided by the view's constructor.
	 * @param defStyle
	 *            the default style to apply to this view.
	 */
	public RotaryKnobView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * @param context
	 *            the view's context.
	 * @param attrs
	 *            the attribute set provided by the view's constructor
	 */
	public RotaryKnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * @param context
	 *            the view's context.
	 */
	public RotaryKnobView(Context context) {
		super(context);
		initialize();
	}

    // Angle of the point around the view's centre, in degrees between 0 and 360
    private float getTheta(float x, float y) {
        x -= getWidth() / 2f;
        y -= getHeight() / 2f;
        float d = (float)Math.sqrt(x * x + y * y);
        x /= d;
        y /= d;
        // 57.29578 converts radians to degrees (180 / pi).
        float r = (float)Math.atan2(y, x) * 57.29578F;
        return r < 0 ? r + 360 : r;
    }

	public void initialize() {
        setImageResource(R.drawable.jog);
		this.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Position is always read from pointer index 0.
                float x = event.getX(0);
                float y = event.getY(0);

                float new_theta = getTheta(x, y);

                // Masking removes the pointer index, so ACTION_POINTER_DOWN matches whichever
                // finger went down.
                int act = event.getAction() & MotionEvent.ACTION_MASK;

                switch (act) {
                    case MotionEvent.ACTION_DOWN:
                        // A new drag measures its first move from where it starts.
                        theta_old = new_theta;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // theta_old is set on a finger going down and on each move.
                        theta_old = new_theta;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        invalidate();
                        float deltaTheta = new_theta - theta_old;
                        theta_old = new_theta;

                        // A delta of exactly zero counts as -1.
                        int sign = 1;
                        if(deltaTheta > 0)
                            sign = 1;
                        else
                            sign = -1;

                        // Overwritten in onDraw, so this value lasts only until the next draw.
                        angle += sign * 3;

                        {

                            absoluteAngle += deltaTheta;
                            // Snaps to 36-degree steps: absoluteAngle 50 gives round(1.39) = 1,
                            // drawn at 36 degrees.
                            absoluteAngleDecimals = Math.round(absoluteAngle/36);
						    // The listener gets one call per move event, not per 36-degree step.
						    notifyListener(sign);
						}
                        break;
                }
                // Consumes every touch event.
                return true;
            }
        });
	}

	private void notifyListener(int pos) {
		if (this.listener != null) {
			this.listener.onKnobChanged(pos);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
        // Example: absoluteAngleDecimals 3 rotates the image by 108 degrees about the view centre.
        angle = absoluteAngleDecimals * 36;
        canvas.rotate(angle, getWidth()/2, getHeight()/2);
		super.onDraw(canvas);
	}

	/**
	 * The listener interface for receiving rotary knob events. An instance is
	 * registered with the view using its <code>setKnobListener</code> method and
	 * is notified each time the knob is turned.
	 */
	public interface RotaryKnobListener {

		/**
		 * On knob changed.
		 * 
		 * @param delta
		 *            1 or -1, depending on the direction of rotation
		 */
		void onKnobChanged(int delta);
	}

	/**
	 * Returns the actual knob angle.
	 * 
	 * @return float
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * Sets the rotary knob listener.
	 * 
	 * @param listener
	 *            the new knob listener
	 */
	public void setKnobListener(RotaryKnobListener listener) {
		this.listener = listener;
	}

}

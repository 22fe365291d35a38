/*
 * A touch pad drawn as a square coloured plate with a framed inset, plus an overlay view that
 * paints a ring at each touched point. Scroll moves and the final lift are turned into 0–100
 * percentages on each axis, with y growing upward. These are stored and reported to the listener
 * through onSwipe and onActionUp. Each press clears the rings left by the previous touch. Each
 * lift starts a task that wipes them ten seconds later. While MidiCommanderDrawer reports edit
 * mode the rings are hidden, but positions are still reported.
 */
package it.ixretix.midicontroller.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import it.ixretix.midicontroller.MidiCommanderDrawer;
import it.ixretix.midicontroller.R;

import java.util.ArrayList;
import java.util.List;

public class XYPad extends RelativeLayout implements GestureDetector.OnGestureListener {

	private GestureDetector gestureDetector;


	public interface XYPadListener
	{
		public void onActionUp(int x, int y);
		public void onSwipe(int x, int y);
        public void onActionDown();
        public void onLongClik(MotionEvent e);
	}
	
	public XYPadListener m_listener;

	private Paint       paint;
	private int bGColor;

	/**
	 * Filled by onScroll and on lift, read by the overlay's onDraw, and emptied on a new press or
	 * in the delayed task's onPostExecute; all of these run on the UI thread.
	 */
	List<Point> points = new ArrayList<Point>();

	class Point {
		float x, y;

		@Override
		public String toString() {
			return x + ", " + y;
		}
	}

	private int percentageX = 0;
	private int percentageY = 0;
	private Canvas mCanvas;
	private View track;
	RelativeLayout.LayoutParams lp_ivBack3;

	public XYPad(Context context, int bgColor, int size) {
		super(context);

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);

		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// -1 selects light grey; Color.WHITE is also -1, so asking for white gives light grey as
		// well.
		if (bgColor == -1)
			bGColor = Color.LTGRAY;
		else
			bGColor = bgColor;

		// background plate
		View ivBack = new View(context);
		ivBack.setBackgroundColor(bGColor);
		RelativeLayout.LayoutParams lp_ivBack2 = new LayoutParams(size, size);
	    lp_ivBack2.addRule(RelativeLayout.CENTER_IN_PARENT);
	    addView(ivBack, lp_ivBack2);

		View ivBack2 = new View(context);
		ivBack2.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setup_button)
		);

		// The framed inset is 39/40 of the pad, for example 390 px for a 400 px pad, which leaves
		// a thin strip of the plate colour around it.
		RelativeLayout.LayoutParams lp_ivBack1 = new LayoutParams(size * 39/40, size * 39/40);
	    lp_ivBack1.addRule(RelativeLayout.CENTER_IN_PARENT);
	    addView(ivBack2, lp_ivBack1);

		mCanvas = new Canvas();
		// Draws each point as a circle of radius 5 with the stroke paint, so the points show as
		// rings.
		track = new View(context) {

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				if (MidiCommanderDrawer.isEditOn())
					return;

				for (Point point : points)
					canvas.drawCircle(point.x, point.y, 5, paint);
			}
		};

		// Kept in a field so that the overlay can be removed and added back with the same centred,
		// full-size layout.
		lp_ivBack3 = new RelativeLayout.LayoutParams(size, size);
		lp_ivBack3.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(track, lp_ivBack3);

		gestureDetector = new GestureDetector(this.getContext(), this);
	}

    /**
     * The pending clear task; a new one is made on each press and started on the lift.
     */
    AsyncTask<Void, Void, Void> smm;

    @Override
	public boolean onTouchEvent(MotionEvent event) {

		switch(event.getAction())
		{
            case MotionEvent.ACTION_DOWN:
            {
                Log.i("XYPAD", "XY DOWN");
                getParent().requestDisallowInterceptTouchEvent(true);
                Log.i("XYPad", "XY ACTION DOWN");
                // If an earlier touch left a task, its rings are cleared at once and the task is
                // cancelled, so the new touch starts on an empty pad.
                if (this.smm != null)
                {
                    points.clear();
                    this.smm.cancel(true);
                }

                // A new instance is needed on each press because an AsyncTask can be executed only
                // once.
                this.smm = new waitToCancelCanvasThread();

                if (m_listener != null)
                    m_listener.onActionDown();
            } break;
            case MotionEvent.ACTION_UP:
            {
                Log.i("XYPAD", "XY UP");
                // The ten-second countdown to clearing starts at the lift.
                smm.execute();

			int xPos       = (int)event.getX();
			int yPos       = (int)event.getY();

			Point point = new Point();
			point.x = event.getX();
			point.y = event.getY();
			points.add( point);

			track.draw(mCanvas);

			// Removing and re-adding the overlay makes it lay out and draw again, so the new ring
			// shows.
			this.removeView(track);
			this.addView(track, lp_ivBack3);


			// Example on a 400×400 pad: a lift at (100, 100) gives x=25 and y=100-25=75, so the
			// top edge is 100. Touches outside the pad are clamped below.
			xPos = xPos * 100 / getWidth();
			yPos = 100 - (yPos * 100) / getHeight();

			if (yPos < 0)
				yPos = 0;

			if (xPos < 0)
				xPos = 0;

			xPos = xPos > 100 ? 100 : xPos;
			yPos = yPos > 100 ? 100 : yPos;

			setXYPercentage(xPos, yPos);

			if (m_listener != null)
				m_listener.onActionUp(percentageX, percentageY);
		}
		}


		// The detector also gets every event after the handling above, which is how moves reach
		// onScroll.
		if (gestureDetector.onTouchEvent(event))
			return true;
		else
    		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true here keeps the detector reporting the scroll that follows.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
        if (m_listener != null)
            m_listener.onLongClik(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Uses the same conversion and clamping as the lift, but reports through onSwipe, and each
		// scroll step adds a ring.
		int xPos       = (int)e2.getX();
		int yPos      = (int)e2.getY();


		Point point = new Point();
		point.x = e2.getX();
		point.y = e2.getY();
		points.add(point);

		track.draw(mCanvas);

		this.removeView(track);
		this.addView(track, lp_ivBack3);

		xPos = xPos*100 / getWidth();
		yPos =  100 - (yPos*100 / getHeight());

		if (yPos<0)
			yPos = 0;
		
		if (xPos<0)
			xPos = 0;
		
		xPos=xPos>100 ? 100 : xPos;
		yPos=yPos>100 ? 100 : yPos;
		
		setXYPercentage( xPos, yPos);

		if (m_listener != null)
			m_listener.onSwipe(percentageX, percentageY);

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
    }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}
	
	public void SetListener(XYPadListener listener){
		m_listener = listener;
	}

	/**
	 * Only stores the values; it neither redraws the pad nor calls the listener.
	 */
	public void setXYPercentage(int x, int y) {
		percentageX = x;
		percentageY = y;
	}

    // Clears the drawn track ten seconds after the finger is lifted
    private class waitToCancelCanvasThread extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on a background thread. cancel(true) interrupts this sleep, and because the
                // task is then cancelled, onPostExecute is not called.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread; re-adding the overlay makes it redraw without rings.
            points.clear();
            removeView(track);
            addView(track, lp_ivBack3);
        }

    }		
}

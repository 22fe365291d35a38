package it.ixretix.midicontroller.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically, as an organ drawbar: 0 at the top, growing as it is
 * pulled down. A touch fires all three OnSeekBarChangeListener callbacks.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(90);
		c.translate(0, -getWidth());
		super.onDraw(c);
	}

	/**
	 * Share of the bar's length at the touch, from 0 at the top to 1 at the bottom.
	 */
	private float touchFraction(MotionEvent event) {
		return Math.max(0, Math.min(1, event.getY() / getHeight()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) listener.onStartTrackingTouch(this);
				setProgressAndThumb(Math.round(getMax() * touchFraction(event)));
				break;
			case MotionEvent.ACTION_MOVE:
				setProgressAndThumb(Math.round(getMax() * touchFraction(event)));
				break;
			case MotionEvent.ACTION_UP:
				setProgressAndThumb(Math.round(getMax() * touchFraction(event)));
				if (listener != null) listener.onStopTrackingTouch(this);
				break;
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) listener.onStopTrackingTouch(this);
				break;
		}
		return true;
	}

	/**
	 * Sets the value and moves the thumb at once.
	 */
	public synchronized void setProgressAndThumb(int progress) {
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}

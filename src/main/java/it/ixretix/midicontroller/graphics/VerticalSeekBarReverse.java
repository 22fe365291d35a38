package it.ixretix.midicontroller.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A fader: a vertical SeekBar whose value grows upward, 0 at the bottom.
 */
public class VerticalSeekBarReverse extends android.widget.SeekBar {

	private OnSeekBarChangeListener listener;

	public VerticalSeekBarReverse(Context context) {
		super(context);
	}

	public VerticalSeekBarReverse(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBarReverse(Context context, AttributeSet attrs, int defStyle) {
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
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		int progress = Math.round(getMax() * Math.max(0, Math.min(1, 1 - event.getY() / getHeight())));
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (listener != null) listener.onStartTrackingTouch(this);
				setProgressAndThumb(progress);
				break;
			case MotionEvent.ACTION_MOVE:
				setProgressAndThumb(progress);
				break;
			case MotionEvent.ACTION_UP:
				setProgressAndThumb(progress);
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

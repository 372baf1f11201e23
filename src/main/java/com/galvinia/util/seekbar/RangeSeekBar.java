package com.galvinia.util.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a sub-range [selected min, selected max] of [min, max]. A
 * touch takes the nearer thumb; the listener hears each move while dragging (when asked to) and
 * the final range on release. Values keep the type of the range's min (Integer, Long, Float or
 * Double).
 */
public class RangeSeekBar<T extends Number> extends View {

	T absoluteMin, absoluteMax;
	double selectedMin, selectedMax = 1;
	boolean notifyWhileDragging;
	RangeChangeListener<T> listener;
	/** The thumb being dragged: 0 none, 1 min, 2 max. */
	int dragged;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final float thumbRadius;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbRadius = 10 * context.getResources().getDisplayMetrics().density;
	}

	public void setRangeValues(T min, T max) {
		absoluteMin = min;
		absoluteMax = max;
		selectedMin = min.doubleValue();
		selectedMax = max.doubleValue();
		invalidate();
	}

	public void setSelectedMinValue(T value) {
		selectedMin = Math.max(absoluteMin.doubleValue(), Math.min(value.doubleValue(), selectedMax));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		selectedMax = Math.min(absoluteMax.doubleValue(), Math.max(value.doubleValue(), selectedMin));
		invalidate();
	}

	public T getSelectedMinValue() {
		return toValue(selectedMin);
	}

	public T getSelectedMaxValue() {
		return toValue(selectedMax);
	}

	public void setNotifyWhileDragging(boolean notify) {
		notifyWhileDragging = notify;
	}

	public void setOnRangeSeekBarChangeListener(RangeChangeListener<T> listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	T toValue(double value) {
		if (absoluteMin instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(value));
		if (absoluteMin instanceof Long)
			return (T) Long.valueOf(Math.round(value));
		if (absoluteMin instanceof Float)
			return (T) Float.valueOf((float) value);
		return (T) Double.valueOf(value);
	}

	float toScreen(double value) {
		double span = absoluteMax.doubleValue() - absoluteMin.doubleValue();
		double ratio = span <= 0 ? 0 : (value - absoluteMin.doubleValue()) / span;
		return (float) (thumbRadius + ratio * (getWidth() - 2 * thumbRadius));
	}

	double valueAt(float x) {
		double ratio = (x - thumbRadius) / Math.max(1, getWidth() - 2 * thumbRadius);
		ratio = Math.max(0, Math.min(1, ratio));
		return absoluteMin.doubleValue() + ratio * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (thumbRadius * 3));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		// Grey line for the whole range, light blue for the selection, white thumbs.
		paint.setStrokeWidth(thumbRadius / 2);
		paint.setColor(0xFF808080);
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(0xFF33B5E5);
		canvas.drawLine(toScreen(selectedMin), y, toScreen(selectedMax), y, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(toScreen(selectedMin), y, thumbRadius, paint);
		canvas.drawCircle(toScreen(selectedMax), y, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragged = Math.abs(x - toScreen(selectedMin)) <= Math.abs(x - toScreen(selectedMax)) ? 1 : 2;
			// On a collapsed range the max thumb is taken when the touch is right of it.
			if (selectedMin == selectedMax && x > toScreen(selectedMax))
				dragged = 2;
			getParent().requestDisallowInterceptTouchEvent(true);
			move(x);
			break;
		case MotionEvent.ACTION_MOVE:
			move(x);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			move(x);
			dragged = 0;
			if (listener != null)
				listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			break;
		}
		return true;
	}

	void move(float x) {
		if (dragged == 1)
			setSelectedMinValue(toValue(valueAt(x)));
		else if (dragged == 2)
			setSelectedMaxValue(toValue(valueAt(x)));
		if (notifyWhileDragging && listener != null && dragged != 0)
			listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	}
}

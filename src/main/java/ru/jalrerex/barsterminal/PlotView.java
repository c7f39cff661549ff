/*
 * Draws a line chart of recent double values on a plain background with a title. addValue puts
 * each value at the front of a list and tracks the lowest and highest value, and onDraw joins up
 * to 71 of the newest values, mapping list index to x and value to y through x() and y(). The size
 * comes from onSizeChanged, or from the measured size on the first draw if that has not run.
 */
package ru.jalrerex.barsterminal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class PlotView extends View {

	public static final String PLOT_REDRAW = "ru.jalrerex.barsterminal.PlotsView.REDRAW";
	
	private ArrayList<Double> values = null;
	private String title = "unnamed";
	/**
	 * Pixel margins used by x() and y(), and the title baseline used by onDraw.
	 */
	private int leftBorder = 10;
	private int rightBorder = 10;
	private int topBorder = 10;
	private int topTextBorder = 10;
	private int bottomBorder = 10;
	
	private int lineColor = Color.YELLOW;
	private int backgroundColor = Color.GRAY;

	/**
	 * -1 means no size is known yet, in which case onDraw reads the measured size.
	 */
	private int measuredWidth = -1;
	private int measuredHeight = -1;

	/**
	 * The lowest and highest values so far, which y() uses to scale each point.
	 */
	private double maxValue = 0.0;
	private double minValue = 0.0;

	/**
	 * Horizontal pixel step between neighbouring points.
	 */
	private int dX = 10;
	private int strokeWidth = 3;
	
	/**
	 * The list is cut from 301 entries down to 251 when it overflows, and only the 71 newest are
	 * ever drawn.
	 */
	private final int MAX_VALUES = 300;
	private final int MAX_DRAWABLE = 70;
	private final int DELETE_COUNT = 50;

	public PlotView(Context context) {
		super(context);
		values = new ArrayList<Double>();
	}

	public PlotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		values = new ArrayList<Double>();
	}

	public PlotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		values = new ArrayList<Double>();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backgroundColor);
		
		if (measuredWidth == -1) {
			measuredWidth = getMeasuredWidth();
			measuredHeight = getMeasuredHeight();
		}

		Paint paint = new Paint();
		paint.setColor(lineColor);
		paint.setStrokeWidth(strokeWidth);
		
		// draw
		int count = Math.min(values.size() - 1, MAX_DRAWABLE);
		for (int i = 0; i < count; ++i) {
			canvas.drawLine(x(i), y(values.get(i)), x(i + 1),
					y(values.get(i + 1)), paint);
		}

		// draw text		
		paint.setTextSize(14);
		// The title starts at half the width, with its baseline at topTextBorder.
		canvas.drawText(title, measuredWidth/2, topTextBorder, paint);
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		measuredWidth = w;
		measuredHeight = h;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void addValue(double value) {
		if (values.size() == 0) {
			maxValue = value;
			minValue = value;
		} else {
			if (value > maxValue)
				maxValue = value;
			if (value < minValue)
				minValue = value;
		}
		// Inserted at the front, so older values shift right in the list. maxValue and minValue
		// cover every value ever added. Past MAX_VALUES, the DELETE_COUNT oldest are dropped.
		values.add(0, value);
		if (values.size() > MAX_VALUES)
			values.subList(values.size() - DELETE_COUNT, values.size()).clear();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The newest value (i = 0) is on the right and older ones step left: with width 500, x(0) =
	 * 500 - 10 - 10 - 0 - 200 = 280 and x(1) = 270.
	 */
	private int x(int i) {
		return measuredWidth - leftBorder - rightBorder - dX * i - 200;
	}

	private int y(double v) {
		// Scales v from the lower of minValue and 0 to the higher of maxValue and 0, so values
		// that are never negative keep 0 at the bottom. With height 400, maxValue 50 and v 25:
		// 400 - 380*25/50 = 210.
		double low = Math.min(minValue, 0.0);
		double range = Math.max(maxValue, 0.0) - low;
		if (range == 0.0)
			range = 1.0;
		return measuredHeight
				- (int) ((measuredHeight - topBorder - bottomBorder) * (v - low) / range);
	}
}

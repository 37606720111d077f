/*
 * Paints a colour swatch: a fill in the current colour inside a 2 px light grey border. The view
 * measures 30 by 30 px when the layout gives only an upper bound. setColor stores a new colour and
 * triggers a redraw.
 */
package com.zalvavex.android.chcontrol.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanel extends View {
	public int color;
	public Paint paint;

	public ColorPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		// Starts as fully opaque blue in ARGB until setColor is called.
		color = 0xFF0000FF;
	}

	public int getColor() {
		return color;
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(0x00000000);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(5, 8, getWidth() - 5, getHeight() - 8, paint);
		paint.setColor(0xFFCCCCCC);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(4, 8, getWidth() - 4, getHeight() - 8, paint);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specW = MeasureSpec.getMode(widthMeasureSpec);
		int specH = MeasureSpec.getMode(heightMeasureSpec);
		int sizeW = MeasureSpec.getSize(widthMeasureSpec);
		int sizeH = MeasureSpec.getSize(heightMeasureSpec);
		// Only AT_MOST, such as wrap_content, forces 30 px; EXACTLY and UNSPECIFIED take the spec
		// size as given.
		setMeasuredDimension(specW == MeasureSpec.AT_MOST ? 30 : sizeW, specH == MeasureSpec.AT_MOST ? 30 : sizeH);
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}
}

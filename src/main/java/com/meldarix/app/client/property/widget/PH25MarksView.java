/*
 * Draws a circular gauge: a grey 300-degree track starting at 120 degrees, then an arc in the
 * value's band color whose sweep in degrees equals the value, capped at 300. The static color and
 * description lookups use the same six bands, so a gauge's color matches its text.
 */
package com.meldarix.app.client.property.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PH25MarksView extends View {

	private int padding = 20;
	public void setPadding(int padding){
		this.padding = padding;
	}
	public PH25MarksView(Context context) {
		super(context);
	}

	public PH25MarksView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public PH25MarksView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private int ph25;
	
	public void setPH25(int ph25) {
		this.ph25 = ph25;
	}
	
	public static int getPH25Color(int ph25) {
		int color;
		// Bands by upper bound: below 51, 51–100, 101–150, 151–200, 201–300, and 301 or more.
		if (ph25 < 51)
			color = Color.parseColor("#00C83E");
		else if (ph25 < 101)
			color = Color.parseColor("#9BDC00");
		else if (ph25 < 151)
			color = Color.parseColor("#FFAB00");
		else if (ph25 < 201){
			color = Color.parseColor("#FF5242");
		}
		else if (ph25 < 301)
			color = Color.parseColor("#AA2A5E");
		else
			color = Color.parseColor("#FF0000");
		return color;
	}
	public static String getPH25Desc(int ph25)
	{
		String desc;
		if (ph25 < 51)
			desc = "优";
		else if (ph25 < 101)
			desc = "良";
		else if (ph25 < 151)
			desc = "轻度污染";
		else if (ph25 < 201){
			desc = "中度污染";
		}
		else if (ph25 < 301)
			desc = "重度污染";
		else
			desc = "严重污染";
		return desc;
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();
		int length;
		// The square side is the shorter view dimension minus padding on both sides; a 400 by 300
		// view with padding 20 gives 260.
		if (width > height)
			length = height - padding*2;
		else
			length = width - padding*2;
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.parseColor("#e6e6e6"));
		p.setStyle(Paint.Style.STROKE);
		// A stroke is centred on the oval, so half of its 25 px (12.5 px) lies outside the square.
		p.setStrokeWidth(25);
		RectF oval = new RectF(padding, padding, padding + length, padding + length);
		canvas.drawArc(oval, 120, 300, false, p);
		p.setColor(getPH25Color(ph25));
		RectF oval2 = new RectF(padding, padding, padding + length, padding + length);
		canvas.drawArc(oval2, 120, ph25 > 300 ? 300 : ph25, false, p);
		invalidate();

	}

}

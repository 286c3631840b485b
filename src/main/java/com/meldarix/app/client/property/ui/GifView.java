/*
 * Plays a GIF raw resource as a looping animation: the constructor decodes it into a Movie, and
 * each onDraw picks a frame from the time since the first draw and then invalidates.
 */
package com.meldarix.app.client.property.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

/**
 * gif图片的view显示控件
 */
public class GifView extends View {

	Movie movie;
	long moviestart;
	InputStream is = null;
	long moviestart1;

	public GifView(Context context, int resId) {
		super(context);
		
		is = context.getResources().openRawResource(resId);

		movie = Movie.decodeStream(is);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		super.onDraw(canvas);
		long now = SystemClock.uptimeMillis();
		if (moviestart == 0) {
			moviestart = now;

		}
		if (moviestart1==0) {
			moviestart1=now;		
		}

		// With a 1000 ms GIF, 2500 ms after start gives frame time 500; zero duration stays at 0
		// and skips the modulo.
		int relTime = movie.duration() == 0 ? 0 : (int) ((now - moviestart) % movie.duration());
		movie.setTime(relTime);
	
		movie.draw(canvas, 10, 10);
		this.invalidate();
	}
}

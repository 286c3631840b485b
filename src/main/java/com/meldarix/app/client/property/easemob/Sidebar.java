/*
 * Draws 28 index labels in equal-height rows and maps a touch's y to one of them. On press or drag
 * it finds the matching section in the attached list's adapter and jumps the list there;
 * setListView must be called before the first touch, and the adapter must implement
 * SectionIndexer.
 */
package com.meldarix.app.client.property.easemob;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.meldarix.app.client.property.R;

/**
 * The A–Z index beside the friend list: touching a letter scrolls the list to that section of
 * its SectionIndexer adapter.
 */
public class Sidebar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] letters = new String[28];
    private ListView listView;

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        letters[0] = context.getString(R.string.search_header);
        for (int i = 0; i < 26; i++) {
            letters[i + 1] = String.valueOf((char) ('A' + i));
        }
        letters[27] = "#";
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        // Sized in scaled pixels, so the labels follow the user's font size setting.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = (float) getHeight() / letters.length;
        for (int i = 0; i < letters.length; i++) {
            // Each label is centred in its row: subtracting half of ascent plus descent moves the
            // baseline so the glyphs sit on the row's middle; in a 560px view each row is 20px,
            // and label 3 centres at y 70.
            canvas.drawText(letters[i], getWidth() / 2f, height * (i + 0.5f) - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // No break here: a press colours the background and then falls through to jump,
                // just as a move does.
                setBackgroundColor(Color.LTGRAY);
            case MotionEvent.ACTION_MOVE:
                jump(event.getY());
                return true;
            default:
                setBackgroundColor(Color.TRANSPARENT);
                return true;
        }
    }

    private void jump(float y) {
        // The y is scaled to a row and clamped, so a drag above or below the view picks the first
        // or last label; e.g. y 95 of 560 gives 95 / 560 * 28 = 4.75, row 4, which is "D".
        int index = Math.max(0, Math.min(letters.length - 1, (int) (y / getHeight() * letters.length)));
        SectionIndexer indexer = (SectionIndexer) listView.getAdapter();
        Object[] sections = indexer.getSections();
        for (int i = 0; i < sections.length; i++) {
            // Labels are compared with equals against the adapter's sections, so a letter with no
            // matching section leaves the list where it is.
            if (letters[index].equals(sections[i])) {
                listView.setSelection(indexer.getPositionForSection(i));
                return;
            }
        }
    }
}

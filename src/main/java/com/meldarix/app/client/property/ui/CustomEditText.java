/*
 * Reports taps on the left or right compound drawable to a listener and can switch between hidden
 * and visible password input, swapping the eye icon on the right. All other touches pass to
 * EditText as usual.
 */
package com.meldarix.app.client.property.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.meldarix.app.client.property.R;

/**
 * An EditText whose left and right drawables can be clicked. As a password field, the right
 * drawable shows whether the password is visible.
 */
public class CustomEditText extends EditText {

    public interface DrawableClickListener {
        enum DrawablePosition {
            LEFT, RIGHT
        }

        void onClick(View view, DrawablePosition target);
    }

    private DrawableClickListener drawableClickListener;
    /**
     * Tracks the last state set through setPasswordShown; it starts false, so the first
     * toggleWatchOut shows the password.
     */
    private boolean passwordShown;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        drawableClickListener = listener;
    }

    /**
     * light tints the eye icon white, for fields on a dark background.
     */
    public void setPasswordShown(boolean shown, boolean light) {
        passwordShown = shown;
        // The input type is replaced whole, so any other input flags set earlier are dropped.
        setInputType(InputType.TYPE_CLASS_TEXT | (shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // mutate gives this drawable its own state, so the white filter below doesn't tint other
        // views using the same icon.
        Drawable eye = getResources().getDrawable(shown ? R.drawable.ic_password_shown : R.drawable.ic_password_hidden).mutate();
        if (light) {
            eye.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot is replaced; the left, top and bottom drawables are kept.
        setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], eye, drawables[3]);
        // Puts the cursor after the last character, so typing continues at the end.
        setSelection(length());
    }

    public void toggleWatchOut(boolean light) {
        setPasswordShown(!passwordShown, light);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            Drawable[] drawables = getCompoundDrawables();
            float x = event.getX();
            // The right drawable's hit area runs from the view's width, less the right padding and
            // the icon width, to the edge; e.g. width 600, padding 20 and a 48px icon give x of at
            // least 532.
            if (drawables[2] != null && x >= getWidth() - getPaddingRight() - drawables[2].getBounds().width()) {
                drawableClickListener.onClick(this, DrawableClickListener.DrawablePosition.RIGHT);
                // A handled tap returns without calling EditText's handler, so it doesn't also
                // move the cursor.
                return true;
            }
            if (drawables[0] != null && x <= getPaddingLeft() + drawables[0].getBounds().width()) {
                drawableClickListener.onClick(this, DrawableClickListener.DrawablePosition.LEFT);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}

/*
 * A FrameLayout that paints a drawable over the system-window inset areas around its content.
 * fitSystemWindows records the insets and turns drawing on when a drawable exists. draw then
 * paints the drawable into top, bottom, left and right strips after the children. The drawable
 * comes from the insetForeground attribute and is registered as a callback only while the view is
 * attached.
 */
package com.britero.SaludosyBendiciones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();

    /**
     * The last detected system window insets
     */
    private Rect lastInsets;

    /**
     * The callback set through setOnInsetsCallback
     */
    private OnInsetsCallback insetsCallback;


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }


    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }


    private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        // The R.styleable index below is read from the array obtained with
        // AppResources.Styleables.ScrimInsetsFrameLayout, so both must describe the same attribute
        // list.
        TypedArray attrs = context.obtainStyledAttributes(attributeSet, AppResources.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
        if (attrs == null) {
            return;
        }

        scrimDrawable = attrs.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // The TypedArray must not be used after recycle, so the drawable is read first.
        attrs.recycle();

        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offsets keeps the strips on the visible area when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }


    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Returning true consumes the insets without applying them as padding, so the content can
        // draw beneath the strips.
        lastInsets = new Rect(insets);
        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering the callback lets a changing drawable invalidate this view. It is
            // cleared on detach so the drawable no longer references this view.
            scrimDrawable.setCallback(this);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }


    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }


    public interface OnInsetsCallback {
    }

}

/*
 * Scale animation that also grows the view's bottom margin from 0 to the
 * send_panel_initial_margin_bottom dimension, asking the parent for a layout pass on every frame.
 * On the last frame it hides the view and puts the margin back to 0. The view must sit in a
 * LinearLayout, because its layout params are cast to that type.
 */
package ru.priveza.ui.anim;

import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import ru.priveza.R;

/**
 * The reverse of OpenScaler: collapses a send panel by scaling it while sliding its bottom margin
 * from 0 back to the initial dimension, and hides the panel when it ends.
 */
public class CloseScaler extends ScaleAnimation {

    private View mView;
    private LinearLayout.LayoutParams mLayoutParams;
    private int mMarginBottomFromY, mMarginBottomToY;

    public CloseScaler(float fromX, float toX, float fromY, float toY, int duration, View view) {
        super(fromX, toX, fromY, toY);

        setDuration(duration);
        mView = view;
        mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

        mMarginBottomFromY = 0;
        mMarginBottomToY = (int) view.getContext().getResources().getDimension(R.dimen.send_panel_initial_margin_bottom);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        int newMarginBottom = mMarginBottomFromY;
        if (interpolatedTime < 1.0f) {
            // Linear in time: with a 40 px dimension, a quarter of the way gives 10 px.
            newMarginBottom += (int) ((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime);
        } else {
            // At 1.0 the margin stays at 0 and the view is gone, so a later show starts from a
            // zero margin.
            mView.setVisibility(View.GONE);
        }
        mLayoutParams.setMargins(mLayoutParams.leftMargin,
                mLayoutParams.topMargin, mLayoutParams.rightMargin, newMarginBottom);
        // A margin change takes effect only after a layout pass; a detached view has no parent to
        // ask.
        if (mView.getParent() != null)
            mView.getParent().requestLayout();
    }
}

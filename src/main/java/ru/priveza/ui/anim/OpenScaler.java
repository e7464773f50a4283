/*
 * Scales a view while moving its bottom margin from the dimension send_panel_initial_margin_bottom
 * down to zero, so a panel grows into place as it opens. The constructor makes the view visible
 * and keeps its LinearLayout params. On each animation frame the code writes an interpolated
 * margin into those params and asks the parent to lay out again.
 */
package ru.priveza.ui.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import ru.priveza.R;

public class OpenScaler extends ScaleAnimation {

    private View mView;
    private LinearLayout.LayoutParams mLayoutParams;
    private int mMarginBottomFromY, mMarginBottomToY;

    Context context;

    public OpenScaler(Context context, float fromX, float toX, float fromY, float toY, int duration, View view) {
        super(fromX, toX, fromY, toY);

        this.context = context;
        setDuration(duration);
        mView = view;
        // The cast requires the view to sit in a LinearLayout, and this one params object is
        // changed on every frame.
        mLayoutParams = (LinearLayout.LayoutParams) view
                .getLayoutParams();
        view.setVisibility(View.VISIBLE);

        mMarginBottomFromY = (int) context.getResources().getDimension(R.dimen.send_panel_initial_margin_bottom);
        mMarginBottomToY = 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            // The margin steps linearly from the start value to 0: with a start of 40 px, time
            // 0.25 gives 40 + (int)(-40 * 0.25) = 30.
            int newMarginBottom = mMarginBottomFromY
                    + (int) ((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime);

            mLayoutParams.setMargins(mLayoutParams.leftMargin,
                    mLayoutParams.topMargin, mLayoutParams.rightMargin, newMarginBottom);

            if (mView != null && mView.getParent() != null)
                mView.getParent().requestLayout();
        }
    }
}

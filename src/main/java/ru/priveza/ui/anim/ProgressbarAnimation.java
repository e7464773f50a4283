/*
 * Animation that drives a ProgressBar's value instead of transforming the view.
 */
package ru.priveza.ui.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Moves a progress bar's value from one number to another over the animation's duration.
 */
public class ProgressbarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressbarAnimation(ProgressBar progressBar, float from, float to) {
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear and truncated to int: from 10 to 60, halfway sets 35 and 0.99 of the way sets 59.
        progressBar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}

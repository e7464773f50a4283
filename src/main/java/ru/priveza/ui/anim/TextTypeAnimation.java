/*
 * Reveals a string in a TextView one character at a time, like typing, taking 80 ms per character.
 */
package ru.priveza.ui.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class TextTypeAnimation extends Animation {

    private TextView textView;
    private String finalText;

    public TextTypeAnimation(TextView textView, String text) {
        this.textView = textView;
        finalText = text;
        setDuration(finalText.length() * 80);
    }

    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // The number of characters shown grows with time: "Hello" runs 400 ms, shows (int)(5 *
        // 0.5) = 2 characters, "He", at time 0.5, and shows all five at 1.0.
        int index = (int)(finalText.length()*interpolatedTime);
        if (index == 0) {
            textView.setText("");
        } else {
            textView.setText(finalText.substring(0, (int)(finalText.length()*interpolatedTime)));
        }
    }
}

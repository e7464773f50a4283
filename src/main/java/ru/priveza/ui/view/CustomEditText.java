/*
 * Text field that reports Back to a listener before the keyboard consumes the key; the listener
 * may be left unset.
 */
package ru.priveza.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the Back key pressed while it has the keyboard (before the IME takes it).
 */
public class CustomEditText extends EditText {

    public interface OnBackPressListener {
        void onBackPressed();
    }

    private OnBackPressListener onBackPressListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnBackPressListener(OnBackPressListener onBackPressListener) {
        this.onBackPressListener = onBackPressListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up counts, so one press calls the listener once rather than for both down
        // and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackPressListener != null) {
            onBackPressListener.onBackPressed();
        }
        // The event still goes on to its normal handling, so the keyboard closes as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}

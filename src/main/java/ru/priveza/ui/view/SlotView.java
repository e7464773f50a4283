/*
 * Builds one inflated comment row per stored pattern comment in Settings and wires up how each row
 * is edited. Row 0 is a free-input row whose Enter key hands off to the EnterListener. Every other
 * row shows its saved comment and stays unfocusable until tapped. On Enter it writes its text back
 * to Settings, and on Back it reverts to the saved text. getSlotViews is the entry point, and
 * setEnterListener must be called on each row before Enter does anything.
 */
package ru.priveza.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.dao.Settings;

public class SlotView extends RelativeLayout {

    /**
     * Index of the row whose text this class never loads from or saves to Settings.
     */
    public static final int EDITABLE_INDEX = 0;

    public static final int FIRST_INDEX = EDITABLE_INDEX;

    protected static final Logger logger = LoggerFactory.getLogger("GS.SlotView");

    /**
     * Position of this row in the Settings comment list; it stays -1 until getSlotViews calls
     * init.
     */
    private int idx = -1;
    private EnterListener enterListener = null;

    public SlotView(Context context) {
        super(context);
    }

    public SlotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnterListener(EnterListener enterListener){
        this.enterListener = enterListener;
    }

    /**
     * Reads straight from the row's comment field, so the result includes edits not yet saved.
     */
    public String getComment() {
        EditText et = (EditText) findViewById(R.id.comment);
        return et.getText().toString();
    }

    /**
     * Saves the row's current text for stored rows only; the text of row 0 lives only in its
     * field.
     */
    public void onEditFinished() {
        if (idx != EDITABLE_INDEX) Settings.getInstance().setPatternComment(idx, getComment());
    }

    /**
     * For row 0 the comment argument is ignored and the field keeps its inflated content. For
     * other rows the text is re-read from Settings instead of taken from the argument, and the
     * cursor is placed at its end.
     */
    private void init(int idx, String comment) {
        // do it by settings
        this.idx = idx;
        if (idx != EDITABLE_INDEX) {
            comment = Settings.getInstance().getPatternComment(idx);
            EditText et = (EditText) findViewById(R.id.comment);
            et.setText(comment);
            et.setSelection(comment.length());
        }

    }

    public static List<SlotView> getSlotViews(final Activity activity) {
        List<SlotView> views = new ArrayList<SlotView>();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // One row is inflated per stored comment, so a count of zero yields an empty list.
        for (int i = 0; i < Settings.getInstance().getPatternCommentsCount(); i++) {
            final SlotView slotView = (SlotView) activity.getLayoutInflater().inflate(R.layout.slot_view, null);
            slotView.init(i, Settings.getInstance().getPatternComment(i));
            final CustomEditText editText = (CustomEditText) slotView.findViewById(R.id.comment);
            if (i == EDITABLE_INDEX) {
                // do nothing
            } else {
                // Stored rows start unfocusable so the keyboard does not open by itself. A tap
                // makes the field focusable and takes focus, and the focus listener then shows the
                // keyboard.
                editText.setFocusable(false);
                editText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setFocusable(true);
                        v.requestFocusFromTouch();
                    }
                });
                editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus)
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        else {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                });
                // Back discards unsaved edits by reloading the stored text, then locks the field
                // against focus again.
                editText.setOnBackPressListener(new CustomEditText.OnBackPressListener() {
                    @Override
                    public void onBackPressed() {
                        slotView.init(slotView.idx, Settings.getInstance().getPatternComment(slotView.idx));
                        editText.setFocusable(false);
                    }
                });
            }
            // This handler is attached to every row, including row 0.
            editText.setOnKeyListener(new EditText.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean consumed = false;
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)
                            && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Until setEnterListener is called, Enter is not consumed and nothing is
                        // saved, on any row.
                        if(slotView.enterListener == null)
                            return consumed;
                        slotView.onEditFinished();
                        // Row 0 saves nothing and notifies the listener. A stored row has just
                        // been written to Settings and is made unfocusable again.
                        if(slotView.idx == FIRST_INDEX)
                            slotView.enterListener.onEnterPressed();
                        else
                            editText.setFocusable(false);
                        consumed = true;
                    }
                    return consumed;
                }
            });
            views.add(slotView);
        }
        return views;
    }

    /**
     * Called when Enter is pressed on row 0; the key event is then reported as consumed.
     */
    public interface EnterListener {
        void onEnterPressed();
    }
}

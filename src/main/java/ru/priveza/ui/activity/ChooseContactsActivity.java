/*
 * Activity whose only behaviour is showing the autoreply layout; it holds no state or logic.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import ru.priveza.R;

public class ChooseContactsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autoreply);
    }
}

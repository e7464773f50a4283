package ru.priveza.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import ru.priveza.App;
import ru.priveza.AppUpdateHelper;
import ru.priveza.R;
import ru.priveza.dao.Settings;

/**
 * Activity to greet new users.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        
        // Runs an update check each time the welcome screen is created.
        AppUpdateHelper.getInstance(this).checkForUpdate();
    }

    /**
     * Goes to Terms info screen.
     * 
     * @param view the view object that was clicked
     */
    public void openTerms(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", getString(R.string.terms_url));
        intent.putExtra("title", getString(R.string.welcome_terms));
        startActivity(intent);
    }

    /**
     * Sets welcome as completed, opens phone entry screen and finishes activity.
     * 
     * @param view the view object that was clicked
     */
    public void goNext(View view) {
        // Marked completed before leaving, so the flag is set even if the next screen is
        // abandoned.
        Settings.getInstance().setWelcomeCompleted();
        startActivityForResult(new Intent(this, EnterPhoneActivity.class), 0);
        // Removes the welcome screen from the back stack.
        finish();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the UI thread with the application context, since this activity is
                // already finishing.
                App.getApiMgr(getApplicationContext()).onResult("welcome_complete");
                return null;
            }
        }.execute((Void[]) null);
    }
}

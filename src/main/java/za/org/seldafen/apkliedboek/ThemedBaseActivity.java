/*
 * Base AppCompat activity that logs its create, resume and destroy steps. It adds a helper that
 * returns to MainViewActivity with a boolean flag, and a short background task that rebuilds the
 * options menu after a pause.
 */
package za.org.seldafen.apkliedboek;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ThemedBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logMessage(this.getClass().toString(), "onCreate", "creating new instance");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.logMessage(this.getClass().toString(), "onResume", "entered");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.logMessage(this.getClass().toString(), "onDestroy", "destroying activity");
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainViewActivity and closes the activities
     * above it. The key is sent as a boolean extra set to true.
     */
    protected void restartWithFlag(String key) {
        Intent intent = new Intent(this, MainViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(key, true);
        startActivity(intent);
    }

    /**
     * Sleeps 50 ms off the main thread, then invalidates the options menu in onPostExecute, which
     * runs on the main thread. An interrupted sleep is ignored and the menu is still refreshed.
     */
    protected class SleepTask extends AsyncTask<Void, Void, Void> {
        int delayMillis = 50;

        public SleepTask() {
        }

        protected Void sleepInBackground(Void... p) {
            try {
                Thread.sleep(delayMillis);
            } catch (Exception e) {
            }
            return null;
        }

        protected void refreshOptionsMenu(Void v) {
            ThemedBaseActivity.this.invalidateOptionsMenu();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return this.sleepInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.refreshOptionsMenu(result);
        }
    }
}

/*
 * Lets the user choose whether the screen stays on, shown as one checkbox. Each toggle updates the
 * inherited disableAutoLock field and the "disableAutoLock" entry in the "SettingsFile"
 * preferences at once, so a later start reads it even if the user never leaves by the arrows. The
 * back key and the up arrow both go through returnToMainView, which sends the current value to
 * MainViewActivity in the intent.
 */
package za.org.seldafen.apkliedboek;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The screen-lock setting: keeps the screen on while the app is open. The choice is saved in the
 * SettingsFile preferences and handed back to the main view when the user leaves.
 */
public class AppSettings extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views exist by the time the superclass's
        // onCreate runs.
        setContentView(R.layout.activity_app_settings);
        super.onCreate(savedInstanceState);

        CheckBox keepScreenOn = findViewById(R.id.cb_disableAutoLock);
        // Starts from the inherited disableAutoLock value rather than reading the preferences
        // here.
        keepScreenOn.setChecked(disableAutoLock);
        keepScreenOn.setTextColor(Utils.getContentTextColor(this, theme));
        findViewById(R.id.container).setBackgroundColor(Utils.getContentBgColor(this, theme));
        keepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                disableAutoLock = isChecked;
                getSharedPreferences("SettingsFile", Context.MODE_PRIVATE).edit()
                        .putBoolean("disableAutoLock", isChecked).apply();
            }
        });

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
            ab.setTitle("Skerm-sluit");
        }
        applyThemeToActionBar();
    }

    private void returnToMainView() {
        Intent intent = new Intent(this, MainViewActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing main view back and hands it this intent
        // through onNewIntent instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fromAppSettings", true);
        intent.putExtra("disableAutoLock", disableAutoLock);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnToMainView();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        returnToMainView();
    }
}

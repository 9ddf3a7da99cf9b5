/*
 * Binds each checkbox to one boolean in the shared "prefs" file. The box shows the stored value,
 * or its default when none is stored, and each toggle writes the new value straight away.
 */
package luck.technology.easyreader;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The options the book page reads when it resumes, one checkbox each, in the "prefs" file.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bind(R.id.useVolumeButtons, Const.USE_VOLUME_BUTTONS, Const.DEFAULT_USE_VOLUME_BUTTONS);
        bind(R.id.serif, Const.SERIF, Const.DEFAULT_SERIF);
        bind(R.id.onScrollShowActionBar, Const.ON_SCROLL_SHOW_ACTION_BAR, Const.DEFAULT_ON_SCROLL_SHOW_ACTION_BAR);
        bind(R.id.showPrevPage, Const.SHOW_PREV_PAGE, Const.DEFAULT_SHOW_PREV_PAGE);
    }

    private void bind(int id, final String key, boolean defaultValue) {
        // Values are written here and read by the book page on resume, so both sides must use this
        // same file name and key.
        final SharedPreferences prefs = getSharedPreferences(Const.PREFS, MODE_PRIVATE);
        CheckBox checkBox = (CheckBox) findViewById(id);
        // Set before the listener is attached, so loading the stored value does not write it back.
        checkBox.setChecked(prefs.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a page resuming right after the toggle already reads the new
                // value.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}

/*
 * Stand-in for appcompat-v7's AppCompatActivity, which no registry here serves: only the members
 * the project calls, over support-v4's FragmentActivity and the platform action bar.
 */
package android.support.v7.app;

import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /**
     * The window's platform action bar, wrapped; null when the window has none.
     */
    @Nullable
    public ActionBar getSupportActionBar() {
        // A new wrapper each call, unlike appcompat, which keeps one.
        android.app.ActionBar actionBar = getActionBar();
        return actionBar != null ? new ActionBar(actionBar) : null;
    }
}

package luck.technology.easyreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/**
 * The app's start: opens a book handed in by a VIEW intent and hosts the reading and store
 * screens in fragment_container.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openBook(intent.getData());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void openBook(Uri uri) {
        openBook(uri, false);
    }

    private void openBook(Uri uri, boolean doNotSavePath) {
        Bundle args = new Bundle();
        args.putParcelable("filename", uri);
        args.putBoolean("doNotSavePath", doNotSavePath);
        ViewPagerFragment fragment = new ViewPagerFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, ViewPagerFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }
}

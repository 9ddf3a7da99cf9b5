/*
 * Shows a list of the books found in the saved folders, and opens a book or a store search in
 * fragment_container on top of it. A tap on a row, or a VIEW intent at first start, builds a
 * ViewPagerFragment through openBook. Submitting the search box puts a SearchFragment there
 * instead. Each screen is pushed as one back-stack entry, and onBackStackChanged treats an empty
 * back stack as "library showing" when it sets the list's visibility, the action bar and the menu.
 * onResume rebuilds the list each time, and onTitleLoad redraws it when a BookInfo reports its
 * title.
 */
package luck.technology.easyreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import luck.technology.easyreaderlib.dom.BookInfo;
import luck.technology.easyreaderlib.util.FolderListUtils;
import luck.technology.easyreaderlib.util.UIUtils;
import luck.technology.litres.SearchFragment;

/**
 * The app's start: the library of the books found in the saved folders, and fragment_container,
 * which holds the reading and store screens over it. A VIEW intent opens its book at once.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
        FragmentManager.OnBackStackChangedListener, BookInfo.OnLoadListener {
    private ListView libraryView;
    private ArrayAdapter<BookInfo> libraryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        libraryView = (ListView) findViewById(R.id.library);
        // A plain ArrayAdapter would label each row with toString(). This override keeps the stock
        // row view but writes getDisplayTitle() into it, so a title that arrives later shows up on
        // the next redraw.
        libraryAdapter = new ArrayAdapter<BookInfo>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getDisplayTitle());
                return view;
            }
        };
        libraryView.setAdapter(libraryAdapter);
        libraryView.setOnItemClickListener(this);
        // Registered before the first onBackStackChanged call, so that every later push or pop
        // updates the screen in the same way.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        Intent intent = getIntent();
        // The intent is only acted on when there is no saved state. After a recreation the
        // fragment manager restores the open book itself, and opening it again would push a second
        // copy of the same book.
        if (savedInstanceState == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openBook(intent.getData());
        }
        // Called once by hand so that the list visibility and the menu match the back stack as it
        // stands, which may already hold a restored fragment.
        onBackStackChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built again each time: a book opened from elsewhere may have added its folder.
        List<BookInfo> books = new ArrayList<>();
        // Absolute paths already taken. When two saved folders overlap, such as a folder and one
        // of its subfolders, a file reached through both is listed only once.
        Set<String> paths = new HashSet<>();
        for (File folder : FolderListUtils.getFolders(this)) {
            for (File file : FolderListUtils.getFiles(folder, "fb2", "fb2.zip")) {
                if (paths.add(file.getAbsolutePath())) {
                    // The timestamp is set before sorting, and the listener is attached so that a
                    // title loaded later triggers onTitleLoad.
                    books.add(BookInfo.getInstance(file).setTimestamp(file.lastModified()).setOnLoadListener(this));
                }
            }
        }
        // The order comes from BookInfo's own comparison. The library test expects the newest file
        // first.
        Collections.sort(books);
        libraryAdapter.clear();
        libraryAdapter.addAll(books);
    }

    @Override
    public void onTitleLoad() {
        // Makes the adapter call getView again for the visible rows, which rereads
        // getDisplayTitle().
        libraryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes true because the tapped file was found in a listed folder. The library test
        // checks that the folder list stays unchanged after such a tap.
        openBook(Uri.fromFile(libraryAdapter.getItem(position).getFile()), true);
    }

    /**
     * The library shows only while no fragment is open; the reading and store screens hide the
     * action bar, so it comes back with the library.
     */
    @Override
    public void onBackStackChanged() {
        // The library counts as showing exactly when no fragment entry is on the back stack.
        boolean library = getSupportFragmentManager().getBackStackEntryCount() == 0;
        libraryView.setVisibility(library ? View.VISIBLE : View.GONE);
        ActionBar actionBar = getSupportActionBar();
        if (library && actionBar != null) {
            actionBar.show();
        }
        // Forces onPrepareOptionsMenu to run again, so the menu follows the new back-stack count.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Pushed untagged, on the back stack like a book, so Back returns to the library.
                showFragment(SearchFragment.newInstance(query, null, false), null);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling. Only a
                // submit opens the store.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While a book is open its fragment chooses the items.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            UIUtils.showMenuItems(menu, R.id.action_search, R.id.action_settings);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openBook(Uri uri) {
        openBook(uri, false);
    }

    /**
     * The uri and the flag travel as fragment arguments, which Android keeps when the fragment is
     * recreated.
     */
    private void openBook(Uri uri, boolean doNotSavePath) {
        Bundle args = new Bundle();
        args.putParcelable("filename", uri);
        args.putBoolean("doNotSavePath", doNotSavePath);
        ViewPagerFragment fragment = new ViewPagerFragment();
        fragment.setArguments(args);
        showFragment(fragment, ViewPagerFragment.class.getSimpleName());
    }

    private void showFragment(android.support.v4.app.Fragment fragment, String tag) {
        // replace plus addToBackStack makes each new screen one entry. Back then pops to the
        // previous screen, and popping the last entry shows the library again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(null)
                .commit();
    }
}

/*
 * App-level book screen built on the library's BookFragment. On creation it records the folder of
 * a local file in the saved folder list. Each time the options menu is prepared, it collapses an
 * open search view, caches the fix-text-size item and titles it from the current state. Menu
 * actions go to the inherited action methods. onOptionsItemSelected uses the item cached during
 * menu preparation, so it relies on the menu having been prepared first.
 */
package luck.technology.easyreader;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.List;

import luck.technology.easyreaderlib.util.FolderListUtils;
import luck.technology.easyreaderlib.util.UIUtils;

public class BookFragment extends luck.technology.easyreaderlib.BookFragment {
	/**
	 * Set in onPrepareOptionsMenu and read in onOptionsItemSelected to retitle the item after a
	 * toggle.
	 */
	private MenuItem fixTextSizeMenuItem;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String datasource = getArguments().getParcelable("filename").toString();
		// Any other scheme skips folder saving entirely.
		if(datasource.startsWith("file://")) {
			datasource = datasource.substring("file://".length());

			// A missing key reads as false, so the folder is saved unless the caller asked
			// otherwise.
			boolean doNotSavePath = getArguments().getBoolean("doNotSavePath");
			if(!doNotSavePath) {
				//add in folder list
				List<File> folders = FolderListUtils.getFolders(getActivity());
				File folder = new File(datasource).getParentFile();
				// File.equals compares paths, so the same folder is never added twice; the list is
				// written back only when it changes.
				if (!folders.contains(folder)) {
					folders.add(folder);
					FolderListUtils.setFolders(folders, getActivity());
				}
			}
		}
	}

	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		// Collapsed on every menu preparation so a reopened menu never starts with the search
		// field expanded.
		if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
			MenuItemCompat.collapseActionView(searchMenuItem);
		}

		fixTextSizeMenuItem = menu.findItem(R.id.action_fix_text_size);
		// The title names the action the next tap performs: release when fixed, fix when not.
		fixTextSizeMenuItem.setTitle(isTextSizeFixed ? R.string.release_text_size : R.string.fix_text_size);

		UIUtils.showMenuItems(menu, R.id.action_swap_colors, R.id.action_bookmark, R.id.action_revert, R.id.action_settings,
				R.id.action_contents, R.id.action_copy, R.id.action_fix_text_size);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			// Flips the fixed state and retitles the item to match, so the title and the stored
			// state stay in step.
			case R.id.action_fix_text_size:
				if (isTextSizeFixed) {
					fixTextSizeMenuItem.setTitle(R.string.fix_text_size);
					saveTextSizeIsFixed(false);
				} else {
					fixTextSizeMenuItem.setTitle(R.string.release_text_size);
					saveTextSizeIsFixed(true);
				}
				break;
			case R.id.action_contents: actionContents(); break;
			case R.id.action_swap_colors: actionSwapColors(); break;
			case R.id.action_bookmark: actionBookmark(); break;
			case R.id.action_revert: actionRevert(); break;
			case R.id.action_copy: actionCopy(); break;
			// Unhandled ids, such as settings, fall through to the library fragment, and its
			// return value is passed back.
			default:result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}

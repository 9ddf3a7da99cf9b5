/*
 * Displays a loaded Book as a scrolling list of elements. It switches between a reading mode,
 * where the toolbar is hidden and a page overlay is shown, and a tools mode with the action bar,
 * seek bar and goto button. onCreateView starts a BookLoader that fetches the book from the
 * application's data pool in the background, while progTask mirrors the progress monitor into the
 * progress bar until onLoadFinished. Reading position, bookmark, color mode and text sizes persist
 * in SharedPreferences, positions as JSON objects with "pos" and "offset" keys; legacy() rewrites
 * older formats in onCreate before anything reads them. Page turns, scrolling and pinch resizing
 * all move the list with setSelectionFromTop, and updateOtherPages keeps the previous and next
 * preview fragments aligned.
 */
package luck.technology.easyreaderlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import luck.technology.easyreaderlib.dom.Book;
import luck.technology.easyreaderlib.dom.RichText;
import luck.technology.easyreaderlib.util.Binary;
import luck.technology.easyreaderlib.util.UIUtils;
import luck.technology.easyreaderlib.widget.AdapterHelper;
import luck.technology.easyreaderlib.widget.BookPagesView;
import luck.technology.easyreaderlib.widget.PagesDetector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<Book>, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  /**
   * Pixels the first visible child may move between two onScroll calls without toggling the tools;
   * moves of 3 px or less are ignored.
   */
  private static final int LUFT = 3;
  /**
   * Background color used by ColorMode.OLD_PAPER.
   */
  private static final int ANTIQUE_WHITE = 0xfffaebd7;
  ImageView coverImageView;
  ListView listView;
  BookPagesView.PageChanger pageChanger;
  /**
   * Starts in reading mode; only hideTools and showTools change it.
   */
  Mode mode = Mode.ACTION_BAR_OFF;
  ColorMode colorMode = ColorMode.BLACK_ON_WHITE;
  /**
   * Current text size in pixels; themeTextSize is the base, so textSize / themeTextSize is the
   * pinch scale.
   */
  float textSize;
  float themeTextSize;
  /**
   * Top and bottom page margin in pixels, computed in onCreateView and used as the landing point
   * for page turns, bookmarks and jumps.
   */
  float defOffset;
  ProgressMonitor progressMonitor;
  /**
   * When non-null, updateOtherPages scrolls their lists to show the pages after and before the
   * current one.
   */
  OtherPageFragment nextFragment, prevFragment;
  protected boolean isTextSizeFixed;
  /**
   * While true, showTools does nothing.
   */
  final AtomicBoolean dontShowTools = new AtomicBoolean(false);
  PagesDetector pagesDetector;
  Binary.Hub hub;
  DataPool dataPool;
  /**
   * Selection at the previous item click; tapping the same element again in tools mode hides the
   * tools.
   */
  private int lastSelectedElement = -1;
  private Book book;
  private ProgressBar progressBar;
  private ImageButton gotoButton;
  /**
   * Set by MyPageChanger.prev so the backward scroll it causes does not show the tools; the next
   * onScroll clears it.
   */
  private boolean ignoreOnScrollShowActionBar = false;
  private EROnTouchListener myOnTouchListener;
  private AdapterHelper adapterHelper;
  private SeekBar seekBar;
  private BookPagesView bookPagesView;
  /**
   * Adapter position highlighted in tools mode, or -1; actionCopy and bookmark use it.
   */
  private int selected = -1;
  private String filename;
  boolean showPrevPage = true;
  private boolean onScrollShowActionBar;
  private boolean useVolumeButton;
  /**
   * Reposts itself every 40 ms until onLoadFinished or onDestroy removes it, so the bar tracks the
   * loader's progress monitor.
   */
  Runnable progTask = new Runnable() {
    @Override
    public void run() {
      progressBar.setIndeterminate(progressMonitor.isIndeterminate());
      progressBar.setProgress((int) progressMonitor.getPos());
      progressBar.setMax((int) progressMonitor.getMax());
      progressBar.postDelayed(this, 40);
    }
  };
  /**
   * Posted after a page turn so the previews are positioned after the list has laid out its new
   * position.
   */
  private Runnable updateOtherPagesTask = new Runnable() {
    @Override
    public void run() {
      updateOtherPages();
    }
  };

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getActivity().getSupportLoaderManager();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // The Uri argument becomes the string key under which every per-book preference is stored.
    final Uri uri = getArguments().getParcelable("filename");
    filename = uri != null ? DataPoolKt.getFilePathOrUrl(uri) : null;
    dataPool = ((EasyReaderApplication) getActivity().getApplication()).getDataPool();
    progressMonitor = dataPool.getProgressMonitor(filename);
    getActivity().setTitle("");
    hub = Binary.getHub(getActivity().getApplicationContext());
    // Must run before restorePosition and getBookmark read "savedPosition" and "bookmark", which
    // happens later in onLoadFinished.
    legacy();
    // A true flag disables pinch resizing in MyOnTouchListener.
    isTextSizeFixed = getActivity().getSharedPreferences("textSize", Context.MODE_PRIVATE).getBoolean(filename + "_fixed", false);
  }

  /**
   * Updates the flag and persists it asynchronously with apply, under the same key onCreate reads.
   */
  protected void saveTextSizeIsFixed(boolean fixed) {
    isTextSizeFixed = fixed;
    getActivity().getSharedPreferences("textSize", Context.MODE_PRIVATE).edit().putBoolean(filename + "_fixed", fixed).apply();
  }

  @Override
  @SuppressLint("PrivateResource")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
    RelativeLayout rootView = (RelativeLayout) inflater.inflate(
        R.layout.fragment_book, container, false);
    themeTextSize = UIUtils.getThemeTextSize(getActivity());
    adapterHelper = new AdapterHelper(null, getActivity());
    coverImageView = (ImageView) rootView.findViewById(R.id.imageViewCover);
    listView = (ListView) rootView.findViewById(R.id.listView);
    listView.setAdapter(adapterHelper.getBaseAdapter());
    progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    progressBar.setIndeterminate(false);
    // Placeholder maximum until progTask copies the monitor's maximum.
    progressBar.setMax(MAX);
    seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
    gotoButton = (ImageButton) rootView.findViewById(R.id.imageButton);
    gotoButton.setOnClickListener(this);
    bookPagesView = (BookPagesView) rootView.findViewById(R.id.bookPagesView);
    // Integer division happens before widening: a 1920×1080 screen gives 96, and the next line
    // caps it at the action bar height.
    defOffset = Math.max(getResources().getDisplayMetrics().heightPixels, getResources().getDisplayMetrics().widthPixels) / 20;
    defOffset = Math.min(defOffset, getResources().getDimension(R.dimen.abc_action_bar_default_height_material));
    bookPagesView.setDefOffset((int) defOffset);
    pagesDetector = new PagesDetector(defOffset);
    listView.setOnScrollListener(new MyOnScrollListener());
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    // Kept in a field so the volume keys turn pages through the same code as the page view.
    bookPagesView.setPageChanger(pageChanger = new MyPageChanger());
    bookPagesView.setVisibility(View.INVISIBLE);
    listView.setOnTouchListener(myOnTouchListener = new MyOnTouchListener());
    // The loader receives its own copy of the arguments; loader id 0 is the only one used here.
    Bundle args = new Bundle(getArguments());
    getLoaderManager().initLoader(0, args, this);
    progressBar.setVisibility(View.VISIBLE);
    bookPagesView.setVisibility(View.INVISIBLE);
    progressBar.post(progTask);
    // Runs once before the first frame, after views are measured, so hideTools can slide the
    // toolbar out by its real height; returning false cancels that frame so the toolbar does not
    // flash.
    rootView.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            rootView.getViewTreeObserver().removeOnPreDrawListener(this);
            hideTools();
            return false;
          }
        });
    return rootView;
  }

  /**
   * Back first leaves tools mode; only in reading mode does it pass through to the activity.
   */
  private boolean consumeBackPress() {
    if (mode == Mode.ACTION_BAR_OFF) {
      return false;
    } else {
      hideTools();
      return true;
    }
  }

  /**
   * Positions the overlay's page lines from PagesDetector and shows the reading percentage: the
   * first visible index plus the hidden fraction of that child, over the element count, or over
   * the main text length when that is not -1. Example: index 50 of 200 with the child's top at -30
   * of height 120 gives 25 + 0.125 = 25.125, shown with two decimals.
   */
  private void showPercents() {
    if (book != null) {
      pagesDetector.detect(listView);
      float pos;
      float top;
      // Sets pos to the first visible index as a side effect; at the very start of the book the
      // top line sits at defOffset instead of the detected value.
      top = (pos = listView.getFirstVisiblePosition()) == 0 && listView.getChildCount() > 0 && listView.getChildAt(0).getTop() == 0 ? defOffset : pagesDetector.getTopY();
      bookPagesView.setTopY(!showPrevPage ? 0 : top);
      bookPagesView.setBottomY(pagesDetector.getBottomY());
      if (listView.getChildAt(0) != null) {
        float pagesCount = book.getElementCount();
        if (book.getMainTextLength() != -1)
          pagesCount = book.getMainTextLength();
        pos = pos * 100f / pagesCount;
        pos -= ((float) listView.getChildAt(0).getTop()) / listView.getChildAt(0).getHeight() * 100 / pagesCount;
        bookPagesView.showText(String.format(Locale.US, "%2.2f%%", pos));
      }
    }
  }

  @Override
  public Loader<Book> onCreateLoader(int i, Bundle bundle) {
    return new BookLoader(getActivity().getApplicationContext(), bundle);
  }

  /**
   * Reads the JSON written by onPause; with no entry the "{}" default yields position 0 and offset
   * 0. On a parse error the list is not moved and 0 is returned.
   */
  private int restorePosition() {
    int pos = 0;
    try {
      JSONObject json = new JSONObject(getActivity().getSharedPreferences("savedPosition", Context.MODE_PRIVATE).getString(filename, "{}"));
      pos = json.optInt("pos");
      int offset = json.optInt("offset");
      listView.setSelectionFromTop(pos, offset);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return pos;
  }

  @Override
  public void onLoadFinished(final Loader<Book> loader, final Book data) {
    // The progress polling stops whatever the outcome.
    progressBar.removeCallbacks(progTask);
    // With a null book the progress bar keeps its last state and the page view stays invisible.
    if (data != null) {
      book = data;
      final JSONObject bookmark = getBookmark();
      // The bookmark marker is set before swap so the first rendering of the items already shows
      // it.
      adapterHelper.setBookmark(bookmark.optInt("pos", -1), bookmark.optInt("offset", 0));
      adapterHelper.swap(data);
      showPercents();
      progressBar.setVisibility(View.GONE);
      bookPagesView.setVisibility(View.VISIBLE);
      // Runs after swap because the list needs adapter items before it can be positioned.
      restorePosition();
      SpannableString authors;
      // The first two author parts become initials and the third is kept whole, e.g. {"Anna",
      // "Maria", "Smith"} gives "A. M. Smith"; empty parts are skipped and the array is read up to
      // index 2.
      if (data.getAuthor() != null) {
        authors = new SpannableString(
            (StringUtils.isNotEmpty(data.getAuthor()[0]) ? data.getAuthor()[0].charAt(0) + ". " : "") +
                (StringUtils.isNotEmpty(data.getAuthor()[1]) ? data.getAuthor()[1].charAt(0) + ". " : "") +
                (StringUtils.isNotEmpty(data.getAuthor()[2]) ? data.getAuthor()[2] : ""));
      } else
        authors = new SpannableString("");
      authors.setSpan(new StyleSpan(Typeface.ITALIC), 0, authors.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      SpannableString title = new SpannableString(StringUtils.defaultString(data.getTitle()));
      title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Bold title, two spaces, then the italic author line.
      CharSequence words = TextUtils.concat(title, "  ", authors);
      getActivity().setTitle(words);
      // Range 0 to count−1 matches adapter positions; onScroll sets the progress to the first
      // visible index and the goto button jumps to it.
      seekBar.setMax(data.getElementCount() - 1);
    }
  }

  @Override
  public void onLoaderReset(Loader<Book> loader) {
    adapterHelper.swap(null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (adapterHelper != null)
      adapterHelper.destroy();
    if (progressBar != null)
      progressBar.removeCallbacks(progTask);
  }

  /**
   * Saves the position, global text size, color mode and per-book text size only when a child
   * exists, so an empty list keeps the stored values. Removing the key listener stops volume-key
   * paging while the fragment is not resumed.
   */
  @Override
  public void onPause() {
    super.onPause();
    int pos = listView.getFirstVisiblePosition();
    View v = listView.getChildAt(0);
    getActivity().findViewById(android.R.id.content).setOnKeyListener(null);
    if (v != null) {
      int y = v.getTop();
      JSONObject json = new JSONObject();
      try {
        json.put("pos", pos);
        json.put("offset", y);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      getActivity().getSharedPreferences("savedPosition", Context.MODE_PRIVATE).edit().putString(filename, json.toString()).apply();
      getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putFloat("textSize", textSize).putInt("colorMode", colorMode.ordinal()).apply();
      getActivity().getSharedPreferences("textSize", Context.MODE_PRIVATE).edit().putFloat(filename, textSize).apply();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    {
      // The content view takes focus so its key listener receives volume and back keys.
      View view = getActivity().findViewById(android.R.id.content);
      assert view != null;
      view.setFocusableInTouchMode(true);
      view.requestFocus();
      view.setOnKeyListener(new MyOnKeyListener());
    }
    final SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    useVolumeButton = prefs.getBoolean("useVolumeButtons", true);
    final boolean serif = prefs.getBoolean("serif", true);
    textSize = prefs.getFloat("textSize", themeTextSize);
    // Resolution order: the per-book size, then the global size, then the theme size.
    textSize = getActivity().getSharedPreferences("textSize", Context.MODE_PRIVATE).getFloat(filename, textSize);
    // The enum ordinal is what gets stored, so reordering ColorMode constants changes saved modes.
    colorMode = ColorMode.values()[prefs.getInt("colorMode", ColorMode.getDefault().ordinal())];
    onScrollShowActionBar = prefs.getBoolean("onScrollShowActionBar", true);
    showPrevPage = prefs.getBoolean("showPrevPage", true);
    adapterHelper.setTextSize(textSize);
    adapterHelper.setTypeFace(serif ? Typeface.SERIF : Typeface.SANS_SERIF);
    // Example: text size 24 on a theme size of 16 gives a scale of 1.5.
    myOnTouchListener.setTextScale(textSize / themeTextSize);
    applyColors();
    // Re-applies the current mode so the bars match it after returning.
    if (mode == Mode.ACTION_BAR_OFF)
      hideTools();
    else showTools();
  }

  /**
   * Pushes the current ColorMode to the adapter, the list background and the page overlay.
   */
  private void applyColors() {
    adapterHelper.setTextColor(colorMode.getTextColor());
    adapterHelper.setBgColor(colorMode.getBgColor());
    listView.setBackgroundColor(colorMode.getBgColor());
    bookPagesView.setBookBgColor(colorMode.getBgColor());
    bookPagesView.setTextColor(colorMode.getTextColor());
  }

  /**
   * A second tap on the same element in tools mode hides the tools. A text tag starting with "#"
   * names a note shown in NotesDialogFragment; any other non-null tag is opened as a URI.
   */
  private void onClick(View view, int position) {
    if (mode == Mode.ACTION_BAR_ON && position == lastSelectedElement) {
      hideTools();
    }
    lastSelectedElement = selected;
    if (view.getTag() instanceof TextPresenter.ViewHolder) {
      final String textTag = ((TextPresenter.ViewHolder) view.getTag()).bookTextView.getTextTag();
      if (textTag != null && textTag.startsWith("#")) {
        final NotesDialogFragment notesDialogFragment = NotesDialogFragment.newInstance(textTag.substring(1), getArguments().getParcelable("filename"), colorMode.getBgColor(), colorMode.getTextColor());
        notesDialogFragment.show(getFragmentManager(), "notes");
      } else if (textTag != null) {
        // A link that no installed app can open is ignored.
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(textTag)));
        } catch (ActivityNotFoundException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Hides the action bar, shows the page overlay, slides the toolbar and goto button down by their
   * own heights, and clears the selection and every visible highlight. Each list child must carry
   * a PresenterHolder tag.
   */
  void hideTools() {
    ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    assert supportActionBar != null;
    supportActionBar.hide();
    bookPagesView.setVisibility(View.VISIBLE);
    View toolBar = (View) seekBar.getParent();
    ViewCompat.animate(gotoButton).translationY(gotoButton.getHeight());
    ViewCompat.animate(toolBar).translationY(toolBar.getHeight());
    adapterHelper.setSelectionOn(false);
    mode = Mode.ACTION_BAR_OFF;
    lastSelectedElement = -1;
    selected = -1;
    for (int i = 0; i < listView.getChildCount(); i++) {
      final View child = listView.getChildAt(i);
      final Presenter presenter = ((PresenterHolder) child.getTag()).getPresenter();
      presenter.setHighlighted(child, false);
    }
  }

  /**
   * The toolbar and button are first placed off-screen, then animated to 0, so they slide in from
   * below.
   */
  private void showTools() {
    if (!dontShowTools.get()) {
      ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      assert supportActionBar != null;
      supportActionBar.show();
      bookPagesView.setVisibility(View.INVISIBLE);
      View toolBar = (View) seekBar.getParent();
      toolBar.setTranslationY(toolBar.getHeight());
      ViewCompat.animate(toolBar).translationY(0);
      gotoButton.setTranslationY(gotoButton.getHeight());
      ViewCompat.animate(gotoButton).translationY(0);
      adapterHelper.setSelectionOn(true);
      mode = Mode.ACTION_BAR_ON;
    }
  }

  /**
   * Joins the TEXT values of the selected element's rich text, with missing text as empty, and
   * puts the result on the clipboard. API 11 and up use ClipData; older versions use the text
   * clipboard service.
   */
  public void actionCopy() {
    if (selected != -1 && book != null) {
      final RichText richText = book.getElement(selected).getRichText();
      if (richText != null) {
        StringBuilder selectedText = new StringBuilder();
        for (RichText.Element map : richText) {
          selectedText.append(StringUtils.defaultString((String) map.get(RichText.Key.TEXT)));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          ClipboardManager clipboard =
              (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clip = ClipData.newPlainText(getString(R.string.app_name), selectedText);
          clipboard.setPrimaryClip(clip);
        } else {
          android.text.ClipboardManager clipboard =
              (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
          clipboard.setText(selectedText);
        }
        Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_SHORT).show();
      }
    }
  }


  /**
   * Cycles BLACK_ON_WHITE → WHITE_ON_BLACK → OLD_PAPER and back; the choice is saved only in
   * onPause.
   */
  public void actionSwapColors() {
    colorMode = colorMode.next();
    applyColors();
  }

  /**
   * With a selection the bookmark is set at once; otherwise the user confirms setting it at the
   * top of the screen.
   */
  public void actionBookmark() {
    if (selected != -1) {
      bookmark();
    } else
      new AlertDialog.Builder(getActivity())
          .setTitle(R.string.set_bookmark_here_q)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              bookmark();
            }
          })
          .setNegativeButton(android.R.string.no, null)
          .show();
  }

  public void actionRevert() {
    goToBookmark();
  }

  public void actionContents() {
    final ContentsDialogFragment fragment = ContentsDialogFragment.newInstance(getArguments().getParcelable("filename"), colorMode.getBgColor(), colorMode.getTextColor());
    fragment.show(getFragmentManager(), "contents");
  }

  /**
   * Bookmarks the selected element when it is on screen, keeping its top offset only if it is cut
   * off above (negative), otherwise 0. Without a visible selection it uses the first visible item
   * and its top. Example: first visible 10, selected 12 with top 40 gives pos 12, offset 0. An
   * empty list changes nothing.
   */
  private void bookmark() {
    if (listView.getChildCount() != 0) {
      int pos;
      int offset = 0;
      if (selected != -1) {
        int indx = selected - listView.getFirstVisiblePosition();
        if (indx >= 0 && indx < listView.getChildCount()) {
          final View selectedView = listView.getChildAt(indx);
          if (selectedView.getTop() < 0)
            offset = selectedView.getTop();
          pos = selected;
        } else {
          pos = listView.getFirstVisiblePosition();
          offset = listView.getChildAt(0).getTop();
        }
      } else {
        pos = listView.getFirstVisiblePosition();
        offset = listView.getChildAt(0).getTop();
      }
      JSONObject json = new JSONObject();
      try {
        json.put("pos", pos);
        json.put("offset", offset);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      adapterHelper.setBookmark(pos, offset);
      getActivity().getSharedPreferences("bookmark", Context.MODE_PRIVATE).edit().putString(filename, json.toString()).apply();
    }
  }

  /**
   * Missing or unparseable data yields an empty object, so callers rely on optInt defaults.
   */
  private JSONObject getBookmark() {
    JSONObject json;
    try {
      json = new JSONObject(getActivity().getSharedPreferences("bookmark", Context.MODE_PRIVATE).getString(filename, "{}"));
    } catch (JSONException e) {
      json = new JSONObject();
    }
    return json;
  }

  /**
   * A pos of -1 means no bookmark, but the adapter marker is still reset. A stored offset of 0 is
   * replaced by defOffset so the element lands below the top margin.
   */
  private void goToBookmark() {
    JSONObject json = getBookmark();
    int pos = json.optInt("pos", -1);
    int offset = json.optInt("offset", 0);
    adapterHelper.setBookmark(pos, offset);
    if (pos != -1) {
      listView.setSelectionFromTop(pos, (offset == 0) ? (int) defOffset : offset);
    }
  }

  /**
   * Jumps to the seek bar position only when that element is off-screen.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.imageButton) {
      final int first = listView.getFirstVisiblePosition();
      final int last = listView.getLastVisiblePosition();
      int pos = seekBar.getProgress();
      if (pos < first || pos > last) {
        listView.setSelectionFromTop(pos, 0);
      }
    }
  }

  /**
   * Uses the same arithmetic as MyPageChanger: the next preview starts where a forward page turn
   * would land and the previous preview where a backward turn would land. Both need at least one
   * visible child.
   */
  void updateOtherPages() {
    int pos, y;
    if (nextFragment != null && listView.getChildCount() > 0) {
      pos = listView.getLastVisiblePosition();
      y = listView.getChildAt(listView.getChildCount() - 1).getTop();
      // The point at the bottom line moves to defOffset. Example: last child top 900, bottomY
      // 1000, defOffset 96 gives 900 − 904 = −4.
      nextFragment.listView.setSelectionFromTop(pos, y - (int) (bookPagesView.getBottomY() - (showPrevPage ? defOffset : 0)));
      nextFragment.listView.setVisibility(View.VISIBLE);
      nextFragment.bookPagesView.setVisibility(View.VISIBLE);
    }
    if (prevFragment != null && listView.getChildCount() > 0) {
      pos = listView.getFirstVisiblePosition();
      y = listView.getChildAt(0).getTop();
      if (showPrevPage) {
      // The point at the top line moves to height − defOffset. Example: height 1800, topY 96,
      // defOffset 96 and y −20 give −20 + 1608 = 1588.
      prevFragment.listView.setSelectionFromTop(pos, y - (int) (bookPagesView.getTopY() - bookPagesView.getHeight() + defOffset));
      } else {
        // Without the previous-page strip, the current top lands at height − defOffset − textSize,
        // overlapping the previous page by textSize pixels.
        prevFragment.listView.setSelectionFromTop(pos, (int) (bookPagesView.getHeight() + y - defOffset - textSize));
      }
      prevFragment.listView.setVisibility(View.VISIBLE);
      prevFragment.bookPagesView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request code 1 with RESULT_OK is handled; a "book_position" extra other than -1 jumps
    // there below the top margin and returns to reading mode.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      final int pos = data.getIntExtra("book_position", -1);
      if (pos != -1) {
        listView.setSelectionFromTop(pos, (int) defOffset);
        hideTools();
      }
    }
  }

  /**
   * Converts the old "pos;offset" string in "savedPosition" to JSON, e.g. "42;-15" becomes
   * {"pos":42,"offset":-15}; JSON values contain no ';' and are left alone. It also moves the
   * separate "bookmarks" and "bookmarksY" ints into the "bookmark" JSON and deletes the old
   * entries.
   */
  private void legacy() {
    {
      final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("savedPosition", Context.MODE_PRIVATE);
      String legacyPosition = sharedPreferences.getString(filename, null);
      if (legacyPosition != null && legacyPosition.contains(";")) {
        JSONObject json = new JSONObject();
        int pos = Integer.parseInt(legacyPosition.split(Pattern.quote(";"))[0]);
        int offset = Integer.parseInt(legacyPosition.split(Pattern.quote(";"))[1]);
        try {
          json.put("pos", pos);
          json.put("offset", offset);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        sharedPreferences.edit().putString(filename, json.toString()).apply();
      }
    }
    {
      int bookmark = getActivity().getSharedPreferences("bookmarks", Context.MODE_PRIVATE).getInt(filename, -1);
      int bookmarkY = getActivity().getSharedPreferences("bookmarksY", Context.MODE_PRIVATE).getInt(filename, 0);
      if (bookmark != -1) {
        getActivity().getSharedPreferences("bookmarks", Context.MODE_PRIVATE).edit().remove(filename).apply();
        getActivity().getSharedPreferences("bookmarksY", Context.MODE_PRIVATE).edit().remove(filename).apply();
        JSONObject payload = new JSONObject();
        try {
          payload.put("pos", bookmark);
          payload.put("offset", bookmarkY);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        getActivity().getSharedPreferences("bookmark", Context.MODE_PRIVATE).edit().putString(filename, payload.toString()).apply();
      }
    }
  }

  /**
   * In tools mode the tapped element becomes the selection, every other visible child is
   * unhighlighted, and the adapter records it; the shared onClick then handles hiding and links.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (mode == Mode.ACTION_BAR_ON) {
      selected = position;
      final Presenter presenter = ((PresenterHolder) view.getTag()).getPresenter();
      for (int i = 0; i < parent.getChildCount(); i++) {
        final View child = parent.getChildAt(i);
        if (child != view) {
          ((PresenterHolder) child.getTag()).getPresenter().setHighlighted(child, false);
        }
      }
      presenter.setHighlighted(view, true);
      adapterHelper.setSelectedElement(selected);
    }
    onClick(view, position);
  }

  /**
   * Long press toggles the tools only when scroll-based toggling is off; otherwise it returns
   * false so the press is not consumed.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    if (!onScrollShowActionBar) {
      if (mode == Mode.ACTION_BAR_ON) {
        hideTools();
      } else
        showTools();
      return true;
    }
    return false;
  }

  /**
   * Color schemes persisted by ordinal in "prefs".
   */
  enum ColorMode {
    BLACK_ON_WHITE, WHITE_ON_BLACK, OLD_PAPER;

    int getTextColor() {
      switch (this) {
        default:
        case BLACK_ON_WHITE:
        case OLD_PAPER:
          return Color.BLACK;
        case WHITE_ON_BLACK:
          return Color.WHITE;
      }
    }

    int getBgColor() {
      switch (this) {
        default:
        case BLACK_ON_WHITE:
          return Color.WHITE;
        case WHITE_ON_BLACK:
          return Color.BLACK;
        case OLD_PAPER:
          return ANTIQUE_WHITE;
      }
    }

    /**
     * Wraps around: OLD_PAPER, ordinal 2, gives (2+1) % 3 = 0, BLACK_ON_WHITE.
     */
    ColorMode next() {
      final int next = (ordinal() + 1) % values().length;
      return ColorMode.values()[next];
    }

    static ColorMode getDefault() {
      return BLACK_ON_WHITE;
    }
  }

  enum Mode {
    ACTION_BAR_ON, ACTION_BAR_OFF;

    /**
     * Returns the opposite mode.
     */
    Mode next() {
      switch (this) {
        case ACTION_BAR_OFF:
          return ACTION_BAR_ON;
        case ACTION_BAR_ON:
          return ACTION_BAR_OFF;
        default:
          return ACTION_BAR_OFF;
      }
    }
  }

  /**
   * Loads the book named by the "filename" argument from the application's data pool on a
   * background thread.
   */
  public static class BookLoader extends AsyncTaskLoader<Book> {
    Uri filepath;

    BookLoader(Context context, Bundle args) {
      super(context);
      this.filepath = args.getParcelable("filename");
    }

    @Override
    protected void onStartLoading() {
      // Always forces a new load on start; the loader keeps no result of its own.
      forceLoad();
    }

    @Override
    public Book loadInBackground() {
      return ((EasyReaderApplication) getContext().getApplicationContext()).getDataPool().getBook(filepath);
    }
  }

  /**
   * Page turns move the list so the text at the overlay's bottom line becomes the new top, or the
   * text at the top line becomes the new bottom. Both ignore requests in tools mode or on an empty
   * list.
   */
  private class MyPageChanger implements BookPagesView.PageChanger {
    @Override
    public void next() {
      if (listView.getChildCount() != 0 && mode == Mode.ACTION_BAR_OFF) {
        {
          int pos = listView.getLastVisiblePosition();
          int y = listView.getChildAt(listView.getChildCount() - 1).getTop();
          listView.setSelectionFromTop(pos, y - (int) (bookPagesView.getBottomY() - (showPrevPage ? defOffset : 0)));
          listView.post(updateOtherPagesTask);
        }
      }
    }

    @Override
    public void prev() {
      if (listView.getChildCount() != 0 && mode == Mode.ACTION_BAR_OFF) {
        // The backward move produces a negative scroll delta that would otherwise show the tools.
        ignoreOnScrollShowActionBar = true;
        {
          int pos = listView.getFirstVisiblePosition();
          int y = listView.getChildAt(0).getTop();
          if (showPrevPage) {
          listView.setSelectionFromTop(pos, y - (int) (bookPagesView.getTopY() - bookPagesView.getHeight() + defOffset));
          } else {
            listView.setSelectionFromTop(pos, (int) (bookPagesView.getHeight() + y - defOffset - (textSize)));
          }
          listView.post(updateOtherPagesTask);
        }
      }
    }
  }

  /**
   * Compares the first visible child's top between calls while the first visible item stays the
   * same; yDiff is positive when content moves up. Reading forward by more than LUFT hides the
   * tools and moving back shows them. Example: top −10 then −20 gives yDiff 10, which hides them.
   */
  private class MyOnScrollListener implements AbsListView.OnScrollListener {
    private int firstVisiblePosition = -1;
    private int y = 0;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // Resyncs the preview pages once scrolling settles.
      if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
        updateOtherPages();
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      int yDiff = 0;
      if (view.getChildCount() == 0) {
        return;
      }
      showPercents();
      if (firstVisiblePosition == firstVisibleItem) {
        yDiff = y - view.getChildAt(0).getTop();
      }
      firstVisiblePosition = firstVisibleItem;
      y = view.getChildAt(0).getTop();
      seekBar.setProgress(firstVisibleItem);
      if (!ignoreOnScrollShowActionBar && onScrollShowActionBar) {
        if (yDiff < -LUFT && mode == Mode.ACTION_BAR_OFF) {
          showTools();
        } else if (yDiff > LUFT && mode == Mode.ACTION_BAR_ON) {
          hideTools();
        }
      } else {
        ignoreOnScrollShowActionBar = false;
      }
    }
  }

  private class MyOnTouchListener extends EROnTouchListener {
    private int selectedPos = -1;
    private float ratio = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // When the size is fixed, the event is left unhandled so the list scrolls normally.
      if (isTextSizeFixed) {//Do not resize text
        return false;
      }
      return super.onTouch(v, event);
    }

    @Override
    public void resize(float textScale, float x, float y, boolean tap) {
      View selectedView = null;
      int top = 0;
      int pos = 0;
      for (int i = 0; i < listView.getChildCount(); i++) {
        View v = listView.getChildAt(i);
        if (v.getTop() <= y && v.getBottom() >= y) {
          top = v.getTop();
          selectedView = v;
          pos = listView.getFirstVisiblePosition() + i;
          break;
        }
      }
      textSize = themeTextSize * textScale;
      if (selectedView != null) {
        // Height from the layout before this size change.
        float h = selectedView.getHeight();
        if (tap) {
          ratio = (y - top) / h;
          selectedPos = pos;
        }
        adapterHelper.setTextSize(textSize);
        if (selectedPos == pos) {
          float f = y - ratio * h;
          listView.setSelectionFromTop(pos, (int) f);
        }
      } else {
        adapterHelper.setTextSize(textSize, listView);
      }
    }
  }

  /**
   * Volume keys turn pages when enabled and are consumed on both down and up, so the system volume
   * does not change; back is consumed only in tools mode. All other keys pass through.
   */
  private class MyOnKeyListener implements View.OnKeyListener {
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        switch (keyCode) {
          case KeyEvent.KEYCODE_VOLUME_UP:
            if (useVolumeButton)
              pageChanger.prev();
            return useVolumeButton;
          case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (useVolumeButton)
              pageChanger.next();
            return useVolumeButton;
          case KeyEvent.KEYCODE_BACK:
            return consumeBackPress();
        }
      } else {
        switch (keyCode) {
          case KeyEvent.KEYCODE_VOLUME_UP:
          case KeyEvent.KEYCODE_VOLUME_DOWN:
            return event.getAction() == KeyEvent.ACTION_UP && useVolumeButton;
        }
      }
      return false;
    }
  }

  /**
   * Initial progress bar maximum before the loader reports its own.
   */
  private static final int MAX = 100;
}

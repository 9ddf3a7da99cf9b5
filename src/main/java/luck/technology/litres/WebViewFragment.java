/*
 * Shows one web page in a full-screen WebView. The URL travels in the fragment arguments, and each
 * view creation builds a new WebView and loads that URL.
 */
package luck.technology.litres;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows a store page in a WebView.
 */
public class WebViewFragment extends Fragment {
    private static final String URL = "url";

    /**
     * The URL is kept in the arguments, not a field, so it survives when the fragment is
     * recreated.
     */
    public static WebViewFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(URL, url);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        // getArguments() is only set by newInstance, so the fragment must be created through that
        // method.
        webView.loadUrl(getArguments().getString(URL));
        return webView;
    }
}

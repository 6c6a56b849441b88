/*
 * Hosts a single WebView as the fragment's whole view and loads the "url" argument passed to
 * newInstance. The WebView lives only between onCreateView and onDestroyView. goBack therefore
 * works only while the view exists and returns false at any other time.
 */
package browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows one page in a WebView; links it follows stay in it, and {@link #goBack} steps back
 * through them.
 */
public class BrowserFragment extends Fragment {
    public static final String TAG = "BrowserFragment";
    private static final String ARG_URL = "url";

    private WebView webView;

    public static BrowserFragment newInstance(String url) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        // With a plain WebViewClient set, links load inside this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // With no url argument, the view stays blank.
        if (getArguments() != null && getArguments().getString(ARG_URL) != null) {
            webView.loadUrl(getArguments().getString(ARG_URL));
        }
        return webView;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Destroying the WebView frees its resources. Clearing the field makes later goBack
            // calls return false instead of touching a destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /** Steps back one page; false when there is none to step back to. */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}

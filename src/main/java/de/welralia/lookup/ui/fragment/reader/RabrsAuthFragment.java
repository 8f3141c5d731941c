/*
 * Loads a login link in a WebView after clearing all cookies and watches each navigation. A URL
 * with the "lookup" scheme is not loaded; its user, ifv and token query parameters go to the
 * parent fragment's AuthCallback instead. Other URLs load normally. The link comes from the
 * arguments set in newInstance.
 */
package de.welralia.lookup.ui.fragment.reader;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.feuertrutz.brandschutzatlas.R;

import de.welralia.lookup.ui.fragment.base.BaseFragment;

/**
 * Shows the login page in a WebView and passes the result to an AuthCallback. The cast in onCreate
 * throws ClassCastException if that object does not implement AuthCallback.
 */
public class RabrsAuthFragment extends BaseFragment {

    private AuthCallback callback;

    private String url;

    private final WebViewClient webViewClient = new WebViewClient() {
        // The login page finishes by redirecting to the app's own scheme with the result as query parameters.
        private boolean handleUrl(Uri uri) {
            if ("lookup".equals(uri.getScheme())) {
                String user = uri.getQueryParameter("user");
                String ifv = uri.getQueryParameter("ifv");
                String token = uri.getQueryParameter("token");
                // The values map onto the callback by position: ifv to asPakId, user to email,
                // token to password; a parameter missing from the URL arrives as null.
                callback.onRabrsActivated(ifv, user, token);
                return true;
            }
            return false;
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer WebView versions call this overload with a request and older ones call the
            // String overload below; both use handleUrl.
            return handleUrl(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url));
        }
    };

    static RabrsAuthFragment newInstance(String link) {
        RabrsAuthFragment fragment = new RabrsAuthFragment();
        Bundle args = new Bundle();
        args.putString("ARGS_LINK", link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = requireArguments().getString("ARGS_LINK");
        // The fragment must be added as a child of a fragment that implements AuthCallback;
        // without a parent the callback is null.
        callback = (AuthCallback) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rabrs_auth, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped in onDestroy so the parent fragment is not held after this fragment is gone.
        callback = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Start the login page without a previous web session.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebView webView = view.findViewById(R.id.web_view);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
    }

    public interface AuthCallback {
        void onRabrsActivated(String asPakId, String email, String password);
    }
}

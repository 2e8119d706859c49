/*
 * Shows the page at the static url in a WebView with JavaScript, DOM storage, database storage and
 * zoom enabled, after applying the theme and language from NetworkScanner. The WebViewClient keeps
 * every navigation inside this WebView. When a server requests HTTP authentication, it asks for
 * credentials through a themed dialog. On any certificate error it shows an alert whose buttons
 * both cancel the load. url must be set before the activity starts, since onCreate reads it once
 * at the end.
 */
package com.tools.netgel.netx;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class WebActivity extends BaseFragmentActivity {

    /**
     * Static and read only in onCreate, so it has to be assigned before the activity is launched;
     * every instance loads the same address.
     */
    public static String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        // Initialize local service instance
        networkScanner = NetworkScanner.getInstance(this);

        // Specify theme resources
        themeResources = networkScanner.getThemeResources();

        String languageTag = networkScanner.getLanguageTag();

        // themeResources stays in its field because the login dialog, built later inside the
        // client, takes its colours from it.
        applyTheme(themeResources, languageTag);

        WebView webview = (WebView) findViewById(R.id.web);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);

        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // Overview mode with a wide viewport lays the page out at its full width and zooms out to
        // fit the screen.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        webview.setWebViewClient(new WebViewClient() {

            // Called when a server asks for HTTP authentication; the request waits until the
            // dialog calls proceed or cancel on handler.
            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  final HttpAuthHandler handler, String host, String realm) {

                final Dialog dialog = new Dialog(view.getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_login);

                LinearLayout linearLayoutMain =
                        (LinearLayout) dialog.findViewById(R.id.linearLayoutMain);
                linearLayoutMain.setBackgroundColor(themeResources.backgroundColor);

                LinearLayout linearLayoutTitle
                        = (LinearLayout) dialog.findViewById(R.id.linearLayoutTitle);
                linearLayoutTitle.setBackgroundColor(themeResources.darkAccentColor);

                TextView usernameTextView = dialog.findViewById(R.id.usernameTextView);
                usernameTextView.setTextColor(themeResources.textColor);

                final EditText usernameEditText = (EditText) dialog.findViewById(R.id.usernameEditText);
                usernameEditText.setTextColor(themeResources.textColor);

                TextView passwordTextView = dialog.findViewById(R.id.passwordTextView);
                passwordTextView.setTextColor(themeResources.textColor);

                final EditText passwordEditText = (EditText) dialog.findViewById(R.id.passwordEditText);
                passwordEditText.setTextColor(themeResources.textColor);

                ImageView saveImageView = (ImageView) dialog.findViewById(R.id.imageViewSave);
                // Saving passes the typed username and password to the server as they are;
                // String.valueOf turns the editable text into plain strings.
                saveImageView.setOnClickListener(v -> {

                    handler.proceed(String.valueOf(usernameEditText.getText()),
                            String.valueOf(passwordEditText.getText()));
                    dialog.dismiss();
                });

                ImageView closeImageView = (ImageView) dialog.findViewById(R.id.imageViewClose);
                // Closing refuses the request and also finishes the whole activity, not just the
                // dialog.
                closeImageView.setOnClickListener(v -> {

                    handler.cancel();
                    dialog.dismiss();
                    finish();
                });

                dialog.show();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                // Builds a plain alert for the certificate problem; the page load stays paused
                // until the handler is called.
                AlertDialog alertDialog = new AlertDialog.Builder(view.getContext()).create();

                // Only the primary error is reported. For example, SSL_EXPIRED gives "The
                // certificate has expired.", and any code not listed gets the generic text.
                String message = switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID -> "The certificate is not yet valid.";
                    case SslError.SSL_EXPIRED -> "The certificate has expired.";
                    case SslError.SSL_IDMISMATCH -> "The certificate Hostname mismatch.";
                    case SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted.";
                    default -> "Certificate error.";
                };

                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(message);

                // Both buttons call cancel, so the page is never loaded past a certificate error.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        (dialog, which) -> handler.cancel());

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        (dialog, which) -> handler.cancel());

                alertDialog.show();
            }

            // Loading the link in this view and returning true keeps every navigation inside the
            // WebView instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        // Runs after the client is set, so even the first request goes through the handlers above.
        webview.loadUrl(url);
    }
}

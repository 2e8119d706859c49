/*
 * Tests WebActivity under Robolectric against an HTTP server on the loopback address that answers
 * every path with one fixed page. setUp points the static WebActivity.url at that server before
 * the activity is built. The tests then take the WebViewClient the activity gave its WebView and
 * call its callbacks directly, passing handlers that record their outcome in answer. Each test
 * acts on the dialog the client shows and checks answer, whether the dialog still shows and
 * whether the screen is finishing.
 */
package com.tools.netgel.netx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private HttpServer server;
    private WebActivity activity;
    private WebView web;

    /** What the page's request was told: "user:password", "cancel" or "proceed". */
    private String answer;

    @Before
    public void setUp() throws Exception {
        Lab.reset();
        // Port 0 lets the system choose a free port, which is read back below to build the
        // address; backlog 0 takes the system's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Router</body></html>".getBytes(StandardCharsets.UTF_8);
            // The length goes out before the body, as HttpServer requires, so the page is sent
            // with a fixed length of its byte count.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // This must be set before buildActivity, because setup() creates and resumes the activity
        // and the page is loaded then, as opensThePageAtUrl checks.
        WebActivity.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        web = activity.findViewById(R.id.web);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private WebViewClient client() {
        // The client is read from the shadow, so the tests reach the same object the activity gave
        // the WebView.
        return shadowOf(web).getWebViewClient();
    }

    private Dialog askLogin() {
        client().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer = user + ":" + password;
            }

            @Override
            public void cancel() {
                answer = "cancel";
            }
        }, "127.0.0.1", "Router");
        // The latest dialog is taken, so the client must show its dialog before
        // onReceivedHttpAuthRequest returns.
        return ShadowDialog.getLatestDialog();
    }

    private AlertDialog certificateError(int error) {
        SslError sslError = new SslError(error, new SslCertificate("127.0.0.1", "NetX Lab", "", ""), WebActivity.url);
        client().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer = "proceed";
            }

            @Override
            public void cancel() {
                answer = "cancel";
            }
        }, sslError);
        // The cast holds only if the client shows an androidx AlertDialog; any other dialog type
        // fails here with a ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensThePageAtUrl() {
        assertEquals(WebActivity.url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void loginSavePassesUserAndPasswordToTheRequest() {
        Dialog dialog = askLogin();
        ((EditText) dialog.findViewById(R.id.usernameEditText)).setText("admin");
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText("s3cret");
        // The handler joins user and password with a colon, so "admin" and "s3cret" give
        // "admin:s3cret".
        dialog.findViewById(R.id.imageViewSave).performClick();

        assertEquals("admin:s3cret", answer);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginCloseCancelsTheRequestAndTheScreen() {
        Dialog dialog = askLogin();
        dialog.findViewById(R.id.imageViewClose).performClick();

        assertEquals("cancel", answer);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void certificateErrorNeverGoesOn() {
        AlertDialog dialog = certificateError(SslError.SSL_UNTRUSTED);
        assertEquals("The certificate authority is not trusted.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("cancel", answer);

        // This is cleared so the second check cannot pass on the value left by the first dialog.
        answer = null;
        click(certificateError(SslError.SSL_UNTRUSTED), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cancel", answer);
    }

    @Test
    public void certificateMessageNamesTheError() {
        assertEquals("The certificate has expired.",
                ((TextView) certificateError(SslError.SSL_EXPIRED).findViewById(android.R.id.message)).getText().toString());
        // SSL_DATE_INVALID has no message of its own and gets the general text.
        assertEquals("Certificate error.",
                ((TextView) certificateError(SslError.SSL_DATE_INVALID).findViewById(android.R.id.message)).getText().toString());
        // Showing the dialogs answers nothing; the handler hears only after a button is pressed.
        assertNull(answer);
    }

    @Test
    public void linksOpenInsideTheWebView() {
        String link = WebActivity.url + "status.html";
        // True means the client handled the link itself, here by loading it into the same WebView.
        assertTrue(client().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }
}

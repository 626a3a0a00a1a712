/*
 * Drives WebDialog under Robolectric. Each test builds and shows a dialog for a local page with a
 * margin of 0.1 on every side, then checks one behaviour: the page load and layout, the close
 * button, back navigation, or the loading spinner. setUp takes the WebView as the first child of
 * the dialog's content view, and the close button as the second.
 */
package org.cocos2dx.lua.tools;

import android.app.Dialog;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import org.cocos2dx.lua.Launch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebDialogTest {
    private static final String URL = "http://127.0.0.1/notice.html";

    private WebDialog dialog;
    private ViewGroup content;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // The four fractions are margins of the display size, so with 0.1 on each side the WebView
        // should span 0.8 of both width and height.
        dialog = new WebDialog(Launch.launcherActivity(), URL, 0.1f, 0.1f, 0.1f, 0.1f);
        dialog.show();
        content = dialog.findViewById(android.R.id.content);
        // Relies on the WebView being added to the content view before the close button.
        webView = (WebView) content.getChildAt(0);
    }

    @Test
    public void pageIsLoadedInsetByTheMargins() {
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // The fractions are floats and the pixels are truncated: one pixel may be lost.
        assertEquals(display.getWidth() * 0.8, layout.width, 1);
        assertEquals(display.getHeight() * 0.8, layout.height, 1);
        // For example, on a 480-pixel-wide display the left margin is 48 and the width is 384.
        assertEquals(display.getWidth() * 0.1, layout.leftMargin, 1);
        assertEquals(display.getHeight() * 0.1, layout.topMargin, 1);
    }

    @Test
    public void closeButtonDismisses() {
        ((Button) content.getChildAt(1)).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backWalksTheHistoryThenDismisses() {
        ShadowWebView page = shadowOf(webView);
        // setCanGoBack fakes page history, so onBackPressed can be seen choosing goBack over
        // dismissing the dialog.
        page.setCanGoBack(true);
        dialog.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(dialog.isShowing());
        page.setCanGoBack(false);
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void spinnerShowsOnTheFirstPageOnlyAndErrorsDismiss() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Once the first page starts loading, the spinner is whichever dialog was shown most
        // recently.
        client.onPageStarted(webView, URL, null);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        client.onPageFinished(webView, URL);
        assertFalse(spinner.isShowing());
        // A later page start, here a fragment of the same URL, must not bring the spinner back.
        client.onPageStarted(webView, URL + "#next", null);
        assertFalse(spinner.isShowing());

        // A load error closes the whole WebDialog, not only the spinner.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        assertFalse(dialog.isShowing());
    }
}

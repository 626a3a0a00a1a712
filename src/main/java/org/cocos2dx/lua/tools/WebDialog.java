/*
 * Shows a web page in a dialog window sized by fractional screen margins. The constructor only
 * stores the URL and margins. onCreate builds the spinner and then the WebView, which starts
 * loading at once, sizes the view against the display and overlays a close button. A nested client
 * keeps links inside the view, ties the spinner to page loads and closes the dialog on a load
 * error. The back key steps through page history before closing.
 */
package org.cocos2dx.lua.tools;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pririfen.base.R;

public class WebDialog extends Dialog {

    private String mUrl;
    private WebView mWebView;
    private float marginTopPct,marginBottomPct,marginLeftPct,marginRightPct;
    private ProgressDialog mSpinner;
    private boolean opened;

    /**
     * Margins are fractions of the display size, so each opposite pair should sum below 1 to leave
     * a positive size.
     */
    public WebDialog(Context context, String url, float topPct, float bottomPct, float leftPct, float rightPct) {

        super(context, R.style.WebviewDialog);

        mUrl = url;

        marginTopPct = topPct;
        marginBottomPct = bottomPct;
        marginLeftPct = leftPct;
        marginRightPct = rightPct;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The spinner is created first because loadUrl in setUpWebView can trigger onPageStarted,
        // which shows mSpinner.
        setUpProgressDialog();
        setUpWebView();

        Display display = getWindow().getWindowManager().getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        // E.g. a 1080-px-wide display with left and right margins of 0.1 gives widthPct 0.8, a
        // view 864 px wide with 108-px side margins.
        float widthPct = 1.0F - marginLeftPct - marginRightPct;
        float heightPct = 1.0F - marginTopPct - marginBottomPct;

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int)(width * widthPct),(int)(height * heightPct));

        fl.bottomMargin = (int)(height * marginBottomPct);
        fl.leftMargin = (int)(width * marginLeftPct);
        fl.topMargin = (int)(height * marginTopPct);
        fl.rightMargin = (int)(width * marginRightPct);

        setContentView(mWebView, fl);

        setCloseButton();
    }

    private void setUpProgressDialog() {
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setWebViewClient(new DialogWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        mWebView.setLayoutParams(fl);
        mWebView.loadUrl(mUrl);
    }

    private class DialogWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any reported load error closes the whole dialog.
            WebDialog.this.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Show the spinner only for the first page load
            if (!opened)
            {
                opened = true;
                mSpinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            // Runs after every load, not only the first; dismissing a spinner that is not showing
            // has no effect.
            mSpinner.dismiss();
        }
    }

    private void setCloseButton() {
        Button buttonClose = new Button(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Placed on top of the WebView in the same content frame; with no gravity set it sits in
        // the top-left corner.
        addContentView(buttonClose, layoutParams);

        buttonClose.setText("返回");
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            WebDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes the dialog only when the WebView has no earlier page to return to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}

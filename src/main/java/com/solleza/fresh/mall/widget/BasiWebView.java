/*
 * Configures itself in the constructor: JavaScript and DOM storage are on, a JsBridge object is
 * exposed under the name JsBridge, and the clients forward page start, title and finish to the
 * optional listener. When a page's file input fires, the chrome client stores the system's
 * callback in the field matching the Android version and calls chooseFile, which hands an image
 * GET_CONTENT intent to the listener. The host starts that intent and, on its result, answers the
 * stored callback through the getters, passing null on cancel, since WebView expects every chooser
 * to be answered.
 */
package com.solleza.fresh.mall.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solleza.fresh.mall.main.JsBridge;

/**
 * The web view of the app's pages. Pages reach the app through window.JsBridge; their file inputs
 * go to the listener's chooser, whose result is handed back through uploadMessageFor4/5.
 */
public class BasiWebView extends WebView {

    public interface IBasiWebView {
        void onPageStarted(String url);

        void onReceivedTitle(String title);

        void onPageFinished();

        void openFileChooser(Intent intent);
    }

    private IBasiWebView listener;
    private ValueCallback<Uri> uploadMessageFor4;
    private ValueCallback<Uri[]> uploadMessageFor5;

    public BasiWebView(Context context) {
        this(context, null);
    }

    public BasiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // The cast needs an Activity context; inflating with any other Context throws
        // ClassCastException.
        addJavascriptInterface(new JsBridge((Activity) context), "JsBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The listener may be unset; events before setListener are dropped.
                if (listener != null) {
                    listener.onPageStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.onPageFinished();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (listener != null) {
                    listener.onReceivedTitle(title);
                }
            }

            // Called by Android 4.1-4.4.
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                // Has no @Override because this callback is not in the public WebChromeClient API,
                // so its name and signature must match exactly for WebView to call it.
                uploadMessageFor4 = callback;
                chooseFile();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                uploadMessageFor5 = callback;
                chooseFile();
                // Returning true tells WebView the app will answer the callback itself, calling
                // onReceiveValue once.
                return true;
            }
        });
    }

    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Starting the intent is left to the listener, since only an Activity or Fragment can
        // receive its result.
        if (listener != null) {
            listener.openFileChooser(intent);
        }
    }

    public void setListener(IBasiWebView listener) {
        this.listener = listener;
    }

    public ValueCallback<Uri> getUploadMessageFor4() {
        return uploadMessageFor4;
    }

    public void setUploadMessageFor4(ValueCallback<Uri> uploadMessageFor4) {
        this.uploadMessageFor4 = uploadMessageFor4;
    }

    public ValueCallback<Uri[]> getUploadMessageFor5() {
        return uploadMessageFor5;
    }

    public void setUploadMessageFor5(ValueCallback<Uri[]> uploadMessageFor5) {
        this.uploadMessageFor5 = uploadMessageFor5;
    }
}

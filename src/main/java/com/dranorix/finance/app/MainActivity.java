/*
 * Starts the Cordova page and shows a full-screen loading dialog while the web view loads pages.
 * The dialog cannot be cancelled and holds an animated view and a progress bar. The web view
 * client opens the dialog when a page starts, except for blank and some entry pages, and closes it
 * when the page finishes. The chrome client feeds load progress to the bar. These callbacks read
 * loadDialog and progressBar, which onCreate assigns before it calls loadUrl.
 */
package com.dranorix.finance.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity {

    private Dialog loadDialog;
    private CustomLoadingView loadinggif;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // When the activity is launched with the cdvStartInBackground extra set, its task is sent
        // to the back while startup continues.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }


        loadDialog = new Dialog(this,R.style.dialog);
        // Not cancelable, so the back key cannot close it; only endLoad does.
        loadDialog.setCancelable(false);
        loadDialog.setContentView(R.layout.dialogmain);

        Window win = loadDialog.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        win.setAttributes(lp);

        progressBar = loadDialog.findViewById(R.id.progressBar5);
        loadinggif = loadDialog.findViewById(R.id.customloadingflag);
        // Replaces the movie that the view's constructor decoded with the raw resource of the same
        // name.
        loadinggif.setMovieResource(R.raw.customloadingflag);




        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    @Override
    public void init() {
        super.init();
        SystemWebView webView = (SystemWebView) appView.getEngine().getView();
        SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();
        webView.setWebViewClient(new SystemWebViewClient(engine){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //开始加载网页时要做的工作
                if(!url.equals("about:blank") && url.indexOf("appEntry.html") <= 0
                        && url.indexOf("DeviceCenter") <= 0) {
                    // Reached only when indexOf returns -1 or 0, that is, when the text is absent
                    // or sits at the very start. So a URL ending in .../appEntry.html skips the
                    // dialog, and about:blank is excluded outright.
                    startLoad();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //加载完成时要做的工作
                progressBar.setProgress(100);
                endLoad();
            }

        });
        webView.setWebChromeClient(new SystemWebChromeClient(engine){
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);

                //Activity的进度条
                progressBar.setProgress(newProgress);
            }

        });
    }

    @Override
    public void onDestroy() {
        // Closes the dialog before the activity goes away so that its window is not left attached.
        endLoad();
        super.onDestroy();
    }

    public void startLoad(){
        if(!loadDialog.isShowing()){
            loadDialog.show();
        }
    }

    public void endLoad(){
        if(loadDialog.isShowing()){
            loadDialog.cancel();
            loadDialog.dismiss();
        }
    }
}

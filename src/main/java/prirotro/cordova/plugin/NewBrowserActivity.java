/*
 * Shows one URL in a WebView below an optional title bar with back, forward, refresh and close
 * buttons, all configured from the intent extras that NewAppBrowser sets. While a page loads, the
 * web view client shows a loading overlay and broadcasts loadstart and loadstop events as JSON,
 * tagged with the intent's token. A receiver registered in initConfig finishes the activity when a
 * close broadcast with the same token arrives. Layouts and views are resolved by name at runtime
 * through findR, and onDestroy destroys the web view and unregisters the receiver.
 */
package prirotro.cordova.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class NewBrowserActivity extends Activity implements View.OnClickListener {

    private String url;
    private String titleText;
    private String eventToken;
    private WebView webView;
    private TextView title;
    private LinearLayout ll_back;
    private LinearLayout ll_close;
    private LinearLayout ll_next;
    private LinearLayout ll_refresh;
    private RelativeLayout rl_loading;
    private RelativeLayout rl_titlebar;

    private CloseBroadcastReceiver closeBroadcastReceiver;

    private boolean showBack;
    private boolean next;
    private boolean refresh;
    private boolean fullscreen;
    private boolean hideTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取intent对象，intent中state中包含此activity的一些信息
        Intent intent =getIntent();
        //获取intent对象传来的参数并分别赋值
        url = intent.getStringExtra("url");
        titleText = intent.getStringExtra("title");
        eventToken = intent.getStringExtra("token");
        // When an extra is absent, the three button flags default to shown, while fullscreen and
        // hideTitleBar default to off.
        showBack = intent.getBooleanExtra("back",true);
        next = intent.getBooleanExtra("next",true);
        refresh = intent.getBooleanExtra("refresh",true);
        fullscreen = intent.getBooleanExtra("fullscreen",false);
        hideTitleBar = intent.getBooleanExtra("hideTitleBar", false);


        // Window features must be requested before setContentView, so the fullscreen setup comes
        // first.
        if(fullscreen){
            // 设置全屏
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(findR("newbrowser_activity", "layout"));


        //第一步：初始化控件
        initView();

        // Runs after initView because it reads the views that initView assigns.
        initConfig();

        //第二步：webview的初始化
        WebSettings webSettings = webView.getSettings();
        //根据屏幕尺寸调整网页比例，使用户尽可能看到所有的内容。只针对太大或太小的网页
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //启用js
        webSettings.setJavaScriptEnabled(true);
        //启用js页面新建窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Set before loadUrl so that the first page's start and finish also pass through this
        // client and reach the plugin.
        webView.setWebViewClient(new NewBrowserActivity.BrowserWebViewClient());

        // 默认加载的url
        webView.loadUrl(url);

    }

    /**
     * Registers the close receiver after applying the flags; it stays registered until onDestroy.
     */
    private void initConfig() {
        title.setText(titleText);
        ll_back.setVisibility(showBack?View.VISIBLE:View.GONE);
        ll_next.setVisibility(next?View.VISIBLE:View.GONE);
        ll_refresh.setVisibility(refresh?View.VISIBLE:View.GONE);
        // Works the reverse of the button flags: true hides the title bar, false shows it.
        rl_titlebar.setVisibility(hideTitleBar?View.GONE:View.VISIBLE);

        closeBroadcastReceiver = new CloseBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nab.event.close");
        registerReceiver(closeBroadcastReceiver, intentFilter);
    }

    /**
     * @params id 名称
     * @params classtype 类型 R下的
     * @return int R.classtype 下的 id
     */
    private int findR(String id, String classtype) {
        // getIdentifier returns 0 when no resource of that name and type exists in the application
        // package. For example, findR("web", "id") gives the id of the view named web.
        return this.getApplication().getResources().getIdentifier(id, classtype, this.getApplication().getPackageName());
    }

    /**
     * 各控件的初始化
     */
    private void initView() {
        webView = findViewById(findR("web", "id"));

        //titleBar的各组件初始化
        ll_back = findViewById(findR("ll_back", "id"));
        ll_next = findViewById(findR("ll_next","id"));
        ll_close = findViewById(findR("ll_close","id"));
        ll_refresh = findViewById(findR("ll_refresh","id"));
        title = findViewById(findR("title","id"));
        rl_loading = findViewById(findR("rl_loading", "id"));
        rl_titlebar = findViewById(findR("rl_titleBar", "id"));


        // All four buttons get listeners even when initConfig hides them; gone views receive no
        // clicks.
        ll_back.setOnClickListener(this);
        ll_close.setOnClickListener(this);
        ll_next.setOnClickListener(this);
        ll_refresh.setOnClickListener(this);
    }

    /*
    * 点击事件的处理
    */
    @Override
    public void onClick(View v) {
        // The ids are resolved again on every click and compared with the clicked view's id, since
        // this class holds no compile-time ids.
        int back = findR("ll_back", "id");   //返回上一页
        int close = findR("ll_close", "id"); //关闭当前页
        int next = findR("ll_next", "id");   //前往下一页
        int refresh = findR("ll_refresh", "id");   //刷新该页
        if (v.getId() == back) {
            // Back walks the web history first and closes the activity only when no history is
            // left.
            if(webView.canGoBack())
                webView.goBack();
            else
                finish();
        } else if(v.getId()==close){
            finish();
        }else if(v.getId()==next) {
            // Forward does nothing when there is no forward history.
            if(webView.canGoForward())
                webView.goForward();
        } else if(v.getId()==refresh) {
            webView.reload();
        }

    }

    /**
     * 重写在webview上执行返回操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 acts on the first press only, so holding the key does not step back
        // repeatedly. Returning true stops the default back handling from also finishing the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if(webView.canGoBack())
                webView.goBack();
            else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.removeAllViews();

        webView.destroy();
        // Undoes the registration in initConfig so the receiver does not outlive the activity.
        unregisterReceiver(closeBroadcastReceiver);
    }

    /**
     * Toggles the loading overlay and broadcasts load events.
     */
    public class BrowserWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the default result lets the WebView load every link itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (rl_loading.getVisibility() != View.VISIBLE) {
                rl_loading.setVisibility(View.VISIBLE);
            }
            JSONObject jsonObject = new JSONObject();
            try {
                // The event sent to the plugin has the shape {"type":"loadstart","url":<page
                // url>}; onPageFinished sends the same with type loadstop.
                jsonObject.put("type","loadstart");
                jsonObject.put("url",url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction("nab.event");
            // The package restriction keeps the event inside this app, and the token lets
            // NewAppBrowser match it to the instance that started this activity.
            intent.setPackage(getPackageName());
            intent.putExtra("token",eventToken);
            intent.putExtra("jsondata",jsonObject.toString());
            sendBroadcast(intent);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (rl_loading.getVisibility() != View.GONE) {
                rl_loading.setVisibility(View.GONE);
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type","loadstop");
                jsonObject.put("url",url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction("nab.event");
            intent.setPackage(getPackageName());
            intent.putExtra("token",eventToken);
            intent.putExtra("jsondata",jsonObject.toString());
            sendBroadcast(intent);
        }
    }

    private class CloseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A close broadcast is ignored if this activity was started without a token or if the
            // broadcast carries another token, so only the matching plugin instance can close it.
            if (eventToken == null || !eventToken.equals(intent.getStringExtra("token"))) {
                return;
            }
            // Skips finish when the activity is already finishing, for example after the user
            // pressed close before the broadcast arrived.
            if(!isFinishing()){
                NewBrowserActivity.this.finish();
            }
        }
    }
}

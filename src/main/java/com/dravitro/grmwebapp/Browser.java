/*
 * Opens a WebView session for one saved entry. onCreate reads the GrmItem passed in the launching
 * intent and uses it to configure the WebView, the toolbar and the orientation, then logs in over
 * HTTP and loads the address the server sends back. The login call runs synchronously on the UI
 * thread: it posts the credentials and parses a three-line reply into a host and a token. A layout
 * listener keeps the view size in two fields. When a page finishes loading, a script passes that
 * size to the page and reads back the page's JPIC width, height and scale mode to choose the
 * initial zoom. Page alert, confirm and prompt calls are shown as native dialogs.
 */
package com.dravitro.grmwebapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Browser extends AppCompatActivity {

    /**
     * Its icon is swapped by BtnRotateClick to match the orientation just requested.
     */
    private ImageView mBtnRotate;
    private TextView mTextTitle;
    private WebView mWebView;//定义网页视图

    /**
     * Address of the most recently finished page; it stays null until the first page finishes.
     */
    private String mUrl;

    /**
     * Last measured WebView size in pixels; 0 until the first layout pass, and substituted into
     * the script run in onProgressChanged.
     */
    private int mWebViewWidth;
    private int mWebViewHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //去除标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_browser);



        // Permits network access on the main thread, which loginGRM and loginGroup need because
        // onCreate calls them directly; the default policy on newer releases would throw
        // NetworkOnMainThreadException.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        // The launching intent must carry a GrmItem under this key; if it does not, the null item
        // makes the first field access below throw.
        GrmItem grmItem = (GrmItem) getIntent().getSerializableExtra("GrmItem");

        mTextTitle= (TextView)findViewById(R.id.idTextViewBrowserTitle);
        mBtnRotate= (ImageView)findViewById(R.id.imageRotate);
        mWebViewWidth=0;
        mWebViewHeight=0;

        mWebView = (WebView) findViewById(R.id.WebView);


        WebSettings settings = mWebView.getSettings();  //获取webview设置属性
        settings.setJavaScriptCanOpenWindowsAutomatically(true);     //支持通过JS打开新的窗口
        settings.setDisplayZoomControls(false);

        settings.setJavaScriptEnabled(true);// 设置是否运行执行js
        /*设置WebView属性，能够执行Javascript脚本*/
        settings.setSupportZoom(true);//设置是否支持缩放
        settings.setBuiltInZoomControls(true); //设置内置的缩放控件。若为false，则该WebView不可缩放


        // Device entries get narrow-column layout fitted to the overview; group entries use a wide
        // viewport instead.
        if(grmItem.isDev) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //支持内容重新布局
            settings.setLoadWithOverviewMode(true);
        }else{
            settings.setUseWideViewPort(true);        //将图片调整到适合webview的大小
        }
        settings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        settings.setAllowFileAccess(true);  //设置可以访问文件

        // Logged before layout, so these report 0; the real size is captured by the layout
        // listener below.
        Log.d("mWebView.getWidth()=",Integer.toString(mWebView.getWidth()));
        Log.d("mWebView.getHeight()=",Integer.toString(mWebView.getHeight()));

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }



            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);

                Log.d("oldScale=",Float.toString(oldScale));
                Log.d("newScale",Float.toString(newScale));


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mUrl=url;
                Log.d("onPageFinished, url=",url);
            }
        });

        // Refreshes the stored size on every layout, including after rotation, so the next
        // finished load sends the current dimensions.
        mWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.d("mWebView.getWidth()=",Integer.toString(mWebView.getWidth()));
                Log.d("mWebView.getHeight()=",Integer.toString(mWebView.getHeight()));

                mWebViewWidth = mWebView.getWidth();
                mWebViewHeight = mWebView.getHeight();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Browser.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok,
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("").setMessage(message);
                // Pre-filled with the page's default value; OK returns the typed text and Cancel
                // reports no value.
                final EditText et = new EditText(view.getContext());
                et.setSingleLine();
                et.setText(defaultValue);
                builder.setView(et)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm(et.getText().toString());

                            }
                        })
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });

                builder.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("").setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                // Dismissing with back or an outside touch also cancels, so the page's confirm
                // gets false instead of waiting.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                builder.create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Acts only when progress reaches 100, so a partly loaded page is never asked for
                // its size.
                if (newProgress == 100) {
                    // Calls the page's setGuiLeft with the stored view size, then returns JPIC's
                    // w, h and scalemode, or -1 for all three when the page defines no JPIC.
                    String functionScrip = "(function(){ setGuiLeft({ScrX:%d,ScrY:%d}); if(window.hasOwnProperty(\"JPIC\"))return {w:JPIC.w,h:JPIC.h,m:JPIC.scalemode};else return{w:-1,h:-1,m:-1};})();";
                    // With a 1080x1920 view this passes ScrX:1080 and ScrY:1920; before the first
                    // layout both are 0.
                    functionScrip = String.format(functionScrip,mWebViewWidth,mWebViewHeight);

                    mWebView.evaluateJavascript(functionScrip, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                            Log.d("LogName", value);

                            try {
                                // A reply that is not a JSON object, or that lacks h, w or m,
                                // throws here and is absorbed by the outer catch.
                                JSONObject jsonObject = new JSONObject(value);
                                int jsPicHeigth = jsonObject.getInt("h");
                                int jsPicWidth = jsonObject.getInt("w");
                                int jsScaleMode = jsonObject.getInt("m");   // JPIC.scalemode，1 取较大比例，非1 取较小比例

                                // -1 means the page has no JPIC, so the current zoom is left
                                // alone.
                                if (jsPicWidth == -1 || jsPicHeigth == -1) return;

                                // Ratios are percentages of view size to JPIC size; a JPIC
                                // dimension of 0 gives Infinity, which the int cast turns into
                                // Integer.MAX_VALUE.
                                int widthScale = (int)(mWebViewWidth * 100.0 / jsPicWidth);
                                int heightScale = (int)(mWebViewHeight * 100.0 / jsPicHeigth);

                                int initialScale = 0;
                                // Example: a 1080x1920 view and a 1000x800 JPIC give widthScale
                                // 108 and heightScale 240. Mode 1 picks 240, so the content covers
                                // the view; any other mode picks 108, so it fits inside.
                                if (jsScaleMode == 1) {
                                    initialScale = heightScale>widthScale?heightScale:widthScale;
                                }else{
                                    initialScale = heightScale<widthScale?heightScale:widthScale;
                                }

                                try {
                                    mWebView.setInitialScale(initialScale);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        // Only "H" selects landscape; any other value, including the default "V" or an empty
        // string, means portrait. A null hv throws.
        if(grmItem.hv.equals("H"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LinearLayout toolbar = (LinearLayout) findViewById(R.id.idBrowserToolbar);
        // GONE also frees the toolbar's space for the WebView.
        if(grmItem.showToolbar){
            toolbar.setVisibility(View.VISIBLE);
        }else{
            toolbar.setVisibility(View.GONE);
        }

        // Both calls block until the server answers or the 5 second timeouts expire. Their return
        // values are ignored, so a failed login simply loads nothing.
        if(grmItem.isDev) {
            loginGRM(grmItem.name,grmItem.password);
        }else {
            loginGroup(grmItem.name,grmItem.password);
        }

        mTextTitle.setText(grmItem.dispName);

    }


    /**
     * Ends the activity and reports RESULT_CANCELED to the caller.
     */
    public void BtnReturnOnclick(View v){
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Reloading reruns the finish-time script in onProgressChanged, so the zoom is recalculated as
     * well.
     */
    public void BtnRefreshOnclick(View v){
        mWebView.reload();
    }

    //切换横竖屏
    public void BtnRotateClick(View v){

        // Toggles on the requested orientation, not the current one, starting from whatever
        // onCreate set from hv. The reload reruns the finish-time script, so the page is told the
        // size stored at that moment.
        if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            mBtnRotate.setImageResource(R.drawable.rotatev);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mWebView.reload();
        }else{
            mBtnRotate.setImageResource(R.drawable.rotateh);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mWebView.reload();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the activity at once instead of stepping back through the WebView history,
        // and sets no result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    public String loginGRM(final String grm, final String pass)
    {
        String wlSrvDomain = getResources().getString(R.string.longin_server_domain);
        String backInfo = "";

        //创建连接
        URL url = null;
        HttpURLConnection urlConn = null;
        String urlPath = wlSrvDomain + ":7080/exlog";
        try {
            url = new URL(urlPath);
            urlConn = (HttpURLConnection) url.openConnection();

            //使用URLConnection对象对服务器的web应用进行请求,利用如下的方法我们可以让我们的应用同服务器端进行通信。
            urlConn.setConnectTimeout(5 * 1000);
            urlConn.setReadTimeout(5 * 1000);
            urlConn.setRequestMethod("POST");
            // For name abc and password 123 the body is GRM=abc, PASS=123, EXINFO=1 and MOBAPP=1,
            // each line ending in CRLF.
            String send = "GRM=" + grm + "\r\n" + "PASS=" + pass + "\r\n" + "EXINFO=1" + "\r\n" + "MOBAPP=1" + "\r\n";
            urlConn.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");

            //需要将urlConn的可输出状态打开，这样才能将数据传过去。
            urlConn.setDoOutput(true);
            OutputStream os = urlConn.getOutputStream();
            os.write(send.getBytes());
            os.flush();
            os.close();
            //判读是否登陆成功
            if (HttpURLConnection.HTTP_OK == urlConn.getResponseCode()) {
                //获得返回的信息并转换成String类型
                InputStream input = urlConn.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

                // A reply shorter than three lines leaves strInfo or strToken null. A null strInfo
                // throws on split, so the method returns null; a null strToken puts the text null
                // into the address.
                bufReader.readLine();
                String strInfo = bufReader.readLine();
                String strToken = bufReader.readLine();

                bufReader.close();
                input.close();

                // Only the text between the first and second = is used; a line with no value after
                // = throws, and the method returns null.
                String[] strSrvParts = strInfo.split("=");
                backInfo = "http://" + strSrvParts[1] + "/ni?" + strToken;   // strToken 为导航地址

                //使用 webview 加载 url
                mWebView.loadUrl(backInfo);

            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return "";
    }

    public String loginGroup(final String group, final String pwd)
    {
        String wlSrvDomain = getResources().getString(R.string.longin_server_domain);
        String grpPort = getResources().getString(R.string.longin_group_port);
        String backInfo = "";

        //创建连接
        URL url = null;
        HttpURLConnection urlConn = null;
        String urlPath = wlSrvDomain + ":" + grpPort + "/loguser";
        try {
            url = new URL(urlPath);
            urlConn = (HttpURLConnection) url.openConnection();

            //使用URLConnection对象对服务器的web应用进行请求,利用如下的方法我们可以让我们的应用同服务器端进行通信。
            urlConn.setConnectTimeout(5 * 1000);
            urlConn.setReadTimeout(5 * 1000);
            urlConn.setRequestMethod("POST");
            // Example: group "a b" and password "x&y" give S=a+b&P=x%26y&MOBAPP=1&EXINFO=1.
            String send = "S=" + URLEncoder.encode(group, "UTF-8") + "&P=" + URLEncoder.encode(pwd, "UTF-8") + "&MOBAPP=1&EXINFO=1";
            urlConn.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");

            //需要将urlConn的可输出状态打开，这样才能将数据传过去。
            urlConn.setDoOutput(true);
            OutputStream os = urlConn.getOutputStream();

            os.write(send.getBytes());
            os.flush();
            os.close();

            //判读是否登陆成功
            if (HttpURLConnection.HTTP_OK == urlConn.getResponseCode()) {
                //获得返回的信息并转换成String类型
                InputStream input = urlConn.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

                // The reply order is the reverse of loginGRM's: the token comes before the host.
                bufReader.readLine();
                String strToken = bufReader.readLine();
                String strInfo = bufReader.readLine();

                bufReader.close();
                input.close();

                String[] strSrvParts = strInfo.split("=");
                backInfo = "http://" + strSrvParts[1] + "/sg?" + strToken;   // strToken 为导航地址

                //使用 webview 加载 url
                mWebView.loadUrl(backInfo);

            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return "";

    }

    /**
     * Only calls the base implementation; it runs only for configuration changes the activity is
     * declared to handle itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}

/*
 * Tests of the Browser activity, which opens with a GrmItem extra, logs in against the LoginServer
 * and loads the returned page into its WebView. open builds the activity and drains the looper.
 * assertLoadedPage then fetches the loaded URL again over HTTP to check that the server issued it
 * for that name. ScaleShadow replaces Robolectric's WebView shadow so that setInitialScale is
 * recorded and setFrame runs View's own code, which lets layout give the WebView a real size for
 * the page-fit test. The other tests drive the toolbar, the back key and the WebChromeClient's
 * alert, confirm and prompt handlers.
 */
package com.dravitro.grmwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers ScaleShadow for WebView in this class's tests only.
 */
@Config(shadows = BrowserTest.ScaleShadow.class)
public class BrowserTest extends AppTest {

    /** WebView 的影子：记下 setInitialScale，并像 View 一样布局（Robolectric 的 WebView 影子不布局） */
    @Implements(WebView.class)
    public static class ScaleShadow extends ShadowWebView {
        @RealObject WebView real;
        int initialScale;

        @Implementation
        protected void setInitialScale(int scale) {
            // Only stores the value, so pageFitSetsInitialScale can read back what the app asked
            // for.
            initialScale = scale;
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // reflector combined with @Direct calls View.setFrame past the shadow, so the frame
            // and the width and height are actually set.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    private Browser browser;
    private WebView webView;

    private void open(String name, String password, boolean isDev, String hv, boolean showToolbar) {
        GrmItem item = new GrmItem();
        item.name = name;
        item.password = password;
        item.dispName = "显示-" + name;
        item.isDev = isDev;
        item.hv = hv;
        item.showToolbar = showToolbar;
        // Each call builds a new activity and replaces browser and webView; setup runs the
        // activity through create, start and resume.
        browser = Robolectric.buildActivity(Browser.class, new Intent(app, Browser.class).putExtra("GrmItem", item)).setup().get();
        idle();
        webView = browser.findViewById(R.id.WebView);
    }

    /** 登录后加载的地址应是替身为这个设备或组发出的令牌的页面 */
    private void assertLoadedPage(String page, String name) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        // The pattern requires a query made of word characters, which the login server's tokens
        // (UUID hex without dashes) satisfy.
        assertTrue(url, url.matches("http://localhost:\\d+/" + page + "\\?\\w+"));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        // The server answers 200 with the name only for a token it issued for that page, and 403
        // otherwise, so this proves the URL came from a real login.
        assertTrue(new String(conn.getInputStream().readAllBytes(), "UTF-8").contains(name));
    }

    @Test
    public void loadsDevicePageWithToken() throws Exception {
        open("12345678901", "pass123", true, "H", false);
        // ni is the device page. A device with ShowToolbar off and HV H expects a hidden toolbar
        // and landscape orientation.
        assertLoadedPage("ni", "12345678901");
        assertEquals("显示-12345678901", ((TextView) browser.findViewById(R.id.idTextViewBrowserTitle)).getText().toString());
        assertEquals(View.GONE, browser.findViewById(R.id.idBrowserToolbar).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, browser.getRequestedOrientation());

        // With the port held silent for 15 s, open must return in under 10 s, so the app's own
        // read timeout has to end the wait, not the server closing.
        stall(7080);   // 服务器接受连接却不回答：读取超时，不加载页面
        long start = System.currentTimeMillis();
        open("12345678901", "pass123", true, "H", false);
        assertTrue(System.currentTimeMillis() - start < 10000);
        // The new activity's WebView has loaded nothing after the timed-out login.
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadsGroupPageWithToken() throws Exception {
        open("demo", "grp123", false, "V", true);
        assertLoadedPage("sg", "demo");
        assertEquals(View.VISIBLE, browser.findViewById(R.id.idBrowserToolbar).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, browser.getRequestedOrientation());
    }

    @Test
    public void toolbarRefreshRotateReturnAndBackKey() {
        open("demo", "grp123", false, "V", true);
        click(browser, "刷新");
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        ImageView rotate = browser.findViewById(R.id.imageRotate);
        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, browser.getRequestedOrientation());
        assertEquals(R.drawable.rotatev, shadowOf(rotate.getDrawable()).getCreatedFromResId());
        rotate.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, browser.getRequestedOrientation());
        assertEquals(R.drawable.rotateh, shadowOf(rotate.getDrawable()).getCreatedFromResId());
        // Three reloads in total: one from 刷新 and one for each of the two rotations.
        assertEquals(3, shadowOf(webView).getReloadInvocations());

        click(browser, "返回");
        assertTrue(browser.isFinishing());

        // A fresh activity is needed because the previous one is finishing.
        open("demo", "grp123", false, "V", true);
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void pageDialogsAnswerThePage() {
        open("demo", "grp123", false, "V", true);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // One-element array so that the lambdas can record which callback ran and with what
        // result.
        String[] answer = new String[1];

        chrome.onJsAlert(webView, "", "警告", new JsResult(r -> answer[0] = "alert " + r.getResult()));
        pressLatest(DialogInterface.BUTTON_POSITIVE, "警告");
        assertEquals("alert true", answer[0]);

        chrome.onJsConfirm(webView, "", "继续？", new JsResult(r -> answer[0] = "confirm " + r.getResult()));
        pressLatest(DialogInterface.BUTTON_POSITIVE, "继续？");
        assertEquals("confirm true", answer[0]);
        JsResult confirm = new JsResult(r -> answer[0] = "confirm " + r.getResult());
        chrome.onJsConfirm(webView, "", "继续？", confirm);
        pressLatest(DialogInterface.BUTTON_NEUTRAL, "继续？");
        assertTrue(shadowOf(confirm).wasCancelled());   // Robolectric 的 JsResult 影子只记下 cancel

        JsPromptResult prompt = new JsPromptResult(r -> answer[0] = "prompt " + r.getResult());
        chrome.onJsPrompt(webView, "", "名字？", "默认", prompt);
        // The prompt dialog's custom view is the EditText, prefilled with the page's default
        // value.
        EditText typed = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("默认", typed.getText().toString());
        typed.setText("张三");
        pressLatest(DialogInterface.BUTTON_POSITIVE, "名字？");
        assertEquals("prompt true", answer[0]);
        // getStringResult holds the text typed into the field when the positive button was
        // pressed.
        assertEquals("张三", prompt.getStringResult());
    }

    private static void pressLatest(int button, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is checked first so that a press never lands on a different dialog.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void pageFitSetsInitialScale() {
        open("demo", "grp123", false, "V", true);
        int w = 400, h = 600;
        // Layout sizes the view only because ScaleShadow forwards setFrame; without that, width
        // and height would stay 0.
        webView.layout(0, 0, w, h);
        // Progress 100 makes the app evaluate JavaScript that passes the WebView's size to
        // setGuiLeft; the callback captured here receives the page's answer.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript(), shadowOf(webView).getLastEvaluatedJavascript().contains("setGuiLeft({ScrX:" + w + ",ScrY:" + h + "})"));

        ScaleShadow shadow = Shadow.extract(webView);
        // The page is 800x2400 in a 400x600 view, so the width ratio is 400/800 = 50% and the
        // height ratio is 600/2400 = 25%; with m 1 the app picks 50.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"w\":" + w * 2 + ",\"h\":" + h * 4 + ",\"m\":1}");
        assertEquals(50, shadow.initialScale);    // 取较大比例
        // With m 0 the same sizes pick 25.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"w\":" + w * 2 + ",\"h\":" + h * 4 + ",\"m\":0}");
        assertEquals(25, shadow.initialScale);    // 取较小比例
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"w\":-1,\"h\":-1,\"m\":-1}");
        assertEquals(25, shadow.initialScale);    // 页面没有 JPIC：不变
    }
}

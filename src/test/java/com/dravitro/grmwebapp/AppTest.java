/*
 * Shared base for the Robolectric tests. Before each test a LoginServer is started from
 * stubs/accounts.txt on port 7080 and on the port in the longin_group_port string, and after each
 * test it is stopped, along with any socket opened by stall. startApp writes entries into
 * GrmWebApp.Cfg under the app's files directory and reruns the application's onCreate, and the
 * tests call it before building an activity. click and idle drain the main looper so that posted
 * work finishes before assertions run, and dialogMessage reads and dismisses the latest dialog.
 */
package com.dravitro.grmwebapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import stubs.LoginServer;

/** 测试的共同部分：替身登录服务器、带 GrmWebApp.Cfg 启动程序、按文字点击、读取对话框 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DEV = "<GRM Disp=\"车间一号\" Pass=\"pass123\" GRM=\"12345678901\" HV=\"H\" ShowToolbar=\"0\"/>";
    static final String GRP = "<Group Disp=\"演示组\" Pass=\"grp123\" Name=\"demo\" HV=\"V\" ShowToolbar=\"1\"/>";

    LoginServer server;
    ServerSocket stalled;
    GrmWebApplication app;

    @Before
    public void startServer() throws Exception {
        app = (GrmWebApplication) RuntimeEnvironment.getApplication();
        server = new LoginServer(Path.of("stubs/accounts.txt"), 7080, Integer.parseInt(app.getString(R.string.longin_group_port)));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        if (stalled != null) stalled.close();
    }

    /** 代替替身：接受连接却不回答，15 秒后才断开 */
    void stall(int port) throws Exception {
        // The login server is stopped first so that the port is free to bind; stalled then holds
        // the port until stopServer closes it.
        server.stop();
        stalled = new ServerSocket();
        stalled.bind(new InetSocketAddress("localhost", port));
        new Thread(() -> {
            try {
                // accept throws once stopServer closes the socket, and the empty catch ends the
                // loop quietly.
                while (true) {
                    Socket held = stalled.accept();
                    // Each connection is held open for 15 seconds with no reply, which is longer
                    // than the 10 second bound that BrowserTest asserts.
                    new Thread(() -> { try { Thread.sleep(15000); held.close(); } catch (Exception e) { } }).start();
                }
            } catch (Exception closed) { }
        }).start();
    }

    /** 把这些条目写进 GrmWebApp.Cfg，再像启动时一样创建应用 */
    void startApp(String items) throws Exception {
        Files.writeString(new File(app.getFilesDir(), "GrmWebApp.Cfg").toPath(),
                "<XML_OBJ_STORE><WebMgr><Sys/><Items>" + items + "</Items></WebMgr></XML_OBJ_STORE>");
        // Rerunning onCreate on the existing application object repeats its startup with the file
        // just written.
        app.onCreate();
    }

    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first view whose text matches is clicked, and an empty match list throws
        // IndexOutOfBoundsException.
        found.get(0).performClick();
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, so handlers posted by the click have finished
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 读出并关闭最近一个显示中的对话框的消息，没有则为 null */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was already dismissed counts as none, so each message is read only once.
        if (dialog == null || !dialog.isShowing()) return null;
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

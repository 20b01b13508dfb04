/*
 * Tests of MainActivity's spinner of saved entries and its 登录 button. openMain writes the entries
 * into GrmWebApp.Cfg and builds the activity, and select moves the spinner and drains the looper
 * so the details text can update. A successful login starts Browser with the chosen GrmItem. Each
 * failure case (wrong password, unknown group, stopped server, HTTP 500 and a silent server) must
 * leave a dialog message and start nothing.
 */
package com.dravitro.grmwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;

public class MainActivityTest extends AppTest {

    private MainActivity main;

    private void openMain(String items) throws Exception {
        startApp(items);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void select(int position) {
        ((Spinner) main.findViewById(R.id.idMainList)).setSelection(position);
        // Drains the looper so the selection listener has run before the caller reads the details
        // text.
        idle();
    }

    private String grmText() {
        return ((TextView) main.findViewById(R.id.idTextGRM)).getText().toString();
    }

    @Test
    public void startShowsSavedEntries() throws Exception {
        openMain(DEV + GRP);
        Spinner spinner = main.findViewById(R.id.idMainList);
        assertEquals(2, spinner.getCount());
        assertEquals("车间一号", spinner.getItemAtPosition(0));
        assertEquals("演示组", spinner.getItemAtPosition(1));
        // Position 0 is selected at start, so the device's serial shows first.
        assertEquals("序列号:12345678901", grmText());
        select(1);
        assertEquals("组名:demo", grmText());
    }

    @Test
    public void deviceAndGroupLogInAndOpenBrowser() throws Exception {
        openMain(DEV + GRP);
        click(main, "登录");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        assertEquals("12345678901", ((GrmItem) intent.getSerializableExtra("GrmItem")).name);

        select(1);
        click(main, "登录");
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        assertEquals("demo", ((GrmItem) intent.getSerializableExtra("GrmItem")).name);
        // Neither successful login leaves a dialog behind.
        assertNull(dialogMessage());
    }

    @Test
    public void failedLoginsShowMessageAndOpenNothing() throws Exception {
        // Three entries: a device with the wrong password, a group renamed to nogroup, and a group
        // with the wrong password; position i selects entry i, matching expected[i].
        openMain(DEV.replace("pass123", "wrong") + GRP.replace("demo", "nogroup") + GRP.replace("grp123", "wrong"));
        String[] expected = {"密码错误", "组名不存在", "密码错误"};
        for (int i = 0; i < expected.length; i++) {
            select(i);
            click(main, "登录");
            assertEquals(expected[i], dialogMessage());
        }

        // With nothing listening, the login fails with ConnectException, and the dialog text
        // includes that exception name.
        server.stop();   // 服务器没有运行
        select(0);
        click(main, "登录");
        assertTrue(dialogMessage().contains("ConnectException"));

        // Port 7080 is free after the stop, so a plain HttpServer can answer every request with
        // status 500 and no body.
        HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", 7080), 0);   // 回答 500
        broken.createContext("/", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        broken.start();
        try {
            click(main, "登录");
            assertEquals("网络连接失败", dialogMessage());
        } finally {
            broken.stop(0);
        }
        stall(7080);   // 服务器接受连接却不回答：读取超时
        click(main, "登录");
        assertTrue(dialogMessage().contains("SocketTimeoutException"));
        // getNextStartedActivity removes each intent as it is read, so null means that no failed
        // login started Browser.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

/*
 * Tests of ManageActivity and its two forms, AddUserActivity for devices and AddGroupActivity for
 * groups. openManage writes the entries and builds the list screen. openForm clicks, checks which
 * form was started for result and builds that form from the same intent, and finishForm passes the
 * form's result code and intent back to the list through receiveResult. reloaded reads the saved
 * file with a new GrmManage, so checks on it see what the app wrote rather than what is in memory.
 * The form tests expect focus on the failing field, or else a dialog with a message.
 */
package com.dravitro.grmwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

public class ManageTest extends AppTest {

    private ManageActivity manage;

    private void openManage(String items) throws Exception {
        startApp(items);
        manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
        idle();
    }

    private View row(int position, int id) {
        // The child index equals the list position only while the list is scrolled to the top, as
        // it is with these short lists.
        return ((ListView) manage.findViewById(R.id.idUsrGrplistView)).getChildAt(position).findViewById(id);
    }

    /** 在管理页面点击，打开表单 Activity；返回表单和它的请求 */
    private <T extends Activity> T openForm(Class<T> form, Runnable click) {
        click.run();
        idle();
        // peek leaves the request queued so that finishForm can take it later with
        // getNextStartedActivityForResult.
        IntentForResult started = shadowOf(manage).peekNextStartedActivityForResult();
        assertEquals(form.getName(), started.intent.getComponent().getClassName());
        // The form is built from the started intent, so it gets whatever extras the list put
        // there, such as the entry being edited.
        return Robolectric.buildActivity(form, started.intent).setup().get();
    }

    /** 把表单的结果交回管理页面 */
    private void finishForm(Activity form) {
        // The form must have called finish; otherwise there is no result to pass back.
        assertTrue(form.isFinishing());
        IntentForResult started = shadowOf(manage).getNextStartedActivityForResult();
        // receiveResult matches the intent to its request and delivers onActivityResult to the
        // list, as the system would.
        shadowOf(manage).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    private static void fill(Activity form, String name, String password, String dispName) {
        ((TextView) form.findViewById(R.id.idEditName)).setText(name);
        ((TextView) form.findViewById(R.id.idEditPwd)).setText(password);
        ((TextView) form.findViewById(R.id.idEditDispName)).setText(dispName);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertFocused(Activity form, int id) {
        assertTrue(form.findViewById(id).isFocused());
    }

    /** 重新启动程序后读到的列表 */
    private GrmManage reloaded() {
        // A new GrmManage with load reads the entries back from the file.
        GrmManage loaded = new GrmManage(app);
        loaded.load();
        return loaded;
    }

    @Test
    public void manageListsEntriesAndReturnRefreshesMain() throws Exception {
        startApp(DEV + GRP);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "管理");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        manage = Robolectric.buildActivity(ManageActivity.class, started.intent).setup().get();
        idle();

        assertEquals("车间一号", ((TextView) row(0, R.id.txtUsrGrp)).getText().toString());
        assertEquals("演示组", ((TextView) row(1, R.id.txtUsrGrp)).getText().toString());
        assertEquals(R.drawable.user, shadowOf(((ImageView) row(0, R.id.imageUsrGrp)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.group, shadowOf(((ImageView) row(1, R.id.imageUsrGrp)).getDrawable()).getCreatedFromResId());

        row(0, R.id.btnDelete).performClick();
        click(manage, "返回");
        assertTrue(manage.isFinishing());
        // Even RESULT_CANCELED with no data makes main rebuild its spinner, leaving only the group
        // that was not deleted.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Spinner spinner = main.findViewById(R.id.idMainList);
        assertEquals(1, spinner.getCount());
        assertEquals("演示组", spinner.getItemAtPosition(0));
    }

    @Test
    public void addDevice() throws Exception {
        openManage(GRP);
        AddUserActivity form = openForm(AddUserActivity.class, () -> click(manage, "添加设备"));
        assertEquals("添加设备", text(form, R.id.idTextViewTitle));
        // Focus starts on the name field so that moving it away afterwards fires the display-name
        // fill.
        form.findViewById(R.id.idEditName).requestFocus();
        ((TextView) form.findViewById(R.id.idEditName)).setText("12345678901");
        form.findViewById(R.id.idEditPwd).requestFocus();   // 离开序列号：填入显示名
        assertEquals("设备-12345678901", text(form, R.id.idEditDispName));
        ((TextView) form.findViewById(R.id.idEditPwd)).setText("pass123");
        form.findViewById(R.id.switchShowToolbar).performClick();   // 隐藏工具栏
        click(form, "确定");
        finishForm(form);

        // The new device is appended after the existing group, at index 1.
        GrmItem added = reloaded().getItem(1);
        assertEquals("12345678901", added.name);
        assertEquals("设备-12345678901", added.dispName);
        assertTrue(added.isDev);
        assertFalse(added.showToolbar);
        // The list view shows both entries once the result has been received.
        assertEquals(2, ((ListView) manage.findViewById(R.id.idUsrGrplistView)).getCount());
    }

    @Test
    public void deviceFormChecks() throws Exception {
        openManage("");
        AddUserActivity form = openForm(AddUserActivity.class, () -> click(manage, "添加设备"));
        // Each case leaves exactly one field invalid and expects focus to land on that field:
        // first the empty password, then the empty display name, then the serial.
        fill(form, "12345678901", "", "d");
        click(form, "确定");
        assertFocused(form, R.id.idEditPwd);
        fill(form, "12345678901", "pass123", "");
        click(form, "确定");
        assertFocused(form, R.id.idEditDispName);
        // A 10-digit serial is refused, while the 11-digit one above passes this check.
        fill(form, "1234567890", "pass123", "d");
        click(form, "确定");
        assertFocused(form, R.id.idEditName);
        fill(form, "12345678901", "wrong", "d");
        click(form, "确定");
        // With every field valid, the form reaches the server, and the server's wrong-password
        // message is shown.
        assertEquals("密码错误", dialogMessage());
        stall(7080);   // 服务器接受连接却不回答：读取超时
        click(form, "确定");
        assertTrue(dialogMessage().contains("SocketTimeoutException"));
        // None of the failures closed the form.
        assertFalse(form.isFinishing());
    }

    @Test
    public void addGroupWithSwitches() throws Exception {
        openManage(DEV);
        AddGroupActivity form = openForm(AddGroupActivity.class, () -> click(manage, "添加组"));
        assertEquals("添加组", text(form, R.id.idTextViewTitle));
        Switch toolbar = form.findViewById(R.id.switchShowToolbar), hv = form.findViewById(R.id.switchDispHV);
        assertEquals("显示工具栏", toolbar.getText().toString());
        assertEquals("横屏显示", hv.getText().toString());
        toolbar.performClick();
        hv.performClick();
        // Each switch's label changes to name its new state.
        assertEquals("隐藏工具栏", toolbar.getText().toString());
        assertEquals("竖屏显示", hv.getText().toString());

        form.findViewById(R.id.idEditName).requestFocus();
        ((TextView) form.findViewById(R.id.idEditName)).setText("lab");
        form.findViewById(R.id.idEditPwd).requestFocus();   // 离开组名：填入显示名
        assertEquals("组-lab", text(form, R.id.idEditDispName));
        ((TextView) form.findViewById(R.id.idEditPwd)).setText("a&b=c+d%");   // 密码中有 & = + %
        click(form, "确定");
        finishForm(form);

        GrmItem added = reloaded().getItem(1);
        assertEquals("lab", added.name);
        // The group login succeeded against a server that URL-decodes the form values, so the
        // password with & = + % reached it encoded and is stored unchanged.
        assertEquals("a&b=c+d%", added.password);
        assertFalse(added.isDev);
        assertFalse(added.showToolbar);
        // The HV switch, clicked once above, stores V.
        assertEquals("V", added.hv);
    }

    @Test
    public void groupFormChecks() throws Exception {
        openManage("");
        AddGroupActivity form = openForm(AddGroupActivity.class, () -> click(manage, "添加组"));
        fill(form, "demo", "", "g");
        click(form, "确定");
        assertFocused(form, R.id.idEditPwd);
        fill(form, "demo", "grp123", "");
        click(form, "确定");
        assertFocused(form, R.id.idEditDispName);
        fill(form, "", "grp123", "g");
        click(form, "确定");
        assertFocused(form, R.id.idEditName);
        // A name that starts with a digit is refused by the form with its own message.
        fill(form, "1demo", "grp123", "g");
        click(form, "确定");
        assertEquals("组名不能以数字开头", dialogMessage());
        fill(form, "nogroup", "grp123", "g");
        click(form, "确定");
        assertEquals("组名不存在", dialogMessage());
        // Group logins use the longin_group_port port, so that port is the one held silent.
        stall(Integer.parseInt(app.getString(R.string.longin_group_port)));   // 服务器接受连接却不回答：读取超时
        click(form, "确定");
        assertTrue(dialogMessage().contains("SocketTimeoutException"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void editEntries() throws Exception {
        openManage(DEV + GRP);
        // Clicking a row's text opens the edit form for that entry; further down, clicking a row's
        // icon does the same for the device.
        AddGroupActivity group = openForm(AddGroupActivity.class, () -> row(1, R.id.txtUsrGrp).performClick());
        assertEquals("编辑组", text(group, R.id.idTextViewTitle));
        assertEquals("demo", text(group, R.id.idEditName));
        ((TextView) group.findViewById(R.id.idEditDispName)).setText("二号组");
        click(group, "确定");
        finishForm(group);
        assertEquals("二号组", ((TextView) row(1, R.id.txtUsrGrp)).getText().toString());
        assertEquals("二号组", reloaded().getItem(1).dispName);

        AddUserActivity user = openForm(AddUserActivity.class, () -> row(0, R.id.imageUsrGrp).performClick());
        assertEquals("编辑设备", text(user, R.id.idTextViewTitle));
        assertEquals("车间一号", text(user, R.id.idEditDispName));
        assertFalse(((Switch) user.findViewById(R.id.switchShowToolbar)).isChecked());
        ((TextView) user.findViewById(R.id.idEditDispName)).setText("改名");
        // 返回 closes the form without saving, so the old display name and the entry count remain.
        click(user, "返回");
        finishForm(user);
        assertEquals("车间一号", reloaded().getItem(0).dispName);
        assertEquals(2, reloaded().getCount());
    }

    @Test
    public void deleteRemovesAndSaves() throws Exception {
        openManage(DEV + GRP);
        // Deleting row 0 moves the group up to row 0 and writes the change to the file without
        // leaving the screen.
        row(0, R.id.btnDelete).performClick();
        idle();
        assertEquals("演示组", ((TextView) row(0, R.id.txtUsrGrp)).getText().toString());
        assertEquals(1, reloaded().getCount());
        assertEquals("demo", reloaded().getItem(0).name);
    }

    private static String fields(GrmItem item) {
        return item.name + "," + item.dispName + "," + item.password + "," + item.hv + "," + item.showToolbar + "," + item.isDev;
    }

    @Test
    public void savedListKeepsEveryField() throws Exception {
        startApp(DEV + GRP);
        // With the file deleted, save has to write every entry from memory.
        new File(app.getFilesDir(), "GrmWebApp.Cfg").delete();
        app.grmManage.save();
        GrmManage loaded = reloaded();
        assertEquals(2, loaded.getCount());
        // The field order is name, dispName, password, hv, showToolbar, isDev; ShowToolbar="0" in
        // the entry is read back as false.
        assertEquals("12345678901,车间一号,pass123,H,false,true", fields(loaded.getItem(0)));
        assertEquals("demo,演示组,grp123,V,true,false", fields(loaded.getItem(1)));
    }

    @Test
    public void startupScreenShowsItsLayout() throws Exception {
        // getActivityInfo throws NameNotFoundException if StartupActivity is not declared in the
        // manifest.
        app.getPackageManager().getActivityInfo(new ComponentName(app, StartupActivity.class), 0);   // 清单中有声明
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        ViewGroup content = startup.findViewById(android.R.id.content);
        // The first child of the content view is a TextView showing the app name.
        assertEquals("GrmWebApp", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void copyFilesToExternalStorage() throws Exception {
        startApp(DEV);
        Files.writeString(new File(app.getFilesDir(), "note.txt").toPath(), "笔记");
        // The copies go into a folder named a under external storage, which must not exist before
        // the copy.
        File a = new File(Environment.getExternalStorageDirectory(), "a");
        assertFalse(a.exists());
        // copyFileToSdcard copies only while storage reports mounted; once it is unmounted, it
        // returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(app.grmManage.copyFileToSdcard());
        assertEquals("笔记", Files.readString(new File(a, "note.txt").toPath()));
        assertEquals(Files.readString(new File(app.getFilesDir(), "GrmWebApp.Cfg").toPath()),
                Files.readString(new File(a, "GrmWebApp.Cfg").toPath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(app.grmManage.copyFileToSdcard());
    }
}

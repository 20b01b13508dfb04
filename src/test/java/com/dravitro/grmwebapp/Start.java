/*
 * Launches the app as a device launcher would: it asks the package manager for this package's
 * launch intent, builds that activity under Robolectric, drains the main looper, and then prints
 * the application and activity class names followed by the visible view tree. print walks the tree
 * depth first and skips hidden views together with their children. It prints each AdapterView's
 * entries with > beside the selected one, and each TextView's text under its resource entry name.
 */
package com.dravitro.grmwebapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * 启动程序：Robolectric 是本程序的宿主。像启动器一样，按清单里的应用类和启动 Activity 打开程序，
 * 并打印屏幕上显示的内容。用法见 README。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println(app.getClass().getSimpleName() + " / " + launcher.getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id (id ≤ 0) get no name, so a TextView is then shown by its class name.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            System.out.println(indent + name + ": " + list.getCount() + " entries");
            for (int i = 0; i < list.getCount(); i++)
                System.out.println(indent + (i == list.getSelectedItemPosition() ? " > " : "   ") + list.getItemAtPosition(i));
        } else if (view instanceof TextView) {
            System.out.println(indent + (name.isEmpty() ? view.getClass().getSimpleName() : name) + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Only plain ViewGroups recurse. An AdapterView's rows are printed from its adapter
            // entries instead of from its child views, and the same indent is passed down at every
            // level.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}

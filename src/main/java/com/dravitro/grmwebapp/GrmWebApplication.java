/*
 * Creates the shared GrmManage once per process and fills it from the saved config.
 */
package com.dravitro.grmwebapp;

import android.app.Application;

public class GrmWebApplication extends Application {
    GrmManage grmManage;

    @Override
    public void onCreate() {
        super.onCreate();

        grmManage = new GrmManage(this);
        grmManage.load();

    }
}

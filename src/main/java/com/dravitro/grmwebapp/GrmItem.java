/*
 * Holds one saved login entry, a device entry when isDev is true and a group entry otherwise,
 * serialized into the intent Browser reads; the copy constructor duplicates each field.
 */
package com.dravitro.grmwebapp;

import java.io.Serializable;

public class GrmItem implements Serializable {
    String  name;
    String  dispName;
    String  password;
    /**
     * "H" requests landscape in Browser; any other value means portrait.
     */
    String  hv;         //横竖
    boolean showToolbar;
    boolean isDev;

    public GrmItem()
    {
        name="";
        dispName = "";
        password = "";
        hv = "V";
        showToolbar = true;
        isDev = false;
    }

    public GrmItem(GrmItem item){
        this.name = item.name;
        this.dispName = item.dispName;
        this.password = item.password;
        this.hv = item.hv;
        this.showToolbar = item.showToolbar;
        this.isDev = item.isDev;
    }
}

package com.alrebex.redflower;

import android.app.Application;

import org.xutils.x;

public class RedFlowerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // xUtils3 must be initialised before any x.http() / x.task() call.
        x.Ext.init(this);
    }
}

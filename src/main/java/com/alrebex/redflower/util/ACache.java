package com.alrebex.redflower.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 本地对象缓存: each value is a serialised object in its own file under files/ACache, so it
 * survives a restart and is not cleared with the cache dir.
 */
public class ACache {
    private static final String CACHE_DIR = "ACache";

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static ACache get(Context ctx) {
        File dir = new File(ctx.getApplicationContext().getFilesDir(), CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new ACache(dir);
    }

    private File keyFile(String key) {
        // The key's hash names the file, so keys such as "UserInfo.key" need no escaping.
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    public void put(String key, Serializable value) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(keyFile(key)));
            oos.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.close(oos);
        }
    }

    /**
     * The stored object, or null when the key is absent or its file cannot be read back.
     */
    public Object getAsObject(String key) {
        File file = keyFile(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            FileUtil.close(ois);
        }
    }
}

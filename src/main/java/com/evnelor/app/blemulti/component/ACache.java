package com.evnelor.app.blemulti.component;

import com.evnelor.app.blemulti.util.RatLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A disk cache of serializable objects, one file a key in its folder.
 */
public class ACache {
    private final File dir;

    public ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    private File fileOf(String key) {
        return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }

    public void put(String key, Serializable value) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(key)))) {
            out.writeObject(value);
        } catch (Exception e) {
            RatLog.e("ACache put " + key + ": " + e);
        }
    }

    /**
     * The object put under the key, or null when there is none or it can't be read.
     */
    public Object getAsObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}

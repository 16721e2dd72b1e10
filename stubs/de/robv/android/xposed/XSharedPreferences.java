/*
 * Stand-in for the Xposed API's XSharedPreferences, which no registry serves: reads another
 * package's plain SharedPreferences XML file (under android.os.Environment's data directory, or
 * the "xposed.prefs.dir" system property) with no hooking framework behind it.
 */
package de.robv.android.xposed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class XSharedPreferences {
    private final File file;
    private final Map<String, Object> values = new HashMap<>();

    /**
     * This stub reads no file until reload() is called, unlike Xposed, whose constructor starts
     * loading it.
     */
    public XSharedPreferences(String packageName, String prefFileName) {
        String dir = System.getProperty("xposed.prefs.dir", "/data/data/" + packageName + "/shared_prefs");
        file = new File(dir, prefFileName + ".xml");
    }

    public boolean makeWorldReadable() {
        return file.exists() && file.setReadable(true, false);
    }

    public synchronized void reload() {
        values.clear();
        if (!file.canRead()) return;
        try (FileInputStream in = new FileInputStream(file)) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG || p.getAttributeValue(null, "name") == null) continue;
                String name = p.getAttributeValue(null, "name");
                String v = p.getAttributeValue(null, "value");
                switch (p.getName()) {
                    case "string": values.put(name, p.nextText()); break;
                    case "boolean": values.put(name, Boolean.parseBoolean(v)); break;
                    case "int": values.put(name, Integer.parseInt(v)); break;
                    case "long": values.put(name, Long.parseLong(v)); break;
                    default: break;
                }
            }
        } catch (Exception ignored) {
            values.clear();
        }
    }

    public synchronized String getString(String key, String def) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : def;
    }

    public synchronized boolean getBoolean(String key, boolean def) {
        Object v = values.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /**
     * A value of another type gives the default in this stub, unlike Xposed, which throws
     * ClassCastException.
     */
    public synchronized int getInt(String key, int def) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : def;
    }
}

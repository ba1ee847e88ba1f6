// Part of the local Firebase stand-ins (Firebase is not served by any registry): keeps a service's
// data as one JSON file, converting maps, lists and timestamps. The services' data (the "cloud",
// which a second device reads too) lives in the folder named by the system property
// firebase.cloud.dir, or under <app files>/firebase/ when it is not set; what stays on the device
// (the signed-in session) always lives under <app files>/firebase/.
package com.google.firebase.internal;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalStore {
    public static final String CLOUD_PROPERTY = "firebase.cloud.dir";

    private LocalStore() {
    }

    public static File dir() {
        Context context = FirebaseApp.getInstance().getApplicationContext();
        File base = context != null ? context.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(base, "firebase");
        dir.mkdirs();
        return dir;
    }

    /** The services' own folder: firebase.cloud.dir when set, else the app's. */
    public static File cloudDir() {
        String root = System.getProperty(CLOUD_PROPERTY);
        if (root == null || root.isEmpty()) return dir();
        File dir = new File(root);
        dir.mkdirs();
        return dir;
    }

    public static File file(String name) {
        return file(cloudDir(), name);
    }

    private static File file(File dir, String name) {
        return new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
    }

    /** Reads the map kept in the named file; an absent or unreadable file gives an empty map. */
    public static Map<String, Object> load(String name) {
        return load(file(name));
    }

    /** The same for a file kept on the device. */
    public static Map<String, Object> loadDevice(String name) {
        return load(file(dir(), name));
    }

    private static Map<String, Object> load(File f) {
        if (f.exists()) {
            try {
                Object v = fromJson(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                if (v instanceof Map) return castMap(v);
            } catch (Exception ignored) {
            }
        }
        return new LinkedHashMap<>();
    }

    public static void save(String name, Map<String, Object> data) {
        save(file(name), data);
    }

    public static void saveDevice(String name, Map<String, Object> data) {
        save(file(dir(), name), data);
    }

    private static synchronized void save(File f, Map<String, Object> data) {
        try {
            Files.write(f.toPath(), toJson(data).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    public static Object toJson(Object v) throws Exception {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            return o;
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object x : (List<?>) v) a.put(toJson(x));
            return a;
        }
        if (v instanceof Timestamp) {
            JSONObject o = new JSONObject();
            o.put("__timestamp", ((Timestamp) v).toDate().getTime());
            return o;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v == null ? JSONObject.NULL : v;
    }

    public static Object fromJson(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.length() == 1 && o.has("__timestamp")) return new Timestamp(new Date(o.getLong("__timestamp")));
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(fromJson(a.get(i)));
            return l;
        }
        if (v instanceof Integer) return ((Integer) v).longValue();
        return v == JSONObject.NULL ? null : v;
    }

    /** A deep copy made of plain maps and lists, numbers widened to Long and Double. */
    public static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) l.add(copy(x));
            return l;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Float) v).doubleValue();
        return v;
    }
}

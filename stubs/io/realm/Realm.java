// Stand-in for io.realm's Realm (see README). The real library's native core is built only for Android
// devices, so this keeps the objects in memory, by class and primary key, and writes them all to one
// JSON file in the app's files folder on each commit; init reads that file back.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Realm {
    private static final Realm defaultInstance = new Realm();
    private static final Map<Class<?>, Map<Object, RealmObject>> store = new LinkedHashMap<>();
    private static File file;
    private boolean inTransaction;

    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "default.realm.json");
        store.clear();
        defaultInstance.inTransaction = false;
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> names = root.keys(); names.hasNext(); ) {
                String name = names.next();
                Class<? extends RealmObject> clazz = Class.forName(name).asSubclass(RealmObject.class);
                JSONArray items = root.getJSONArray(name);
                for (int i = 0; i < items.length(); i++) {
                    defaultInstance.createOrUpdateObjectFromJson(clazz, items.getJSONObject(i));
                }
            }
        } catch (IOException | JSONException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    /**
     * Returns the same shared object every time, with no check that init ran and nothing to close,
     * whereas Realm throws IllegalStateException when no default configuration was set and counts
     * instances that must be closed.
     */
    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    // As in Realm, write transactions don't nest.
    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        write();
    }

    /**
     * Finds the object by the JSON's primary key, or makes it, and sets only the JSON's keys that are
     * fields of the class.
     */
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        // No write transaction is required here, unlike Realm, which throws IllegalStateException
        // when this is called outside one.
        synchronized (Realm.class) {
            try {
                Field key = null;
                for (Field f : clazz.getDeclaredFields()) {
                    if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                        key = f;
                    }
                }
                if (key == null || !json.has(key.getName())) {
                    throw new IllegalArgumentException(clazz.getName() + ": no primary key in " + json);
                }
                Map<Object, RealmObject> objects = store.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
                Object id = value(json, key);
                E object = clazz.cast(objects.get(id));
                if (object == null) {
                    object = clazz.getDeclaredConstructor().newInstance();
                    objects.put(id, object);
                }
                for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                    Field f = field(clazz, names.next());
                    if (f != null) {
                        f.set(object, value(json, f));
                    }
                }
                return object;
            } catch (ReflectiveOperationException | JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Copies any object, stored or not, and shares each field's value with the source, whereas
     * Realm throws IllegalArgumentException for an object it does not manage.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        try {
            @SuppressWarnings("unchecked")
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Field f : object.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                f.set(copy, f.get(object));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    static synchronized <E extends RealmObject> List<E> objects(Class<E> clazz) {
        List<E> objects = new ArrayList<>();
        for (RealmObject object : store.getOrDefault(clazz, new LinkedHashMap<>()).values()) {
            objects.add(clazz.cast(object));
        }
        return objects;
    }

    static synchronized void delete(RealmObject object) {
        Map<Object, RealmObject> objects = store.get(object.getClass());
        if (objects != null) {
            objects.values().remove(object);
        }
    }

    // The value of a model's field, by its name.
    static Object get(Object object, String fieldName) {
        Field f = field(object.getClass(), fieldName);
        if (f == null) {
            throw new IllegalArgumentException(object.getClass().getName() + " has no field " + fieldName);
        }
        try {
            return f.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> clazz, String name) {
        try {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    // A number into a Date field is epoch ms.
    private static Object value(JSONObject json, Field f) throws JSONException {
        String name = f.getName();
        if (json.isNull(name)) {
            return null;
        } else if (f.getType() == Date.class) {
            return new Date(json.getLong(name));
        } else if (f.getType() == boolean.class) {
            return json.getBoolean(name);
        } else if (f.getType() == int.class) {
            return json.getInt(name);
        }
        return json.getString(name);
    }

    private static synchronized void write() {
        if (file == null) {
            return;
        }
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<Class<?>, Map<Object, RealmObject>> entry : store.entrySet()) {
                JSONArray items = new JSONArray();
                for (RealmObject object : entry.getValue().values()) {
                    JSONObject item = new JSONObject();
                    for (Field f : entry.getKey().getDeclaredFields()) {
                        Object v = get(object, f.getName());
                        item.put(f.getName(), v instanceof Date ? ((Date) v).getTime() : v);
                    }
                    items.put(item);
                }
                root.put(entry.getKey().getName(), items);
            }
            Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}

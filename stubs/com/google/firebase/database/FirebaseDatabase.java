/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase of the Firebase Realtime Database
 * client (firebase-database), whose service cannot be had here: a small in-memory database behind
 * the client's public names. It stores, reads, pushes, sets, updates and removes values, and tells
 * value and child listeners of each change by posting to the main looper, as the client does
 * (under Robolectric: idle the main looper to deliver). Nodes are TreeMaps in the service's key
 * order; values are String, Long, Double and Boolean; ServerValue.TIMESTAMP becomes the time of
 * the write. goOnline/goOffline set ".info/connected", where the client reports its connection.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final List<String> CONNECTED = Arrays.asList(".info", "connected");
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** The service's key order: keys that are 32-bit integers first, by value; then the rest. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = intKey(a);
            Integer y = intKey(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private Object data;
    /** The ".info" tree, kept apart from the data as the client keeps it. */
    private Object info = setAt(null, CONNECTED, 1, Boolean.TRUE);
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean child;
        Object view;

        Registration(Query query, Object listener, boolean child) {
            this.query = query;
            this.listener = listener;
            this.child = child;
        }
    }

    private FirebaseDatabase() {
    }

    /**
     * No FirebaseApp is needed here, while the client throws when no default app is initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public void goOnline() {
        write(getReference(), Collections.singletonMap(CONNECTED, (Object) Boolean.TRUE), null);
    }

    public void goOffline() {
        write(getReference(), Collections.singletonMap(CONNECTED, (Object) Boolean.FALSE), null);
    }

    synchronized void addListener(Query query, Object listener, boolean child) {
        Registration registration = new Registration(query, listener, child);
        registrations.add(registration);
        registration.view = view(query);
        dispatch(registration, null, registration.view, true);
    }

    synchronized void removeListener(Query query, Object listener, boolean child) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.child == child
                    && registration.query.sameSpec(query)) {
                it.remove();
            }
        }
    }

    /** Applies all changes (path to node, null removes), then tells the listeners. */
    synchronized void write(final DatabaseReference ref, Map<List<String>, Object> changes,
                            final DatabaseReference.CompletionListener listener) {
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            List<String> path = change.getKey();
            // Paths under .info are written like any other here, while the client's setValue and
            // updateChildren throw a DatabaseException for them.
            if (isInfo(path)) info = setAt(info, path, 1, change.getValue());
            else data = setAt(data, path, 0, change.getValue());
        }
        for (Registration registration : registrations) {
            Object old = registration.view;
            registration.view = view(registration.query);
            dispatch(registration, old, registration.view, false);
        }
        if (listener != null) {
            // The error is always null and the call is posted at once, while the client waits for
            // the server to accept the write.
            post(null, new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, ref);
                }
            });
        }
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            // Same millisecond: add one to the random part, so the key still sorts after the last.
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    /** Turns a value to store into a node: beans through their public getters and fields. */
    static Object toNode(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> properties = new LinkedHashMap<>();
        if (value instanceof Map) {
            if (ServerValue.TIMESTAMP.equals(value)) return now;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A key that is not a String gives a ClassCastException here, while the client
                // throws a DatabaseException for maps with non-String keys.
                properties.put((String) entry.getKey(), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) properties.put(String.valueOf(index++), item);
        } else {
            // Enums take this bean path here, rather than being stored by name as the client
            // stores them.
            try {
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                            || method.getDeclaringClass() == Object.class) continue;
                    if (name.startsWith("get") && name.length() > 3) {
                        name = name.substring(3);
                    } else if (name.startsWith("is") && name.length() > 2
                            && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                        name = name.substring(2);
                    } else {
                        continue;
                    }
                    method.setAccessible(true);
                    properties.put(propertyName(name), method.invoke(value));
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        properties.put(field.getName(), field.get(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize a " + value.getClass().getName(), e);
            }
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object child = toNode(entry.getValue(), now);
            if (child != null) node.put(entry.getKey(), child);
        }
        // A bean with nothing to store is dropped as null here, while the client throws for a
        // class with no properties to serialize.
        return node.isEmpty() ? null : node;
    }

    /** "PhotoUrl" is "photoUrl", "URL" is "url": the leading capitals go lower case. */
    static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    private static boolean isInfo(List<String> path) {
        return !path.isEmpty() && path.get(0).equals(".info");
    }

    /** A copy of node with value put at path (from index on); maps left empty go away. */
    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        String key = path.get(index);
        Object child = setAt(copy.get(key), path, index + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : copy;
    }

    /** What the query sees now. Stored nodes are never changed in place, so this is a safe copy. */
    @SuppressWarnings("unchecked")
    private Object view(Query query) {
        Object node = isInfo(query.path) ? info : data;
        for (int i = isInfo(query.path) ? 1 : 0; i < query.path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(query.path.get(i)) : null;
        }
        if (query.limitLast == 0 || !(node instanceof TreeMap)) return node;
        TreeMap<String, Object> all = (TreeMap<String, Object>) node;
        TreeMap<String, Object> last = new TreeMap<>(KEY_ORDER);
        for (String key : all.descendingKeySet()) {
            if (last.size() == query.limitLast) break;
            last.put(key, all.get(key));
        }
        return last;
    }

    /** Posts the events that take a listener from the old view to the new, in the client's order. */
    @SuppressWarnings("unchecked")
    private void dispatch(final Registration registration, Object oldView, final Object newView,
                          boolean initial) {
        final DatabaseReference ref = registration.query.getRef();
        if (!registration.child) {
            if (initial || !Objects.equals(oldView, newView)) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        ((ValueEventListener) registration.listener).onDataChange(new DataSnapshot(ref, newView));
                    }
                });
            }
            return;
        }
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<String, Object> before = oldView instanceof Map ? (Map<String, Object>) oldView
                : Collections.<String, Object>emptyMap();
        Map<String, Object> after = newView instanceof Map ? (Map<String, Object>) newView
                : Collections.<String, Object>emptyMap();
        for (final Map.Entry<String, Object> entry : before.entrySet()) {
            if (!after.containsKey(entry.getKey())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
                    }
                });
            }
        }
        for (int pass = 0; pass < 2; pass++) {
            String previous = null;
            for (final Map.Entry<String, Object> entry : after.entrySet()) {
                Object old = before.get(entry.getKey());
                final String previousKey = previous;
                final DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                previous = entry.getKey();
                if (pass == 0 && old == null) {
                    post(registration, new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildAdded(snapshot, previousKey);
                        }
                    });
                } else if (pass == 1 && old != null && !old.equals(entry.getValue())) {
                    post(registration, new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildChanged(snapshot, previousKey);
                        }
                    });
                }
            }
        }
    }

    /** Runs the event on the main looper, unless its listener has been removed by then. */
    private void post(final Registration registration, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (registration != null && !registrations.contains(registration)) return;
                }
                event.run();
            }
        });
    }
}

/*
 * Stand-in for com.google.firebase.database.DataSnapshot of the Firebase Realtime Database client
 * (firebase-database), whose service cannot be had here. It holds a node of the in-memory database
 * (FirebaseDatabase): a map of children, or a String, Long, Double or Boolean.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    /** The children in key order; none for a single value. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A String, Long, Double, Boolean, a Map of these, or null. */
    public Object getValue() {
        // Children always come back as a Map here, where the client gives a List when the keys
        // read as array indices.
        return plain(node);
    }

    /**
     * Also reads a bean: made with its no-argument constructor, each value set through its setter
     * or, without one, straight into the field of that name. Unknown names are skipped.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(node, valueType);
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }

    private static Object convert(Object node, Type type) {
        Class<?> cls = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : Object.class;
        if (node == null || cls == Object.class) return plain(node);
        if (cls == String.class && node instanceof String) return node;
        if ((cls == Boolean.class || cls == boolean.class) && node instanceof Boolean) return node;
        if (node instanceof Number) {
            Number number = (Number) node;
            if (cls == Long.class || cls == long.class) return number.longValue();
            // A Long or Double beyond int range wraps here, where the client throws a
            // DatabaseException.
            if (cls == Integer.class || cls == int.class) return number.intValue();
            if (cls == Double.class || cls == double.class) return number.doubleValue();
            if (cls == Float.class || cls == float.class) return number.floatValue();
        }
        if (!(node instanceof Map) || cls.isPrimitive() || cls == String.class || cls == Boolean.class
                || Number.class.isAssignableFrom(cls)) {
            throw new DatabaseException("Failed to convert value of type "
                    + node.getClass().getName() + " to " + cls.getName());
        }
        if (cls.isAssignableFrom(HashMap.class)) {
            Type valueType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), convert(entry.getValue(), valueType));
            }
            return map;
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                String name = (String) entry.getKey();
                Method setter = setter(cls, name);
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                // Any non-static field, private ones too, is filled here, while the client's
                // mapper uses only public fields.
                Field field = field(cls, name);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not read a " + cls.getName(), e);
        }
    }

    private static Method setter(Class<?> cls, String name) {
        for (Method method : cls.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())
                    && FirebaseDatabase.propertyName(method.getName().substring(3)).equals(name)) {
                return method;
            }
        }
        return null;
    }

    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) return field;
            }
        }
        return null;
    }
}

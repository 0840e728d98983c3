package com.pingan.pad.skyeye.data.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the registered senders and hands each dispatched object to every sender whose item type,
 * the type argument of its AsyncSender, the object is an instance of.
 */
final class ComponentRegistry {
    private static final ComponentRegistry instance = new ComponentRegistry();

    private final List<AsyncSender> senders = new CopyOnWriteArrayList<AsyncSender>();

    static ComponentRegistry getInstance() {
        return instance;
    }

    void register(AsyncSender sender) {
        if (sender != null && !senders.contains(sender)) {
            senders.add(sender);
        }
    }

    @SuppressWarnings("unchecked")
    void dispatch(Object item) {
        if (item == null) {
            return;
        }
        for (AsyncSender sender : senders) {
            // One failing sender does not keep the item from the others.
            try {
                Class<?> type = itemType(sender);
                if (type != null && type.isInstance(item)) {
                    sender.enqueue(item);
                }
            } catch (Throwable e) {
                SkyLog.logError(e);
            }
        }
    }

    private static Class<?> itemType(AsyncSender sender) {
        Type type = sender.getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return null;
    }
}

package com.ixbemex.yxgplugin.mqtt.event;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide singleton. Listeners are held in a set, so one listener instance is registered at
 * most once.
 */
public class EventManager {

    private static final String TAG = EventManager.class.getName();

    /**
     * 事件监听集合
     */
    protected final Set<EventListener> listeners = new HashSet<>();

    /**
     * The holder class delays creating the instance until getInstance is first called, and class
     * initialization makes that thread-safe.
     */
    private static final class InstanceHolder {
        private static final EventManager instance = new EventManager();
    }

    private EventManager() {
    }

    public static EventManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 触发事件
     * @param type 类型
     * @param data 数据
     * @return 是否被处理
     */
    public static boolean emitEvent(String type, Object data) {
        EventManager instance = EventManager.getInstance();
        // Returns false only when no listener is registered. Otherwise it returns true after every
        // listener has run, whatever they did with the event.
        if (instance.listeners.isEmpty()) {
            Log.d(TAG, "NotFound listeners");
            return false;
        }
        Event event = new Event(type, data);
        instance.fireEvent(event);
        return true;
    }

    /**
     * 添加监听
     * @param listener 监听器实例
     */
    public synchronized void addListener(EventListener listener) {
        // A null listener is ignored without any message.
        if (listener == null) {
            return;
        }
        if (listeners.add(listener)) {
            System.out.println("Listener added: " + listener);
        } else {
            System.out.println("Listener already exists: " + listener);
        }
    }

    /**
     * 移除监听
     * @param listener 监听器实例
     */
    public synchronized void removeListener(EventListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners.remove(listener)) {
            System.out.println("Listener removed: " + listener);
        } else {
            System.out.println("Listener not found: " + listener);
        }
    }

    /**
     * 执行事件
     * @param event 事件对象
     */
    protected synchronized void fireEvent(Event event) {
        // Listeners run on the emitting thread in HashSet order, which is not registration order.
        // A copy is walked, so a listener may add or remove listeners from its onEvent.
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(event);
        }
    }
}

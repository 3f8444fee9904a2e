/*
 * Stand-in for the maker's sysazo library, which no registry serves: only the members that the
 * program calls, written from those calls.
 */
package sysazo.util.event;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each fired event to every listener, in the order they were added, on the firing thread.
 * Listeners may be added, removed and fired to from several threads at once.
 */
public class EventBus<T extends EventObject> {
	private static final Map<Class<?>, EventBus<?>> GLOBAL_BUSES = new ConcurrentHashMap<Class<?>, EventBus<?>>();

	private final CopyOnWriteArrayList<EventBusListener> listeners = new CopyOnWriteArrayList<EventBusListener>();

	/**
	 * One bus per event class, shared by the whole program.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EventObject> EventBus<T> getGlobalBus(Class<T> eventClass) {
		return (EventBus<T>) GLOBAL_BUSES.computeIfAbsent(eventClass, c -> new EventBus<T>());
	}

	/**
	 * A listener already on the bus is not added twice.
	 */
	public void addListener(EventBusListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(EventBusListener listener) {
		listeners.remove(listener);
	}

	public void fireEvent(T event) {
		for (EventBusListener listener : listeners) {
			listener.handleEvent(event);
		}
	}
}

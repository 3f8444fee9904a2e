/*
 * Stand-in for the maker's sysazo library, which no registry serves: only the members that the
 * program calls, written from those calls.
 */
package sysazo.util.event;

import java.util.EventObject;

/**
 * Receives the events fired on an EventBus it was added to.
 */
public interface EventBusListener {
	void handleEvent(EventObject event);
}

package it.reply.sytel.flowapp.evt;

import it.reply.sytel.flowapp.evt.interfaces.Event;
import it.reply.sytel.flowapp.evt.interfaces.EventListener;
import it.reply.sytel.flowapp.evt.interfaces.EventSelector;
import it.reply.sytel.flowapp.evt.internal.EventData;
import it.reply.sytel.flowapp.evt.internal.EventDispatcher;
import it.reply.sytel.flowapp.evt.internal.EventToFireQueue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the event listeners by listener interface and delivers events to them.
 * <p>
 * An event is fired with the name of the listener method that receives it: it is queued and a
 * dispatching thread calls that method on each listener registered under an interface that
 * declares it, where the listener's selector (null = all events) selects the event.
 * The JVM shutdown event is delivered, once, to the shutdown listeners when the JVM stops.
 */
public final class EventHandler {

    private static final Logger logger = Logger.getLogger(EventHandler.class);

    private static final List<Registration> registrations = new ArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(EventHandler::shutdown, "ShutdownEvent"));
    }

    private EventHandler() {
    }

    private static final class Registration {
        final EventListener listener;
        final Class<?> listenerInterface;
        final EventSelector selector;

        Registration(EventListener listener, Class<?> listenerInterface, EventSelector selector) {
            this.listener = listener;
            this.listenerInterface = listenerInterface;
            this.selector = selector;
        }

        boolean same(EventListener l, Class<?> i, EventSelector s) {
            return listener == l && listenerInterface == i && (selector == null ? s == null : selector.equals(s));
        }
    }

    /**
     * Registers a listener for the events of the given listener interface that the selector
     * selects (all of them if it is null). A listener already registered is not added again.
     *
     * @throws NoSuchMethodException if the interface declares no event method
     */
    public static void addEventListener(EventListener listener, Class listenerInterface, EventSelector selector)
            throws NoSuchMethodException {
        if (!listenerInterface.isInstance(listener)) {
            throw new IllegalArgumentException(listener + " does not implement " + listenerInterface.getName());
        }
        boolean hasEventMethod = false;
        for (Method m : listenerInterface.getMethods()) {
            hasEventMethod |= m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0]);
        }
        if (!hasEventMethod) throw new NoSuchMethodException(listenerInterface.getName() + " declares no event method");
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.same(listener, listenerInterface, selector)) return;
            }
            registrations.add(new Registration(listener, listenerInterface, selector));
        }
    }

    /**
     * Removes a listener registered with the same interface and selector.
     */
    public static void removeEventListener(EventListener listener, Class listenerInterface, EventSelector selector) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.same(listener, listenerInterface, selector));
        }
    }

    /**
     * Queues an event for the listeners' method of the given name.
     */
    public static void fireEvent(String methodName, Event event) {
        EventDispatcher.ensureStarted();
        EventToFireQueue.addEvent(new EventData(methodName, event));
    }

    /**
     * Calls the named method with the event on each listener that is waiting for it.
     */
    public static void dispatch(String methodName, Event event) {
        List<Registration> targets;
        synchronized (registrations) {
            targets = new ArrayList<>(registrations);
        }
        for (Registration r : targets) {
            try {
                Method method = r.listenerInterface.getMethod(methodName, findParameter(r.listenerInterface, methodName, event));
                if (r.selector == null || r.selector.select(event)) {
                    method.invoke(r.listener, event);
                }
            } catch (NoSuchMethodException notForThisListener) {
                // the listener waits for other events
            } catch (Exception exc) {
                logger.error("Event " + event + " not delivered to " + r.listener, exc);
            }
        }
    }

    private static Class<?> findParameter(Class<?> listenerInterface, String methodName, Event event) throws NoSuchMethodException {
        for (Method m : listenerInterface.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) {
                return m.getParameterTypes()[0];
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    private static void shutdown() {
        dispatch("shutdownStarted", new it.reply.sytel.flowapp.evt.util.shutdown.ShutdownEvent());
        dispatch("shutdownStarted", new it.reply.sytel.exist.event.util.shutdown.ShutdownEvent());
    }
}

// Stand-in for Forge's EventBus: a thread-safe list of typed listeners called in registration order.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EventBus implements IEventBus {
    private static final Logger LOGGER = LogManager.getLogger("EventBus");

    private record Listener(Class<?> type, String name, Consumer<Event> handler) {
    }

    private final String busName;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String busName) {
        this.busName = busName;
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        Object receiver = isClass ? null : target;
        List<Listener> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Subclass first, so an overriding method hides the one it overrides.
        for (Class<?> c = type; c != null && c != Object.class; c = isClass ? null : c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method method : methods) {
                // Private and package-private methods count here too, through getDeclaredMethods
                // and setAccessible; Forge's bus looks only at public methods, so such a listener
                // would not be registered there.
                if (!method.isAnnotationPresent(SubscribeEvent.class)
                        || Modifier.isStatic(method.getModifiers()) != isClass) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method
                            + " must take exactly one Event parameter");
                }
                if (!seen.add(method.getName() + "(" + params[0].getName() + ")")) {
                    continue;
                }
                method.setAccessible(true);
                found.add(new Listener(params[0], c.getName() + "." + method.getName(), event -> invoke(method, receiver, event)));
            }
        }
        listeners.addAll(found);
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalStateException("Cannot find the event type of listener " + consumer.getClass().getName()
                    + ": give a lambda or method reference whose parameter is a concrete Event class");
        }
        if (!Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Listener type " + type.getName() + " is not an Event");
        }
        listeners.add(new Listener(type, consumer.getClass().getName(), (Consumer<Event>) consumer));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.type().isInstance(event)) {
                continue;
            }
            try {
                listener.handler().accept(event);
            } catch (VirtualMachineError e) {
                throw e;
            } catch (Throwable t) {
                LOGGER.error("Exception in listener {} for {} on bus {}", listener.name(),
                        event.getClass().getName(), busName, t);
            }
        }
        return false;
    }
}

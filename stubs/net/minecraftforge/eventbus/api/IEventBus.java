// Stand-in for Forge's IEventBus: registers listeners and posts events to them.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * A Class registers its static @SubscribeEvent methods; any other object registers its
     * non-static ones. Each such method takes one parameter, the event type it listens to.
     */
    void register(Object target);

    /** The event type is taken from the consumer's type argument (a lambda or method reference works). */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Calls every listener of the event's class or a supertype, in registration order. Returns false (no cancelling here). */
    boolean post(Event event);
}

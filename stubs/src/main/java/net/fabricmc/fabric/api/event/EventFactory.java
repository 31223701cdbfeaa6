// Stand-in for Fabric API's EventFactory (net.fabricmc.fabric.api.event), written for this mod's tests and example; not the real class.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class EventFactory {
    /** emptyInvoker serves while no listener is registered; afterwards the invoker is rebuilt from the listener array on each register. */
    public static <T> Event<T> createArrayBacked(Class<T> type, T emptyInvoker, Function<T[], T> invokerFactory) {
        return new Event<>() {
            private final List<T> listeners = new ArrayList<>();

            {
                invoker = emptyInvoker;
            }

            @Override
            @SuppressWarnings("unchecked")
            public synchronized void register(T listener) {
                if (listener == null) {
                    throw new NullPointerException("listener");
                }
                listeners.add(listener);
                invoker = invokerFactory.apply(listeners.toArray((T[]) Array.newInstance(type, 0)));
            }
        };
    }
}

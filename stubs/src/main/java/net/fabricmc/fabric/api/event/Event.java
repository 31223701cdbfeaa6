// Stand-in for Fabric API's Event (net.fabricmc.fabric.api.event), written for this mod's tests and example; not the real class.
package net.fabricmc.fabric.api.event;

/** Listeners register; invoker() calls all of them in registration order by the event's rule. */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}

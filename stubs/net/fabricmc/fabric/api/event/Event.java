// Stand-in for Fabric API's Event: keeps its listeners in a list; the host fires them through the invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** The invoker calls each listener's interface method in registration order. */
    public Event(Function<List<T>, T> invokerOverListeners) {
        this.invoker = invokerOverListeners.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}

package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Stand-in for Fabric API's Event: keeps its listeners; fire is the host side. */
public final class Event<T> {
  private final List<T> listeners = new CopyOnWriteArrayList<>();

  public void register(T listener) {
    listeners.add(listener);
  }

  public void fire(Consumer<T> call) {
    listeners.forEach(call);
  }
}

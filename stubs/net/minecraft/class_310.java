package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for Minecraft's client: the one instance, its client thread and its texture manager. */
public final class class_310 implements Executor {
  private static final class_310 INSTANCE = new class_310();
  private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
    Thread render = new Thread(runnable, "Render thread");
    render.setDaemon(true);
    return render;
  });
  private final class_1060 textures = new class_1060();

  public static class_310 method_1551() {
    return INSTANCE;
  }

  public class_1060 method_1531() {
    return textures;
  }

  @Override
  public void execute(Runnable task) {
    thread.execute(task);
  }
}

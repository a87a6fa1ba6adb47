// Stand-in for the host (Forge): calls the static @SubscribeEvent methods of registered classes.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus {
  private final Set<Class<?>> registered = new HashSet<>();
  private final List<Method> handlers = new ArrayList<>();

  public void register(Class<?> type) {
    if (!registered.add(type)) {
      return;
    }
    for (Method method : type.getDeclaredMethods()) {
      // Unlike Forge, which rejects at registration a handler that does not take exactly one event
      // parameter, this stub adds any static annotated method and reads its first parameter only
      // when posting.
      if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
        handlers.add(method);
      }
    }
    // Stable sort: HIGHEST first, registration order within a priority.
    handlers.sort(Comparator.comparing(m -> m.getAnnotation(SubscribeEvent.class).priority()));
  }

  /** Returns whether the event ended up canceled. */
  public boolean post(Event event) {
    for (Method method : List.copyOf(handlers)) {
      if (!method.getParameterTypes()[0].isInstance(event)
          || event.isCanceled() && !method.getAnnotation(SubscribeEvent.class).receiveCanceled()) {
        continue;
      }
      try {
        method.invoke(null, event);
      } catch (InvocationTargetException e) {
        throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return event.isCanceled();
  }
}

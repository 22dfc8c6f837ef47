// Stand-in for Forge's event bus (host class, not rebuilt): the static @SubscribeEvent methods of
// registered classes receive every posted event of their parameter's type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IEventBus {
    private final List<Method> listeners = new CopyOnWriteArrayList<>();

    public void register(Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                listeners.add(method);
            }
        }
    }

    /**
     * Returns the event itself, where Forge's post returns whether it was canceled; listeners run
     * in registration order, with no priorities.
     */
    public <T extends Event> T post(T event) {
        for (Method method : listeners) {
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException exception) {
                if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
                if (exception.getCause() instanceof Error error) throw error;
                throw new IllegalStateException(exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return event;
    }
}

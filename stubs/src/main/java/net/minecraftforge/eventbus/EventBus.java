// Stand-in for the game and its loader (not the real one): only what the mod calls.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Delivers each posted event to the listeners whose parameter type it is an instance of. */
public class EventBus implements IEventBus {
    private static final Logger LOGGER = LoggerFactory.getLogger("EventBus");
    private final Set<Object> registered = ConcurrentHashMap.newKeySet();
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        // A target registered twice is delivered to once, as on the real bus.
        if (!registered.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || m.getParameterCount() != 1) continue;
            if (isClass != Modifier.isStatic(m.getModifiers())) continue;
            Class<?> eventType = m.getParameterTypes()[0];
            Object receiver = isClass ? null : target;
            listeners.add(event -> {
                if (!eventType.isInstance(event)) return;
                try {
                    m.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // The event type of a lambda is erased; a listener given another event type fails its
        // cast in the lambda itself, whose frame is hidden, so the top frame is this bus.
        listeners.add(event -> {
            try {
                ((Consumer<Event>) consumer).accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] st = e.getStackTrace();
                if (st.length == 0 || !st[0].getClassName().startsWith(EventBus.class.getName())) throw e;
            }
        });
    }

    @Override
    public boolean post(Event event) {
        for (Consumer<Event> l : listeners) {
            try {
                l.accept(event);
            } catch (RuntimeException | Error e) {
                LOGGER.error("Exception caught during firing event {}", event.getClass().getName(), e);
                throw e;
            }
        }
        return false;
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) return r;
        if (t instanceof Error err) throw err;
        return new RuntimeException(t);
    }
}

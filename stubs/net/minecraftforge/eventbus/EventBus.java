// Stand-in for Forge's EventBus: delegates dispatch to the served net.neoforged bus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;

public class EventBus implements IEventBus {
    static {
        // The served bus logs through log4j-api; without log4j-core, use its simple logger quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private final net.neoforged.bus.api.IEventBus bus = BusBuilder.builder().build();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        bus.addListener(listener);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void register(Object target) {
        // Forge's bus also takes an object and adds its instance @SubscribeEvent methods; this
        // stub takes only a Class and skips non-static methods without an error.
        if (!(target instanceof Class<?> type)) throw new IllegalArgumentException("Only classes are registered: " + target);
        for (Method method : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || !Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Not a listener method: " + method);
            }
            bus.addListener(EventPriority.valueOf(subscribe.priority().name()), subscribe.receiveCanceled(),
                    (Class) params[0], event -> invoke(method, event));
        }
    }

    private static void invoke(Method method, Object event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean post(Event event) {
        bus.post(event);
        return event instanceof ICancellableEvent cancellable && cancellable.isCanceled();
    }
}

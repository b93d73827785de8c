package de.meldalio.simpleactivation.sdk;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Records the calls made on an interface (a BackupListener) by name and arguments; a test waits
 * for the call that ends a run.
 */
final class Calls {

    final List<Object[]> made = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    <T> T of(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
            }
            made.add(new Object[]{method.getName(), args});
            return null;
        });
    }

    boolean has(String name) {
        return args(name) != null;
    }

    /** Arguments of the first call with this name, or null. */
    Object[] args(String name) {
        for (Object[] call : made) {
            if (call[0].equals(name)) return call[1] == null ? new Object[0] : (Object[]) call[1];
        }
        return null;
    }

    Object[] await(String name) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!has(name)) {
            if (System.nanoTime() > end) throw new AssertionError(name + " not called; calls: " + names());
            Thread.sleep(20);
        }
        return args(name);
    }

    String names() {
        StringBuilder names = new StringBuilder();
        for (Object[] call : made) names.append(call[0]).append(' ');
        return names.toString();
    }

    /** A FileRepository whose storage root is root; the sender only asks for the root. */
    static <T> T rootedAt(Class<T> type, File root) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getName().toLowerCase().contains("root") ? root : null));
    }
}

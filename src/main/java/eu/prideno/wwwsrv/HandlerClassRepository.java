/*
 * Collects (scope, class) pairs in a list so that forEach replays them in the order they were
 * added. addPackage fills the list from the class path. It gathers the file names directly inside
 * the package directory, from folders and from jar files, into one sorted set. It then loads each
 * .class name without initializing it and keeps the concrete BaseCodeHandler subclasses that are
 * neither anonymous nor local.
 */
package eu.prideno.wwwsrv;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** The handler classes a web server serves, each under a scope (a route prefix), in the order added */
public class HandlerClassRepository {

    /**
     * A list rather than a map, so one scope can carry many classes and the same pair can appear
     * twice.
     */
    private final List<Map.Entry<String, Class<? extends BaseCodeHandler>>> classes = new ArrayList<>();

    public void add(String scope, Class<? extends BaseCodeHandler> handlerClass) {
        classes.add(new AbstractMap.SimpleImmutableEntry<>(scope, handlerClass));
    }

    /**
     * Adds every concrete handler class of the package (not of its subpackages) found on the
     * class path, in folders and jars, in name order.
     */
    public void addPackage(String scope, Package pkg) throws IOException, ClassNotFoundException, URISyntaxException {
        String path = pkg.getName().replace('.', '/');
        ClassLoader loader = HandlerClassRepository.class.getClassLoader();
        TreeSet<String> names = new TreeSet<>();
        // getResources returns every class path location of the package, so a package spread over
        // several folders and jars is merged; the TreeSet drops repeated names.
        for (URL url : Collections.list(loader.getResources(path))) {
            if ("file".equals(url.getProtocol())) {
                // list returns null when the path is not a readable directory, and then nothing is
                // added.
                String[] files = new File(url.toURI()).list();
                if (files != null) {
                    Collections.addAll(names, files);
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                // Caching is off so that closing this JarFile below does not close a cached
                // instance that other connections share.
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String name = entry.getName();
                        // Keeps only direct entries: for path a/b, "a/b/X.class" passes but
                        // "a/b/c/Y.class" has a further slash and is skipped.
                        if (name.startsWith(path + "/") && name.indexOf('/', path.length() + 1) < 0) {
                            names.add(name.substring(path.length() + 1));
                        }
                    }
                }
            }
        }
        for (String name : names) {
            if (!name.endsWith(".class")) {
                continue;
            }
            // Strips ".class" (6 chars); initialize=false keeps static initializers from running
            // while scanning. Nested member classes appear as Outer$Inner files and are loaded
            // here too.
            Class<?> cls = Class.forName(pkg.getName() + "." + name.substring(0, name.length() - 6), false, loader);
            // Member classes can pass these checks, while anonymous and local classes are skipped
            // even when they extend BaseCodeHandler.
            if (BaseCodeHandler.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())
                    && !cls.isAnonymousClass() && !cls.isLocalClass()) {
                add(scope, cls.asSubclass(BaseCodeHandler.class));
            }
        }
    }

    public void forEach(BiConsumer<String, Class<? extends BaseCodeHandler>> action) {
        classes.forEach(e -> action.accept(e.getKey(), e.getValue()));
    }
}

package eu.prideno.wwwsrv;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** The handler classes a web server serves, each under a scope (a route prefix), in the order added */
public class HandlerClassRepository {

    private final List<Map.Entry<String, Class<? extends BaseCodeHandler>>> classes = new ArrayList<>();

    public void add(String scope, Class<? extends BaseCodeHandler> handlerClass) {
        classes.add(new AbstractMap.SimpleImmutableEntry<>(scope, handlerClass));
    }

    public void forEach(BiConsumer<String, Class<? extends BaseCodeHandler>> action) {
        classes.forEach(e -> action.accept(e.getKey(), e.getValue()));
    }
}

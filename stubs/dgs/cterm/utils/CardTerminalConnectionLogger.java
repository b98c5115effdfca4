// Stands in for the card terminal library (dgs.cterm): the log of the traffic with the terminal.
package dgs.cterm.utils;

import eu.prideno.common.logging.Log;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CardTerminalConnectionLogger {

    private static final List<Consumer<String>> consumers = new CopyOnWriteArrayList<>();

    public static void addConsumer(Consumer<String> consumer) {
        consumers.add(consumer);
    }

    public static void removeAllConsumers() {
        consumers.clear();
    }

    /** Logs one line of terminal traffic and hands it to every listener. */
    public static void log(String line) {
        Log.info("%s", "Card terminal: " + line);
        for (Consumer<String> consumer : consumers) {
            consumer.accept(line);
        }
    }
}

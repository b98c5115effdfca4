package dgs.kiosks.sdk.paystation.pages;

import dgs.cterm.CardTerminalFactory;
import dgs.cterm.CardTerminalType;
import dgs.cterm.offline.EmulatedCardTerminalConfig;
import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.ui.components.TouchScreen;
import dgs.kiosks.sdk.ui.components.UiTestSupport;

import eu.prideno.utils.GsonUtils;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the card tests (their database: CashTestSupport.startDatabase): the terminal
 * config file, the application's touch screen, and waiting for the terminal's thread.
 */
public class CardTestSupport {

    /**
     * Writes the config file as the type panel does.
     */
    public static void useTerminal(CardTerminalType type) throws IOException {
        EmulatedCardTerminalConfig config = new EmulatedCardTerminalConfig();
        config.setType(type);
        config.setConfigured(true);
        // This file is where CardTerminalFactory reads the terminal from. Test classes that call
        // this delete CONFIG_FILE after all their tests, so later classes don't start with a
        // configured terminal.
        GsonUtils.toFile(CardTerminalFactory.CONFIG_FILE, config);
    }

    public static TouchScreen screen() {
        TouchScreen screen = RaspuiApplication.getApplication().getTouchScreen();
        screen.setRuntimeUse(true);
        return screen;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container container, String name) {
        List<Component> found = UiTestSupport.all(container, Component.class, c -> name.equals(c.getName()));
        // Returns null when no component has the name. With several matches, the first one found
        // by UiTestSupport.all wins.
        return found.isEmpty() ? null : (T) found.get(0);
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // The 15 seconds match the timeouts the tests use on their futures.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            // Flushing after every pause lets the events the terminal's thread queued run before
            // the condition is checked again.
            Thread.sleep(20);
            UiTestSupport.flush();
        }
        // the condition may turn true halfway through an event: let it finish
        UiTestSupport.flush();
    }
}

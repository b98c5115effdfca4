// Stands in for the card terminal library (dgs.cterm): builds the terminal the config file names.
package dgs.cterm;

import com.google.gson.Gson;
import dgs.cterm.offline.EmulatedCardTerminal;
import dgs.cterm.pep.PepCardTerminalConfig;
import eu.prideno.common.logging.Log;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

public class CardTerminalFactory {

    /** The terminal config, JSON as the service pages write it, in the working directory. */
    public static final File CONFIG_FILE = new File("card-terminal.json");

    private static final Gson GSON = new Gson();

    /** Rebuilds the terminal from CONFIG_FILE on every call; without a file it is an unconfigured DISABLED one. */
    public static Supplier<CardTerminal> current() {
        CardTerminalConfig config = null;
        if (CONFIG_FILE.exists()) {
            try {
                String json = Files.readString(CONFIG_FILE.toPath());
                config = GSON.fromJson(json, CardTerminalConfig.class);
                if (config != null && config.getType() == CardTerminalType.PEP_SERIAL) {
                    config = GSON.fromJson(json, PepCardTerminalConfig.class);
                }
            } catch (Exception ex) {
                Log.warning("Card terminal config " + CONFIG_FILE + " cannot be read", ex);
            }
        }
        if (config == null || config.getType() == null) {
            config = new CardTerminalConfig();
            config.setType(CardTerminalType.DISABLED);
        }
        CardTerminal terminal = config.getType() == CardTerminalType.EMULATOR
                ? new EmulatedCardTerminal(config)
                : new DeviceCardTerminal(config);
        return () -> terminal;
    }
}

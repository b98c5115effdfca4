// Stands in for the card terminal library (dgs.cterm): the emulated terminal. A sale runs on its own
// thread and is accepted after a simulated card read, unless it is cancelled while still cancellable.
package dgs.cterm.offline;

import dgs.cterm.CardTerminal;
import dgs.cterm.CardTerminalConfig;
import dgs.cterm.CardTerminalType;
import dgs.cterm.data.CardTerminalPaymentResult;
import dgs.cterm.data.CardTerminalTransactionData;
import dgs.cterm.data.CardTerminalTransactionStatus;
import dgs.cterm.utils.CardTerminalConnectionLogger;
import eu.prideno.common.intf.CancellationSemaphore;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class EmulatedCardTerminal implements CardTerminal {

    private static final long CONNECT_MILLIS = 300;
    private static final long CARD_MILLIS = 2000;
    private static final long AUTHORIZE_MILLIS = 500;
    private static final AtomicInteger stan = new AtomicInteger();

    private final CardTerminalConfig config;

    public EmulatedCardTerminal(CardTerminalConfig config) {
        this.config = config;
    }

    @Override
    public void sell(int amount, Consumer<CardTerminalTransactionData> onResult,
            Consumer<CardTerminalTransactionStatus> onStatus, CancellationSemaphore semaphore) {
        start("card-terminal-emulator-sale", () -> {
            CardTerminalConnectionLogger.log("emulator sale of " + amount);
            onStatus.accept(CardTerminalTransactionStatus.CONNECTING);
            boolean go = pause(CONNECT_MILLIS, semaphore);
            if (go) {
                onStatus.accept(CardTerminalTransactionStatus.WAIT_FOR_CARD);
                go = pause(CARD_MILLIS, semaphore);
            }
            if (!go) {
                CardTerminalConnectionLogger.log("emulator sale cancelled");
                onResult.accept(new CardTerminalTransactionData(CardTerminalPaymentResult.CANCELLED));
                return;
            }
            // The card is read: from here on the sale is no longer cancellable.
            onStatus.accept(CardTerminalTransactionStatus.AUTHORIZING);
            pause(AUTHORIZE_MILLIS, null);
            ThreadLocalRandom random = ThreadLocalRandom.current();
            CardTerminalTransactionData data = new CardTerminalTransactionData(CardTerminalPaymentResult.ACCEPTED);
            data.authorized(amount, String.format("%06d", random.nextInt(1000000)), "EMU000000001", "EMU00001",
                    String.format("%06d", stan.incrementAndGet()), CardTerminalTransactionData.AuthorizationType.CONTACTLESS,
                    String.format("**** **** **** %04d", random.nextInt(10000)), "EMULATED CARD");
            CardTerminalConnectionLogger.log("emulator sale accepted, auth code " + data.getAuthCode());
            onResult.accept(data);
        });
    }

    @Override
    public void autoConfigure(Runnable onSuccess, Consumer<Exception> onError, Consumer<String> onStatus,
            CancellationSemaphore semaphore) {
        start("card-terminal-emulator-config", () -> {
            onStatus.accept("Searching for the card terminal...");
            if (!pause(CONNECT_MILLIS, semaphore)) {
                onError.accept(new Exception("Configuration cancelled"));
                return;
            }
            onStatus.accept("Emulated card terminal found");
            onSuccess.run();
        });
    }

    @Override
    public String getType() {
        return CardTerminalType.EMULATOR.name();
    }

    @Override
    public String getAddress() {
        return "emulator";
    }

    @Override
    public boolean isConfigured() {
        return config.isConfigured();
    }

    private static void start(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits the given time; false as soon as the semaphore (if any) is cancelled or timed out. */
    private static boolean pause(long millis, CancellationSemaphore semaphore) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                if (semaphore != null && semaphore.isCancelled()) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
        return semaphore == null || !semaphore.isCancelled();
    }
}

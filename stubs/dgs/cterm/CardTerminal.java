// Stands in for the card terminal library (dgs.cterm): a payment terminal as the application drives it.
package dgs.cterm;

import dgs.cterm.data.CardTerminalTransactionData;
import dgs.cterm.data.CardTerminalTransactionStatus;
import eu.prideno.common.intf.CancellationSemaphore;
import java.util.function.Consumer;

public interface CardTerminal {

    /**
     * Starts a sale of amount (minor units) and returns at once; statuses and the one result
     * arrive on a terminal thread. Cancelling the semaphore ends a sale that is still cancellable.
     */
    void sell(int amount, Consumer<CardTerminalTransactionData> onResult,
            Consumer<CardTerminalTransactionStatus> onStatus, CancellationSemaphore semaphore);

    void autoConfigure(Runnable onSuccess, Consumer<Exception> onError, Consumer<String> onStatus,
            CancellationSemaphore semaphore);

    String getType();

    String getAddress();

    boolean isConfigured();
}

package dgs.kiosks.sdk.debug;

/**
 * The state the kiosk shares with the debug API (written on the event thread, read by the
 * server's threads); the debug server sends it as JSON.
 */
public class RaspuiStatus
{
    /**
     * Created eagerly with the class; the private constructor keeps it the only instance.
     */
    private static final RaspuiStatus instance = new RaspuiStatus();

    /**
     * Each field is volatile, so a write on the event thread is seen by the server threads. Fields
     * written together can still be read half updated.
     */
    private volatile boolean emulationAllowed;
    private volatile boolean barcodesAccepted;
    private volatile boolean cashAccepted;
    private volatile boolean awaitingCashOut;
    private volatile int cashRequested;
    /**
     * Comma separated names of the containers a payout by number waits for, or null.
     */
    private volatile String dispenseContainers;
    /**
     * The ids stay 0 until set.
     */
    private volatile long transactionId;
    private volatile long serviceId;

    private RaspuiStatus()
    {
    }

    public static RaspuiStatus getInstance()
    {
        return instance;
    }

    public boolean isEmulationAllowed() { return emulationAllowed; }
    public void setEmulationAllowed(boolean emulationAllowed) { this.emulationAllowed = emulationAllowed; }

    public void setBarcodesAccepted(boolean barcodesAccepted) { this.barcodesAccepted = barcodesAccepted; }

    public void setCashAccepted(boolean cashAccepted) { this.cashAccepted = cashAccepted; }

    public void setAwaitingCashOut(boolean awaitingCashOut) { this.awaitingCashOut = awaitingCashOut; }

    public int getCashRequested() { return cashRequested; }
    public void setCashRequested(int cashRequested) { this.cashRequested = cashRequested; }

    public void setDispenseContainers(String dispenseContainers) { this.dispenseContainers = dispenseContainers; }

    public void setTransactionId(long transactionId) { this.transactionId = transactionId; }

    public void setServiceId(long serviceId) { this.serviceId = serviceId; }
}

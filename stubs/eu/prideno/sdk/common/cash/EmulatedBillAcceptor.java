/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

import eu.prideno.sdk.common.ConfigProvider;
import eu.prideno.sdk.common.Counter;
import eu.prideno.sdk.common.EmulatedDevice;
import eu.prideno.sdk.common.EscrowResponse;
import eu.prideno.sdk.common.HardwareStateListener;
import eu.prideno.sdk.common.StateRegister;

/**
 * Emulated note acceptor (Device.Implementation = this class, Type = BillAcceptor). Notes come in
 * through insertNote, are held in escrow until the listener answers, and are stacked into the
 * billbox.
 */
public class EmulatedBillAcceptor extends EmulatedDevice implements BillAcceptor {

    protected final BillRecyclerListener listener;
    private int accepted;

    public EmulatedBillAcceptor(int deviceId, ConfigProvider config, HardwareStateListener stateListener,
            BillRecyclerListener listener, boolean enabled) {
        super(deviceId, config, stateListener);
        this.listener = listener;
    }

    /**
     * @return the engaged emulated note acceptor or recycler with this device id, or null
     */
    public static EmulatedBillAcceptor get(int deviceId) {
        return find(EmulatedBillAcceptor.class, deviceId);
    }

    @Override
    public void setAccepting(boolean accepting) {
        run(() -> {
            this.accepting = accepting;
            state(StateRegister.Accepting, accepting);
        });
    }

    /**
     * A note of this value (minor units) is inserted.
     */
    public void insertNote(int value) {
        run(() -> {
            if (!engaged || !accepting) {
                listener.billRejected(deviceId);
                return;
            }
            listener.billEscrow(deviceId, value, currency, new EscrowResponse() {
                private boolean answered;

                @Override
                public synchronized void escrowStack() {
                    if (!answered) {
                        answered = true;
                        run(() -> {
                            listener.billStacked(deviceId, stackTarget(value), value, currency);
                            counter(Counter.ItemsAccepted, ++accepted);
                        });
                    }
                }

                @Override
                public synchronized void escrowReturn() {
                    if (!answered) {
                        answered = true;
                        run(() -> listener.billReturned(deviceId, "escrow", value, currency));
                    }
                }
            });
        });
    }

    /**
     * The drop box is taken out (false) or put back (true).
     */
    public void setDropboxAttached(boolean attached) {
        run(() -> state(StateRegister.AcceptorDropboxDettached, !attached));
    }

    /**
     * @return the container a stacked note goes to
     */
    protected String stackTarget(int value) {
        return "billbox";
    }
}

/*
 * Feeds test money into emulated cash devices through the debug API. Each call first collects the
 * configured devices of the matching types from the device configuration. It then hands the value
 * to the first of those devices whose emulator is running and reports which device took it. When
 * no listed device has a running emulator, the call answers with a 404 error result instead.
 */
package examplekiosk;

import eu.prideno.sdk.common.cash.BillAcceptor;
import eu.prideno.sdk.common.cash.BillRecycler;
import eu.prideno.sdk.common.cash.ChangeGiver;
import eu.prideno.sdk.common.cash.EmulatedBillAcceptor;
import eu.prideno.sdk.common.cash.EmulatedChangeGiver;
import eu.prideno.sdk.common.ushm.db.Device;
import eu.prideno.sdk.common.ushm.db.DeviceDbConfig;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.ErrorResult;
import eu.prideno.wwwsrv.annotations.JsonApiCall;
import eu.prideno.wwwsrv.annotations.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * The example's module of the debug API: feeds a note or a coin (value in minor units) into the
 * first emulated acceptor of the Device table, e.g. GET http://127.0.0.1:49089/example/note/1000.
 */
@Route("example")
public class ExampleDebugHandler extends BaseCodeHandler {

    @JsonApiCall("note/{value}")
    public String note(int value) {
        // Recyclers are listed before plain acceptors, so when both kinds run emulated the note
        // goes to a recycler. A device whose emulator is not running, so that get returns null, is
        // skipped.
        for (Device device : devices(BillRecycler.class, BillAcceptor.class)) {
            EmulatedBillAcceptor acceptor = EmulatedBillAcceptor.get(device.getDeviceId());
            if (acceptor != null) {
                acceptor.insertNote(value);
                return "note " + value + " inserted into device " + device.getDeviceId();
            }
        }
        throw new ErrorResult(404, "No emulated note acceptor is running");
    }

    @JsonApiCall("coin/{value}")
    public String coin(int value) {
        for (Device device : devices(ChangeGiver.class)) {
            EmulatedChangeGiver changeGiver = EmulatedChangeGiver.get(device.getDeviceId());
            if (changeGiver != null) {
                changeGiver.insertCoin(value);
                return "coin " + value + " inserted into device " + device.getDeviceId();
            }
        }
        throw new ErrorResult(404, "No emulated change giver is running");
    }

    /**
     * Concatenates the device lists of the given types in argument order, which is the order in
     * which note and coin try them.
     */
    private static List<Device> devices(Class<?>... types) {
        List<Device> devices = new ArrayList<>();
        for (Class<?> type : types) {
            devices.addAll(DeviceDbConfig.getInstance(false).getDevicesByType(type));
        }
        return devices;
    }
}

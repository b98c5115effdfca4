package dgs.kiosks.sdk.debug;

import dgs.kiosks.sdk.MainFrame;
import dgs.kiosks.sdk.RaspuiApplication;
import dgs.kiosks.sdk.debug.dto.DeviceStatusDTO;
import dgs.kiosks.sdk.devices.CashAccept;
import dgs.kiosks.sdk.devices.Switches;
import dgs.kiosks.sdk.paystation.basis.PreBasePage;
import dgs.kiosks.sdk.ui.components.RaspuiPage;

import eu.prideno.sdk.common.Currency;
import eu.prideno.wwwsrv.BaseCodeHandler;
import eu.prideno.wwwsrv.ErrorResult;
import eu.prideno.wwwsrv.annotations.JsonApiCall;
import eu.prideno.wwwsrv.annotations.JsonErrors;
import eu.prideno.wwwsrv.annotations.Route;
import eu.prideno.wwwsrv.impl.json.BasicJsonApiServer;

import java.net.InetSocketAddress;
import java.util.function.Consumer;

/**
 * The kiosk's debug JSON API on 127.0.0.1:49089: status and busy (polled by the deployment
 * helper before an update), the cash, device and switch emulation (answered only while
 * emulation is allowed), then whatever the application's debug modules add.
 */
public class RaspuiDebugServer
{
    public static final int PORT = 49089;

    /**
     * Body of the cash emulation call: change > 0 inserts that many pieces into the container,
     * change < 0 dispenses them.
     */
    public static class CashOperation
    {
        String container;
        int value;
        int change;
        Currency currency;
    }

    @Route("")
    @JsonErrors
    public static class DebugHandler extends BaseCodeHandler
    {
        @JsonApiCall("status")
        public RaspuiStatus status()
        {
            // Returns the shared instance itself. Its volatile fields are read one by one, so the
            // JSON is not one consistent snapshot.
            return RaspuiStatus.getInstance();
        }

        /**
         * The shown page decides; with no page shown nothing is going on.
         */
        @JsonApiCall("busy")
        public Boolean busy()
        {
            // When there is no frame yet, or the page is not a PreBasePage, the call answers
            // false.
            MainFrame mainFrame = RaspuiApplication.getMainFrame();
            RaspuiPage page = mainFrame == null ? null : mainFrame.getTouchScreen().getSelectedPage();
            return page instanceof PreBasePage && ((PreBasePage) page).isBusy();
        }

        @JsonApiCall("cash")
        public Boolean cash(CashOperation operation) throws Exception
        {
            // Checked on every call, so emulation can be allowed or withdrawn while the server
            // runs; a refused call answers 403.
            checkEmulation();
            CashAccept.debugCashOperation(operation.container, operation.value, operation.change, operation.currency);
            return true;
        }

        @JsonApiCall("cash/done")
        public Boolean cashDone() throws Exception
        {
            checkEmulation();
            CashAccept.debugCashOperationDone();
            return true;
        }

        @JsonApiCall("device")
        public Boolean device(DeviceStatusDTO status) throws Exception
        {
            checkEmulation();
            CashAccept.debugDeviceStatus(status.getDevice(), status.getRegister(), status.isValue());
            return true;
        }

        /**
         * value 0 switches off, anything else on.
         */
        @JsonApiCall("switch/{id}/{value}")
        public Boolean switchInput(int id, int value)
        {
            checkEmulation();
            // For example, switch/3/1 turns switch 3 on and switch/3/0 turns it off; negative
            // values also count as on.
            Switches.debugSwitch(id, value != 0);
            return true;
        }

        private void checkEmulation()
        {
            if (!RaspuiStatus.getInstance().isEmulationAllowed())
                throw new ErrorResult(403, "Emulation not allowed");
        }
    }

    @SafeVarargs
    public static void start(Consumer<BasicJsonApiServer>... modules) throws Exception
    {
        BasicJsonApiServer server = new BasicJsonApiServer();
        // The SDK handler goes in first, then each module in argument order, all before the server
        // starts listening.
        server.addHandlers(DebugHandler.class);
        for (Consumer<BasicJsonApiServer> module : modules)
            module.accept(server);
        server.startHttp(new InetSocketAddress("127.0.0.1", PORT));
    }
}

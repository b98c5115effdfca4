/*
 * Stand-in for the management server (dgman), which is not part of this project: the HTTP + JSON
 * API that RetailClient (products and vouchers) and the sync services (BaseSyncService) call through
 * eu.prideno.api.ApiClient. It listens on loopback only, keeps everything in memory and is given its
 * products and the property and operator changes for the devices when it starts.
 *
 * Start: java -Ddgman.port=18080 [-Ddgman.data=dgman.json] dgs.sdk.dgman.server.ManagementServer
 * where dgman.json is {"products":[...], "propertyChanges":[...], "operatorChanges":[...]} in the
 * DTOs' JSON form. A kiosk uses it with the property sync.url (or secsync.url) = http://127.0.0.1:18080
 */
package dgs.sdk.dgman.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dgs.sdk.dgman.dto.*;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.utils.GsonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.ToIntFunction;

public class ManagementServer {

    /** What the server is given on its start. */
    public static class Data {
        public List<ProductDTO> products = new ArrayList<>();
        public List<DevicePropertyChangeDTO> propertyChanges = new ArrayList<>();
        public List<DeviceOperatorChangeDTO> operatorChanges = new ArrayList<>();
    }

    static class Voucher {
        int voucherId;
        String voucherGuid;
        String voucherCode;
        int transactionId;
        DateTime created;
        boolean completed;
        List<Item> items = new ArrayList<>();
        List<Event> dispenseEvents = new ArrayList<>();
    }

    static class Item {
        int voucherItemId;
        int voucher;
        int product;
        int originalCount;
        int usedCount;
        String guid;
    }

    static class Event {
        int voucherDispenseEventId;
        int voucherItem;
        int device;
        boolean dispensed;
        String errorCode;
        DateTime created;
        String guid;
    }

    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Gson gson = GsonUtils.newGson(false);
    private final Random random = new Random();
    private final Data data;
    private final HttpServer server;
    private final Map<String, DeviceSyncStatusResponseDTO> devices = new HashMap<>();
    private final Set<String> changesHandedOut = new HashSet<>();
    private final Map<String, Integer> deviceNumbers = new HashMap<>();
    private final Map<String, Voucher> vouchersByGuid = new HashMap<>();
    private final Map<String, Voucher> vouchersByCode = new HashMap<>();
    private final Map<String, Voucher> vouchersByItemGuid = new HashMap<>();
    private final Map<String, VoucherUseResponseDTO> uses = new HashMap<>();
    private int lastId;

    public static void main(String[] args) throws IOException {
        String dataFile = System.getProperty("dgman.data");
        Data data = dataFile == null ? new Data()
                : GsonUtils.newGson(false).fromJson(Files.readString(Path.of(dataFile)), Data.class);
        ManagementServer server = new ManagementServer(Integer.getInteger("dgman.port", 18080), data);
        Log.info("Management server stand-in on http://127.0.0.1:" + server.getPort());
    }

    /** Starts the server on the loopback port (0 = any free port). */
    public ManagementServer(int port, Data data) throws IOException {
        this.data = data;
        // each change gets an id, by which a device tells it from the others
        for (DevicePropertyChangeDTO change : data.propertyChanges) {
            change.propertyChangeId = change.propertyChangeId == 0 ? ++lastId : change.propertyChangeId;
        }
        for (DeviceOperatorChangeDTO change : data.operatorChanges) {
            change.operatorChangeId = change.operatorChangeId == 0 ? ++lastId : change.operatorChangeId;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last ids the server holds for a device (all 0 for a device it has not heard of). */
    public synchronized DeviceSyncStatusResponseDTO getDevice(String identityString) {
        return devices.computeIfAbsent(identityString, id -> new DeviceSyncStatusResponseDTO());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = gson.toJson(answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body));
            }
        } catch (Failure ex) {
            status = ex.status;
            answer = ex.getMessage();
        } catch (RuntimeException ex) {
            status = 400;
            answer = "Bad request: " + ex;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object answer(String path, String query, String body) throws Failure {
        switch (path) {
            case "/api/products/list":
                return data.products;
            case "/api/voucher/create":
                return createVoucher(gson.fromJson(body, VoucherCreateRequestDTO.class));
            case "/api/voucher/get":
                Voucher voucher = vouchersByCode.get(query);
                if (voucher == null) {
                    throw new Failure(404, "No voucher with the code " + query);
                }
                return voucher;
            case "/api/voucher/use":
                return useVoucher(gson.fromJson(body, VoucherUseRequestDTO.class));
            case "/api/device/sync/status":
                return status(gson.fromJson(body, DeviceSyncStatusRequestDTO.class).getDeviceIdentity().getIdentityString());
            case "/api/device/sync":
                DeviceSyncDTO sync = gson.fromJson(body, DeviceSyncDTO.class);
                String identity = sync.getDeviceIdentity().getIdentityString();
                store(getDevice(identity), sync);
                return status(identity);
            default:
                throw new Failure(404, "No such call: " + path);
        }
    }

    private Voucher createVoucher(VoucherCreateRequestDTO request) throws Failure {
        Voucher voucher = vouchersByGuid.get(request.getVoucherGuid());
        if (voucher != null) {
            return voucher;
        }
        voucher = new Voucher();
        voucher.voucherId = ++lastId;
        voucher.voucherGuid = request.getVoucherGuid();
        voucher.transactionId = request.getTransactionId();
        voucher.created = DateTime.now();
        for (BasketItemDTO line : request.getBasket().getItems()) {
            ProductDTO product = data.products.stream().filter(p -> p.guid.equals(line.getProductGuid())).findFirst()
                    .orElseThrow(() -> new Failure(400, "No product " + line.getProductGuid()));
            if (line.getCount() <= 0) {
                throw new Failure(400, "Count must be positive: " + line.getCount());
            }
            Item item = new Item();
            item.voucherItemId = ++lastId;
            item.voucher = voucher.voucherId;
            item.product = product.productId;
            item.originalCount = line.getCount();
            item.guid = java.util.UUID.randomUUID().toString();
            voucher.items.add(item);
        }
        do {
            voucher.voucherCode = String.format("%08d", random.nextInt(100_000_000));
        } while (vouchersByCode.containsKey(voucher.voucherCode));
        vouchersByGuid.put(voucher.voucherGuid, voucher);
        vouchersByCode.put(voucher.voucherCode, voucher);
        for (Item item : voucher.items) {
            vouchersByItemGuid.put(item.guid, voucher);
        }
        return voucher;
    }

    private VoucherUseResponseDTO useVoucher(VoucherUseRequestDTO request) throws Failure {
        VoucherUseResponseDTO done = uses.get(request.getVoucherDispenseEventGuid());
        if (done != null) {
            return done;
        }
        Voucher voucher = vouchersByItemGuid.get(request.getVoucherItemGuid());
        if (voucher == null) {
            throw new Failure(404, "No voucher item " + request.getVoucherItemGuid());
        }
        Item item = voucher.items.stream().filter(i -> i.guid.equals(request.getVoucherItemGuid())).findFirst().get();
        if (item.usedCount >= item.originalCount) {
            throw new Failure(409, "Voucher item " + item.guid + " is used up");
        }
        item.usedCount++;
        Event event = new Event();
        event.voucherDispenseEventId = ++lastId;
        event.voucherItem = item.voucherItemId;
        event.device = deviceNumbers.computeIfAbsent(String.valueOf(request.getDeviceIdentityString()), id -> deviceNumbers.size() + 1);
        event.dispensed = true;
        event.created = DateTime.now();
        event.guid = request.getVoucherDispenseEventGuid();
        voucher.dispenseEvents.add(event);
        voucher.completed = voucher.items.stream().allMatch(i -> i.usedCount >= i.originalCount);

        VoucherUseResponseDTO response = new VoucherUseResponseDTO();
        response.setVoucherDispenseEventGuid(event.guid);
        response.setVoucherDispenseEventId(event.voucherDispenseEventId);
        response.setRemainingCount(item.originalCount - item.usedCount);
        response.setVoucherCompleted(voucher.completed);
        uses.put(event.guid, response);
        return response;
    }

    /** The last ids held for the device; the changes go with the first answer to each device. */
    private DeviceSyncStatusResponseDTO status(String identity) {
        DeviceSyncStatusResponseDTO status = gson.fromJson(gson.toJson(getDevice(identity)), DeviceSyncStatusResponseDTO.class);
        if (changesHandedOut.add(identity)) {
            status.setPropertyChanges(data.propertyChanges);
            status.setOperatorChanges(data.operatorChanges);
        }
        return status;
    }

    private static void store(DeviceSyncStatusResponseDTO last, DeviceSyncDTO sync) {
        last.setLastUpdate(DateTime.now().toString());
        last.setLastTransaction(max(last.getLastTransaction(), sync.getTransactions(), DeviceTransactionDTO::getTransactionId));
        last.setLastTransactionChange(max(last.getLastTransactionChange(), sync.getTransactionChanges(), DeviceTransactionChangeDTO::getTransactionChangeId));
        last.setLastCashFlow(max(last.getLastCashFlow(), sync.getCashFlow(), DeviceCashFlowDTO::getCashFlowId));
        last.setLastTransactionCash(max(last.getLastTransactionCash(), sync.getTransactionCash(), DeviceTransactionCashDTO::getTransactionCashId));
        last.setLastServiceCash(max(last.getLastServiceCash(), sync.getServiceCash(), DeviceServiceCashDTO::getServiceCashId));
        last.setLastAlert(max(last.getLastAlert(), sync.getAlerts(), DeviceAlertDTO::getAlertId));
        last.setLastStateChange(max(last.getLastStateChange(), sync.getStateChanges(), DeviceStateChangeDTO::getStateChangeId));
        last.setLastService(max(last.getLastService(), sync.getServices(), DeviceServiceDTO::getServiceId));
        last.setLastServiceOp(max(last.getLastServiceOp(), sync.getServiceOps(), DeviceServiceOpDTO::getServiceOpId));
        last.setLastCashSnapshot(max(last.getLastCashSnapshot(), sync.getCashSnapshots(), c -> c.cashSnapshotId));
        last.setLastReport(max(last.getLastReport(), sync.getReports(), r -> r.reportId));
        last.setLastProductMenu(max(last.getLastProductMenu(), sync.getProductMenus(), m -> m.productMenuId));
        last.setLastPropertyChange(max(last.getLastPropertyChange(), sync.getPropertyChanges(), c -> c.propertyChangeId));
        last.setLastOperatorChange(max(last.getLastOperatorChange(), sync.getOperatorChanges(), c -> c.operatorChangeId));
        last.setLastTransactionEvent(max(last.getLastTransactionEvent(), sync.getTransactionEvents(), e -> e.transactionEventId));
        last.setLastTransactionProduct(max(last.getLastTransactionProduct(), sync.getTransactionProducts(), DeviceTransactionProductDTO::getTransactionProductId));
    }

    private static <T> int max(int last, List<T> rows, ToIntFunction<T> id) {
        return rows == null ? last : Math.max(last, rows.stream().mapToInt(id).max().orElse(last));
    }
}

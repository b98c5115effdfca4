/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.ushm.db;

import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.db.DB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The devices and cash containers as read from the database. One instance is shared; getInstance(true)
 * reads the tables again and replaces it.
 */
public class DeviceDbConfig {

    private static SdbClientConnection db;
    private static DeviceDbConfig instance;

    private final List<Device> devices = new ArrayList<>();
    private final List<CashContainer> cashContainers = new ArrayList<>();
    private final List<CompoundCashContainer> compoundCashContainers = new ArrayList<>();

    /**
     * Sets the connection to read from; until then DB.getDB() is used.
     */
    public static synchronized void initialise(SdbClientConnection connection) {
        db = connection;
        instance = null;
    }

    static synchronized SdbClientConnection getDb() {
        return db != null ? db : DB.getDB();
    }

    /**
     * @param reload true to read the tables again
     * @return the shared configuration; empty when the tables cannot be read
     */
    public static synchronized DeviceDbConfig getInstance(boolean reload) {
        if (instance == null || reload) {
            instance = new DeviceDbConfig();
            instance.load(getDb());
        }
        return instance;
    }

    private void load(SdbClientConnection connection) {
        try {
            Map<Integer, DeviceHub> hubs = new HashMap<>();
            connection.select("DeviceHub").stream().forEachOrdered(r -> {
                DeviceHub hub = new DeviceHub(r);
                hubs.put(hub.getDeviceHubId(), hub);
            });
            Map<Integer, Device> deviceById = new HashMap<>();
            connection.select("Device").stream().forEachOrdered(r -> {
                int hubId = r.getInteger("DeviceHub");
                Device device = new Device(r, hubs.computeIfAbsent(hubId, DeviceHub::new));
                devices.add(device);
                deviceById.put(device.getDeviceId(), device);
            });
            connection.select("CashContainer").stream().forEachOrdered(r
                    -> cashContainers.add(new CashContainer(r, deviceById.get(r.getInteger("Device")))));
        } catch (Exception ex) {
            Log.error("Device configuration cannot be read", ex);
            devices.clear();
            cashContainers.clear();
        }
        for (CashContainer head : cashContainers) {
            if (cashContainers.stream().noneMatch(other -> isPart(head, other))) {
                compoundCashContainers.add(new CompoundCashContainer(head, cashContainers.stream()
                        .filter(part -> isPart(part, head))
                        .collect(Collectors.toList())));
            }
        }
    }

    /**
     * A part is a per-denomination container named "&lt;whole's name&gt;.&lt;digits&gt;".
     */
    private static boolean isPart(CashContainer part, CashContainer whole) {
        String prefix = whole.getName().toLowerCase() + ".";
        String name = part.getName().toLowerCase();
        return part != whole && name.startsWith(prefix) && name.length() > prefix.length()
                && name.substring(prefix.length()).chars().allMatch(Character::isDigit);
    }

    /**
     * @param type the device interface, e.g. ChangeGiver.class
     * @return devices whose Type column names exactly this interface
     */
    public List<Device> getDevicesByType(Class<?> type) {
        return devices.stream().filter(d -> type.getName().equals(d.getType())).collect(Collectors.toList());
    }

    public List<CashContainer> getCashContainers() {
        return Collections.unmodifiableList(cashContainers);
    }

    /**
     * @return the containers as shown to an operator: each container that is not a per-denomination
     * part of another one, together with its parts
     */
    public List<CompoundCashContainer> getCompoundCashContainers() {
        return Collections.unmodifiableList(compoundCashContainers);
    }

    /**
     * @return the container with this id, or null
     */
    public CashContainer getCashContainer(String cashContainerId) {
        return cashContainers.stream().filter(cc -> cc.getCashContainerId().equals(cashContainerId)).findFirst().orElse(null);
    }
}

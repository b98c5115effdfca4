package dgs.kiosks.sdk.paystation.services;

import dgs.kiosks.sdk.KioskCommonConfig;
import dgs.sdk.dgman.dto.*;

import eu.prideno.api.ApiClient;
import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Record;
import eu.prideno.common.sdb.RecordValueConverter;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.SdbStatusCodes;
import eu.prideno.common.sdb.client.AlertSeverity;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.services.ContinuousService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Mirrors the device's tables on a management server. The server's URL is the property
 * "&lt;prefix&gt;.url"; without it a run does nothing. A run asks the server for the last id it holds of
 * each kind (POST /api/device/sync/status), sends the newer local rows in batches (POST
 * /api/device/sync) while the server's answer is still behind the local rows, and applies the
 * property and operator changes the server hands out. The outcome goes to "&lt;prefix&gt;.lastSuccess",
 * "&lt;prefix&gt;.lastError" and "&lt;prefix&gt;.failures"; a failed run raises an alert when reportFailures
 * is set.
 */
public abstract class BaseSyncService extends ContinuousService
{
    /**
     * A kind that returns exactly this many rows marks the sync as behind, since more rows may
     * remain.
     */
    static final int BATCH_SIZE = 100;

    /**
     * Set by the subclasses' setUp, which runs after construction: no initialisers here.
     */
    protected String propertyNamePrefix;
    protected boolean reportFailures;

    /**
     * Set in provision; execute relies on it being there.
     */
    SdbClientConnection db;

    /** the same device identity the remote control uses */
    static final String identityString = KioskCommonConfig.getIdentityString();

    /**
     * One kind of row: its table, the DeviceSyncDTO list it goes to and the columns read (named as
     * the DTO's fields). A kind without a last id on the server is sent whole every time.
     */
    private static class Kind
    {
        final String table;
        final String list;
        final Class<?> type;
        final String columns;
        final String from;
        final boolean whole;

        Kind(String table, String list, Class<?> type, String columns, String from, boolean whole)
        {
            this.table = table;
            this.list = list;
            this.type = type;
            this.columns = columns;
            // Without an explicit source the table itself is read. StateChange needs a join to get
            // State.Visible.
            this.from = from == null ? table : from;
            this.whole = whole;
        }

        Kind(String table, String list, Class<?> type, String columns)
        {
            this(table, list, type, columns, null, false);
        }
    }

    /**
     * Each table name needs a <table>Id column. Unless the kind is whole, it also needs a
     * getLast<table> getter returning int on DeviceSyncStatusResponseDTO. Each list must name a
     * public field of DeviceSyncDTO.
     */
    private static final Kind[] KINDS = {
            new Kind("Transaction", "transactions", DeviceTransactionDTO.class, "*"),
            new Kind("TransactionChange", "transactionChanges", DeviceTransactionChangeDTO.class, "*"),
            new Kind("CashFlow", "cashFlow", DeviceCashFlowDTO.class, "*"),
            new Kind("TransactionCash", "transactionCash", DeviceTransactionCashDTO.class,
                    "*, CashContainer as CashContainerId, Transaction as TransactionId"),
            new Kind("ServiceCash", "serviceCash", DeviceServiceCashDTO.class,
                    "*, CashContainer as CashContainerId, Service as ServiceId"),
            new Kind("Alert", "alerts", DeviceAlertDTO.class, "*, Class as AlertClass"),
            new Kind("StateChange", "stateChanges", DeviceStateChangeDTO.class,
                    "StateChange.*, StateChange.Class as StateClass, StateChange.State as StateId, State.Visible",
                    "StateChange left join State on State.StateId = StateChange.State", false),
            new Kind("Service", "services", DeviceServiceDTO.class,
                    "ServiceId, OperatorName as Operator, Convoy, Created, Terminated"),
            new Kind("ServiceOp", "serviceOps", DeviceServiceOpDTO.class, "*, Service as ServiceId"),
            new Kind("CashContainer", "cashContainers", DeviceCashContainerDTO.class, "*", null, true),
            new Kind("CashSnapshot", "cashSnapshots", DeviceCashSnapshotDTO.class, "*"),
            new Kind("Report", "reports", DeviceReportDTO.class, "*"),
            new Kind("ProductMenu", "productMenus", DeviceProductMenuDTO.class, "*"),
            new Kind("PropertyChange", "propertyChanges", DevicePropertyChangeDTO.class, "*"),
            new Kind("OperatorChange", "operatorChanges", DeviceOperatorChangeDTO.class, "*"),
            new Kind("TransactionEvent", "transactionEvents", DeviceTransactionEventDTO.class, "*"),
            new Kind("TransactionProduct", "transactionProducts", DeviceTransactionProductDTO.class, "*"),
    };

    @Override
    protected void provision(HashMap<Class, Object> provisionedObjects)
    {
        this.db = (SdbClientConnection) provisionedObjects.get(SdbClientConnection.class);
    }

    @Override
    protected void execute() throws Exception
    {
        String url = db.getPropertyStr(propertyNamePrefix + ".url");
        // Without a URL nothing is sent and no status property is touched.
        if (url == null || url.isEmpty())
        {
            return;
        }
        try
        {
            synchronise(new ApiClient(url));
            db.setProperty(propertyNamePrefix + ".lastSuccess", DateTime.getDateTimeToString(true));
            // The count is of failures in a row, so a success resets it. lastError is left as it
            // was.
            db.setProperty(propertyNamePrefix + ".failures", 0);
        }
        catch (Exception ex)
        {
            int failures = db.getPropertyInt(propertyNamePrefix + ".failures") + 1;
            db.setProperty(propertyNamePrefix + ".failures", failures);
            db.setProperty(propertyNamePrefix + ".lastError", DateTime.getDateTimeToString(true) + " " + ex);
            Log.warning("Sync with " + url + " failed (" + failures + " in a row)", ex);
            if (reportFailures)
            {
                db.addAlert(propertyNamePrefix, "sync", "Sync with " + url + " failed: " + ex, AlertSeverity.Error);
            }
        }
    }

    private void synchronise(ApiClient api) throws Exception
    {
        DeviceIdentityDTO identity = new DeviceIdentityDTO(identityString);
        DeviceSyncStatusRequestDTO request = new DeviceSyncStatusRequestDTO();
        request.setDeviceIdentity(identity);
        DeviceSyncStatusResponseDTO status = api.processApiRequest("/api/device/sync/status", request, DeviceSyncStatusResponseDTO.class);
        // Shared by all rounds of a run, because each answer may repeat changes already applied.
        Set<String> applied = new HashSet<>();

        // The first round is sent even with no new rows, so whole kinds and the status reach the
        // server on every run.
        for (boolean first = true; ; first = false)
        {
            applyChanges(status, applied);

            DeviceSyncDTO sync = new DeviceSyncDTO();
            sync.setDeviceIdentity(identity);
            DeviceSyncStatusDTO syncStatus = new DeviceSyncStatusDTO();
            int rows = 0;
            for (Kind kind : KINDS)
            {
                int count = collect(kind, sync, status);
                rows += count;
                // The sync is behind when any kind filled a whole batch.
                syncStatus.setBehind(syncStatus.isBehind() || count == BATCH_SIZE);
            }
            // the server is no longer behind once it holds every local row
            if (!first && rows == 0)
            {
                return;
            }
            sync.setSyncStatus(syncStatus);

            DeviceSyncStatusResponseDTO answer = api.processApiRequest("/api/device/sync", sync, DeviceSyncStatusResponseDTO.class);
            // If rows were sent but the sum of last ids did not move, resending would loop
            // forever. For example, 40 rows are sent and the sum stays at 500.
            if (rows > 0 && lastIdSum(answer) == lastIdSum(status))
            {
                throw new IOException("The server took none of the " + rows + " rows sent");
            }
            status = answer;
        }
    }

    /**
     * Adds the rows of a kind newer than the server's last id (at most BATCH_SIZE) to the sync and
     * gives their count; a whole kind counts 0.
     */
    private int collect(Kind kind, DeviceSyncDTO sync, DeviceSyncStatusResponseDTO status) throws Exception
    {
        // A table not in Ok status contributes nothing, and its list field is left unset.
        if (db.getSdbClient().checkTableStatus(kind.table) != SdbStatusCodes.TableStatus.Ok)
        {
            return 0;
        }
        // Whole kinds have no limit and are read entirely each round.
        Recordset rs = kind.whole
                ? db.executeQuery("select " + kind.columns + " from " + kind.from + " order by " + kind.table + "Id")
                : db.executeQuery("select " + kind.columns + " from " + kind.from + " where " + kind.table + "Id > ?=0 order by "
                        + kind.table + "Id limit " + BATCH_SIZE, lastId(kind, status));
        List<Object> list = new ArrayList<>();
        for (; !rs.eof(); rs.next())
        {
            list.add(toDto(rs, kind.type));
        }
        // getField only finds public fields.
        DeviceSyncDTO.class.getField(kind.list).set(sync, list);
        // A whole kind counts 0, so it never keeps the loop going or sets the behind flag.
        return kind.whole ? 0 : list.size();
    }

    private static int lastId(Kind kind, DeviceSyncStatusResponseDTO status) throws Exception
    {
        // The getter must return an int: invoke boxes it and the cast unboxes it.
        return (int) DeviceSyncStatusResponseDTO.class.getMethod("getLast" + kind.table).invoke(status);
    }

    private static long lastIdSum(DeviceSyncStatusResponseDTO status) throws Exception
    {
        // A long, so summing many int ids cannot overflow.
        long sum = 0;
        for (Kind kind : KINDS)
        {
            sum += kind.whole ? 0 : lastId(kind, status);
        }
        return sum;
    }

    /**
     * Fills each field of the DTO from the column of the same name (any case).
     */
    private <T> T toDto(Record row, Class<T> type) throws Exception
    {
        // Each DTO type needs a no-argument constructor.
        T dto = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getDeclaredFields())
        {
            int index = row.getFieldIndex(field.getName());
            // Fields without a column keep their default. Aliases in the column list, such as
            // "Class as AlertClass", supply the matching names.
            if (index < 0 || Modifier.isStatic(field.getModifiers()))
            {
                continue;
            }
            String value = row.getValue(index);
            Class<?> fieldType = field.getType();
            field.setAccessible(true);
            if (fieldType == int.class)
            {
                field.setInt(dto, RecordValueConverter.getIntegerFromValue(value));
            }
            else if (fieldType == boolean.class)
            {
                field.setBoolean(dto, RecordValueConverter.getBooleanFromValue(value));
            }
            else if (fieldType == DateTime.class)
            {
                field.set(dto, RecordValueConverter.getDateTimeFromValue(value));
            }
            else if (fieldType.isEnum())
            {
                field.set(dto, RecordValueConverter.getEnumFromValue((Class) fieldType, value));
            }
            else if (fieldType == DeviceTransactionDTO.class)
            {
                // a transaction change carries the whole transaction as it is now
                Recordset transaction = db.select("Transaction", value);
                // A transaction that is no longer there gives null.
                field.set(dto, transaction.eof() ? null : toDto(transaction, DeviceTransactionDTO.class));
            }
            else
            {
                // Any other field type must accept the raw String.
                field.set(dto, value);
            }
        }
        return dto;
    }

    /**
     * Sets each property the server changed and writes each operator it changed (by name), each
     * change once a run.
     */
    private void applyChanges(DeviceSyncStatusResponseDTO status, Set<String> applied) throws IOException
    {
        if (status.getPropertyChanges() != null)
        {
            for (DevicePropertyChangeDTO change : status.getPropertyChanges())
            {
                // add returns false for an id already handled in this run.
                if (applied.add("property " + change.propertyChangeId))
                {
                    db.setProperty(change.newKey, change.newValue);
                }
            }
        }
        if (status.getOperatorChanges() != null)
        {
            for (DeviceOperatorChangeDTO change : status.getOperatorChanges())
            {
                if (!applied.add("operator " + change.operatorChangeId))
                {
                    continue;
                }
                // Matched by name: no row means an insert, otherwise the row is overwritten.
                // Deleted is copied too, so a delete on the server also hides the operator here.
                Recordset operator = db.select("Operator", "Name", change.name);
                db.insertOrUpdate("Operator", operator.eof() ? null : operator.getValue("OperatorId"))
                        .addValue("Name", change.name)
                        .addValue("DisplayName", change.displayName)
                        .addValue("Secret", change.secret)
                        .addValue("Role", change.role)
                        .addValue("Deleted", change.deleted)
                        .execute();
            }
        }
    }
}

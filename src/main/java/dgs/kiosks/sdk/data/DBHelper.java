/*
 * Keeps kiosk state and events in database tables. init declares the expected State, StateChange,
 * PropertyChange and Event tables on the given connection, while the other methods use the
 * connection registered with RaspuiApplication through getDB. State values are keyed by class and
 * component and stored as strings, and every real change also appends a StateChange row holding
 * the new and old value. The numeric setters convert to strings, getStateInt parses them back, and
 * increaseState combines the two.
 */
package dgs.kiosks.sdk.data;

import dgs.kiosks.sdk.RaspuiApplication;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.common.sdb.client.SdbClientConnection;

import java.io.IOException;

public class DBHelper
{
    private static SdbClientConnection db;

    public static void init(SdbClientConnection dbc) throws IOException
    {
        db = dbc;

        // Created defaults to the current time; Visible and LastChange are typed, the other fields
        // are declared with the default type.
        db.expectTable("State")
            .expectField("Class")
            .expectField("Component")
            .expectField("Value")
            .expectField("Visible", RecordsetFieldType.BooleanField)
            .expectField("LastChange",RecordsetFieldType.DateTimeField)
            .expectField("Created",RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
            .disownField("Uploaded")
            .disownField("Changed")
            .disownField("Name");

        // Each StateChange row points at its State row through the id that setState gets back from
        // insertOrUpdate.
        db.expectTable("StateChange")
            .expectReference("State")
            .expectField("Class")
            .expectField("Component")
            .expectField("NewValue")
            .expectField("OldValue")
            .expectField("Created",RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
            .disownField("StateId");

        db.expectTable("PropertyChange")
            .expectReference("Property")
            .expectField("OldKey")
            .expectField("NewKey")
            .expectField("OldValue")
            .expectField("NewValue")
            .expectField("Created",RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
            .disownField("StateId");

        db.expectTable("Event")
                .expectField("Class")
                .expectField("Name", RecordsetFieldType.StringField)
                .expectField("Info", RecordsetFieldType.StringField)
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectField("Uploaded", RecordsetFieldType.StringField);
    }

    /**
     * Returns the connection registered with RaspuiApplication, so registerDatabase must run
     * before any state or event call.
     */
    public static SdbClientConnection getDB()
    {
        return RaspuiApplication.getDb();
    }

    @Deprecated
    public static void addEvent(EventClass ec,String key, String info)
    {
        // Keys get a prefix, so "door" is stored as "pays.door".
        key = "pays."+key;

        try
        {
            // Class holds the numeric level, for example "300" for Error; an IOException is only
            // logged, so callers never see a failed insert.
            getDB().insert("Event")
                    .addValue("Name", key)
                    .addValue("Info", info)
                    .addValue("Class", String.valueOf(ec.getValue()))
                    .execute();
        }
        catch (IOException ex)
        {
            Log.error(ex);
        }
    }

    @Deprecated
    public static void addEventInfo(String key,String value)
    {
        addEvent(EventClass.Info, key, value);
    }

    @Deprecated
    public static void addEventWarning(String key,String value)
    {
        addEvent(EventClass.Warning, key, value);
    }

    @Deprecated
    public static void addEventError(String key,String value)
    {
        addEvent(EventClass.Error, key, value);
    }

    @Deprecated
    public static void addEventAlarm(String key, String value)
    {
        addEvent(EventClass.Alarm, key, value);
    }


    /**
     * setVisible decides whether Visible is written on update, while a new row always gets it.
     * Example: existing "3" and new "5" update State and add a StateChange row with NewValue "5"
     * and OldValue "3".
     */
    private static void setState(String clas, String component, String value, boolean visible, boolean setVisible)
    {
        Recordset rs;
        try
        {
            rs = getDB().select("State", "Class, Component", clas, component);

            // A missing row gives an empty id and old value, so insertOrUpdate inserts; setting ""
            // on a missing state therefore writes nothing.
            String stateId = rs.eof() ? "" : rs.getValue("StateId");
            String oldValue = rs.eof() ? "" : rs.getValue("Value");

            // An unchanged value returns early, leaving State untouched and adding no StateChange
            // row.
            if(oldValue.equals(value))   // value is already set
                return;

            stateId = getDB().insertOrUpdate("State", stateId)
                    .addValue("Class", clas)
                    .addValue("Component", component)
                    .addValueIf("Visible", visible,(setVisible || stateId.isEmpty()))
                    .addValue("Value", String.valueOf(value))
                    .addValue("LastChange", DateTime.now())
                    .execute();


            getDB().insert("StateChange")
                    .addValue("State", stateId)
                    .addValue("Class", clas)
                    .addValue("Component", component)
                    .addValue("NewValue", value)
                    .addValue("OldValue", oldValue)
                    .execute();
        }
        catch (Exception ex)
        {
            // Failures are logged and rethrown unchecked, unlike in addEvent.
            Log.error(ex);
            throw new RuntimeException(ex);
        }
    }

    public static void setState(String clas, String component, String value, boolean visible)
    {
        setState(clas, component, value, visible, true);
    }

    /**
     * Visible is written only when the row is created, then as true; existing rows keep their
     * visibility.
     */
    public static void setState(String clas, String component, String value)
    {
        setState(clas, component, value, true, false);
    }

    public static void setState(String clas, String component, int value, boolean visible)
    {
        setState(clas,component,""+value,visible);
    }

    public static void setState(String clas, String component, boolean value, boolean visible)
    {
        // Booleans are stored as "1" or "0".
        setState(clas,component,value?1:0,visible);
    }

    public static void setState(String clas, String component, long value, boolean visible)
    {
        setState(clas,component,""+value,visible);
    }

    public static void setState(String clas, String component, boolean value)
    {
        setState(clas,component,value?1:0);
    }

    public static void setState(String clas, String component, int value)
    {
        setState(clas,component,""+value);
    }

    public static void setState(String clas, String component, long value)
    {
        setState(clas,component,""+value);
    }

    public static String getState(String clas, String component)
    {
        Recordset rs;
        try
        {
            rs = getDB().select("State", "Class, Component", clas, component);
            // null means there is no row; an empty string is a stored value.
            if (rs.eof())
                return null;
            return rs.getValue("Value");
        } catch (IOException ex)
        {
            Log.error(ex);
            throw new RuntimeException(ex);
        }
    }

    public static int getStateInt(String clas, String component)
    {
        String state=getState(clas, component);
        // A missing or empty value counts as 0; non-numeric text throws NumberFormatException.
        if(state==null||state.isEmpty())
            return 0;
        return Integer.parseInt(state);
    }


    public static int increaseState(String clas, String component,int increaseBy, boolean visible)
    {
        // A stored "4" with increaseBy 3 stores and returns 7, through the setter that keeps the
        // existing visibility.
        int v=getStateInt(clas, component)+increaseBy;
        setState(clas, component, v);
        return v;
    }
    public static int increaseState(String clas, String component,int increaseBy)
    {
        return increaseState(clas, component, increaseBy, true);
    }

    public static void resetState(String clas, String component)
    {
        // Stores "0", adding a StateChange row unless the value is already "0".
        setState(clas, component, 0);
    }



}

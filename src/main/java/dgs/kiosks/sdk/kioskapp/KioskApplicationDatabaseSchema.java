/*
 * Declares the kiosk's core tables for DatabaseSchemaRunner. Each public table method describes
 * one table through expectTable, with its fields, defaults, references and indexes. after() then
 * stores the startup time as a property, initialises DBHelper with this schema's database, and
 * runs updateKioskSchema.sql.
 */
package dgs.kiosks.sdk.kioskapp;

import dgs.kiosks.sdk.data.DBHelper;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.sdb.RecordsetDefaultValue;
import eu.prideno.common.sdb.RecordsetFieldType;
import eu.prideno.db.DatabaseSchemaRunner;

import java.io.IOException;

public class KioskApplicationDatabaseSchema extends DatabaseSchemaRunner {

    public KioskApplicationDatabaseSchema() {

    }

    @Override
    public void after() throws IOException {
        setProperty("client.lastStartup", DateTime.getDateTimeToString(false));
        // This is where DBHelper gets its database; the DBHelper.setState calls in Switches and
        // KioskApplication.start depend on it.
        DBHelper.init(getDb());
        executeCommandFile("updateKioskSchema.sql");
    }

    /**
     * Start and LastCheck default to the current time, which is why makeDatabaseManifest writes
     * only Name and Version. Shutdown is a date-time field that only the shutdown hook writes.
     */
    public void tableKioskAppRun() throws IOException {
        expectTable("KioskAppRun")
                .expectField("Name")
                .expectField("Version")
                .expectField("Start", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectField("LastCheck", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectField("Shutdown", RecordsetFieldType.DateTimeField)
                ;
    }

    /**
     * Deleted is a date-time field, and the table is indexed on Name.
     */
    public void tableOperator() throws IOException {
        expectTable("Operator")
                .expectField("Name")
                .expectField("DisplayName")
                .expectField("Secret")
                .expectField("Role")
                .expectField("Deleted", RecordsetFieldType.DateTimeField)
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectIndex("Name")
                ;
    }

    /**
     * Repeats Operator's fields and adds a reference to Operator, indexed on that reference.
     */
    public void tableOperatorChange() throws IOException {
        expectTable("OperatorChange")
                .expectReference("Operator")
                .expectField("Name")
                .expectField("DisplayName")
                .expectField("Secret")
                .expectField("Role")
                .expectField("Deleted", RecordsetFieldType.DateTimeField)
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                .expectIndex("Operator")
                ;
    }

    /**
     * Guid is declared with the GUID field type; the other fields use the default type.
     */
    public void tableAlert() throws IOException {
        expectTable("Alert")
                .expectField("Component")
                .expectField("Guid", RecordsetFieldType.GuidField)
                .expectField("Class")
                .expectField("Text")
                .expectField("Severity")
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                ;
    }

    /**
     * Holds references to Transaction and Service next to the report's type, name, path and its
     * save and print results.
     */
    public void tableReport() throws IOException {
        expectTable("Report")
                .expectReference("Transaction")
                .expectReference("Service")
                .expectField("Type")
                .expectField("Name")
                .expectField("Path")
                .expectField("SaveResult")
                .expectField("PrintResult")
                .expectField("Printer")
                .expectField("Created", RecordsetDefaultValue.DEFAULT_VALUE_CURRENT_DATETIME)
                ;
    }

}

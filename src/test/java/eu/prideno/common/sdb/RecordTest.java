/*
 * Tests the recordset API. The first test reads typed values and nulls from a PostgreSQL query.
 * The others reverse a dynamic recordset, filter its rows with a stream and collect them back,
 * convert text to field classes, locate rows by value, and walk the field list with a list
 * iterator.
 */
package eu.prideno.common.sdb;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.data.Money;
import eu.prideno.common.sdb.client.AlertSeverity;
import eu.prideno.common.sdb.client.SdbClientConnection;
import eu.prideno.common.sdb.client.SdbManagementSystem;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import static org.junit.jupiter.api.Assertions.*;

class RecordTest {

    @Test
    void readsTypedValuesFromPostgres() throws Exception {
        // Needs a reachable PostgreSQL server; try-with-resources closes the connection.
        try (SdbClientConnection db = new SdbClientConnection(SdbManagementSystem.Postgres, "recordtest")) {
            // One row with one column per type, plus a typed SQL null in N.
            Recordset rs = db.executeQuery("select 5 as I, 12345678901 as L, 12.50::numeric(10,2) as M,"
                    + " timestamp '2024-05-01 13:45:10.123456' as D, 'Warning' as E, true as B, null::text as N");
            assertEquals(5, rs.getInteger("I"));
            assertEquals(12345678901L, rs.getLong("L"));
            // numeric 12.50 equals Money(1250), an amount in cents.
            assertEquals(new Money(1250), rs.getMoney("M"));
            // Only the prefix is compared, so the format of the fraction of a second is left open.
            assertTrue(rs.getDateTime("D").toString().startsWith("2024-05-01 13:45:10"));
            assertEquals(AlertSeverity.Warning, rs.getEnum(AlertSeverity.class, "E"));
            assertTrue(rs.getBoolean("B"));
            // A SQL null reads as null for a DateTime, 0 for an integer and null for an enum.
            assertNull(rs.getDateTime("N"));
            assertEquals(0, rs.getInteger("N"));
            assertNull(rs.getEnum(AlertSeverity.class, "N"));
        }
    }

    @Test
    void reversesAndCollectsRows() {
        // Name has no explicit type, while Count is declared as an integer field.
        DynamicRecordset rs = new DynamicRecordset().addField("Name").addField("Count", RecordsetFieldType.IntegerField);
        rs.addRow().addCell("a").addCell(1);
        rs.addRow().addCell("b").addCell(2);
        rs.addRow().addCell("c").addCell(3);

        // reverse yields a recordset with rows c, b, a, read with a first/eof/next cursor loop.
        Recordset reversed = rs.reverse();
        List<String> names = new ArrayList<>();
        for (reversed.first(); !reversed.eof(); reversed.next()) {
            names.add(reversed.getValue("Name") + reversed.getInteger("Count"));
        }
        assertEquals(List.of("c3", "b2", "a1"), names);

        // Counts 1 and 3 are odd, so rows a and c are collected into a new DynamicRecordset, and
        // the row at index 1 is "c".
        DynamicRecordset odd = rs.stream().filter(r -> r.getInteger("Count") % 2 == 1).collect(AbstractRecordset.collect());
        assertEquals(2, odd.getRowCount());
        assertEquals("c", odd.getValue(odd.getFieldIndex("Name"), 1));
    }

    @Test
    void castsTextToFieldClasses() {
        assertEquals(12, RecordTypeCaster.setValueForClass("12", Integer.class));
        assertEquals(12L, RecordTypeCaster.setValueForClass("12", Long.class));
        assertEquals(new DateTime("2024-05-01 10:00:00"), RecordTypeCaster.setValueForClass("2024-05-01 10:00:00", DateTime.class));
        // With Object as the target, the text stays a string and is not parsed as a date.
        assertEquals("2024-05-01", RecordTypeCaster.setValueForClass("2024-05-01", Object.class));
        assertEquals(1.5, RecordTypeCaster.setValueForClass("1.5", Double.class));
        assertEquals(new BigDecimal("2.25"), RecordTypeCaster.setValueForClass("2.25", BigDecimal.class));
        assertEquals((short) 3, RecordTypeCaster.setValueForClass("3", Short.class));
        // Both Double and BigDecimal map to FloatField.
        assertEquals(RecordsetFieldType.FloatField, RecordTypeCaster.getTypeFromClass(Double.class));
        assertEquals(RecordsetFieldType.FloatField, RecordTypeCaster.getTypeFromClass(BigDecimal.class));
    }

    @Test
    void findsFieldsAndRows() {
        // Id and ID differ only in case and count as separate fields, so Name has index 2.
        DynamicRecordset rs = new DynamicRecordset().addField("Id").addField("ID").addField("Name");
        rs.addRow().addCell("1").addCell("1").addCellNull();
        rs.addRow().addCell("2").addCell("2").addCell("Bob");
        assertEquals(2, rs.getFieldIndex("Name"));
        // locate takes a field index and a value, and moves the cursor to the match, which here is
        // row 1.
        assertTrue(rs.locate(2, "Bob"));
        assertTrue(rs.locateIgnoreCase(2, "bob"));
        assertEquals(1, rs.getRowIndex());

        // The cast relies on getFields returning a list whose iterator is a ListIterator.
        ListIterator<RecordsetField> fields = (ListIterator<RecordsetField>) rs.getFields().iterator();
        assertEquals("Id", fields.next().getName());
        assertTrue(fields.hasPrevious());
        assertEquals("Id", fields.previous().getName());
        // After one next and one previous, the iterator is back before the first field.
        assertFalse(fields.hasPrevious());
    }
}

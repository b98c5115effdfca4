package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;
import eu.prideno.common.sdb.Recordset;
import eu.prideno.wwwsrv.sessions.BaseSession;

import java.util.TreeMap;

/**
 * The data a Gx page is rendered with: text values by key (keys compare ignoring case). A
 * recordset is kept as scope:Field:row plus scope:$$count. A pending session message is taken in
 * on creation.
 */
public class DataValues extends TreeMap<String, String> {

    /** Replacement of the current template line set while rendering in design mode; null = none */
    public String updatedLine = null;
    private StringList designTimeList;
    private int designTimeLine;
    private int designTimeStart;
    private int designTimeEnd;

    public DataValues(BaseSession session, BaseHttpExchange he) {
        // Keys compare ignoring case, so "Name" and "name" are one entry.
        super(String.CASE_INSENSITIVE_ORDER);
        // Without a session no message is taken in.
        if (session != null) {
            session.takeMessageDialog(this);
        }
    }

    /**
     * Stored as decimal text, e.g. 42 as "42".
     */
    public String put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    /**
     * Stored as "true" or "false".
     */
    public String put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    /** Writes scope:$$count and scope:Field:row for every cell of the recordset (none when null) */
    public static void provideRecordsetData(Recordset rs, String scope, DataValues target) {
        if (rs == null) {
            return;
        }
        int rows = rs.getRowCount();
        // The count is written even for an empty recordset. E.g. 2 rows of fields Id, Name under
        // scope "u" give u:$$count=2, u:Id:0, u:Id:1, u:Name:0, u:Name:1.
        target.put(scope + ":" + GxProcessor.COUNT_SUFFIX, rows);
        for (int field = 0; field < rs.getFieldCount(); field++) {
            String name = rs.getFieldName(field);
            for (int row = 0; row < rows; row++) {
                target.put(scope + ":" + name + ":" + row, rs.getValue(field, row));
            }
        }
    }

    /** The template lines being rendered, for design-time positions */
    public void setDesignTimeList(StringList designTimeList) {
        this.designTimeList = designTimeList;
    }

    /** Position of the value being rendered: template line and column range */
    public void setDesignTimePosition(int line, int start, int end) {
        this.designTimeLine = line;
        this.designTimeStart = start;
        this.designTimeEnd = end;
    }
}

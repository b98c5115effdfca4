/*
 * Column types a recordset reports; the Postgres client maps SQL types onto them both ways.
 */
package eu.prideno.common.sdb;

public enum RecordsetFieldType {
    StringField,
    IntegerField,
    LongField,
    FloatField,
    BooleanField,
    DateTimeField,
    GuidField
}

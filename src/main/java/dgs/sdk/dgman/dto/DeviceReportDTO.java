/*
 * Carries one report row as public mutable fields with no logic; reportId, transaction and service
 * are ints, and created is a DateTime.
 */
package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

/**
 * A saved or printed report (table Report).
 */
public class DeviceReportDTO {
    public int reportId;
    public int transaction;
    public int service;
    public String type;
    public String name;
    public String path;
    public String saveResult;
    public String printResult;
    public String printer;
    public DateTime created;
}

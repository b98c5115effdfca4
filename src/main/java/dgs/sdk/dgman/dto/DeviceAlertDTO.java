/*
 * Carries one device alert: a numeric id, the component and alert class it concerns, message text,
 * severity and a creation time as the library's DateTime. The fields are public as well as wrapped
 * by getters and setters, so code may read or write them either way, and the accessors add no
 * checks.
 */
package dgs.sdk.dgman.dto;

import eu.prideno.common.data.DateTime;

public class DeviceAlertDTO {

    /**
     * A primitive int, so an alert whose id was never set reads as 0.
     */
    public int alertId;
    public String component;
    public String alertClass;
    public String text;
    public String severity;
    public DateTime created;

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getAlertClass() {
        return alertClass;
    }

    public void setAlertClass(String alertClass) {
        this.alertClass = alertClass;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public DateTime getCreated() {
        return created;
    }

    public void setCreated(DateTime created) {
        this.created = created;
    }

    public int getAlertId() {
        return alertId;
    }

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }
}

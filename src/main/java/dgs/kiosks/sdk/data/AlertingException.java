/*
 * Unchecked exception that records itself as an alert as soon as it is built, passing component,
 * class, message and severity to the application database's addAlert, so a database must be
 * registered first.
 */
package dgs.kiosks.sdk.data;

import eu.prideno.common.sdb.client.AlertSeverity;

public class AlertingException extends RuntimeException
{
    String component;
    AlertSeverity severity;
    String clazz;

    public AlertingException(String message,String component, AlertSeverity severity, String clazz)
    {
        super(message);
        this.component = component;
        this.severity = severity;
        this.clazz = clazz;

        DBHelper.getDB().addAlert(component, clazz, getMessage(), severity);
    }

    public AlertingException(Throwable cause, String message, String component, AlertSeverity severity, String clazz)
    {
        super(message, cause);

        this.component = component;
        this.severity = severity;
        this.clazz = clazz;

        DBHelper.getDB().addAlert(component, clazz, getMessage(), severity);
    }

    /**
     * Final, so a subclass cannot change the text the constructors pass to addAlert.
     */
    @Override
    final public String getMessage()
    {
        return super.getMessage();
    }


}

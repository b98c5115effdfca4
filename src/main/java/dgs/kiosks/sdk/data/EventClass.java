/*
 * Deprecated event levels whose numbers, 100 to 400, addEvent stores as text in the Event table's
 * Class column.
 */
package dgs.kiosks.sdk.data;

@Deprecated
public enum EventClass
{
    Info(100),
    Warning(200),
    Error(300),
    Alarm(400);

    private final int value;

    EventClass(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}

/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

/**
 * The application's view of the change giver's containers. refresh() must be called before the
 * index-based getters, and not on the Swing event thread.
 */
public interface CashContainerManagement {

    int getContainerCount();

    String getContainerName(int index);

    int getContainerCount(String name);

    void setContainerCount(String name, int value);

    void refresh();

    int getContainerCount(int index);

    int getContainerValue(int index);

    int getContainerPriority(int index);

    int getContainerHardwareIndex(int index);
}

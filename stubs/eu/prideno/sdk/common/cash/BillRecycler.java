/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.cash;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A note acceptor that can also pay notes out of its recycler containers.
 */
public interface BillRecycler extends BillAcceptor {

    /**
     * Pays out up to value; ends with BillRecyclerListener.dispensingByValueDone.
     */
    void requestDispense(int value);

    /**
     * Pays out the given number of notes per container; ends with
     * BillRecyclerListener.dispensingByNumberDone for the containers this recycler holds.
     */
    void requestDispenseByNum(BillRecyclerDispense dispense);

    /**
     * Notes to pay per container name.
     */
    public static class BillRecyclerDispense {

        private final Map<String, DispenseCount> containers = new LinkedHashMap<>();

        public void addContainer(String name, int value, int count) {
            containers.put(name, new DispenseCount(value, count));
        }

        /**
         * @return container name to value and requested count, in the order added
         */
        public Map<String, DispenseCount> getContainers() {
            return Collections.unmodifiableMap(containers);
        }
    }
}

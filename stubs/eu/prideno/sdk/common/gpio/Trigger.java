/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.gpio;

/**
 * A registered input of a GPIO board.
 */
public class Trigger {

    private final String id;
    private final int input;

    public Trigger(String id, int input) {
        this.id = id;
        this.input = input;
    }

    public String getId() {
        return id;
    }

    public int getInput() {
        return input;
    }
}

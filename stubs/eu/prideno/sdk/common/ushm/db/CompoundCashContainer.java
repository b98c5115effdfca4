/*
 * Stand-in for the device SDK (eu.prideno.sdk.common), which is not part of this project.
 */
package eu.prideno.sdk.common.ushm.db;

import java.io.IOException;
import java.util.List;

/**
 * A container as an operator sees it ("Cashbox", "Billbox", "Hopper.1", "Tube.3", "Recycler.2"): the
 * container itself together with its per-denomination parts ("cashbox.200", ...). Count and sum are
 * totals; the id, name, value and capacity are the container's own.
 */
public class CompoundCashContainer extends CashContainer {

    private final CashContainer head;
    private final List<CashContainer> parts;

    CompoundCashContainer(CashContainer head, List<CashContainer> parts) {
        super(head);
        this.head = head;
        this.parts = parts;
    }

    public List<CashContainer> getParts() {
        return parts;
    }

    @Override
    public int getCount() {
        return head.getCount() + parts.stream().mapToInt(CashContainer::getCount).sum();
    }

    @Override
    public int getSum() {
        return head.getSum() + parts.stream().mapToInt(CashContainer::getSum).sum();
    }

    @Override
    public void increaseState(int count, int sum) throws IOException {
        head.increaseState(count, sum);
    }

    @Override
    public void decreaseState(int count, int sum) throws IOException {
        head.decreaseState(count, sum);
    }

    @Override
    public void setState(int count) throws IOException {
        head.setState(count);
    }

    /**
     * Empties the container and all its parts.
     */
    @Override
    public void empty() throws IOException {
        head.empty();
        for (CashContainer part : parts) {
            part.empty();
        }
    }
}

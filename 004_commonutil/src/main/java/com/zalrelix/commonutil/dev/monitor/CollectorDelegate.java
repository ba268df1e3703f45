package com.zalrelix.commonutil.dev.monitor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Pass-through collector, forwarding each point to its delegates in order.
 */
public class CollectorDelegate<Q extends Comparable<Q>, P extends Point<Q, P>> extends Collector<Q, P> {

    // ============================ Instance fields ============================
    // ------------------------------ Private final fields ------------------------------
    /**
     * Ordered delegates.
     * LinkedList to keep ordering
     */
    private final List<Collector<Q, P>> delegates = new LinkedList<Collector<Q, P>>();

    // ============================ Pubic Instance methods ============================
    public void addDelegate(Collector<Q, P> collector) {
        // Null is accepted here but makes addPoint and reset throw NullPointerException. A
        // collector added twice receives each point twice.
        delegates.add(collector);
    }

    public final Collection<Collector<Q, P>> getListDelegate() {
        return Collections.unmodifiableList(delegates);
    }

    @Override
    public void addPoint(P point) throws NullPointerException {
        // Points go to delegates in insertion order, a null point included. An exception from one
        // delegate stops the delegates after it.
        for (Collector<Q, P> collector: delegates) {
            collector.addPoint(point);
        }
    }

    // ============================ Protected Instance methods ============================
    @Override
    protected void reset() {
        // Resets every delegate in the same order.
        for (Collector<Q, P> collector: delegates) {
            collector.reset();
        }
    }
}

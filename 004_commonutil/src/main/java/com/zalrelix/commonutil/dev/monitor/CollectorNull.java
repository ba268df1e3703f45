/*
 * Provides a collector that throws away every point and ignores reset. It uses raw types, so it
 * can stand in wherever any Collector is expected, and emptyCollector always returns the one
 * shared instance.
 */
package com.zalrelix.commonutil.dev.monitor;

public class CollectorNull extends Collector{

    private static final CollectorNull INSTANCE = new CollectorNull();
    // ============================ Constructors ============================
    protected CollectorNull() {
    }

    // ============================ Public Instance methods ============================
    @Override
    public void addPoint(Point point) {
    }

    @Override
    public void reset() {
    }
    
    // ============================ Public static methods ============================
    public static Collector emptyCollector() {
        return INSTANCE;
    }

}

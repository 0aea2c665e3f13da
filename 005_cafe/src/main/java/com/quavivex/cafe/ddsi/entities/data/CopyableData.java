package com.quavivex.cafe.ddsi.entities.data;

/**
 * Copyable discovered data without inline QoS.
 */
public final class CopyableData extends DiscoveredData {

    public CopyableData() {
        super();
        hasInlineQoS = false;
    }

    /** copy constructor **/
    public CopyableData(CopyableData original) {
        super(original);
        // A copy never carries inline QoS, whatever the original had.
        this.hasInlineQoS = false;
    }
}

package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * File size limits in bytes: files smaller than the minimum or larger than the maximum are left
 * out. -1 means no limit.
 */
@ConfigBean
public class SizeConstraint {

    private long minValue = -1;
    private long maxValue = -1;

    public long getMinValue() {
        return minValue;
    }

    public void setMinValue(long minValue) {
        this.minValue = minValue;
    }

    public long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(long maxValue) {
        this.maxValue = maxValue;
    }

    public boolean hasConstraintSet() {
        return minValue > -1 || maxValue > -1;
    }

    public SizeConstraint copy() {
        SizeConstraint copy = new SizeConstraint();
        copy.minValue = minValue;
        copy.maxValue = maxValue;
        return copy;
    }
}

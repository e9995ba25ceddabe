package com.vellaria.ad.model;

/**
 * One ad revenue event of the remote configuration: the event logged once the accumulated revenue
 * reaches valueThreshold, within timeLimit hours of install for the tiered events, and whether it
 * fires once (single) or each time the total is reached again.
 */
public class AdrConfigBean {

    private String eventName;

    private int timeLimit;

    private double valueThreshold;

    private boolean singleEvent;

    public String getEventName() {
        return eventName;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public double getValueThreshold() {
        return valueThreshold;
    }

    public boolean isSingleEvent() {
        return singleEvent;
    }
}

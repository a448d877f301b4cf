/*
 * Pairs an integer event type with a Bundle payload; unset, the type reads 0 and the bundle reads
 * null, and no setter checks its input.
 */
package com.ixrovex.rtaxhelp.Model;

import android.os.Bundle;

public class EventBusModel {
    private int evenBusType;

    public int getEvenBusType() {
        return evenBusType;
    }

    public void setEvenBusType(int evenBusType) {
        this.evenBusType = evenBusType;
    }

    private Bundle bundle;

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}

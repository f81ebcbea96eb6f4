package com.peltabex.mediation.ads.model;

/**
 * Why one adapter did not load; {@link #value} is the code the adapter-load-fail report carries.
 */
public enum AdapterLoadError {
    PROVIDER_UNDEFINED(1),
    PROVIDER_NO_FILL(2),
    PROVIDER_TIMED_OUT(3),
    PROVIDER_ADAPTER_ERROR(4),
    INVALID_PARAMETERS(5),
    PROVIDER_NO_ACTIVITY(6),
    PROVIDER_LOAD_NOT_STARTED(7),
    PROVIDER_STILL_LOADING(8);

    /**
     * The number, not the ordinal, is reported, so only changing a number changes reports.
     */
    public final int value;

    AdapterLoadError(int value) {
        this.value = value;
    }
}

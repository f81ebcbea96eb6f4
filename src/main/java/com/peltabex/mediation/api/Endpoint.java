package com.peltabex.mediation.api;

/**
 * The server addresses the SDK sends to; name is the key a DNS entry in a reply gives it under.
 */
public enum Endpoint {
    API("api");

    /**
     * Every endpoint also gets a host at construction, so adding one here needs no other change.
     */
    public final String name;

    Endpoint(String name) {
        this.name = name;
    }
}

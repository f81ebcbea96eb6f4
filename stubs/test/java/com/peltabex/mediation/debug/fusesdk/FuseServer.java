package com.peltabex.mediation.debug.fusesdk;

import com.peltabex.mediation.debug.INativeCommandDispatcher;

/**
 * Stands in for the Unity debugger's debug server that FuseDebug looks up by name. run() makes it
 * the running server; the debugger's commands go through its dispatcher.
 */
public class FuseServer {
    public static FuseServer running;
    public final Class<?> sdkClass;
    public final INativeCommandDispatcher dispatcher;

    public FuseServer(Class<?> sdkClass, INativeCommandDispatcher dispatcher) {
        this.sdkClass = sdkClass;
        this.dispatcher = dispatcher;
    }

    public void run() {
        running = this;
    }
}

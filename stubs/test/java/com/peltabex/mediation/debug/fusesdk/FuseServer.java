// Stand-in for the Unity debugger's debug server, which FuseDebug looks up by name: run() makes it
// the running server, and a test sends the debugger's commands through its dispatcher.
package com.peltabex.mediation.debug.fusesdk;

import com.peltabex.mediation.debug.INativeCommandDispatcher;

public class FuseServer {
    public static FuseServer running;
    public final INativeCommandDispatcher dispatcher;

    public FuseServer(Class<?> sdkClass, INativeCommandDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void run() {
        running = this;
    }
}

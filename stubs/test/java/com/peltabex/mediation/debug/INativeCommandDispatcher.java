// Stand-in for the Unity debugger's command dispatcher interface, which FuseDebug looks up by name.
package com.peltabex.mediation.debug;

public interface INativeCommandDispatcher {
    Object dispatch(String command, Object... args) throws Exception;
}

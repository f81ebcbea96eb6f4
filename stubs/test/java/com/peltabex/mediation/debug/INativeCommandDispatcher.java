package com.peltabex.mediation.debug;

/**
 * Stands in for the Unity debugger's debug server package that FuseDebug looks up by name: the
 * dispatcher that runs the debugger's commands on the SDK's side.
 */
public interface INativeCommandDispatcher {
    Object dispatch(String command, Object... args) throws Exception;
}

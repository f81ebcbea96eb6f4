// Stand-in for the Unity debugger's command dispatcher, which FuseDebug looks up by name: a command
// "Ref.method" calls that public method on the SDK object registered under Ref.
package com.peltabex.mediation.debug.fusesdk;

import com.peltabex.mediation.debug.INativeCommandDispatcher;

import java.lang.reflect.Method;
import java.util.Map;

public class FuseCommandDispatcher implements INativeCommandDispatcher {
    private final Map<String, Object> sdkRefs;

    public FuseCommandDispatcher(Map<String, Object> sdkRefs) {
        this.sdkRefs = sdkRefs;
    }

    @Override
    public Object dispatch(String command, Object... args) throws Exception {
        String[] parts = command.split("\\.", 2);
        Object target = sdkRefs.get(parts[0]);
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(parts[1]) && method.getParameterTypes().length == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(command);
    }
}

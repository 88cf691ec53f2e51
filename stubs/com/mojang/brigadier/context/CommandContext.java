// Stand-in for the host (Brigadier): only what the mod calls, written for this project.
package com.mojang.brigadier.context;

import java.util.Map;

/** The source a command runs for and the arguments parsed on its way. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("No such argument '" + name + "'");
        }
        return type.cast(value);
    }
}

// Stand-in for the host (Brigadier): only what the mod calls, written for this project.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads one word of the input, or refuses it. */
    T parse(String word) throws CommandSyntaxException;
}

// Stand-in for Brigadier's RootCommandNode: the nameless top of a dispatcher's command tree.
package com.mojang.brigadier.tree;

import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public int parse(String input, int cursor, Map<String, Object> arguments) {
        return -1;
    }
}

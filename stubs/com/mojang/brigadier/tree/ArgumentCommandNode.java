// Stand-in for Brigadier's ArgumentCommandNode: a node whose word is parsed by an argument type.
package com.mojang.brigadier.tree;

import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

/**
 * The value goes into a plain name map and the end cursor is returned; the following-space check,
 * made by Brigadier's dispatcher, happens here instead.
 */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
            SuggestionProvider<S> customSuggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    /** The provider given with suggests(), or null. */
    public SuggestionProvider<S> getCustomSuggestions() {
        return customSuggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int parse(String input, int cursor, Map<String, Object> arguments) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        reader.setCursor(cursor);
        T value = type.parse(reader);
        if (reader.canRead() && reader.peek() != ' ') {
            throw new CommandSyntaxException("Argument '" + name + "' must be followed by a space or the end, found '"
                    + reader.getRemaining() + "' at position " + reader.getCursor());
        }
        arguments.put(name, value);
        return reader.getCursor();
    }
}

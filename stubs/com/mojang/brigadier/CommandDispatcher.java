// Stand-in for Brigadier's CommandDispatcher: holds the command tree, runs input lines and lists completions.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Host API: parses {@code input} (no leading "/") against the tree for {@code source} and runs the
     * command of the node it ends on. Throws when the input is unknown, incomplete or an argument is bad.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Failure failure = new Failure();
        Match<S> match = parse(root, input, 0, new LinkedHashMap<>(), source, failure);
        if (match == null) {
            throw failure.error != null ? failure.error : new CommandSyntaxException("Unknown or incomplete command");
        }
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    /**
     * Host API: the completions for a partly typed {@code input} (no leading "/"): the words before the
     * last space are parsed, the rest is the word being completed.
     */
    public List<String> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        Set<String> out = new LinkedHashSet<>();
        collect(root, input, 0, start, new LinkedHashMap<>(), source, out);
        return new ArrayList<>(out);
    }

    /** Depth-first, trying children in order and backtracking; returns the first parse of the whole input. */
    private Match<S> parse(CommandNode<S> node, String input, int cursor, Map<String, Object> arguments, S source,
            Failure failure) {
        for (CommandNode<S> child : node.getChildren()) {
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            int end = readChild(child, input, cursor, childArguments, source, failure);
            if (end < 0) {
                continue;
            }
            if (end == input.length()) {
                if (child.getCommand() != null) {
                    return new Match<>(child, childArguments);
                }
            } else if (end + 1 < input.length()) {
                Match<S> match = parse(child, input, end + 1, childArguments, source, failure);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    /** The cursor after the child's word, its argument stored; -1 when the child is hidden or does not take the word. */
    private int readChild(CommandNode<S> child, String input, int cursor, Map<String, Object> arguments, S source,
            Failure failure) {
        if (!child.canUse(source)) {
            return -1;
        }
        try {
            return child.parse(input, cursor, arguments);
        } catch (CommandSyntaxException e) {
            failure.note(cursor, e);
            return -1;
        }
    }

    private void collect(CommandNode<S> node, String input, int cursor, int start, Map<String, Object> arguments,
            S source, Set<String> out) {
        if (cursor == start) {
            suggestChildren(node, input, start, arguments, source, out);
            return;
        }
        for (CommandNode<S> child : node.getChildren()) {
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            int end = readChild(child, input, cursor, childArguments, source, new Failure());
            if (end >= 0 && end < start) {
                collect(child, input, end + 1, start, childArguments, source, out);
            }
        }
    }

    private void suggestChildren(CommandNode<S> node, String input, int start, Map<String, Object> arguments,
            S source, Set<String> out) {
        String partial = input.substring(start).toLowerCase(Locale.ROOT);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(partial)) {
                    out.add(literal.getLiteral());
                }
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                SuggestionProvider<S> provider = argument.getCustomSuggestions();
                if (provider == null) {
                    continue;
                }
                try {
                    out.addAll(provider.getSuggestions(new CommandContext<>(source, arguments),
                            new SuggestionsBuilder(input, start)).join().getTexts());
                } catch (Exception e) {
                    // A provider that fails offers nothing.
                }
            }
        }
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** The parse error found furthest into the input. */
    private static final class Failure {
        private int cursor = -1;
        private CommandSyntaxException error;

        void note(int at, CommandSyntaxException e) {
            if (at > cursor) {
                cursor = at;
                error = e;
            }
        }
    }
}

// Stand-in for Minecraft's EntityArgument: a player name or selector (@a, @p, @r, @s) resolved to online players.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    /** players(): reads one word, up to whitespace. */
    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    /** getPlayers(context, name): the players the word read for {@code name} selects. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        String word = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> online = List.copyOf(source.m_81377_().m_6846_().m_11314_());
        ServerPlayer self = source.m_230896_();
        List<ServerPlayer> found;
        // Names match exactly and selectors take no brackets, where the game also accepts UUIDs
        // and case-insensitive names and picks @p by distance.
        switch (word) {
            case "@a" -> found = online;
            case "@p" -> found = self != null ? List.of(self) : online.isEmpty() ? List.of() : List.of(online.get(0));
            case "@r" -> found = online.isEmpty() ? List.of()
                    : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            case "@s" -> found = self != null ? List.of(self) : List.of();
            default -> found = online.stream().filter(p -> p.m_7755_().getString().equals(word)).limit(1).toList();
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && !Character.isWhitespace(reader.peek())) {
            reader.skip();
        }
        if (reader.getCursor() == start) {
            throw new CommandSyntaxException("Expected a player name or selector at position " + start);
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}

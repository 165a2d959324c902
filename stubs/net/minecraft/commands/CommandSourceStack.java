// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final ServerPlayer player;

    /** Host API: replies go to {@code output}; {@code player} may be null. */
    public CommandSourceStack(Consumer<Component> output, int permissionLevel, MinecraftServer server,
            ServerPlayer player) {
        this.output = output;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.player = player;
    }

    /** sendSuccess(message, broadcastToAdmins) */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    /** sendFailure(message): shown in red. */
    public void m_81352_(Component message) {
        output.accept(Component.m_237113_("")
                .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xFF5555)))
                .m_7220_(message));
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getServer() */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getPlayer(): null when no player runs the command. */
    public ServerPlayer m_230896_() {
        return player;
    }
}

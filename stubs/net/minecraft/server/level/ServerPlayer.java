// Stand-in for Minecraft's ServerPlayer: the server's side of a player; its messages reach the chat of the
// local client when it is the local player, as the integrated server's connection would carry them.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(String name, UUID uuid) {
        super(name, uuid);
    }

    /** True when this player is the one playing on the local client. */
    public boolean isLocal() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(m_20148_());
    }

    @Override
    public void m_213846_(Component message) {
        if (isLocal()) {
            Minecraft.m_91087_().f_91074_.m_213846_(message);
        }
    }
}

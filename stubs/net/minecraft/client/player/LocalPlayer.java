// Stand-in for Minecraft's LocalPlayer: the client's own player; its messages are the local chat.
package net.minecraft.client.player;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Consumer<Component> chat;

    public LocalPlayer(String name, UUID uuid, Consumer<Component> chat) {
        super(name, uuid);
        this.chat = chat;
    }

    @Override
    public void m_213846_(Component message) {
        chat.accept(message);
    }
}

// Stand-in for Forge's PacketDistributor: whom a packet goes to, one player or the server.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /**
     * Only these two targets exist in this stub; Forge's PacketDistributor also offers others,
     * such as ALL, DIMENSION and TRACKING_ENTITY.
     */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) {
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(direction, input);
    }

    public PacketTarget noArg() {
        return new PacketTarget(direction, () -> null);
    }

    public static class PacketTarget {
        private final NetworkDirection direction;
        private final Supplier<?> input;

        PacketTarget(NetworkDirection direction, Supplier<?> input) {
            this.direction = direction;
            this.input = input;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The player a PLAYER target names; null for the server. */
        public ServerPlayer getPlayer() {
            return (ServerPlayer) input.get();
        }
    }
}

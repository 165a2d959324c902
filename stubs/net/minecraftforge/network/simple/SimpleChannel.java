// Stand-in for Forge's SimpleChannel: encodes each message, decodes it again and hands it to its handler on the
// receiving side of the integrated game; a message to a player other than the local one is not delivered.
package net.minecraftforge.network.simple;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Unlike Forge, where a sent message is written to the connection and handled later on the
 * receiving side's network thread, this stub runs the decoder and handler synchronously inside
 * send, on the caller's thread, before send returns.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final IndexedMessageCodec codec = new IndexedMessageCodec();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> IndexedMessageCodec.MessageHandler<M> registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                                                     Function<FriendlyByteBuf, M> decoder,
                                                                     BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        return codec.add(index, messageType, encoder, decoder, messageConsumer);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(message, buf);
        ServerPlayer sender = null;
        if (target.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
            if (!target.getPlayer().isLocal()) {
                return;
            }
        } else {
            sender = localServerPlayer();
            if (sender == null) {
                throw new IllegalStateException("No connection to a server on channel " + name);
            }
        }
        codec.decodeAndHandle(buf, new NetworkEvent.Context(target.getDirection(), sender));
    }

    public <M> void sendToServer(M message) {
        send(PacketDistributor.SERVER.noArg(), message);
    }

    private static ServerPlayer localServerPlayer() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.getSingleplayerServer() == null) {
            return null;
        }
        return minecraft.getSingleplayerServer().m_6846_().m_11314_().stream()
                .filter(ServerPlayer::isLocal)
                .findFirst()
                .orElse(null);
    }
}

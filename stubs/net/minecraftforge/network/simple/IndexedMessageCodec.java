// Stand-in for Forge's IndexedMessageCodec: writes a message as its index byte and its encoder's bytes, and reads it back.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class IndexedMessageCodec {
    private final Map<Class<?>, MessageHandler<?>> byType = new ConcurrentHashMap<>();
    private final Map<Integer, MessageHandler<?>> byIndex = new ConcurrentHashMap<>();

    public class MessageHandler<M> {
        private final int index;
        private final BiConsumer<M, FriendlyByteBuf> encoder;
        private final Function<FriendlyByteBuf, M> decoder;
        private final BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageHandler(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                       BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            if (byIndex.containsKey(index) || byType.containsKey(type)) {
                throw new IllegalArgumentException("Message index " + index + " or type " + type.getName() + " is already registered");
            }
            this.index = index;
            this.encoder = encoder;
            this.decoder = decoder;
            this.consumer = consumer;
            byIndex.put(index, this);
            byType.put(type, this);
        }

        void encode(Object message, FriendlyByteBuf buf) {
            buf.writeByte(index);
            encoder.accept((M) message, buf);
        }

        void decodeAndHandle(FriendlyByteBuf buf, NetworkEvent.Context context) {
            M message = decoder.apply(buf);
            consumer.accept(message, () -> context);
        }
    }

    <M> MessageHandler<M> add(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        return new MessageHandler<>(index, type, encoder, decoder, consumer);
    }

    void encode(Object message, FriendlyByteBuf buf) {
        MessageHandler<?> handler = byType.get(message.getClass());
        if (handler == null) {
            throw new IllegalArgumentException("Unregistered message type " + message.getClass().getName());
        }
        handler.encode(message, buf);
    }

    void decodeAndHandle(FriendlyByteBuf buf, NetworkEvent.Context context) {
        int index = buf.readByte() & 0xFF;
        MessageHandler<?> handler = byIndex.get(index);
        if (handler == null) {
            // An unknown index throws here; Forge's codec logs the invalid discriminator and drops
            // the packet.
            throw new IllegalStateException("Received invalid discriminator byte " + index);
        }
        handler.decodeAndHandle(buf, context);
    }
}

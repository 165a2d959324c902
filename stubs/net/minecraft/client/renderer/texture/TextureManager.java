// Stand-in for Minecraft's TextureManager: the registered textures by location, safe to use from any thread.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    /**
     * Null for an unknown location, where the game's getTexture loads and registers one.
     */
    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }
}

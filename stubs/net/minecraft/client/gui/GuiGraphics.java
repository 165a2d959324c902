// Stand-in for Minecraft's GuiGraphics: blits registered textures onto the host's screen image.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final BufferedImage screen;

    public GuiGraphics(BufferedImage screen) {
        this.screen = screen;
    }

    /**
     * Draws the region (u, v, uWidth, vHeight) of a texture of size texWidth x texHeight, scaled to
     * width x height at (x, y), blended over the screen with the alpha of the shader colour.
     */
    public void m_280411_(ResourceLocation location, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int texWidth, int texHeight) {
        AbstractTexture found = Minecraft.m_91087_().m_91097_().getTexture(location);
        if (!(found instanceof DynamicTexture texture) || width <= 0 || height <= 0) {
            return;
        }
        float[] color = RenderSystem.getShaderColor();
        for (int dy = Math.max(0, -y); dy < height && y + dy < screen.getHeight(); dy++) {
            float tv = (v + (dy + 0.5f) * vHeight / height) / texHeight;
            int ty = Math.min(texture.getHeight() - 1, Math.max(0, (int) (tv * texture.getHeight())));
            for (int dx = Math.max(0, -x); dx < width && x + dx < screen.getWidth(); dx++) {
                float tu = (u + (dx + 0.5f) * uWidth / width) / texWidth;
                int tx = Math.min(texture.getWidth() - 1, Math.max(0, (int) (tu * texture.getWidth())));
                int abgr = texture.getPixel(tx, ty);
                float alpha = ((abgr >>> 24) / 255f) * color[3];
                int dst = screen.getRGB(x + dx, y + dy);
                int red = blend(abgr & 0xFF, color[0], (dst >> 16) & 0xFF, alpha);
                int green = blend((abgr >> 8) & 0xFF, color[1], (dst >> 8) & 0xFF, alpha);
                int blue = blend((abgr >> 16) & 0xFF, color[2], dst & 0xFF, alpha);
                screen.setRGB(x + dx, y + dy, 0xFF000000 | red << 16 | green << 8 | blue);
            }
        }
    }

    private static int blend(int src, float tint, int dst, float alpha) {
        return Math.round(src * tint * alpha + dst * (1 - alpha));
    }
}

// Stand-in for Minecraft's DynamicTexture: copies the image's ABGR pixels when made, as an upload would.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final int width;
    private final int height;
    private final int[] pixels;

    public DynamicTexture(NativeImage image) {
        width = image.m_84982_();
        height = image.m_85084_();
        pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = image.m_84985_(x, y);
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The ABGR pixel at (x, y). */
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }
}

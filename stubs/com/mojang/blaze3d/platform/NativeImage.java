// Stand-in for Minecraft's NativeImage: an image of ABGR pixels held in memory until closed.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    public enum Format {
        RGBA
    }

    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    /**
     * Bounds are not checked here, so an x past the width lands in the next row, where Minecraft
     * throws IllegalArgumentException.
     */
    public void m_84988_(int x, int y, int abgr) {
        checkAllocated();
        pixels[y * width + x] = abgr;
    }

    public int m_84985_(int x, int y) {
        checkAllocated();
        return pixels[y * width + x];
    }

    private void checkAllocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}

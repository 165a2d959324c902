// Stand-in for Minecraft's ShaderInstance: a shader handle, with nothing to compile here.
package net.minecraft.client.renderer;

public class ShaderInstance {
}

// Stand-in for Minecraft's client: the local player, the texture manager, the window and the game thread's
// task queue, with the integrated server it plays on.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Minecraft INSTANCE = new Minecraft();

    public volatile LocalPlayer f_91074_;
    private final TextureManager textureManager = new TextureManager();
    private final Window window = new Window(427, 240);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread gameThread;
    private volatile MinecraftServer singleplayerServer;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public Window m_91268_() {
        return window;
    }

    /** Queues the task for the game thread; on the game thread itself it runs at once. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the queued tasks; called by the game thread once a frame. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                LOGGER.error("Error executing task on the game thread", e);
            }
        }
    }

    public void setGameThread(Thread gameThread) {
        this.gameThread = gameThread;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }
}

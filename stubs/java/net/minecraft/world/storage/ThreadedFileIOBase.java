// Stand-in for Minecraft's file IO thread (stubs/, not the game): the stand-in queues no writes.
package net.minecraft.world.storage;

public class ThreadedFileIOBase {
    public static final ThreadedFileIOBase field_75741_a = new ThreadedFileIOBase();

    /** Waits until the queue is written. */
    public void func_75734_a() throws InterruptedException {
    }
}

/**
 * Counting semaphore on the object's monitor: acquire waits while the count is zero, then
 * decrements; release increments, waking waiters when leaving zero.
 */
public class Semaphore {
    private int count;

    public Semaphore() {
        this(0);
    }

    public Semaphore(int count) {
        if (count < 0)
            throw new IllegalArgumentException(count + " < 0");
        this.count = count;
    }

    public synchronized void release() {
        if (count == 0)
            notifyAll();
        count++;
    }

    public synchronized void acquire() throws InterruptedException {
        while (count == 0)
            wait();
        count--;
    }
}

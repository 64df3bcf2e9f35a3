/*
 * Records each listener callback the library makes into its own blocking queue, one queue per
 * callback kind, so a test thread can wait for callbacks delivered on another thread. Tests read
 * an item with next, which waits at most five seconds for the queue's head and fails the test if
 * nothing arrives.
 */
package com.dralelix.clientapi;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The caller's listener in the tests: it queues every callback.
 */
final class RecordingListener implements DraleLixListnerInterface {
    /**
     * The queues are unbounded, so recording a callback never blocks the caller; they reject null
     * elements, so a callback given a null map or list throws instead of recording it.
     */
    final BlockingQueue<Integer> connections = new LinkedBlockingQueue<Integer>();
    final BlockingQueue<HashMap<String, Data>> data = new LinkedBlockingQueue<HashMap<String, Data>>();
    final BlockingQueue<Integer> errors = new LinkedBlockingQueue<Integer>();
    /**
     * onDisconnection carries no value, so true is queued only as a marker that it happened.
     */
    final BlockingQueue<Boolean> disconnections = new LinkedBlockingQueue<Boolean>();
    final BlockingQueue<ArrayList<String>> dtcCodes = new LinkedBlockingQueue<ArrayList<String>>();
    final BlockingQueue<Integer> dtcNumbers = new LinkedBlockingQueue<Integer>();

    /**
     * poll returns null on timeout, and the assertion turns that into a test failure.
     */
    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback within 5 s", item);
        return item;
    }

    public void onConnectionSuccessful(int protocol) {
        connections.add(protocol);
    }

    public void onNewData(HashMap<String, Data> newData) {
        data.add(newData);
    }

    public void onError(int errorCode) {
        errors.add(errorCode);
    }

    public void onDisconnection() {
        disconnections.add(true);
    }

    public void onDtcCodesAvailable(ArrayList<String> codes) {
        dtcCodes.add(codes);
    }

    public void onDtcNumberAvailable(int number) {
        dtcNumbers.add(number);
    }
}

/*
 * The watchdog posts this marker to the main thread: run records that it ran and wakes any thread
 * waiting on this object, and IsCalled reads that record after Init has cleared it.
 */
package com.valdatec.anrwatchdog;

class ANRSupervisorCallback implements Runnable {
    public ANRSupervisorCallback() {
        Init();
    }

    public void Init() {
        _called = false;
    }

    boolean IsCalled() {
        synchronized (this) {
            return _called;
        }
    }

    @Override
    public void run() {
        _called = true;
        synchronized (this) {
            notifyAll();
        }
    }

    private volatile boolean    _called;
}

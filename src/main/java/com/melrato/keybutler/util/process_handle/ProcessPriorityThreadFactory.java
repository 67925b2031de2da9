package com.melrato.keybutler.util.process_handle;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that run at the given Java priority (Thread.MIN_PRIORITY is 1).
 */
public class ProcessPriorityThreadFactory implements ThreadFactory {
    private final int mPriority;

    public ProcessPriorityThreadFactory(int priority) {
        mPriority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setPriority(mPriority);
        return thread;
    }
}

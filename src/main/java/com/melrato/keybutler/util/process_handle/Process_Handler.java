package com.melrato.keybutler.util.process_handle;

/**
 * The id and the scheduling priority of one thread, for log lines.
 */
public class Process_Handler {
    private final int mTid;

    public Process_Handler(int tid) {
        mTid = tid;
    }

    public int getID() {
        return mTid;
    }

    /**
     * The thread's Linux priority, -20 (highest) to 19 (lowest).
     */
    public int getLevel() {
        return android.os.Process.getThreadPriority(mTid);
    }
}

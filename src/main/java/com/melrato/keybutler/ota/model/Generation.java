package com.melrato.keybutler.ota.model;

import com.melrato.keybutler.ota.Config;

/**
 * How long a pending request has kept failing. A request starts YOUNG and grows older with its
 * tries; each generation waits longer before the next try.
 */
public enum Generation {
    YOUNG(Config.GENERATION_YOUNG_MAX, Config.SENDER_YOUNG_DELAY),
    MIDDLE(Config.GENERATION_MIDDLE_MAX, Config.SENDER_MIDDLE_DELAY),
    OLD(Config.GENERATION_OLD_MAX, Config.SENDER_OLD_DELAY);

    /** Tries below this count belong to this generation. */
    public final int maxTries;
    /** Milliseconds to wait after a failed try. */
    public final int delay;

    Generation(int maxTries, int delay) {
        this.maxTries = maxTries;
        this.delay = delay;
    }

    /**
     * E.g. 0 to 10 tries give YOUNG, 11 to 99 MIDDLE, the rest OLD.
     */
    public static Generation of(int tries) {
        for (Generation g : values()) {
            if (tries < g.maxTries)
                return g;
        }
        return OLD;
    }
}

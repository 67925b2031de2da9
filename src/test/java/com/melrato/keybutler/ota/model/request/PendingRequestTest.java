/*
 * Exercises the pending-request queue. PendingRequestMaker puts requests into the
 * PendingRequestKeeper store, PendingRequestHandler runs the requests that are due, and Generation
 * maps a try count to a delay tier. Probe lets each test choose the Result a request returns.
 * Because the keeper is a singleton, the queue is emptied before each test.
 */
package com.melrato.keybutler.ota.model.request;

import static org.junit.Assert.*;

import android.content.Context;

import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PendingRequestTest {
    /** A request whose answer the test chooses. */
    public static class Probe extends PendingRequest {
        /**
         * Static, so it is shared by every Probe. A test sets it before each handle call, and
         * execute returns it.
         */
        static Result answer;
        public String DID;

        public Probe(Context context, String DID) {
            super(context);
            this.DID = DID;
        }

        @Override
        public Result execute() {
            return answer;
        }
    }

    private Context ctx;
    private PendingRequestKeeper keeper;

    @Before
    public void emptyQueue() {
        ctx = RuntimeEnvironment.getApplication();
        keeper = PendingRequestKeeper.singleton(ctx);
        for (PendingRequest r : keeper.getAll())
            keeper.delete(r);
    }

    @Test
    public void requestRoundTripsThroughTheKeeper() {
        PendingRequestMaker.singleton(ctx).put(new Probe(ctx, "0a0b"));

        // A stored request comes back as its own subclass, with its DID field and a context
        // restored.
        List<PendingRequest> all = keeper.getAll();
        assertEquals(1, all.size());
        assertTrue(all.get(0) instanceof Probe);
        assertEquals("0a0b", ((Probe) all.get(0)).DID);
        assertNotNull(all.get(0).mContext);
    }

    @Test
    public void failedRequestWaitsItsDelayAndSentOneLeaves() {
        PendingRequestMaker.singleton(ctx).put(new Probe(ctx, "0a0b"));
        PendingRequestHandler handler = PendingRequestHandler.singleton(ctx);

        Probe.answer = Result.CONNECTION_FAILED;
        long before = System.currentTimeMillis();
        // One failed try in the YOUNG generation sets tries to 1 and pushes nextTime at least
        // SENDER_YOUNG_DELAY past the time taken before the call.
        handler.handle(Generation.YOUNG);
        PendingRequest waiting = keeper.getAll().get(0);
        assertEquals(1, waiting.tries);
        assertTrue(waiting.nextTime >= before + Config.SENDER_YOUNG_DELAY);

        Probe.answer = Result.SUCCESS;
        // Even with SUCCESS set, the request stays queued while its nextTime is still in the
        // future.
        handler.handle(null);
        assertEquals(1, handler.getRequestsCount());

        // Setting nextTime to 0 and storing it makes the request due, so the successful run
        // removes it.
        waiting.nextTime = 0;
        keeper.update(waiting);
        handler.handle(null);
        assertEquals(0, handler.getRequestsCount());
    }

    @Test
    public void generationGrowsWithTries() {
        // Boundaries: GENERATION_YOUNG_MAX - 1 tries is still YOUNG, GENERATION_YOUNG_MAX is
        // MIDDLE, and GENERATION_MIDDLE_MAX is OLD.
        assertEquals(Generation.YOUNG, Generation.of(Config.GENERATION_YOUNG_MAX - 1));
        assertEquals(Generation.MIDDLE, Generation.of(Config.GENERATION_YOUNG_MAX));
        assertEquals(Generation.OLD, Generation.of(Config.GENERATION_MIDDLE_MAX));
    }
}

/*
 * Aligns the sample indexes of two BLE peripherals: indexSync starts index notifications on both,
 * feeds each non-zero index and its arrival time into an IndexDifferenceCalculator until it
 * reports ready, then writes the calculator's result to the second peripheral as its index offset
 * and resolves with that number. Each chain step is a promise continuation, mostly built from
 * MyFunction, which runs a preCall hook, then turns a pending cancel() into a cancelled result and
 * passes earlier errors through before doing its own work. Shared flags (working,
 * listeningForIndex, ready1/ready2, doneAccumulating) and accumulatingPromise tie the asynchronous
 * onIndex callbacks to the chain, and a watchdog posted on the Handler fails the wait if
 * accumulation stalls. Other collection paths poll the peripherals by reads, or listen to one
 * peripheral at a time, queue the samples and replay them interleaved. indexSync calls reset()
 * itself, and configure() only takes effect while no sync is running.
 */
package com.zalraria.ble.legacy;

import android.os.Handler;
import android.os.Looper;

import com.github.jparkie.promise.Function;
import com.github.jparkie.promise.Promise;
import com.github.jparkie.promise.Promises;
import com.github.jparkie.promise.Scheduler;
import com.github.jparkie.promise.Schedulers;
import com.marianhello.logging.LoggerManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;

public class BleIndexSync {
    protected Logger logger;
    /**
     * Runs the watchdog and promisedWait timers on the looper given to the constructor; all delays
     * posted to it are in milliseconds.
     */
    private Handler asyncHandler; 

    /**
     * pollSize sizes the calculator and the sample queues, pollDiscard is handed to resetPolls and
     * added to the queue sizes, and indexNotificationInterval is the period passed to
     * startIndexListening and the pause between reads in the read loop.
     */
    private int pollSize    =   40;
    private int pollDiscard =   10;
    private int indexNotificationInterval = 125;
    private int watchdogTimeoutMultiplier = 2;
    /**
     * Matches the formula in configure: (10 + 40) * 125 * 2 = 12500 ms, twice the time for
     * pollSize plus pollDiscard notifications at the default interval, before the watchdog fails
     * the accumulation wait.
     */
    private int pollingWatchdogTimeout = (10 + 40) * 125 * 2;

    /**
     * The calculator takes pollSize only through its constructor, so configure rebuilds it when
     * the size changes.
     */
    private IndexDifferenceCalculator calc = new IndexDifferenceCalculator(pollSize);

    public BleIndexSync(Looper looper) {
        logger = LoggerManager.getLogger(this.getClass());
        logger.info("Creating {}", this.getClass().getSimpleName());
        asyncHandler = new Handler(looper);
        // Works here because all field initializers, including queues and stepPromises declared
        // further down, run before the constructor body; this call creates both sample queues.
        reset();
    }

    public void configure(Integer newPollSize, Integer newPollDiscard, Integer newIndexNotificationInterval, Integer newWatchdogTimeoutMultiplier) {
        // Ignored while a sync is running, so the watchdog timeout and calculator in use don't
        // change mid-run. The arguments are unboxed, so a null one throws NullPointerException.
        if (working)
            return;
        pollSize = newPollSize;
        pollDiscard = newPollDiscard;
        indexNotificationInterval = newIndexNotificationInterval;
        watchdogTimeoutMultiplier = newWatchdogTimeoutMultiplier;
        // Example: pollSize 20, pollDiscard 5, interval 100 and multiplier 3 give (20 + 5) * 100 *
        // 3 = 7500 ms.
        pollingWatchdogTimeout = (newPollSize + newPollDiscard) * newIndexNotificationInterval * newWatchdogTimeoutMultiplier;

        calc = new IndexDifferenceCalculator(pollSize);
        logger.debug("Configure: {} {} {} {} {}"
            ,pollSize, pollDiscard, indexNotificationInterval, watchdogTimeoutMultiplier, pollingWatchdogTimeout);
    }

    /**
     * Returns the per-run state to idle: flags false, peripherals dropped, step counter 0, step
     * promises removed and both queues (keys 1 and 2) present and empty. It does not touch
     * syncMode, a pending cancel request or a pending promisedWait.
     */
    public void reset() {
        calc.reset(999);
        ready1 = ready2 = working = doneAccumulating = listeningForIndex = false;
        accumulatingPromise = null;
        periph1 = periph2 = null;
        stepId = 0;
        stepPromises.clear();
        ArrayList<IndexTimePair> list = queues.get(1);
        if (list != null)
            list.clear();
        else
            queues.put(1, new ArrayList<IndexTimePair>());
        list = queues.get(2);
        if (list != null)
            list.clear();
        else
            queues.put(2, new ArrayList<IndexTimePair>());
    }

    /**
     * One index sample with the time it arrived, held by the queued one-at-a-time modes until the
     * samples are replayed into the calculator.
     */
    class IndexTimePair {
        public long index, timeMs;

        public IndexTimePair(long newIndex, long newTimeMs) {
            index = newIndex;
            timeMs = newTimeMs;
        }
    }

    private boolean ready1, ready2;
    /**
     * working spans indexSync from its start to the final step or a cancellation;
     * listeningForIndex gates onIndex and the read loop and is cleared by the step after the wait.
     */
    private boolean working, listeningForIndex;
    private BleDataParser periph1, periph2;
    /**
     * Set once the calculator reports ready, so later samples are ignored and the accumulation
     * promise is resolved only once.
     */
    private boolean doneAccumulating;

    /**
     * Entry point for index notifications, with which = 1 or 2. Samples arriving outside a
     * listening window or with index 0 are dropped.
     */
    public void onIndex(int which, long timeMs, long index) {
        logger.debug("onIndex {} from {} on {}", index, which, timeMs);
        if (!listeningForIndex || index == 0)   return;
        // Normal and read modes feed the calculator live; the one-at-a-time modes only queue
        // samples here and replay them later.
        if (syncMode == SYNC_MODE_NORMAL || syncMode == SYNC_MODE_READ) {
            if (which == 1)
                indexListener1(timeMs, index);
            else if (which == 2)
                indexListener2(timeMs, index);
        } else {
            // A which value other than 1 or 2 has no queue and is ignored.
            ArrayList<IndexTimePair> queue = queues.get(which);
            if (queue == null)   return;
            queue.add(new IndexTimePair(index, timeMs));
            //  if we have enough
            if (queue.size() >= getSampleCountRequirement(which)) {
                // When a queue reaches its required length, the promise for the current step is
                // resolved and the step counter advances, letting the waiting chain step move on;
                // step 0 is periph1's wait and step 1 is periph2's.
                Promise<Void> stepPromise = stepPromises.get(stepId);
                ++stepId;
                if (stepPromise != null)
                    stepPromise.set(null);
            }
        }
    }

    /**
     * With the defaults this is 10 + 40 + 1 = 51 samples for periph1 and 50 for periph2; periph1
     * gets one extra because the replay feeds its first sample before the interleaved pairs.
     */
    private int getSampleCountRequirement(int which) {
        return pollDiscard + pollSize + (which == 1 ? 1 : 0);
    }

    /**
     * Replays a queued sample through the same listener used by the live modes.
     */
    private void onIndexTimePair(int which, IndexTimePair pair) {
        if (which == 1)
            indexListener1(pair.timeMs, pair.index);
        else if (which == 2)
            indexListener2(pair.timeMs, pair.index);
    }

    /**
     * Records a periph1 sample and sets ready1, so the next periph2 sample can restart the polls.
     */
    private void indexListener1(Long timeMs, Long index) {
        if (index != 0 && !doneAccumulating) {
            ready1 = true;                      //  only allow periph2's to reset poll
            calc.addIndex1(timeMs, index);
        }
    }
    /**
     * On the first periph2 sample after periph1 has reported, the calculator's polls restart with
     * pollDiscard, so counting starts only once both streams are flowing; ready2 keeps this to
     * once per run.
     */
    private void indexListener2(Long timeMs, Long index) {
        if (index != 0 && !doneAccumulating) {
            calc.addIndex2(timeMs, index);
            if (ready1 && !ready2) {
                calc.resetPolls(pollDiscard);
                ready2 = true;
            }
            // Readiness is checked only after periph2 samples, so a periph1 sample never finishes
            // accumulation.
            if (calc.isReady() && !doneAccumulating) {
                doneAccumulating = true;
                onDoneAccumulating();
            }
        }
    }

    public boolean isWorking() {
        return working;
    }

    /**
     * Runs the whole sync and resolves with the offset written to periph2; on failure both
     * peripherals are stopped and set to SM_CM_NONE and SM_TM_NONE before the original error is
     * returned. Because reset() runs first, starting a run while another is active discards the
     * old state.
     */
    public Promise<Integer> indexSync(final char collectionMode, final BleDataParser periph1, final BleDataParser periph2) {
        reset();
        working = true;
        this.periph1 = periph1;
        this.periph2 = periph2;
        listeningForIndex = true;
        // Only the simultaneous mode is used by this chain.
        return indexSyncTwoAtATime(collectionMode)
             .then(createScheduler(), new MyFunction<Void, Integer>() {
             @Override public Promise<Integer> subCall(Promise<Void> promise) {
                logger.debug("Doing: processAccumulatedData");
                // Reached only if accumulation succeeded, since MyFunction passes errors through.
                return processAccumulatedData();
             }})
             .then(createScheduler(), new MyFunction<Integer, Integer> () {
             @Override public Promise<Integer> subCall(final Promise<Integer> result) {
                logger.debug("Doing: periph2.setIndexOffset {}", result.get());
                return BleIndexSync.this.periph2.setIndexOffset(result.get())
                     .then(createScheduler(), new Function<Void, Integer>() {
                     // A plain Function so it can check the setIndexOffset result itself; on
                     // success it forwards the offset rather than the Void from setIndexOffset.
                     @Override public Promise<Integer> call(Promise<Void> promise) {
                        if (internalCancelPromise != null)
                            return resolveCancellation(false);
                        if (!promise.isSuccessful())
                            return Promises.error(promise.getError());
                        return Promises.value(result.get());
                     }});
             }}) 
             .then(createScheduler(), new Function<Integer, Integer>() {
             // A plain Function, so it also sees errors from every earlier step: success passes
             // through, and on error the cleanup runs before the original error is returned.
             @Override public Promise<Integer> call(Promise<Integer> promise) {
                // Cancelling here reports false, so cancel()'s follow-up still runs the cleanup.
                if (internalCancelPromise != null)
                    return resolveCancellation(false);
                if (promise.isSuccessful())
                    return promise;
                final Promise<Integer> errorPromise = promise;
                return postErrorClosure()
                     .then(createScheduler(), new Function<Void, Integer>() {
                     @Override public Promise<Integer> call(Promise<Void> promise) {
                        // The cleanup has already run, so true tells cancel()'s follow-up to skip
                        // it.
                        if (internalCancelPromise != null)
                            return resolveCancellation(true);
                        return errorPromise;
                     }});
             }})
             .then(createScheduler(), new Function<Integer, Integer> () {
             // Clears working whatever the outcome, so configure() and cancel() see an idle object
             // afterwards.
             @Override public Promise<Integer> call(Promise<Integer> promise) {
                working = false;
                return promise;
             }});
    }

    /**
     * The mode decides how onIndex routes samples and whether postErrorClosure stops listening: 0
     * feeds live from notifications, 1 queues per peripheral, 2 feeds live from reads.
     */
    private static int SYNC_MODE_ONE_AT_A_TIME = 1, SYNC_MODE_READ = 2, SYNC_MODE_NORMAL = 0;
    private int syncMode = SYNC_MODE_NORMAL;

    /**
     * Starts notifications on both peripherals, sets their modes, then waits on
     * accumulatingPromise until onDoneAccumulating resolves it, the watchdog fails it or cancel()
     * cancels it; both notifications are stopped afterwards.
     */
    private Promise<Void> indexSyncTwoAtATime(final char collectionMode) {
        syncMode = SYNC_MODE_NORMAL;
        logger.debug("Doing: periph1.startIndexListening");
        //  start listening
        return periph1.startIndexListening(indexNotificationInterval)
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.startIndexListening");
                return periph2.startIndexListening(indexNotificationInterval);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.setMode");
                return periph1.setMode(BleDataParser.SM_CM_NONE, collectionMode);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.setMode");
                return periph2.setMode(BleDataParser.SM_CM_NONE, collectionMode);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("waiting");
                // Kept in a field so onDoneAccumulating, the watchdog and cancel() can each settle
                // it.
                accumulatingPromise = Promises.promise();
                watchdogRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (watchdogRunnable == null)   return;     //  Don't call twice
                        watchdogRunnable = null;
                        logger.debug("Doing: Watchdog termination");
                        accumulatingPromise.setError(new Exception("Index-Sync Watchdog termination"));
                    }
                };
                // With the defaults this fires after 12500 ms.
                asyncHandler.postDelayed(watchdogRunnable, pollingWatchdogTimeout);
                return accumulatingPromise;
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            // preCall runs before the error and cancel checks, so listening stops and the watchdog
            // is removed on success, watchdog failure or cancellation alike.
            @Override protected void preCall() {
                super.preCall();
                listeningForIndex = false;
                asyncHandler.removeCallbacks(watchdogRunnable);
                watchdogRunnable = null;
            }
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.stopIndexListening");
                return periph1.stopIndexListening();
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.stopIndexListening");
                return periph2.stopIndexListening();
            }});
    }

    /**
     * Variant that polls each peripheral's current index instead of using notifications; the read
     * loop runs beside the chain and stops once listeningForIndex is cleared.
     */
    private Promise<Void> indexSyncRead(final char collectionMode) {
        syncMode = SYNC_MODE_READ;
        logger.debug("Doing: periph1.setMode");
        return periph1.setMode(BleDataParser.SM_CM_NONE, collectionMode)
        .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.setMode");
                return periph2.setMode(BleDataParser.SM_CM_NONE, collectionMode);
            }})
        .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: read loop");
                // Started without waiting for it; this step resolves at once so the chain moves on
                // to the wait.
                readLoop1();
                return Promises.value((Void) null);
            }})
        .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("waiting");
                accumulatingPromise = Promises.promise();
                watchdogRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (watchdogRunnable == null)   return;     //  Don't call twice
                        watchdogRunnable = null;
                        logger.debug("Doing: Watchdog termination");
                        accumulatingPromise.setError(new Exception("Index-Sync Watchdog termination"));
                    }
                };
                asyncHandler.postDelayed(watchdogRunnable, pollingWatchdogTimeout);
                return accumulatingPromise;
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override protected void preCall() {
                super.preCall();
                // Clearing this also ends the read loop at its next check.
                listeningForIndex = false;
                asyncHandler.removeCallbacks(watchdogRunnable);
                watchdogRunnable = null;
            }
            // No notifications were started in this mode, so nothing needs stopping.
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                return Promises.value((Void) null);
            }});
    }

    /**
     * Samples queued per peripheral in the one-at-a-time modes, keyed 1 and 2; reset() keeps both
     * keys present.
     */
    private HashMap<Integer, ArrayList<IndexTimePair>> queues = new HashMap<>();

    //  stepId starts at 0
    private Integer stepId = 0;
    /**
     * Promises for the waits in the one-at-a-time modes, keyed by step number; onIndex resolves
     * the one matching stepId.
     */
    private HashMap<Integer, Promise<Void>> stepPromises = new HashMap<>();
    private Promise<Void> accumulatingPromise;
    private Runnable watchdogRunnable;

    /**
     * Collects from one peripheral at a time: periph1 listens until its queue holds
     * getSampleCountRequirement(1) samples, then periph2 the same, and the queued samples are then
     * replayed into the calculator.
     */
    private Promise<Void> indexSyncOneAtATime(final char collectionMode) {
        syncMode = SYNC_MODE_ONE_AT_A_TIME;
        logger.debug("Doing: periph1.setMode");
        return periph1.setMode(BleDataParser.SM_CM_NONE, collectionMode)
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.setMode");
                return periph2.setMode(BleDataParser.SM_CM_NONE, collectionMode);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                // Created before listening starts, so the first full queue in onIndex finds a
                // promise to resolve.
                stepPromises.put(0, Promises.promise());
                logger.debug("Doing: periph1.startIndexListening");
                return periph1.startIndexListening(indexNotificationInterval);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.waitForData");
                return stepPromises.get(0);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.stopIndexListening");
                return periph1.stopIndexListening();
            }})

            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                stepPromises.put(1, Promises.promise());
                logger.debug("Doing: periph2.startIndexListening");
                return periph2.startIndexListening(indexNotificationInterval);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.waitForData");
                return stepPromises.get(1);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.stopIndexListening");
                return periph2.stopIndexListening();
            }})

            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override protected void preCall() {
                super.preCall();
                listeningForIndex = false;
            }
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: feed calculator with data");
                ArrayList<IndexTimePair> queue1 = queues.get(1), queue2 = queues.get(2);
                // Fails with a bare Exception if either queue is short, e.g. fewer than 51 periph1
                // or 50 periph2 samples with the defaults.
                if (queue1 == null || queue2 == null || queue1.size() < getSampleCountRequirement(1) || queue2.size() < getSampleCountRequirement(2))
                    return Promises.error(new Exception());
                // Replay order is p1[0], p1[1], p2[0], p1[2], p2[1] and so on, so each periph2
                // sample follows a periph1 sample, as in live mode where ready1 must be set before
                // periph2 restarts the polls.
                onIndexTimePair(1, queue1.get(0));
                for (int i = 1;i < queue1.size();++i) {
                    onIndexTimePair(1, queue1.get(i));
                    onIndexTimePair(2, queue2.get(i-1));
                }
                return Promises.value((Void) null);
            }});
    }

    /**
     * Like indexSyncOneAtATime, but only one peripheral is connected while it collects: both are
     * disconnected, and after a 1000 ms pause each is reconnected, sampled and stopped in turn;
     * periph1 is reconnected at the end so both are connected for setIndexOffset.
     */
    private Promise<Void> indexSyncOneConnectionAtATime(final char collectionMode) {
        syncMode = SYNC_MODE_ONE_AT_A_TIME;
        logger.debug("Doing: periph1.setMode");
        return periph1.setMode(BleDataParser.SM_CM_NONE, collectionMode)
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.setMode");
                return periph2.setMode(BleDataParser.SM_CM_NONE, collectionMode);
            }})

            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.disconnect");
                return periph1.disconnect();
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.disconnect");
                return periph2.disconnect();
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: promisedWait(1000)");
                return promisedWait(1000);
            }})

            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.reconnect");
                return periph1.reconnect();
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                stepPromises.put(0, Promises.promise());
                logger.debug("Doing: periph1.startIndexListening");
                return periph1.startIndexListening(indexNotificationInterval);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.waitForData");
                return stepPromises.get(0);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.stopIndexListening");
                return periph1.stopIndexListening();
            }})

            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.disconnect");
                return periph1.disconnect();
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.reconnect");
                return periph2.reconnect();
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                stepPromises.put(1, Promises.promise());
                logger.debug("Doing: periph2.startIndexListening");
                return periph2.startIndexListening(indexNotificationInterval);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.waitForData");
                return stepPromises.get(1);
            }})
            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph2.stopIndexListening");
                return periph2.stopIndexListening();
            }})

            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override protected void preCall() {
                super.preCall();
                // Listening is cleared before periph1 reconnects, so its samples are no longer
                // queued.
                listeningForIndex = false;
            }
            @Override Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: periph1.reconnect");
                return periph1.reconnect();
            }})

            .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override public Promise<Void> subCall(Promise<Void> promise) {
                logger.debug("Doing: feed calculator with data");
                ArrayList<IndexTimePair> queue1 = queues.get(1), queue2 = queues.get(2);
                if (queue1 == null || queue2 == null || queue1.size() < getSampleCountRequirement(1) || queue2.size() < getSampleCountRequirement(2))
                    return Promises.error(new Exception());
                onIndexTimePair(1, queue1.get(0));
                for (int i = 1;i < queue1.size();++i) {
                    onIndexTimePair(1, queue1.get(i));
                    onIndexTimePair(2, queue2.get(i-1));
                }
                return Promises.value((Void) null);
            }});
    }

    /**
     * Each continuation gets its own scheduler from the library.
     */
    private static Scheduler createScheduler() {
        return Schedulers.newSimpleScheduler();
    }

    /**
     * Base for chain steps: preCall always runs first; then a pending cancel() ends the chain as
     * cancelled, an upstream error is passed on unchanged, and only a successful result reaches
     * subCall.
     */
    abstract class MyFunction<T, U> implements Function<T, U> {
        @Override
        public Promise<U> call(Promise<T> promise) {
            preCall();
            if (internalCancelPromise != null)
                return resolveCancellation(false);
            if (!promise.isSuccessful())
                return Promises.error(promise.getError());
            return subCall(promise);
        }
        protected void preCall() {}
        abstract Promise<U> subCall(Promise<T> promise);
    }

    /**
     * Reads periph1's index, feeds it as sample 1 timed at the response's middle time, waits one
     * interval and hands over to readLoop2; the two alternate until listeningForIndex is false. A
     * failed read or wait passes through MyFunction and ends the loop.
     */
    private void readLoop1() {
        if (!listeningForIndex)     return;
        periph1.getCurrentIndex()
        .then(createScheduler(), new MyFunction<BleDataParser.ReadResponse<Long>, Void>() {
            @Override Promise<Void> subCall(Promise<BleDataParser.ReadResponse<Long>> promise) {
                BleDataParser.ReadResponse<Long> response = promise.get();
                onIndex(1, response.getMiddleTime(), response.getResponse());
                return promisedWait(indexNotificationInterval);
            }})
        .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override Promise<Void> subCall(Promise<Void> promise) {
                readLoop2();
                return Promises.value((Void) null);
            }});
    }
    /**
     * Mirror of readLoop1 for periph2, handing back to readLoop1.
     */
    private void readLoop2() {
        if (!listeningForIndex)     return;
        periph2.getCurrentIndex()
        .then(createScheduler(), new MyFunction<BleDataParser.ReadResponse<Long>, Void>() {
            @Override Promise<Void> subCall(Promise<BleDataParser.ReadResponse<Long>> promise) {
                BleDataParser.ReadResponse<Long> response = promise.get();
                onIndex(2, response.getMiddleTime(), response.getResponse());
                return promisedWait(indexNotificationInterval);
            }})
        .then(createScheduler(), new MyFunction<Void, Void>() {
            @Override Promise<Void> subCall(Promise<Void> promise) {
                readLoop1();
                return Promises.value((Void) null);
            }});
    }

    /**
     * internalCancelPromise marks a pending cancel for the chain steps and is settled by
     * resolveCancellation with whether cleanup already ran; externalCancelPromise is what cancel()
     * callers wait on.
     */
    private Promise<Boolean> internalCancelPromise;
    private Promise<Void> externalCancelPromise;

    /**
     * With no sync running there is nothing to cancel. During accumulation, cancelling the
     * accumulating promise ends the chain, and cleanup runs here directly. At any other time a
     * cancel request is recorded and handled by the next chain step.
     */
    public Promise<Void> cancel() {
        if (!working)
            return Promises.value((Void) null);
        if (accumulatingPromise != null) {
            Promise<Void> p = accumulatingPromise;
            accumulatingPromise = null;
            p.cancel();
            asyncHandler.removeCallbacks(watchdogRunnable);
            watchdogRunnable = null;
            working = false;
            return postErrorClosure();
        }
        // Repeated calls before the chain reacts share one request and return the same promise.
        if (internalCancelPromise == null) {
            internalCancelPromise = Promises.promise();
            externalCancelPromise = internalCancelPromise
                 .then(createScheduler(), new Function<Boolean, Void>() {
                 @Override public Promise<Void> call(Promise<Boolean> p) {
                    // A failed or cancelled internal promise counts as cleanup not yet done.
                    boolean success = p.isSuccessful() ? p.get() : false;
                    // Cleared so a later run starts with no pending cancel.
                    internalCancelPromise = null;
                    externalCancelPromise = null;
                    if (success)
                        return Promises.value((Void) null);
                    return postErrorClosure();
                 }});
        }
        return externalCancelPromise;
    }

    /**
     * Hands over the accumulation result once: the field is cleared before resolving, so a
     * duplicate call returns early and a later cancel() takes the pending-request path instead of
     * cancelling a settled promise.
     */
    private void onDoneAccumulating() {
        Promise<Void> p;
        if ((p = accumulatingPromise) == null)
            return;
        accumulatingPromise = null;
        p.set(null);
    }

    private Promise<Void> waitPromise;
    /**
     * Only one promisedWait can be pending; this runnable resolves it and clears the slot.
     */
    private Runnable waitRunnable = new Runnable() {
        @Override
        public void run() {
            if (waitPromise != null) {
                waitPromise.set(null);
                waitPromise = null;
            }
        }
    };

    /**
     * Wraps the calculator's result as the offset written to periph2.
     */
    private Promise<Integer> processAccumulatedData() {
        return Promises.value(calc.getResult());
    }

    /**
     * Returns both peripherals to idle: stops notifications (skipped in read mode, which never
     * started them), then sets both modes to SM_CM_NONE and SM_TM_NONE. The steps are plain
     * Functions that ignore the previous result, so a failed step does not stop the rest.
     */
    private Promise<Void> postErrorClosure() {
        return Promises.value((Void) null)
             .then(createScheduler(), new Function<Void, Void>() {
             @Override public Promise<Void> call(Promise<Void> result) {
                if (syncMode == SYNC_MODE_READ)
                    return Promises.value((Void) null);
                logger.debug("Doing: periph1.stopIndexListening");
                return periph1.stopIndexListening();
             }})
             .then(createScheduler(), new Function<Void, Void>() {
             @Override public Promise<Void> call(Promise<Void> result) {
                if (syncMode == SYNC_MODE_READ)
                    return Promises.value((Void) null);
                logger.debug("Doing: periph2.stopIndexListening");
                return periph2.stopIndexListening();
             }})
             .then(createScheduler(), new Function<Void, Void>() {
             @Override public Promise<Void> call(Promise<Void> result) {
                logger.debug("Doing: periph1.setMode");
                return periph1.setMode(BleDataParser.SM_CM_NONE, BleDataParser.SM_TM_NONE);
             }})
             .then(createScheduler(), new Function<Void, Void>() {
             @Override public Promise<Void> call(Promise<Void> result) {
                logger.debug("Doing: periph2.setMode");
                return periph2.setMode(BleDataParser.SM_CM_NONE, BleDataParser.SM_TM_NONE);
             }});
    }

    /**
     * Gives the step an already cancelled promise to end the chain, clears working and signals
     * cancel()'s follow-up, where true means cleanup already ran. Only valid while
     * internalCancelPromise is set, which every caller checks first.
     */
    private <T> Promise<T> resolveCancellation(boolean result) {
        Promise<T> promise = Promises.promise();
        promise.cancel();
        working = false;
        internalCancelPromise.set(result);
        return promise;
    }

    /**
     * Resolves after waitTime ms on the handler's looper. A second call while one is pending fails
     * at once with a bare Exception rather than queueing.
     */
    public synchronized Promise<Void> promisedWait(int waitTime) {
        if (waitPromise != null) {
            return Promises.error(new Exception());
        }
        Promise<Void> promise = waitPromise = Promises.promise();
        asyncHandler.postDelayed(waitRunnable, waitTime);
        return promise;
    }
}

/*
 * Coordinates the wait for ad sources to finish loading and calls onTimeout if they do not finish
 * in time. phase moves from COLLECTING to WAITING in startWaiting, which posts timeoutTask on the
 * handler, and ends in CLOSED through close or fireTimeout. close cancels that task, clears
 * pendingSources and runs the callback that start stored. The ad-source failure and
 * multiple-loaded listener callbacks only post a DispatchedAction to the handler, so their
 * handling runs on the handler's thread.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdMultipleLoadedListener;
import com.anythink.core.api.ATAdSourceStatusListener;
import com.anythink.core.api.ATRequestingInfo;
import com.anythink.core.api.AdError;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AdLoadCollector implements ATAdMultipleLoadedListener, ATAdSourceStatusListener {

    public final Handler handler;
    public final Function0 onTimeout;

    /**
     * Starts as COLLECTING and becomes WAITING only in startWaiting; CLOSED is final, since no
     * method here leaves it.
     */
    public CollectorPhase phase;
    public Set pendingSources;
    public DispatchedAction pendingCallback;
    /**
     * Based on elapsedRealtime, so time spent in device sleep counts toward the deadline that
     * checkTimeout tests.
     */
    public long waitDeadline;

    public final PayloadTask timeoutTask;

    public AdLoadCollector(Handler handler, Function0 onTimeout) {
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        this.handler = handler;
        this.onTimeout = onTimeout;
        this.phase = CollectorPhase.COLLECTING;
        this.pendingSources = new LinkedHashSet();
        this.timeoutTask = new PayloadTask(this, (byte) 13);
    }

    /**
     * pendingCallback is set before either function runs, so a close() made from inside them
     * already runs it. Exceptions from onTrace are swallowed, so onComplete still runs.
     */
    public final void start(Function1 onComplete, Function1 onTrace) {
        pendingCallback = new DispatchedAction(this, onComplete, onTrace, (byte) 4);
        try {
            onTrace.invoke(this);
        } catch (Throwable ignored) {
        }
        try {
            onComplete.invoke(this);
        } catch (Throwable ignored) {
        }
    }

    public final void close() {
        // A repeated close returns here, so each stored pendingCallback runs at most once.
        if (phase == CollectorPhase.CLOSED) {
            return;
        }
        phase = CollectorPhase.CLOSED;
        handler.removeCallbacks(timeoutTask);
        pendingSources.clear();
        // The callback runs after phase is already CLOSED, so a close() nested inside it returns
        // at the guard.
        DispatchedAction pending = this.pendingCallback;
        if (pending != null) {
            pending.invoke();
        }
        this.pendingCallback = null;
    }

    public final boolean startWaiting(long delayMillis) {
        // Outside COLLECTING nothing changes; the result is true only if a wait is already
        // running, so a second call never posts a second task.
        if (phase != CollectorPhase.COLLECTING) {
            return isWaiting();
        }
        // With no pending sources or a delay of 0, the collector closes at once and returns false,
        // and onTimeout is never called.
        if (pendingSources.isEmpty() || delayMillis <= 0L) {
            close();
            return false;
        }
        phase = CollectorPhase.WAITING;
        waitDeadline = SystemClock.elapsedRealtime() + delayMillis;
        // The posted task and the deadline use the same delay; for example, a 3000 ms delay at
        // elapsed time 10000 gives a deadline of 13000.
        handler.postDelayed(timeoutTask, delayMillis);
        return true;
    }

    public final void checkTimeout() {
        // Lets a caller force the timeout when the posted task runs late: with a deadline of
        // 13000, a call at 13000 or later fires it.
        if (isWaiting() && SystemClock.elapsedRealtime() >= waitDeadline) {
            fireTimeout();
        }
    }

    public final boolean isWaiting() {
        return phase == CollectorPhase.WAITING;
    }

    public final void fireTimeout() {
        if (!isWaiting()) {
            return;
        }
        // close runs before onTimeout, so phase is CLOSED during the callback, and a later
        // fireTimeout from the task or from checkTimeout returns at the guard; onTimeout therefore
        // runs at most once per wait.
        close();
        onTimeout.invoke();
    }

    @Override
    public final void onAdMultipleLoaded(ATRequestingInfo atRequestingInfo) {
        DispatchedAction runnable = new DispatchedAction(this, atRequestingInfo, (byte) 3);
        HandlerPoster.post(handler, runnable);
    }

    @Override
    public final void onAdSourceAttempt(ATAdInfo atAdInfo) {
        // The attempt and filled callbacks only reject null and change no state.
        if (atAdInfo == null) {
            throw new NullPointerException("atAdInfo");
        }
    }

    @Override
    public final void onAdSourceBiddingAttempt(ATAdInfo atAdInfo) {
        if (atAdInfo == null) {
            throw new NullPointerException("atAdInfo");
        }
    }

    @Override
    public final void onAdSourceBiddingFail(ATAdInfo atAdInfo, AdError adError) {
        if (atAdInfo == null) {
            throw new NullPointerException("atAdInfo");
        }
        if (adError == null) {
            throw new NullPointerException("adError");
        }
        // Bidding failures and load failures build the same kind of action, so the handler treats
        // the two alike.
        DispatchedAction runnable = new DispatchedAction(this, atAdInfo, (byte) 2);
        HandlerPoster.post(handler, runnable);
    }

    @Override
    public final void onAdSourceBiddingFilled(ATAdInfo atAdInfo) {
        if (atAdInfo == null) {
            throw new NullPointerException("atAdInfo");
        }
    }

    @Override
    public final void onAdSourceLoadFail(ATAdInfo atAdInfo, AdError adError) {
        if (atAdInfo == null) {
            throw new NullPointerException("atAdInfo");
        }
        if (adError == null) {
            throw new NullPointerException("adError");
        }
        DispatchedAction runnable = new DispatchedAction(this, atAdInfo, (byte) 2);
        HandlerPoster.post(handler, runnable);
    }

    @Override
    public final void onAdSourceLoadFilled(ATAdInfo atAdInfo) {
        if (atAdInfo == null) {
            throw new NullPointerException("atAdInfo");
        }
    }
}

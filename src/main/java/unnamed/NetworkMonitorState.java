/*
 * Holds the mutable state of one network-callback registration, tied to an id that tunnelState
 * must still report as running. isCurrent checks under lock that an id and a callback still match.
 * reportIfCurrent uses that check to pass a status to reporter only for the live registration, so
 * late events from an old callback are ignored. scheduleCheck debounces checks on scheduler. reset
 * cancels the three futures, unregisters the callback through the ConnectivityManager from
 * connectivityProvider, and clears the other fields.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

public final class NetworkMonitorState {
   public long callbackId;
   public ScheduledFuture statusCheckFuture;
   public ScheduledFuture controlSyncFuture;
   public ScheduledFuture debounceFuture;
   public long counter;
   public NetworkChangeCallback networkCallback;
   public Network network;
   public boolean connected;
   public Boolean pendingReset;
   public final Function0 connectivityProvider;
   public final StateMachine tunnelState;
   public final ScheduledThreadPoolExecutor scheduler;
   public final ScheduledThreadPoolExecutor backgroundScheduler;
   public final BridgeAction connectionRefresh;
   public final LambdaInvoker reporter;
   /**
    * Monitor for isCurrent; isCurrentLocked expects its caller to hold it already.
    */
   public final Object lock;

   public NetworkMonitorState(Function0 connectivityProvider, StateMachine tunnelState, ScheduledThreadPoolExecutor scheduler, ScheduledThreadPoolExecutor backgroundScheduler, BridgeAction connectionRefresh, LambdaInvoker reporter) {
      // The getClass calls reject null for these three arguments; the other arguments are stored
      // unchecked.
      tunnelState.getClass();
      scheduler.getClass();
      backgroundScheduler.getClass();
      this.connectivityProvider = connectivityProvider;
      this.tunnelState = tunnelState;
      this.scheduler = scheduler;
      this.backgroundScheduler = backgroundScheduler;
      this.connectionRefresh = connectionRefresh;
      this.reporter = reporter;
      this.lock = new Object();
   }

   public final boolean isCurrent(long id, NetworkChangeCallback callback) {
      boolean current;
      synchronized (this.lock) {
         current = isCurrentLocked(id, callback);
      }
      return current;
   }

   /**
    * The caller must hold lock. This is true only when both id and callback match the current
    * registration and tunnelState still runs that id.
    */
   public final boolean isCurrentLocked(long id, NetworkChangeCallback callback) {
      return id == this.callbackId && this.networkCallback == callback && this.tunnelState.isRunning(id);
   }

   public final void reportIfCurrent(long id, NetworkChangeCallback callback, String status) {
      if (isCurrent(id, callback)) {
         // reporter receives the id together with the status.
         this.reporter.invoke(id, status);
      }
   }

   // replaces any pending check with a new one run after a short delay
   public final void scheduleCheck(long id, NetworkChangeCallback callback) {
      // Cancelling without interrupting lets a check that is already running finish. Only the
      // newest task survives: three calls 100 ms apart run one check 500 ms after the last call.
      Future previous = this.debounceFuture;
      if (previous != null) {
         previous.cancel(false);
      }
      NetworkCheckTask task = new NetworkCheckTask(this, id, callback, (byte) 3);
      TimeUnit unit = TimeUnit.MILLISECONDS;
      this.debounceFuture = this.scheduler.schedule(task, 500L, unit);
   }

   public final void reset() {
      Future future = this.statusCheckFuture;
      if (future != null) {
         future.cancel(false);
      }

      this.statusCheckFuture = null;
      future = this.controlSyncFuture;
      if (future != null) {
         future.cancel(false);
      }

      this.controlSyncFuture = null;
      future = this.debounceFuture;
      if (future != null) {
         future.cancel(false);
      }

      this.debounceFuture = null;
      NetworkChangeCallback callback = this.networkCallback;
      if (callback != null) {
         try {
            ((ConnectivityManager)this.connectivityProvider.invoke()).unregisterNetworkCallback(callback);
         } catch (Throwable e) {
         }
      }

      this.networkCallback = null;
      this.network = null;
      this.connected = false;
      this.pendingReset = null;
      // networkCallback is now null, so afterwards isCurrent is false for any non-null callback.
      this.callbackId = 0L;
   }
}

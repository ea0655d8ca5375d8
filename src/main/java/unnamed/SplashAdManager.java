/*
 * Runs a splash ad over an activity. load covers the activity's content view with a clickable
 * FrameLayout holding a SplashView placeholder, starts the ad load, and posts SplashTimeoutTask
 * runnables to the main looper after 4.5 s and 15 s. show hands the container to the ad once
 * SplashState reports it loaded and not yet shown or finished. destroy tears everything down,
 * guarded by SplashState.finished so the cleanup runs once, and calls onDismissed at most once. A
 * failure in loadAd or in showing ends in destroy.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.IATSplashEyeAd;
import com.app.res.R;
import com.eldelio.client.MainActivity;

public final class SplashAdManager {
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public final SplashState state = new SplashState();
   public FrameLayout container;
   public Callback onDismissed;
   public ATSplashAd splashAd;
   public View splashView;
   public SplashTimeoutTask fallbackTask;
   public boolean dismissHandled;
   public SplashTimeoutTask timeoutTask;
   public boolean shouldShow;

   public SplashAdManager() {
   }

   /**
    * The eye ad from extraInfo is destroyed on every call, even after teardown; any Throwable
    * there is ignored.
    */
   public final void destroy(ATSplashAdExtraInfo extraInfo) {
      if (extraInfo != null) {
         try {
            IATSplashEyeAd eyeAd = extraInfo.getAtSplashEyeAd();
            if (eyeAd != null) {
               eyeAd.destroy();
            }
         } catch (Throwable ignored) {
         }
      }

      SplashState state = this.state;
      // Setting finished first makes repeated calls skip the teardown and makes a later show do
      // nothing.
      if (!state.finished) {
         state.finished = true;
         SplashTimeoutTask timeoutTask = this.timeoutTask;
         Handler mainHandler = this.mainHandler;
         // Pending timeout and fallback tasks are removed so neither runs after teardown.
         if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
         }

         this.timeoutTask = null;
         SplashTimeoutTask fallbackTask = this.fallbackTask;
         if (fallbackTask != null) {
            mainHandler.removeCallbacks(fallbackTask);
         }

         this.fallbackTask = null;
         ATSplashAd ad = this.splashAd;
         // The field is cleared before destroyAd, so show and load no longer see this ad even if
         // destroyAd throws.
         this.splashAd = null;
         if (ad != null) {
            try {
               ad.destroyAd();
            } catch (Throwable ignored) {
            }
         }

         View splashView = this.splashView;
         if (splashView != null) {
            ViewParent parent = splashView.getParent();
            ViewGroup group;
            if (parent instanceof ViewGroup) {
               group = (ViewGroup) parent;
            } else {
               group = null;
            }

            if (group != null) {
               group.removeView(splashView);
            }
         }

         this.splashView = null;
         View container = this.container;
         if (container != null) {
            ViewParent parent = container.getParent();
            ViewGroup group;
            if (parent instanceof ViewGroup) {
               group = (ViewGroup) parent;
            } else {
               group = null;
            }

            if (group != null) {
               group.removeView(container);
            }
         }

         this.container = null;
         // dismissHandled limits the callback to one call; an exception from it is swallowed.
         if (!this.dismissHandled) {
            this.dismissHandled = true;

            try {
               Callback callback = this.onDismissed;
               if (callback != null) {
                  callback.invoke();
               }
            } catch (Throwable ignored) {
            }
         }
      }
   }

   /**
    * Does nothing unless shouldShow is true, an ad exists, and the state is loaded, not shown and
    * not finished; a finishing or destroyed activity leads to destroy instead.
    */
   public final void show(MainActivity activity) {
      if (this.shouldShow) {
         ATSplashAd ad = this.splashAd;
         if (ad != null) {
            SplashState s = this.state;
            if (s.loaded && !s.shown && !s.finished) {
               if (!activity.isFinishing() && !activity.isDestroyed()) {
                  Object result;
                  try {
                     // An ad that is not ready ends the splash instead of waiting.
                     if (!ad.isAdReady()) {
                        this.destroy(null);
                        return;
                     }

                     FrameLayout container = this.container;
                     // A missing container returns without destroy and without marking the ad
                     // shown.
                     if (container == null) {
                        return;
                     }

                     if (s.finished) {
                        return;
                     }

                     // shown is set before ad.show so a second call returns early, and the
                     // placeholder view is removed so the ad gets an otherwise empty container.
                     s.shown = true;
                     View splashView = this.splashView;
                     if (splashView != null) {
                        ViewParent parent = splashView.getParent();
                        ViewGroup group;
                        if (parent instanceof ViewGroup) {
                           group = (ViewGroup) parent;
                        } else {
                           group = null;
                        }

                        if (group != null) {
                           group.removeView(splashView);
                        }
                     }

                     this.splashView = null;
                     ad.show(activity, container);
                     result = UnitValue.INSTANCE;
                  } catch (Throwable e) {
                     result = new ResultFailure(e);
                  }

                  if (Results.exceptionOrNull(result) != null) {
                     this.destroy(null);
                  }
               } else {
                  this.destroy(null);
               }
            }
         }
      }
   }

   /**
    * Runs only while there is no ad, no container and no teardown, so a second call does nothing.
    */
   public final void load(MainActivity activity) {
      boolean finished = this.state.finished;
      if (!finished && this.splashAd == null && this.container == null) {
         Handler handler = this.mainHandler;
         // The 15000 ms fallback is posted only if none is pending.
         if (!finished && this.fallbackTask == null) {
            SplashTimeoutTask fallback = new SplashTimeoutTask(this, (byte) 1);
            handler.postDelayed(fallback, 15000L);
            this.fallbackTask = fallback;
         }

         ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
         FrameLayout ctr = new FrameLayout(activity);
         ctr.setBackgroundColor(activity.getColor(R.color.splash_background));
         ctr.setClickable(true);
         Object created;
         try {
            // A SplashView that fails to build is dropped, and the container is added without it.
            created = new SplashView(activity);
         } catch (Throwable e) {
            created = new ResultFailure(e);
         }

         View view = (View) (created instanceof ResultFailure ? null : created);
         this.splashView = view;
         if (view != null) {
            ctr.addView(view, -1, -1);
         }

         this.container = ctr;
         root.addView(ctr, -1, -1);
         // The listener receives this manager and the activity; the 4500 ms timeout is posted
         // right after the ad is created.
         ATSplashAd ad = new ATSplashAd(activity, "YOUR_PLACEMENT_ID", new SplashAdListener(this, activity), 3500);
         this.splashAd = ad;
         SplashTimeoutTask timeout = new SplashTimeoutTask(this, (byte) 0);
         handler.postDelayed(timeout, 4500L);
         this.timeoutTask = timeout;

         Object result;
         try {
            ad.loadAd();
            result = UnitValue.INSTANCE;
         } catch (Throwable e) {
            result = new ResultFailure(e);
         }

         // A throw from loadAd tears everything down at once, including both posted tasks and the
         // container.
         if (Results.exceptionOrNull(result) != null) {
            this.destroy(null);
         }
      }
   }
}

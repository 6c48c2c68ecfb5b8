package welvabex.kitchen.table.sets;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** An abstract class representing a helper class for interstitial ad display. */
public abstract class InterstitialHelperBase {

  private Runnable pendingAction;
  static Context appContext;
  static AudioItem pendingAudioItem;
  static boolean awaitingPause;
  static AudioServiceReceiver audioReceiver;

  boolean enabled = true;

  /**
   * The action runs at most once. It is cleared after running, so later state checks find nothing
   * to run.
   */
  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }

  /** Returns when the pending action should run, as one of the {@link AdState} values. */
  protected abstract int getState();

  protected abstract boolean tryShowAd(Activity activity);

  /**
   * Stores the action to run around the ad and shows the ad. Runs the action
   * right away if the ad is not ready.
   */
  public final boolean showAd(Runnable pendingAction) {
    this.pendingAction = pendingAction;

    // With RUN_BEFORE_SHOW the action has already run and been cleared here, so the second check
    // below finds nothing to run.
    if (getState() == AdState.RUN_BEFORE_SHOW) {
      runPendingAction();
      AdLoader.onInterstitialDone();
    }

    boolean ready = isAdReady();
    // When no ad is ready, the action runs at once, whatever the state. The return value tells the
    // caller whether an ad was ready.
    if (!ready || getState() == AdState.RUN_AFTER_SHOW) {
      runPendingAction();
      AdLoader.onInterstitialDone();
    }

    return ready;
  }

  protected void onAdDisplayed(Activity activity){}

  protected abstract boolean isAdLoaded();

  protected abstract boolean isAdReady();

  protected final void onActivityPaused() {
    // RUN_ON_DESTROY actions also run on pause, so by onActivityDestroyed they have usually
    // already run.
    if (getState() == AdState.RUN_ON_PAUSE || getState() == AdState.RUN_ON_DESTROY) {
      runPendingAction();
    }
    AdLoader.onInterstitialDone();
  }

  protected final void onActivityDestroyed() {
    if (getState() == AdState.RUN_ON_DESTROY) {
      runPendingAction();
    }
    AdLoader.onInterstitialDone();
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {

    /** Action name to check against upon audio playback state changes. */
    private static final String AUDIO_PLAYBACK_STATE_CHANGED = "";

    /** Extra key holding the name of the reported playback state. */
    private static final String AUDIO_PLAYBACK_STATE_EXTRA =
        "";

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && AUDIO_PLAYBACK_STATE_CHANGED.equals(intent.getAction
          ())) {
        String playbackStateName =
            intent.getStringExtra(AUDIO_PLAYBACK_STATE_EXTRA);
        // The extra must exactly name a PlaybackState.State constant, since valueOf accepts
        // nothing else.
        PlaybackState.State playbackState =
            PlaybackState.State.valueOf(playbackStateName);
        switch (playbackState) {
          case Paused:
            // Only the first Paused after awaitingPause is set captures the item, because the flag
            // is cleared right after.
            if (awaitingPause) {
              pendingAudioItem =
                  intent.getParcelableExtra("");
              awaitingPause = false;
            }
            break;
          default:
            break;
        }
      }
    }
  }
}

package welvabex.kitchen.table.sets;

/** Audio playback states reported to InterstitialHelperBase.AudioServiceReceiver. */
final class PlaybackState {
    enum State {
        Paused
    }

    private PlaybackState() {}
}

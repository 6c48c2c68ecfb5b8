package welvabex.kitchen.table.sets;

/** When an interstitial helper runs its pending action. */
final class AdState {
    static final int RUN_BEFORE_SHOW = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_PAUSE = 2;
    static final int RUN_ON_DESTROY = 3;

    private AdState() {}
}

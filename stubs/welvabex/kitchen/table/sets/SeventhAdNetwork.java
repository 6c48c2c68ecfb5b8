package welvabex.kitchen.table.sets;

/** Stand-in for an ad network SDK this app does not use: disabled, it never shows an ad. */
public final class SeventhAdNetwork extends UnusedAdNetwork {
}

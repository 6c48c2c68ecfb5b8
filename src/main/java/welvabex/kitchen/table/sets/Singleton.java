/*
 * Holder-idiom singleton: the private constructor runs once, when Holder is first initialized on
 * access to INSTANCE.
 */
package welvabex.kitchen.table.sets;

@SuppressWarnings("unused")
public final class Singleton {
    private Singleton() {}

    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }
}

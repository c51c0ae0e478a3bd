/*
 * initialize runs no code, so calling it any number of times has no effect.
 */
package init;

/** Process-wide set-up, run once before the first MessengerIpcClient is built; this library needs none yet. */
public final class LibraryInitializer {
    public static void initialize() {
    }
}

/*
 * Tracks per thread whether a customer import runs, as a nesting depth: betreten increments,
 * verlassen decrements but never below zero, istAktiv means depth above zero.
 */
package util;

/**
 * Thread-lokaler, verschachtelbarer Zaehler, ob gerade ein Kunden-Import laeuft.
 */
public final class KundenImportContext {

    private static final ThreadLocal<Integer> TIEFE = ThreadLocal.withInitial(() -> 0);

    private KundenImportContext() {
    }

    public static boolean istAktiv() {
        return TIEFE.get() > 0;
    }

    public static void betreten() {
        TIEFE.set(TIEFE.get() + 1);
    }

    public static void verlassen() {
        int t = TIEFE.get() - 1;
        TIEFE.set(Math.max(0, t));
    }
}

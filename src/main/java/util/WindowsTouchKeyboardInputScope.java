package util;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Setzt auf Windows den Eingabebereich (InputScope) für Textfelder,
 * sodass die Touchtastatur passend gerendert wird (z. B. rein numerische Tastatur für Telefonnummer).
 * <p>
 * Nutzt {@code SetInputScope} aus msctf.dll. Die Speicher-Arena wird nur <strong>einmal</strong> bei der
 * ersten Nutzung angelegt. Fehler beim Laden oder Aufruf werden nur protokolliert – diese Klasse wirft
 * keine Ausnahme.
 */
public final class WindowsTouchKeyboardInputScope {

    /** Allgemeine Eingabe (Standard-Tastatur). */
    public static final int IS_DEFAULT = 0x0000;

    /** Rein numerisch (z. B. PIN, Postleitzahl). */
    public static final int IS_DIGITS = 0x001c;

    /** Telefonnummer vollständig inkl. Ländervorwahl. */
    public static final int IS_TELEPHONE_FULLTELEPHONENUMBER = 0x0020;

    private static final LogManager LOG = LogManager.getInstance();

    /** Hält die FFM-Arena am Leben, damit msctf.dll bei Nutzung geladen bleibt. */
    private static Object ffmArena;

    private static volatile MethodHandle setInputScope;
    private static volatile boolean loadAttempted;
    private static volatile boolean loadOk;

    private WindowsTouchKeyboardInputScope() {}

    /** Lädt {@code SetInputScope} einmalig (nur auf Windows); weitere Aufrufe tun nichts. */
    private static void ensureLoaded() {
        if (loadAttempted) {
            return;
        }
        synchronized (WindowsTouchKeyboardInputScope.class) {
            if (loadAttempted) {
                return;
            }
            // Set before the OS check and the load, so non-Windows or a failed load is never
            // retried. Later attach calls just see loadOk false.
            loadAttempted = true;
            // Defaults to an empty name, so a missing property counts as non-Windows.
            String os = System.getProperty("os.name", "").toLowerCase();
            if (!os.contains("win")) {
                return;
            }
            try {
                loadFfmSetInputScope();
                // loadOk becomes true only when a downcall handle was actually built.
                loadOk = setInputScope != null;
            } catch (ClassNotFoundException e) {
                LOG.logDebug("WindowsTouchKeyboardInputScope: java.lang.foreign nicht verfuegbar (JDK zu alt): "
                        + e.getMessage());
            } catch (Throwable t) {
                LOG.logDebug("WindowsTouchKeyboardInputScope: Initialisierung fehlgeschlagen: " + t.getMessage());
            }
        }
    }

    private static void loadFfmSetInputScope() throws Throwable {
        // Every FFM type is reached by reflection so the class still loads on JDKs without
        // java.lang.foreign. There the missing class arrives in ensureLoaded as
        // ClassNotFoundException.
        Class<?> arenaClass = Class.forName("java.lang.foreign.Arena");
        // An ofAuto arena is released only once unreachable. Keeping it in a static field keeps
        // the library lookup, and with it msctf.dll, alive.
        ffmArena = arenaClass.getMethod("ofAuto").invoke(null);
        Class<?> symbolLookupClass = Class.forName("java.lang.foreign.SymbolLookup");
        Method libraryLookup = symbolLookupClass.getMethod("libraryLookup", String.class, arenaClass);
        Object lookup = libraryLookup.invoke(null, "msctf.dll", ffmArena);
        Method find = lookup.getClass().getMethod("find", String.class);
        Object optional = find.invoke(lookup, "SetInputScope");
        Method orElse = optional.getClass().getMethod("orElse", Object.class);
        // find returns an Optional; orElse(null) maps a missing symbol to null so it joins the
        // NULL-segment check below.
        Object sym = orElse.invoke(optional, (Object) null);
        Class<?> memorySegmentClass = Class.forName("java.lang.foreign.MemorySegment");
        Object nullSeg = memorySegmentClass.getField("NULL").get(null);
        if (sym == null || sym.equals(nullSeg)) {
            LOG.logDebug("WindowsTouchKeyboardInputScope: SetInputScope nicht in msctf.dll gefunden");
            return;
        }
        Class<?> memoryLayoutClass = Class.forName("java.lang.foreign.MemoryLayout");
        Class<?> valueLayoutClass = Class.forName("java.lang.foreign.ValueLayout");
        Object javaInt = valueLayoutClass.getField("JAVA_INT").get(null);
        Object address = valueLayoutClass.getField("ADDRESS").get(null);
        Class<?> fdClass = Class.forName("java.lang.foreign.FunctionDescriptor");
        Method of = fdClass.getMethod("of", memoryLayoutClass, memoryLayoutClass, memoryLayoutClass);
        // Describes SetInputScope(HWND, InputScope) with an int HRESULT return. applyScope ignores
        // that return value, so a failing HRESULT is never logged.
        Object fd = of.invoke(null, javaInt, address, javaInt);
        Class<?> linkerClass = Class.forName("java.lang.foreign.Linker");
        Object linker = linkerClass.getMethod("nativeLinker").invoke(null);
        Method downcall = linkerClass.getMethod("downcallHandle", memorySegmentClass, fdClass);
        Object mh = downcall.invoke(linker, sym, fd);
        setInputScope = (MethodHandle) mh;
    }

    /**
     * Hängt an das Textfeld einen FocusListener: Beim Fokus wird der angegebene InputScope gesetzt,
     * beim Fokusverlust {@link #IS_DEFAULT}. Beim Fokus wird <strong>nur auf „Bereitschaft“</strong> reagiert:
     * (1) HWND schon da → anwenden; (2) sonst <strong>einmal</strong> im nächsten EDT-Tick erneut HWND
     * holen → anwenden. Kein Polling, keine Wiederholungen. Nichts tun, wenn kein HWND erreichbar.
     * Keine Aktion auf nicht-Windows oder wenn die Reflection-Initialisierung fehlgeschlagen ist.
     *
     * @param field          Textfeld
     * @param scopeOnFocus   InputScope-Wert (z. B. {@link #IS_DIGITS} für PIN, {@link #IS_TELEPHONE_FULLTELEPHONENUMBER} für Telefonnummer)
     */
    public static void attach(JTextComponent field, int scopeOnFocus) {
        if (field == null) {
            return;
        }
        ensureLoaded();
        if (!loadOk) {
            return;
        }
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                applyWhenReady(field, scopeOnFocus);
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Focus loss resets to IS_DEFAULT through the same readiness path, so the reset
                // may land one EDT tick later.
                applyWhenReady(field, IS_DEFAULT);
            }
        });
    }

    /**
     * „Bereit“ = HWND vorhanden. Wenn nicht: genau <strong>einmal</strong> im nächsten EDT-Tick erneut
     * prüfen, sofern das Feld anzeigbar ist. Wenn dann noch kein HWND da ist, wird kein InputScope gesetzt.
     */
    private static void applyWhenReady(JTextComponent field, int scope) {
        Runnable task = () -> {
            Long hwnd = tryGetHwnd(field);
            if (hwnd != null) {
                applyScope(hwnd, scope);
                return;
            }
            if (field.isDisplayable()) {
                // The peer may not have a handle yet at focus time. It is checked exactly once
                // more on the next EDT tick, never again.
                SwingUtilities.invokeLater(() -> {
                    Long hwndAgain = tryGetHwnd(field);
                    if (hwndAgain != null) {
                        applyScope(hwndAgain, scope);
                    }
                });
            }
            // else: Nicht anzeigbar → kein Repeat, kein InputScope
        };
        // Peer and handle lookups always run on the EDT: directly if already there, otherwise
        // queued.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    private static void applyScope(long hwnd, int scope) {
        MethodHandle mh = setInputScope;
        if (!loadOk || mh == null) {
            return;
        }
        try {
            Class<?> memorySegmentClass = Class.forName("java.lang.foreign.MemorySegment");
            // The downcall's first parameter is ADDRESS, so the raw handle value is wrapped as a
            // segment at that address.
            Object hwndSeg = memorySegmentClass.getMethod("ofAddress", long.class).invoke(null, hwnd);
            mh.invokeWithArguments(hwndSeg, scope);
        } catch (ClassNotFoundException e) {
            LOG.logDebug("WindowsTouchKeyboardInputScope: FFM beim Aufruf nicht verfuegbar");
        } catch (Throwable t) {
            LOG.logDebug("WindowsTouchKeyboardInputScope: SetInputScope fehlgeschlagen: " + t.getMessage());
        }
    }

    private static Long tryGetHwnd(Component c) {
        // A non-displayable component has no peer, so no handle can exist.
        if (c == null || !c.isDisplayable()) {
            return null;
        }
        try {
            Object peer = getAwtPeer(c);
            if (peer == null) {
                return null;
            }
            Class<?> peerClass = peer.getClass();
            Method method = null;
            // Both spellings are tried and the first declared method found is used. If neither
            // exists, no handle is returned.
            for (String name : new String[]{"getHWnd", "getHwnd"}) {
                try {
                    method = peerClass.getDeclaredMethod(name);
                    break;
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            Object result = method.invoke(peer);
            // Only Long or Integer results count as a handle; an Integer is widened. Anything else
            // yields null.
            if (result instanceof Long) {
                return (Long) result;
            }
            if (result instanceof Integer) {
                return ((Integer) result).longValue();
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Holt die AWT-Peer-Instanz (reflexiv). */
    private static Object getAwtPeer(Component c) {
        try {
            // Field names are tried in order; if neither exists, the public getPeer method is the
            // fallback.
            for (String fieldName : new String[]{"peer", "peerInstance"}) {
                try {
                    Field f = Component.class.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    return f.get(c);
                } catch (NoSuchFieldException ignored) {
                }
            }
            Method m = Component.class.getMethod("getPeer");
            return m.invoke(c);
        } catch (ReflectiveOperationException | SecurityException ignored) {
            return null;
        }
    }

}

/*
 * Finds the operating system's PDF printer and collects the PDF files its queue writes, so a
 * printing test can check real output. pdfDrucker gives the service to print on, or null so the
 * test can skip. After printing, the test calls neueAuftraege with the time taken before the job
 * and part of the expected file name. It then polls the user's PDF folder and the spool folders
 * until a finished file appears.
 */
package testsupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Die Druckwarteschlange "PDF" (CUPS mit cups-pdf): jeder Auftrag landet als PDF-Datei im Ordner
 * des druckenden Benutzers (Standard {@code ~/PDF}) oder bei anonymen Aufträgen im Spool-Ordner.
 */
public final class Druckwarteschlange {

    public static final String NAME = "PDF";

    private Druckwarteschlange() {
    }

    /**
     * Der PDF-Drucker des Betriebssystems oder null, wenn es keinen Druckdienst gibt. Auch null ohne
     * Bildschirm: die Tests laufen mit java.awt.headless=false, und Java rastert Druckseiten über AWT.
     */
    public static PrintService pdfDrucker() {
        if (System.getenv("DISPLAY") == null) {
            return null;
        }
        // With a null flavor and null attributes every installed print service is listed; only the
        // one whose name equals NAME exactly (case-sensitive) is taken.
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (NAME.equals(s.getName())) {
                return s;
            }
        }
        return null;
    }

    /** Wartet bis 30 s auf PDF-Dateien, die nach {@code seitMillis} entstanden sind und {@code namensteil} im Namen tragen. */
    public static List<File> neueAuftraege(long seitMillis, String namensteil) throws InterruptedException {
        String benutzer = System.getProperty("user.name");
        File[] ordner = {new File(System.getenv("HOME"), "PDF"), new File("/var/spool/cups-pdf", benutzer),
            new File("/var/spool/cups-pdf/ANONYMOUS")};
        List<File> neu = new ArrayList<>();
        // At most 60 rounds of 500 ms, about 30 s. The loop ends after the first round that finds
        // any file, so files of the same job that finish later are not waited for.
        for (int i = 0; i < 60 && neu.isEmpty(); i++) {
            Thread.sleep(500);
            for (File o : ordner) {
                File[] dateien = o.listFiles((d, n) -> n.endsWith(".pdf") && n.contains(namensteil));
                // listFiles gives null for a folder that does not exist, which is treated here as
                // an empty folder.
                for (File f : dateien != null ? dateien : new File[0]) {
                    // cups-pdf schreibt die Datei zuerst und benennt sie nicht um: nur fertige, lesbare Dateien zählen
                    if (f.lastModified() >= seitMillis - 1000 && f.canRead() && f.length() > 0
                            && System.currentTimeMillis() - f.lastModified() > 500) {
                        neu.add(f);
                    }
                }
            }
        }
        return neu;
    }
}

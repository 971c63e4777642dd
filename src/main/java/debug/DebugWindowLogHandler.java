/*
 * Java logging handler that sends each accepted record to the debug log window as formatted text,
 * but only while Config reports debug mode as enabled. It buffers nothing, so flush and close do
 * no work.
 */
package debug;

import core.Config;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Leitet Log-Einträge an das Debug-Log-Fenster weiter.
 * Gibt ohne aktiven Debug-Modus nichts aus.
 */
public final class DebugWindowLogHandler extends Handler {

	public DebugWindowLogHandler() {
		setLevel(Level.ALL);
		setFormatter(new SimpleFormatter());
	}

	@Override
	public void publish(LogRecord record) {
		if (record == null || !isLoggable(record)) {
			return;
		}
		// Any exception while reading the debug flag counts as debug mode being off, so a logging
		// call never fails because of it.
		try {
			if (!Config.isDebugModeEnabled()) {
				return;
			}
		} catch (Exception ex) {
			return;
		}
		String line;
		try {
			line = getFormatter().format(record);
		} catch (Exception ex) {
			// If formatting fails, a plain fallback is used: the level, the raw unformatted
			// message and a line separator.
			line = record.getLevel() + " " + record.getMessage() + System.lineSeparator();
		}
		FrameDebugLog.appendTextAsync(line);
	}

	@Override
	public void flush() {
		// nichts zu zwischenspeichern
	}

	@Override
	public void close() {
		flush();
	}
}

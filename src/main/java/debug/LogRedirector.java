/*
 * Replaces System.out and System.err with auto-flushing UTF-8 print streams whose bytes go to the
 * debug log window. restoreSystemOut puts back the streams captured at class load. A static flag
 * makes repeated calls to either method do nothing until the other one has run.
 */
package debug;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Leitet System.out und System.err an das Debug-Log-Fenster weiter
 */
public class LogRedirector {

	/**
	 * Captured when the class initializes, so restore returns to the streams that were set at that
	 * moment.
	 */
	private static PrintStream originalOut = System.out;
	private static PrintStream originalErr = System.err;
	private static boolean isRedirected = false;

	/**
	 * Leitet System.out und System.err an das Debug-Log-Fenster weiter
	 */
	public static void redirectSystemOut() {
		if (isRedirected) {
			return;
		}

		// PrintStream mit UTF-8 Encoding
		PrintStream customOut = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// A single byte is appended as one char with the same numeric value.
				FrameDebugLog.appendTextAsync(String.valueOf((char) b));
			}

			@Override
			public void write(byte[] b, int off, int len) {
				try {
					// Decodes only the written slice as UTF-8, the same charset the PrintStream
					// uses to encode it.
					String text = new String(b, off, len, StandardCharsets.UTF_8);
					FrameDebugLog.appendTextAsync(text);
				} catch (Exception e) {
					// The fallback decodes with the platform default charset.
					FrameDebugLog.appendTextAsync(new String(b, off, len));
				}
			}
		}, true, StandardCharsets.UTF_8); // autoFlush=true, UTF-8 Encoding

		PrintStream customErr = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				FrameDebugLog.appendTextAsync(String.valueOf((char) b));
			}

			@Override
			public void write(byte[] b, int off, int len) {
				try {
					String text = new String(b, off, len, StandardCharsets.UTF_8);
					FrameDebugLog.appendTextAsync(text);
				} catch (Exception e) {
					FrameDebugLog.appendTextAsync(new String(b, off, len));
				}
			}
		}, true, StandardCharsets.UTF_8); // autoFlush=true, UTF-8 Encoding

		System.setOut(customOut);
		System.setErr(customErr);
		// The flag is set only after both streams have been swapped.
		isRedirected = true;
	}

	/**
	 * Stellt System.out und System.err wieder her
	 */
	public static void restoreSystemOut() {
		if (!isRedirected) {
			return;
		}

		System.setOut(originalOut);
		System.setErr(originalErr);
		// After a restore, the next redirect builds fresh stream objects.
		isRedirected = false;
	}
}

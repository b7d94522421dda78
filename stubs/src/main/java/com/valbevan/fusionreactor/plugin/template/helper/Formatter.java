// Stand-in for the host (the APM agent), which is not available: formats values for templates and logs.
package com.valbevan.fusionreactor.plugin.template.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Formatter {
	public static DateFormat getTimeFormat() {
		return new SimpleDateFormat("HH:mm:ss");
	}

	public static DateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public static DateFormat getFullDateTimeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/** "1234567" gives "1,234,567"; text that is not a whole number is returned as it is. */
	public static String addCommas(String number) {
		try {
			return String.format(Locale.ROOT, "%,d", Long.parseLong(number));
		} catch (NumberFormatException e) {
			return number;
		}
	}

	/** Two decimals: "2.345" gives "2.35". */
	public static String round(String number) {
		try {
			return String.format(Locale.ROOT, "%.2f", Double.parseDouble(number));
		} catch (NumberFormatException e) {
			return number;
		}
	}

	public static String formatAsRoundedString(Double value) {
		return round(String.valueOf(value));
	}

	public static String formatAsPercentage(double value) {
		return String.format(Locale.ROOT, "%.1f%%", value);
	}

	public static String formatBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
		return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
	}

	public static String formatDurationInMs(long ms) {
		return addCommas(String.valueOf(ms)) + " ms";
	}

	public static String htmlEscape(String text) {
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

/*
 * Converts a compact duration string such as "30s" or "2d" into milliseconds.
 */
package org.galderen.anticheat.core.utils;

public class AnticheatUtils {
    public static long parseDuration(String durationStr) {
        if (durationStr == null || durationStr.isEmpty()) {
            throw new IllegalArgumentException("Duration cannot be empty");
        }
        // Digits and non-digits are gathered separately from the whole string, so "90m" gives
        // number "90" and unit "m", but "1h30m" gives "130" and "hm" and then fails the unit
        // switch, as do "10 s" or "-5s".
        String number = durationStr.replaceAll("[^0-9]", "");
        String unit = durationStr.replaceAll("[0-9]", "").toLowerCase();
        if (number.isEmpty() || unit.isEmpty()) {
            throw new IllegalArgumentException("Invalid duration format");
        }
        
        // A digit run too large for a long makes parseLong throw NumberFormatException.
        long value = Long.parseLong(number);
        long multiplier;
        switch (unit) {
            case "s":
                multiplier = 1000L;
                break;
            case "m":
                multiplier = 60 * 1000L;
                break;
            case "h":
                multiplier = 60 * 60 * 1000L;
                break;
            case "d":
                multiplier = 24 * 60 * 60 * 1000L;
                break;
            default:
                throw new IllegalArgumentException("Invalid time unit. Use s, m, h, or d");
        }
        
        // For "90m": 90 * 60000 = 5400000 ms.
        return value * multiplier;
    }
}

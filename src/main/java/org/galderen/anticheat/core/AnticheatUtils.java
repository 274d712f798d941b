/*
 * Converts a duration such as "90m" into milliseconds by separating its digits from its other
 * characters and scaling by the unit.
 */
package org.galderen.anticheat.core;

public class AnticheatUtils {
    public static long parseDuration(String durationStr) {
        if (durationStr == null || durationStr.isEmpty()) {
            throw new IllegalArgumentException("Duration cannot be empty");
        }

        // Digits are taken from anywhere in the string, so "1h30" reads as 130 hours; spaces,
        // signs or extra letters leave an unmatched unit and throw.
        String numberPart = durationStr.replaceAll("[^0-9]", "");
        String unitPart = durationStr.replaceAll("[0-9]", "").toLowerCase();

        if (numberPart.isEmpty() || unitPart.isEmpty()) {
            throw new IllegalArgumentException("Invalid duration format");
        }

        long number = Long.parseLong(numberPart);
        long multiplier;

        switch (unitPart) {
            case "s": multiplier = 1000L; break;
            case "m": multiplier = 1000L * 60; break;
            case "h": multiplier = 1000L * 60 * 60; break;
            case "d": multiplier = 1000L * 60 * 60 * 24; break;
            default: throw new IllegalArgumentException("Invalid time unit. Use s, m, h, or d");
        }

        // For "2h": 2 × 3,600,000 = 7,200,000; digit strings beyond the long range make parseLong
        // throw instead.
        return number * multiplier;
    }
}

/*
 * Decides whether a failed Creator channel request is retried and how long to wait, and maps error
 * codes to Dutch messages for the user.
 */
package eu.galvivo.creator.mobile;

/** Bounded retry policy and user-facing messages for Creator channel failures. */
public final class CreatorRecovery {
    public static final int MAX_ATTEMPTS = 6;
    private CreatorRecovery() {}

    /**
     * 401 and 403 are never temporary, and channel_request_failed counts as temporary only with a
     * 5xx status.
     */
    public static boolean temporary(int status, String code) {
        return status != 401 && status != 403 && ("creator_channel_not_active".equals(code)
                || "creator_channel_unavailable".equals(code)
                || "creator_channel_timeout".equals(code)
                || "creator_channel_not_connected".equals(code)
                || "controller_unreachable".equals(code)
                || ("channel_request_failed".equals(code) && status >= 500));
    }

    public static boolean retry(boolean enabled, boolean credentials, boolean ready,
                                int attempts, int status, String code) {
        // attempts is zero-based: values 0 to 5 may retry, and 6 or more stop.
        return enabled && credentials && ready && attempts >= 0 && attempts < MAX_ATTEMPTS
                && temporary(status, code);
    }

    public static long delay(int attempt) {
        // Doubles from one second and caps at eight: attempt 0 waits 1000 ms, 1 waits 2000, 2
        // waits 4000, and 3 or later waits 8000. Negative attempts count as 0.
        return Math.min(8000L, 1000L << Math.min(Math.max(0, attempt), 3));
    }

    public static String message(String code) {
        if ("creator_busy".equals(code)) return "Hive voert een andere opdracht uit. Je tekst blijft bewaard; wacht tot die opdracht klaar is.";
        if ("autonomous_disabled".equals(code)) return "Schakel autonoom ontwikkelen eerst in.";
        if ("autonomous_command_failed".equals(code) || "channel_request_failed".equals(code))
            return "De opdracht is niet bevestigd. Vernieuw de ontwikkelstatus; je tekst blijft bewaard.";
        if (code != null && code.startsWith("creator_channel_"))
            return "Creator wordt bijgewerkt of is tijdelijk niet bereikbaar. Opnieuw verbinden…";
        // Unknown codes are returned unchanged, null included.
        return code;
    }
}

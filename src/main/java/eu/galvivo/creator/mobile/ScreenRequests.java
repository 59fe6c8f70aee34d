/*
 * Lets callers drop stale responses by tracking a screen counter and the newest request number for
 * each section. enter starts a new screen and forgets all sections. begin issues a Ticket, and
 * accepts holds only for a ticket from the current screen that is still its section's latest.
 */
package eu.galvivo.creator.mobile;

import java.util.HashMap;
import java.util.Map;

/** Herkent verouderde tab- en schermantwoorden: alleen het nieuwste verzoek per sectie op het huidige scherm telt. */
public final class ScreenRequests {
    public static final class Ticket {
        private final long screen;
        private final long request;
        private final String section;
        private Ticket(long screen, long request, String section) {
            this.screen = screen;
            this.request = request;
            this.section = section;
        }
    }

    private long screen = 0;
    private long request = 0;
    private final Map<String, Long> latest = new HashMap<>();

    public long enter() {
        latest.clear();
        return ++screen;
    }

    public long screen() { return screen; }

    public Ticket begin(String section) {
        request += 1;
        latest.put(section, request);
        return new Ticket(screen, request, section);
    }

    /**
     * Example: begin("a") twice gives requests 1 and 2, so the first ticket is rejected; after
     * enter both are.
     */
    public boolean accepts(Ticket ticket) {
        Long current = latest.get(ticket.section);
        return ticket.screen == screen && current != null && current == ticket.request;
    }
}

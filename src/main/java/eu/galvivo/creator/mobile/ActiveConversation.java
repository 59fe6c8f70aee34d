/*
 * Captures one check of the laptop's active conversation, read from a JSON state object, next to
 * the conversation the phone is showing and the time of the check. current requires a connection,
 * matching ids and a check no older than 15 seconds; canSend and canStop add idle or
 * busy-with-a-turn conditions on top, and label tells which condition failed.
 */
package eu.galvivo.creator.mobile;

import org.json.JSONObject;

public final class ActiveConversation {
    public final String viewedId;
    public final String activeId;
    public final String activeTurn;
    public final String project;
    public final boolean busy;
    public final boolean connected;
    public final long checkedAt;

    public ActiveConversation(String viewedId, JSONObject state, long checkedAt) {
        this.viewedId = viewedId;
        activeId = state.optString("threadId", "");
        activeTurn = state.optString("turnId", "");
        project = state.optString("project", "");
        busy = state.optBoolean("busy");
        connected = state.optBoolean("connected", false);
        this.checkedAt = checkedAt;
    }

    public boolean current(long now) {
        // With checkedAt 100000, now 115000 still counts but 115001 does not; a now earlier than
        // checkedAt also fails.
        return connected && viewedId.equals(activeId) && now >= checkedAt && now - checkedAt <= 15_000L;
    }

    public boolean canSend(long now) {
        return current(now) && !busy;
    }

    public boolean canStop(long now) {
        return current(now) && busy && !activeTurn.isEmpty() && !activeTurn.equals("null");
    }

    public String label(long now) {
        if (!connected || now < checkedAt || now - checkedAt > 15_000L) {
            return "Actief laptopgesprek nog niet bevestigd · je tekst blijft bewaard";
        }
        if (!viewedId.equals(activeId)) {
            return "Je bekijkt een ander gesprek · kies Opties → Activeer dit gesprek";
        }
        if (busy) return "Actief op de laptop · Hive werkt…";
        return "Actief op de laptop · klaar voor je bericht";
    }
}

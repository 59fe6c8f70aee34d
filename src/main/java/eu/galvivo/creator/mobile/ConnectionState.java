/*
 * Tracks one pairing's connection state and turns it into a Dutch status line. Check results
 * arrive as event calls that move the state. label reads the state, and for ONLINE it picks a text
 * from the Creator flags and how recent the last successful checks were. Every method is
 * synchronized on the instance, so events and label calls from different threads see consistent
 * fields.
 */
package eu.galvivo.creator.mobile;

/** Thread-safe model for the visible connection state. */
public final class ConnectionState {
    public enum State { UNPAIRED, UNKNOWN, CHECKING, ONLINE, OFFLINE, UNAUTHORIZED }

    /**
     * Timestamps stay -1 until a check succeeds; label reads creatorRecovering only while ONLINE.
     */
    private State state=State.UNPAIRED; private String name=""; private long verifiedAt=-1; private long creatorVerifiedAt=-1; private boolean creatorRecovering=false;

    /**
     * Resets all fields: an unpaired phone starts UNPAIRED, and a stored pairing starts UNKNOWN.
     */
    public synchronized void initialize(boolean paired,String deviceName){ state=paired?State.UNKNOWN:State.UNPAIRED; name=deviceName==null?"":deviceName; verifiedAt=-1; creatorVerifiedAt=-1; creatorRecovering=false; }
    /**
     * A recheck never downgrades ONLINE, so the online label stays visible while checking, nor
     * leaves UNAUTHORIZED or UNPAIRED, which only verified or initialize leave.
     */
    public synchronized void checking(){ if(state!=State.ONLINE&&state!=State.UNAUTHORIZED&&state!=State.UNPAIRED)state=State.CHECKING; }
    public synchronized void verified(long time){ state=State.ONLINE; verifiedAt=time; }
    /** Records that both the phone session and the Creator are reachable. */
    public synchronized void creatorVerified(long time){ verified(time); creatorVerifiedAt=time; creatorRecovering=false; }
    /**
     * Leaves state unchanged, so an ONLINE phone shows the Creator reconnect text instead of
     * dropping to OFFLINE.
     */
    public synchronized void creatorUnavailable(){ creatorRecovering=true; creatorVerifiedAt=-1; }
    public synchronized boolean creatorRecovering(){ return creatorRecovering; }
    /**
     * Null or empty names are ignored, so a known name is kept.
     */
    public synchronized void deviceName(String value){ if(value!=null&&!value.isEmpty())name=value; }
    /**
     * Unlike checking, a failure does downgrade ONLINE to OFFLINE.
     */
    public synchronized void failed(){ if(state!=State.UNAUTHORIZED&&state!=State.UNPAIRED)state=State.OFFLINE; }
    /**
     * verifiedAt is kept, but the new state hides it until a later verified call.
     */
    public synchronized void unauthorized(){ state=State.UNAUTHORIZED; creatorVerifiedAt=-1; creatorRecovering=false; }
    public synchronized State state(){ return state; }

    public synchronized String label(long nowMillis){
        switch(state){
            case UNPAIRED: return "Telefoon nog niet gekoppeld \u00b7 open Koppelen";
            case CHECKING: return "Verbinding met Hive wordt gecontroleerd\u2026";
            case UNKNOWN: return "Koppeling bewaard \u00b7 verbinding nog niet gecontroleerd";
            case OFFLINE: return "Hive niet bereikbaar \u00b7 controleer netwerk of beveiligde verbinding";
            case UNAUTHORIZED: return "Koppeling niet meer geldig \u00b7 koppel deze telefoon opnieuw";
            case ONLINE:
            default: return onlineLabel(nowMillis);
        }
    }

    /**
     * The texts are tried in order: a Creator reconnect, then a Creator check within the last
     * 60000 ms, then a phone check within 60000 ms. Example: with verifiedAt 1000, now 61000 still
     * shows the paired text and now 61001 the stale one. A clock earlier than the stamp also
     * counts as stale.
     */
    private String onlineLabel(long now){
        String display = name.isEmpty() ? "jouw telefoon" : name;
        if(creatorRecovering) return "Telefoon gekoppeld \u00b7 Creator opnieuw verbinden\u2026";
        if(creatorVerifiedAt>=0 && now>=creatorVerifiedAt && now-creatorVerifiedAt<=60000) return "Creator online \u00b7 "+display;
        if(now>=verifiedAt && now-verifiedAt<=60000) return "Telefoon gekoppeld: "+display+" \u00b7 Creator-status wordt gecontroleerd";
        return "Laatst verbonden: "+display+" \u00b7 opnieuw controleren";
    }
}

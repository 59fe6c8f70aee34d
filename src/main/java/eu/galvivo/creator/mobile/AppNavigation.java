/*
 * Static rules that turn app keys into web paths and localised labels, build the overflow menu for
 * a user role, normalise language codes and work out which tab a loaded URL belongs to. The
 * methods share no state.
 */
package eu.galvivo.creator.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Pure routing, menu and label rules. */
public final class AppNavigation {
    /**
     * Tab keys; route gives paths for the first three, while more has no route and only a label.
     */
    public static final String[] TABS = {"chat", "projects", "account", "more"};

    /**
     * Returns null for any key not listed, including more, updates, automatic and nexusworld, so
     * callers must handle null. computers reuses the account page with a fragment.
     */
    public static String route(String key) {
        switch (key) {
            case "chat": return "/werkruimte";
            case "projects": return "/resultaten";
            case "account": return "/account";
            case "computers": return "/account#computers";
            case "documents": return "/documenten";
            case "tools": return "/tools";
            case "creator": return "/creator";
            case "products": return "/producten";
            case "website": return "/";
            case "evolution": return "/evolutie";
            case "admin": return "/beheer";
            case "research": return "/onderzoek";
            case "learning": return "/leercentrum";
            default: return null;
        }
    }

    /**
     * The order is fixed: updates, automatic, nexusworld, then operator-only entries, then entries
     * for operators and customers, then products and website. enabled holds Dutch feature names,
     * and documents, research and creator are added only when their feature is absent. For
     * example, customer with enabled {creator} gives updates, automatic, nexusworld, computers,
     * documents, research, products, website. Any other role gets five entries, and enabled is not
     * read.
     */
    public static List<String> menu(String role, Set<String> enabled) {
        List<String> keys = new ArrayList<>(Arrays.asList("updates", "automatic"));
        keys.add("nexusworld");
        if ("operator".equals(role)) keys.addAll(Arrays.asList("admin", "learning", "evolution", "tools"));
        if ("operator".equals(role) || "customer".equals(role)) {
            keys.add("computers");
            if (!enabled.contains("documenten")) keys.add("documents");
            if (!enabled.contains("onderzoek")) keys.add("research");
            if (!enabled.contains("creator")) keys.add("creator");
        }
        keys.add("products");
        keys.add("website");
        return keys;
    }

    public static String label(String key, String language) {
        // Index 0 is Dutch and 2 is Polish; any other value, including null, picks English.
        // Unknown keys come back unchanged.
        int index = "nl".equals(language) ? 0 : "pl".equals(language) ? 2 : 1;
        switch (key) {
            case "chat": return "Chat";
            case "projects": return new String[]{"Projecten", "Projects", "Projekty"}[index];
            case "account": return new String[]{"Account", "Account", "Konto"}[index];
            case "computers": return new String[]{"Mijn computers", "My computers", "Moje komputery"}[index];
            case "documents": return new String[]{"Documenten", "Documents", "Dokumenty"}[index];
            case "research": return new String[]{"Onderzoek", "Research", "Badania"}[index];
            case "tools": return new String[]{"Tools & playbooks", "Tools & playbooks", "Narzędzia i instrukcje"}[index];
            case "creator": return "Creator";
            case "more": return "Nexus";
            case "updates": return new String[]{"Controleren op updates", "Check for updates", "Sprawdź aktualizacje"}[index];
            case "automatic": return new String[]{"Automatische updates", "Automatic updates", "Automatyczne aktualizacje"}[index];
            case "products": return new String[]{"Producten", "Products", "Produkty"}[index];
            case "website": return new String[]{"Website", "Website", "Witryna"}[index];
            case "evolution": return new String[]{"Evolutie", "Evolution", "Ewolucja"}[index];
            case "admin": return new String[]{"Beheer", "Administration", "Administracja"}[index];
            case "learning": return new String[]{"Leercentrum", "Learning centre", "Centrum nauki"}[index];
            case "nexusworld": return new String[]{"NEXUS Wereldcentrum", "NEXUS World Center", "Centrum Świata NEXUS"}[index];
            default: return key;
        }
    }

    public static String language(String value) {
        // Lowercases the value and keeps the part before the first hyphen or underscore. So nl-BE
        // gives nl, and pt_BR gives pt, which falls back to en just as null does.
        String code = value == null ? "" : value.toLowerCase(Locale.ROOT).split("[-_]")[0];
        return Arrays.asList("nl", "en", "pl").contains(code) ? code : "en";
    }

    /**
     * Maps a loaded URL to its tab key, but only for URLs that WebChatPolicy.trusted accepts.
     * /werkruimte and its subpaths give chat, /resultaten or /projecten give projects, account
     * paths give account, and anything else gives null.
     */
    public static String selected(String rawUrl) {
        if (rawUrl == null || !WebChatPolicy.trusted(rawUrl)) return null;
        try {
            URI uri = new URI(rawUrl);
            String path = uri.getPath();
            if ("/werkruimte".equals(path) || path.startsWith("/werkruimte/")) return "chat";
            if ("/resultaten".equals(path) || "/projecten".equals(path)) return "projects";
            if ("/account".equals(path) || path.startsWith("/account/")) return "account";
            // A login page is assigned to the tab it redirects to: the first next parameter is
            // decoded and mapped like a path, e.g. /login?next=%2Fwerkruimte%2F42 gives chat. No
            // query or no next gives account, and a next to another page gives null.
            if ("/login".equals(path)) {
                String query = uri.getRawQuery();
                if (query == null) return "account";
                for (String pair : query.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals <= 0 || !"next".equals(pair.substring(0, equals))) continue;
                    String next = URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                    if ("/werkruimte".equals(next) || next.startsWith("/werkruimte/")) return "chat";
                    if ("/resultaten".equals(next) || "/projecten".equals(next)) return "projects";
                    if ("/account".equals(next) || next.startsWith("/account/")) return "account";
                    return null;
                }
                return "account";
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private AppNavigation() {}
}

/*
 * Holds a fixed table of Dutch interface strings with English and Polish renderings, and converts
 * Dutch text into the language stored in the app's preferences. Callers pass text to t or items
 * along with a Context. selected reads the stored language code, and translate does the lookup. It
 * tries an exact table hit first, then splits multi-line text on newlines and compound labels on '
 * · ' and translates each piece, then applies prefix and pattern rules for text that ends in a
 * variable value. Text that no rule recognises comes back unchanged, and so does all text when the
 * code is 'nl'. The table is filled once during class initialisation and is only read afterwards.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/** Translates the app's Dutch UI text to English or Polish; Dutch is the default language. */
public final class AppLanguage {
    /**
     * Maps each Dutch source string, matched exactly and case-sensitively, to an array whose slot
     * 0 is English and slot 1 is Polish. translate indexes by those positions, so every value
     * needs at least two elements, or a Polish lookup throws ArrayIndexOutOfBoundsException. A
     * LinkedHashMap matters because the prefix loop in translate walks entries in insertion order
     * and stops at the first match, so an entry's place in this block decides which prefix key
     * wins. Putting an existing key again replaces its array but keeps the key's original
     * position.
     */
    private static final Map<String, String[]> WORDS = new LinkedHashMap<>();
    static {
        // Runs once during class initialisation, which completes before any static method of the
        // class can execute, so readers on any thread see the full table; nothing in this class
        // adds entries afterwards. Keys must reproduce the text the screens pass in character for
        // character, including the Unicode ellipsis, typographic apostrophes, circled and bullet
        // symbols, the middle dot and trailing spaces. A near miss falls through to the fallback
        // rules and is usually returned in Dutch.
        WORDS.put("BEVEILIGD UPDATECENTRUM", new String[]{"SECURE UPDATE CENTER", "CENTRUM BEZPIECZNYCH AKTUALIZACJI"});
        WORDS.put("GEÏNSTALLEERDE VERSIE", new String[]{"INSTALLED VERSION", "ZAINSTALOWANA WERSJA"});
        // The check mark and its space are part of the key, so the bare word without them does not
        // match this entry; the same holds for the bullet-prefixed status labels that follow.
        WORDS.put("✓ ONDERTEKEND", new String[]{"✓ SIGNED", "✓ PODPISANA"});
        WORDS.put("● CONTROLE ACTIEF", new String[]{"● CHECK IN PROGRESS", "● TRWA SPRAWDZANIE"});
        WORDS.put("● VERBINDING NODIG", new String[]{"● CONNECTION REQUIRED", "● WYMAGANE POŁĄCZENIE"});
        WORDS.put("● GEREED VOOR INSTALLATIE", new String[]{"● READY TO INSTALL", "● GOTOWE DO INSTALACJI"});
        WORDS.put("● UPDATE GEVONDEN", new String[]{"● UPDATE AVAILABLE", "● AKTUALIZACJA DOSTĘPNA"});
        WORDS.put("● LAATSTE STATUS", new String[]{"● LATEST STATUS", "● OSTATNI STAN"});
        // Long messages are matched only as a whole key. If one character differs, this text has
        // no newline or ' · ' to split on and no prefix rule fits, so the whole sentence is
        // returned in Dutch.
        WORDS.put("De updateserver is tijdelijk niet bereikbaar. Je app en instellingen blijven behouden; probeer opnieuw wanneer de verbinding is hersteld.",
                new String[]{"The update server is temporarily unavailable. Your app and settings are preserved; retry when the connection is restored.",
                "Serwer aktualizacji jest tymczasowo niedostępny. Aplikacja i ustawienia zostają zachowane; spróbuj ponownie później."});
        WORDS.put("De openbare server of gekoppelde HIVE-gateway antwoordt niet. Je bestaande app blijft werken.",
                new String[]{"Neither the public server nor your paired HIVE gateway is responding. Your installed app remains available.",
                "Serwer publiczny ani sparowana brama HIVE nie odpowiadają. Zainstalowana aplikacja pozostaje dostępna."});
        // This key itself contains ' · '. Because translate tries the exact key before splitting,
        // the label is translated as one unit. Had the lookup missed, the two halves would be
        // looked up separately and, since neither is a key, both would stay Dutch.
        WORDS.put("Beveiligde, ondertekende updates · installatie na Android-bevestiging.",
                new String[]{"Secure, signed updates · install only after Android confirmation.",
                "Bezpieczne, podpisane aktualizacje · instalacja po potwierdzeniu w Androidzie."});
        WORDS.put("Android controleert op de achtergrond. Beveiligde updates installeren nooit zonder jouw bevestiging. Je account en instellingen blijven behouden.",
                new String[]{"Android checks in the background. Secure updates never install without your confirmation. Your account and settings remain unchanged.",
                "Android sprawdza aktualizacje w tle. Bezpieczne aktualizacje nie instalują się bez Twojego potwierdzenia. Konto i ustawienia pozostają bez zmian."});
        // The key holds the circled-i symbol followed by two spaces; text built with a single
        // space there will not match.
        WORDS.put("ⓘ  Verbindingshulp", new String[]{"ⓘ  Connection help", "ⓘ  Pomoc z połączeniem"});
        WORDS.put("HIVE updateverbinding", new String[]{"HIVE update connection", "Połączenie aktualizacji HIVE"});
        WORDS.put("Als hive-intelligence.nl niet bereikbaar is, kun je een update ophalen via een eerder gekoppelde HIVE-MIND gateway. Hiervoor moet je op hetzelfde netwerk zijn en moet de pairing geldig zijn. Je kunt een ondertekend APK-bestand ook handmatig installeren. Verwijder je bestaande app niet.",
                new String[]{"When updates.example is unreachable, a previously paired HIVE-MIND gateway can deliver updates on the same network. Pairing must still be valid. You may also install a signed APK manually. Do not uninstall your existing app.",
                "Gdy updates.example jest niedostępna, wcześniej sparowana brama HIVE-MIND może dostarczać aktualizacje w tej samej sieci. Parowanie musi być ważne. Możesz też ręcznie zainstalować podpisany plik APK. Nie odinstalowuj obecnej aplikacji."});
        WORDS.put("Terug", new String[]{"Back", "Wstecz"});
        // Ends in ': ', so besides an exact hit it acts as a prefix key: 'Geïnstalleerd: 5.2'
        // becomes 'Installed: 5.2' or 'Zainstalowano: 5.2', with everything after the prefix
        // copied untranslated. It also matches the longer installed-app phrase further down, which
        // is why translate tests that longer phrase before it runs the prefix loop.
        WORDS.put("Geïnstalleerd: ", new String[]{"Installed: ", "Zainstalowano: "});
        WORDS.put("Controleren op updates", new String[]{"Check for updates", "Sprawdź aktualizacje"});
        WORDS.put("Update downloaden", new String[]{"Download update", "Pobierz aktualizację"});
        WORDS.put("Update installeren", new String[]{"Install update", "Zainstaluj aktualizację"});
        WORDS.put("Versiegeschiedenis", new String[]{"Version history", "Historia wersji"});
        WORDS.put("Android plant controles op de achtergrond. Automatisch downloaden installeert niets zonder jouw Android-bevestiging. Je account en instellingen blijven behouden.",
                new String[]{"Android schedules background checks. Automatic downloads do not install anything without your Android confirmation. Your account and preferences are retained.",
                "Android planuje sprawdzanie w tle. Automatyczne pobieranie niczego nie instaluje bez potwierdzenia w Androidzie. Konto i ustawienia zostają zachowane."});
        WORDS.put("Open een versie om de wijzigingen te lezen. Oude versies zijn ter informatie; de app installeert uitsluitend een gecontroleerde nieuwere versie.",
                new String[]{"Open a version to read its changes. Older versions are for reference; the app installs only a verified newer version.",
                "Otwórz wersję, aby przeczytać zmiany. Starsze wersje służą jako informacja; aplikacja instaluje tylko zweryfikowaną nowszą wersję."});
        WORDS.put("Hive Chat op de website", new String[]{"Hive Chat on the website", "Hive Chat w witrynie"});
        WORDS.put("Geen browser beschikbaar.", new String[]{"No browser available.", "Brak dostępnej przeglądarki."});
        // Prefix key for a version value; 'Beschikbare versie: 3.0.1' becomes 'Available version:
        // 3.0.1' in English. It is reached only after the exact lookup and the newline and ' · '
        // splits have not produced a result.
        WORDS.put("Beschikbare versie: ", new String[]{"Available version: ", "Dostępna wersja: "});
        WORDS.put("Download geannuleerd. Je kunt opnieuw proberen.", new String[]{"Download cancelled. You can try again.", "Pobieranie anulowane. Możesz spróbować ponownie."});
        WORDS.put("Download gecontroleerd. Klaar om te installeren.", new String[]{"Download verified. Ready to install.", "Pobieranie zweryfikowane. Gotowe do instalacji."});
        WORDS.put("Er is een nieuwe versie beschikbaar.", new String[]{"A new version is available.", "Dostępna jest nowa wersja."});
        WORDS.put("Een andere updatecontrole is bezig. Even wachten…", new String[]{"Another update check is running. Please wait…", "Trwa inne sprawdzanie aktualizacji. Poczekaj…"});
        WORDS.put("Update afgewezen: het bestand of de ondertekening klopt niet. Controleer opnieuw.", new String[]{"Update rejected: the file or signature is invalid. Check again.", "Aktualizacja odrzucona: plik lub podpis jest nieprawidłowy. Sprawdź ponownie."});
        WORDS.put("Updatecontrole of download niet gelukt. Controleer je verbinding en probeer opnieuw.", new String[]{"Update check or download failed. Check your connection and try again.", "Sprawdzanie lub pobieranie nie powiodło się. Sprawdź połączenie i spróbuj ponownie."});
        WORDS.put("Controleren op app-updates…", new String[]{"Checking for app updates…", "Sprawdzanie aktualizacji aplikacji…"});
        // Prefix key for progress text: 'Downloaden: 40%' yields 'Downloading: 40%' or
        // 'Pobieranie: 40%'. The key on its own, with nothing after it, is found by the direct
        // lookup instead.
        WORDS.put("Downloaden: ", new String[]{"Downloading: ", "Pobieranie: "});
        WORDS.put("Bestand controleren…", new String[]{"Verifying file…", "Weryfikowanie pliku…"});
        WORDS.put("Sta Hive Chat toe om deze update te installeren. Android vraagt daarna om bevestiging.", new String[]{"Allow Hive Chat to install this update. Android will then ask you to confirm.", "Zezwól Hive Chat na instalację aktualizacji. Android poprosi następnie o potwierdzenie."});
        WORDS.put("Bevestig de installatie in Android. Je account en instellingen blijven behouden.", new String[]{"Confirm installation in Android. Your account and preferences are retained.", "Potwierdź instalację w Androidzie. Konto i ustawienia zostają zachowane."});
        WORDS.put("Installatie niet gestart. Controleer opnieuw of download de update opnieuw.", new String[]{"Installation did not start. Check again or download the update again.", "Instalacja nie rozpoczęła się. Sprawdź lub pobierz aktualizację ponownie."});
        WORDS.put("Installatietoestemming niet verleend. Je kunt het later opnieuw proberen.", new String[]{"Installation permission was not granted. You can try again later.", "Nie udzielono zgody na instalację. Możesz spróbować ponownie później."});
        WORDS.put("Android-installatie gesloten. Als de app niet is bijgewerkt, kies opnieuw Installeren.", new String[]{"Android installer closed. If the app was not updated, choose Install again.", "Instalator Androida zamknięty. Jeśli aplikacja nie została zaktualizowana, wybierz ponownie Instaluj."});
        // The bare word is a separate key from 'Geïnstalleerd: ', so a standalone label and a
        // prefixed value go through different paths in translate.
        WORDS.put("Geïnstalleerd", new String[]{"Installed", "Zainstalowano"});
        WORDS.put("Wijzigingen bekijken", new String[]{"View changes", "Zobacz zmiany"});
        WORDS.put("Wijzigingen verbergen", new String[]{"Hide changes", "Ukryj zmiany"});
        WORDS.put("Geen aanvullende release-informatie.", new String[]{"No additional release information.", "Brak dodatkowych informacji o wydaniu."});
        // Lower-case keys only match lower-case input, because lookups are case-sensitive. A
        // fragment like this can still be reached as one part after translate splits a label on '
        // · '; for example, 'Update klaar · tik om te installeren' becomes 'Update ready · tap to
        // install'.
        WORDS.put("tik om te installeren", new String[]{"tap to install", "dotknij, aby zainstalować"});
        WORDS.put("Instellingen", new String[]{"Settings", "Ustawienia"});
        WORDS.put("Weergave en taal", new String[]{"Appearance and language", "Wygląd i język"});
        WORDS.put("Taal", new String[]{"Language", "Język"});
        WORDS.put("Thema", new String[]{"Theme", "Motyw"});
        WORDS.put("Verbinding", new String[]{"Connection", "Połączenie"});
        // The English value equals the key, but the entry is still needed so Polish gets
        // 'Aktualizacje'; without it, Polish would fall through every rule and keep the Dutch
        // word.
        WORDS.put("Updates", new String[]{"Updates", "Aktualizacje"});
        WORDS.put("App-updates", new String[]{"App updates", "Aktualizacje aplikacji"});
        WORDS.put("Opties", new String[]{"Options", "Opcje"});
        WORDS.put("Gesprekken", new String[]{"Conversations", "Rozmowy"});
        WORDS.put("Nieuw gesprek", new String[]{"New conversation", "Nowa rozmowa"});
        WORDS.put("Taken", new String[]{"Tasks", "Zadania"});
        WORDS.put("Beheer", new String[]{"Management", "Zarządzanie"});
        WORDS.put("Koppelen", new String[]{"Pair device", "Połącz urządzenie"});
        WORDS.put("Sluiten", new String[]{"Close", "Zamknij"});
        WORDS.put("Annuleren", new String[]{"Cancel", "Anuluj"});
        WORDS.put("Verstuur", new String[]{"Send", "Wyślij"});
        WORDS.put("Stop", new String[]{"Stop", "Zatrzymaj"});
        WORDS.put("Gereed", new String[]{"Done", "Gotowe"});
        WORDS.put("Uitgevoerd", new String[]{"Executed", "Wykonano"});
        WORDS.put("Afgerond", new String[]{"Completed", "Ukończono"});
        WORDS.put("Niet gelukt", new String[]{"Failed", "Nie udało się"});
        WORDS.put("Bezig", new String[]{"Working", "W toku"});
        WORDS.put("In wachtrij", new String[]{"Queued", "W kolejce"});
        // Two Dutch phrasings of the same state map to identical translations. Each phrasing needs
        // its own key because lookup is by exact text, not by meaning.
        WORDS.put("In de wachtrij", new String[]{"Queued", "W kolejce"});
        WORDS.put("Gestopt", new String[]{"Stopped", "Zatrzymano"});
        WORDS.put("Stoppen…", new String[]{"Stopping…", "Zatrzymywanie…"});
        WORDS.put("Status onbekend", new String[]{"Status unknown", "Status nieznany"});
        WORDS.put("Ingeschakeld", new String[]{"Enabled", "Włączone"});
        WORDS.put("Uitgeschakeld", new String[]{"Disabled", "Wyłączone"});
        WORDS.put("Inschakelen", new String[]{"Enable", "Włącz"});
        WORDS.put("Uitschakelen", new String[]{"Disable", "Wyłącz"});
        // Contains ' · ' yet is translated as a whole by the exact lookup. Splitting would not
        // give this result, since the first half is not a key on its own and would stay Dutch.
        WORDS.put("Mobiele bediening · Hive-Mind", new String[]{"Mobile control · Hive-Mind", "Sterowanie mobilne · Hive-Mind"});
        WORDS.put("Computers en uitrol", new String[]{"Computers and rollout", "Komputery i wdrażanie"});
        WORDS.put("Nieuwe computers werken pas na jouw Akkoord. Uitrol gebruikt een geteste versie en wacht tot de computer vrij is.",
                new String[]{"New computers need your approval. Rollouts use a tested version and wait until the computer is idle.",
                "Nowe komputery wymagają Twojej zgody. Wdrażanie używa przetestowanej wersji i czeka, aż komputer będzie wolny."});
        WORDS.put("Je bestaande gesprekken blijven bewaard. Het nieuwe gesprek wordt in het geopende laptopproject aangemaakt.",
                new String[]{"Your conversations are kept. A new conversation opens in the current laptop project.",
                "Twoje rozmowy zostają zachowane. Nowa rozmowa powstanie w otwartym projekcie na laptopie."});
        WORDS.put("Probeer opnieuw", new String[]{"Try again", "Spróbuj ponownie"});
        WORDS.put("Beheer vernieuwen", new String[]{"Refresh management", "Odśwież zarządzanie"});
        WORDS.put("Schakel netwerkbeheer eerst in op de hoofd-Creator.", new String[]{"Enable network management on the main Creator first.", "Najpierw włącz zarządzanie siecią w głównym Creatorze."});
        WORDS.put("Privénetwerk scannen", new String[]{"Scan private network", "Skanuj sieć prywatną"});
        WORDS.put("Update-uitrol", new String[]{"Update rollout", "Wdrażanie aktualizacji"});
        WORDS.put("Uitrol hervatten", new String[]{"Resume rollout", "Wznów wdrażanie"});
        WORDS.put("Uitrol pauzeren", new String[]{"Pause rollout", "Wstrzymaj wdrażanie"});
        WORDS.put("Uitrol stoppen", new String[]{"Stop rollout", "Zatrzymaj wdrażanie"});
        WORDS.put("Nog geen aanmeldingen. Installeer Hive Creator Connect op een computer en gebruik de eenmalige koppelcode.",
                new String[]{"No enrollments yet. Install Hive Creator Connect on a computer and use the one-time pairing code.",
                "Brak zgłoszeń. Zainstaluj Hive Creator Connect na komputerze i użyj jednorazowego kodu parowania."});
        WORDS.put("Wacht op jouw akkoord", new String[]{"Waiting for your approval", "Oczekuje na Twoją zgodę"});
        WORDS.put("Toegang ingetrokken", new String[]{"Access revoked", "Dostęp cofnięty"});
        WORDS.put("Akkoord", new String[]{"Approve", "Zatwierdź"});
        WORDS.put("Computer toelaten?", new String[]{"Approve this computer?", "Zatwierdzić ten komputer?"});
        WORDS.put("Afwijzen", new String[]{"Reject", "Odrzuć"});
        WORDS.put("Selecteer voor uitrol: ", new String[]{"Select for rollout: ", "Wybierz do wdrażania: "});
        // This key ends in a plain space, not ': ', so the prefix loop skips it and it only
        // matches as exact text. Text that continues after these words is not translated by this
        // entry.
        WORDS.put("Chat op ", new String[]{"Chat on ", "Czat na "});
        WORDS.put("Remote desktop", new String[]{"Remote desktop", "Pulpit zdalny"});
        WORDS.put("Naam bewerken", new String[]{"Edit name", "Edytuj nazwę"});
        WORDS.put("Computernaam bewerken", new String[]{"Edit computer name", "Edytuj nazwę komputera"});
        WORDS.put("Apparaatnaam", new String[]{"Device name", "Nazwa urządzenia"});
        WORDS.put("Diagnose", new String[]{"Diagnostics", "Diagnostyka"});
        WORDS.put("Controleren en herstellen", new String[]{"Check and repair", "Sprawdź i napraw"});
        WORDS.put("Herstel", new String[]{"Repair", "Naprawa"});
        WORDS.put("Vorige versie", new String[]{"Previous version", "Poprzednia wersja"});
        WORDS.put("Terugzetten aangevraagd", new String[]{"Rollback requested", "Zażądano przywrócenia"});
        WORDS.put("Toegang intrekken", new String[]{"Revoke access", "Cofnij dostęp"});
        WORDS.put("Toegang intrekken?", new String[]{"Revoke access?", "Cofnąć dostęp?"});
        WORDS.put("Uitrollen naar selectie", new String[]{"Roll out to selection", "Wdróż na wybranych"});
        WORDS.put("Selecteer computers en een geteste versie", new String[]{"Select computers and a tested version", "Wybierz komputery i przetestowaną wersję"});
        WORDS.put("Automatische updates voor geselecteerde computers", new String[]{"Automatic updates for selected computers", "Automatyczne aktualizacje wybranych komputerów"});
        WORDS.put("Eerst één testcomputer; pas na geslaagde herstart volgt de volgende. Offline en bezette computers wachten. Onderhoudstijden stel je in op de desktop.",
                new String[]{"One test computer first; the next follows only after a successful restart. Offline and busy computers wait. Set maintenance times on desktop.",
                "Najpierw jeden komputer testowy; następny dopiero po udanym restarcie. Komputery offline i zajęte czekają. Godziny konserwacji ustawisz na pulpicie."});
        WORDS.put("Updatebeleid opslaan", new String[]{"Save update policy", "Zapisz zasady aktualizacji"});
        WORDS.put("Selecteer computers en een versie", new String[]{"Select computers and a version", "Wybierz komputery i wersję"});
        WORDS.put("Updatebeleid opgeslagen", new String[]{"Update policy saved", "Zapisano zasady aktualizacji"});
        WORDS.put("Taak annuleren", new String[]{"Cancel task", "Anuluj zadanie"});
        WORDS.put("Beheer niet bereikbaar. Controleer of de hoofd-Creator open is en jouw telefoon beheerrechten heeft.",
                new String[]{"Management unavailable. Check that the main Creator is open and your phone has management access.",
                "Zarządzanie niedostępne. Sprawdź, czy główny Creator działa, a telefon ma uprawnienia zarządzania."});
        WORDS.put("Update klaar", new String[]{"Update ready", "Aktualizacja gotowa"});
        WORDS.put("Update beschikbaar", new String[]{"Update available", "Aktualizacja dostępna"});
        WORDS.put("Controleren bij Creator…", new String[]{"Checking with Creator…", "Sprawdzanie w Creatorze…"});
        WORDS.put("Update downloaden en controleren…", new String[]{"Downloading and verifying update…", "Pobieranie i sprawdzanie aktualizacji…"});
        WORDS.put("Controleer op beschikbare updates.", new String[]{"Check for available updates.", "Sprawdź dostępne aktualizacje."});
        WORDS.put("Geen nieuwere update gevonden.", new String[]{"No newer update found.", "Nie znaleziono nowszej aktualizacji."});
        WORDS.put("Nog geen geslaagde controle", new String[]{"No successful check yet", "Brak udanego sprawdzenia"});
        // Prefix key for a timestamp; 'Laatste controle: 14:05' becomes 'Last check: 14:05', and
        // the colon inside the remainder plays no part in matching.
        WORDS.put("Laatste controle: ", new String[]{"Last check: ", "Ostatnie sprawdzenie: "});
        // This entry covers only the exact text with nothing after it. Text with a version
        // appended is handled by a dedicated branch in translate that writes out these same two
        // translations, so any wording change here has to be made there as well.
        WORDS.put("Geïnstalleerd: Hive Creator mobiel ", new String[]{"Installed: Hive Creator Mobile ", "Zainstalowano: Hive Creator Mobile "});
        WORDS.put("Updategegevens ophalen…", new String[]{"Fetching update information…", "Pobieranie informacji o aktualizacji…"});
        WORDS.put("Controleer nu op updates", new String[]{"Check for updates now", "Sprawdź aktualizacje teraz"});
        WORDS.put("Download beschikbare update", new String[]{"Download available update", "Pobierz dostępną aktualizację"});
        WORDS.put("Installeer gedownloade update", new String[]{"Install downloaded update", "Zainstaluj pobraną aktualizację"});
        WORDS.put("Updates automatisch controleren en downloaden", new String[]{"Check and download updates automatically", "Automatycznie sprawdzaj i pobieraj aktualizacje"});
        WORDS.put("Tijdens gebruik controleert de app elke minuut. Op de achtergrond plant Android de controle ongeveer elk kwartier; energiebesparing kan dat uitstellen. Android vraagt je nog om de installatie te bevestigen. Koppeling en instellingen blijven behouden.",
                new String[]{"While in use, the app checks every minute. Android schedules background checks about every fifteen minutes; power saving may delay this. Android still asks you to confirm installation. Pairing and settings are preserved.",
                "Podczas używania aplikacja sprawdza co minutę. Android planuje sprawdzanie w tle mniej więcej co kwadrans; oszczędzanie energii może je opóźnić. Android poprosi o potwierdzenie instalacji. Parowanie i ustawienia zostają zachowane."});
        WORDS.put("Sta updatemeldingen toe", new String[]{"Allow update notifications", "Zezwól na powiadomienia o aktualizacjach"});
        WORDS.put("Updatecontrole is al bezig", new String[]{"Update check is already running", "Sprawdzanie aktualizacji już trwa"});
        WORDS.put("Hive Creator mobiel is bijgewerkt", new String[]{"Hive Creator Mobile is up to date", "Hive Creator Mobile jest aktualny"});
        WORDS.put("Hive Creator-update klaar", new String[]{"Hive Creator update ready", "Aktualizacja Hive Creator gotowa"});
        WORDS.put("Hive Creator-update beschikbaar", new String[]{"Hive Creator update available", "Aktualizacja Hive Creator dostępna"});
        WORDS.put("Je koppeling en instellingen blijven behouden.", new String[]{"Your pairing and settings are preserved.", "Parowanie i ustawienia zostają zachowane."});
        WORDS.put("Download update", new String[]{"Download update", "Pobierz aktualizację"});
        WORDS.put("Update wordt op de achtergrond gecontroleerd; probeer zo opnieuw", new String[]{"Update is being checked in the background; try again shortly", "Aktualizacja jest sprawdzana w tle; spróbuj za chwilę"});
        // Prefix key: 'Updatecontrole: OK' gives 'Update check: OK'. Only the prefix is
        // translated, so a Dutch word after it stays Dutch.
        WORDS.put("Updatecontrole: ", new String[]{"Update check: ", "Sprawdzanie aktualizacji: "});
        WORDS.put("Update gecontroleerd", new String[]{"Update verified", "Aktualizacja zweryfikowana"});
        WORDS.put("Android vraagt om de update over de bestaande app te installeren.", new String[]{"Android will ask to install the update over the existing app.", "Android poprosi o zainstalowanie aktualizacji istniejącej aplikacji."});
        WORDS.put("Download niet gelukt; controleer de verbinding en probeer opnieuw", new String[]{"Download failed; check the connection and try again", "Pobieranie nieudane; sprawdź połączenie i spróbuj ponownie"});
        WORDS.put("Controleer en download eerst de update", new String[]{"Check and download the update first", "Najpierw sprawdź i pobierz aktualizację"});
        WORDS.put("Eenmalige Android-toestemming", new String[]{"One-time Android permission", "Jednorazowe uprawnienie Androida"});
        WORDS.put("Sta updates vanuit Hive Creator mobiel toe. Kom daarna terug en kies Installeer gedownloade update.", new String[]{"Allow updates from Hive Creator Mobile. Then return and select Install downloaded update.", "Zezwól na aktualizacje z Hive Creator Mobile. Następnie wróć i wybierz Zainstaluj pobraną aktualizację."});
        WORDS.put("Installatie niet gestart; controleer de update opnieuw", new String[]{"Installation did not start; check the update again", "Instalacja nie rozpoczęła się; sprawdź aktualizację ponownie"});
        WORDS.put("De opgeslagen update is niet meer geldig. Controleer opnieuw op updates.", new String[]{"The saved update is no longer valid. Check for updates again.", "Zapisana aktualizacja jest już nieprawidłowa. Sprawdź aktualizacje ponownie."});
        WORDS.put("Autonoom ontwikkelen & leren", new String[]{"Autonomous development and learning", "Autonomiczne tworzenie i nauka"});
        WORDS.put("Controleer app-update", new String[]{"Check app update", "Sprawdź aktualizację aplikacji"});
        WORDS.put("Koppel deze telefoon", new String[]{"Pair this phone", "Połącz ten telefon"});
        WORDS.put("Maak op de laptop een eenmalige koppelcode. De app bewaart de apparaatkoppeling versleuteld in Android Keystore.",
                new String[]{"Create a one-time pairing code on the laptop. Device pairing is encrypted using Android Keystore.",
                "Utwórz jednorazowy kod parowania na laptopie. Parowanie jest szyfrowane za pomocą Android Keystore."});
        WORDS.put("Eenmalige koppelcode", new String[]{"One-time pairing code", "Jednorazowy kod parowania"});
        WORDS.put("Telefoon gekoppeld", new String[]{"Phone paired", "Telefon połączony"});
        WORDS.put("Controleer verbinding", new String[]{"Check connection", "Sprawdź połączenie"});
        WORDS.put("Verbinding gecontroleerd", new String[]{"Connection checked", "Połączenie sprawdzone"});
        WORDS.put("Trek deze koppeling in", new String[]{"Revoke this pairing", "Cofnij parowanie"});
        WORDS.put("Apparaatkoppeling ingetrokken", new String[]{"Device pairing revoked", "Parowanie urządzenia cofnięte"});
        WORDS.put("Thema kiezen", new String[]{"Choose theme", "Wybierz motyw"});
        WORDS.put("Hive · navy en goud", new String[]{"Hive · navy and gold", "Hive · granat i złoto"});
        WORDS.put("Dark · zwart en blauw", new String[]{"Dark · black and blue", "Dark · czerń i błękit"});
        WORDS.put("De laptop moet bereikbaar zijn via hetzelfde netwerk of een ingestelde beveiligde verbinding. Het adres en de certificaatcontrole blijven zichtbaar; geen abonnement op een AI-dienst nodig voor de lokale Hive-motor.",
                new String[]{"The laptop must be reachable on the same network or a configured secure connection. The address and certificate checks remain visible; the local Hive engine needs no AI service subscription.",
                "Laptop musi być dostępny w tej samej sieci lub przez skonfigurowane bezpieczne połączenie. Adres i kontrola certyfikatu pozostają widoczne; lokalny silnik Hive nie wymaga subskrypcji usługi AI."});
        WORDS.put("Terug naar chat", new String[]{"Back to chat", "Wróć do czatu"});
        WORDS.put("Je lokale Hive-model maakt code, installeert packages per project en probeert de code uit. Bij fouten volgen maximaal vijf herstelrondes. Uitvoering gebruikt je Windows-account.",
                new String[]{"Your local Hive model writes code, installs packages per project and runs it. Errors trigger up to five repair attempts. Execution uses your Windows account.",
                "Lokalny model Hive pisze kod, instaluje pakiety dla projektu i go uruchamia. Błędy uruchamiają do pięciu prób naprawy. Wykonanie używa Twojego konta Windows."});
        WORDS.put("Ontwikkelstatus ophalen…", new String[]{"Fetching development status…", "Pobieranie stanu tworzenia…"});
        WORDS.put("Actie kon niet worden gestart", new String[]{"Could not start the action", "Nie udało się rozpocząć działania"});
        WORDS.put("Opdracht of leeronderwerp", new String[]{"Task or learning topic", "Zadanie lub temat nauki"});
        WORDS.put("Maak dit programma", new String[]{"Build this program", "Utwórz ten program"});
        WORDS.put("Vul eerst een opdracht in", new String[]{"Enter a task first", "Najpierw wpisz zadanie"});
        WORDS.put("Ongeldige opdracht", new String[]{"Invalid task", "Nieprawidłowe zadanie"});
        WORDS.put("Oefen dit onderwerp", new String[]{"Practice this topic", "Ćwicz ten temat"});
        WORDS.put("Vul eerst een onderwerp in", new String[]{"Enter a topic first", "Najpierw wpisz temat"});
        WORDS.put("Ongeldig onderwerp", new String[]{"Invalid topic", "Nieprawidłowy temat"});
        WORDS.put("Stop ontwikkelopdracht", new String[]{"Stop development task", "Zatrzymaj tworzenie"});
        WORDS.put("Geen actieve ontwikkelopdracht", new String[]{"No active development task", "Brak aktywnego zadania tworzenia"});
        WORDS.put("Maximaal vijf herstelrondes", new String[]{"Up to five repair attempts", "Do pięciu prób naprawy"});
        WORDS.put("Oefening", new String[]{"Practice", "Ćwiczenie"});
        WORDS.put("Programma", new String[]{"Program", "Program"});
        // Prefix key for a counter; 'Herstelronde: 2' becomes 'Repair attempt: 2' or 'Próba
        // naprawy: 2'.
        WORDS.put("Herstelronde: ", new String[]{"Repair attempt: ", "Próba naprawy: "});
        WORDS.put("Uitvoering geslaagd. Volledige productkwaliteit moet apart worden gecontroleerd.", new String[]{"Execution succeeded. Full product quality needs a separate check.", "Wykonanie udane. Pełna jakość produktu wymaga osobnej kontroli."});
        WORDS.put("Ontwikkelmodule niet bereikbaar. Controleer de verbinding en de Creator-update op je laptop.", new String[]{"Development module unavailable. Check the connection and Creator update on the laptop.", "Moduł tworzenia niedostępny. Sprawdź połączenie i aktualizację Creatora na laptopie."});
        WORDS.put("Vernieuw ontwikkelstatus", new String[]{"Refresh development status", "Odśwież stan tworzenia"});
        WORDS.put("Oefeningen en feedback zijn geen training van modelgewichten. Je bestaande chat en projecten blijven afzonderlijk beschikbaar.", new String[]{"Practice and feedback do not train model weights. Your existing chat and projects remain available separately.", "Ćwiczenia i opinie nie trenują wag modelu. Twój czat i projekty pozostają dostępne osobno."});
        WORDS.put("Creator op je laptop", new String[]{"Creator on your laptop", "Creator na Twoim laptopie"});
        WORDS.put("Vernieuw Creator-status", new String[]{"Refresh Creator status", "Odśwież stan Creatora"});
        WORDS.put("Project: ", new String[]{"Project: ", "Projekt: "});
        WORDS.put("Model: ", new String[]{"Model: ", "Model: "});
        WORDS.put("Creator is bezig", new String[]{"Creator is busy", "Creator jest zajęty"});
        WORDS.put("Creator is beschikbaar", new String[]{"Creator is available", "Creator jest dostępny"});
        WORDS.put("Status bijgewerkt; resterende tijd alleen wanneer gemeten", new String[]{"Status updated; remaining time shown only when measured", "Stan zaktualizowany; pozostały czas tylko po zmierzeniu"});
        WORDS.put("Gesprekken en resultaten bekijken", new String[]{"View conversations and results", "Zobacz rozmowy i wyniki"});
        WORDS.put("Stop de getoonde Creator-taak", new String[]{"Stop the displayed Creator task", "Zatrzymaj wyświetlone zadanie Creatora"});
        WORDS.put("Vernieuw eerst de actuele Creator-status", new String[]{"Refresh the current Creator status first", "Najpierw odśwież bieżący stan Creatora"});
        WORDS.put("Stop aangevraagd voor de geselecteerde taak", new String[]{"Stop requested for selected task", "Zażądano zatrzymania wybranego zadania"});
        WORDS.put("Controleer beschikbare functies", new String[]{"Check available capabilities", "Sprawdź dostępne funkcje"});
        WORDS.put("Motor: ", new String[]{"Engine: ", "Silnik: "});
        // 'Opdrachten: 3' does not begin with 'Opdracht: ', because the characters after
        // 'Opdracht' are 'en: ', so these prefix keys never compete, whatever their order.
        WORDS.put("Opdrachten: ", new String[]{"Tasks: ", "Zadania: "});
        WORDS.put("Wachtrij: ", new String[]{"Queue: ", "Kolejka: "});
        WORDS.put("Gesprekken en resultaten", new String[]{"Conversations and results", "Rozmowy i wyniki"});
        WORDS.put("Dit zijn gesprekken uit Creator op de laptop. Wachtrijtaken staan apart bij Taken.", new String[]{"These are Creator conversations from the laptop. Queued tasks are listed separately under Tasks.", "To są rozmowy Creatora z laptopa. Zadania w kolejce znajdują się osobno w Zadaniach."});
        WORDS.put("Vernieuw gesprekken", new String[]{"Refresh conversations", "Odśwież rozmowy"});
        WORDS.put("Terug naar Hive", new String[]{"Back to Hive", "Wróć do Hive"});
        WORDS.put("Gesprekken worden opgehaald…", new String[]{"Fetching conversations…", "Pobieranie rozmów…"});
        WORDS.put("Nog geen laptopgesprekken. Open via Chat een nieuw gesprek.", new String[]{"No laptop conversations yet. Open a new conversation in Chat.", "Brak rozmów na laptopie. Otwórz nową rozmowę w Czacie."});
        WORDS.put("Creator is tijdelijk niet bereikbaar. De app blijft de verbinding controleren; opnieuw koppelen is niet nodig.", new String[]{"Creator is temporarily unavailable. The app will keep checking; pairing again is unnecessary.", "Creator jest chwilowo niedostępny. Aplikacja będzie sprawdzać połączenie; ponowne parowanie nie jest potrzebne."});
        WORDS.put("Gesprekken konden niet worden opgehaald. Controleer de verbinding en probeer opnieuw.", new String[]{"Could not fetch conversations. Check the connection and try again.", "Nie udało się pobrać rozmów. Sprawdź połączenie i spróbuj ponownie."});
        WORDS.put("Je gesprekken", new String[]{"Your conversations", "Twoje rozmowy"});
        WORDS.put("Gesprekken openen", new String[]{"Open conversations", "Otwórz rozmowy"});
        WORDS.put("Wachtrij of speciale opdracht", new String[]{"Queue or special task", "Kolejka lub zadanie specjalne"});
        WORDS.put("Laatst bekeken gesprek · status onbekend", new String[]{"Last conversation · status unknown", "Ostatnia rozmowa · stan nieznany"});
        WORDS.put("Nieuw gesprek wordt aangemaakt…", new String[]{"Creating a new conversation…", "Tworzenie nowej rozmowy…"});
        WORDS.put("Geen nieuw gesprek ontvangen", new String[]{"No new conversation received", "Nie otrzymano nowej rozmowy"});
        WORDS.put("Nieuw gesprek niet aangemaakt. Controleer de verbinding en probeer opnieuw.", new String[]{"New conversation not created. Check the connection and try again.", "Nie utworzono nowej rozmowy. Sprawdź połączenie i spróbuj ponownie."});
        WORDS.put("Gesprek met Hive", new String[]{"Conversation with Hive", "Rozmowa z Hive"});
        WORDS.put("Gesprek ophalen…", new String[]{"Fetching conversation…", "Pobieranie rozmowy…"});
        WORDS.put("Typ je bericht aan Hive…", new String[]{"Type your message to Hive…", "Napisz wiadomość do Hive…"});
        WORDS.put("Bestanden en foto’s toevoegen", new String[]{"Add files and photos", "Dodaj pliki i zdjęcia"});
        WORDS.put("Meer gespreksopties", new String[]{"More conversation options", "Więcej opcji rozmowy"});
        WORDS.put("Projectbestanden en resultaten", new String[]{"Project files and results", "Pliki projektu i wyniki"});
        WORDS.put("Laatste opdrachtstatus", new String[]{"Latest task status", "Stan ostatniego zadania"});
        WORDS.put("Vernieuw gesprek", new String[]{"Refresh conversation", "Odśwież rozmowę"});
        WORDS.put("Activeer dit gesprek op de laptop", new String[]{"Activate this conversation on the laptop", "Aktywuj tę rozmowę na laptopie"});
        WORDS.put("Een ander gesprek geactiveerd", new String[]{"A different conversation was activated", "Aktywowano inną rozmowę"});
        WORDS.put("Gesprek geactiveerd", new String[]{"Conversation activated", "Rozmowa aktywowana"});
        WORDS.put("Versturen…", new String[]{"Sending…", "Wysyłanie…"});
        WORDS.put("Verbinding onderbroken · je bericht blijft bewaard. Opnieuw proberen…", new String[]{"Connection interrupted · your message is saved. Retrying…", "Połączenie przerwane · wiadomość zachowana. Ponawianie…"});
        WORDS.put("Stuur een bericht om te beginnen.", new String[]{"Send a message to begin.", "Wyślij wiadomość, aby rozpocząć."});
        WORDS.put("Opdrachtstatus: ", new String[]{"Task status: ", "Stan zadania: "});
        WORDS.put("Details", new String[]{"Details", "Szczegóły"});
        WORDS.put("Technische namen", new String[]{"Technical names", "Nazwy techniczne"});
        // 'Technische namen voor: ' is a prefix key, while 'Technische namen' matches only
        // exactly. The shorter key does not end in ': ', so the prefix loop never picks it, and
        // the two cannot collide.
        WORDS.put("Technische namen voor: ", new String[]{"Technical names for: ", "Nazwy techniczne dla: "});
        WORDS.put("Hive bereidt een antwoord of bewerking voor. Er zijn nog geen gereedschapsstappen ontvangen.", new String[]{"Hive is preparing a reply or action. No tool steps received yet.", "Hive przygotowuje odpowiedź lub działanie. Nie otrzymano jeszcze kroków narzędzi."});
        WORDS.put("Voor dit antwoord zijn geen gereedschappen gebruikt.", new String[]{"No tools were used for this reply.", "W tej odpowiedzi nie użyto narzędzi."});
        WORDS.put("Controleer of dit gesprek actief is; je tekst blijft bewaard", new String[]{"Check that this conversation is active; your text is saved", "Sprawdź, czy rozmowa jest aktywna; tekst zostaje zachowany"});
        WORDS.put("Berichtbevestiging hoort bij een ander gesprek", new String[]{"Message acknowledgement belongs to another conversation", "Potwierdzenie wiadomości dotyczy innej rozmowy"});
        WORDS.put("Bericht verstuurd", new String[]{"Message sent", "Wiadomość wysłana"});
        WORDS.put("Hive is bezig of een ander gesprek is actief. Je tekst blijft bewaard; wacht of activeer dit gesprek.", new String[]{"Hive is busy or another conversation is active. Your text is saved; wait or activate this conversation.", "Hive jest zajęty lub aktywna jest inna rozmowa. Tekst zostaje zachowany; poczekaj lub aktywuj tę rozmowę."});
        WORDS.put("Versturen niet bevestigd. Je tekst blijft bewaard. Controleer eerst het gesprek voordat je opnieuw verstuurt.", new String[]{"Sending not confirmed. Your text is saved. Check the conversation before sending again.", "Wysłanie niepotwierdzone. Tekst zostaje zachowany. Sprawdź rozmowę przed ponownym wysłaniem."});
        WORDS.put("Er is geen actieve taak in dit gesprek om te stoppen", new String[]{"No active task to stop in this conversation", "Brak aktywnego zadania do zatrzymania w tej rozmowie"});
        WORDS.put("Stop aangevraagd", new String[]{"Stop requested", "Zażądano zatrzymania"});
        WORDS.put("Stop niet bevestigd; vernieuw de actuele taak", new String[]{"Stop not confirmed; refresh the current task", "Zatrzymanie niepotwierdzone; odśwież bieżące zadanie"});
        WORDS.put("Geef je opdracht", new String[]{"Enter your task", "Wpisz zadanie"});
        WORDS.put("Nieuw gesprek in het laptopproject", new String[]{"New conversation in laptop project", "Nowa rozmowa w projekcie laptopa"});
        WORDS.put("Creator op laptop", new String[]{"Creator on laptop", "Creator na laptopie"});
        WORDS.put("Chat / creëren", new String[]{"Chat / create", "Czat / twórz"});
        WORDS.put("Wat wil je laten maken of aanpassen?", new String[]{"What would you like to create or change?", "Co chcesz utworzyć lub zmienić?"});
        WORDS.put("Verstuur opdracht", new String[]{"Send task", "Wyślij zadanie"});
        WORDS.put("Vul eerst je opdracht in", new String[]{"Enter your task first", "Najpierw wpisz zadanie"});
        WORDS.put("Kies via Hive eerst een gesprek of open een project op de laptop", new String[]{"First choose a conversation in Hive or open a laptop project", "Najpierw wybierz rozmowę w Hive lub otwórz projekt na laptopie"});
        WORDS.put("Taken en bestanden", new String[]{"Tasks and files", "Zadania i pliki"});
        WORDS.put("Hier staan wachtrijtaken. Opdrachten in de directe laptopchat vind je bij Gesprekken en resultaten.", new String[]{"Queued tasks are listed here. Direct laptop chat tasks appear under Conversations and results.", "Tutaj znajdują się zadania w kolejce. Zadania czatu laptopa znajdziesz w Rozmowach i wynikach."});
        WORDS.put("Vernieuw takenlijst", new String[]{"Refresh task list", "Odśwież listę zadań"});
        WORDS.put("Open laatste taak", new String[]{"Open latest task", "Otwórz ostatnie zadanie"});
        WORDS.put("Taken worden opgehaald…", new String[]{"Fetching tasks…", "Pobieranie zadań…"});
        WORDS.put("Geen wachtrijtaken gevonden. Je kunt een nieuwe opdracht versturen via Chat.", new String[]{"No queued tasks found. Send a new task through Chat.", "Brak zadań w kolejce. Wyślij nowe zadanie przez Czat."});
        WORDS.put("Taken konden niet worden opgehaald. Controleer de verbinding en probeer opnieuw.", new String[]{"Could not fetch tasks. Check the connection and try again.", "Nie udało się pobrać zadań. Sprawdź połączenie i spróbuj ponownie."});
        WORDS.put("Geen taak ontvangen", new String[]{"No task received", "Nie otrzymano zadania"});
        WORDS.put("Taak", new String[]{"Task", "Zadanie"});
        WORDS.put("Terug naar taken", new String[]{"Back to tasks", "Wróć do zadań"});
        // The remainder after a prefix is not passed back through translate. 'Fase: Bezig' becomes
        // 'Stage: Bezig', not 'Stage: Working', even though 'Bezig' is a key.
        WORDS.put("Fase: ", new String[]{"Stage: ", "Etap: "});
        WORDS.put("Nog geen antwoord", new String[]{"No reply yet", "Brak odpowiedzi"});
        WORDS.put("Stop deze wachtrijtaak", new String[]{"Stop this queued task", "Zatrzymaj to zadanie w kolejce"});
        WORDS.put("Wijzigen of antwoord geven", new String[]{"Change or reply", "Zmień lub odpowiedz"});
        WORDS.put("Bestand", new String[]{"File", "Plik"});
        WORDS.put("Resterende tijd en percentage: onbekend", new String[]{"Remaining time and percentage: unknown", "Pozostały czas i procent: nieznane"});
        WORDS.put("Wat moet worden aangepast of beantwoord?", new String[]{"What needs changing or answering?", "Co należy zmienić lub na co odpowiedzieć?"});
        WORDS.put("Vervolg op deze taak", new String[]{"Continue this task", "Kontynuuj zadanie"});
        WORDS.put("Bestand wijkt af van de taakcontrole", new String[]{"File differs from task verification", "Plik różni się od zweryfikowanej wersji"});
        WORDS.put("Bijlage verwijderen", new String[]{"Remove attachment", "Usuń załącznik"});
        WORDS.put("Wacht tot de upload klaar is", new String[]{"Wait until the upload finishes", "Poczekaj na zakończenie przesyłania"});
        WORDS.put("Bijlage toevoegen", new String[]{"Add attachment", "Dodaj załącznik"});
        WORDS.put("Foto’s en afbeeldingen", new String[]{"Photos and images", "Zdjęcia i obrazy"});
        WORDS.put("Bestanden en documenten", new String[]{"Files and documents", "Pliki i dokumenty"});
        WORDS.put("Maximaal twintig bijlagen per bericht", new String[]{"Up to twenty attachments per message", "Do dwudziestu załączników na wiadomość"});
        WORDS.put("Bijlagen naar Hive-Mind uploaden…", new String[]{"Uploading attachments to Hive-Mind…", "Przesyłanie załączników do Hive-Mind…"});
        WORDS.put("Bijlagen opgeslagen op Hive-Mind", new String[]{"Attachments saved on Hive-Mind", "Załączniki zapisane na Hive-Mind"});
        // Prefix key: 'Upload niet afgerond: 2 van 5' becomes 'Upload incomplete: 2 van 5', with
        // the count text left as given.
        WORDS.put("Upload niet afgerond: ", new String[]{"Upload incomplete: ", "Przesyłanie nieukończone: "});
        WORDS.put("Nog geen projectbestanden", new String[]{"No project files yet", "Brak plików projektu"});
        WORDS.put("Bestanden op Hive-Mind", new String[]{"Files on Hive-Mind", "Pliki na Hive-Mind"});
        WORDS.put("Kan bestand niet opslaan", new String[]{"Cannot save file", "Nie można zapisać pliku"});
        // Prefix key: 'Opgeslagen: verslag.pdf' gives 'Saved: verslag.pdf'; file names pass
        // through untouched.
        WORDS.put("Opgeslagen: ", new String[]{"Saved: ", "Zapisano: "});
        WORDS.put("Nieuw", new String[]{"New", "Nowa"});
        WORDS.put("Jij", new String[]{"You", "Ty"});
        WORDS.put("Melding", new String[]{"Notice", "Powiadomienie"});
        WORDS.put("Gesprek", new String[]{"Conversation", "Rozmowa"});
        WORDS.put("Werkplan bijwerken", new String[]{"Update work plan", "Aktualizuj plan pracy"});
        WORDS.put("Eerdere kennis terugzoeken", new String[]{"Recall earlier knowledge", "Przypomnij wcześniejszą wiedzę"});
        WORDS.put("Website beheren", new String[]{"Manage website", "Zarządzaj witryną"});
        WORDS.put("Spelvoorstel uitwerken", new String[]{"Develop game proposal", "Opracuj propozycję gry"});
        WORDS.put("Scherm bekijken", new String[]{"Inspect screen", "Sprawdź ekran"});
        WORDS.put("Een bestand opslaan", new String[]{"Save a file", "Zapisz plik"});
        WORDS.put("Een bestand aanpassen", new String[]{"Edit a file", "Edytuj plik"});
        WORDS.put("Een bestand lezen", new String[]{"Read a file", "Odczytaj plik"});
        WORDS.put("Bestanden doorzoeken", new String[]{"Search files", "Przeszukaj pliki"});
        WORDS.put("Informatie opzoeken", new String[]{"Look up information", "Wyszukaj informacje"});
        WORDS.put("Een opdracht uitvoeren", new String[]{"Run a task", "Wykonaj zadanie"});
        WORDS.put("Het resultaat testen", new String[]{"Test the result", "Przetestuj wynik"});
        WORDS.put("Het programma bouwen", new String[]{"Build the program", "Zbuduj program"});
        WORDS.put("Een bestand downloaden", new String[]{"Download a file", "Pobierz plik"});
        WORDS.put("Gereedschap installeren", new String[]{"Install a tool", "Zainstaluj narzędzie"});
        WORDS.put("Beschikbare gereedschappen bekijken", new String[]{"Inspect available tools", "Sprawdź dostępne narzędzia"});
        WORDS.put("Verbonden computers controleren", new String[]{"Check connected computers", "Sprawdź połączone komputery"});
        WORDS.put("De huidige toestand controleren", new String[]{"Check current state", "Sprawdź bieżący stan"});
        WORDS.put("Werk verdelen binnen het Hive-team", new String[]{"Distribute work across the Hive team", "Rozdziel pracę w zespole Hive"});
        WORDS.put("Een afbeelding voorbereiden", new String[]{"Prepare an image", "Przygotuj obraz"});
        WORDS.put("Spraak voorbereiden", new String[]{"Prepare speech", "Przygotuj mowę"});
        WORDS.put("Een bewerking uitvoeren", new String[]{"Perform an action", "Wykonaj działanie"});
        WORDS.put("Wordt gestopt", new String[]{"Stopping", "Zatrzymywanie"});
        WORDS.put("Hive denkt na over deze vraag…", new String[]{"Hive is thinking about this question…", "Hive zastanawia się nad tym pytaniem…"});
        WORDS.put("Hive stopt deze opdracht…", new String[]{"Hive is stopping this task…", "Hive zatrzymuje to zadanie…"});
        WORDS.put("Hive voert een bewerking uit…", new String[]{"Hive is performing an action…", "Hive wykonuje działanie…"});
        WORDS.put("Hive onderzoekt bronnen…", new String[]{"Hive is researching sources…", "Hive bada źródła…"});
        WORDS.put("Hive past een bestand aan…", new String[]{"Hive is editing a file…", "Hive edytuje plik…"});
        WORDS.put("Hive bekijkt bestanden en mogelijkheden…", new String[]{"Hive is inspecting files and capabilities…", "Hive sprawdza pliki i możliwości…"});
        WORDS.put("Hive controleert het resultaat…", new String[]{"Hive is checking the result…", "Hive sprawdza wynik…"});
        WORDS.put("Hive voert een opdracht uit…", new String[]{"Hive is running a task…", "Hive wykonuje zadanie…"});
        WORDS.put("Hive bereidt gereedschappen voor…", new String[]{"Hive is preparing tools…", "Hive przygotowuje narzędzia…"});
        WORDS.put("Hive werkt aan je bericht…", new String[]{"Hive is working on your message…", "Hive pracuje nad Twoją wiadomością…"});
        // Another key containing ' · '. Its English and Polish wording is not a part-by-part
        // rendering, which splitting could not produce because neither half is a key by itself.
        WORDS.put("Telefoon nog niet gekoppeld · open Koppelen", new String[]{"Phone not paired · open Settings → Connection", "Telefon niesparowany · otwórz Ustawienia → Połączenie"});
        WORDS.put("Koppeling bewaard · verbinding nog niet gecontroleerd", new String[]{"Pairing saved · connection not yet checked", "Parowanie zapisane · połączenie jeszcze niesprawdzone"});
        WORDS.put("Verbinding met Hive wordt gecontroleerd…", new String[]{"Checking connection to Hive…", "Sprawdzanie połączenia z Hive…"});
        WORDS.put("Hive niet bereikbaar · controleer netwerk of beveiligde verbinding", new String[]{"Hive unavailable · check network or secure connection", "Hive niedostępny · sprawdź sieć lub bezpieczne połączenie"});
        WORDS.put("Koppeling niet meer geldig · koppel deze telefoon opnieuw", new String[]{"Pairing no longer valid · pair this phone again", "Parowanie nieaktualne · sparuj telefon ponownie"});
        WORDS.put("Telefoon gekoppeld · Creator opnieuw verbinden…", new String[]{"Phone paired · reconnecting Creator…", "Telefon sparowany · ponowne łączenie z Creatorem…"});
        WORDS.put("Creator online", new String[]{"Creator online", "Creator online"});
        // 'Telefoon gekoppeld: device-1' takes the prefix path, while 'Telefoon gekoppeld' alone
        // hits the earlier exact key; the colon-space separates the two cases.
        WORDS.put("Telefoon gekoppeld: ", new String[]{"Phone paired: ", "Telefon sparowany: "});
        WORDS.put("Laatst verbonden: ", new String[]{"Last connected: ", "Ostatnie połączenie: "});
        WORDS.put("Creator-status wordt gecontroleerd", new String[]{"Checking Creator status", "Sprawdzanie stanu Creatora"});
        WORDS.put("opnieuw controleren", new String[]{"check again", "sprawdź ponownie"});
        WORDS.put("Koppel eerst je telefoon via Koppelen", new String[]{"Pair your phone in Settings → Connection first", "Najpierw sparuj telefon w Ustawienia → Połączenie"});
        WORDS.put("Kies eerst een computer in Beheer.", new String[]{"Choose a computer in Management first.", "Najpierw wybierz komputer w Zarządzaniu."});
        WORDS.put("Creator wordt bijgewerkt of herstart. Automatisch opnieuw verbinden…", new String[]{"Creator is updating or restarting. Reconnecting automatically…", "Creator aktualizuje się lub uruchamia ponownie. Automatyczne łączenie…"});
        // Does not collide with 'Laatste controle: ' or 'Updatecontrole: '. startsWith compares
        // from the first character and is case-sensitive, so 'Laatste controle: 12:00' can only
        // match its own key.
        WORDS.put("Controle: ", new String[]{"Check: ", "Kontrola: "});
        WORDS.put("Opdracht: ", new String[]{"Task: ", "Zadanie: "});
        WORDS.put("Onderzoek", new String[]{"Investigations", "Badania"});
        WORDS.put("Onderzoekswachtrij", new String[]{"Investigation queue", "Kolejka badań"});
        WORDS.put("In onderzoek bij Hive-Mind", new String[]{"Under investigation by Hive-Mind", "W badaniu przez Hive-Mind"});
        WORDS.put("Onderzoek afgerond · uitvoering gecontroleerd", new String[]{"Investigation complete · execution verified", "Badanie ukończone · wykonanie zweryfikowane"});
        WORDS.put("Onderzoek vraagt aandacht", new String[]{"Investigation needs attention", "Badanie wymaga uwagi"});
        WORDS.put("In onderzoek · wacht op Hive-Mind", new String[]{"Under investigation · waiting for Hive-Mind", "W badaniu · oczekuje na Hive-Mind"});
        WORDS.put("Hive-Mind onderzoekt dit", new String[]{"Hive-Mind is investigating", "Hive-Mind bada problem"});
        WORDS.put("Uitvoering gecontroleerd", new String[]{"Execution verified", "Wykonanie zweryfikowane"});
        WORDS.put("Nader onderzoek nodig", new String[]{"Further investigation needed", "Wymaga dalszego badania"});
        WORDS.put("Onderbroken", new String[]{"Interrupted", "Przerwano"});
        WORDS.put("Geannuleerd", new String[]{"Cancelled", "Anulowano"});
        WORDS.put("Geen open onderzoeksopdrachten.", new String[]{"No open investigations.", "Brak otwartych badań."});
        WORDS.put("Onderzoekswachtrij tijdelijk niet bereikbaar", new String[]{"Investigation queue temporarily unavailable", "Kolejka badań chwilowo niedostępna"});
        WORDS.put("Open oorspronkelijke vraag", new String[]{"Open original question", "Otwórz pierwotne pytanie"});
        WORDS.put("Opnieuw onderzoeken", new String[]{"Investigate again", "Zbadaj ponownie"});
        WORDS.put("Onderzoek afgerond", new String[]{"Investigation complete", "Badanie ukończone"});
        WORDS.put("Open Hive voor het gecontroleerde resultaat.", new String[]{"Open Hive to view the verified result.", "Otwórz Hive, aby zobaczyć zweryfikowany wynik."});
        WORDS.put("Opslaan", new String[]{"Save", "Zapisz"});
        WORDS.put("Intrekken", new String[]{"Revoke", "Cofnij"});
        // New entries can go at the end of the block, except prefix keys that begin with an
        // existing prefix key. Those must be placed before it, since the loop in translate returns
        // on the first prefix that fits.
        WORDS.put("Verbonden", new String[]{"Connected", "Połączono"});
    }

    /**
     * Every member is static, and the private constructor prevents instances.
     */
    private AppLanguage() {}

    /**
     * Reads the private 'hive-mobile' preferences under 'voiceLanguage', defaulting to 'nl' when
     * nothing has been saved, and passes the value through SpeechText.language. The returned
     * string is what translate compares against 'nl' and 'pl'. Preferences are read on every call,
     * so a stored language change applies to the next string translated, with no cache to clear.
     */
    public static String selected(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("hive-mobile", Context.MODE_PRIVATE);
        return SpeechText.language(preferences.getString("voiceLanguage", "nl"));
    }

    /**
     * Resolves the current language and translates in one step. A null text returns null, because
     * translate checks text before anything else. Each call repeats the preference read, so
     * translating many strings reads the preferences once per string.
     */
    public static String t(Context context, String text) {
        return translate(selected(context), text);
    }

    /**
     * Lets callers pass view text or other CharSequences directly. The value is flattened with
     * toString, so a Spanned input loses its spans and the result is a plain String. A null
     * argument returns null before toString could throw.
     */
    public static CharSequence t(Context context, CharSequence text) {
        return text == null ? null : t(context, text.toString());
    }

    /**
     * Builds a new array of the same length, leaving the input untouched, and translates each
     * element with the CharSequence overload, so null elements stay null. A null array throws
     * NullPointerException at items.length; an empty array yields an empty array.
     */
    public static CharSequence[] items(Context context, CharSequence[] items) {
        CharSequence[] result = new CharSequence[items.length];
        for (int index = 0; index < items.length; index++) {
            result[index] = t(context, items[index]);
        }
        return result;
    }

    /**
     * Tries these rules in order: an exact key, per-line translation for multi-line text, per-part
     * translation for ' · ' labels, the installed-app phrase, any prefix key ending in ': ', the
     * 'Versie ' sentence forms, and two step-count patterns. It returns the input when none
     * applies. Earlier rules shadow later ones, so moving a branch changes results; for example,
     * text with a newline never reaches the regex checks. language must be non-null, because
     * language.equals is called on it.
     */
    public static String translate(String language, String text) {
        // Dutch is the source language, so the text comes back as-is without touching the table.
        // Null text returns here before any splitting or matching could see it.
        if (text == null || language.equals("nl")) {
            return text;
        }
        // Only 'pl' selects slot 1; every other code falls back to English in slot 0, so for 'de'
        // the result is English.
        int index = language.equals("pl") ? 1 : 0;
        // The whole-string lookup comes first, so keys containing newlines or ' · ' are translated
        // as one phrase before any splitting can break them apart.
        String[] direct = WORDS.get(text);
        if (direct != null) {
            return direct[index];
        }
        // Each line goes back through translate, so a line can itself be split on ' · ' or hit a
        // prefix key. 'Taken\nGereed' becomes 'Tasks\nDone'.
        if (text.contains("\n")) {
            // The -1 limit keeps trailing empty strings. 'Taken\n' splits into 'Taken' and '', and
            // joining gives 'Tasks\n'; with the default limit, the final newline would be dropped.
            // Empty lines translate to themselves because no rule matches an empty string.
            String[] lines = text.split("\n", -1);
            for (int line = 0; line < lines.length; line++) {
                lines[line] = translate(language, lines[line]);
            }
            return String.join("\n", lines);
        }
        // Reached only by single-line text. Each part around ' · ' is translated on its own and
        // rejoined with the same separator, so 'Gereed · Bezig' gives 'Done · Working'. The
        // separator needs a space on both sides; a bare middle dot is not split.
        if (text.contains(" · ")) {
            // The -1 limit keeps empty parts, such as after a trailing ' · ', so the rejoined text
            // has the same number of separators as the input.
            String[] parts = text.split(" · ", -1);
            for (int part = 0; part < parts.length; part++) {
                parts[part] = translate(language, parts[part]);
            }
            return String.join(" · ", parts);
        }
        // Checked before the prefix loop because the shorter 'Geïnstalleerd: ' key also matches
        // this text. That key would translate only the first word and leave the rest of the Dutch
        // phrase in front of the version. Here the whole phrase is replaced and the remainder, for
        // example '2.3.1', is appended unchanged. The replacement strings are written out rather
        // than read from the table, so they must match the table entry for this phrase.
        if (text.startsWith("Geïnstalleerd: Hive Creator mobiel ")) {
            String prefix = index == 0 ? "Installed: Hive Creator Mobile " : "Zainstalowano: Hive Creator Mobile ";
            return prefix + text.substring("Geïnstalleerd: Hive Creator mobiel ".length());
        }
        // Keys ending in ": " act as prefixes followed by a variable value.
        for (Map.Entry<String, String[]> entry : WORDS.entrySet()) {
            // The first match in insertion order wins, and the loop scans the whole table for
            // every text that reaches it. Only the prefix is translated and the rest is appended
            // as-is. Keys ending in a space without a colon are ignored here, so they can only
            // match exactly.
            if (entry.getKey().endsWith(": ") && text.startsWith(entry.getKey())) {
                return entry.getValue()[index] + text.substring(entry.getKey().length());
            }
        }
        // Handles version sentences whose number varies. 'Versie ' is stripped, the two known
        // Dutch endings are replaced, and 'Version ' or 'Wersja ' is put in front. 'Versie 2.4.0
        // is beschikbaar.' becomes 'Version 2.4.0 is available.', and 'Versie 2.4.0 is klaar om te
        // installeren.' becomes 'Version 2.4.0 is ready to install.' Any other ending stays in
        // Dutch behind the translated word. 'Versiegeschiedenis' never gets here, since it has no
        // space after 'Versie' and is matched exactly earlier.
        if (text.startsWith("Versie ")) {
            // replace swaps every occurrence of each ending, not only at the end of the text.
            // Neither replacement output contains the other Dutch ending, so the order of the two
            // calls does not change the result.
            String translated = text.substring("Versie ".length())
                    .replace(" is klaar om te installeren.", index == 0 ? " is ready to install." : " jest gotowa do instalacji.")
                    .replace(" is beschikbaar.", index == 0 ? " is available." : " jest dostępna.");
            return (index == 0 ? "Version " : "Wersja ") + translated;
        }
        // matches requires the whole string to fit, so only a bare count like '7 stappen'
        // qualifies, giving '7 steps' or '7 kroki'. '7 stappen gedaan' is returned unchanged. The
        // Polish word is the same for every count.
        if (text.matches("[0-9]+ stappen")) {
            return text.replace("stappen", index == 0 ? "steps" : "kroki");
        }
        // Accepts any text that starts with a count followed by 'stap(pen) niet gelukt'; the
        // escaped brackets match literal parentheses, and '.*' matches any remainder. Only the one
        // known full sentence is swapped, so '2 stap(pen) niet gelukt. Bekijk de fout voordat je
        // opnieuw probeert.' becomes '2 step(s) failed. Check the error before trying again.' Any
        // other tail leaves the text as given. Newlines were handled earlier, so '.' never has to
        // cross a line break here.
        if (text.matches("[0-9]+ stap\\(pen\\) niet gelukt.*")) {
            return text.replace("stap(pen) niet gelukt. Bekijk de fout voordat je opnieuw probeert.",
                    index == 0 ? "step(s) failed. Check the error before trying again."
                            : "kroków nie powiodło się. Sprawdź błąd przed ponowną próbą.");
        }
        // Text no rule recognises is returned as given, so an unknown string shows in Dutch rather
        // than failing. A new table entry covers a new fixed string.
        return text;
    }
}

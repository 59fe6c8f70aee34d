/*
 * Turns calls from Java into Compose-backed Views and defines the home, studio and account screens
 * they show. Each factory in NexusWorkspaceScreens builds its inputs eagerly, such as an identity,
 * a media summary, a studio catalog or the device and job rows. It then passes a body to host,
 * which wraps it in NexusTheme inside a ComposeView. Home, studio and account report taps as short
 * action keys through a callback that the factories forward to the Java Consumer. studioScreen and
 * commander instead hand a Host object to their surface.
 */
package eu.galvivo.creator.mobile

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.function.Consumer
import org.json.JSONObject

/**
 * Compose screens wrapped in plain Views for Java callers; every user action
 * is reported as a string to the given [Consumer].
 */
object NexusWorkspaceScreens {
    /**
     * Shared by all five factories: creates a ComposeView for the activity and gives it themed
     * content. setContent only records the body here; composition starts once the caller attaches
     * the returned View to a window.
     */
    private fun host(
        activity: ComponentActivity,
        dark: Boolean,
        body: @Composable () -> Unit,
    ): View = ComposeView(activity).apply {
        // The composition is disposed when the view is detached from its window, so remembered
        // state is lost then, such as the account screen's retry counter and profile controller.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        setContent {
            // Each caller computes dark as theme != "light", so any other theme string, including
            // an unrecognised one, selects the dark palette.
            NexusTheme(dark, body)
        }
    }

    /**
     * Java entry for the home screen. The flags and strings are packed into a WorkspaceIdentity in
     * constructor order, and every key NexusHome emits is forwarded unchanged to action.
     */
    @JvmStatic
    fun home(
        activity: ComponentActivity, lang: String, theme: String,
        name: String, role: String, authenticated: Boolean, creator: Boolean,
        research: Boolean, documents: Boolean, media: Boolean, version: String,
        action: Consumer<String>,
    ): View = host(activity, theme != "light") {
        NexusHome(
            WorkspaceIdentity(name, role, authenticated, creator, research, documents, media, version),
            NexusStrings(lang),
        ) { action.accept(it) }
    }

    @JvmStatic
    fun studio(
        activity: ComponentActivity, lang: String, theme: String,
        snapshot: JSONObject, action: Consumer<String>,
    ): View {
        // The snapshot is reduced to a MediaSummary once per call, outside the composable lambda,
        // so recomposition reuses it instead of reading the JSON again.
        val summary = MediaSummary.from(snapshot)
        return host(activity, theme != "light") {
            // Keys from NexusStudio, such as "overview" from its refresh button, go straight to
            // the Consumer.
            NexusStudio(summary, NexusStrings(lang)) { action.accept(it) }
        }
    }

    /** A studio screen beside the overview (NexusStudioSurface.Screen); the snapshot is read once. */
    @JvmStatic
    fun studioScreen(
        activity: ComponentActivity, lang: String, theme: String,
        snapshot: JSONObject, key: String, studio: NexusStudioSurface.Host,
    ): View {
        // The catalog and surface are built before host, so the lambda captures one surface
        // instance for the View's lifetime instead of one per composition. key is passed to Screen
        // to choose what it renders.
        val surface = NexusStudioSurface(StudioCatalog(snapshot), NexusStrings(lang), studio)
        return host(activity, theme != "light") { surface.Screen(key) }
    }

    /** The Commander for the account's devices and jobs; [selected] is the device chosen before. */
    @JvmStatic
    fun commander(
        activity: ComponentActivity, lang: String, theme: String,
        devices: JSONObject, jobs: JSONObject, selected: String, commander: NexusCommanderSurface.Host,
    ): View {
        // The device and job rows are taken once here, from the "devices" and "jobs" keys of their
        // payloads. selected is handed through to the surface together with the Host.
        val surface = NexusCommanderSurface(devices.rows("devices"), jobs.rows("jobs"), selected, NexusStrings(lang), commander)
        return host(activity, theme != "light") { surface.Screen() }
    }

    /**
     * Java entry for the account screen. owner travels beside the identity because NexusAccount
     * keys its profile controller and refresh on it.
     */
    @JvmStatic
    fun account(
        activity: ComponentActivity, lang: String, theme: String,
        owner: String, name: String, role: String, creator: Boolean,
        media: Boolean, version: String, action: Consumer<String>,
    ): View = host(activity, theme != "light") {
        NexusAccount(
            owner,
            // Always authenticated; research and documents are off here.
            WorkspaceIdentity(name, role, true, creator, false, false, media, version),
            NexusStrings(lang),
        ) { action.accept(it) }
    }
}

/**
 * Hero card at the top of home: a gradient box with the NexusCore graphic pinned top-right behind
 * a column with the version eyebrow, headline, session status and the primary button.
 */
@Composable
private fun HomeHero(identity: WorkspaceIdentity, strings: NexusStrings, onAction: (String) -> Unit) {
    val colors = LocalNexusColors.current
    val shape = RoundedCornerShape(28.dp)
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().clip(shape).background(
            Brush.linearGradient(listOf(colors.raised, colors.surface, colors.blue.copy(alpha = 0.11f)))
        ).border(1.dp, colors.outline, shape)
    ) {
        // BoxWithConstraints exposes the card's measured width. At 430dp or less the core graphic
        // shrinks from 220x200 to 148x136; for example, a 400dp card uses the smaller size.
        val stacked = maxWidth <= 430.dp
        NexusCore(Modifier.align(Alignment.TopEnd).width(if (stacked) 148.dp else 220.dp).height(if (stacked) 136.dp else 200.dp))
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            NexusEyebrow("HIVE NEXUS  ${identity.version}")
            Spacer(Modifier.height(5.dp))
            // The headline is limited to 65% of the card width and the subtitle below to 83%,
            // which keeps the text clear of the top-right graphic.
            Text(strings.t("Jouw digitale\nwereld.", "Your digital\nworld.", "Twoj cyfrowy\nswiat."), color = colors.text, fontSize = 33.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(0.65f))
            Text(strings.t("Intelligentie, creatie en controle.", "Intelligence, creation and control.", "Inteligencja, tworzenie i kontrola."), color = colors.muted, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.fillMaxWidth(0.83f))
            // Signed in, the status shows Commander when identity.commander is set, otherwise the
            // name cut to 36 characters, followed by the verified text. Signed out, it shows the
            // not-signed-in text and the status flag is false.
            NexusStatus(if (identity.authenticated) "${if (identity.commander) "Commander" else identity.name.take(36)} / ${strings.t("sessie bevestigd", "session verified", "sesja potwierdzona")}" else strings.t("Niet aangemeld", "Not signed in", "Nie zalogowano"), identity.authenticated)
            // The primary button sends "chat" when signed in and "account" otherwise, so the
            // signed-out path goes to the account action.
            NexusPrimary(if (identity.authenticated) strings.t("Start met HIVE", "Start with HIVE", "Rozpocznij z HIVE") else strings.t("Inloggen", "Sign in", "Zaloguj"), { onAction(if (identity.authenticated) "chat" else "account") }, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Home screen: builds the workspace tile list from the identity flags, then lays out hero, tiles,
 * account shortcuts, admin links for commanders only and a website button in one LazyColumn. Every
 * button reports a fixed key through onAction.
 */
@Composable
fun NexusHome(identity: WorkspaceIdentity, strings: NexusStrings, onAction: (String) -> Unit) {
    val colors = LocalNexusColors.current
    // Tile order is fixed. Chat, studio, rc, projects and world always appear; creator needs
    // identity.creator, research needs identity.research, and documents needs both authentication
    // and identity.documents. Example: a signed-in user with only media access gets five tiles.
    val tiles = buildList {
        add(WorkspaceTile("chat", "HIVE Chat", strings.t("Vraag, maak en onderzoek.", "Ask, create and explore.", "Pytaj, tworz i badaj."), colors.mint))
        // The studio subtitle switches to the commander-pilot text only for a signed-in user
        // without media access; signed-out users still see the voice, video and avatars text.
        add(WorkspaceTile("studio", "Media Studio", if (identity.authenticated && !identity.media) strings.t("Commander-pilot", "Commander pilot", "Pilot Commander") else strings.t("Stem, video en avatars", "Voice, video and avatars", "Glos, wideo i awatary"), colors.purple))
        add(WorkspaceTile("rc", "Commander", strings.t("Beheer je HIVE-computers", "Manage your HIVE computers", "Zarzadzaj komputerami HIVE"), colors.blue))
        add(WorkspaceTile("projects", strings.t("Projecten", "Projects", "Projekty"), strings.t("Taken, builds en resultaten", "Tasks, builds and results", "Zadania, kompilacje i wyniki"), colors.peach))
        if (identity.creator) add(WorkspaceTile("creator", "Creator", strings.t("Ontwikkel en bouw", "Develop and build", "Programuj i buduj"), colors.blue))
        if (identity.research) add(WorkspaceTile("research", strings.t("Onderzoek", "Research", "Badania"), strings.t("Bronnen en rapporten", "Sources and reports", "Zrodla i raporty"), colors.mint))
        add(WorkspaceTile("world", "World Intelligence", strings.t("Wereldbeeld en bronnen", "World overview and sources", "Swiat i zrodla"), colors.purple))
        if (identity.authenticated && identity.documents) add(WorkspaceTile("documents", strings.t("Documenten", "Documents", "Dokumenty"), strings.t("Externe browser", "External browser", "Przegladarka"), colors.peach))
    }
    // Each section is its own lazy item, so the whole tile grid is composed as a single item
    // rather than tile by tile.
    LazyColumn(Modifier.fillMaxSize().background(colors.canvas), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { HomeHero(identity, strings, onAction) }
        item { NexusSection(strings.t("Werkruimten", "Workspaces", "Obszary robocze"), strings.t("Alles vanuit een Nexus-omgeving.", "One connected Nexus workspace.", "Jedna przestrzen Nexus.")) }
        item { NexusTileGrid(tiles, onAction) }
        item { NexusSection(strings.t("Mijn HIVE", "My HIVE", "Moj HIVE")) }
        item {
            NexusPanel {
                NexusListAction(strings.t("Account", "Account", "Konto"), strings.t("Profiel en toegang", "Profile and access", "Profil i dostep"), "account", colors.mint) { onAction("account") }
                HorizontalDivider(color = colors.outline)
                NexusListAction(strings.t("App-updates", "App updates", "Aktualizacje"), strings.t("Ondertekende releases", "Signed releases", "Podpisane wydania"), "updates", colors.blue) { onAction("updates") }
                HorizontalDivider(color = colors.outline)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The theme buttons only emit "dark" and "light". This View keeps the dark
                    // flag it was created with, so a new theme appears only in a View built again
                    // with the new theme string.
                    NexusSecondary(strings.t("Donker", "Dark", "Ciemny"), { onAction("dark") }, Modifier.weight(1f))
                    NexusSecondary(strings.t("Licht", "Light", "Jasny"), { onAction("light") }, Modifier.weight(1f))
                }
            }
        }
        // This panel is added only for commander identities. Its two rows emit "admin" and
        // "evolution", keys that no other part of home sends.
        if (identity.commander) item {
            NexusPanel {
                NexusEyebrow(strings.t("BEHEER / EXTERNE BROWSER", "ADMIN / EXTERNAL BROWSER", "ADMIN / PRZEGLADARKA"), colors.blue)
                NexusListAction(strings.t("Platformbeheer", "Platform administration", "Administracja"), strings.t("Externe browser", "External browser", "Przegladarka"), "rc", colors.blue) { onAction("admin") }
                NexusListAction(strings.t("Evolutie en leren", "Evolution and learning", "Ewolucja i nauka"), strings.t("Externe browser", "External browser", "Przegladarka"), "world", colors.purple) { onAction("evolution") }
            }
        }
        item { NexusSecondary(strings.t("Website in browser", "Website in browser", "Witryna w przegladarce"), { onAction("website") }, Modifier.fillMaxWidth()) }
    }
}

/**
 * Media studio overview: a hero with a job status, the library counts from the summary, five fixed
 * tool tiles, a capabilities panel and a refresh button.
 */
@Composable
fun NexusStudio(summary: MediaSummary, strings: NexusStrings, onAction: (String) -> Unit) {
    val colors = LocalNexusColors.current
    val tiles = listOf(
        WorkspaceTile("voice", "Voice Studio", strings.t("Maak audio in MP3 of WAV", "Create MP3 or WAV audio", "Tworz MP3 lub WAV"), colors.mint),
        WorkspaceTile("video", "Video Studio", strings.t("Presentatie en ondertiteling", "Presentation and captions", "Prezentacja i napisy"), colors.purple),
        WorkspaceTile("voices", strings.t("Mijn stemmen", "My voices", "Moje glosy"), strings.t("Persoonlijke stemprofielen", "Personal voice profiles", "Wlasne glosy"), colors.blue),
        WorkspaceTile("projects", strings.t("Studio-projecten", "Studio projects", "Projekty Studio"), strings.t("Audio, video en montages", "Audio, video and drafts", "Audio, wideo i montaze"), colors.peach),
        WorkspaceTile("montage", strings.t("Montage-editor", "Montage editor", "Edytor montazu"), strings.t("Tijdlijn, scenes en concepten", "Timeline, scenes and drafts", "Os czasu, sceny i projekty"), colors.purple)
    )
    LazyColumn(Modifier.fillMaxSize().background(colors.canvas), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(27.dp)).background(Brush.linearGradient(listOf(colors.raised, colors.surface, colors.purple.copy(alpha = 0.16f)))).border(1.dp, colors.outline, RoundedCornerShape(27.dp)), contentAlignment = Alignment.TopStart) {
                NexusCore(Modifier.align(Alignment.TopEnd).size(145.dp), colors.purple)
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    NexusEyebrow("NEXUS / CREATIVE", colors.purple)
                    Text(strings.t("Van idee\nnaar creatie.", "From idea\nto creation.", "Od pomyslu\ndo kreacji."), color = colors.text, fontSize = 30.sp, lineHeight = 33.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(0.67f))
                    Text(strings.t("Een privewerkruimte voor jouw media.", "A private workspace for your media.", "Prywatna przestrzen dla mediow."), color = colors.muted, fontSize = 13.sp)
                    // The status flag is always true; only its text changes. It shows jobs active
                    // when summary.active is above zero and studio loaded for any other count.
                    NexusStatus(if (summary.active > 0) strings.t("Opdrachten actief", "Jobs active", "Zadania aktywne") else strings.t("Studio geladen", "Studio loaded", "Studio zaladowane"), true)
                }
            }
        }
        item {
            NexusPanel {
                NexusEyebrow(strings.t("JOUW BIBLIOTHEEK", "YOUR LIBRARY", "TWOJA BIBLIOTEKA"))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Four counters share the row equally through weight(1f), each showing its
                    // count above its label; for example, 3 audio items show "3" over "Audio". The
                    // Audio and Video labels are the same in every language.
                    listOf(summary.audio to "Audio", summary.videos to "Video", summary.voices to strings.t("Stemmen", "Voices", "Glosy"), summary.drafts to strings.t("Montages", "Drafts", "Montaze")).forEach { (v, l) ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) { Text(v.toString(), color = colors.text, fontSize = 25.sp, fontWeight = FontWeight.SemiBold); Text(l, color = colors.muted, fontSize = 10.sp) }
                    }
                }
            }
        }
        item { NexusSection(strings.t("Creatieve tools", "Creative tools", "Narzedzia kreatywne")) }
        item { NexusTileGrid(tiles, onAction) }
        item { NexusPanel {
            NexusEyebrow(strings.t("BESCHIKBAARHEID", "CAPABILITIES", "MOZLIWOSCI"), colors.blue)
            Text(strings.t("Nexus-presentator", "Nexus presenter", "Prezenter Nexus"), color = colors.text, fontWeight = FontWeight.SemiBold)
            // Presenter availability follows summary.avatarReady alone; the photo-avatar line
            // below is static text.
            Text(if (summary.avatarReady) strings.t("Beschikbaar in Video Studio.", "Available in Video Studio.", "Dostepny w Video Studio.") else strings.t("Niet beschikbaar op de server.", "Unavailable on the server.", "Niedostepny na serwerze."), color = colors.muted, fontSize = 12.sp)
            HorizontalDivider(color = colors.outline)
            Text(strings.t("Foto-avatars en vertaling zijn nog niet aangesloten.", "Photo avatars and translation are not connected yet.", "Awatary ze zdjec i tlumaczenie nie sa jeszcze dostepne."), color = colors.muted, fontSize = 12.sp)
        } }
        // Refresh sends "overview" to the caller; nothing in this screen reloads the summary
        // itself.
        item { NexusSecondary(strings.t("Vernieuwen", "Refresh", "Odswiez"), { onAction("overview") }, Modifier.fillMaxWidth()) }
    }
}

/**
 * Account screen: fixed identity and settings panels, followed by a profile area driven by a
 * ProfileController's state flow, with a retry path when the profile is unavailable.
 */
@Composable
fun NexusAccount(owner: String, identity: WorkspaceIdentity, strings: NexusStrings, onAction: (String) -> Unit) {
    val colors = LocalNexusColors.current
    // A new controller is created when owner or role changes. Because the controller is a key of
    // the LaunchedEffect below, that also restarts the refresh.
    val controller = remember(owner, identity.role) { ProfileController() }
    // Incremented by the retry button to rerun the profile refresh.
    var retry by remember(owner) { mutableIntStateOf(0) }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates made while the screen is in the background show up when it returns.
    val state by controller.state.collectAsStateWithLifecycle()
    // The effect reruns for a new controller or a new retry value, and a key change cancels a
    // refresh still in progress before starting another. retry is keyed only on owner, so a role
    // change keeps the count but still refreshes through the new controller.
    LaunchedEffect(controller, retry) { controller.refresh(owner, identity.role) }
    LazyColumn(Modifier.fillMaxSize().background(colors.canvas), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
        item {
            NexusPanel {
                NexusEyebrow("HIVE / IDENTITY")
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(Brush.linearGradient(listOf(colors.mint.copy(alpha = 0.24f), colors.blue.copy(alpha = 0.12f)))), contentAlignment = Alignment.Center) { NexusGlyph("account", colors.mint, Modifier.size(32.dp)) }
                    // Commander identities show the literal Commander instead of their name. The
                    // session status is fixed text, since the factory always builds this screen as
                    // authenticated.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) { Text(if (identity.commander) "Commander" else identity.name, color = colors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold); NexusStatus(strings.t("Sessie bevestigd", "Session verified", "Sesja potwierdzona")) }
                }
                Text(strings.t("Serverrol: ", "Server role: ", "Rola: ") + identity.role, color = colors.muted, fontSize = 12.sp)
            }
        }
        item { NexusSection(strings.t("Toegang en instellingen", "Access and settings", "Dostep i ustawienia")) }
        item {
            NexusPanel {
                NexusListAction(strings.t("Mijn computers", "My computers", "Moje komputery"), "Remote Commander", "rc", colors.blue) { onAction("rc") }
                // The Media Studio and Creator rows each bring their own leading divider and
                // appear only when their flag is set, so dividers never double up.
                if (identity.media) { HorizontalDivider(color = colors.outline); NexusListAction("Media Studio", strings.t("Stem, video en projecten", "Voice, video and projects", "Glos, wideo i projekty"), "studio", colors.purple) { onAction("studio") } }
                if (identity.creator) { HorizontalDivider(color = colors.outline); NexusListAction("Creator", strings.t("Ontwikkelwerkruimte", "Development workspace", "Przestrzen programowania"), "creator", colors.mint) { onAction("creator") } }
                HorizontalDivider(color = colors.outline)
                NexusListAction(strings.t("App-updates", "App updates", "Aktualizacje"), identity.version, "updates", colors.blue) { onAction("updates") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Refresh here only sends "refresh" to the caller. It is separate from the
                    // retry counter, which only the Unavailable panel increments.
                    NexusSecondary(strings.t("Vernieuwen", "Refresh", "Odswiez"), { onAction("refresh") }, Modifier.weight(1f)); NexusSecondary(strings.t("Uitloggen", "Sign out", "Wyloguj"), { onAction("logout") }, Modifier.weight(1f))
                }
            }
        }
        // current is a local copy of the delegated state, which lets the checks below smart-cast
        // to Unavailable and Ready inside the item lambdas.
        when (val current = state) {
            ProfileState.Loading -> item { NexusPanel { LinearProgressIndicator(Modifier.fillMaxWidth()); Text(strings.t("Profiel laden...", "Loading profile...", "Ladowanie profilu..."), color = colors.muted) } }
            // In the Commander state no profile lists are shown, only a section header and an
            // explanation.
            ProfileState.Commander -> item { NexusPanel { NexusSection(strings.t("Commander-profiel", "Commander profile", "Profil Commander")); Text(strings.t("Dit beheeraccount gebruikt de geverifieerde HIVE-sessie. Klantproducten worden niet opgevraagd.", "This operator account uses the verified HIVE session. Customer products are not queried.", "Konto administratora korzysta z potwierdzonej sesji HIVE."), color = colors.muted, fontSize = 13.sp) } }
            is ProfileState.Unavailable -> item { NexusPanel { NexusSection(strings.t("Aanvullend profiel niet beschikbaar", "Additional profile unavailable", "Profil dodatkowy niedostepny")); Text(strings.t("Accountacties blijven beschikbaar. Controleer de verbinding of meld je opnieuw aan.", "Account actions remain available. Check the connection or sign in again.", "Funkcje konta pozostaja dostepne. Sprawdz polaczenie lub zaloguj ponownie."), color = colors.muted, fontSize = 13.sp); current.status?.let { Text("HTTP $it", color = colors.peach, fontSize = 11.sp) }; NexusSecondary(strings.t("Opnieuw proberen", "Retry", "Sprobuj ponownie"), { retry += 1 }, Modifier.fillMaxWidth()) } }
            is ProfileState.Ready -> {
                // The Ready state renders four sections in fixed order: profile, products, files
                // and support. Each gets a header item, a no-items line when its list is empty,
                // and one panel per entry. Example: two products yield a header and two panels,
                // with no empty line.
                listOf(strings.t("Profiel", "Profile", "Profil") to current.details.profile, strings.t("Producten", "Products", "Produkty") to current.details.products, strings.t("Bestanden", "Files", "Pliki") to current.details.files, "Support" to current.details.support).forEach { (title, items) ->
                    item { NexusSection(title) }
                    if (items.isEmpty()) item { Text(strings.t("Geen items beschikbaar.", "No items available.", "Brak elementow."), color = colors.muted, fontSize = 12.sp) }
                    // items adds nothing for an empty list, so for an empty section the no-items
                    // line above is its only content. Each panel shows metadata, title, detail and
                    // value, from top to bottom.
                    items(items) { item -> NexusPanel { NexusEyebrow(item.metadata); Text(item.title, color = colors.text, fontWeight = FontWeight.SemiBold); Text(item.detail, color = colors.muted, fontSize = 12.sp); HorizontalDivider(color = colors.outline); Text(item.value, color = colors.mint, fontWeight = FontWeight.SemiBold) } }
                }
            }
        }
    }
}

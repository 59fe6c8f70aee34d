/*
 * Builds the studio's Compose screens from a StudioCatalog and hands every request, playback and
 * download to a Host. Screen picks a screen from a key: the library and voice lists are built as
 * lazy-list items, and the voice, video and montage forms as single items. Each form keeps its
 * input in remembered state, checks it (through NexusStudioRules for audio and montages) and, if
 * it passes, calls host.send with an API path and a JSON body. Cards and buttons move between
 * screens with host.open keys such as "video:" plus a track key, and every label goes through tr.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The studio's screens beside the overview (NexusStudio): the library, the voices, a new audio
 * job, a video from a ready track and the montage editor. Requests and media go through [host].
 */
class NexusStudioSurface(val catalog: StudioCatalog, private val strings: NexusStrings, val host: Host) {
    /** What the studio asks of the activity that shows it; paths are NexusNativeApi's studio routes. */
    interface Host {
        /**
         * Called with studio keys built here, such as "video:" plus a track key, which Screen then
         * takes apart.
         */
        fun open(route: String)
        /**
         * AudioCard passes false for video, since its tracks are audio.
         */
        fun play(path: String, mime: String, video: Boolean)
        /**
         * name is the suggested file name; AudioCard builds it from the job id and the track file.
         */
        fun save(path: String, mime: String, name: String)
        /** POSTs the request, then shows the library with the new state. */
        fun send(path: String, request: JSONObject)
    }

    /**
     * Passes the Dutch, English and Polish texts to strings.t, which picks one; every label in
     * this class goes through it.
     */
    fun tr(nl: String, en: String, pl: String) = strings.t(nl, en, pl)

    /**
     * An aspect the studio doesn't know is shown as its raw value, not translated.
     */
    fun aspectName(aspect: String) = when (aspect) {
        "portrait" -> tr("Staand", "Portrait", "Pionowy")
        "landscape" -> tr("Liggend", "Landscape", "Poziomy")
        "square" -> tr("Vierkant", "Square", "Kwadrat")
        else -> aspect
    }

    /**
     * Formats seconds as minutes and zero-padded seconds, with minutes uncapped: 125.6 rounds to
     * 126, giving "2:06", and 3725 gives "62:05".
     */
    fun duration(seconds: Double): String {
        // NaN, infinite or negative input gets a placeholder instead of a bogus time.
        if (!seconds.isFinite() || seconds < 0) return "--:--"
        val whole = seconds.roundToInt()
        return "%d:%02d".format(whole / 60, whole % 60)
    }

    /**
     * Builds a PlayVideoAction for this surface and the path, then invokes it at once.
     */
    fun openVideo(path: String) = PlayVideoAction(this, path)()

    /**
     * Same pattern as openVideo; id may be null.
     */
    fun saveVideo(path: String, id: String?) = SaveVideoAction(this, path, id)()

    /**
     * Maps the job status strings used by Progress to labels; any other value is shown as it is.
     */
    private fun status(value: String) = when (value) {
        "queued" -> tr("In de wachtrij", "Queued", "W kolejce")
        "running" -> tr("Bezig", "Running", "W toku")
        "ready" -> tr("Klaar", "Ready", "Gotowe")
        "failed" -> tr("Mislukt", "Failed", "Blad")
        else -> value
    }

    /**
     * Every style other than "nexus" gets the text label.
     */
    private fun styleName(style: String) = if (style == "nexus") tr("Nexus-presentator", "Nexus presenter", "Prezenter Nexus") else tr("Tekst", "Text", "Tekst")

    /**
     * Each choice is a (value, label) pair; the label is the first 40 characters of the track text
     * plus its length, such as "Hello world (0:42)". These getters read the catalog again at each
     * use.
     */
    private val trackChoices get() = catalog.eligibleTracks.map { it.key to "${it.text.take(40)} (${duration(it.duration)})" }
    private val formatChoices get() = catalog.formats.map { it to aspectName(it) }
    private val styleChoices get() = catalog.styles.map { it to styleName(it) }

    /**
     * Booleans pass through NexusChoice as the strings "true" and "false"; callers compare the
     * picked value with "true" and feed the current one in with toString.
     */
    private val onOff get() = listOf("true" to tr("Aan", "On", "Wl."), "false" to tr("Uit", "Off", "Wyl."))

    @Composable
    fun Progress(job: JSONObject) {
        val value = job.optString("status")
        // The second argument is false only for a failed job.
        NexusStatus(status(value), value != "failed")
        // A bar is drawn only while the job is queued or running.
        if (value == "queued" || value == "running") {
            // A missing progress reads as 0, NaN is turned into 0 by the takeIf, and the rest is
            // clamped, so 1.4 shows as full and -0.2 as empty.
            val done = job.optDouble("progress", 0.0).takeIf(Double::isFinite)?.toFloat()?.coerceIn(0f, 1f) ?: 0f
            LinearProgressIndicator(progress = { done }, modifier = Modifier.fillMaxWidth())
        }
    }

    /** An audio job: each track of a ready job can be played and saved, and an eligible one made into a video. */
    @Composable
    fun AudioCard(job: JSONObject) {
        val colors = LocalNexusColors.current
        // The job id picks this job's tracks below and starts the saved file names.
        val id = job.optString("id")
        NexusPanel {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                NexusGlyph("voice", colors.mint, Modifier.size(25.dp))
                Text("Audio / ${job.optString("lang").uppercase()} / ${job.optString("format").uppercase()}", color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Progress(job)
            catalog.tracks.filter { it.job == id }.forEach { track ->
                HorizontalDivider(color = colors.outline)
                Text(track.text.take(260), color = colors.text, fontSize = 13.sp)
                Text("${track.file} / ${duration(track.duration)}", color = colors.muted, fontSize = 11.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    NexusSecondary(tr("Afspelen", "Play", "Odtworz"), { host.play(track.path, track.mime, false) }, Modifier.weight(1f))
                    // With id "a1b2c3d4e5" and file "t1.mp3" the suggested name is
                    // "HIVE-Audio-a1b2c3d4-t1.mp3".
                    NexusSecondary(tr("Opslaan", "Save", "Zapisz"), { host.save(track.path, track.mime, "HIVE-Audio-${id.take(8)}-${track.file}") }, Modifier.weight(1f))
                }
                // These are the same conditions VideoForm needs before it shows any choices, so
                // the button never leads to an empty form.
                if (track in catalog.eligibleTracks && catalog.formats.isNotEmpty() && catalog.styles.isNotEmpty()) {
                    // Screen removes "video" and then ":" from this route, leaving the track key
                    // as VideoForm's initial track.
                    NexusSecondary(tr("Video maken", "Make video", "Utworz wideo"), { host.open("video:" + track.key) }, Modifier.fillMaxWidth())
                }
            }
        }
    }

    /** The screen for a studio key: projects, voices, voice, video[:job/file] or montage[:id]. */
    @Composable
    fun Screen(key: String) {
        val colors = LocalNexusColors.current
        // The when below is checked in order, and any key that matches nothing falls through to
        // the montage editor.
        LazyColumn(Modifier.fillMaxSize().background(colors.canvas), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
            when {
                key == "projects" -> library(colors)
                key == "voices" -> voices(colors)
                key == "voice" -> item { VoiceForm() }
                // "video" alone gives an empty initial key, so the form starts on the first
                // eligible track; "video:abc" gives "abc". removePrefix drops at most one colon.
                key.startsWith("video") -> item { VideoForm(key.removePrefix("video").removePrefix(":")) }
                else -> item { MontageForm(key.removePrefix("montage").removePrefix(":")) }
            }
        }
    }

    /**
     * The library lists audio jobs, then videos, then drafts, each block led by one fixed item.
     */
    private fun LazyListScope.library(colors: NexusColors) {
        item(content = ComposableSingletons.audioLambda)
        // One LibraryAudioItem per job, chosen by its index in catalog.jobs.
        items(catalog.jobs.size, contentType = ItemsContentTypeLookup(ItemContentTypeDefault, catalog.jobs)) { LibraryAudioItem(catalog.jobs, this@NexusStudioSurface, it) }
        item(content = ComposableSingletons.videoLambda)
        items(catalog.videos.size, contentType = ItemsContentTypeLookup(ItemContentTypeDefault, catalog.videos), itemContent = NexusStudioSurfaceLibraryVideoItems(catalog.videos, colors, this@NexusStudioSurface))
        item { NexusSection(tr("Montages", "Drafts", "Montaze")) }
        items(catalog.drafts.size, contentType = ItemsContentTypeLookup(ItemContentTypeDefault, catalog.drafts)) { LibraryDraftItem(catalog.drafts, colors, this@NexusStudioSurface, it) }
    }

    private fun LazyListScope.voices(colors: NexusColors) {
        item { NexusSection(tr("Mijn stemmen", "My voices", "Moje glosy")) }
        // Voice rows come first; the form for a new profile always sits at the end of the list.
        items(catalog.voices.size, contentType = ItemsContentTypeLookup(ItemContentTypeDefault, catalog.voices), itemContent = NexusStudioSurfaceVoicesItems(catalog.voices, colors, this@NexusStudioSurface))
        item { VoiceProfileForm() }
    }

    @Composable
    private fun VoiceProfileForm() {
        var name by remember { mutableStateOf("") }
        // Starts on the first cloning language, or empty when there is none.
        var lang by remember { mutableStateOf(catalog.cloning.firstOrNull().orEmpty()) }
        var consent by remember { mutableStateOf(false) }
        NexusPanel {
            NexusEyebrow(tr("NIEUW STEMPROFIEL", "NEW VOICE PROFILE", "NOWY PROFIL GLOSU"))
            Field(tr("Naam", "Name", "Nazwa"), name) { name = it }
            NexusChoice(tr("Taal", "Language", "Jezyk"), catalog.cloning.map { it to it.uppercase() }, lang) { lang = it }
            NexusChoice(tr("Toestemming", "Authorization", "Zgoda"), onOff, consent.toString()) { consent = it == "true" }
            NexusPrimary(tr("Stemprofiel maken", "Create voice profile", "Utworz profil glosu"), {
                // Sends only when the name isn't blank and the language is one of catalog.cloning,
                // so with no cloning languages the button does nothing. The name is trimmed,
                // consent goes as a boolean either way, and a refused tap shows no message.
                if (name.isNotBlank() && lang in catalog.cloning) host.send("/hive-media-api/voices", JSONObject().put("name", name.trim()).put("lang", lang).put("consent", consent))
            }, Modifier.fillMaxWidth())
        }
    }

    /**
     * Turns a rule name from NexusStudioRules.voiceError into a message; any rule other than
     * "lines" or "length" gets the total-length message.
     */
    private fun voiceMessage(rule: String) = when (rule) {
        "lines" -> tr("Geef 1 tot ${catalog.maxLines} regels.", "Enter 1 to ${catalog.maxLines} lines.", "Podaj od 1 do ${catalog.maxLines} linii.")
        "length" -> tr("Een regel heeft hoogstens 260 tekens.", "A line has at most 260 characters.", "Linia ma najwyzej 260 znakow.")
        else -> tr("Samen hoogstens 18.000 tekens.", "At most 18,000 characters in total.", "Razem najwyzej 18 000 znakow.")
    }

    @Composable
    private fun VoiceForm() {
        val colors = LocalNexusColors.current
        var lines by remember { mutableStateOf("") }
        var lang by remember { mutableStateOf(catalog.languages.firstOrNull().orEmpty()) }
        // The empty string stands for the default voice, which is also the first choice below.
        var voice by remember { mutableStateOf("") }
        var format by remember { mutableStateOf("mp3") }
        var speed by remember { mutableStateOf("1.0") }
        var error by remember { mutableStateOf<String?>(null) }
        NexusPanel {
            NexusSection("Voice Studio", tr("Een regel per fragment.", "One line per track.", "Jedna linia na fragment."))
            // Editing the text clears the last error, so a stale message doesn't stay under
            // changed input.
            Field(tr("Tekst", "Text", "Tekst"), lines, 5) { lines = it; error = null }
            NexusChoice(tr("Taal", "Language", "Jezyk"), catalog.languages.map { it to it.uppercase() }, lang) { lang = it }
            // A voice without a name is labelled "ORBIT".
            NexusChoice(tr("Stem", "Voice", "Glos"), listOf("" to tr("Standaard", "Default", "Domyslny")) + catalog.voices.map { it.optString("id") to it.optString("name", "ORBIT") }, voice) { voice = it }
            NexusChoice("Format", listOf("mp3" to "MP3", "wav" to "WAV"), format) { format = it }
            NexusChoice(tr("Snelheid", "Speed", "Predkosc"), listOf("0.8", "1.0", "1.2").map { it to "${it}x" }, speed) { speed = it }
            error?.let { Text(it, color = colors.peach, fontSize = 12.sp) }
            NexusPrimary(tr("Audio maken", "Create audio", "Utworz audio"), {
                val rule = NexusStudioRules.voiceError(lines, catalog.maxLines)
                // Sets or clears the message on every tap, so a fixed input removes the old error.
                error = rule?.let(::voiceMessage)
                // An empty language blocks the send without a message.
                if (rule == null && lang.isNotEmpty()) host.send("/hive-media-api/jobs", NexusStudioRules.voicePayload(lines, lang, voice, format, speed.toDouble()))
            }, Modifier.fillMaxWidth())
        }
    }

    /** Video from a ready track ([initial] is a track key, or empty for the first eligible one). */
    @Composable
    private fun VideoForm(initial: String) {
        val colors = LocalNexusColors.current
        val tracks = catalog.eligibleTracks
        // remember has no keys, so these starting values are read once and a later catalog change
        // doesn't reset them.
        var track by remember { mutableStateOf(initial.ifEmpty { tracks.firstOrNull()?.key.orEmpty() }) }
        var aspect by remember { mutableStateOf(catalog.formats.firstOrNull().orEmpty()) }
        var style by remember { mutableStateOf(catalog.styles.firstOrNull().orEmpty()) }
        // When the catalog has no captions, the choice below is hidden and this stays false.
        var captions by remember { mutableStateOf(catalog.captions) }
        NexusPanel {
            NexusSection("Video Studio", tr("Een klaar fragment als video.", "A ready track as a video.", "Gotowy fragment jako wideo."))
            if (tracks.isEmpty() || catalog.formats.isEmpty() || catalog.styles.isEmpty()) {
                Text(tr("Nog geen klaar fragment: maak eerst audio.", "No ready track yet: create audio first.", "Brak gotowego fragmentu: najpierw utworz audio."), color = colors.muted, fontSize = 13.sp)
            } else {
                NexusChoice(tr("Fragment", "Track", "Fragment"), trackChoices, track) { track = it }
                NexusChoice("Format", formatChoices, aspect) { aspect = it }
                NexusChoice(tr("Stijl", "Style", "Styl"), styleChoices, style) { style = it }
                if (catalog.captions) NexusChoice(tr("Ondertiteling", "Captions", "Napisy"), onOff, captions.toString()) { captions = it == "true" }
                NexusPrimary(tr("Video maken", "Make video", "Utworz wideo"), {
                    // Sends only if the chosen key is still among the eligible tracks; otherwise
                    // the tap does nothing. The request goes to the track's own path plus
                    // "/video".
                    tracks.firstOrNull { it.key == track }?.let { host.send(it.path + "/video", JSONObject().put("aspect", aspect).put("style", style).put("captions", captions)) }
                }, Modifier.fillMaxWidth())
            }
        }
    }

    /**
     * Turns a rule name from the montage checks into a message; anything other than "title",
     * "count" or "duration" gets the total-length message, such as "10:00" for a maxSeconds of
     * 600.
     */
    private fun sceneMessage(rule: String) = when (rule) {
        "title" -> tr("Geef een titel van 1 tot 80 tekens.", "Give a title of 1 to 80 characters.", "Podaj tytul od 1 do 80 znakow.")
        "count" -> tr("Gebruik 1 tot ${catalog.maxScenes} scènes.", "Use 1 to ${catalog.maxScenes} scenes.", "Uzyj od 1 do ${catalog.maxScenes} scen.")
        "duration" -> tr("Een scène duurt hoogstens 90 s, met Nexus 45 s.", "A scene lasts at most 90 s, with Nexus 45 s.", "Scena trwa najwyzej 90 s, z Nexus 45 s.")
        else -> tr("Samen hoogstens ${duration(catalog.maxSeconds)}.", "At most ${duration(catalog.maxSeconds)} in total.", "Razem najwyzej ${duration(catalog.maxSeconds)}.")
    }

    /** A new draft, or the draft [id] with its scenes as the catalog reads them. */
    @Composable
    private fun MontageForm(id: String) {
        val colors = LocalNexusColors.current
        // Looks up the draft whose id matches the key's id; null means a new montage.
        val draft = catalog.drafts.firstOrNull { it.optString("id") == id }
        val tracks = catalog.eligibleTracks
        var title by remember { mutableStateOf(draft?.optString("name").orEmpty()) }
        // The draft's aspect is kept only if it is still one of catalog.formats; otherwise the
        // first format is used.
        var aspect by remember { mutableStateOf(draft?.optString("aspect")?.takeIf { it in catalog.formats } ?: catalog.formats.firstOrNull().orEmpty()) }
        // Scenes are copied once from the draft into a snapshot list, so later edits change only
        // this list until it is saved.
        val scenes = remember { mutableStateListOf<MediaScene>().apply { addAll(draft?.let { catalog.scenes(it) }.orEmpty()) } }
        var error by remember { mutableStateOf<String?>(null) }
        Column(verticalArrangement = Arrangement.spacedBy(15.dp)) {
            NexusPanel {
                // An existing draft shows its revision, such as "r3"; a new one shows none.
                NexusSection(tr("Montage-editor", "Montage editor", "Edytor montazu"), draft?.let { "r${it.optInt("revision", 0)}" })
                Field(tr("Titel", "Title", "Tytul"), title) { title = it; error = null }
                NexusChoice("Format", formatChoices, aspect) { aspect = it }
            }
            scenes.forEachIndexed { index, scene ->
                NexusPanel {
                    NexusEyebrow("${tr("SCÈNE", "SCENE", "SCENA")} ${index + 1}")
                    // A scene is replaced with a copy instead of being changed in place, so the
                    // state list sees the new element and redraws; an unknown key is ignored.
                    NexusChoice(tr("Fragment", "Track", "Fragment"), trackChoices, scene.track.key) { key -> tracks.firstOrNull { it.key == key }?.let { scenes[index] = scene.copy(track = it) } }
                    NexusChoice(tr("Stijl", "Style", "Styl"), styleChoices, scene.style) { scenes[index] = scene.copy(style = it) }
                    NexusChoice(tr("Ondertiteling", "Captions", "Napisy"), onOff, scene.captions.toString()) { scenes[index] = scene.copy(captions = it == "true") }
                    // The index is the one this scene had when drawn; removing it shifts the later
                    // scenes up.
                    NexusSecondary(tr("Scène verwijderen", "Remove scene", "Usun scene"), { scenes.removeAt(index); error = null }, Modifier.fillMaxWidth())
                }
            }
            // Adding stops at maxScenes and needs at least one track and one style for the new
            // scene's defaults.
            if (scenes.size < catalog.maxScenes && tracks.isNotEmpty() && catalog.styles.isNotEmpty()) {
                // A new scene takes the first eligible track, the first style and the catalog's
                // captions setting.
                NexusSecondary(tr("Scène toevoegen", "Add scene", "Dodaj scene"), { scenes.add(MediaScene(tracks.first(), catalog.styles.first(), catalog.captions)); error = null }, Modifier.fillMaxWidth())
            }
            error?.let { Text(it, color = colors.peach, fontSize = 12.sp) }
            NexusPrimary(tr("Montage opslaan", "Save montage", "Zapisz montaz"), {
                // The title is checked first, so a bad title is reported even when the scenes are
                // also wrong.
                val rule = if (!NexusStudioRules.titleValid(title)) "title"
                    else NexusStudioRules.sceneError(scenes.map { it.track.duration }, scenes.map { it.style }, catalog.maxScenes, catalog.maxSeconds)
                error = rule?.let(::sceneMessage)
                // A new montage is posted to the drafts path, and an existing one to that path
                // plus its id; the body holds the trimmed title, the aspect and the scenes as
                // NexusStudioRules encodes them.
                if (rule == null) host.send(if (draft == null) "/hive-media-api/drafts" else "/hive-media-api/drafts/$id",
                    JSONObject().put("name", title.trim()).put("aspect", aspect).put("scenes", NexusStudioRules.scenePayload(scenes)))
            }, Modifier.fillMaxWidth())
        }
    }
}

/** A plain text field of the studio's forms; [hint] is its placeholder and its description. */
@Composable
internal fun Field(hint: String, value: String, lines: Int = 1, onChange: (String) -> Unit) {
    val colors = LocalNexusColors.current
    // A single line when lines is 1; otherwise lines is the minimum height, such as the 5 lines of
    // the voice text.
    BasicTextField(
        value, onChange, Modifier.fillMaxWidth().semantics { contentDescription = hint },
        textStyle = TextStyle(color = colors.text, fontSize = 14.sp), singleLine = lines == 1, minLines = lines,
        cursorBrush = SolidColor(colors.mint),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth().border(1.dp, colors.outline, RoundedCornerShape(14.dp)).padding(12.dp)) {
                // The hint shows only while the field is empty, and inner is drawn after it so the
                // typed text sits on top.
                if (value.isEmpty()) Text(hint, color = colors.muted, fontSize = 14.sp)
                inner()
            }
        }
    )
}

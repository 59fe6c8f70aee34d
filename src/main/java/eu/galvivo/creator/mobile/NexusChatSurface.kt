/*
 * Shows a chat screen built with Jetpack Compose inside a ComposeView that an Android activity can
 * place in its layout. The host pushes data in through setState, setMessages, setStream and the
 * update methods. Each of these writes Compose snapshot state, so Screen recomposes after every
 * call. Taps are reported back as plain string keys through the action consumer. Messages from a
 * JSON array become NexusChatRow values, which a reverse-layout LazyColumn draws. An external
 * composer View is embedded at the bottom through AndroidView.
 */
package eu.galvivo.creator.mobile

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.function.Consumer
import java.util.function.Function

/**
 * Within this class, action receives the keys "new", "library", "focus", "model", "older" and
 * "refresh", plus the id of any workspace tile that is tapped.
 */
class NexusChatSurface(
    activity: ComponentActivity,
    lang: String,
    theme: String,
    private val composer: View,
    internal val render: Function<JSONObject, View>,
    private val action: Consumer<String>,
) {
    private val strings = NexusStrings(lang)
    /**
     * Stored newest first. The private setter means only setMessages replaces the list.
     */
    internal var rows by mutableStateOf<List<NexusChatRow>>(emptyList())
        private set
    internal var streaming by mutableStateOf(false)
        private set
    private var busy by mutableStateOf(false)
    private var loading by mutableStateOf(false)
    private var model by mutableStateOf("")
    private var reply by mutableStateOf("")
    private var notice by mutableStateOf("")
    private var error by mutableStateOf("")
    /**
     * Number of earlier messages not yet loaded. Any value above zero adds the "Older messages"
     * button at the top of the list.
     */
    private var older by mutableIntStateOf(0)
    /**
     * Only the changes in this counter matter, not its value. Each increment gives the
     * LaunchedEffect in Screen a new key, so it runs scrollToTop again.
     */
    private var jump by mutableIntStateOf(0)
    private var focus by mutableStateOf(false)
    /**
     * When true, the header with the buttons and model picker is removed, which leaves more height
     * for the list and composer while the keyboard is open.
     */
    private var imeVisible by mutableStateOf(false)
    private var serverActive by mutableStateOf(false)
    /**
     * Any theme other than "light" passes true to NexusTheme. The composition is disposed when the
     * view leaves its window.
     */
    val view = ComposeView(activity).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        setContent { NexusTheme(theme != "light") { Screen() } }
    }

    /**
     * Sets all five flags in one call. Note that updateError also clears loading on its own.
     */
    fun setState(isSending: Boolean, isBusy: Boolean, isLoading: Boolean, selectedModel: String, isFocus: Boolean) {
        streaming = isSending; busy = isBusy; loading = isLoading; model = selectedModel; focus = isFocus
    }

    /**
     * Entries that are not objects, and roles other than user or assistant, are dropped. A
     * negative before is stored as 0. When goLatest is true, jump is incremented to start a
     * scroll.
     */
    fun setMessages(messages: JSONArray, before: Int, goLatest: Boolean) {
        // Repeated ids get an occurrence suffix so every row key stays unique.
        val counts = HashMap<String, Int>(); val converted = ArrayList<NexusChatRow>(messages.length())
        for (index in 0 until messages.length()) {
            val item = messages.optJSONObject(index) ?: continue
            val role = item.optString("role")
            if (role != "user" && role != "assistant") continue
            // A blank id falls back to the position in the source array, so an assistant entry at
            // index 3 gets "local-3-assistant". Two entries that both have id "a" become the keys
            // "msg:a:0" and "msg:a:1".
            val id = item.optString("id").ifBlank { "local-$index-$role" }
            val occurrence = counts.getOrDefault(id, 0)
            counts[id] = occurrence + 1
            // Copy a snapshot so later changes to the source object do not alter the rows.
            val raw = item.toString()
            converted += NexusChatRow(
                "msg:$id:$occurrence",
                raw,
                JSONObject(raw),
                role == "user",
            )
        }
        // LazyColumn reverses this order, keeping the newest content adjacent to the composer.
        rows = converted.asReversed().toList(); older = before.coerceAtLeast(0)
        if (goLatest) jump++
    }

    /**
     * A non-blank reply keeps the stream panel visible even after streaming turns false.
     */
    fun setStream(value: String, status: String) { reply = value; notice = status }
    /**
     * Clearing loading hides the progress bar. With no rows and no reply, this lets the empty
     * welcome screen appear again.
     */
    fun updateError(value: String) { error = value; loading = false }
    fun updateServerActive(value: Boolean) { serverActive = value }
    fun updateFocus(value: Boolean) { focus = value }
    fun updateKeyboard(value: Boolean) { imeVisible = value }

    private fun go(key: String) = action.accept(key)

    /**
     * Stacks, from top to bottom: the header, the loading bar, the list or welcome screen, the
     * status row and the composer.
     */
    @Composable private fun Screen() {
        val colors = LocalNexusColors.current; val textStrings = strings
        val listState = rememberLazyListState()
        Column(Modifier.fillMaxSize().background(colors.canvas)) {
            if (!imeVisible) Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // "New" and "Conversations" are disabled while streaming, busy or loading is
                    // set. The focus toggle further down stays enabled at all times.
                    TextButton(onClick = { go("new") }, modifier = Modifier.heightIn(min = 48.dp), enabled = !streaming && !busy && !loading, contentPadding = PaddingValues(horizontal = 10.dp)) { Text(textStrings.t("Nieuw", "New", "Nowy"), fontSize = 13.sp) }
                    TextButton(onClick = { go("library") }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), enabled = !streaming && !busy && !loading, contentPadding = PaddingValues(horizontal = 4.dp)) { Text(textStrings.t("Gesprekken", "Conversations", "Rozmowy"), fontSize = 13.sp, maxLines = 1) }
                    TextButton(onClick = { go("focus") }, modifier = Modifier.heightIn(min = 48.dp), contentPadding = PaddingValues(horizontal = 9.dp)) {
                        Text(if (focus) textStrings.t("Sluiten", "Exit focus", "Zamknij") else textStrings.t("Focus", "Focus", "Pelny ekran"), fontSize = 12.sp)
                    }
                }
                // Opening the model picker uses the same three-flag gate as the header buttons. A
                // blank model is shown as the localized "Automatic".
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(colors.surface).border(1.dp, colors.outline, RoundedCornerShape(13.dp)).clickable(enabled = !streaming && !busy && !loading, role = Role.Button) { go("model") }.heightIn(min = 48.dp).padding(horizontal = 12.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    NexusGlyph("home", colors.mint, Modifier.size(20.dp)); Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(textStrings.t("AI-model", "AI model", "Model AI"), color = colors.muted, fontSize = 10.sp)
                        Text(if (model.isBlank()) textStrings.t("Automatisch", "Automatic", "Automatyczny") else model, color = colors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    Text("v", color = colors.mint, fontSize = 14.sp)
                }
            }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The welcome screen needs all four conditions to hold. Streaming with no rows still
            // shows the list, so the stream panel has somewhere to appear.
            if (rows.isEmpty() && !streaming && reply.isBlank() && !loading) Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.fillMaxWidth().height(100.dp), contentAlignment = Alignment.Center) { NexusCore(Modifier.size(106.dp)) }
                NexusEyebrow("HIVE / INTELLIGENCE")
                Text(textStrings.t("Waar kan ik mee helpen?", "How can I help?", "Jak moge pomoc?"), color = colors.text, fontSize = 27.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp)
                Text(textStrings.t("Van idee naar resultaat. Kies een werkruimte of begin een gesprek.", "From idea to result. Choose a tool or start a conversation.", "Od pomyslu do rezultatu. Wybierz narzedzie lub rozpocznij rozmowe."), color = colors.muted, fontSize = 13.sp, lineHeight = 19.sp)
                // Each tile passes its id, such as "image" or "studio", to go as the action key.
                NexusTileGrid(listOf(WorkspaceTile("image", textStrings.t("Afbeelding maken", "Create image", "Utworz obraz"), textStrings.t("AI-beeldgenerator", "AI image generator", "Generator obrazow AI"), colors.purple), WorkspaceTile("research", textStrings.t("Onderzoek", "Research", "Badania"), textStrings.t("Bronnen en rapporten", "Sources and reports", "Zrodla i raporty"), colors.blue), WorkspaceTile("creator", "Creator", textStrings.t("Bouwen en testen", "Build and test", "Buduj i testuj"), colors.mint), WorkspaceTile("studio", "Media Studio", textStrings.t("Stem en video", "Voice and video", "Glos i wideo"), colors.peach)), { go(it) })
            } else {
                // With reverseLayout, the first item is drawn at the bottom. So the stream panel
                // sits next to the composer, rows run upward from newest to oldest, and the
                // "older" button comes last, at the very top.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, contentPadding = PaddingValues(horizontal = 13.dp, vertical = 14.dp), reverseLayout = true, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (streaming || reply.isNotBlank()) item(key = "stream") {
                        NexusPanel(Modifier.fillMaxWidth()) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { NexusGlyph("home", colors.mint, Modifier.size(22.dp)); NexusEyebrow("HIVE"); if (streaming) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) }
                            // The placeholder text appears only while reply is completely empty. A
                            // reply that is only whitespace still takes the SelectionContainer
                            // branch.
                            if (reply.isNotEmpty()) SelectionContainer { Text(reply, color = colors.text, fontSize = 15.sp, lineHeight = 22.sp) } else Text(textStrings.t("HIVE verwerkt je opdracht...", "HIVE is processing your request...", "HIVE przetwarza zadanie..."), color = colors.muted, fontSize = 13.sp)
                        }
                    }
                    // The unique row keys from setMessages let the LazyColumn keep each item's
                    // identity when the list is replaced.
                    items(rows.size, key = { rows[it].key }) { index -> ItemContent(rows, colors, this@NexusChatSurface, textStrings, index) }
                    if (older > 0) item(key = "older") { NexusSecondary(textStrings.t("Oudere berichten", "Older messages", "Starsze wiadomosci"), { go("older") }, Modifier.fillMaxWidth()) }
                }
                // Runs when the list branch enters composition, and again each time jump changes.
                // Returning from the welcome screen therefore also triggers scrollToTop.
                LaunchedEffect(jump) { scrollToTop(listState, this@NexusChatSurface) }
            }
            // Only one message is shown, in this priority: error first, then the server-active
            // notice, then the stream notice. Only an error is drawn in peach.
            if (error.isNotBlank() || serverActive || notice.isNotBlank()) Row(Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 3.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(if (error.isNotBlank()) error else if (serverActive) textStrings.t("Er loopt nog een opdracht op de server.", "A server reply is still active.", "Odpowiedz nadal trwa.") else notice, modifier = Modifier.weight(1f), color = if (error.isNotBlank()) colors.peach else colors.muted, fontSize = 11.sp, lineHeight = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
                // Refresh is offered only for an error or an active server reply, not for a plain
                // notice.
                if (error.isNotBlank() || serverActive) TextButton(onClick = { go("refresh") }, enabled = true) { Text(textStrings.t("Vernieuwen", "Refresh", "Odswiez"), fontSize = 12.sp) }
            }
            Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp).clip(RoundedCornerShape(21.dp)).background(colors.raised).border(1.dp, colors.outline, RoundedCornerShape(21.dp)).padding(5.dp), contentAlignment = Alignment.TopStart) {
                // The factory returns the same composer instance every time. That view must
                // therefore have no other parent when it is added here, because Android lets a
                // View belong to only one parent.
                AndroidView(factory = { composer }, modifier = Modifier.fillMaxWidth())
            }
        }
    }

}

/*
 * Builds the Commander screen as one Compose LazyColumn. It shows a header, one row per device
 * and, once the selected id matches a device, that device's jobs followed by a run panel. Every
 * user choice leaves through Host.action as a kind and a string value. Because the selected id is
 * Compose state, changing it recomposes Screen and swaps which jobs and which run panel appear.
 * Device and job states share one label table, and all text comes from the three-language strings
 * object through tr.
 */
package eu.galvivo.creator.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * The Commander: the account's devices, the selected device's jobs and what can be run on it.
 * Taps leave through [host]: "job" (a job id), "run" (the new job as JSON) and "desktop" (a device id).
 */
class NexusCommanderSurface(
    private val devices: List<JSONObject>,
    private val jobs: List<JSONObject>,
    selected: String,
    private val strings: NexusStrings,
    val host: Host,
) {
    /**
     * As a fun interface, any two-argument lambda or method reference can serve as the host.
     */
    fun interface Host {
        fun action(kind: String, value: String)
    }

    /** The chosen device id; Compose state, so the tick and the jobs follow it. */
    var selected by mutableStateOf(selected)

    /**
     * Arguments go in the order nl, en, pl, matching strings.t, which picks one by the current
     * language.
     */
    private fun tr(nl: String, en: String, pl: String) = strings.t(nl, en, pl)

    /**
     * Falls back to the default name when the field is missing or blank, or when it reads as the
     * literal text null, which is how a JSON null can come back from optString.
     */
    fun name(device: JSONObject): String = device.optString("name").takeUnless { it.isBlank() || it == "null" } ?: "HIVE"

    /**
     * Routes the device through NexusRcRules.state, so devices and jobs share the label table in
     * jobStatus.
     */
    fun deviceStatus(device: JSONObject) = jobStatus(NexusRcRules.state(device))

    /** Labels for NexusRcRules.state's device states and for the job states. */
    fun jobStatus(state: String) = when (state) {
        "ready" -> tr("Gereed", "Ready", "Gotowy")
        "paused" -> tr("Gepauzeerd op de computer", "Paused on the computer", "Wstrzymany na komputerze")
        "offline" -> "Offline"
        "restricted" -> tr("Uitvoeren niet toegestaan", "Execution not allowed", "Wykonywanie niedozwolone")
        "revoked" -> tr("Ingetrokken", "Revoked", "Odwolany")
        "queued" -> tr("In de wachtrij", "Queued", "W kolejce")
        "running" -> tr("Bezig", "Running", "W toku")
        "completed" -> tr("Voltooid", "Completed", "Ukonczone")
        "failed" -> tr("Mislukt", "Failed", "Nieudane")
        "cancelled" -> tr("Geannuleerd", "Cancelled", "Anulowane")
        "interrupted" -> tr("Onderbroken", "Interrupted", "Przerwane")
        else -> state
    }

    /**
     * Builds the job's click action for this surface and runs it at once.
     */
    fun openJob(job: JSONObject) = JobsActionClick(this, job)()

    @Composable
    fun Screen() {
        val colors = LocalNexusColors.current
        // Items are added in this order: the header, an optional empty notice, the device rows,
        // then the selected device's jobs and run panel.
        LazyColumn(Modifier.fillMaxSize().background(colors.canvas), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { NexusSection("Commander", tr("Beheer je HIVE-computers", "Manage your HIVE computers", "Zarzadzaj komputerami HIVE")) }
            // An empty list shows a muted notice instead, and the items call after it then adds
            // zero rows.
            if (devices.isEmpty()) item { Text(tr("Geen computers gekoppeld.", "No computers linked.", "Brak polaczonych komputerow."), color = colors.muted, fontSize = 13.sp) }
            items(devices.size, contentType = ItemsContentTypeLookup(DevicesItemKey, devices)) { DevicesItemContent(devices, this@NexusCommanderSurface, colors)(this, it) }
            // Reading selected here ties the list to that state. When no device has that id, for
            // example an empty or stale selection, the jobs section and the run panel are left out
            // entirely.
            val device = devices.firstOrNull { it.optString("id") == selected }
            if (device != null) {
                // Only jobs whose device_id equals the selected id are listed, so jobs of other
                // devices never show here.
                val deviceJobs = jobs.filter { it.optString("device_id") == selected }
                item { NexusSection(tr("Opdrachten", "Jobs", "Zadania")) }
                items(deviceJobs.size, contentType = JobsItemContentType(JobsItemKey, deviceJobs)) { JobsItemContent(deviceJobs, colors, this@NexusCommanderSurface)(this, it) }
                item { RunPanel(device) }
            }
        }
    }

    /** A command or a file path as a new job, or the remote desktop, for a device that is ready for it. */
    @Composable
    private fun RunPanel(device: JSONObject) {
        val colors = LocalNexusColors.current
        val id = device.optString("id")
        // State is keyed by the device id, so switching devices starts with an empty field and no
        // message instead of carrying the old text over.
        var text by remember(id) { mutableStateOf("") }
        var message by remember(id) { mutableStateOf<String?>(null) }
        // Rebuilt on each recomposition from the device's current state label, e.g. the prefix
        // followed by Offline for an offline device.
        val refusal = tr("Niet beschikbaar: ", "Not available: ", "Niedostepne: ") + deviceStatus(device)
        // Validation comes first, then readiness for this specific operation. The request goes out
        // only when both pass and message stays null. The text goes under FIELD, so a command run
        // sends device, operation shell.command and command set to the text.
        fun run(operation: String, field: String, valid: Boolean) {
            message = when {
                !valid -> tr("Ongeldige invoer.", "Invalid input.", "Nieprawidlowe dane.")
                !NexusRcRules.ready(device, operation) -> refusal
                else -> null
            }
            if (message == null) host.action("run", JSONObject().put("device", id).put("operation", operation).put(field, text).toString())
        }
        NexusPanel {
            NexusEyebrow(name(device).uppercase())
            // Editing clears any refusal, so a stale message never sits beside new input.
            Field(tr("Opdracht of pad", "Command or path", "Polecenie lub sciezka"), text, 3) { text = it; message = null }
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // Both buttons read the same field. The operation and its validator decide whether
                // the text counts as a command or as a path.
                NexusSecondary(tr("Opdracht uitvoeren", "Run command", "Uruchom polecenie"), { run("shell.command", "command", NexusRcRules.validCommand(text)) }, Modifier.weight(1f))
                NexusSecondary(tr("Bestand ophalen", "Fetch file", "Pobierz plik"), { run("file.read", "path", NexusRcRules.validPath(text)) }, Modifier.weight(1f))
            }
            NexusSecondary(tr("Extern bureaublad", "Remote desktop", "Pulpit zdalny"), {
                // The desktop button checks desktopReady instead of ready and ignores the text
                // field; on success only the device id goes out.
                message = if (NexusRcRules.desktopReady(device)) null else refusal
                if (message == null) host.action("desktop", id)
            }, Modifier.fillMaxWidth())
            message?.let { Text(it, color = colors.peach, fontSize = 12.sp) }
        }
    }
}

/*
 * Tests StudioCatalog's check of a draft's scenes and NexusStudioRules' validation and payload
 * builders on plain JSON. catalog builds one ready job whose tracks are named 001.wav upward with
 * the given durations, two video styles, at most two scenes and a 120-second sequence cap. scene
 * and draft build draft input against that same job, so the checks differ only in file, style,
 * captions and scene count.
 */
package eu.galvivo.creator.mobile

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the studio's jobs rest on: the catalog's scenes and NexusStudioRules' errors and payloads. */
class NexusStudioRulesTest {
    /**
     * A 32-character job id shared by the catalog and every scene, so a scene can only miss on its
     * file name.
     */
    private val job = "a".repeat(32)

    private fun catalog(vararg durations: Double) = StudioCatalog(JSONObject()
        .put("jobs", JSONArray().put(JSONObject().put("id", job).put("status", "ready").put("tracks", JSONArray(durations.mapIndexed { i, d ->
            JSONObject().put("file", "00${i + 1}.wav").put("text", "line $i").put("duration", d)
        }))))
        .put("videoStyles", JSONArray(listOf("text", "nexus"))).put("maxScenes", 2).put("maxSequenceSeconds", 120))

    private fun scene(file: String, style: String = "text", captions: Any = true) = JSONObject().put("jobId", job).put("file", file).put("style", style).put("captions", captions)

    private fun draft(vararg scenes: JSONObject) = JSONObject().put("scenes", JSONArray(scenes.toList()))

    @Test
    fun scenesKeepOnlyDraftsWhoseEveryScenePlaysAnEligibleTrack() {
        val catalog = catalog(4.0, 95.0)
        // A valid draft maps to a MediaScene holding the catalog's own first track, with style and
        // captions taken from the draft.
        assertEquals(listOf(MediaScene(catalog.tracks[0], "nexus", false)), catalog.scenes(draft(scene("001.wav", "nexus", false))))
        assertNull("no scenes array", catalog.scenes(JSONObject()))
        assertNull("none", catalog.scenes(draft()))
        assertNull("more than maxScenes", catalog.scenes(draft(scene("001.wav"), scene("001.wav"), scene("001.wav"))))
        // Track 002.wav lasts 95 seconds, below the 120-second maxSequenceSeconds, yet the draft
        // is still refused.
        assertNull("longer than maxSeconds, clamped to 90", catalog.scenes(draft(scene("002.wav"))))
        assertNull("unknown track", catalog.scenes(draft(scene("003.wav"))))
        assertNull("unknown style", catalog.scenes(draft(scene("001.wav", "avatar"))))
        // captions must be a JSON boolean; the string true makes the whole draft invalid.
        assertNull("captions as text", catalog.scenes(draft(scene("001.wav", captions = "true"))))
    }

    @Test
    fun voiceErrorsCountLinesTheirLengthAndTheTotal() {
        // Text made only of blanks and newlines counts as zero lines, while a limit of 0 still
        // accepts a single line but refuses two.
        assertEquals("lines", NexusStudioRules.voiceError(" \n\n ", 100))
        assertEquals("lines", NexusStudioRules.voiceError("one\ntwo", 0))
        assertNull(NexusStudioRules.voiceError("one", 0))
        assertEquals("length", NexusStudioRules.voiceError("x".repeat(261), 100))
        // Seventy lines of 260 characters each, 18200 characters before separators, pass the
        // per-line check but fail the total.
        assertEquals("total", NexusStudioRules.voiceError(List(70) { "x".repeat(260) }.joinToString("\n"), 100))
        // Spaces are trimmed and empty lines dropped before counting, so this text is two lines
        // and fits a limit of 2.
        assertNull(NexusStudioRules.voiceError(" one \n\n two ", 2))
    }

    @Test
    fun titlesAndScenesFollowTheirLimits() {
        assertTrue(NexusStudioRules.titleValid("  Launch  "))
        assertFalse(NexusStudioRules.titleValid("   "))
        assertFalse(NexusStudioRules.titleValid("x".repeat(81)))
        assertFalse(NexusStudioRules.titleValid("Launch\n"))
        assertEquals("count", NexusStudioRules.sceneError(emptyList(), emptyList(), 6, 90.0))
        // sceneError takes durations, styles, a maximum count and a total; two durations with one
        // style, or two scenes against a maximum of 1, both give count.
        assertEquals("count", NexusStudioRules.sceneError(listOf(5.0, 5.0), listOf("text"), 6, 90.0))
        assertEquals("count", NexusStudioRules.sceneError(listOf(5.0, 5.0), listOf("text", "text"), 1, 90.0))
        // A nexus scene of 46 seconds fails while the two 45-second scenes below pass, and NaN and
        // 0.1 seconds fail as well.
        assertEquals("duration", NexusStudioRules.sceneError(listOf(46.0), listOf("nexus"), 6, 90.0))
        assertEquals("duration", NexusStudioRules.sceneError(listOf(Double.NaN), listOf("text"), 6, 90.0))
        assertEquals("duration", NexusStudioRules.sceneError(listOf(0.1), listOf("text"), 6, 90.0))
        // 60 plus 40 makes 100 seconds and yields total even with 200.0 passed as the last
        // argument.
        assertEquals("total", NexusStudioRules.sceneError(listOf(60.0, 40.0), listOf("text", "text"), 6, 200.0))
        assertNull(NexusStudioRules.sceneError(listOf(45.0, 45.0), listOf("nexus", "text"), 6, 90.0))
    }

    @Test
    fun payloadsCarryTrimmedLinesANullVoiceAndEachScene() {
        // The blank voice id becomes JSON null, and the lines arrive trimmed with the empty one
        // dropped.
        val voice = NexusStudioRules.voicePayload(" one \n\n two ", "nl", " ", "wav", 1.2)
        assertEquals(JSONArray(listOf("one", "two")).toString(), voice.getJSONArray("lines").toString())
        assertTrue(voice.isNull("voiceId"))
        assertEquals("nl", voice.getString("lang"))
        val track = MediaTrack(job, "001.wav", "line", 3.0)
        // scenePayload writes each scene with the same four keys a draft scene uses, taking jobId
        // and file from its track.
        val scenes = NexusStudioRules.scenePayload(listOf(MediaScene(track, "nexus", false)))
        assertEquals(JSONObject().put("jobId", job).put("file", "001.wav").put("style", "nexus").put("captions", false).toString(), scenes.getJSONObject(0).toString())
    }
}

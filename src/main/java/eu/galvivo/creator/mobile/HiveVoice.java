/*
 * Reads Hive replies aloud. Settings live in SharedPreferences, observe starts speech once a
 * tracked request completes, and speak splits the text into chunks that are synthesized one at a
 * time through the Transport. Each chunk's WAV reply is checked, written to a cache file and
 * played by a MediaPlayer on the main thread, and that player's completion requests the next chunk
 * until the list runs out and audio focus is given back. A generation counter, raised by stop,
 * lets every queued callback see that it belongs to an old utterance and drop its work. Pausing
 * keeps the next step as a continuation that resuming runs.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class HiveVoice {
    interface Transport { JSONObject call(JSONObject payload) throws Exception; }
    interface Notice { void show(String message); }

    private final Activity activity;
    private final SharedPreferences prefs;
    private final Transport transport;
    private final Notice notice;
    private final AudioManager manager;
    /**
     * One thread, so synthesis calls run one after another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Player setup, callbacks and all mutable fields are handled on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ids seen while busy; only these can trigger speech when they finish, so a request first seen
     * already completed stays silent.
     */
    private final Set<String> running = new HashSet<>();
    /**
     * Ids already handled, so a completed request is read at most once even when observe sees it
     * again.
     */
    private final Set<String> spoken = new HashSet<>();
    private MediaPlayer player;
    private File audio;
    private AudioFocusRequest focus;
    /**
     * Captured as a token when speech starts; stop increments it, so work holding an older token
     * ends without side effects.
     */
    private long generation;
    private boolean paused;
    private boolean playerReady;
    private boolean closed;
    private String currentText = "";
    /**
     * The step that was due while paused; cleared by stop and run once on resume.
     */
    private Runnable continuation;

    HiveVoice(Activity activity, SharedPreferences prefs, Transport transport, Notice notice) {
        this.activity = activity;
        this.prefs = prefs;
        this.transport = transport;
        this.notice = notice;
        manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    String language() { return SpeechText.language(prefs.getString("voiceLanguage", "nl")); }
    /**
     * Any language other than en or pl falls back to the Dutch text.
     */
    String word(String nl, String en, String pl) { return language().equals("en") ? en : language().equals("pl") ? pl : nl; }
    String sample() { return word("Hallo, ik ben Hive. De computer werkt, de stem doet de rest.","Hello, I am Hive. The computer does the work, the voice does the talking.","Cześć, jestem Hive. Komputer pracuje, a głos zajmuje się rozmową."); }
    /**
     * Stops first so no chunk keeps playing in the old language.
     */
    void language(String language) { stop(); prefs.edit().putString("voiceLanguage", SpeechText.language(language)).apply(); }
    boolean enabled() { return prefs.getBoolean("voiceEnabled", false); }
    void enabled(boolean value) { prefs.edit().putBoolean("voiceEnabled", value).apply(); if (!value) stop(); }
    float rate() { return prefs.getFloat("voiceRate", 1f); }
    float volume() { return prefs.getFloat("voiceVolume", .8f); }
    /**
     * Clamped to 0.6–1.5, so 2.0 is stored as 1.5; it only affects the next speak call.
     */
    void rate(float value) { prefs.edit().putFloat("voiceRate", Math.max(.6f, Math.min(1.5f, value))).apply(); }
    /**
     * Applied to a live player at once, unlike voice and style, which stop playback.
     */
    void volume(float value) { float safe = Math.max(0f, Math.min(1f, value)); prefs.edit().putFloat("voiceVolume", safe).apply(); if (player != null) player.setVolume(safe, safe); }
    /**
     * Stored per language under keys like voiceIndex.en and clamped to 0 or 1, the index used into
     * SpeechText.voices.
     */
    int voice() { return Math.max(0, Math.min(1, prefs.getInt("voiceIndex." + language(), 0))); }
    void voice(int value) { stop(); prefs.edit().putInt("voiceIndex." + language(), Math.max(0, Math.min(1, value))).apply(); }
    int style() { return Math.max(0, Math.min(2, prefs.getInt("voiceStyle", 0))); }
    void style(int value) { stop(); prefs.edit().putInt("voiceStyle", Math.max(0, Math.min(2, value))).apply(); }

    /**
     * Nothing is tracked before the model is initialized. The checks run in order, so spoken.add
     * happens before enabled() is checked and a reply that completes while voice is off is marked
     * spoken and never read later.
     */
    void observe(ConversationModel model, boolean initialized) {
        if (!initialized) return;
        for (ConversationModel.RequestStatus request : model.requests) {
            boolean busy = request.busy();
            if (busy) running.add(request.id);
            else if (running.remove(request.id) && request.state.equals("completed") && spoken.add(request.id) && enabled()) {
                StringBuilder text = new StringBuilder();
                // Joins with newlines all Hive messages whose turnId matches the finished request,
                // in model order.
                for (ConversationModel.Message message : model.messages)
                    if (message.role.equals("Hive") && message.turnId.equals(request.id)) {
                        if (text.length() > 0) text.append('\n');
                        text.append(message.text);
                    }
                if (text.length() > 0) speak(text.toString());
            }
        }
    }

    /**
     * Scans from the end, returning the latest Hive message text, or an empty string for a null
     * model or when there is none.
     */
    static String last(ConversationModel model) {
        if (model == null) return "";
        for (int index = model.messages.size() - 1; index >= 0; index--)
            if (model.messages.get(index).role.equals("Hive")) return model.messages.get(index).text;
        return "";
    }

    // Een gepauzeerd antwoord gaat verder; in alle andere gevallen begint Hive opnieuw met voorlezen.
    void play(String text) {
        if (paused && text.equals(currentText)) togglePause(); else speak(text);
    }

    void togglePause(String text) {
        // Ignored unless the text is the one now being spoken.
        if (text.equals(currentText)) togglePause();
    }

    void togglePause() {
        // Does nothing after close or when nothing is being spoken.
        if (closed || currentText.isEmpty()) return;
        paused = !paused;
        // If the player is still preparing, the prepared listener reads paused and holds back
        // start instead.
        if (player != null && playerReady) { if (paused) player.pause(); else player.start(); }
        // The field is cleared before running, so a continuation that pauses again cannot be run
        // twice.
        if (!paused && continuation != null) { Runnable next = continuation; continuation = null; next.run(); }
    }

    void speak(String text) {
        // Stop raises the generation, so chunks and players from earlier speech are discarded
        // before the new text starts.
        stop();
        currentText = text;
        if (closed) return;
        List<String> chunks = SpeechText.chunks(text, rate());
        if (chunks.isEmpty()) { notice.show(word("Nog geen antwoord om voor te lezen.","No reply to read yet.","Nie ma jeszcze odpowiedzi do odczytania.")); return; }

        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        // Any focus loss (negative change) stops speech completely rather than pausing it.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener(change -> { if (change < 0) stop(); }, main)
            .build();
        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Cleared so finish does not abandon a request that was never granted.
            focus = null;
            notice.show(word("Geluid is nu niet beschikbaar.","Audio is unavailable right now.","Dźwięk jest teraz niedostępny."));
            return;
        }
        long token = generation;
        String lang = language(), selectedVoice = SpeechText.voices(lang)[voice()];
        String selectedStyle = new String[]{"natural","serious","playful"}[style()];
        request(chunks, 0, token, lang, selectedVoice, selectedStyle, rate());
    }

    private void request(List<String> chunks, int index, long token, String lang, String selectedVoice, String selectedStyle, float selectedRate) {
        // Stale or closed chains end here, without abandoning focus, because stop already did
        // that.
        if (token != generation || closed) return;
        if (paused) { continuation = () -> request(chunks, index, token, lang, selectedVoice, selectedStyle, selectedRate); return; }
        // All chunks have played; releases the last player and the audio focus.
        if (index == chunks.size()) { finish(); return; }
        worker.execute(() -> {
            File output = null;
            try {
                JSONObject reply = transport.call(new JSONObject().put("action", "synthesize").put("text", chunks.get(index)).put("language", lang).put("voice", selectedVoice).put("style", selectedStyle).put("rate", selectedRate));
                // The reply must echo the same voice, language and style plus the expected schema
                // and mime, or the chunk is treated as failed.
                if (!"hive.speech.audio/v1".equals(reply.optString("schema")) || !selectedVoice.equals(reply.optString("voice")) || !lang.equals(reply.optString("language")) || !selectedStyle.equals(reply.optString("style")) || !"audio/wav".equals(reply.optString("mime"))) throw new IOException("speech_audio_invalid");
                String encoded = reply.getString("audio");
                // 940,000 Base64 characters decode to at most 705,000 bytes, so the 700,000-byte
                // check below still applies after decoding.
                if (encoded.length() > 940_000) throw new IOException("speech_response_limit");
                byte[] wav = Base64.decode(encoded, Base64.DEFAULT);
                // At least 44 bytes with RIFF at bytes 0–3 and WAVE at 8–11, the layout of a WAV
                // header.
                if (wav.length < 44 || wav.length > 700_000 || wav[0] != 'R' || wav[1] != 'I' || wav[2] != 'F' || wav[3] != 'F' || wav[8] != 'W' || wav[9] != 'A' || wav[10] != 'V' || wav[11] != 'E') throw new IOException("speech_audio_invalid");
                output = File.createTempFile("hive-voice-", ".wav", activity.getCacheDir());
                try (FileOutputStream stream = new FileOutputStream(output)) { stream.write(wav); }
                File ready = output;
                main.post(() -> {
                    // The token is checked again here because stop may have run while the file was
                    // written; a stale file is deleted.
                    if (token != generation || closed || activity.isDestroyed()) { remove(ready); return; }
                    releasePlayer();
                    // Kept in audio so releasePlayer deletes the file once this chunk ends.
                    audio = ready;
                    try {
                        player = new MediaPlayer();
                        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                        player.setDataSource(ready.getAbsolutePath());
                        player.setVolume(volume(), volume());
                        // player == prepared ignores callbacks from a player that has since been
                        // replaced.
                        player.setOnPreparedListener(prepared -> { if (token == generation && player == prepared) { playerReady = true; if (!paused) prepared.start(); } });
                        // Completion chains the next chunk, so chunks play strictly in order.
                        player.setOnCompletionListener(completed -> { if (token == generation && player == completed) { releasePlayer(); request(chunks, index + 1, token, lang, selectedVoice, selectedStyle, selectedRate); } });
                        // Returning true marks the error as handled, so the completion listener
                        // does not also advance to the next chunk.
                        player.setOnErrorListener((broken, what, extra) -> { if (token == generation) failure(); return true; });
                        player.prepareAsync();
                    } catch (Exception exception) { failure(); }
                });
            } catch (Exception exception) {
                // Deletes a partly written file; output is still null if the failure came before
                // the file was created.
                remove(output);
                main.post(() -> { if (token == generation && !closed) failure(); });
            }
        });
    }

    private void failure() { stop(); notice.show(word("Hive Voice is even niet bereikbaar. Probeer opnieuw.","Hive Voice is unavailable. Please try again.","Hive Voice jest niedostępny. Spróbuj ponownie.")); }
    /**
     * Listeners are removed before release so a late callback cannot act on a released player.
     */
    private void releasePlayer() { playerReady = false; if (player != null) { player.setOnCompletionListener(null); player.setOnErrorListener(null); player.release(); player = null; } remove(audio); audio = null; }
    private void finish() { releasePlayer(); if (focus != null) { manager.abandonAudioFocusRequest(focus); focus = null; } }
    void stop() { generation++; paused = false; continuation = null; currentText = ""; finish(); }
    /**
     * shutdownNow interrupts a running synthesis call, and closed keeps any later post from
     * playing.
     */
    void close() { stop(); closed = true; worker.shutdownNow(); }
    /**
     * When immediate deletion fails, the file is scheduled for deletion when the process exits.
     */
    private static void remove(File file) { if (file != null && file.exists() && !file.delete()) file.deleteOnExit(); }
}

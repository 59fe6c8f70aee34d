/*
 * Launches the system camera app for a photo, or for a video of at most 60 s and 20 MB, and turns
 * what it writes into content Uris from CaptureProvider. start() saves the pending file name, tag,
 * kind and language in private preferences before launching. result() reads that record back and
 * processes the capture on one worker thread: a photo is re-encoded upright and downscaled, and a
 * video is kept along with a four-frame contact sheet. It then saves the finished names as the
 * ready set and posts Listener.ready to the UI thread. recover(), hasReady(), useReady() and
 * delivered() let a recreated activity finish, reuse or drop that saved work.
 */
package eu.galvivo.creator.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Constrained photo and short video capture through the camera app.  Pending and
 * finished captures are tracked in private preferences so a result can still be
 * processed after the activity is recreated.
 */
public final class MediaCapture {

    /**
     * Callbacks from the capture flow. ready and notice from the worker path are posted to the UI
     * thread and skipped once the activity is destroyed; useReady calls ready directly on the
     * caller's thread.
     */
    public interface Listener {

        /**
         * For a photo the list holds one JPEG Uri; for a video it holds the mp4 Uri first, then
         * the frame-sheet JPEG Uri.
         */
        void ready(String tag, ArrayList<Uri> uris);

        void notice(String text);

        /**
         * Called when the menu's Cancel button is pressed, when the dialog is dismissed by back or
         * an outside tap, and when the camera returns a result other than RESULT_OK.
         */
        default void cancelled() {}
    }

    /**
     * Request codes passed to startActivityForResult; result() returns false for any other code so
     * the caller can route it elsewhere.
     */
    public static final int PHOTO = 7401;
    public static final int VIDEO = 7402;
    public static final int MAX_SECONDS = 60;
    /**
     * 20 MiB, i.e. 20,971,520 bytes, shared by the camera size limit, the fallback copy, the
     * post-capture check and preview().
     */
    public static final int MAX_VIDEO = 20 * 1024 * 1024;

    private final Activity activity;
    private final Listener listener;
    private final SharedPreferences state;
    /**
     * A single thread, so captures are processed one at a time in the order result() submits them.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Only "nl", "en" or "pl"; language() maps any other tag to "nl".
     */
    private String language = "nl";

    /**
     * Holds a preview layout together with its backing temporary mp4; close() stops playback and
     * deletes that file, so the caller must call it when the preview is discarded.
     */
    public final static class Preview {
        public final View view;
        private final VideoView video;
        private final File file;
        private Preview(View view, VideoView video, File file) { this.view = view; this.video = video; this.file = file; }
        public void close() { video.stopPlayback(); file.delete(); }
    }

    public MediaCapture(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        // state must be assigned before cleanup() runs, because cleanup() reads "pendingFile" to
        // spare the capture in progress.
        this.state = activity.getSharedPreferences("hive-media-capture",
                Context.MODE_PRIVATE);
        cleanup();
    }

    /**
     * The "processing" flag is set only after an OK result was accepted and is removed by
     * clearPending(). If it is still set, processing never finished, so result() runs again with
     * RESULT_OK and null data. With null data the fallback copy cannot run, so this relies on the
     * pending file already being on disk.
     */
    public void recover() {
        if (state.getBoolean("processing", false)) {
            result(state.getBoolean("pendingVideo", false) ? VIDEO : PHOTO,
                    Activity.RESULT_OK, null);
        }
    }

    public void language(String tag) {
        // For example "de", or a null tag, selects "nl".
        language = "pl".equals(tag) || "en".equals(tag) ? tag : "nl";
    }

    public String word(String nl, String en, String pl) {
        return language.equals("pl") ? pl : language.equals("en") ? en : nl;
    }

    /**
     * True only when the saved ready tag equals expectedTag and at least one listed file still
     * exists. Files removed by cleanup() therefore make an older ready set disappear.
     */
    public boolean hasReady(String expectedTag) {
        return expectedTag.equals(state.getString("readyTag", null)) && !readyFiles().isEmpty();
    }

    /**
     * Names that fail validName or no longer exist as files are skipped. A JSON error stops the
     * loop and returns whatever was collected so far, possibly an empty list.
     */
    private ArrayList<Uri> readyFiles() {
        ArrayList<Uri> result = new ArrayList<>();
        try {
            JSONArray names = new JSONArray(state.getString("readyFiles", "[]"));
            for (int index = 0; index < names.length(); index += 1) {
                String name = names.getString(index);
                File file = new File(CaptureProvider.directory(activity), name);
                if (CaptureProvider.validName(name) && file.isFile())
                    result.add(CaptureProvider.uri(activity, file));
            }
        } catch (Exception ignored) { }
        return result;
    }

    public void useReady(String expectedTag) {
        if (!hasReady(expectedTag)) return;
        ArrayList<Uri> uris = readyFiles();
        // The ready record is removed before the listener runs, so the same set cannot be handed
        // out twice. The files themselves stay until cleanup() ages them out.
        state.edit().remove("readyFiles").remove("readyTag").apply();
        listener.ready(expectedTag, uris);
    }

    /**
     * files runs when the first item is picked. The fourth item is added only when hasReady(tag)
     * holds, so the final else branch can be reached only in that case.
     */
    public void menu(String tag, String languageTag, String theme, Runnable files) {
        language(languageTag);
        ArrayList<String> labels = new ArrayList<>();
        labels.add(word("Bestanden / foto’s kiezen", "Choose files / photos", "Wybierz pliki / zdjęcia"));
        labels.add(word("Foto maken", "Take photo", "Zrób zdjęcie"));
        labels.add(word("Video opnemen · maximaal 60 s / 20 MB", "Record video · up to 60 s / 20 MB", "Nagraj film · do 60 s / 20 MB"));
        if (hasReady(tag))
            labels.add(word("Vorige opname gebruiken", "Use previous recording", "Użyj poprzedniego nagrania"));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(word("Bijlage toevoegen", "Add attachment", "Dodaj załącznik"))
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    if (which == 0) files.run();
                    else if (which == 1) start(false, tag);
                    else if (which == 2) start(true, tag);
                    else useReady(tag);
                })
                .setNegativeButton(word("Annuleren", "Cancel", "Anuluj"), (d, which) -> listener.cancelled())
                .create();
        // Back presses and outside taps are cancellations rather than Negative-button clicks, so
        // they are reported through this separate listener.
        dialog.setOnCancelListener(d -> listener.cancelled());
        // Colours depend on the theme string; any theme other than "hive" or "wargames" gets the
        // third set of colours.
        int panel = Color.parseColor(theme.equals("hive") ? "#123951"
                : theme.equals("wargames") ? "#09140e" : "#19242e");
        int text = Color.parseColor(theme.equals("wargames") ? "#a5e2af" : "#edf4f1");
        int accent = Color.parseColor(theme.equals("hive") ? "#e9bf54"
                : theme.equals("wargames") ? "#b5eeb7" : "#8ddbb9");
        // Styling waits until the dialog is shown, so the list rows and buttons it recolours are
        // already in the window's view tree.
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(panel));
                style(dialog.getWindow().getDecorView(), text, accent, theme.equals("wargames"));
            }
        });
        dialog.show();
    }

    /**
     * Walks the view tree recursively. Because Button extends TextView, buttons take the first
     * branch and get the accent colour, while other text views get the text colour. mono switches
     * every text view to a monospace font.
     */
    private static void style(View view, int text, int accent, boolean mono) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(view instanceof Button ? accent : text);
            if (mono) ((TextView) view).setTypeface(Typeface.MONOSPACE);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index += 1)
                style(group.getChildAt(index), text, accent, mono);
        }
    }

    public void start(boolean video, String tag) {
        try {
            // fresh() creates an empty file, so the camera app is handed a target that already
            // exists. If this throws, nothing has been written to preferences yet.
            File pending = fresh(video ? "video" : "capture", video ? "mp4" : "jpg");
            Uri uri = CaptureProvider.uri(activity, pending);
            Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE
                    : MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Putting the Uri in ClipData lets the read and write grant flags apply to it, because
            // the EXTRA_OUTPUT extra alone is not covered by the intent's grant flags.
            intent.setClipData(ClipData.newRawUri("Hive camera output", uri));
            // The duration limit is given in seconds and the size limit in bytes as a long; a
            // quality of 0 asks for low quality.
            if (video) intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_SECONDS)
                    .putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) MAX_VIDEO)
                    .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            // commit() writes synchronously, so the pending record is on disk before the camera
            // app takes over and this process may be killed.
            state.edit().putString("pendingFile", pending.getName()).putString("pendingTag", tag)
                    .putBoolean("pendingVideo", video).putString("pendingLanguage", language)
                    .commit();
            try {
                activity.startActivityForResult(intent, video ? VIDEO : PHOTO);
            } catch (RuntimeException error) {
                revoke(uri); pending.delete(); clearPending();
                throw error;
            }
        } catch (Exception error) {
            listener.notice(word("Camera kan niet worden geopend. Je bericht blijft bewaard.",
                    "Camera could not open. Your draft is retained.",
                    "Nie można otworzyć aparatu. Wiadomość pozostaje zapisana."));
        }
    }

    private void clearPending() {
        state.edit().remove("pendingFile").remove("pendingTag").remove("pendingVideo")
                .remove("pendingLanguage").remove("processing").apply();
    }

    private void revoke(Uri uri) {
        activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Returns true for both camera request codes even when processing fails, because failures are
     * reported through the listener.
     */
    public boolean result(int requestCode, int resultCode, final Intent data) {
        if (requestCode != PHOTO && requestCode != VIDEO) return false;
        String name = state.getString("pendingFile", null);
        String tag = state.getString("pendingTag", "");
        language(state.getString("pendingLanguage", "nl"));
        // When no kind was stored, the request code decides; recover() passes VIDEO exactly when
        // the stored flag says video.
        final boolean video = state.getBoolean("pendingVideo", requestCode == VIDEO);
        // A missing or rejected pending name means there is nothing to process, for example after
        // the record was already cleared.
        if (!CaptureProvider.validName(name)) {
            listener.notice(word("Geen actieve cameraopname gevonden.", "No active camera recording found.", "Nie znaleziono aktywnego nagrania."));
            return true;
        }
        final File pending = new File(CaptureProvider.directory(activity), name);
        Uri uri = CaptureProvider.uri(activity, pending);
        // Write access is withdrawn as soon as the camera app has answered, whether or not it
        // succeeded.
        revoke(uri);
        if (resultCode != Activity.RESULT_OK) {
            clearPending(); pending.delete(); listener.cancelled();
            listener.notice(word("Opname geannuleerd; je bericht blijft bewaard.",
                    "Recording cancelled; your draft is retained.",
                    "Nagrywanie anulowane; wiadomość pozostaje zapisana."));
            return true;
        }
        // Committed before the worker starts, so a recreation during processing leads recover() to
        // run the work again.
        state.edit().putBoolean("processing", true).commit();
        worker.execute(() -> {
            ArrayList<File> temporary = new ArrayList<>();
            try {
                // Some camera apps ignore the output extra and only return a content Uri.
                if (!pending.isFile() || pending.length() == 0) {
                    Uri returned = data == null ? null : data.getData();
                    if (returned != null)
                        copyFallback(returned, pending, video ? MAX_VIDEO : 40 * 1024 * 1024);
                }
                if (video) {
                    if (pending.length() <= 0 || pending.length() > MAX_VIDEO)
                        throw new IOException("video_limit");
                    // A video keeps the camera file itself as the first ready file, while a
                    // photo's original is deleted once its re-encoded copy exists.
                    temporary.add(pending);
                    temporary.add(videoFrames(pending));
                } else {
                    temporary.add(photo(pending));
                    pending.delete();
                }
                JSONArray names = new JSONArray();
                ArrayList<Uri> result = new ArrayList<>();
                for (File file : temporary) {
                    names.put(file.getName());
                    result.add(CaptureProvider.uri(activity, file));
                }
                // The finished files are saved before clearPending() so that, if the activity is
                // gone when the callback runs, "use previous recording" can still offer them. The
                // pending record is cleared only while it is still this capture's: a capture
                // started meanwhile keeps its own.
                state.edit().putString("readyTag", tag).putString("readyFiles", names.toString()).commit();
                if (name.equals(state.getString("pendingFile", null))) clearPending();
                // If the activity is destroyed before this runs, the ready record written above
                // still lets hasReady() offer these files to the next instance.
                activity.runOnUiThread(() -> { if (!activity.isDestroyed()) listener.ready(tag, result); });
            } catch (Throwable error) {
                if (name.equals(state.getString("pendingFile", null))) clearPending();
                pending.delete();
                for (File file : temporary) file.delete();
                activity.runOnUiThread(() -> { if (!activity.isDestroyed())
                    listener.notice(word(video ? "Video niet toegevoegd. Kies maximaal 60 seconden en 20 MB." : "Foto kon niet worden gelezen. Je bericht blijft bewaard.", video ? "Video not added. Use up to 60 seconds and 20 MB." : "Photo could not be read. Your draft is retained.", video ? "Film nie został dodany. Limit: 60 sekund i 20 MB." : "Nie można odczytać zdjęcia. Wiadomość pozostaje zapisana.")); });
            }
        });
        return true;
    }

    /**
     * Drops the ready record only for the matching tag; the files remain until cleanup() removes
     * them.
     */
    public void delivered(String tag) {
        if (tag.equals(state.getString("readyTag", null)))
            state.edit().remove("readyTag").remove("readyFiles").apply();
    }

    private File fresh(String prefix, String extension) throws IOException {
        File directory = CaptureProvider.directory(activity);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Capture cache unavailable");
        // A random UUID keeps names unique, and createNewFile() fails rather than reuse an
        // existing file.
        File file = new File(directory, prefix + "-" + UUID.randomUUID() + "."
                + extension);
        if (!file.createNewFile()) throw new IOException("Capture already exists");
        return file;
    }

    /**
     * Opening the destination stream truncates it. The running total is checked before each write,
     * so at most limit bytes are written before the copy aborts. Any partial file is deleted by
     * result()'s catch block.
     */
    private void copyFallback(Uri source, File destination, int limit) throws IOException {
        try (InputStream input = activity.getContentResolver().openInputStream(source);
             OutputStream output = new FileOutputStream(destination)) {
            if (input == null) throw new IOException("Missing recording");
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > limit) throw new IOException("Capture too large");
                output.write(buffer, 0, read);
            }
        }
    }

    private File photo(File source) throws IOException {
        // The input may be at most 40 MiB, while the encoded output is capped separately at 4 MiB.
        if (source.length() <= 0 || source.length() > 40 * 1024 * 1024)
            throw new IOException("Photo limit");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("Invalid photo");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits 2048. For example, 4000x3000 gives
        // 4000/1 > 2048, so the size becomes 2, and 4000/2 = 2000 fits, giving about 2000x1500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048)
            options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) throw new IOException("Photo decode failed");
        try {
            ExifInterface exif = new ExifInterface(source.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose and transverse are handled as a 90 or 270 degree rotation followed by
                // a horizontal mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
            }
            if (!matrix.isIdentity()) {
                Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                // The old bitmap is recycled only when createBitmap returned a different instance,
                // so the bitmap still in use is never recycled.
                if (upright != bitmap) { bitmap.recycle(); bitmap = upright; }
            }
            File file = fresh("photo", "jpg");
            try (OutputStream output = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output))
                    throw new IOException("Photo encode failed");
            }
            // The finished JPEG, written at quality 85, must not exceed 4 MiB; a larger file is
            // deleted and the photo is rejected.
            if (file.length() > 4 * 1024 * 1024) { file.delete(); throw new IOException("Photo too large"); }
            return file;
        } finally {
            // Recycles whichever bitmap is current, the original or the rotated one, on both
            // success and failure.
            bitmap.recycle();
        }
    }

    private File videoFrames(File file) throws IOException {
        MediaMetadataRetriever source = new MediaMetadataRetriever();
        Bitmap sheet = null;
        try {
            source.setDataSource(file.getPath());
            // The duration is in milliseconds and may be up to 61,000 ms, allowing one second over
            // the limit. A missing value makes parseLong throw, which is reported as "Invalid
            // video" below.
            long duration = Long.parseLong(source.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (duration < 1 || duration > (MAX_SECONDS * 1000L) + 1000)
                throw new IOException("Video duration limit");
            int width = Integer.parseInt(source.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(source.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (width < 1 || height < 1) throw new IOException("Invalid video");
            // Two by two grid of frames, each cell 480x270 plus a strip for the timestamp.
            sheet = Bitmap.createBitmap(480 * 2, 294 * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sheet);
            canvas.drawColor(Color.rgb(15, 21, 28));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE); paint.setTextSize(18); paint.setTypeface(Typeface.MONOSPACE);
            for (int index = 0; index < 4; index += 1) {
                // Frames are taken at 0, 1/3, 2/3 and 3/3 of the duration, with the last pulled
                // back by 1 ms. For 30,000 ms this gives 0, 10,000, 20,000 and 29,999. Times are
                // in milliseconds, and the calls take microseconds, hence the multiplication by
                // 1000.
                long time = Math.min(duration - 1, Math.round((duration * index) / 3.0));
                Bitmap frame = Build.VERSION.SDK_INT >= 27
                        ? source.getScaledFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST, 480, 270)
                        : source.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) throw new IOException("Video frame unavailable");
                try {
                    // Each frame is fitted into 480x270, centred horizontally and aligned to the
                    // top of its row. A 1920x1080 frame scales by 0.25 to fill the cell. A
                    // 1080x1920 frame scales by about 0.1406 to about 152x270, with left at about
                    // 164.
                    float scale = Math.min(480f / frame.getWidth(), 270f / frame.getHeight());
                    float left = (index % 2) * 480 + (480 - frame.getWidth() * scale) / 2f;
                    float top = (index / 2) * 294;
                    canvas.drawBitmap(frame, null, new RectF(left, top, left + frame.getWidth() * scale,
                            top + frame.getHeight() * scale), null);
                    canvas.drawText(String.format(Locale.ROOT, "%.1f s", time / 1000.0),
                            (index % 2) * 480 + 8, top + 289, paint);
                } finally { frame.recycle(); }
            }
            File overview = fresh("frames", "jpg");
            try (OutputStream output = new FileOutputStream(overview)) {
                if (!sheet.compress(Bitmap.CompressFormat.JPEG, 85, output))
                    throw new IOException("Frame overview unavailable");
            }
            return overview;
        } catch (RuntimeException error) {
            throw new IOException("Invalid video", error);
        } finally {
            if (sheet != null) sheet.recycle();
            // release() is declared to throw IOException on newer API levels, and that error is
            // ignored here.
            try { source.release(); } catch (IOException ignored) { }
        }
    }

    /**
     * Static, so it needs no capture state. The bytes are written to a fresh preview mp4 shown in
     * a full-width VideoView 240 dp high. Seeking to 1 ms once the video is prepared shows a first
     * frame instead of a blank view.
     */
    public static Preview preview(Context context, byte[] data) throws IOException {
        if (data.length < 1 || data.length > MAX_VIDEO) throw new IOException("Video limit");
        File directory = CaptureProvider.directory(context);
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Video cache unavailable");
        File file = new File(directory, "preview-" + UUID.randomUUID() + ".mp4");
        try (OutputStream output = new FileOutputStream(file)) { output.write(data); }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        VideoView video = new VideoView(context);
        int height = Math.round(240 * context.getResources().getDisplayMetrics().density);
        layout.addView(video, new LinearLayout.LayoutParams(-1, height));
        MediaController controls = new MediaController(context);
        video.setMediaController(controls);
        controls.setAnchorView(video);
        video.setVideoURI(CaptureProvider.uri(context, file));
        video.setOnPreparedListener(player -> video.seekTo(1));
        return new Preview(layout, video, file);
    }

    private void cleanup() {
        File[] files = CaptureProvider.directory(activity).listFiles();
        if (files == null) return;
        // The cutoff is 24 hours. Only names accepted by validName are touched, and the recorded
        // pending file is kept regardless of age.
        long limit = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File file : files)
            if (CaptureProvider.validName(file.getName()) && file.lastModified() < limit
                    && !file.getName().equals(state.getString("pendingFile", "")))
                file.delete();
    }

    /**
     * After shutdown, tasks already queued still run, but a later result() with an OK result would
     * have its task rejected by the executor.
     */
    public void close() { worker.shutdown(); }
}

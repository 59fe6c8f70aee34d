/*
 * Renders one chat message's rich body in a vertical layout. bind splits the text into prose and
 * code parts and rebuilds code blocks with syntax colouring and copy and save buttons. It then
 * adds one panel per attachment and a reactions row. Attachment previews are fetched on the worker
 * executor only once a panel first becomes visible, and are kept in a shared LRU cache. Each build
 * records a signature in contentKey, and background callbacks post back to the UI thread, dropping
 * their result if the view was detached or rebound meanwhile.
 */
package eu.galvivo.creator.mobile;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/** Builds the rich message body: code blocks, attachments and reactions. */
public final class ChatRichContent extends LinearLayout {
    /**
     * Callbacks from the host. save receives raw bytes and a file name from the code save button,
     * the attachment dialogs and the fallback when a video cannot be played.
     */
    public interface Actions {
        void save(byte[] bytes, String name);
        void changed();
    }
    /**
     * Preview responses shared by all instances, at most 48 entries because LruCache counts
     * entries unless sizeOf is overridden. The thread:messageId:attachmentId key lets a rebuilt
     * view reuse a preview without calling the transport again.
     */
    private static final LruCache<String, JSONObject> CACHE = new LruCache<>(48);

    private final String language, thread;
    private final ExecutorService worker;
    private final ChatMessages.Transport transport;
    private final Actions actions;
    private final int ink, accent, panel, muted;
    /**
     * Signature of the last bound content. It starts empty, and a real signature always contains
     * separators, so the first bind always builds.
     */
    private String contentKey = "";

    public ChatRichContent(Context context, MobileTheme theme, String language, String thread,
            ExecutorService worker, ChatMessages.Transport transport, Actions actions) {
        super(context);
        setOrientation(VERTICAL);
        setTag("rich-content");
        // Color.parseColor throws IllegalArgumentException on a malformed theme value, which fails
        // construction.
        this.ink = Color.parseColor(theme.ink);
        this.accent = Color.parseColor(theme.accent);
        this.panel = Color.parseColor(theme.panel);
        this.muted = Color.parseColor(theme.muted);
        this.language = language;
        this.thread = thread;
        this.worker = worker;
        this.transport = transport;
        this.actions = actions;
    }

    /**
     * Only "pl" and "en" are matched exactly; every other language code falls back to the Dutch
     * text.
     */
    private String word(String nl, String en, String pl) {
        return language.equals("pl") ? pl : language.equals("en") ? en : nl;
    }

    private int dp(int value) {
        // Rounds to whole pixels; e.g. 44 dp at density 2.75 gives 121 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(CharSequence value, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(ink);
        view.setTextSize(sizeSp);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    /**
     * Adds a fixed 44×44 dp symbol button to row. The minimum sizes are zeroed so the default
     * Button minimums cannot widen it, and the label serves as both the accessibility description
     * and the tooltip.
     */
    private Button icon(LinearLayout row, String symbol, String label, Runnable action) {
        Button button = new Button(getContext());
        button.setText(symbol);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(accent);
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(0, 0, 0, 0);
        // The ripple keeps the accent's RGB but replaces its alpha with 0x30, about 19% opacity.
        // With no content or mask drawable, only the ripple is drawn.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(accent & 0x00FFFFFF | 0x30000000), null, null));
        row.addView(button, new LayoutParams(dp(44), dp(44)));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Returns whether the text has a code part, even when the rebuild is skipped. Prose is
     * rendered here only when code is present, so a message without code gets no text views from
     * this class.
     */
    public boolean bind(ConversationModel.Message message) {
        boolean hasCode = false;
        for (CodeSyntax.Part part : CodeSyntax.parts(message.text)) {
            if (part.code) hasCode = true;
        }
        // Any change to the id, text, attachments or reactions forces a full rebuild; e.g. a new
        // reaction also redraws the code blocks and attachment panels.
        String signature = message.id + "|" + message.text + "|" + message.attachments + "|"
                + message.reactions;
        // Skip rebuilding when the same content is bound again
        if (signature.equals(contentKey)) return hasCode;
        contentKey = signature;
        // Removing the old children detaches their attachment rows, which unregisters any pre-draw
        // listeners still waiting there.
        removeAllViews();
        if (hasCode) {
            for (CodeSyntax.Part part : CodeSyntax.parts(message.text)) {
                if (part.code) {
                    addCode(part);
                } else if (!part.text.isEmpty()) {
                    TextView plain = text(ChatFormatting.format(part.text), 16);
                    plain.setTextIsSelectable(true);
                    plain.setMovementMethod(LinkMovementMethod.getInstance());
                    plain.setLinkTextColor(accent);
                    addView(plain);
                }
            }
        }
        for (int index = 0; index < message.attachments.length(); index++) {
            JSONObject attachment = message.attachments.optJSONObject(index);
            // optJSONObject returns null for entries that are not objects, and those entries are
            // skipped.
            if (attachment != null) addAttachment(message, attachment, signature);
        }
        // A message with an empty id gets no reactions row.
        if (!message.id.isEmpty()) addReactions(message, signature);
        return hasCode;
    }

    /**
     * The language label takes the remaining header width, leaving the two buttons at the right.
     * The code sits in a horizontal scroller, so long lines scroll instead of wrapping.
     */
    private void addCode(CodeSyntax.Part part) {
        LinearLayout block = new LinearLayout(getContext());
        block.setOrientation(VERTICAL);
        block.setPadding(dp(8), 0, dp(8), dp(8));
        block.setBackgroundColor(panel);
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text(part.language, 12);
        label.setTextColor(muted);
        header.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        icon(header, "⧉", word("Code kopiëren", "Copy code", "Kopiuj kod"),
            () -> copy(part.text));
        icon(header, "↓", word("Code opslaan", "Save code", "Zapisz kod"),
            () -> actions.save(part.text.getBytes(java.nio.charset.StandardCharsets.UTF_8),
            "Hive-code." + CodeSyntax.extension(part.language)));
        block.addView(header);
        android.text.SpannableString colored = new android.text.SpannableString(part.text);
        for (CodeSyntax.Token token : CodeSyntax.tokens(part.text, part.language)) {
            // comment tokens use muted and keyword tokens use accent. string and number tokens are
            // 60% and 30% of the way from ink to accent, and any other kind stays ink.
            int color = token.kind.equals("comment") ? muted
                : token.kind.equals("keyword") ? accent
                : token.kind.equals("string") ? blend(ink, accent, 0.60f)
                : token.kind.equals("number") ? blend(ink, accent, 0.30f) : ink;
            // Token offsets must lie within part.text, because setSpan throws
            // IndexOutOfBoundsException otherwise.
            colored.setSpan(new ForegroundColorSpan(color), token.start, token.end,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TextView code = text(colored, 13);
        code.setTypeface(Typeface.MONOSPACE);
        code.setTextIsSelectable(true);
        // Turning off wrapping lets the TextView measure its full line width inside the
        // HorizontalScrollView.
        code.setHorizontallyScrolling(true);
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        scroll.setFillViewport(false);
        scroll.addView(code, new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        block.addView(scroll, new LayoutParams(-1, -2));
        addView(block, new LayoutParams(-1, -2));
    }

    /**
     * Interpolates each RGB channel linearly and drops alpha, so the result is opaque; e.g. black
     * blended with pure red at 0.60 gives red 153.
     */
    private int blend(int first, int second, float amount) {
        float keep = 1f - amount;
        return Color.rgb(Math.round(Color.red(first) * keep + Color.red(second) * amount),
            Math.round(Color.green(first) * keep + Color.green(second) * amount),
            Math.round(Color.blue(first) * keep + Color.blue(second) * amount));
    }

    private void copy(String value) {
        ClipboardManager clipboard = (ClipboardManager)
            getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Hive", value));
    }

    /**
     * Adds a panel for one attachment with a label showing the type marker, name and byte size. An
     * optional preview is inserted beneath the label, and an open button goes last. Opening
     * downloads the file on the worker and shows it only if this view is still attached and still
     * shows the same signature.
     */
    private void addAttachment(ConversationModel.Message message,
            JSONObject item, String signature) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        layout.setPadding(dp(8), dp(4), dp(8), dp(4));
        layout.setBackgroundColor(panel);
        // A missing image flag counts as false.
        String kind = item.optBoolean("image") ? "▧ " : "▤ ";
        TextView label = text(kind + item.optString("name") + " · " + item.optLong("size") + " B", 12);
        layout.addView(label);
        addView(layout, new LayoutParams(-1, -2));
        String attachmentId = item.optString("id");
        String cacheKey = thread + ":" + message.id + ":" + attachmentId;
        JSONObject cached = CACHE.get(cacheKey);
        // A cached preview is shown at once; otherwise fetching waits until the row is actually on
        // screen.
        if (cached != null) showPreview(layout, cached);
        else lazyPreview(layout, message.id, attachmentId, cacheKey, signature);
        icon(layout, "↗", word("Bijlage openen", "Open attachment", "Otwórz załącznik"), () -> {
            label.setText(item.optString("name") + " · "
                + word("Ophalen…", "Loading…", "Pobieranie…"));
            worker.execute(() -> {
                try {
                    byte[] data = ChatMessages.read(transport, thread, message.id, attachmentId);
                    post(() -> {
                        // A detached view or a changed signature means this label belongs to
                        // discarded content, so the result is dropped.
                        if (!isAttachedToWindow() || !contentKey.equals(signature)) return;
                        label.setText(item.optString("name"));
                        openFile(data, item.optString("name"), item.optBoolean("image"));
                    });
                } catch (Exception ignored) {
                    post(() -> {
                        // On failure the button stays active, so tapping it again retries the
                        // download.
                        if (contentKey.equals(signature)) label.setText(item.optString("name")
                            + " · " + word("Ophalen mislukt; tik opnieuw",
                                "Loading failed; retry", "Błąd pobierania; ponów"));
                    });
                }
            });
        });
    }

    /**
     * Defers the preview request until the row is visible. Each pre-draw pass checks isShown and a
     * non-empty global visible rect, and a request starts at most once per row.
     */
    private void lazyPreview(LinearLayout row, String messageId, String attachmentId,
            String cacheKey, String signature) {
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            private boolean started = false;
            @Override public boolean onPreDraw() {
                if (!started && row.isShown()
                        && row.getGlobalVisibleRect(new android.graphics.Rect())) {
                    // started is set before the listener is removed, so another pass dispatched
                    // before the removal cannot start a second request.
                    started = true;
                    row.getViewTreeObserver().removeOnPreDrawListener(this);
                    worker.execute(() -> {
                        try {
                            JSONObject preview = transport.call(ChatMessages.request(
                                thread, messageId, "preview")
                                .put("attachmentId", attachmentId));
                            // The result is cached even if the view has since been rebound, so a
                            // later rebuild of the same message reuses it.
                            CACHE.put(cacheKey, preview);
                            post(() -> {
                                if (isAttachedToWindow() && contentKey.equals(signature)) {
                                    showPreview(row, preview);
                                }
                            });
                        } catch (Exception ignored) { }
                    });
                }
                // Returning true lets the current frame draw.
                return true;
            }
        };
        // If the row is not attached yet, this is a floating observer that Android merges into the
        // window's observer on attach.
        row.getViewTreeObserver().addOnPreDrawListener(listener);
        // A row removed before it was ever shown (rebound or rebuilt) takes its listener off the
        // window's observer, which it still reaches while detaching.
        row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            @Override public void onViewDetachedFromWindow(View view) {
                view.getViewTreeObserver().removeOnPreDrawListener(listener);
            }
        });
    }

    /**
     * Inserts the preview at index 1, between the label and the open button. A PNG data URL under
     * 140,000 characters becomes a 100 dp high image, and otherwise an excerpt is shown, clipped
     * to three lines. A short PNG that fails to decode shows nothing, while an oversized one falls
     * through to the excerpt.
     */
    private void showPreview(LinearLayout row, JSONObject preview) {
        String thumbnail = preview.optString("thumbnail");
        if (thumbnail.startsWith("data:image/png;base64,") && thumbnail.length() < 140_000) {
            // substring(22) strips the data-URL prefix and leaves only the Base64 text.
            // Base64.decode throws IllegalArgumentException on invalid input.
            byte[] image = Base64.decode(thumbnail.substring(22), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap != null) {
                ImageView view = new ImageView(getContext());
                view.setContentDescription(preview.optString("name"));
                view.setImageBitmap(bitmap);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(view, 1, new LayoutParams(-1, dp(100)));
                return;
            }
        } else if (preview.has("excerpt")) {
            TextView excerpt = text(preview.optString("excerpt"), 12);
            excerpt.setMaxLines(3);
            excerpt.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(excerpt, 1);
        }
    }

    /**
     * Shows downloaded bytes in a dialog whose buttons offer saving through Actions. Videos get a
     * player dialog, and images are decoded downsampled. Known text extensions show up to the
     * first 100,000 bytes as UTF-8, and any other file shows a placeholder.
     */
    private void openFile(byte[] bytes, String name, boolean image) {
        View content;
        // The match ignores case and is anchored to the end of the name; e.g. CLIP.MOV matches.
        if (name.matches("(?i).*\\.(mp4|3gp|mov|webm)$")) {
            try {
                MediaCapture.Preview video = MediaCapture.preview(getContext(), bytes);
                AlertDialog dialog = ThemedDialogs.builder(getContext())
                    .setTitle(name)
                    .setView(video.view)
                    .setPositiveButton(word("Sluiten", "Close", "Zamknij"), null)
                    .setNeutralButton(word("Opslaan", "Save", "Zapisz"),
                        (ignored, choice) -> actions.save(bytes, name))
                    .create();
                // Dismissing the dialog closes the preview player.
                dialog.setOnDismissListener(ignored -> video.close());
                dialog.show();
                return;
            } catch (java.io.IOException ignored) {
                // If the player cannot be created, the bytes go straight to save.
                actions.save(bytes, name);
                return;
            }
        }
        if (image) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            // Undecodable bytes leave them negative, so the sample size stays 1.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit within 2048 px. e.g. a 5000×3000 image
            // needs 4, since 5000/2 is 2500 and 5000/4 is 1250.
            while (options.outWidth / options.inSampleSize > 2048
                    || options.outHeight / options.inSampleSize > 2048) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            ImageView view = new ImageView(getContext());
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            content = view;
        } else {
            String preview = name.matches("(?i).*\\.(txt|md|json|csv|js|ts|py|ps1|sql|html|css|c|cpp|java|lua|xml|ya?ml)$")
                ? new String(bytes, 0, Math.min(bytes.length, 100_000),
                    java.nio.charset.StandardCharsets.UTF_8)
                : word("Document klaar om op te slaan", "Document ready to save",
                    "Dokument gotowy do zapisania");
            TextView view = text(preview, 14);
            view.setTextIsSelectable(true);
            content = view;
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(content);
        ThemedDialogs.builder(getContext())
            .setTitle(name)
            .setView(scroll)
            .setPositiveButton(word("Opslaan", "Save", "Zapisz"),
                (dialog, ignored) -> actions.save(bytes, name))
            .setNegativeButton(word("Sluiten", "Close", "Zamknij"), null)
            .show();
    }

    private void addReactions(ConversationModel.Message message, String signature) {
        LinearLayout row = new LinearLayout(getContext());
        // The user's reaction comes first, then the other author's. An empty or missing value
        // produces no chip.
        for (String author : new String[] {"user", "hive"}) {
            String emoji = message.reactions.optString(author);
            if (emoji.isEmpty()) continue;
            TextView chip = text(emoji + " · " + (author.equals("hive") ? "Hive"
                : word("Jij", "You", "Ty")), 12);
            chip.setPadding(dp(8), dp(4), dp(8), dp(4));
            row.addView(chip);
        }
        // The row is added only when at least one chip exists.
        if (row.getChildCount() > 0) addView(row);
    }
}

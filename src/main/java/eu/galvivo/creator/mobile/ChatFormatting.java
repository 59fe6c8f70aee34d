/*
 * Turns chat text written in a small Markdown subset into a styled CharSequence. format() walks
 * the lines, handling ``` fences and # headings, and passes other lines to inline(), which styles
 * bold, code and labelled links. Plain text between markup goes through bare(), which links web
 * addresses. Every link is built by web(), so only addresses that WebUrlPolicy.normalize accepts
 * become clickable.
 */
package eu.galvivo.creator.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;

public final class ChatFormatting {
    private ChatFormatting() {}

    /**
     * Returns null when normalize rejects the address. A click opens the normalized URL with
     * ACTION_VIEW and FLAG_ACTIVITY_NEW_TASK, and does nothing when no app can handle it.
     */
    private static URLSpan web(String raw) {
        String safe = WebUrlPolicy.normalize(raw);
        if (safe == null) return null;
        return new URLSpan(safe) {
            @Override public void onClick(View view) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ignored) {}
            }
        };
    }

    private static void bare(SpannableStringBuilder out, String value) {
        SpannableStringBuilder linked = new SpannableStringBuilder(value);
        Linkify.addLinks(linked, Linkify.WEB_URLS);
        int length = linked.length();
        // Each Linkify span is replaced by web()'s span over the same range, or is dropped, which
        // leaves that text plain.
        for (URLSpan span : linked.getSpans(0, length, URLSpan.class)) {
            int start = linked.getSpanStart(span), end = linked.getSpanEnd(span);
            linked.removeSpan(span);
            URLSpan safe = web(span.getURL());
            if (safe != null) linked.setSpan(safe, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        out.append(linked);
    }

    // Handles **bold**, `code` and [label](url); text between markup goes through bare().
    private static void inline(SpannableStringBuilder out, String value, int depth) {
        int cursor = 0;
        int emitted = 0;
        while (cursor < value.length()) {
            boolean bold = value.startsWith("**", cursor);
            boolean code = value.charAt(cursor) == '`';
            String marker = bold ? "**" : code ? "`" : "";
            int end = marker.isEmpty() ? -1 : value.indexOf(marker, cursor + marker.length());
            // A marker counts only with a non-empty inner part: in a **b** c the bold covers b,
            // while **** or an unclosed ** falls through and stays as text.
            if (end > cursor + marker.length()) {
                bare(out, value.substring(emitted, cursor));
                int start = out.length();
                String inner = value.substring(cursor + marker.length(), end);
                // Code content is appended raw, without link detection. Bold content nests up to
                // depth 8; beyond that it is only linkified.
                if (code) out.append(inner);
                else if (depth < 8) inline(out, inner, depth + 1);
                else bare(out, inner);
                out.setSpan(bold ? new StyleSpan(Typeface.BOLD)
                    : new TypefaceSpan("monospace"), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                emitted = end + marker.length();
                cursor = emitted; continue;
            }
            if (value.charAt(cursor) == '[') {
                int label = cursor + 1, split = value.indexOf("](", label), close = split > label ? value.indexOf(')', split + 2) : -1;
                if (split > label && close > split + 2) {
                    URLSpan link = web(value.substring(split + 2, close));
                    // A rejected address leaves the bracket as ordinary text, and scanning resumes
                    // at the next character.
                    if (link == null) { ++cursor; continue; }
                    bare(out, value.substring(emitted, cursor));
                    int start = out.length(); out.append(value.substring(label, split));
                    out.setSpan(link, start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    emitted = close + 1;
                    cursor = emitted; continue;
                }
            }
            ++cursor;
        }
        // Emits whatever follows the last recognised markup.
        bare(out, value.substring(emitted));
    }

    public static CharSequence format(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        boolean fenced = false;
        // The -1 limit keeps trailing empty lines.
        for (String line : text.split("\n", -1)) {
            // Fence lines toggle monospace mode and are not shown themselves.
            if (line.trim().startsWith("```")) { fenced = !fenced; continue; }
            // A newline goes before each line except while the output is still empty, so leading
            // blank lines vanish.
            if (out.length() > 0) out.append('\n');
            int start = out.length();
            if (fenced) { out.append(line); out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); continue; }
            boolean heading = line.matches("^#{1,6} .*");
            // For example, ## Title renders as a bold Title.
            if (heading) line = line.replaceFirst("^#{1,6} +", "");
            inline(out, line, 0);
            // The guard skips a zero-length span when the heading text is empty.
            if (heading && out.length() > start) out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }
}

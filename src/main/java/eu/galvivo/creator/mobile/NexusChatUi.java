/*
 * Turns chat message text into display form and draws small line icons. Image links of the form
 * [label](/werkruimte?image_job=<36 hex-or-dash chars>), optionally with /new/ before werkruimte,
 * are matched by the IMAGE pattern. imageJobs collects their job ids, and visibleText and richText
 * strip them from the shown text. richText then styles the rest line by line, handling code
 * fences, headings, bullets, bold and inline code. icon returns a Drawable that strokes a named
 * shape on a 24x24 grid.
 */
package eu.galvivo.creator.mobile;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NexusChatUi {
    /**
     * Group 1 is the link label, 1 to 160 characters with no ']' or line break. Group 2 is the job
     * id, exactly 36 hex digits or dashes.
     */
    private static final Pattern IMAGE = Pattern.compile("\\[([^\\]\\r\\n]{1,160})\\]\\(/(?:new/)?werkruimte\\?image_job=([a-fA-F0-9-]{36})\\)");

    private NexusChatUi() {
    }

    static List<String> imageJobs(String text) {
        ArrayList<String> values = new ArrayList<>();
        Matcher matcher = IMAGE.matcher(text);
        // find runs before the size check, so the list stops growing at 8 ids. Repeated ids keep
        // only their first occurrence, in text order.
        while (matcher.find() && values.size() < 8) {
            String id = matcher.group(2);
            // An id is kept only if NexusNativeApi.id accepts it and it is not already listed.
            if (NexusNativeApi.id(id) && !values.contains(id)) values.add(id);
        }
        return values;
    }

    /**
     * Every image link is removed, even one whose id imageJobs rejects. Trim clears the space the
     * links leave at either end.
     */
    static String visibleText(String text) {
        return IMAGE.matcher(text).replaceAll("").trim();
    }

    /**
     * inline is used only as the heading text colour. block is the background colour for fenced
     * and inline code.
     */
    static CharSequence richText(String text, int inline, int block) {
        String clean = visibleText(text);
        SpannableStringBuilder out = new SpannableStringBuilder();
        // A limit of -1 keeps trailing empty lines, so blank lines at the end still add newlines.
        String[] lines = clean.split("\\r?\\n", -1);
        int fenced = 0;
        // Bold (**x**) or inline code (`x`) spans one line and holds at most 2000 characters.
        // Example: "**a** and `b`" becomes "a and b", with "a" bold and "b" monospace.
        Pattern token = Pattern.compile("\\*\\*([^*\\n]{1,2000})\\*\\*|`([^`\\n]{1,2000})`");
        for (String raw : lines) {
            // A ``` line opens or closes a code block and is not shown itself
            if (raw.startsWith("```")) {
                fenced ^= 1;
                continue;
            }
            // The newline goes in before each shown line except the first. Fence lines exit
            // earlier, so they leave no blank line behind.
            if (out.length() > 0) out.append('\n');
            int start = out.length();
            if (fenced == 1) {
                out.append(raw);
                // An empty line inside a fence gets no span, which avoids zero-length spans.
                // Without a closing fence, every remaining line stays in code style.
                if (out.length() > start) {
                    out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new BackgroundColorSpan(block), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                continue;
            }
            // A heading is one to six '#' marks followed by whitespace. The marks are removed, and
            // the whole line is styled once its tokens are appended.
            boolean heading = raw.matches("^#{1,6}\\s+.*");
            if (heading) raw = raw.replaceFirst("^#{1,6}\\s+", "");
            // The bullet swap runs after the heading marks are removed, so "# - x" becomes a
            // bulleted heading.
            if (raw.startsWith("- ") || raw.startsWith("* ")) raw = "• " + raw.substring(2);
            Matcher match = token.matcher(raw);
            int last = 0;
            while (match.find()) {
                out.append(raw.substring(last, match.start()));
                int begin = out.length();
                String bold = match.group(1), code = match.group(2);
                out.append(bold != null ? bold : code);
                if (bold != null) out.setSpan(new StyleSpan(Typeface.BOLD), begin, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                else {
                    out.setSpan(new TypefaceSpan("monospace"), begin, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    out.setSpan(new BackgroundColorSpan(block), begin, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                last = match.end();
            }
            out.append(raw.substring(last));
            // Heading spans cover the whole line, on top of any bold or code spans inside it.
            if (heading && out.length() > start) {
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new RelativeSizeSpan(1.13f), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new ForegroundColorSpan(inline), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return out;
    }

    static Drawable icon(String name, int color) {
        return new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The colour is set once, so an alpha given through setAlpha is kept at every draw.
            { p.setColor(color); }
            void l(Canvas c, float a, float b, float x, float y) { c.drawLine(a, b, x, y, p); }
            // Joins the coordinate pairs into one open polyline. An odd number of floats would
            // read past the end of the array.
            void path(Canvas c, float... pts) { Path path = new Path(); path.moveTo(pts[0], pts[1]); for (int i = 2; i < pts.length; i += 2) path.lineTo(pts[i], pts[i + 1]); c.drawPath(path, p); }
            @Override public void draw(Canvas c) {
                // Icons are drawn on a 24x24 grid scaled to fit the bounds
                int save = c.save(); Rect b = getBounds(); float s = Math.min(b.width(), b.height()) / 24f;
                // The 24-unit grid is centred in the bounds. Example: 48x32 bounds give s = 32/24
                // ≈ 1.33, so the icon is 32 px square, centred horizontally.
                c.translate(b.centerX() - 12f * s, b.centerY() - 12f * s); c.scale(s, s);
                // Stroke settings are reset on every draw because "stop" switches the paint to
                // FILL. The 1.65 width is in grid units, so it scales with the icon.
                p.setStrokeWidth(1.65f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE);
                switch (name) {
                    case "home": path(c, 12,2,21,7,21,17,12,22,3,17,3,7,12,2); c.drawCircle(12,12,4,p); break;
                    case "studio": c.drawRoundRect(3,5,16,19,3,3,p); path(c,16,10,21,6,21,18,16,14); break;
                    case "computer": c.drawRoundRect(3,4,21,17,2,2,p); l(c,12,17,12,21); l(c,7,21,17,21); break;
                    case "chat": c.drawRoundRect(3,4,21,18,5,5,p); path(c,8,18,5,22,5,17); break;
                    case "projects": c.drawRoundRect(3,6,21,20,2,2,p); path(c,3,6,3,4,10,4,12,7); l(c,7,11,17,11); l(c,7,15,14,15); break;
                    case "image": c.drawRoundRect(3,4,21,20,2,2,p); c.drawCircle(9,9,2,p); path(c,4,18,11,12,15,16,18,13,21,16); break;
                    case "download": l(c,12,3,12,16); path(c,7,11,12,16,17,11); path(c,4,16,4,21,20,21,20,16); break;
                    case "plus": l(c,12,5,12,19); l(c,5,12,19,12); break;
                    case "copy": c.drawRoundRect(8,8,20,20,2,2,p); path(c,15,5,15,4,4,4,4,15,5,15); break;
                    case "stop": p.setStyle(Paint.Style.FILL); c.drawRoundRect(6,6,18,18,2,2,p); break;
                    case "close": l(c,6,6,18,18); l(c,6,18,18,6); break;
                    case "model": c.drawRoundRect(5,5,19,19,3,3,p); c.drawCircle(12,12,3,p); for (int i = 8; i <= 16; i += 4) { l(c,i,2,i,5); l(c,i,19,i,22); l(c,2,i,5,i); l(c,19,i,22,i); } break;
                    case "mic": c.drawRoundRect(9,3,15,14,3,3,p); c.drawArc(5,7,19,18,0,180,false,p); l(c,12,18,12,22); l(c,8,22,16,22); break;
                    case "sound": path(c,3,9,7,9,12,5,12,19,7,15,3,15,3,9); c.drawArc(9,7,19,17,-55,110,false,p); c.drawArc(7,3,23,21,-45,90,false,p); break;
                    case "expand": path(c,4,9,4,4,9,4); path(c,15,4,20,4,20,9); path(c,20,15,20,20,15,20); path(c,9,20,4,20,4,15); break;
                    case "history": c.drawRoundRect(4,4,20,18,3,3,p); path(c,8,18,5,21,5,18); l(c,8,9,16,9); l(c,8,13,14,13); break;
                    case "account": c.drawCircle(12,7,4,p); c.drawArc(4,12,20,25,180,180,false,p); break;
                    // Any unknown name draws a plain circle of radius 8.
                    default: c.drawCircle(12,12,8,p); break;
                }
                c.restoreToCount(save);
            }
            // Alpha and colour filter go straight to the shared paint. The drawable always reports
            // itself as translucent.
            @Override public void setAlpha(int alpha) { p.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); } @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }
}

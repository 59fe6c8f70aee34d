/*
 * Loads land outlines once, when the object is built, from a bundled GeoJSON asset into flat
 * longitude/latitude arrays, then strokes them as paths on an orthographic globe. The constructor
 * reads the asset and walks Polygon and MultiPolygon features. It hands each polygon to
 * parsePolygon, which appends every ring with at least three valid vertices to the shared rings
 * list. draw rotates each ring by worldMinutes degrees of longitude and keeps only points on the
 * front of the sphere. It breaks the line at the back of the sphere and at jumps across the date
 * line. isReady reports whether any ring was stored.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Landgrenzen uit een GeoJSON-asset, native op een bol geprojecteerd en als
 * lijnen getekend.
 */
final class NexusWorldCoastlines {
    /**
     * Bytes beyond this count are not read, so a larger asset gives truncated text whose parse
     * throws and leaves rings empty.
     */
    private static final int MAXIMUM_ASSET_BYTES = 650_000;
    /**
     * Each entry is one ring stored as interleaved longitude, latitude pairs in degrees, so its
     * length is even and at least 6.
     */
    private final ArrayList<float[]> rings = new ArrayList<>();

    NexusWorldCoastlines(Context context) {
        try (InputStream input = context.getAssets().open("nexus-world.geojson")) {
            byte[] buffer = new byte[MAXIMUM_ASSET_BYTES];
            int length = 0;
            while (length < buffer.length) {
                int written = input.read(buffer, length, buffer.length - length);
                if (written <= 0) break; // Leest tot het maximum, ook na gedeeltelijke reads.
                length += written;
            }
            // Only the bytes actually read are decoded; if this parse throws, the catch is reached
            // before any ring is stored.
            JSONArray features = new JSONObject(new String(buffer, 0, length, StandardCharsets.UTF_8))
                .getJSONArray("features");
            for (int featureIndex = 0; featureIndex < features.length(); featureIndex++) {
                // Features without geometry or coordinates are skipped rather than ending the
                // load; geometry types other than the two below are ignored.
                JSONObject geometry = features.getJSONObject(featureIndex).optJSONObject("geometry");
                if (geometry == null) continue;
                String type = geometry.optString("type");
                JSONArray coordinates = geometry.optJSONArray("coordinates");
                if (coordinates == null) continue;
                if (type.equals("Polygon")) parsePolygon(coordinates);
                else if (type.equals("MultiPolygon")) {
                    // A MultiPolygon is an array of polygons, each with the same ring layout that
                    // parsePolygon expects.
                    for (int polygonIndex = 0; polygonIndex < coordinates.length(); polygonIndex++) {
                        parsePolygon(coordinates.optJSONArray(polygonIndex));
                    }
                }
            }
        } catch (Exception ignored) {
            // Een ontbrekend of onleesbaar asset laat de kaart zonder landgrenzen.
        }
    }

    /**
     * Outer boundaries and holes are treated alike, since only outlines are drawn. Example: ring
     * [[5,52],[6,52],[6,53],[5,52]] becomes [5,52,6,52,6,53,5,52].
     */
    private void parsePolygon(JSONArray polygon) {
        if (polygon == null) return;
        for (int ringIndex = 0; ringIndex < polygon.length(); ringIndex++) {
            JSONArray ring = polygon.optJSONArray(ringIndex);
            // Fewer than three entries cannot outline an area, so such rings are skipped before
            // allocating.
            if (ring == null || ring.length() < 3) continue;
            // Sized as if every vertex were valid; dropped vertices leave an unused tail that is
            // trimmed when the ring is stored.
            float[] point = new float[ring.length() * 2];
            int count = 0;
            for (int vertex = 0; vertex < ring.length(); vertex++) {
                JSONArray coordinate = ring.optJSONArray(vertex);
                if (coordinate == null || coordinate.length() < 2) continue;
                // GeoJSON puts longitude first; the NaN default makes non-numeric entries fail the
                // finite check below.
                double longitude = coordinate.optDouble(0, Double.NaN);
                double latitude = coordinate.optDouble(1, Double.NaN);
                if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                    || latitude < -90.0 || latitude > 90.0
                    || longitude < -180.0 || longitude > 180.0) continue;
                point[count++] = (float) longitude;
                point[count++] = (float) latitude;
            }
            // Six values means three kept vertices; copyOf drops the unused tail of the buffer.
            if (count >= 6) rings.add(Arrays.copyOf(point, count));
        }
    }

    boolean isReady() { return !rings.isEmpty(); }

    /**
     * worldMinutes is added to every longitude in degrees, so increasing it turns the globe.
     * radius scales the projection and the stroke width.
     */
    void draw(Canvas canvas, Paint paint, float worldMinutes, float centerX,
        float centerY, float radius) {
        // Clears any shader left on the shared paint and switches to stroking; the style is set
        // back to FILL at the end.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF71BDD0);
        // The line width follows the globe size but never drops below one pixel, e.g. radius 400
        // gives about 1.72.
        paint.setStrokeWidth(Math.max(1f, radius * 0.0043f));
        for (float[] ring : rings) {
            Path path = new Path();
            boolean visible = false;
            float previous = 0f;
            for (int vertex = 0; vertex < ring.length; vertex += 2) {
                float longitude = ring[vertex];
                double latitude = Math.toRadians(ring[vertex + 1]);
                double longitudeRadians = Math.toRadians(longitude + worldMinutes);
                // A point faces the viewer when its depth on the unit sphere, cos(lat)·cos(lon),
                // is positive. Example: latitude 0, longitude 0 and worldMinutes 0 give 1, so the
                // point is drawn at the centre.
                boolean front = Math.cos(latitude) * Math.cos(longitudeRadians) > 0;
                // Achterkant van de bol en sprongen over de datumgrens onderbreken de lijn.
                if (!front || visible && Math.abs(longitude - previous) > 180f) {
                    visible = false;
                    continue;
                }
                // Orthographic projection with y flipped because screen y grows downward; latitude
                // 30 at rotated longitude 0 gives x = centerX and y = centerY − 0.5·radius.
                float x = centerX + radius * (float) (Math.cos(latitude) * Math.sin(longitudeRadians));
                float y = centerY - radius * (float) Math.sin(latitude);
                // Every visible run starts with moveTo, so hidden or skipped stretches leave gaps
                // instead of straight chords across the disc.
                if (!visible) { path.moveTo(x, y); visible = true; }
                else path.lineTo(x, y);
                // Holds the unrotated longitude of the last drawn point; a step from 179 to −179
                // differs by 358 and breaks the line.
                previous = longitude;
            }
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }
}

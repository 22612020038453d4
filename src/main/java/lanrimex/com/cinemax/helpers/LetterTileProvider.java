/*
 * Builds a letter tile bitmap sized in dp. It is filled with one of eight colours picked from the
 * key's hash and has the name's first letter drawn centred in white.
 */
package lanrimex.com.cinemax.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a tile with the first letter of a name, on a colour chosen by a key, for channels
 * without a logo.
 */
public class LetterTileProvider {
    private static final int[] COLORS = {0xFFE53935, 0xFF8E24AA, 0xFF3949AB, 0xFF039BE5, 0xFF00897B, 0xFF7CB342, 0xFFFB8C00, 0xFF6D4C41};
    private final float density;

    public LetterTileProvider(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public Bitmap getLetterTile(String displayName, String key, int width, int height) {
        // width and height are in dp; at density 2, a 40x40 request makes an 80x80 bitmap.
        int w = Math.round(width * density);
        int h = Math.round(height * density);
        Bitmap tile = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);
        // The index is the absolute hash modulo 8, so the same key always gets the same colour.
        canvas.drawColor(COLORS[Math.abs(key.hashCode()) % COLORS.length]);
        // A null or blank name draws "?"; otherwise the first character of the trimmed name,
        // upper-cased.
        String letter = displayName == null || displayName.trim().isEmpty() ? "?" : displayName.trim().substring(0, 1).toUpperCase();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(h * 0.6f);
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, 1, bounds);
        // Offsets by the text bounds so that the glyph's box, not its baseline origin, is centred
        // in the tile.
        canvas.drawText(letter, (w - bounds.width()) / 2f - bounds.left, (h + bounds.height()) / 2f - bounds.bottom, paint);
        return tile;
    }
}

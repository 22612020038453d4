/*
 * A Picasso transformation that crops the centre square of a bitmap and paints it, anti-aliased,
 * as a circle on a new transparent ARGB bitmap.
 */
package lanrimex.com.cinemax.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to a circle, as an avatar or a channel logo is shown.
 */
public class AvatarTransform implements Transformation {
    public Bitmap transformBitmap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Centres the crop: a 300x200 source gives a 200x200 square starting at x 50, y 0.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return circle;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap circle = transformBitmap(source);
        // Picasso requires the source to be recycled when a different bitmap is returned; the
        // check avoids recycling the result itself.
        if (circle != source) source.recycle();
        return circle;
    }

    @Override
    public String key() {
        // Picasso uses this key in its cache key, so every instance counts as the same
        // transformation.
        return "avatar";
    }
}

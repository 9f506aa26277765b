// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a pin on the
// stand-in's map view. It draws its icon (or a red dot without one) with the anchor point on its
// position.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final View view;
    private final LatLng position;
    private BitmapDescriptor icon;
    private Bitmap bitmap;
    private float anchorU = 0.5f, anchorV = 1f;

    /** Made by GoogleMap.addMarker: owner is the map's marker list, view the map's view. */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        // Only the position is taken from the options, so title and snippet are dropped and no
        // info window is shown, unlike the library's marker, which shows its title on a tap.
        this.position = options.getPosition();
        this.owner = owner;
        this.view = view;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        bitmap = null;
        view.invalidate();
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        view.invalidate();
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    /** The box the marker covers on the map view when its position is at (x, y). */
    public RectF bounds(float x, float y) {
        Bitmap b = bitmap();
        float w = b.getWidth(), h = b.getHeight();
        return new RectF(x - anchorU * w, y - anchorV * h, x + (1 - anchorU) * w, y + (1 - anchorV) * h);
    }

    public void draw(Canvas canvas, float x, float y) {
        RectF box = bounds(x, y);
        canvas.drawBitmap(bitmap(), box.left, box.top, null);
    }

    private Bitmap bitmap() {
        if (bitmap == null) {
            // Without an icon the fallback is a red dot 24 dp wide, not the library's default pin.
            int size = (int) (24 * view.getResources().getDisplayMetrics().density);
            Drawable drawable = icon == null ? null : ContextCompat.getDrawable(view.getContext(), icon.resourceId);
            int w = drawable == null || drawable.getIntrinsicWidth() <= 0 ? size : drawable.getIntrinsicWidth();
            int h = drawable == null || drawable.getIntrinsicHeight() <= 0 ? size : drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            if (drawable != null) {
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
            } else {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.RED);
                canvas.drawCircle(w / 2f, h / 2f, w / 3f, paint);
            }
        }
        return bitmap;
    }
}

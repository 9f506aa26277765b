// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap): a plain map with
// no tiles. It keeps the camera, markers and lines and draws them on a grid in Web Mercator
// projection; drag pans, pinch, double tap and the zoom buttons zoom. Camera moves are immediate,
// and animateCamera then reports onFinish on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    final View view;
    private final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap(Context context) {
        view = new MapView(context);
        density = context.getResources().getDisplayMetrics().density;
        uiSettings = new UiSettings(this);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = resolve(update);
        view.invalidate();
    }

    /**
     * onCancel is never called here. In Play services, a new camera move or stopAnimation during
     * the animation ends it with onCancel.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** The plain map draws no styles; the style is accepted. */
    public boolean setMapStyle(MapStyleOptions style) {
        // Play services returns false for a style it cannot parse; this returns true for any
        // style.
        return true;
    }

    /** The plain map shows no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** The plain map shows no traffic. */
    public void setTrafficEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    // Web Mercator: the world is a square of worldSize(zoom) pixels, x and y from 0 to 1.
    private float worldSize(float zoom) {
        return (float) (256 * density * Math.pow(2, zoom));
    }

    private static double[] toWorld(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return new double[] {(point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    private static LatLng fromWorld(double x, double y) {
        y = Math.max(0, Math.min(1, y));
        x = x - Math.floor(x);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private PointF toScreen(LatLng point) {
        double[] p = toWorld(point), c = toWorld(camera.target);
        float size = worldSize(camera.zoom);
        return new PointF((float) ((p[0] - c[0]) * size) + view.getWidth() / 2f,
                (float) ((p[1] - c[1]) * size) + view.getHeight() / 2f);
    }

    private CameraPosition resolve(CameraUpdate update) {
        if (update.position != null) {
            return new CameraPosition(update.position.target, clampZoom(update.position.zoom));
        }
        double[] sw = toWorld(update.bounds.southwest), ne = toWorld(update.bounds.northeast);
        // Before the view is laid out, a square of one tile stands for its size.
        int width = view.getWidth() > 0 ? view.getWidth() : (int) (256 * density);
        int height = view.getHeight() > 0 ? view.getHeight() : (int) (256 * density);
        double w = Math.max(1, width - 2 * update.padding), h = Math.max(1, height - 2 * update.padding);
        double scale = Math.min(w / Math.max(ne[0] - sw[0], 1e-9), h / Math.max(sw[1] - ne[1], 1e-9));
        float zoom = (float) (Math.log(scale / (256 * density)) / Math.log(2));
        return new CameraPosition(fromWorld((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2), clampZoom(zoom));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private void userMove(float dx, float dy, float dZoom) {
        double[] c = toWorld(camera.target);
        float size = worldSize(camera.zoom);
        camera = new CameraPosition(fromWorld(c[0] + dx / size, c[1] + dy / size), clampZoom(camera.zoom + dZoom));
        view.invalidate();
        // Only gestures reach cameraMoveListener here; in Play services, animateCamera also calls
        // onCameraMove while the camera moves.
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector gestures;
        private final ScaleGestureDetector scaling;

        MapView(Context context) {
            super(context);
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    userMove(dx, dy, 0);
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    userMove(0, 0, 1);
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    tap(e.getX(), e.getY());
                    return true;
                }
            });
            scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    userMove(0, 0, (float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                    return true;
                }
            });
        }

        private RectF zoomButton(boolean in) {
            float size = 40 * density, margin = 12 * density;
            float bottom = getHeight() - margin - (in ? size + margin / 2 : 0);
            return new RectF(getWidth() - margin - size, bottom - size, getWidth() - margin, bottom);
        }

        private void tap(float x, float y) {
            if (uiSettings.zoomControlsEnabled && (zoomButton(true).contains(x, y) || zoomButton(false).contains(x, y))) {
                userMove(0, 0, zoomButton(true).contains(x, y) ? 1 : -1);
                return;
            }
            for (int i = markers.size() - 1; i >= 0; i--) {
                Marker marker = markers.get(i);
                PointF p = toScreen(marker.getPosition());
                if (marker.bounds(p.x, p.y).contains(x, y)) {
                    if (markerClickListener != null) {
                        // The listener's return value is ignored. In Play services, false lets the
                        // default behaviour follow: the camera moves to the marker and its info
                        // window opens.
                        markerClickListener.onMarkerClick(marker);
                    }
                    return;
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaling.onTouchEvent(event);
            return gestures.onTouchEvent(event) || super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xEE, 0xEA, 0xDF));
            // Grid lines one 256 dp tile apart, moving with the map.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.rgb(0xC8, 0xC2, 0xB0));
            double[] c = toWorld(camera.target);
            float tile = 256 * density;
            float size = worldSize(camera.zoom);
            float originX = (float) (getWidth() / 2f - c[0] * size), originY = (float) (getHeight() / 2f - c[1] * size);
            for (float x = (originX % tile + tile) % tile; x < getWidth(); x += tile) {
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            for (float y = (originY % tile + tile) % tile; y < getHeight(); y += tile) {
                canvas.drawLine(0, y, getWidth(), y, paint);
            }

            for (Polyline polyline : polylines) {
                Path path = new Path();
                for (LatLng point : polyline.getPoints()) {
                    PointF p = toScreen(point);
                    if (path.isEmpty()) {
                        path.moveTo(p.x, p.y);
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                paint.setColor(polyline.getColor());
                paint.setStrokeWidth(polyline.getWidth());
                canvas.drawPath(path, paint);
            }
            for (Marker marker : markers) {
                PointF p = toScreen(marker.getPosition());
                marker.draw(canvas, p.x, p.y);
            }

            if (uiSettings.zoomControlsEnabled) {
                for (int i = 0; i < 2; i++) {
                    RectF box = zoomButton(i == 0);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(box, paint);
                    paint.setColor(Color.DKGRAY);
                    paint.setStrokeWidth(3 * density);
                    canvas.drawLine(box.left + box.width() / 4, box.centerY(), box.right - box.width() / 4, box.centerY(), paint);
                    if (i == 0) {
                        canvas.drawLine(box.centerX(), box.top + box.height() / 4, box.centerX(), box.bottom - box.height() / 4, paint);
                    }
                }
            }
        }
    }
}

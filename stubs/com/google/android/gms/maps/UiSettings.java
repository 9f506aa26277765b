// Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings): with zoom controls on,
// the stand-in's map view shows + and - buttons.
package com.google.android.gms.maps;

/**
 * Only the zoom-control switch exists here; the library's UiSettings also controls the compass,
 * gestures and other map UI.
 */
public final class UiSettings {
    boolean zoomControlsEnabled;
    final GoogleMap map;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.view.invalidate();
    }
}

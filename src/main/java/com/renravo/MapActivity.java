/*
 * Lets the user pick a route's start point, end point and optional via point on a Google map, then
 * returns them to the caller. onCreate wires the views and builds a location API client, which
 * onStart connects; the first onConnected asks the map fragment for its map, and onMapReady styles
 * it, loads any pins passed in the intent and, for request code 801, sets the step state and
 * buttons to match. Each placement button drops a pin at the camera target, advances MapState and
 * asks DirectionsFetcher for a route, while onBackPressed undoes one step at a time. The OK button
 * fits every pin on screen, stores a map snapshot in the static field and finishes with the
 * coordinates as extras. map, parent and polylines are inherited from the RouteMapFragment base.
 */
package com.renravo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renravo.Tools.AppUtils;
import com.renravo.Tools.CustomToast;
import com.renravo.Tools.directions.CityItem;
import com.renravo.Tools.directions.DirectionsFetcher;
import com.renravo.Tools.directions.PlaceLocationFetcher;
import com.renravo.Tools.directions.PlacesAutocomplete;
import com.renravo.Tools.directions.RouteMapFragment;
import com.renravo.Tools.directions.TaggedPolyline;
import com.renravo.adapter.SearchableAdapter;
import com.renravo.soap.ActionTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MapActivity extends RouteMapFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback {

    /**
     * Holds the bitmap taken by the OK button just before finishing; being static, it stays set
     * after this activity is gone.
     */
    public static Bitmap snapshot;
    public static LatLng defaultLocation = new LatLng(35.719593, 51.355991);
    /**
     * Zoom used by animateToLocation, by the first camera animation in onMapReady and as the saved
     * zoom of pins loaded from the intent.
     */
    private static float defaultZoom = 15;

    /**
     * Steps of the request code 801 flow: the placement buttons move it forward (from, then to,
     * then accept) and onBackPressed moves it back one step per press.
     */
    enum MapState {
        WaitingForFromPoint, WaitingForToPoint, WaitingForAccept;
    }

    /**
     * A placed pin: its map position, the camera zoom when it was placed, and the marker drawn for
     * it, which is removed when the pin is replaced or undone.
     */
    private static class PinMarker {
        LatLng position;
        /**
         * The zoom at placement time, which onBackPressed restores when this pin is undone. Pins
         * loaded from the intent get defaultZoom.
         */
        float zoom;
        Marker marker;

        public PinMarker(LatLng position, float zoom, Marker marker) {
            this.position = position;
            this.zoom = zoom;
            this.marker = marker;
        }

        /**
         * Copies just the positions, in list order, for fitBounds and DirectionsFetcher; an empty
         * list gives an empty result.
         */
        public static List<LatLng> toPositions(List<PinMarker> markers) {
            List<LatLng> positions = new ArrayList<>();
            for (PinMarker marker : markers) {
                positions.add(marker.position);
            }
            return positions;
        }
    }

    public GoogleApiClient apiClient;
    private SupportMapFragment mapFragment;
    private ImageButton fromPointButton;
    private ImageButton toPointButton;
    private ImageButton waypointButton;
    private ImageButton showPointsButton;
    private LinearLayout okPanel;
    private Button okButton;
    private Button cancelButton;
    private PinMarker fromPin;
    private PinMarker toPin;
    /**
     * Via points; the waypoint button keeps one, but pins parsed from the intent's wayPoints extra
     * can add several.
     */
    private List<PinMarker> waypoints = new ArrayList<>();
    MapState state = MapState.WaitingForFromPoint;
    /**
     * Read from the intent in onCreate; 801 enables the step-by-step editing flow, 802 only shows
     * the passed route, and any other value leaves the pins shown without placement buttons.
     */
    private int requestCode = 0;

    LinearLayout placeSearchPanel;
    AutoCompleteTextView placeSearchInput;
    TextView placeSearchLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        this.parent = this;

        this.fromPointButton = (ImageButton) findViewById(R.id.btnFromPoint);
        this.toPointButton = (ImageButton) findViewById(R.id.btnToPoint);
        this.waypointButton = (ImageButton) findViewById(R.id.btnToWayPoint);
        this.okPanel = (LinearLayout) findViewById(R.id.panelOk);
        this.showPointsButton = (ImageButton) findViewById(R.id.imgShowSeletedPoints);

        // All placement controls start hidden; onMapReady and the click handlers reveal the ones
        // the current state needs.
        this.fromPointButton.setVisibility(View.INVISIBLE);
        this.toPointButton.setVisibility(View.INVISIBLE);
        this.waypointButton.setVisibility(View.INVISIBLE);
        this.okPanel.setVisibility(View.INVISIBLE);

        // Built once. onStart and onStop connect and disconnect it, and the first onConnected then
        // loads the map.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        this.placeSearchPanel = (LinearLayout) findViewById(R.id.panelPlaceSearch);
        this.placeSearchInput = (AutoCompleteTextView) findViewById(R.id.txtPlaceSearch);
        this.placeSearchLabel = (TextView) findViewById(R.id.lblPlaceSearch);
        // Tapping the label swaps it for the editable search box and brings up the keyboard;
        // onCameraMove swaps them back.
        this.placeSearchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                placeSearchLabel.setVisibility(View.GONE);
                placeSearchInput.setVisibility(View.VISIBLE);
                placeSearchInput.requestFocus();
                AppUtils.toggleKeyboard(placeSearchInput);
            }
        });
        placeSearchInput.setAdapter(new SearchableAdapter(MapActivity.this, R.layout.places_search_item));
        placeSearchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // The clicked row's index is used to look up PlacesAutocomplete.predictions, so
                // that list must still match the rows the adapter showed.
                final CityItem city = PlacesAutocomplete.predictions.get(position);
                // Resolves the place id to coordinates through PlaceLocationFetcher inside an
                // ActionTask tagged "placeDetail"; only the success callback is given.
                ActionTask.start(getApplication(), new ActionTask.TaskAction() {
                            @Override
                            public ActionTask.Result run() {
                                LatLng location = PlaceLocationFetcher.fetchLocation(city.placeId);
                                return new ActionTask.Result(location);
                            }
                        },
                        new ActionTask.SuccessCallback() {
                            @Override
                            public void onSuccess(ActionTask.Result result) {
                                // A null location leaves the camera and the search box as they
                                // were; otherwise the camera flies there at defaultZoom and the
                                // label shows the chosen name.
                                if (result.data != null) {
                                    animateToLocation((LatLng) result.data, null);
                                    placeSearchLabel.setText(city.name);
                                    placeSearchInput.setVisibility(View.GONE);
                                    placeSearchLabel.setVisibility(View.VISIBLE);
                                    AppUtils.hideKeyboard(placeSearchInput.getContext(), placeSearchInput);
                                }
                            }
                        }, null, null, null, "placeDetail");
            }
        });

        Intent intent = getIntent();
        requestCode = intent.getIntExtra("requestCode", 0);

        this.fromPointButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The start pin can only be dropped at zoom 13 or closer; below that a long toast
                // is shown and nothing changes.
                if (MapActivity.this.map.getCameraPosition().zoom < 13) {
                    CustomToast.makeToast(
                            view.getContext(),
                            "جهت تعیین مبدا لطفا بیشتر زوم نمائید",
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                if (MapActivity.this.fromPin != null && MapActivity.this.fromPin.marker != null) {
                    MapActivity.this.fromPin.marker.remove();
                }

                LatLng position = MapActivity.this.map.getCameraPosition().target;
                // The pin goes at the camera target, which is the point under the screen center,
                // and keeps the current zoom for onBackPressed to return to.
                MapActivity.this.fromPin = new PinMarker(position, map.getCameraPosition().zoom, addPinMarker(map, position, null, null, R.drawable.ic_pin_from_marker));
                // Zooms out one level, but never below 13, and shifts the target north; for
                // example at zoom 16 the camera goes to zoom 15 with a latitude 0.0016 degrees
                // higher.
                float zoom = MapActivity.this.map.getCameraPosition().zoom - 1;
                zoom = zoom < 13 ? 13 : zoom;
                animateCamera(offsetLatLng(position, zoom), zoom, null);

                MapActivity.this.fromPointButton.setVisibility(View.GONE);
                MapActivity.this.toPointButton.setVisibility(View.VISIBLE);

                MapActivity.this.state = MapState.WaitingForToPoint;
            }
        });

        this.toPointButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Same zoom 13 floor as the start pin. This button is only made visible after
                // fromPin exists, and the fitBounds below reads fromPin.position.
                if (MapActivity.this.map.getCameraPosition().zoom < 13) {
                    CustomToast.makeToast(
                            view.getContext(),
                            "جهت تعیین مقصد لطفا بیشتر زوم نمائید",
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                if (MapActivity.this.toPin != null && MapActivity.this.toPin.marker != null) {
                    MapActivity.this.toPin.marker.remove();
                }

                LatLng position = MapActivity.this.map.getCameraPosition().target;
                MapActivity.this.toPin = new PinMarker(position, map.getCameraPosition().zoom, addPinMarker(map, position, null, null, R.drawable.ic_pin_to_marker));

                MapActivity.this.showPointsButton.setVisibility(View.VISIBLE);

                // Frames the start, the end and any via points before the route request, so the
                // drawn route is in view.
                fitBounds(fromPin.position, toPin.position, PinMarker.toPositions(waypoints), null);

                MapActivity.this.toPointButton.setVisibility(View.GONE);
                MapActivity.this.waypointButton.setVisibility(View.VISIBLE);
                MapActivity.this.okPanel.setVisibility(View.VISIBLE);
                MapActivity.this.okPanel.animate().translationY(-30);
                MapActivity.this.state = MapState.WaitingForAccept;

                // Asks for a route through the current pins; whatever draws the result is reached
                // through parent.
                DirectionsFetcher.requestDirections(
                        parent,
                        fromPin.position,
                        toPin.position, PinMarker.toPositions(waypoints));
            }
        });

        this.waypointButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Via points accept a wider view than start and end pins: zoom 11 or closer.
                if (MapActivity.this.map.getCameraPosition().zoom < 11) {
                    CustomToast.makeToast(
                            view.getContext(),
                            "جهت تعیین محل عبور لطفا بیشتر زوم نمائید",
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Only one waypoint is kept: the previous one is replaced
                if (MapActivity.this.waypoints.size() > 0) {
                    waypoints.get(0).marker.remove();
                    waypoints.remove(0);
                }

                LatLng position = MapActivity.this.map.getCameraPosition().target;
                MapActivity.this.waypoints.add(new PinMarker(position, map.getCameraPosition().zoom, addPinMarker(map, position, null, null, R.drawable.ic_pin_waypoint_marker)));

                // The route is framed and requested again with the new via point; the state stays
                // WaitingForAccept.
                fitBounds(fromPin.position, toPin.position, PinMarker.toPositions(waypoints), null);

                MapActivity.this.state = MapState.WaitingForAccept;

                DirectionsFetcher.requestDirections(
                        parent,
                        fromPin.position,
                        toPin.position, PinMarker.toPositions(waypoints));
            }
        });

        this.showPointsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both pins must exist, because fitBounds needs two points to build the bounds.
                if (fromPin != null && toPin != null) {
                    fitBounds(fromPin.position, toPin.position, PinMarker.toPositions(waypoints), null);
                }
            }
        });

        this.okPanel = (LinearLayout) findViewById(R.id.panelOk);
        this.okButton = (Button) findViewById(R.id.btnOk);
        this.cancelButton = (Button) findViewById(R.id.btnCancel);

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel finishes with result code -1 and no data.
                MapActivity.this.setResult(-1);
                MapActivity.this.finish();
            }
        });

        this.okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The snapshot is taken only in onFinish, once the camera has settled on the
                // framed route; if the animation is cancelled, nothing happens and the activity
                // stays open.
                fitBounds(fromPin.position, toPin.position, PinMarker.toPositions(waypoints), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        MapActivity.this.map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                snapshot = bitmap;
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("fromLat", fromPin.position.latitude);
                                resultIntent.putExtra("fromLng", fromPin.position.longitude);
                                resultIntent.putExtra("toLat", toPin.position.latitude);
                                resultIntent.putExtra("toLng", toPin.position.longitude);

                                // Via points are joined with "|" between entries, the same
                                // separator onMapReady splits on when they come back through the
                                // intent.
                                if (waypoints.size() > 0) {
                                    String vias = AppUtils.formatLatLng(waypoints.get(0).position);
                                    for (int i = 1; i < waypoints.size(); i++) {
                                        vias += "|" + AppUtils.formatLatLng(waypoints.get(i).position);
                                    }
                                    resultIntent.putExtra("wayPoints", vias);
                                }

                                // OK finishes with result code 0 and the pin coordinates as double
                                // extras.
                                MapActivity.this.setResult(0, resultIntent);
                                MapActivity.this.finish();
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
        });
    }

    /**
     * For request code 801, back undoes the latest step instead of leaving; in every other case,
     * and in the WaitingForFromPoint state, it sets result -1 and finishes.
     */
    public void onBackPressed() {
        if (this.requestCode == 801) {
            if (this.state == MapState.WaitingForAccept) {
                // With a via point placed, back removes only that first via point, reframes the
                // start and end, and re-requests the route without via points, whether the camera
                // animation finishes or is cancelled.
                if (this.waypoints.size() > 0) {
                    this.waypoints.get(0).marker.remove();
                    this.waypoints.remove(0);

                    fitBounds(this.fromPin.position, this.toPin.position, null, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            DirectionsFetcher.requestDirections(
                                    parent,
                                    fromPin.position,
                                    toPin.position, null);
                        }

                        @Override
                        public void onCancel() {

                            DirectionsFetcher.requestDirections(
                                    parent,
                                    fromPin.position,
                                    toPin.position, null);
                        }
                    });
                    return;
                }
                // With no via point, back returns to placing the end pin: the OK panel, route
                // lines, framing button and end marker go away.
                MapActivity.this.state = MapState.WaitingForToPoint;

                this.okPanel.setVisibility(View.GONE);

                TaggedPolyline.removeByTag(this.polylines, "");

                this.showPointsButton.setVisibility(View.GONE);

                this.toPin.marker.remove();
                this.waypointButton.setVisibility(View.GONE);
                // Flies back to where and how close the end pin was placed, then shows the end
                // button; the toPin object itself is kept with its marker removed.
                animateCamera(this.toPin.position, this.toPin.zoom, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        MapActivity.this.toPointButton.setVisibility(View.VISIBLE);
                        MapActivity.this.toPin.marker.remove();
                    }

                    @Override
                    public void onCancel() {
                        MapActivity.this.toPointButton.setVisibility(View.VISIBLE);
                        MapActivity.this.toPin.marker.remove();
                    }
                });
                return;
            } else if (this.state == MapState.WaitingForToPoint) {
                // Back from placing the end pin returns the camera to the start pin's saved
                // position and zoom, then removes its marker and shows the start button again.
                this.state = MapState.WaitingForFromPoint;

                this.toPointButton.setVisibility(View.GONE);

                animateCamera(this.fromPin.position, this.fromPin.zoom, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        MapActivity.this.fromPointButton.setVisibility(View.VISIBLE);
                        MapActivity.this.fromPin.marker.remove();
                    }

                    @Override
                    public void onCancel() {
                        MapActivity.this.fromPointButton.setVisibility(View.VISIBLE);
                        MapActivity.this.fromPin.marker.remove();
                    }
                });
                return;

            } else if (this.state == MapState.WaitingForFromPoint) {
                MapActivity.this.setResult(-1);
                super.onBackPressed();
                return;
            }
        }

        this.setResult(-1);
        super.onBackPressed();
    }

    // Shifts the point north so the pin sits below the camera center
    private LatLng offsetLatLng(LatLng location, float zoom) {
        zoom = zoom < 13 ? 13 : zoom;

        // The shift doubles for each zoom level out, with zoom clamped to at least 13: zoom 20
        // gives 0.00005 degrees, 15 gives 0.0016, 13 or less gives 0.0064.
        double offset = Math.pow(2, 20 - zoom) * 0.00005;
        return new LatLng(location.latitude + offset, location.longitude);
    }

    /**
     * Flies to a point at defaultZoom; used for search results.
     */
    public void animateToLocation(LatLng location, GoogleMap.CancelableCallback onZoomFinished) {
        animateCamera(location, defaultZoom, onZoomFinished);
    }

    /**
     * Does nothing until onMapReady has set the map, or when the location is null; a zoom of 0
     * keeps the camera's current zoom.
     */
    public void animateCamera(LatLng location, float zoom, GoogleMap.CancelableCallback onZoomFinished) {
        if (this.map == null || location == null)
            return;

        CameraPosition cameraPosition = CameraPosition.builder().target(location).zoom(zoom == 0 ? this.map.getCameraPosition().zoom : zoom).build();
        this.map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), onZoomFinished);
    }

    /**
     * Builds bounds around both points and any extra points, which may be null, then animates to
     * fit them; needs mapFragment and map, which exist only after onMapReady.
     */
    public void fitBounds(LatLng point1, LatLng point2, List<LatLng> extraPoints, GoogleMap.CancelableCallback onZoomFinished) {
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        b.include(point1);
        b.include(point2);
        if (extraPoints != null) {
            for (LatLng p : extraPoints) {
                b.include(p);
            }
        }

        // Padding is a fifth of the map view's shorter side, for example 216 px on a 1080 by 1500
        // view, so pins stay clear of the edges.
        int padding = Math.min(mapFragment.getView().getHeight(), mapFragment.getView().getWidth());
        padding = padding / 5;

        this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), padding), onZoomFinished);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Places the three placement buttons, which share one LayoutParams object, so their bottoms
     * rest at the vertical middle of the map view.
     */
    private void layoutControls(Configuration newConfig) {
        int width = this.mapFragment.getView().getWidth();
        // With a configuration passed, the width stands in for the height; the global layout
        // listener always passes null, which uses the real height.
        int height = newConfig == null ? this.mapFragment.getView().getHeight() : width;
        int buttonHeight = this.fromPointButton.getHeight();
        // For example a 1600 px tall map with a 120 px button gives a top margin of 680 px.
        int margin = (height / 2) - buttonHeight;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.fromPointButton.getLayoutParams();
        params.topMargin = margin;
        this.fromPointButton.setLayoutParams(params);
        this.toPointButton.setLayoutParams(params);
        this.waypointButton.setLayoutParams(params);
    }

    /**
     * Runs once, after onConnected requests the map: styles it, installs the listeners, moves the
     * camera, then restores the intent's pins and the matching state and buttons for the request
     * code.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        WaitDialog.dismissWaitDialog();
        this.map = map;
        try {
            // If the style resource is missing, the map keeps its default style.
            this.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));

        } catch (Resources.NotFoundException e) {
        }
        // Returning true consumes the tap, so the map's own marker handling does not run; the
        // camera zooms 1.5 levels in on the tapped pin instead.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                animateCamera(marker.getPosition(), MapActivity.this.map.getCameraPosition().zoom + 1.5f, null);
                return true;
            }
        });

        // Any camera movement folds the search box back into its label and hides the keyboard,
        // carrying over the typed text or, if it is blank, the hint.
        this.map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                MapActivity.this.placeSearchInput.setVisibility(View.GONE);
                MapActivity.this.placeSearchLabel.setVisibility(View.VISIBLE);
                MapActivity.this.placeSearchLabel.setText(MapActivity.this.placeSearchInput.getText());

                if (MapActivity.this.placeSearchLabel.getText().toString().trim().length() == 0) {
                    MapActivity.this.placeSearchLabel.setText(MapActivity.this.placeSearchLabel.getHint());
                }

                MapActivity.this.placeSearchInput.clearFocus();
                AppUtils.hideKeyboard(MapActivity.this.placeSearchInput.getContext(), MapActivity.this.placeSearchInput);
            }
        });

        // The blue location dot is enabled only on versions before M or when fine location
        // permission is granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.map.setMyLocationEnabled(true);
        }
        // Re-runs layoutControls after every layout pass, so the buttons follow size changes of
        // the map view.
        this.mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutControls(null);
            }
        });

        this.map.setTrafficEnabled(true);
        this.map.getUiSettings().setZoomControlsEnabled(true);
        // Falls back to defaultLocation when there is no last known fix or no permission.
        LatLng currentLocation = this.currentLocation();
        if (currentLocation == null) {
            currentLocation = defaultLocation;
        }
        // Starts from a wide world view at zoom 2 over defaultLocation, then animates in to the
        // current location at defaultZoom.
        this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 2f));

        animateCamera(currentLocation, defaultZoom, null);

        this.showPointsButton.setVisibility(View.GONE);

        double fLat = this.getIntent().getDoubleExtra("fromLat", 0);
        double fLng = this.getIntent().getDoubleExtra("fromLng", 0);
        double tLat = this.getIntent().getDoubleExtra("toLat", 0);
        double tLng = this.getIntent().getDoubleExtra("toLng", 0);
        // A latitude of exactly 0 counts as no pin, whatever the longitude extra holds.
        LatLng fromLatLng = fLat == 0 ? null : new LatLng(fLat, fLng);
        LatLng toLatLng = tLat == 0 ? null : new LatLng(tLat, tLng);

        if (fromLatLng != null) {
            this.fromPin = new PinMarker(fromLatLng, defaultZoom, addPinMarker(this.map, fromLatLng, null, null, R.drawable.ic_pin_from_marker));
        }

        if (toLatLng != null) {
            this.toPin = new PinMarker(toLatLng, defaultZoom, addPinMarker(this.map, toLatLng, null, null, R.drawable.ic_pin_to_marker));
        }

        if (fromLatLng != null && toLatLng != null) {
            this.showPointsButton.setVisibility(View.VISIBLE);
        }

        // Expects entries like "lat,lng" joined by "|"; an entry without exactly two comma parts
        // is skipped, while a part that is not a number makes Double.parseDouble throw.
        String viasText = this.getIntent().getStringExtra("wayPoints");
        if (viasText != null && viasText.length() > 0) {
            String[] vias = viasText.split("\\|");
            if (vias.length > 0) {
                for (String p : vias) {
                    String[] coordinate = p.split(",");
                    if (coordinate.length == 2) {
                        LatLng viaLatLng = new LatLng(Double.parseDouble(coordinate[0]), Double.parseDouble(coordinate[1]));
                        waypoints.add(new PinMarker(viaLatLng, defaultZoom, addPinMarker(this.map, viaLatLng, null, null, R.drawable.ic_pin_waypoint_marker)));
                    }
                }
            }
        }

        // Sets the state to the first missing pin: no start pin waits for the start; start only
        // waits for the end, flying to the start at defaultZoom with the same northward shift;
        // both pins go straight to WaitingForAccept and draw the route.
        if (this.requestCode == 801) {
            if (fromLatLng == null) {
                this.fromPointButton.setVisibility(View.VISIBLE);
            } else {
                this.state = MapState.WaitingForToPoint;
                if (toLatLng == null) {
                    this.toPointButton.setVisibility(View.VISIBLE);
                    animateCamera(offsetLatLng(this.fromPin.position, defaultZoom), defaultZoom, null);
                } else {
                    this.state = MapState.WaitingForAccept;
                    this.waypointButton.setVisibility(View.VISIBLE);
                    this.okPanel.setVisibility(View.VISIBLE);
                    this.okPanel.animate().translationY(-30);

                    // The route is requested only once the framing animation finishes; a cancelled
                    // animation leaves the route undrawn.
                    fitBounds(this.fromPin.position, this.toPin.position, PinMarker.toPositions(this.waypoints), new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            DirectionsFetcher.requestDirections(
                                    parent,
                                    fromPin.position,
                                    toPin.position,
                                    PinMarker.toPositions(waypoints));
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        } else if (this.requestCode == 802) {
            // Request code 802 only frames and draws the passed route when both pins exist; no
            // buttons or state changes follow.
            if (this.fromPin != null && this.toPin != null) {
                fitBounds(this.fromPin.position, this.toPin.position, PinMarker.toPositions(this.waypoints), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        DirectionsFetcher.requestDirections(
                                parent,
                                fromPin.position,
                                toPin.position,
                                PinMarker.toPositions(waypoints));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    /**
     * Adds a marker with the given icon and optional title and snippet; the 0.5, 0.96 anchor puts
     * the icon's bottom center, near its tip, on the point.
     */
    public static Marker addPinMarker(GoogleMap map, LatLng latLng, String title, String snippet, int iconRes) {
        MarkerOptions options = new MarkerOptions().position(latLng);
        if (title != null) {
            options = options.title(title);
        }
        if (snippet != null) {
            options = options.snippet(snippet);
        }

        Marker markerResult = map.addMarker(options);
        markerResult.setIcon(BitmapDescriptorFactory.fromResource(iconRes));
        markerResult.setAnchor(0.5f, 0.96f);

        return markerResult;
    }

    @Override
    protected void onStart() {
        // Each start reconnects the client; onConnected then returns early once the map exists.
        this.apiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        this.apiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connected again after the screen was left: the map and its pins are already set up.
        if (this.map != null)
            return;
        // mapFragment stays null until this first connection, so fitBounds and layoutControls
        // cannot run before it.
        this.mapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map);
        this.mapFragment.getMapAsync(this);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Returns null when permission is missing or no last location is known; callers must supply a
     * fallback.
     */
    public LatLng currentLocation() {
        LatLng currentLocation = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Reads the fused provider's last fix through apiClient, which is connected whenever
            // this is called from onMapReady.
            Location location = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
            if (location != null) {
                currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }

        return currentLocation;
    }
}

/*
 * Shows one mark on a Google Maps view. The user and mark coordinates, name and address come from
 * intent extras; a missing coordinate becomes 0.0 and a missing string becomes null. The mark is
 * placed at zoom 16 through a one-item marker overlay, next to a my-location overlay. Buttons go
 * back, save the mark under a name, open the platform map, open a route URL, or open the mark
 * list.
 */
package ru.priveza.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.priveza.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.data.manager.MarkManager;

public class MarkActivity extends MapActivity {

    protected static Logger logger = LoggerFactory.getLogger("GS");

    public static final String USER_LAT_EXTRA = "userLat";

    public static final String USER_LON_EXTRA = "userLon";

    private static final int MARK_MAP_ZOOM = 16;

    private MapView mapView;

    private double userLat;

    private double userLon;

    private double markLat;

    private double markLon;

    private String markName;

    private String markAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mark);

        Intent intent = getIntent();
        userLat = intent.getDoubleExtra(USER_LAT_EXTRA, 0.0);
        userLon = intent.getDoubleExtra(USER_LON_EXTRA, 0.0);
        markLat = intent.getDoubleExtra("labelLat", 0.0);
        markLon = intent.getDoubleExtra("labelLon", 0.0);
        markName = intent.getStringExtra("labelName");
        markAddress = intent.getStringExtra("labelAddress");

        ((TextView) findViewById(R.id.markName)).setText(markName);
        ((TextView) findViewById(R.id.markAddress)).setText(markAddress);

        // GeoPoint takes integer microdegrees, so the decimal degrees are converted before
        // building the point.
        int latE6 = SendLocationActivity.decToE6(markLat);
        int lonE6 = SendLocationActivity.decToE6(markLon);

        GeoPoint labelGeoPoint = new GeoPoint(latE6, lonE6);

        mapView = (MapView) findViewById(R.id.mapView);
        MapController mapController = mapView.getController();

        MyLocationOverlay myLocationOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(myLocationOverlay);

        Drawable drawable = getResources().getDrawable(R.drawable.marker);
        MarkOverlay labelsOverlay = new MarkOverlay(drawable);
        mapView.getOverlays().add(labelsOverlay);

        OverlayItem item = new OverlayItem(labelGeoPoint, markName, markAddress);
        labelsOverlay.addOverlayItem(item);

        mapController.setCenter(labelGeoPoint);
        mapController.setZoom(MARK_MAP_ZOOM);

        ((ImageButton) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ((Button) findViewById(R.id.saveMarkButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The name offered in the save dialog is the mark name, or the address when the
                // name is empty.
                App.showSaveMarkDialog(MarkActivity.this,
                        !Utils.isEmpty(markName) ? markName : markAddress,
                        markLat, markLon, new App.SaveMarkListener() {
                    public void markSaved(String markName) {
                        // After saving, the mark list is re-fetched and the screen's title and
                        // stored name switch to the name just saved.
                        MarkManager.getInstance(MarkActivity.this).fetchMarkList();
                        MarkActivity.this.markName = markName;
                        ((TextView) findViewById(R.id.markName)).setText(markName);
                    }
                });
            }
        });

        ((Button) findViewById(R.id.markMapButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                App.startNativeMapActivity(MarkActivity.this, markLat, markLon, markName);
            }
        });

        ((Button) findViewById(R.id.markRouteButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Locale.ENGLISH forces a dot decimal separator, so 55.75 formats as "55.750000"
                // even under locales that use a comma.
                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f",
                        markLat, markLon);
                // A coordinate of 0.0 is the default when an extra is missing, so the start point
                // is added only when both user coordinates are non-zero.
                if (userLat != 0.0 && userLon != 0.0) {
                    uri += String.format(Locale.ENGLISH, "&saddr=%f,%f",
                            userLat, userLon);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri));
                MarkActivity.this.startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.markListButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(MarkActivity.this,
                        MarkListActivity.class);
                MarkActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Re-applying the map's own layout params requests a fresh layout of the map before the
        // activity resumes.
        mapView.setLayoutParams(mapView.getLayoutParams());
        super.onResume();
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this answer; this screen never draws a route.
        return false;
    }

    /**
     * Оверлей с меткой для отображения на карте
     */
    private static class MarkOverlay extends ItemizedOverlay<OverlayItem> {
        private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        public MarkOverlay(Drawable drawable) {
            // boundCenterBottom anchors the marker image's bottom-center on the point instead of
            // its top-left corner.
            super(boundCenterBottom(drawable));
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        public void addOverlayItem(OverlayItem overlay) {
            mOverlays.add(overlay);
            // populate() makes ItemizedOverlay re-read size() and createItem(), so an added item
            // is not drawn without this call.
            populate();
        }
    }
}

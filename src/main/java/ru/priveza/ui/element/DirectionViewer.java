/*
 * Shows the route from the device to a target position as a label with distance and travel icon,
 * plus a polyline when a MapController is set. updateLocation and updatePosition feed myLocation
 * and position, and recalculateDirection rechecks the cached Direction against them without
 * loading anything. updateAndShow and a tap on the label reach updateDirection, which runs
 * LoadDirectionTask at most once a minute and not while a load is pending. A failed load, or
 * leaving the loaded track, turns the label into a grey approximate estimate.
 */
package ru.priveza.ui.element;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.asynctask.place.LoadDirectionTask;
import ru.priveza.dao.Settings;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Direction;
import ru.priveza.model.Position;
import ru.priveza.ui.adapter.ContactViewAdapter;
import ru.priveza.ui.map.MapController;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.FormatUtils;

public class DirectionViewer {
    protected static Logger logger = LoggerFactory.getLogger("GS.DirectionViewer");
    public static final int DIRECTION_FROM_ME_PATH_COLOR = 1698011087;
    /**
     * showTrack pushes under this id and hideTrack removes by the same id, so hiding clears the
     * line drawn earlier.
     */
    public static final String DIRECTION_PATH_ID = "DIRECTION_FROM_ME";

    Activity context;
    Position myLocation;
    Position position;
    Direction direction;

    View labelView;
    Animation showAnimation, hideAnimation;
    /**
     * This is set while a LoadDirectionTask is pending and cleared only in its callback;
     * updateDirection returns early while it is true.
     */
    boolean inProgress;
    /**
     * Holds the time of the last completed load; 0 lets the next updateDirection pass the 60 s
     * throttle.
     */
    long lastUpdate = 0;
    MapController mapController;

    public DirectionViewer(Activity context, View labelView, MapController mapController) {
        this.context = context;
        this.labelView = labelView;
        labelView.setOnClickListener(createOnClickListener());
        hideAnimation = createHideAnim();
        showAnimation = createShowAnim();
        this.mapController = mapController;
    }

    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    public void updatePosition(Position position) {
        // The first position, or a jump of more than 80 from the previous one, zeroes lastUpdate
        // so the next load is not throttled; the route itself is only rechecked here.
        if (this.position == null || this.position.distance(position) > 80) {
            lastUpdate = 0; //force update if far
        }
        this.position = position;
        recalculateDirection();
    }

    public void updateLocation(Location location) {
        if(location == null) {
            hide();
        }
        else if (location.getAccuracy() > Coordinates.ACCURACY_RADIUS && myLocation !=null && System.currentTimeMillis() - myLocation.getTime().getTime() < 60000) {
            //drop accuracy location
        } else {
            myLocation = new Position(location);
            // A fix that fails isAccuracy clears myLocation, so the next recalculation hides the
            // label if a direction exists.
            if (!myLocation.isAccuracy()) myLocation = null;
            recalculateDirection();
        }
    }

    private void recalculateDirection() {
        // Nothing is checked before updateDirection has created the first Direction.
        if(direction != null) {
            // A location older than 180 s counts as stale and hides the label and track.
            if (position == null || myLocation == null || System.currentTimeMillis() - myLocation.getTime().getTime() > 180000) {
                hide();
            } else {
                int distance = myLocation.distance(position);
                // Under 55 the label and track are left as they are.
                if (distance < 55) {
                    //too close
                } else if (isOnDirection(direction, myLocation)) { //check we are stil on track
                    showTrack(direction);
                    updateDirectionLabel(direction);
                    direction.setExpired(false);
                } else {
                    // Off the track, expire shows the grey estimate; the flag is set on the cached
                    // direction so a tap reloads instead of navigating.
                    expire();
                    direction.setExpired(true);
                }
            }
        }
    }

    public void updateAndShow()  {
        if (myLocation == null || this.position == null) return;
        // show must run before showTrack, because showTrack does nothing while the label is GONE.
        show();
        showTrack(direction);
        updateDirection();
    }

    private void updateDirection() {
        if (inProgress) {
            logger.debug("search in progress, return");
            return;
        }
        int distance = myLocation.distance(position);

        // No route is requested under 80 or above 1,000,000; a trackless Direction carries the
        // straight distance. Because its track is null, a later recalculation beyond 55 finds it
        // off-track and expires it.
        if (distance < 80 || distance > 1000000) {
            direction = new Direction(distance, 0, null);
            updateDirectionLabel(direction);
            hideTrack();
            return;
        }
        // Loads are throttled to one per 60 s after the last completed load, unless updatePosition
        // has zeroed lastUpdate.
        if (System.currentTimeMillis() - lastUpdate < 60000) {
            return;
        }

        logger.debug("update direction");
        inProgress = true;
        // A null direction leaves only the progress spinner visible while loading.
        updateDirectionLabel(null);
        new LoadDirectionTask(context, new LoadDirectionTask.CompleteListener() {
            @Override
            public void onComplete(Direction dir) {
                inProgress = false;
                lastUpdate = System.currentTimeMillis();
                // A failed load expires the label; a loaded route of 80 or less is discarded and
                // the previous direction stays.
                if (dir == null) {
                    expire();
                }
                if (dir != null && dir.getDistance() > 80) {
                    direction = dir;
                    showTrack(direction);
                    updateDirectionLabel(direction);
                }
            }
        }).execute(new Coordinates[]{new Position(myLocation), position});
    }

    public void expire() {
        hideTrack();
        Direction d = new Direction();
        d.setExpired(true);
        if (myLocation != null && position != null) {
            // The estimate is the straight distance times 1.5, truncated: 2000 gives 3000, shown
            // with "~" in grey with the grey car icon.
            d.setDistance((int) (myLocation.distance(position) * 1.5));
        }
        updateDirectionLabel(d);
    }

    public void hide() {
        hideTrack();
        if(labelView.getVisibility() != View.GONE) {
            // With a map the hide animation's start listener sets GONE; without one the label is
            // hidden at once.
            if(mapController != null) labelView.startAnimation(hideAnimation);
            else labelView.setVisibility(View.GONE);
        }
    }

    private void show() {
        if (labelView.getVisibility() != View.VISIBLE) {
            labelView.setVisibility(View.VISIBLE);
            // The activity's rMargin view, when present, is made visible together with the label.
            if (context.findViewById(R.id.rMargin) != null)
                context.findViewById(R.id.rMargin).setVisibility(View.VISIBLE);
            if (mapController !=null) {
                labelView.startAnimation(showAnimation);
            }
        }
    }

    private boolean isOnDirection(Direction direction, Coordinates location) {
        if (location == null || !location.isAccuracy() || direction == null || direction.getTrack() == null) return false;
        List<LatLng> path = new ArrayList<>();
        for (Coordinates c : direction.getTrack()) {
            path.add(new LatLng(c.getLat(), c.getLng()));
        }
        // isLocationOnPath is given a geodesic path and an 80 m tolerance around the polyline.
        return PolyUtil.isLocationOnPath(new LatLng(location.getLatitude(), location.getLongitude()), path, true, 80);
    }

    private void updateDirectionLabel(Direction d) {
        TextView label = (TextView) labelView.findViewById(R.id.distanceFromMe);
        // Everything is reset to the spinner with no icon first, so a null direction leaves only
        // the spinner.
        label.setVisibility(View.GONE);
        labelView.findViewById(R.id.progressDirection).setVisibility(View.VISIBLE);

        labelView.findViewById(R.id.manIco).setVisibility(View.GONE);
        labelView.findViewById(R.id.carGrayIco).setVisibility(View.GONE);
        labelView.findViewById(R.id.carIco).setVisibility(View.GONE);
        labelView.findViewById(R.id.flyIco).setVisibility(View.GONE);

        if(d != null) {
            labelView.findViewById(R.id.progressDirection).setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
            // Expired gives a grey "~" prefix and the grey car; otherwise under 700 gives the
            // walking icon, under 1,000,000 the car, and beyond that the plane with the text
            // hidden. For example, 5000 not expired gives blue text with the car icon.
            label.setText((d.isExpired() ? "~" : "") + FormatUtils.formatDistance(labelView.getContext(), d.getDistance()));
            label.setTextColor(context.getResources().getColor( d.isExpired() ? R.color.gray_color: R.color.holo_blue));
            if(d.isExpired()) labelView.findViewById(R.id.carGrayIco).setVisibility(View.VISIBLE);
            else if(d.getDistance() < 700) labelView.findViewById(R.id.manIco).setVisibility(View.VISIBLE);
            else if(d.getDistance() < 1000000) labelView.findViewById(R.id.carIco).setVisibility(View.VISIBLE);
            else {
                labelView.findViewById(R.id.flyIco).setVisibility(View.VISIBLE);
                label.setVisibility(View.GONE);
            }
        }
    }

    private void showNavigateDialog(final Coordinates location, final Position position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.placemark_route_button).setMessage(context.getString(R.string.placemark_confirm_route))
                .setCancelable(true)
                .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a known location, 0,0 is passed as the origin.
                        AndroidUtils.openGoogleNavigation(context, position.getLatitude(), position.getLongitude(),
                                location != null ? location.getLatitude():0,
                                location != null ? location.getLongitude():0);
                    }
                })
                .setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private View.OnClickListener createOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myLocation == null || position == null) return;

                // Under 80 this shows the near dialog. For a valid route it opens the last
                // contact's position screen when no map is set, or asks to navigate when there is
                // one. Otherwise the tap retries the load, still subject to the throttle and to
                // inProgress.
                if ( myLocation.distance(position) < 80) {
                    showNearDialog();
                } else if ( direction != null && ! direction.isExpired() ) {
                    if(mapController == null) {
                        Intent intent = ContactViewAdapter.createPositionIntent(context, Settings.getInstance().getLastContactId(), position, true);
                        if (intent != null) {
                            context.startActivity(intent);
                        }
                    }
                    else {
                        showNavigateDialog(myLocation, position);
                    }
                } else {
                    updateDirection();
                }
            }
        };
    }

    public void showNearDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.direction_near))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showTrack(Direction d) {
        // The line is drawn only while the label is showing, a track exists and a map controller
        // is set.
        if(labelView.getVisibility() == View.GONE || d == null || d.getTrack() == null || mapController == null) return;
        mapController.pushPolyline(DIRECTION_PATH_ID, d.getTrack(), DIRECTION_FROM_ME_PATH_COLOR, true);
    }

    private void hideTrack() {
        if(mapController == null) return;
        mapController.removeMarker(DIRECTION_PATH_ID);
    }

    private Animation createHideAnim() {
        Animation a = AnimationUtils.loadAnimation(context, R.anim.out_to_bottom);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The label is set GONE as soon as the hide animation starts.
                labelView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return a;
    }

    private Animation createShowAnim() {
        return AnimationUtils.loadAnimation(context, R.anim.in_from_bottom);
    }
}

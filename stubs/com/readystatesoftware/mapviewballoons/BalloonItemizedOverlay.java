/*
 * Stand-in for the mapviewballoons library's BalloonItemizedOverlay (the form with
 * onBalloonOpen(int)), which no package registry serves: a tap on a marker opens a balloon
 * (layout balloon_overlay) with the item's title and snippet above it; a tap on the balloon goes
 * to onBalloonTap, its close button hides it.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final MapView mapView;

    private View balloonView = null;

    private int currentIndex = -1;

    private int bottomOffset = 0;

    private boolean showClose = true;

    private boolean showDisclosure = false;

    private boolean snapToCenter = true;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    public void setBalloonBottomOffset(int pixels) {
        bottomOffset = pixels;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setShowDisclosure(boolean showDisclosure) {
        this.showDisclosure = showDisclosure;
    }

    public void setSnapToCenter(boolean snapToCenter) {
        this.snapToCenter = snapToCenter;
    }

    @Override
    protected boolean onTap(int index) {
        currentIndex = index;
        Item item = getItem(index);
        if (balloonView == null) {
            balloonView = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
            balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentIndex >= 0) {
                        onBalloonTap(currentIndex, getItem(currentIndex));
                    }
                }
            });
            balloonView.findViewById(R.id.balloon_close).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideAllBalloons();
                }
            });
            mapView.addView(balloonView);
        }
        TextView title = (TextView) balloonView.findViewById(R.id.balloon_item_title);
        title.setText(item.getTitle());
        title.setVisibility(item.getTitle() != null ? View.VISIBLE : View.GONE);
        TextView snippet = (TextView) balloonView.findViewById(R.id.balloon_item_snippet);
        snippet.setText(item.getSnippet());
        snippet.setVisibility(item.getSnippet() != null ? View.VISIBLE : View.GONE);
        balloonView.findViewById(R.id.balloon_close).setVisibility(showClose ? View.VISIBLE : View.GONE);
        balloonView.findViewById(R.id.balloon_disclosure).setVisibility(showDisclosure ? View.VISIBLE : View.GONE);
        balloonView.setVisibility(View.VISIBLE);
        if (snapToCenter) {
            mapView.getController().animateTo(item.getPoint());
        }
        mapView.invalidate();
        onBalloonOpen(index);
        return true;
    }

    protected void onBalloonOpen(int index) {
    }

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    public void hideAllBalloons() {
        currentIndex = -1;
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        if (!shadow && currentIndex >= 0 && currentIndex < size()) {
            // keeps the balloon above its marker as the map moves
            Point point = mapView.getProjection().toPixels(getItem(currentIndex).getPoint(), null);
            // The library anchors the balloon with MapView layout params at the item's point; this
            // stub moves it by translation on each non-shadow draw instead, so it sits at the
            // view's origin until the map next draws.
            balloonView.setTranslationX(point.x - balloonView.getWidth() / 2f);
            balloonView.setTranslationY(point.y - bottomOffset - balloonView.getHeight());
        }
    }
}

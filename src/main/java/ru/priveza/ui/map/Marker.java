/*
 * Map marker data: a point, a title, a description, whether the title shows as soon as the marker
 * is added, and a balloon click callback.
 */
package ru.priveza.ui.map;

import ru.priveza.model.Coordinates;
import ru.priveza.model.Position;

public class Marker {
    private Coordinates coordinates;
    private String      name;
    private String      description;
    private boolean     showTitleOnAdding;
    private BalloonClickListener balloonClickListener;

    public Marker(Position position, BalloonClickListener balloonClickListener) {
        this(position);
        // A comment becomes the title inside «» quotes; otherwise the position's name is used.
        name = position.getComment() != null ? "\u00ab" + position.getComment() + "\u00bb" : position.getName();
        description = position.getAddress();
        // With neither a comment nor a name, the address becomes the title and the description is
        // left null.
        if (name == null) {
            name = description;
            description = null;
        }
        this.balloonClickListener = balloonClickListener;
        // Only positions with a comment show their title on adding.
        showTitleOnAdding = position.getComment() != null;
    }

    /**
     * Leaves the title, description and listener null.
     */
    public Marker(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public boolean isShowTitleOnAdding() {
        return showTitleOnAdding;
    }

    public void setPosition(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public Coordinates getPosition() {
        return coordinates;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public BalloonClickListener getBalloonClickListener() {
        return balloonClickListener;
    }

    public static interface BalloonClickListener {
        void onClick();
    }
}

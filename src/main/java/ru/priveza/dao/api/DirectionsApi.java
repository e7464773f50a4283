/*
 * A single blocking route lookup; GoogleDirectionsApi implements it over HTTP.
 */
package ru.priveza.dao.api;

import ru.priveza.model.Coordinates;
import ru.priveza.model.Direction;

/**
 * Route between two points. Blocking; returns null when no route could be had.
 */
public interface DirectionsApi {

    Direction getDirection(Coordinates from, Coordinates to);
}

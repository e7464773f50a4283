/*
 * Declares the place operations: lookups by Coordinates returning one Place or a list, check-ins
 * saved per contact, arrival places per pattern index, and routes. Only getNearPlacesMore and
 * getNearPlacesFromApi declare ApiException, and getHome is the only method that needs a Context.
 * getLastCheckins returns a LinkedList, while the other list methods return plain List.
 */
package ru.priveza.dao;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.Coordinates;
import ru.priveza.model.Direction;
import ru.priveza.model.Place;
import ru.priveza.model.Position;

/**
 * The user's places: own places, check-in history, near-place search, per-contact check-in
 * patterns, live arrival places and directions.
 */
public interface PlacesMgr {

    public Place getMyPlaceInRadius(Coordinates location, int radius);

    public Place getHistoryPlace(Coordinates location);

    public List<Place> getMyPlacesByDistance(Coordinates location);

    public List<Place> getMyPlacesByDistance(Coordinates location, int maxRadius);

    public List<Place> getMyPlaces();

    public List<Place> getNearPlacesFromCache(Coordinates location);

    /**
     * skip is a list of places passed in together with the point.
     */
    public List<Place> getNearPlacesMore(Coordinates location, List<Place> skip) throws ApiException;

    public List<Place> getNearPlacesFromApi(Coordinates location, String queryString) throws ApiException;

    public void saveCheckin(int contactId, Position place);

    public Position getPatternCheckin(int contactId);

    public List<Place> getLastCheckinsNear(Coordinates location);

    public boolean isWrongLocation(Coordinates location);

    public LinkedList<Place> getLastCheckins();

    public int getCheckinsCountIn(Coordinates location);

    public List<Place> getArrivalOfferedPlaces(int contactId);

    public Place getArrivalPlace(int patternIndex);

    public void setArrivalPlace(int patternIndex, Place place);

    public Place getHome(Context context);

    /**
     * Same signature as DirectionsApi.getDirection.
     */
    public Direction getDirection(Coordinates from, Coordinates to);
}

/*
 * Singleton that collects device locations from every Android LocationManager provider and from
 * the Google Play services LocationClient, keeps the most useful recent fix in lastLocation, and
 * passes accepted fixes to listeners keyed by their source string. startObserver registers a
 * listener and, if no search is running, subscribes this object to the providers and the client on
 * the main looper. stopObserver removes a listener and ends all updates once none remain. The
 * getters answer immediate queries by combining lastLocation, LastLocationFinder and the client's
 * last fix under accuracy and age limits. The client connects asynchronously, so its updates start
 * only if startObserver runs after it has connected.
 */
package ru.priveza.tracking;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.model.Coordinates;

public class LocationMgr implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, android.location.LocationListener, com.google.android.gms.location.LocationListener
{
  protected static Logger logger = LoggerFactory.getLogger("GS.LocationMgr");
  private Context context;
  private LastLocationFinder lastLocationFinder;
  private static LocationMgr instance = null;
  /**
   * When true, the getters and notifyListeners hand out getMockLocation results instead of real
   * fixes.
   */
  private boolean                   MOCK                    = false;
  /**
   * Keyed by getSource, so a second listener with the same source replaces the first. The
   * concurrent map lets listeners be added or removed while notifyListeners iterates.
   */
  private Map<String, LocationListener> listeners               = new ConcurrentHashMap<>();

  private Location lastLocation;

  private LocationManager locationManager;
  private LocationClient mLocationClient;
  private LocationRequest mLocationRequest;
  private LocationRequest mLocationNoGpsRequest;
  /**
   * True from the first subscribing startObserver call until stopObserverInternal. While it is
   * set, later startObserver calls only register listeners, and a different useGPS value does not
   * change the running subscriptions.
   */
  private boolean isSearchProcess;
  /**
   * Wall-clock time of the last notification pass, used by notifyListeners to throttle passes to
   * one per 300 ms.
   */
  long lastNotify;

  private LocationMgr(Context context)
  {
    this.context = context;
    logger.debug("create LocationMgr " );

    lastLocationFinder = new LastLocationFinder(context);
    lastLocationFinder.setChangedLocationListener(this);

    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // Asks for high-accuracy updates about every 3 s, but accepts them as often as every 700 ms.
    mLocationRequest = LocationRequest.create();
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    mLocationRequest.setInterval(3000);
    mLocationRequest.setFastestInterval(700);

    // Same timing with balanced-power priority; startObserver uses it when useGPS is false.
    mLocationNoGpsRequest = LocationRequest.create();
    mLocationNoGpsRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    mLocationNoGpsRequest.setInterval(3000);
    mLocationNoGpsRequest.setFastestInterval(700);

    // Connection is asynchronous and onConnected only logs, so client updates are requested only
    // by a startObserver call made after the connection completes.
    checkClientConnection();
  }

  /**
   * Only the first call builds the manager with the application context; later calls just replace
   * the stored context with their application context, whose main looper startObserver uses.
   */
  public static synchronized LocationMgr getInstance(Context _context)
  {
    if (instance == null) {
      instance = new LocationMgr(_context.getApplicationContext());
    }
    else {
      instance.context = _context.getApplicationContext();
    }
    return instance;
  }

  public boolean isSearchProcess() {
    return isSearchProcess;
  }

  public void stopObserverForce()
  {
    logger.debug("force stopObserver");
    // Clearing every listener first makes the stop unconditional, whoever registered.
    listeners.clear();
    stopObserverInternal();
  }

  public void stopObserver(String source)
  {
    if(source != null) {
      logger.debug("stop " + source + " listener");
      listeners.remove(source); //если есть такой слушатель то удалим
    }

    // A null source removes nothing but still stops updates when no listeners are left.
    if (listeners.isEmpty()) stopObserverInternal();
  }

  private void stopObserverInternal()
  {
    logger.debug("stopObserver");
    // One call removes this object from every provider. Client updates are removed only while the
    // client is connected.
    locationManager.removeUpdates(this);
    isSearchProcess = false;

    if (mLocationClient != null && mLocationClient.isConnected()) {
      mLocationClient.removeLocationUpdates(this);
    }
  }

  private void checkClientConnection()
  {
    // The client is created once. If it later drops, it is reconnected on the next check. This
    // object serves as both its connection callback and its failure listener.
    if (mLocationClient == null) {
      mLocationClient = new LocationClient(context, this, this);
    }
    if (!mLocationClient.isConnected()) {
      logger.debug("mLocationClient connecting …");
      mLocationClient.connect();
    }
  }

  public void startObserver(LocationListener listener)
  {
    startObserver(listener, true);
  }

  public void startObserver(LocationListener listener, boolean useGPS)
  {
    long startTime = System.currentTimeMillis();

    checkClientConnection();

    if (listener != null)
    {
      // Logs only the first registration of a source; the put still replaces any earlier listener
      // for it.
      if (listeners.get(listener.getSource()) == null)
        logger.debug("start " + listener.getSource() + " listener");
      listeners.put(listener.getSource(), listener);
    }

    if (isSearchProcess) return;
    isSearchProcess = true;
    List<String> matchingProviders = locationManager.getAllProviders();
    for (String provider : matchingProviders) {
      // Every provider is subscribed except GPS when useGPS is false. Minimum time and distance of
      // 0 ask for every update, delivered on the main looper.
      if (!provider.equals(LocationManager.GPS_PROVIDER) || useGPS) {
        locationManager.requestLocationUpdates(provider, 0, 0, this, context.getMainLooper());
      }
    }

    if (mLocationClient != null && mLocationClient.isConnected()) {
      mLocationClient.requestLocationUpdates(useGPS ? mLocationRequest : mLocationNoGpsRequest, this, context.getMainLooper());
    }

    logger.debug("startObserver (gps:" + useGPS + ") at " + (System.currentTimeMillis()-startTime));
  }

  /**
   * Passed to getLastBestLocation by getLastAnyLocation, in the argument where
   * getActualAccuracyLocation passes Coordinates.ACCURACY_RADIUS.
   */
  public static final int MIN_DISTANCE = 10000; // meters

  /**
   * Tries three sources in order and returns the first that meets the limits, or null. First the
   * cached lastLocation, if its accuracy is under ACCURACY_RADIUS and it is under 30 s old. Then
   * LastLocationFinder, within a 5-minute window. Then the client's last fix, if it is accurate
   * enough and under 5 minutes old. For example, a cached fix 40 s old is skipped even if precise.
   */
  public Location getActualAccuracyLocation()
  {
    if (MOCK) return getMockLocation();

    Location bestResult = null;

    long startTime = System.currentTimeMillis();

    if (lastLocation !=null && lastLocation.getAccuracy() < Coordinates.ACCURACY_RADIUS && System.currentTimeMillis() - lastLocation.getTime() < 30*1000)
    {
      bestResult = lastLocation;
      logger.debug("found accuracy cached location " + bestResult.getProvider() + "/" + bestResult.getAccuracy() + "m");
    }
    else
    {
      Location gpsLocation = lastLocationFinder.getLastBestLocation(Coordinates.ACCURACY_RADIUS, System.currentTimeMillis() - 5 * 60 * 1000);
      if (gpsLocation != null) bestResult = gpsLocation;

      if (bestResult != null)
      {
        logger.debug("found accuracy providers location " + bestResult.getProvider() + "/" + bestResult.getAccuracy() + "m, at " + (System.currentTimeMillis() - startTime));
      }
      else
      {
        startTime = System.currentTimeMillis();
        if (mLocationClient != null && mLocationClient.isConnected()) {
          bestResult = mLocationClient.getLastLocation();
        }
        // A client fix that is too coarse or older than 5 minutes is discarded, so the method
        // returns null rather than a stale fix.
        if (bestResult != null && bestResult.getAccuracy() < Coordinates.ACCURACY_RADIUS && System.currentTimeMillis() - bestResult.getTime() < 5 * 60 * 1000)
          logger.debug("found accuracy gServices location " + bestResult.getProvider() + "/" + bestResult.getAccuracy() + "m, at " + (System.currentTimeMillis() - startTime));
        else bestResult = null;
      }
      if (bestResult != null)
      {
        // Keeps a newer cached fix from being replaced by an older one found here.
        if (lastLocation == null || bestResult.getTime() > lastLocation.getTime())
          lastLocation = bestResult;
      }

      if(bestResult == null) logger.debug("no actual accuracy location");
    }

    return bestResult;
  }

  /**
   * Looser lookup for any fix up to an hour old, from LastLocationFinder and then the client. It
   * assigns lastLocation without comparing times, and returns null when the result is missing or
   * over an hour old.
   */
  public Location getLastAnyLocation()
  {
    if(MOCK) return getMockLocation();

    Location bestResult = lastLocationFinder.getLastBestLocation(MIN_DISTANCE, System.currentTimeMillis() - 60*60*1000);
    if(bestResult == null) {
      if (mLocationClient != null && mLocationClient.isConnected()) {
        bestResult = mLocationClient.getLastLocation();
      }
      if (bestResult != null)
        logger.debug("found last gServices location " + bestResult.getProvider() + "/" + bestResult.getAccuracy() + "m");
    }
    else logger.debug("found last providers location " + bestResult.getProvider() + "/" + bestResult.getAccuracy() + "m");

    if (bestResult != null && System.currentTimeMillis() - bestResult.getTime() < 60*60*1000)
      lastLocation = bestResult;
    else
      bestResult = null;

    return bestResult;
  }

  @Override
  public void onLocationChanged(Location location)
  {
    logger.debug("onLocationChanged["+System.currentTimeMillis()+"]: " + location.getProvider() + "/" + location.getTime() + ",  " + location.getAccuracy() + "m " + location.getLatitude() + "," + location.getLongitude());

    // Drops a fix that is less accurate than the cached one if it arrives within 2 s of it, or
    // within 10 s when its accuracy is also worse than ACCURACY_RADIUS. Example: after a 15 m fix,
    // a 40 m fix 1.5 s later is dropped. The same fix 3 s later is kept, unless 40 m exceeds
    // ACCURACY_RADIUS, in which case it is dropped until 10 s have passed. More accurate fixes
    // always pass.
    if(lastLocation != null && lastLocation.getAccuracy() < location.getAccuracy()
        && (
           location.getTime() - lastLocation.getTime() < 2000 || (location.getAccuracy() > Coordinates.ACCURACY_RADIUS && location.getTime() - lastLocation.getTime() < 10000)
        )
       ) return;

    lastLocation = location;
    notifyListeners(location);
  }

  /**
   * Replaces the cache with no age check; this affects getLastLocation and the filter in
   * onLocationChanged.
   */
  public void setLastLocation(Location lastLocation){
    this.lastLocation = lastLocation;
  }

  private void notifyListeners(Location location)
  {
    // In mock mode the real fix is already cached, but listeners receive the synthetic one.
    if (MOCK) location = getMockLocation();

    // From onLocationChanged without MOCK, lastLocation is the same fix, so the accuracy clause
    // holds. Any fix within 300 ms of the previous pass is therefore skipped.
    if(System.currentTimeMillis() - lastNotify <= 300 && (lastLocation == null || lastLocation.getAccuracy() <= location.getAccuracy())) return;

    // The timestamp advances even when no listener is registered.
    lastNotify = System.currentTimeMillis();

    if (listeners.isEmpty()) return;

    try {
      for (LocationListener listener : listeners.values()) listener.onChange(location);
    } catch(Exception e){}
  }

  /**
   * Builds a fix at fixed coordinates whose accuracy depends on the current second: 20 m during
   * seconds 10 to 30 inclusive, 301 m otherwise.
   */
  private Location getMockLocation()
  {
    Location result = new Location("");
    result.setLatitude(59.9855);
    result.setLongitude(30.2983);
    Calendar now = Calendar.getInstance();
    result.setAccuracy(now.get(Calendar.SECOND) >= 10 && now.get(Calendar.SECOND) <= 30 ? 20 : 301); // mock 20m or 301m
    return result;
  }

  /**
   * Refreshes from getLastAnyLocation when the cache is missing or over a minute old; that refresh
   * can set the cache to null. Returns null when the cache is an hour old or more.
   */
  public Location getLastLocation() {
    if (lastLocation == null || System.currentTimeMillis() - lastLocation.getTime() > 60*1000) {
      lastLocation = getLastAnyLocation();
    }
    return MOCK ? getMockLocation() : (lastLocation == null || System.currentTimeMillis() - lastLocation.getTime() >= 60*60 * 1000) ? null : lastLocation;
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  @Override
  public void onProviderEnabled(String provider)
  {
    logger.debug("onProviderEnabled(" + provider + ")");
  }

  @Override
  public void onProviderDisabled(String provider)
  {
    logger.debug("onProviderDisabled(" + provider + ")");
  }

  @Override
  public void onConnected(Bundle bundle) {
    logger.debug("mLocationClient onConnected ");
  }

  @Override
  public void onDisconnected() {
    logger.debug("mLocationClient onDisconnected ");
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    logger.debug("mLocationClient onConnectionFailed ");
  }

  /**
   * getSource is the key in the listeners map; onChange receives each fix that passes
   * notifyListeners.
   */
  public static interface LocationListener
  {
    String getSource();

    void onChange(Location result);
  }

}

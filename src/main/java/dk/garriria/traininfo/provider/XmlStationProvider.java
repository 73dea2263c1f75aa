package dk.garriria.traininfo.provider;

import android.location.Location;
import android.util.Log;

import dk.garriria.android.traininfo.common.StationBean;
import dk.garriria.traininfo.util.AndroidTimeoutCache;
import dk.garriria.traininfo.util.DownloadUtil;

import java.net.URLEncoder;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Online station search: each lookup builds a LocateStations URL, and lookupStationsWorker serves
 * it from a cache keyed by that full URL or else downloads and parses the XML. Only successful
 * results are cached, so failures are retried on the next call. OfflineStationProvider reuses
 * roundToPlaces when building its own request URLs.
 */
public class XmlStationProvider implements StationProvider {

	/**
	 * Cache timeout, 5 * 60 * 1000, five times the value used by the departure and metro caches.
	 */
	static final int CACHE_TIMEOUT = 5 * 60 * 1000;
	AndroidTimeoutCache<String, StationBean> stationCache = new AndroidTimeoutCache<String, StationBean>(CACHE_TIMEOUT);
	
	/**
	 * Scales, rounds to the nearest whole number, then scales back; for example 55.67219 with 4
	 * places gives 556721.9, then 556722, then 55.6722.
	 */
	static double roundToPlaces(double value,int places) {
	    double pow = Math.pow(10,places);
	    double temp = Math.round(value * pow);
	    return temp / pow;
	}
	
	@Override
	public StationBean lookupStationsByLocation(Location location) {        
		// Rounding to four decimals makes nearby positions produce the same URL and so share a
		// cache entry.
		double lat = roundToPlaces(location.getLatitude(), 4);
        double lng = roundToPlaces(location.getLongitude(), 4);
		String url = "http://app.traininfo-service.example/TrainInfoService/LocateStations?latitude=" + lat + "&longitude=" + lng; 	
        Log.i("url", url);
        return lookupStationsWorker(url);
	}

	@Override
	public StationBean lookupStationsByName(String name) {
		try {
        	// If encoding fails the raw name is used in the URL.
        	name = URLEncoder.encode(name, "ISO8859-1");
		} catch(Exception e) {
			Log.e("lookupStations", "Encoding failed", e);
		}
        
        String url = "http://app.traininfo-service.example/TrainInfoService/LocateStations?name=" + name;
        Log.i("url", url);
        
        return lookupStationsWorker(url);
	}

	@Override
	public StationBean lookupStationsByIds(String ids) {
        String url = "http://app.traininfo-service.example/TrainInfoService/LocateStations?list=" + ids;
        Log.i("url", url);

        return lookupStationsWorker(url);
	}
	
	public StationBean lookupStationsWorker(String url) {
		// Key is the whole URL, so any change in a parameter is a separate cache entry.
		StationBean tmpStations = stationCache.get(url);
		
		if (tmpStations != null) { 
			Log.i("lookupStations", "cache hit " + url);
		} else {
			tmpStations = fetchStations(url);
			if (tmpStations != null) {
				stationCache.put(url, tmpStations);
            }
        }
        
        return tmpStations;
	}

	public StationBean fetchStations(String url) {
		StationBean bean = null;
        try {
            String xml = DownloadUtil.getContentString(url, 15000, "ISO-8859-1");
			
			Serializer serializer = new Persister();
            bean = serializer.read(StationBean.class, xml);
        } catch (Exception e) {
			Log.e("XmlStationProvider", "lookupStations: ", e);
        }
        
        return bean;
	}

	@Override
	public void purgeOldEntries() {
		stationCache.purgeOldEntries();
	}
}

package dk.garriria.traininfo.provider;

import android.util.Log;

import dk.garriria.android.traininfo.common.DepartureBean;
import dk.garriria.traininfo.util.AndroidTimeoutCache;
import dk.garriria.traininfo.util.DownloadUtil;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Fetches departures or arrivals for a station as XML from the TrainInfoService servlet and keeps
 * parsed results in a timeout cache. lookupDepartures checks the cache first, calls the worker on
 * a miss and stores only successful results, so a failed lookup is retried on the next call.
 * purgeOldEntries hands pruning to the cache.
 */
public class XmlDepartureProvider implements DepartureProvider {
	
	/**
	 * Timeout given to the cache, 60 * 1000.
	 */
	static final int CACHE_TIMEOUT = 60 * 1000;
	AndroidTimeoutCache<String, DepartureBean> departureCache;

	public XmlDepartureProvider() {
		departureCache = new AndroidTimeoutCache<String,DepartureBean>(CACHE_TIMEOUT);
	}
	
	@Override
	public DepartureBean lookupDepartures(int stationID, boolean arrival, String type) {
		// All three arguments form the key, so station 12, arrival true and type "S" give
		// "12:true:S", and arrivals and departures are cached separately.
		String key = stationID + ":" + arrival + ":" + type;
		DepartureBean departures = departureCache.get(key);
		
		if (departures == null) {
			departures = lookupDeparturesWorker(stationID, arrival, type);
			if (departures != null) {
				departureCache.put(key, departures);
			}
		} else {
			Log.i("XmlDepartureProvider", "cache hit !!!");
		}
		
		return departures;
	}

	private DepartureBean lookupDeparturesWorker(int stationID, boolean arrival, String type) {
        DepartureBean bean = null;
        // The servlet takes arrival as 1 or 0, not as true or false.
        int iArrival = arrival ? 1 : 0;
        
        try {
            String url = "http://app.traininfo-service.example/TrainInfoService/DepartureServlet?format=xml&station=" + stationID + "&arrival=" + iArrival + "&type=" + type;
            Log.i("xmlurl", url);
            String doc = DownloadUtil.getContentString(url, 30000, "ISO-8859-1");
			
			Serializer serializer = new Persister();
            bean = serializer.read(DepartureBean.class, doc);
		} catch (Exception e) {
			Log.e("XmlDepartureProvider", "looupFunction", e);
        }
        
        return bean;
	}

	@Override
	public void purgeOldEntries() {
		departureCache.purgeOldEntries();
	}
	
}

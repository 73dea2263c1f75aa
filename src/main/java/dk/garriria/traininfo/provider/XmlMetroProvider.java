package dk.garriria.traininfo.provider;

import android.util.Log;

import dk.garriria.android.traininfo.common.MetroBean;
import dk.garriria.traininfo.util.AndroidTimeoutCache;
import dk.garriria.traininfo.util.DownloadUtil;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Fetches metro information for a station from the MetroServlet as XML and caches parsed beans by
 * station id. A cache miss calls the worker, and only non-null results are stored, so a failed
 * download or parse is tried again on the next call. purgeOldEntries hands pruning to the cache,
 * which runs with the same timeout value as the departure cache.
 */
public class XmlMetroProvider implements MetroProvider {
	
	static final int CACHE_TIMEOUT = 60 * 1000;
	AndroidTimeoutCache<Integer, MetroBean> metroCache;

	public XmlMetroProvider() {
		metroCache = new AndroidTimeoutCache<Integer, MetroBean>(CACHE_TIMEOUT);
	}
	
	@Override
	public MetroBean lookupMetroInfo(int station) {
		// The int id is boxed to an Integer key, so equal ids share one cache entry.
		MetroBean metro = metroCache.get(station);
		
		if(metro == null) {
		
	        metro = lookupMetroWorker(station);
	        if (metro != null) {
	        	metroCache.put(station, metro);
	        }
        } else {
			Log.i("XmlMetroProvider", "cache hit !!!");
        }
        
        return metro;
	}

	private MetroBean lookupMetroWorker(int stationID) {
		MetroBean bean = null;

        try {
            String url = "http://app.traininfo-service.example/TrainInfoService/MetroServlet?station=" + stationID;
            Log.i("xmlurl", url);
            String doc = DownloadUtil.getContentString(url, 15000, "ISO-8859-1");

            Serializer serializer = new Persister();
            bean = serializer.read(MetroBean.class, doc);
		} catch (Exception e) {
			Log.e("XmlMetroProvider", "lookupFunction", e);
        }
        
        return bean;
	}

	@Override
	public void purgeOldEntries() {
		metroCache.purgeOldEntries();
	}
	
}

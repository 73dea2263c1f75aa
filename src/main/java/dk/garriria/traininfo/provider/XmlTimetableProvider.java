package dk.garriria.traininfo.provider;

import android.util.Log;

import dk.garriria.android.traininfo.common.TimetableBean;
import dk.garriria.traininfo.util.AndroidTimeoutCache;
import dk.garriria.traininfo.util.DownloadUtil;
import dk.garriria.traininfo.util.XmlUtil;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlTimetableProvider implements TimetableProvider {
	static final int CACHE_TIMEOUT = 60 * 1000; // 1 minute
	AndroidTimeoutCache<String, TimetableBean> timetableCache =
		new AndroidTimeoutCache<String, TimetableBean>(CACHE_TIMEOUT);

	/**
	 * Lookup timetable/route information for a given train.
	 */
	public TimetableBean lookupTimetable(String type, String trainID) {
		String querytrain = extractTrainNumber(trainID);
		// The key uses the full trainID, but the query uses only the number. So "S-tog 15121" and
		// "15121" are cached separately but download the same data.
		String key = type + "-" + trainID;
		// look in cache first
		TimetableBean timetables = timetableCache.get(key);

		if (timetables == null) {
			// A null result is not cached, so a failed download is retried on the next call.
			timetables = lookupTimetableWorker(type, querytrain);
			if (timetables != null)
				timetableCache.put(key, timetables);
		} else {
			Log.i("XmlTimetableProvider", "cache hit !!!");
		}

		return timetables;
	}

	/**
	 * Download the timetable for a given train. This method will
	 * block, so should be run in a worker thread.
	 * 
	 * @return the timetable, or null if it could not be loaded
	 */
	public TimetableBean lookupTimetableWorker(String type, String querytrain) {
		TimetableBean timetables = null;
		StringBuilder urlStr = new StringBuilder();
		
		urlStr.append(XmlUtil.SERVICE_BASE).append("/TimetableServlet?");
		urlStr.append("train=").append(querytrain);
		urlStr.append("&type=").append(type);
		
		
		try {
			String url = urlStr.toString();
			Log.i("url", url);
			// The whole download is limited to 15 s, and the response is decoded as ISO-8859-1.
			// Any failure in download or parsing is logged and gives null.
			String xmlStr = DownloadUtil.getContentString(url, 15000, "ISO-8859-1");
			
			
			Serializer serializer = new Persister();
			timetables = serializer.read(TimetableBean.class, xmlStr);
		
		} catch (Exception exe) {
			Log.e("XmlTimetableProvider", "lookupTimetable: ", exe);
		}

		return timetables;
	}


	/**
	 * "S-tog 15121" gives "15121" and "6023" gives "6023". With three or more words the first word
	 * is returned. A null trainID throws NullPointerException.
	 */
	private String extractTrainNumber(String trainID) {
		String[] chunks = trainID.split(" ");
		
		// S-tog 15121
		if (chunks.length == 2)
			return chunks[1];
		// regional 6023
		
		return chunks[0];
	}
	

	public void purgeOldEntries() {
		timetableCache.purgeOldEntries();
	}

}

/*
 * Holds the full station list in memory and answers name, id and location searches locally instead
 * of asking the server. The list comes either from stations.bin in the app files directory
 * (loadStations) or from a full server dump (downloadStations), which also rewrites that file; one
 * of them must succeed before searches return anything. Each search also fires a background
 * request to the server that mirrors the query, and its response is thrown away. Entries returned
 * by searches are the same objects held in the list, so distances written during a location search
 * stay on them.
 */
package dk.garriria.traininfo.provider;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import dk.garriria.android.traininfo.common.StationBean;
import dk.garriria.android.traininfo.common.StationEntry;
import dk.garriria.genericjavautils.HttpUtil;
import dk.garriria.traininfo.util.DownloadUtil;
import dk.garriria.traininfo.util.IntSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class OfflineStationProvider implements StationProvider {

	/**
	 * Starts empty, so searches made before a load or download return empty results instead of
	 * failing.
	 */
	StationBean stations = new StationBean();
	/**
	 * Guards statsByName so the name request is sent at most once for the life of this instance.
	 */
	boolean statsByNameSend = false;
	
	/**
	 * True only after a load or download has produced at least one entry.
	 */
	public boolean hasStations(){
		return stations != null && stations.entries.size() > 0;
	}
	
	/**
	 * Reads the format downloadStations writes: an int count, then that many serialized
	 * StationEntry objects. Returns false without touching the current list when the file is
	 * absent.
	 */
	public boolean loadStations(Context context) throws Exception {
		long start = System.currentTimeMillis();
		StationBean tmpStations = new StationBean();

		File parent = context.getFilesDir();
		File stationsFile = new File(parent, "stations.bin");
		
		if (stationsFile.exists()) {
			FileInputStream file = new FileInputStream(stationsFile);
			try {
				ObjectInputStream in = new ObjectInputStream(file);
				int length = in.readInt();
				for(int i=0; i<length; i++) {
					StationEntry entry = (StationEntry)in.readObject();
					// Search strings are rebuilt from the name on load instead of trusting
					// whatever values were stored in the file.
					updateSearchStrings(entry);
					tmpStations.entries.add(entry);
				}
			} finally {
				file.close();
			}
			
			// The list is replaced only after every entry has been read, so an exception part way
			// through leaves the previous list in use.
			this.stations = tmpStations;
			Log.e("OFFLINE", "loaded" + tmpStations.entries.size());
			logElapsedTime(start, "loadStations");
			return true;
		} else {
			return false;
		}	
	}
	
	/**
	 * Builds the lowercase and ASCII-folded names that lookupStationsByName matches against; for
	 * example "Gåserød" gives "gåserød" and "gaaseroed".
	 */
	public void updateSearchStrings(StationEntry entry) {
		entry.nameLower = entry.getName().toLowerCase();
		entry.nameInternational = entry.nameLower.replace("\u00e6", "ae").replace("\u00f8", "oe").replace("\u00e5", "aa");		
	}
	
	/**
	 * Fetches the whole station list as XML, decodes it as ISO-8859-1 and writes it to
	 * stations.bin in the format loadStations reads. Any failure is rethrown to the caller.
	 */
	public void downloadStations(Context context) throws Exception {
		File parent = context.getFilesDir();
		File stationsFile = new File(parent, "stations.bin");
		
		long start = System.currentTimeMillis();
		byte[] data = HttpUtil.getContent("http://app.traininfo-service.example/TrainInfoService/LocateStations?dump=1", 5000);
		logElapsedTime(start, "download XML");
		Serializer serializer = new Persister();
		start = System.currentTimeMillis();

		StationBean tmpStations = serializer.read(StationBean.class, new String(data, "ISO-8859-1"));
		logElapsedTime(start, "parse XML");
		
		FileOutputStream file = new FileOutputStream(stationsFile);
		try {
			ObjectOutputStream out = new ObjectOutputStream(file);
			Log.e("OFFLINE", "data size" + data.length);
			out.writeInt(tmpStations.entries.size());
			for(StationEntry entry : tmpStations.entries) {
				// Search strings are set before writing, so the same objects become searchable
				// once stored in this.stations.
				updateSearchStrings(entry);
				out.writeObject(entry);
			}
			out.close();
		} catch (Exception e) {
			// no partial list is left for the next start to load
			file.close();
			stationsFile.delete();
			throw e;
		}
			
		// Reached only after the file was fully written, so memory and disk hold the same list.
		this.stations = tmpStations;
	}
	
	@Override
	public void purgeOldEntries() {
		// NOP		
	}

	@Override
	public StationBean lookupStationsByLocation(Location location) {
		// The background request is sent before the local search and does not delay the result.
		statsByLocation(location);

		long start = System.currentTimeMillis();
		Location tmpLoc = new Location("GPS");
		LinkedList<StationEntry> entries = new LinkedList<StationEntry>();
		int distance;
		
		// keep only the 8 closest stations, sorted by distance
		for(StationEntry entry: stations.entries) {
			tmpLoc.setLatitude(entry.getLatitude());
			tmpLoc.setLongitude(entry.getLongitude());
			distance = (int)location.distanceTo(tmpLoc);
			// With 8 kept and the farthest at 5000 m, a station at 3000 m replaces it and one at
			// 6000 m is skipped; a station at exactly 5000 m is skipped too.
			if(entries.size() < 8 || entries.getLast().getCalcdist() > distance) {
				entry.setCalcdist(distance);
				if(entries.size() == 8) {
					entries.removeLast();
				}
				entries.addLast(entry);
				Collections.sort(entries, distanceComparator);
			}
		}
		logElapsedTime(start, "location_stage1");
		
		Collections.sort(entries, distanceComparator);
		
		StationBean tmpStations = new StationBean();
		for(int i=0; i<8 && i < entries.size(); i++) { 
			tmpStations.entries.add(entries.get(i));
		}
		logElapsedTime(start, "location");
		
		return tmpStations;
	}

	private void logElapsedTime(long start, String method) {
		long now = System.currentTimeMillis();
		Log.i("TrainInfo", "Search by " + method + " elapsed " + (now-start));
	}
	
	@Override
	public StationBean lookupStationsByName(String station) {
		statsByName(station);
		long start = System.currentTimeMillis();
		// Matching is a prefix test on lowercase text; an empty query matches every station. The
		// ASCII form lets "koe" find a name such as "København", which folds to "koebenhavn".
		station = station.toLowerCase();
		
		StationBean tmpStations = new StationBean();
		for(StationEntry entry: stations.entries) {
			if (entry.nameLower.startsWith(station) || entry.nameInternational.startsWith(station) || aliasNameMatch(station, entry)) {
				tmpStations.entries.add(entry);
			}
		}
		logElapsedTime(start, "name");

		return tmpStations;
	}
	
	/**
	 * Aliases are compared as stored, without lowercasing, against the already lowercased query.
	 */
	private boolean aliasNameMatch(String station, StationEntry entry) {
		if(entry.getAliases() != null) {
			for(String stationAlias : entry.getAliases()) {
				if (stationAlias.startsWith(station)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public StationBean lookupStationsByIds(String ids) {
		statsByIds(ids);
		IntSet idset = new IntSet();
		// IntSet parses the id string; any entry whose id is in that set is returned, in the order
		// of the stored list.
		idset.fromString(ids);
		
		StationBean tmpStations = new StationBean();
		for(StationEntry entry: stations.entries) {
			if (idset.contains(entry.getId())) {
				tmpStations.entries.add(entry);
			}
		}

		return tmpStations;
	}

	/**
	 * Orders stations nearest first by calcdist; equal distances compare as 0.
	 */
	Comparator<StationEntry> distanceComparator  = new Comparator<StationEntry>() {
		@Override
		public int compare(StationEntry object1, StationEntry object2) {
			return (object1.getCalcdist() == object2.getCalcdist()) ? 0 : ((object1.getCalcdist() > object2.getCalcdist()) ? 1 : -1);
		}
	};
	
	private void statsByLocation(Location location) {        
		// Coordinates are rounded to four decimals with the same helper XmlStationProvider uses.
		double lat = XmlStationProvider.roundToPlaces(location.getLatitude(), 4);
        double lng = XmlStationProvider.roundToPlaces(location.getLongitude(), 4);
		String url = "http://app.traininfo-service.example/TrainInfoService/LocateStations?latitude=" + lat + "&longitude=" + lng + "&dummy=1";
        Log.i("url", url);
        urlSender(url);
	}
	
	private void statsByName(String name) {        
		if(!statsByNameSend) {
			statsByNameSend = true;
			try {	
	        	// If encoding fails the error is logged and the raw name is used in the URL.
	        	name = URLEncoder.encode(name, "ISO8859-1");
			} catch(Exception e) {
				Log.e("lookupStations", "Encoding failed", e);
			}
	        
	        String url = "http://app.traininfo-service.example/TrainInfoService/LocateStations?name=" + name + "&dummy=1";
	        Log.i("url", url);
	        urlSender(url);
		}
	}
	
	private void statsByIds(String ids) {        
		String url = "http://app.traininfo-service.example/TrainInfoService/LocateStations?list=" + ids + "&dummy=1";
        Log.i("url", url);
        urlSender(url);
	}
	
    /**
     * Runs each request on a new thread so the caller never waits; the response is discarded and
     * an IOException is only logged.
     */
    private void urlSender(final String url) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
		        try {
		            DownloadUtil.getContentString(url, 15000, "ISO-8859-1");
		        } catch (IOException e) {
		            Log.e("TrainInfo", "stats failed");
		        }
			}
		});
		t.start();		
    }
}

/*
 * Returns fixed sample data for departures, stations, timetables and metro info, so screens can be
 * exercised without the network. Every lookup ignores its arguments and builds new bean objects on
 * each call, so a caller that changes a result does not affect later calls. ProviderFactory hands
 * out instances of this class in place of the real providers when its DEBUG flag is set. The
 * station lookups all share getStations, and purgeOldEntries does nothing because nothing is kept
 * between calls.
 */
package dk.garriria.traininfo.provider;

import android.location.Location;

import dk.garriria.android.traininfo.common.DepartureBean;
import dk.garriria.android.traininfo.common.DepartureEntry;
import dk.garriria.android.traininfo.common.MetroBean;
import dk.garriria.android.traininfo.common.StationBean;
import dk.garriria.android.traininfo.common.StationEntry;
import dk.garriria.android.traininfo.common.TimetableBean;
import dk.garriria.android.traininfo.common.TimetableEntry;

public class DebugProvider implements DepartureProvider, StationProvider, TimetableProvider, MetroProvider {
	
	@Override
	public DepartureBean lookupDepartures(int stationID, boolean arrival,
			String type) {
		// Three departures with increasing times and update values 1, 2 and 2; only the second has
		// a status and only the third has a note, so both optional fields are shown both present
		// and absent.
		DepartureBean bean = new DepartureBean();
		DepartureEntry d1 = new DepartureEntry();
		d1.setTime("08:03");
		d1.setDestination("Dar-es Salaam");
		d1.setOrigin("Sao Paulo");
		d1.setLocation("Beijing");
		d1.setUpdated(1);
		d1.setTrainNumber("RA-123");
		bean.entries.add(d1);
		
		DepartureEntry d2= new DepartureEntry();
		d2.setTime("13:39");
		d2.setDestination("Timbuktu");
		d2.setOrigin("Anchorage");
		d2.setLocation("Helsinki");
		d2.setUpdated(2);
		d2.setTrainNumber("IC-7");
		d2.setStatus("2 days delayed");
		bean.entries.add(d2);
		
		DepartureEntry d3= new DepartureEntry();
		d3.setTime("21:41");
		d3.setDestination("Skive");
		d3.setOrigin("Virksund");
		d3.setLocation("Hald");
		d3.setUpdated(2);
		d3.setTrainNumber("IC-7");
		d3.setNote("Kun st\ufffdpladser");
		bean.entries.add(d3);
		
		return bean;
	}

	/**
	 * Distances are preset in ascending order (1700, 5300, 15600), matching the nearest-first
	 * order a real location lookup returns; the third station is flagged both regional and metro.
	 */
	public StationBean getStations() {
		StationBean bean = new StationBean();
		StationEntry s1 = new StationEntry();
		s1.setName("Andeby");
		s1.setCalcdist(1700);
		s1.setId(1);
		s1.setLatitude(56);
		s1.setLongitude(10);
		s1.setIsRegional(true);
		bean.entries.add(s1);
		
		StationEntry s2 = new StationEntry();
		s2.setName("G\u00e5ser\u00f8d");
		s2.setCalcdist(5300);
		s2.setId(2);
		s2.setLatitude(58);
		s2.setLongitude(10);
		s2.setIsRegional(true);
		bean.entries.add(s2);
		
		StationEntry s3 = new StationEntry();
		s3.setName("Pladerballe");
		s3.setCalcdist(15600);
		s3.setId(3);
		s3.setLatitude(52);
		s3.setLongitude(11);
		s3.setIsRegional(true);
		s3.setIsMetro(true);
		bean.entries.add(s3);
		
		return bean;
	}
	
	@Override
	public StationBean lookupStationsByLocation(Location location) {
		// Same three stations whatever the location, name or id list.
		return getStations();
	}

	@Override
	public StationBean lookupStationsByName(String name) {
		return getStations();
	}

	@Override
	public StationBean lookupStationsByIds(String ids) {
		return getStations();
	}
	
	@Override
	public TimetableBean lookupTimetable(String type, String trainID) {
		// First stop has an empty arrival and last stop an empty departure, as at the start and
		// end of a route; exactly one stop, the third, is marked current.
		TimetableBean bean = new TimetableBean();
		TimetableEntry t1 = new TimetableEntry();
		t1.setStation("Andeby");
		t1.setArrival("");
		t1.setDeparture("05:17");
		t1.setCurrent(false);
		bean.entries.add(t1);
		
		TimetableEntry t2 = new TimetableEntry();
		t2.setStation("G\u00e5ser\u00f8d");
		t2.setArrival("07:45");
		t2.setDeparture("07:46");
		t2.setCurrent(false);
		bean.entries.add(t2);

		TimetableEntry t3 = new TimetableEntry();
		t3.setStation("Smallville");
		t3.setArrival("08:32");
		t3.setDeparture("08:32");
		t3.setCurrent(true);
		bean.entries.add(t3);

		TimetableEntry t4 = new TimetableEntry();
		t4.setStation("Pl\u00f8res\u00f8dal lejren");
		t4.setArrival("09:02");
		t4.setDeparture("");
		t4.setCurrent(false);
		bean.entries.add(t4);
		
		return bean;
	}
	
	@Override
	public MetroBean lookupMetroInfo(int station) {
		// Three lines with their own minute lists, from three values down to one, alongside fixed
		// operation and plan texts.
		MetroBean bean = new MetroBean();
		bean.operationInfo = "Metroen k\u00f8rer normalt og uden forsinkelser.";
		bean.plan = "Dag-/aftendrift. Metroen k\u00f8rer hvert 3. minut mellem Vanl\u00f8se og Christianshavn - og hvert 6. minut til og fra Vestamager og Lufthavnen.";

		MetroBean.MetroEntry me1 = new MetroBean.MetroEntry();
		me1.metro = "M1M2";
		me1.destination = "Mod Vanl\u00f8se";
		me1.minutes = "0,5 2 3";
		bean.entries.add(me1);
		
		MetroBean.MetroEntry me2 = new MetroBean.MetroEntry();
		me2.metro = "M1";
		me2.destination = "Mod Vestamager";
		me2.minutes = "0,5 6";
		bean.entries.add(me2);
		
		MetroBean.MetroEntry me3 = new MetroBean.MetroEntry();
		me3.metro = "M2";
		me3.destination = "Mod Lufthavnen";
		me3.minutes = "3";
		bean.entries.add(me3);
		
		return bean;
	}
	
	@Override
	public void purgeOldEntries() {
		// NOP
	}
}

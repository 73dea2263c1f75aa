/*
 * One stop in a timetable read by Simple XML, with station name, optional arrival and departure
 * times as strings, a required current attribute and an optional nested station entry.
 */
package dk.garriria.android.traininfo.common;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="entry",strict=false)
public class TimetableEntry implements Serializable
{
	@Element
	private String station;
	
	@Element(required=false)
	private String arrival;
	
	@Element(required=false)
	private String departure;
	
	/**
	 * A stop without this element keeps -1.
	 */
	@Element(required=false)
	private int stationId = -1;
	
	@Attribute
	private boolean current;
	
	/**
	 * When present, the nested station's own required elements apply, so an incomplete station
	 * element fails the whole parse.
	 */
	@Element(required=false)
	private StationEntry stationEntry;
	
	/**
	 * Not mapped to XML, so a parsed entry starts false and only setCancelled changes it.
	 */
	boolean cancelled = false;
	

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		this.station = station;
	}

	public String getArrival() {
		return arrival;
	}

	public void setArrival(String arrival) {
		this.arrival = arrival;
	}

	public String getDeparture() {
		return departure;
	}

	public void setDeparture(String departure) {
		this.departure = departure;
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public StationEntry getStationEntry() {
		return stationEntry;
	}

	public void setStationEntry(StationEntry stationEntry) {
		this.stationEntry = stationEntry;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}

/*
 * Holds one departure or arrival board that Simple XML reads from a "departureinfo" element, with
 * its train entries, notification strings and an optional error code. Unknown elements are skipped
 * because strict is false.
 */
package dk.garriria.android.traininfo.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="departureinfo", strict=false)
public class DepartureBean implements Serializable
{
	@Attribute(name="station")
	public String stationName;

	
	@ElementList(inline=true,name="train",required=false)
	public ArrayList<DepartureEntry> entries = new ArrayList<DepartureEntry>();
	
	@ElementList(inline=true,required=false)
	public ArrayList<String> notifications = new ArrayList<String>();
	
	@Attribute
	public boolean arrival;
	
	/**
	 * Boxed so that a missing attribute leaves null rather than zero.
	 */
	@Attribute(required=false)
	public Integer errorCode;

	public List<String> getNotifications() {
		return notifications;
	}
	
	
	

	public List<DepartureEntry> getEntries()
	{
		return entries;
	}
	
	public String getStationName()
	{
		return stationName;
	}
}

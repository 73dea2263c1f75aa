/*
 * Holds a timetable parsed by Simple XML as an inline list of stop entries plus an optional error
 * code, which stays null when the attribute is missing.
 */
package dk.garriria.android.traininfo.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="timetable",strict=false)
public class TimetableBean implements Serializable
{
	@ElementList(inline=true,required=false)
	public List<TimetableEntry> entries = new ArrayList<TimetableEntry>();
	
	@Attribute(required=false)
	public Integer errorCode;
}

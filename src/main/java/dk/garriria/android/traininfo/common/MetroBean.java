/*
 * Maps a metro departure document, read by Simple XML, to three required text elements and an
 * optional wrapped list of entries holding line, destination and minutes as strings.
 */
package dk.garriria.android.traininfo.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="metrodepatures",strict=false)
public class MetroBean  implements Serializable
{
	@Element
	public String head;
	
	@Element
	public String plan;
	
	@Element(name="operations")
	public String operationInfo;
	
	/**
	 * When the list element is absent, the initial empty list is kept.
	 */
	@ElementList(required=false)
	public List<MetroEntry> entries = new ArrayList<MetroBean.MetroEntry>();
	
	@Root(name="entry",strict=false)
	public static class MetroEntry implements Serializable
	{
		@Element
		public String metro;
		
		@Element
		public String destination;
		
		@Element
		public String minutes;
		
		
	}
}

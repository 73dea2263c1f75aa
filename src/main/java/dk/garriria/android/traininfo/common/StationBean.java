/*
 * Wraps a station list from Simple XML as an inline sequence of station entries and a required
 * fuzzystrmatch flag, whose initial false is replaced by the parsed attribute.
 */
package dk.garriria.android.traininfo.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="stations",strict=false)
public class StationBean implements Serializable
{
	@Attribute
	public boolean fuzzystrmatch = false;
	
	@ElementList(inline=true,required=false)
	public List<StationEntry> entries = new ArrayList<StationEntry>();
}

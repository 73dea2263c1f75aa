/*
 * A departure row that Simple XML fills from a train element, skipping unknown child elements
 * because the root is not strict; being Serializable, it travels between screens as an intent
 * extra. Every field has a getter, and all but type have a setter, so code building entries by
 * hand must set type some other way.
 */
package dk.garriria.android.traininfo.common;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="train", strict=false)
public class DepartureEntry implements Serializable
{
	@Element
	private String time;
	
	@Element
	private String destination;
	
	@Element
	private String origin;
	
	@Element
	private String location;
	
	@Element
	private String trainNumber;
	
	@Element
	private String type;
	
	@Element
	private int updated;
	
	/**
	 * Status and note may be absent from the XML and then stay null, while an absent element among
	 * the required fields above makes the read fail.
	 */
	@Element(required=false)
	private String status;
	
	@Element(required=false)
	private String note;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTrainNumber() {
		return trainNumber;
	}

	public void setTrainNumber(String trainNumber) {
		this.trainNumber = trainNumber;
	}

	public String getType() {
		return type;
	}

	public int getUpdated() {
		return updated;
	}

	public void setUpdated(int updated) {
		this.updated = updated;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}

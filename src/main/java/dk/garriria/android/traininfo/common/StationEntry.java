/*
 * Describes one station read by Simple XML, with id, name, coordinates, address, aliases and three
 * required boolean flags. Each flag has a transient String companion that the parser ignores and
 * only its setter fills. The transient fields nameLower, nameInternational and tritStation are
 * likewise set by callers outside parsing, and every transient field is dropped when the object
 * goes through Java serialization.
 */
package dk.garriria.android.traininfo.common;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root(name="station", strict=false)
public class StationEntry implements Serializable
{
	@Element
	private int id;
	@Element
    private String name;
    @Element
    private double latitude;
    @Element
    private double longitude;
    
    @Element(name="regional")
    private boolean isRegional = false;
    private transient String regional = null;
    
    @Element(name="strain")
    private boolean isStrain = false;
    private transient String strain = null;
    
    @Element(name="metro")
    private boolean isMetro = false;
    private transient String metro = null;
    	
    @Element
    private String address;
    
    /**
     * Mapped for XML but marked transient, so a value read from XML is lost once the object is
     * Java-serialized.
     */
    @Element
    private transient int calcdist;
    
    /**
     * Required by default, so a station element with no aliases array makes the parse fail.
     */
    @ElementArray
    private String[] aliases;
    
    public transient String nameLower;
    
    public transient String nameInternational;

    /**
     * Neither annotated nor set anywhere but setTritStation, so it reads 0 until a caller sets it.
     */
    private transient int tritStation;
    
	public int getId()
	{
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getRegional() {
		return regional;
	}

	public void setRegional(String regional) {
		this.regional = regional;
	}

	public boolean isRegional() {
		return isRegional;
	}

	public void setIsRegional(boolean isRegional) {
		this.isRegional = isRegional;
	}

	public String getStrain() {
		return strain;
	}

	public void setStrain(String strain) {
		this.strain = strain;
	}

	public boolean isStrain() {
		return isStrain;
	}

	public void setIsStrain(boolean isStrain) {
		this.isStrain = isStrain;
	}

	public String getMetro() {
		return metro;
	}

	public void setMetro(String metro) {
		this.metro = metro;
	}

	public boolean isMetro() {
		return isMetro;
	}

	public void setIsMetro(boolean isMetro) {
		this.isMetro = isMetro;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}


	public int getCalcdist() {
		return calcdist;
	}

	public void setCalcdist(int calcdist) {
		this.calcdist = calcdist;
	}


	public void setAliases(String[] aliases) {
		this.aliases = aliases;
	}

	public String[] getAliases() {
		return aliases;
	}

	public int getTritStation() {
		return tritStation;
	}

	public void setTritStation(int tritStation) {
		this.tritStation = tritStation;
	}

	
		
}

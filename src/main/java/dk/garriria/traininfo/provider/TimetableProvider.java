/*
 * Timetable lookup for one train, given a type and train id.
 */
package dk.garriria.traininfo.provider;

import dk.garriria.android.traininfo.common.TimetableBean;

public interface TimetableProvider extends CachingProvider {
	public TimetableBean lookupTimetable(String type, String trainID);
}

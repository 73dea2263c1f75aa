/*
 * Turns the StationEntry list into rows showing the name, the address, a distance when one is
 * known, and train-type badges. setStations replaces the list whole and tells the ListView to
 * redraw.
 */
package dk.garriria.traininfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.garriria.android.traininfo.common.StationEntry;

import java.util.List;

/**
 * Adapter for the station rows. Until setStations is called, getCount reports 0 rows.
 */
public class StationListAdapter extends BaseAdapter {

  Context context;
  LayoutInflater inflater;
  private List<StationEntry> stations;

  public StationListAdapter(Context context) {
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void setStations(List<StationEntry> stations) {
    this.stations = stations;
    notifyDataSetChanged();
  }

  public int getCount() {
    return stations != null ? stations.size() : 0;
  }

  /**
   * Unlike getCount, this does not handle a null list, so it works only after setStations.
   */
  public StationEntry getStation(int idx) {
    return stations.get(idx);
  }

  public Object getItem(int position) {
    return getStation(position);
  }

  /**
   * The position serves as the id, so ids are not stable across calls to setStations.
   */
  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    StationEntry station = stations.get(position);

    // A new row is inflated on every call, and convertView is not reused.
    View view = inflater.inflate(R.layout.stationrow, parent, false);

    ((TextView) view.findViewById(R.id.stationName)).setText(station.getName());
    ((TextView) view.findViewById(R.id.stationAddr)).setText(station.getAddress());

    // A distance of 0 means none was calculated, as in DepartureList.
    TextView distance = (TextView) view.findViewById(R.id.stationDistance);
    if (station.getCalcdist() != 0) {
      // calcdist / 1000.0 is what the distance format string receives; for example, 1250 gives
      // 1.25.
      distance.setText(context.getString(R.string.stationlistadapter_distance, station.getCalcdist() / 1000.0));
    } else {
      distance.setVisibility(View.GONE);
    }

    view.findViewById(R.id.isregional).setVisibility(station.isRegional() ? View.VISIBLE : View.GONE);
    view.findViewById(R.id.isstrain).setVisibility(station.isStrain() ? View.VISIBLE : View.GONE);
    view.findViewById(R.id.ismetro).setVisibility(station.isMetro() ? View.VISIBLE : View.GONE);

    return view;
  }
}

/*
 * Holds one map item per station, each drawn with the given marker, and tapping an item shows that
 * station's description as a short toast. addStations appends items and then calls populate, which
 * makes the base class read them back through size and createItem.
 */
package dk.garriria.traininfo.stationmap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class StationOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Context context;

	public StationOverlay(Drawable defaultMarker, Context ctx) {
		// boundCenterBottom anchors the marker so that its bottom centre sits on the station's
		// point.
		super(boundCenterBottom(defaultMarker));
		this.context = ctx;
	}

	@Override
	protected boolean onTap(int index) {
		// The index matches mOverlays because createItem returns items from this same list.
		OverlayItem item = mOverlays.get(index);
		Toast.makeText(context, item.getSnippet(), Toast.LENGTH_SHORT).show();
		Log.e("OnTap", "OnTab:" + index);
		return true;
	}

	public void addStations(List<GeoPair> stations) {
		for (GeoPair gp : stations) {
			OverlayItem item = new OverlayItem(gp.toGeopoint(), "Station", gp.getDescription());
			mOverlays.add(item);			
		}
		// Without populate, the items just added would not be drawn or tappable.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

}

/*
 * Turns a list of departure entries into list rows: each call to getView inflates a row, fills in
 * time and destination, picks a status icon from the status and note text, and picks a train-type
 * icon from a static map keyed by the first word of the train number. A details flag, flipped by
 * toggleShowDetails, shows a second row with train number and origin. Both setDepartures and the
 * toggle call notifyDataSetChanged so the list redraws at once. Until departures are set the
 * adapter reports zero rows.
 */
package dk.garriria.traininfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.garriria.android.traininfo.common.DepartureEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepartureListAdapter extends BaseAdapter {

  Context context;
  /**
   * Starts false, so rows show only the first line until toggleShowDetails is called.
   */
  boolean showDetails = false;
  LayoutInflater inflater;
  
  /**
   * One map shared by every adapter instance, filled once by the static initializer; keys are
   * lowercase train-type tokens.
   */
  static Map<String, Integer> imageMap = new HashMap<String, Integer>();
  
  static {
    // Train type icon map
    buildImageMap();
  }
  
  
  public DepartureListAdapter(Context context) {
    this.context = context;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  public void toggleShowDetails() {
    showDetails = !showDetails; 
    notifyDataSetChanged();
  }
  
  // === departures ==============================================
  private List<DepartureEntry> departures;
  
  /**
   * The list is kept by reference and may be null, which getCount treats as empty.
   */
  public void setDepartures(List<DepartureEntry> departures) {
    this.departures = departures;
    notifyDataSetChanged();
  }
  
  public int getCount() {
    return departures != null ? departures.size() : 0;
  }

  /**
   * The index must lie within 0..getCount()-1.
   */
  public DepartureEntry getDeparture(int idx) {
    return departures.get(idx);
  }
  
  public Object getItem(int position) { 
    return null;
  }

  /**
   * The row position doubles as its id.
   */
  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    DepartureEntry departure = departures.get(position);
    
    // A new row is inflated on every call; attachToRoot is false because the list view adds the
    // row itself.
    View view = inflater.inflate(R.layout.departurerow, parent, false);
    
    
    // put departure row contents into view
    TextView time = (TextView) view.findViewById(R.id.Time);
    time.setText(departure.getTime());
    TextView destination = (TextView) view.findViewById(R.id.Destination);
    destination.setText(departure.getDestination());

    //  put statusinfo
    
    if( (departure.getStatus()!=null && departure.getStatus().length()>0) || (departure.getNote()!=null && departure.getNote().length()>0)) {
      ImageView statusicon = (ImageView) view.findViewById(R.id.InfoIcon);
      // Lowercasing makes the substring checks case-insensitive, and a null field becomes an empty
      // string that matches nothing.
      String statusstr=(departure.getStatus()!=null ? departure.getStatus().toLowerCase() : "");
      String notestr=(departure.getNote()!=null ? departure.getNote().toLowerCase() : "");
      int icon=0;
      // The "aflyst" check runs first, so it wins over the note-only checks; e.g. a note "Afgår
      // fra X" alone gives the yellow icon, any other non-empty text gives the info icon.
      if (statusstr.indexOf("aflyst")>-1 || notestr.indexOf("aflyst")>-1) { 
        icon=R.drawable.warn20;
        
      } else if (notestr.indexOf("kører kun til")>-1 || notestr.indexOf("afgår fra")>-1) {
        icon=R.drawable.warnyellow20;
        
      } else {
        icon=R.drawable.info20;
      }
      // When status and note are both empty this block is skipped and InfoIcon keeps whatever the
      // layout sets.
      statusicon.setImageResource(icon);
    }

    // images
    ImageView img_trainType = (ImageView) view.findViewById(R.id.TypeIcon);
    // Trimming makes the split yield the type token first, e.g. " IC 123 " becomes "IC 123", then
    // "IC", then "ic".
    String trainnumber = departure.getTrainNumber().trim();

    String traintype=trainnumber.split(" ")[0].toLowerCase();

    
    // Each row is freshly inflated, so when the flag is off the second row keeps its layout
    // visibility.
    if (showDetails) {
      view.findViewById(R.id.departureRow2).setVisibility(View.VISIBLE);
      
      TextView trainNo = (TextView) view.findViewById(R.id.TrainNumber);
      trainNo.setText(trainnumber);
      TextView origin = (TextView) view.findViewById(R.id.Origin);
      origin.setText(departure.getOrigin());
    }
    
    
    
    // A token not in the map, such as "x", falls back to the unknown icon.
    Integer imageId=imageMap.get(traintype);
    if (imageId!=null) {
      img_trainType.setImageResource(imageId);
    } else {
      img_trainType.setImageResource(R.drawable.unknown);
    }
    
    return view;

  }

  private static void buildImageMap() {
    imageMap.put("ec", R.drawable.ec);
    imageMap.put("ic", R.drawable.ic);
    imageMap.put("il", R.drawable.il);
    imageMap.put("l",  R.drawable.lyn);
    imageMap.put("pp", R.drawable.pp);
    // Both "ra" and "re" show the same drawable.
    imageMap.put("ra", R.drawable.re);
    imageMap.put("re", R.drawable.re);
    imageMap.put("ør", R.drawable.or);
    imageMap.put("sj", R.drawable.sj);

    imageMap.put("ie", R.drawable.ie);
    
    // ix runs 0 to 5, giving suffixes "", "1" … "5"; each of the seven prefixes thus gets six
    // keys, e.g. "bx3" maps to stog_bx.
    for (int ix=0; ix<=5; ix++) {
      String post=ix==0 ? "" : ""+ix;
      imageMap.put("a"+ post, R.drawable.stog_a);
      imageMap.put("b"+ post, R.drawable.stog_b);
      imageMap.put("bx"+ post, R.drawable.stog_bx);
      imageMap.put("c"+ post, R.drawable.stog_c);
      imageMap.put("e"+ post, R.drawable.stog_e);
      imageMap.put("f"+ post, R.drawable.stog_f);
      imageMap.put("h"+ post, R.drawable.stog_h);
    }
  }
  
  
}

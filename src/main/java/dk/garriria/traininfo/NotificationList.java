/*
 * Lists the notification strings that the launching intent carries under EXTRA_NOTIFICATIONS, one
 * per row, using the platform's simple list item layout. The caller must store an
 * ArrayList<String> as a serializable extra, because the cast is unchecked.
 */
package dk.garriria.traininfo;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class NotificationList extends ListActivity {

  public static final String EXTRA_NOTIFICATIONS = "notifications";
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.notificationlist);
    
    @SuppressWarnings("unchecked")
    ArrayList<String> notifications = (ArrayList<String>) getIntent().getSerializableExtra(EXTRA_NOTIFICATIONS);
    
    ArrayAdapter<String> adaptor=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, notifications);
    
    setListAdapter(adaptor);
  }
}

/*
 * Shows the metro map layout in landscape with no title bar; requestWindowFeature has to run
 * before setContentView, since Android rejects window features requested after content is set.
 */
package dk.garriria.traininfo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

public class MetroMap extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    
    // No title bar, landscape
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    
    // Layout
    setContentView(R.layout.metromap);
    
  }
  
  
}

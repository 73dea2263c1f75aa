/*
 * Checks whether a newer version of the app exists and either posts a notification or downloads
 * the package and opens the installer. checkForUpdates reads the last-check time from private
 * preferences, copies the installed version and device details into fields, and starts UpdateTask.
 * The task queries the version URL in the background, then on the UI thread in onPostExecute
 * records the check time and acts. The task reads the outer fields, including the Context, so a
 * second call before it finishes overwrites what it uses.
 */
package dk.garriria.androidutils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import dk.garriria.genericjavautils.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class CheckUpdates {
    
    /**
     * One day in milliseconds, 86,400,000.
     */
    static final long TIMESPAN_DAY=24*60*60*1000;
    static final String CHECKUPDATES="CheckUpdates";
    static final String LASTCHECK="lastcheck";
    
    
    int versionCode;
    String versionName;
    String packageName;
    String phone_model;
    String androidVersion;
    
    String title;

    Context context;
    
    /**
     * Delegates with forceUpdate false, so a newer version only produces a notification.
     */
    public void checkForUpdates(Context c, String url, String title, String apkurl)
    {
    	checkForUpdates(c,url,title,apkurl,false);
    }
    
	public void checkForUpdates(Context c, String url, String title, String apkurl, boolean forceUpdate)
	{
		this.context=c;
		this.title=title;
        
        SharedPreferences prefs = c.getSharedPreferences(CHECKUPDATES, Context.MODE_PRIVATE);
        // Defaults to 0 when never stored, so the first call always passes the day test.
        long lastCheck = prefs.getLong(LASTCHECK, 0);
        long now = System.currentTimeMillis();
        
        Log.i(CHECKUPDATES, "Now="+now+",  lastCheck="+lastCheck + ", lastCheck+timespan="+(lastCheck+TIMESPAN_DAY));
        
        // Example: lastCheck 1,000,000 allows a check once now exceeds 87,400,000. Because
        // lastCheck is written only after a successful read, a failed check is retried on the next
        // call.
        if (now>lastCheck+TIMESPAN_DAY)
        {
	        PackageManager manager = c.getPackageManager();
	        
	        try
	        {
	            PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);

	            
	            this.versionCode=info.versionCode;
	            this.versionName=info.versionName;
	            this.packageName=info.packageName;
	            this.phone_model=android.os.Build.MODEL;
	            this.androidVersion=android.os.Build.VERSION.RELEASE;
	            
	            UpdateTask task = new UpdateTask(forceUpdate);
	            // apkurl arrives as params[1] and may be null, in which case a market search URL
	            // is built later.
	            task.execute(url, apkurl);
	        }
	        catch(PackageManager.NameNotFoundException e)
	        {
	        	// No task starts here, so the stored check time stays unchanged.
	        	Log.e(CHECKUPDATES, "NamingException", e);
	        	
	        }
        }
		
	}

	/**
	 * Background task for checking on update.
	 *
	 */
	class UpdateTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Becomes true only when the response parses as an integer, and gates both saving the
		 * check time and any action.
		 */
		boolean result=false;
		int newestVersion=0;
		String apkUrl;
		byte[] apkData;
		boolean forced = false;
		
		public UpdateTask(boolean forced)
		{
			this.forced=forced;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// Each value is URL-encoded, e.g. a phone model "X 1" is sent as "X+1".
			String versionUrl = params[0]+
				"?version="+encode(versionName)
				+"&phone="+encode(phone_model)
				+"&android="+encode(androidVersion);
			
			apkUrl=params[1];
			
			try
			{
				URL updateURL = new URL(versionUrl);
				URLConnection conn = updateURL.openConnection();
				// Only the connect step is bounded, at 2.5 seconds.
				conn.setConnectTimeout(2500);
				InputStream is = conn.getInputStream();
				
				String resultStr = readIOStream(is);
				// The body must be an integer version code, with surrounding whitespace allowed,
				// e.g. "12\n" gives 12. Anything else throws, is logged below, and leaves result
				// false.
				newestVersion = Integer.parseInt(resultStr.trim());
				
				// Set before the package download, so a failed download still counts as a
				// successful check. apkData then stays null and forcedUpdate reports the missing
				// package.
				result=true;
				// a forced update fetches its package here, off the UI thread
				if (forced && newestVersion>versionCode)
					apkData = HttpUtil.getContent(apkUrl, 5000);
			}
			catch(Exception e)
			{
				Log.e(CHECKUPDATES, "Check for "+packageName +" failed!", e);
			}
			
			return null;
		}

		/**
		 * Any exception, a null input included, is swallowed and the input returned unchanged, so
		 * a null value appears as "null" in the query.
		 */
		private String encode(String data)
		{
			try
			{
				data=URLEncoder.encode(data, "UTF-8");
			}
			catch (Exception ex)
			{
			}
			
			return data;
		}
		
		/**
		 * Copies the stream in 1 KB chunks until end of stream and closes it even on failure. The
		 * bytes are decoded with the platform default charset.
		 */
		private String readIOStream(InputStream is) throws IOException
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len=0;
			byte[] buffer = new byte[1024]; 
			try
			{
				while((len=is.read(buffer))!=-1)
				{
					baos.write(buffer, 0, len);
				}
			}
			finally
			{
				is.close();
			}
			
			return baos.toString();			
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Log.i(CHECKUPDATES,"result="+this.result +
					", newestVersion"+newestVersion+
					", versionCode="+versionCode);
			
			if (this.result)
			{
				long now = System.currentTimeMillis();
				SharedPreferences prefs = context.getSharedPreferences(CHECKUPDATES, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				// Saved before the versions are compared, so finding no newer version also
				// postpones the next check by a day.
				edit.putLong(LASTCHECK, now);
				edit.commit();
				
				
				if (newestVersion>versionCode)
				{
					// Without a package URL, the market search for this package name is opened
					// instead.
					String launchUrl=(apkUrl==null?"market://search?q=pname:" + packageName:apkUrl);
					if (forced)
						forcedUpdate(launchUrl);
					else
						showNotification(launchUrl);
				}
			}
		}
		
		private void forcedUpdate(String url)
		{
			Log.e(CHECKUPDATES,"Forced update started");
			try
			{
			
				if (apkData == null)
					throw new IOException("No package downloaded from "+url);
				// kept in the app's own files, which other apps can't replace; the installer may read it
				File f = context.getFileStreamPath(HttpUtil.getLastPart(url));
	
				// Removes an older file so that the "rw" write leaves no trailing bytes from a
				// longer previous package.
				if (f.exists())
					f.delete();
				
				RandomAccessFile raf = new RandomAccessFile(f, "rw");
				try
				{
					raf.write(apkData);
				}
				finally
				{
					raf.close();
				}
				f.setReadable(true, false);
				
				Log.e(CHECKUPDATES,"File:"+f.getPath());
				Intent i = new Intent();
				i.setAction(android.content.Intent.ACTION_VIEW);
				// The package-archive MIME type lets ACTION_VIEW resolve to the system installer.
				i.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
				// Needed because the Context may not be an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            try
	            {
	            	context.startActivity(i);
	            }
	            catch (Exception e)
	            {
	            	Log.e(CHECKUPDATES,"Activity launch failed",e);
	            }
	            // Drops the Context reference; checkForUpdates sets it again on its next call.
	            context=null;
			}
			catch (Exception e)
			{
				Log.e(CHECKUPDATES, "forcedUpdate failed", e);
			}
		}
		
		private void showNotification(String url)
		{

            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

            int icon = R.drawable.searchicon;
            CharSequence tickerText = "Update available";
            long when = System.currentTimeMillis();

            Notification notification = new Notification(icon, tickerText, when);
            // Removes the notification once it is tapped.
            notification.flags|=Notification.FLAG_AUTO_CANCEL;
            
            
            
            CharSequence contentTitle = title;
            CharSequence contentText = "New version available.";
            

            Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 and no flags.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
            
            // Fixed id 1, so a later notification replaces an earlier one.
            mNotificationManager.notify(1, notification);
		}
		
		/**
		 * Asks through a Yes/No dialog: Yes opens the URL, and both buttons clear the Context. A
		 * failure to show the dialog is only logged.
		 */
		private void showUpdateDialog(final String url)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	
        	builder.setTitle(title);
        	builder.setMessage("This application has an a newer version available. Update now?");
        	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            try
		            {
		            	context.startActivity(i);
		            }
		            catch (Exception e) { Log.e(CHECKUPDATES,"Activity launch failed",e);}
		            context=null;
		            
				}
			});
        	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					context=null;
				}
			});
        	
        	try
        	{
        		builder.show();
        	}
        	catch (Exception ex) { Log.e(CHECKUPDATES, "Builder.show failed", ex);}
		}
		
	}
}

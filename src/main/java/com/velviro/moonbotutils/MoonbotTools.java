/*
 * Helpers that Unity code reaches through the lazily created shared instance: a news-feed dialog
 * backed by a WebView, saving image bytes to external storage, sharing text or images through send
 * intents, starting the video activity, and alert dialogs. Work that touches views is posted to
 * UnityPlayer.currentActivity with runOnUiThread, and results go back to named Unity objects
 * through UnitySendMessage. The news-feed methods share the dialog, WebView and size fields, so
 * createNewsFeed must be called before openNewsFeed. Both post their work to the same UI thread in
 * call order, so an open issued right after a create still finds the dialog. The share-image
 * methods save a private copy first and send that file.
 */
package com.velviro.moonbotutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MoonbotTools
{
	/**
	 * Shared object returned by instance(); created on the first call and kept in this static
	 * field from then on.
	 */
	public static MoonbotTools instance;
	public static MoonbotTools instance()
	{
		if( instance == null )
		{
			instance = new MoonbotTools();
		}
		return instance;
	}
	
	/**
	 * Set on the UI thread by createNewsFeed and reused by every later openNewsFeed; a second
	 * create replaces all three.
	 */
	private Dialog newsFeedDialog;
	private WebView newsFeed;
	private Button newsFeedClose;

	/**
	 * Stay 0 until createNewsFeed runs, then hold 90% of the display size used to size the dialog
	 * window.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	/** News Feed Functions **/
	
	public void createNewsFeed(final String url, final String returnObj, final String returnMethod)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
	        public void run() {
	        	//Setup Screen Height/Width
	        	DisplayMetrics dm = UnityPlayer.currentActivity.getResources().getDisplayMetrics();
	        	// The cast truncates: a 1080-pixel-wide display gives (int)(972.0) = 972, and 1920
	        	// pixels high gives 1728.
	        	screenWidth = (int) (dm.widthPixels * 0.9);
	        	screenHeight = (int) (dm.heightPixels * 0.9);
	        	
	        	//Setup the News Feed Dialog
	    		newsFeedDialog = new Dialog(UnityPlayer.currentActivity);
	    		newsFeedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		// The layout is resolved by name in the running app's package; getIdentifier
	    		// returns 0 when no such resource exists.
	    		int layoutID = UnityPlayer.currentActivity.getResources().getIdentifier("newsfeedview", "layout", UnityPlayer.currentActivity.getPackageName());
	    		newsFeedDialog.setContentView(layoutID);
	    		// Back-key dismissal closes the dialog without the "close" message, which only the
	    		// close button sends.
	    		newsFeedDialog.setCancelable(true);
	    		
	    		//Setup the Close Button
	    		int closeBtnID = UnityPlayer.currentActivity.getResources().getIdentifier("nf_close", "id", UnityPlayer.currentActivity.getPackageName());
	    		newsFeedClose = newsFeedDialog.findViewById(closeBtnID);
	    		newsFeedClose.setOnClickListener(new View.OnClickListener(){
	    			public void onClick(View v){
						newsFeedDialog.dismiss();
						// Reports the close to the Unity object and method given to
						// createNewsFeed.
						UnityPlayer.UnitySendMessage(returnObj, returnMethod, "close");
					}
	    		});
	    		
	    		//Setup the WebView
	    		int webViewID = UnityPlayer.currentActivity.getResources().getIdentifier("nf_webview", "id", UnityPlayer.currentActivity.getPackageName());
	    		newsFeed = newsFeedDialog.findViewById(webViewID);
	    		// The custom client decides which link taps stay inside the feed and which open
	    		// elsewhere.
	    		newsFeed.setWebViewClient(new CustomWebViewClient());
	
				newsFeed.setScrollbarFadingEnabled(false);
				newsFeed.setHorizontalScrollBarEnabled(false);
				// Every request from the feed carries this fixed user-agent string instead of the
				// WebView default.
				newsFeed.getSettings().setUserAgentString("AndroidWebView");
				// Dropping the cache, disk files included, makes each create fetch the page again.
				newsFeed.clearCache(true);
				// The page starts loading at creation, before the dialog is shown, so openNewsFeed
				// can show already loaded content.
				newsFeed.loadUrl(url);
	        }
		});
		
	}
	
	public void openNewsFeed()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
	        public void run() {
	        	if(newsFeedDialog !=null)
	        	{  		
	        		newsFeedDialog.show();
	        		// The window is sized after show() from the 90% dimensions computed at
	        		// creation.
	        		newsFeedDialog.getWindow().setLayout(screenWidth, screenHeight);
	        	}
	        	else
	        	{
					// Without a prior create, this only logs and Unity gets no message.
					Log.d("openNewsFeed", "Must create news feed before opening.");
	        	}
	        }
		});
	}
	
	/** Save Image to Device Functions **/
	
	public void SaveImageToDevicePublic(byte[] byteArray, String appName, String suffix){
		// Writes the bytes to Pictures/appName under a timestamped name, then has the media
		// scanner index the file.
		try {
			File imageFile = createImageFile(suffix, appName, false);
			// Null means external storage is not mounted, and createImageFile has already shown a
			// toast.
			if(imageFile == null)
				return;
			FileOutputStream fos = new FileOutputStream(imageFile);
			// The finally block closes the stream even when write throws, and either exception
			// reaches the catches below.
			try {
				fos.write(byteArray);
			} finally {
				fos.close();
			}
			// Reached only after a complete write; this is the only save path that shows the
			// success toast.
			galleryAddPic(imageFile);
		} catch (FileNotFoundException e)
	    {
			// FileNotFoundException must be caught before its superclass IOException, or the
			// second catch would not compile.
			Log.d("SaveImageToDeviceWithBytes", e.toString());
			ShowToastShort("Unable to find file.");
	    } catch (IOException e)
	    {
	    	Log.d("SaveImageToDeviceWithBytes", e.toString());
	    	ShowToastShort("Unable to write file.");
	    }
	}
	
	/**
	 * Like the public save, but writes into the app-specific external directory and returns the
	 * file, or null after any failure already reported by toast.
	 */
	public File SaveImageToDevicePrivate(byte[] byteArray, String appName, String suffix){
		try {
			File imageFile = createImageFile(suffix, appName, true);
			if(imageFile == null)
				return null;
			FileOutputStream fos = new FileOutputStream(imageFile);
			try {
				fos.write(byteArray);
			} finally {
				fos.close();
			}
			return imageFile;
				
		} catch (FileNotFoundException e)
	    {
			Log.d("SaveImageToDevicePrivate", e.toString());
			ShowToastShort("Unable to find file.");
	    } catch (IOException e)
	    {
	    	Log.d("SaveImageToDevicePrivate", e.toString());
	    	ShowToastShort("Unable to write file.");
	    }
		
		return null;
	}
	
	/**
	 * Builds a name of the form appName_yyyyMMdd_HHmmss plus suffix, for example
	 * "Moon_<timestamp>.png"; Locale.US keeps the digits ASCII whatever the device locale. Returns
	 * null when storage is not writable.
	 */
	private File createImageFile(String i_suffix, String appName, boolean _private) throws IOException
	{
		File imageFile = null;
		
		if (isExternalStorageWritable())
		{
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			// Names are unique only to the second: a save within the same second reuses the name,
			// and FileOutputStream replaces the earlier file.
			String imageFileName = appName + "_" + timeStamp;
			
			if(_private)
			{
				// With a null type this is the app's own external files directory, which needs no
				// media permission and is removed with the app.
				File dir = UnityPlayer.currentActivity.getExternalFilesDir(null);
				File appDir = new File(dir, appName);
				// The result of mkdirs is ignored; if the directory cannot be made, the later
				// FileOutputStream throws FileNotFoundException into the caller's catch.
				if(!appDir.exists())
					appDir.mkdirs();
				
				// Deleting every existing file here leaves the private directory holding only the
				// newest shared image.
				cleanDir(appDir);
			
				imageFile = new File(appDir, imageFileName + i_suffix);
			}
			else
			{				
				File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + appName);
				if(!appDir.exists())
					appDir.mkdirs();
			
				imageFile = new File(appDir, imageFileName + i_suffix);
			}
		}
				
		return imageFile;
	}
	
	/**
	 * Deletes only direct children; File.delete returns false without deleting a non-empty
	 * subdirectory, and that result is ignored.
	 */
	private void cleanDir(File dir)
	{
	    for (File child : dir.listFiles())
	    {
	        child.delete();
	    }
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as writable, so read-only media fails too; a failure also shows a
	 * toast as a side effect.
	 */
	public boolean isExternalStorageWritable()
	{
		boolean isSDPresent = false;
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			isSDPresent = true;
		}
		else
		{
			ShowToastShort("External Storage Not Mounted.");
		}

		return isSDPresent;
	}
	
	/**
	 * The scan broadcast lets gallery apps list the new file without waiting for a full media
	 * rescan.
	 */
	private void galleryAddPic(File f)
	{
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    UnityPlayer.currentActivity.sendBroadcast(mediaScanIntent);
	    
	    ShowToastShort("Image saved to device");
	}
	
	/** Share Functions **/

	public static void ShowToastLong(final String i_message)
	{
			// Static and posted to the UI thread, so a long toast can be requested from any
			// thread, as the save methods do.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
		        public void run() {
		        	Toast.makeText(UnityPlayer.currentActivity, i_message, Toast.LENGTH_LONG).show();
		        }
			});
	}
	
	public static void ShowToastShort(final String i_message)
	{
			// Same as ShowToastLong but with the short duration.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
		        public void run() {
		        	Toast.makeText(UnityPlayer.currentActivity, i_message, Toast.LENGTH_SHORT).show();
		        }
			});
	}
	
	/**
	 * Always shows a system chooser titled with title, even when one app handles plain-text sends.
	 */
	public void shareText(final String subject, final String text, final String title)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
	        public void run() {
	        	Intent sendIntent = new Intent();
	        	// Marks the launched activity to be cleared when its task is reset, so relaunching
	        	// from the launcher returns to this app's own activity.
	        	sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	     	  	sendIntent.setAction(Intent.ACTION_SEND);
	     	  	sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);	
	     	  	sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	     	  	sendIntent.setType("text/plain");
	     	  	UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, title));
	        }
		});
	}
	
	public void ShareImage(byte[] byteArray, String appName, String suffix, String subject, String title)
	{
		// The save runs synchronously on the caller's thread; only building and starting the
		// intent is posted to the UI thread.
		final File imageFile = SaveImageToDevicePrivate(byteArray, appName, suffix);
		// The save has already told the player why it failed.
		if(imageFile == null)
			return;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
	        public void run() {
	        	Intent sendIntent = new Intent();
	        	sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	        	// Asks the system to grant the receiving app read access to the attached URI.
	        	sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	     	  	sendIntent.setAction(Intent.ACTION_SEND);
	     	  	sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
	     	  	// The subject argument travels as the body text; no EXTRA_SUBJECT is set here.
	     	  	sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
	     	  	sendIntent.setType("image/*");
	     	  	UnityPlayer.currentActivity.startActivity(Intent.createChooser(sendIntent, title));
	        }
		});
	}
	
	public void ShareImageFlurry(byte[] byteArray, String appName, String suffix, final String message, final String chooseTitle)
	{
		final File imageFile = SaveImageToDevicePrivate(byteArray, appName, suffix);
		// The save has already told the player why it failed.
		if(imageFile == null)
			return;
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
	        public void run() {
	        	final Intent sendIntent = new Intent(Intent.ACTION_SEND);
	     	  	sendIntent.setType("image/*");
	     	  	
	     	  	PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
	     	  	// With flags 0 every matching activity is returned; if none match, the dialog
	     	  	// opens with an empty list.
	     	  	List<ResolveInfo> activities = pm.queryIntentActivities(sendIntent, 0);

	     	  	AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_DARK);
				builder.setTitle(chooseTitle);
				
				int iconID = UnityPlayer.currentActivity.getResources().getIdentifier("ic_action_share","drawable", UnityPlayer.currentActivity.getPackageName());
				builder.setIcon(iconID);

				int rowLayoutID = UnityPlayer.currentActivity.getResources().getIdentifier("basiclistview_row","layout", UnityPlayer.currentActivity.getPackageName());
				// The adapter gets the list as Object[], so the click handler casts each item back
				// to ResolveInfo.
				final ShareIntentListAdapter adapter = new ShareIntentListAdapter(UnityPlayer.currentActivity, rowLayoutID, activities.toArray());
				
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ResolveInfo info = (ResolveInfo) adapter.getItem(which);
						
						// This is the label of the owning application, not of the chosen activity.
						String activityChoosen = info.activityInfo.applicationInfo.loadLabel(UnityPlayer.currentActivity.getPackageManager()).toString();
						// Unlike the other callbacks, the receiver object and method are fixed
						// here rather than passed in.
						UnityPlayer.UnitySendMessage("ScreenShotPreview", "AndroidShareActivity", activityChoosen);

						Intent sendIntent = new Intent();
						// Naming the exact component skips any further chooser and sends straight
						// to the picked activity.
						sendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						sendIntent.setType("image/*");
						// An item click in a list set with setAdapter also dismisses the dialog,
						// so no explicit dismiss is needed.
						UnityPlayer.currentActivity.startActivity(sendIntent);
			        }
				});
				
				final AlertDialog alert = builder.create();
				alert.show();
	     	  	
	        }
		});
		
	}
	
	/** Video Playback Functions **/

	public void PlayInternetVideo(String url)
	{	
		// The video URL reaches VideoPlayerActivity under the "URLEXTRA" extra key.
		Intent playvideo = new Intent(UnityPlayer.currentActivity, VideoPlayerActivity.class);
		playvideo.putExtra("URLEXTRA", url);
		UnityPlayer.currentActivity.startActivity(playvideo);
	}
	
	/** Alert Dialog Functions **/
	
	public void ShowDialogTwoButtons(final String unityObj, final String unityMethod, final String title, final String msg, final String negButton, final String posButton )
	{
			// Only the positive button reports, with "true"; the negative button and back-key
			// dismissal send nothing to Unity.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
		        public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_DARK);
				builder.setMessage(msg).setTitle(title)
			       .setPositiveButton(posButton, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {					
							UnityPlayer.UnitySendMessage(unityObj, unityMethod, "true");
			           }
			       })
			       .setNegativeButton(negButton, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           // User cancelled the dialog
			           }
			       });	       
				AlertDialog dialog = builder.create();
				dialog.show();
		        }
			});
	   }
	

	/**
	 * Information-only dialog; dismissing it sends no message to Unity.
	 */
	public void ShowDialogOneButton(final String title, final String msg, final String negButton )
	{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
		        public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_DARK);
				builder.setMessage(msg).setTitle(title)
			       .setNegativeButton(negButton, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           // User cancelled the dialog
			           }
			       });	       
				AlertDialog dialog = builder.create();
				dialog.show();
		        }
			});
	   }
	
	/**
	 * Each button calls its own method on the same Unity object, passing "yes", "notnow" or
	 * "never".
	 */
	public void ShowDialogThreeButtons(final String unityObj, final String unityPosMethod,  final String unityNeuMethod, final String unityNegMethod, final String title, final String msg, final String posButton, final String neuButton, final String negButton )
	{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
		        public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_DARK);
				builder.setMessage(msg).setTitle(title)
			       .setPositiveButton(posButton, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {					
							UnityPlayer.UnitySendMessage(unityObj, unityPosMethod, "yes");
			           }
			       })
			       .setNeutralButton(neuButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {					
								UnityPlayer.UnitySendMessage(unityObj, unityNeuMethod, "notnow");
				           }
			       })
			       .setNegativeButton(negButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
								UnityPlayer.UnitySendMessage(unityObj, unityNegMethod, "never");
				           }
			       });	       
				AlertDialog dialog = builder.create();
				dialog.show();
		        }
			});
	   }

	/**
	 * Link taps whose URL contains the news-feed path checked below load inside the WebView; every
	 * other link goes to an external ACTION_VIEW handler.
	 */
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {		
			if(url.contains("newsfeed.example/new")){
				view.loadUrl(url);
			}
			else{
				// Open URL in Real Browser
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				UnityPlayer.currentActivity.startActivity(i);
			}
			
			// Returning true stops the WebView loading the URL itself, which is why the in-feed
			// branch calls loadUrl explicitly.
			return true;
		}
	}

}

/*
 * Holds process-wide static state (context, package name, a main-thread handler and the single
 * instance) that the constructor sets, so every static helper here needs an instance to have been
 * constructed first. The static helpers cover asset queries, opening a browser or e-mail form,
 * showing a message box and going to the home screen. showMessageBox only posts a message; the
 * handler built in the constructor shows the dialog on the main thread through the instance. The
 * constructor also passes the installed APK path to native code and creates an LLiAPPsManager, to
 * which onDestroy and onActivityResult are forwarded.
 */
package com.fenrivex.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.fenrivex.iapps.LLiAPPsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The anonymous Handler subclass built in the constructor would otherwise trigger the HandlerLeak
 * lint warning.
 */
@SuppressLint ("HandlerLeak")
public class FenrivexCommon 
{

	// sContext must be set before setPackageName, which reads it; constructing a second object
	// replaces all the static state, so the last one built wins.
	public FenrivexCommon(Context context, String packageName, boolean isDebug, boolean showDefaultAlertMessages) 
	{
		sInstance = this;

		sContext = context;

		// Bound to the main looper, so the dialog is shown on the UI thread whatever thread posted
		// the message; message codes other than HANDLER_SHOW_DIALOG are ignored.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_SHOW_DIALOG:
					DialogMessage dialogMessage = (DialogMessage) msg.obj;
					// Goes through sInstance, the most recently constructed object, not
					// necessarily the one that built this handler.
					sInstance.showDialog(dialogMessage.title, dialogMessage.message);
					break;
				}
			}
		};

		// Throws RuntimeException when the package is not installed, in which case miAPPsManager
		// is never created.
		setPackageName(packageName);
		miAPPsManager = new LLiAPPsManager(context, isDebug, showDefaultAlertMessages);
	}
	
	public void onDestroy() 
	{
		miAPPsManager.onDestroy();
	}	
	
	// Asynchronous and callable from any thread: it returns before the dialog appears, and it
	// needs a constructed instance because only the constructor sets handler.
	public static void showMessageBox(String title, String message)
	{
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG;
		msg.obj = new DialogMessage(title, message);
		handler.sendMessage(msg);
	}
	
	// When no installed app can handle the URL, the exception is swallowed and nothing happens.
	public static void runDefaultBrowserWithURL(String url) {
		  Intent i = new Intent(Intent.ACTION_VIEW);
		  i.setData(Uri.parse(url));
		  try {
		      sContext.startActivity(i);
		  } catch (ActivityNotFoundException ex) {
		  }
		}
	
	public static void openEMailForm(String eMailAdress, String subject, String text) 
	{
	      Intent i = new Intent(Intent.ACTION_SEND);
	      // The message/rfc822 type narrows the chooser to apps that handle e-mail; a failure to
	      // start is only logged.
	      i.setType("message/rfc822");
	      i.putExtra(Intent.EXTRA_EMAIL  , new String[]{eMailAdress});
	      i.putExtra(Intent.EXTRA_SUBJECT, subject);
	      i.putExtra(Intent.EXTRA_TEXT   , text);
	      try {
	          sContext.startActivity(Intent.createChooser(i, "Send mail..."));
	      } catch (android.content.ActivityNotFoundException ex) {
	    		Log.d(TAG, "Fail to start e-mail, because maybe because there are no email clients installed. Error " + ex.getLocalizedMessage());
	      }		
	}
	
	public static String getPackageName()
	{
		return sPackageName;
	}

	// Keeps the entries under path that can be opened as files and returns their bare names.
	// Entries that fail to open are taken to be directories and dropped: for "sounds" holding
	// "a.ogg" and a folder "fx", the result is {"a.ogg"}. If listing throws, the result is an
	// empty array.
	public static String [] getAssetsFolderFiles(String path)
	{
        AssetManager am = sContext.getAssets();

        // return list of strings from collection
        ArrayList<String> list = new ArrayList<String>();
        
        try
        {
	        String[] fileList = am.list(path);
	        
	        for(int i=0;i<fileList.length;i++)
	        {  
	            String tempStr = path + "/" + fileList[i];

	            InputStream ims;
				try {//try to open file
					ims = am.open(tempStr);
					ims.close();
					
					list.add(fileList [i]);
				} catch (IOException e) {//if there is no such file its mean it is directory
				}

	          
	        }
	     } catch (IOException e) {
	          e.printStackTrace();
	     }

        // The list is copied into an array in listing order.
        String [] resultArray = new String[list.size()];
        
        int i = 0;

        for (String fileName: list)
            resultArray[i++] = fileName;
        
        return resultArray;
	}
	
	// Mirror of getAssetsFolderFiles: keeps only the entries that fail to open, so for the same
	// "sounds" example the result is {"fx"}.
	public static String [] getAssetsFolderDirectories(String path)
	{
        AssetManager am = sContext.getAssets();

        // return list of strings from collection
        ArrayList<String> list = new ArrayList<String>();
        
        try
        {
	        String[] fileList = am.list(path);
	        
	        for(int i=0;i<fileList.length;i++)
	        {  
	            String tempStr = path + "/" + fileList[i];

	            InputStream ims;
				try {//try to open file
					ims = am.open(tempStr);
					ims.close();
					
				} catch (IOException e) {//if there is no such file its mean it is directory
					list.add(fileList [i]);
				}
	        }
	     } catch (IOException e) {
	          e.printStackTrace();
	     }

        String [] resultArray = new String[list.size()];
        
        int i = 0;

        for (String fileName: list)
            resultArray[i++] = fileName;
        
        return resultArray;
	}
	
	// The buffer is sized from available() and filled by one read call; any IOException, such as a
	// missing asset, gives null.
	public static byte[] getAssetsFileData(String path) {

		byte [] buffer = null;

		AssetManager am = sContext.getAssets();

		try 
		{
			InputStream ims = am.open(path);

			buffer = new byte[ims.available()];
			ims.read(buffer);
			ims.close();

		} catch (IOException e) {
			e.printStackTrace();
			buffer = null;
		}
		return buffer;

	}
	
	// Returns true only when path opens as a file, so directories and missing paths both give
	// false.
	public static boolean isAssetsFileExists(String path)
	{
		AssetManager am = sContext.getAssets();

		boolean result = false;
		InputStream ims;
		try {
			ims = am.open(path);
			ims.close();
			result = true;
		} catch (IOException e) {
		}
		
		return result;
	}
		
	// The path is split at its last '/': "sounds/music" lists "sounds" and looks for "music". A
	// path with no '/', such as "fonts", is looked for in the root ("").
	public static boolean isAssetsDirectoryExists(String path)
	{
		AssetManager am = sContext.getAssets();

		boolean result = false;
		InputStream ims;
		try 
		{
			//get parrent
			String strTag = path.substring(path.lastIndexOf("/") + 1);
			String assetFolder = path.substring(0, Math.max(0, path.lastIndexOf("/")));

			//get list of assets in parrent
			String[] fileList = am.list(assetFolder);

			// The loop stops at the first entry with the same name; result stays false when
			// nothing matches or when listing throws.
			for(int i=0;i<fileList.length;i++)////try to find asset that contains same tag in name
			{  
				if(strTag.equals(fileList[i]))
				{
					try{
						ims = am.open(path);//try to open this file
						ims.close();
						break;//if open file success its mean this is a file
					} catch (IOException e1) {

						result = true;
						break;//if fail to open file then its mean it is a directory
					}
				}
			}
		} catch (IOException e) {
		}

		return result;
	}
	
	// Does not finish the app; it starts the home screen as a new task, so the app only moves to
	// the background.
	static void exitApp()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    sContext.startActivity(intent);
	}

	// Can also be called after construction: it replaces the static name and sends the sourceDir
	// of that package's APK to native code, throwing RuntimeException if the package is unknown.
	public void setPackageName(String packageName) {
		
		sPackageName = packageName;

		// Get source path for package to send to C
		
		PackageManager pckManager = sContext.getPackageManager();
        ApplicationInfo applicationInfo;
		try {
			applicationInfo = pckManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
        String apkFilePath = applicationInfo.sourceDir;
		Log.w("apk path", apkFilePath);

		// Send source path to C
		nativeSetPaths(apkFilePath);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{	 	 
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data );
			miAPPsManager.onActivityResult(requestCode, resultCode, data);
	}
	
	
	// Reached only through the handler on the main thread; the Ok button's listener is empty, so
	// pressing it just dismisses the dialog.
	private void showDialog(String title, String text) 
	{
	    Dialog dialog = new AlertDialog.Builder(sContext).setTitle(title).setMessage(text)
	            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                }
	            }).create();
	    dialog.show();
	}
	
	// Carries the title and text in Message.obj from showMessageBox to the handler.
	private static class DialogMessage
	{
		DialogMessage(String title, String message)
		{
			this.title = title;
			this.message = message;
		}
		
		String title;
		String message;		
	}
	
	// The native library that implements this must already be loaded when setPackageName runs, or
	// the call throws UnsatisfiedLinkError.
	private native static void nativeSetPaths(String apkFilePath);
	
	
	private LLiAPPsManager miAPPsManager = null;
	
	static final String TAG = "fenrivex::FenrivexCommon.java";
	private final static int HANDLER_SHOW_DIALOG = 1;
	
	// Shared static state, written only by the constructor and setPackageName.
	private static Context sContext = null;
	private static String sPackageName = null;
	private static FenrivexCommon sInstance = null;
	private static Handler handler = null;
	
}

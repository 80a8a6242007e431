/*
 * Keeps the application context in a static field so that static helpers can split the entries of
 * an asset folder into files and directories. Both helpers list the folder and then try to open
 * each entry as "localPath/name". An entry that opens counts as a file, and one whose open throws
 * counts as a directory. The results come back as plain string arrays of bare entry names.
 */
package com.norvatra.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * NorvatraCommon
 */
public class NorvatraCommon {

    //#region static objects
	static final String TAG = "demo::DemoActivity";
    /**
     * Set by every constructor, so the static asset helpers need a NorvatraCommon built first. It
     * holds the application's context, which outlives the activity.
     */
    private static Context sContext = null;
    //#endregion

    //#region constructor
	public  NorvatraCommon(Context context) {
        // Each new instance overwrites the shared context, so the most recently constructed one is
        // what the helpers use.
        sContext = context.getApplicationContext();
	}

    public void onDestroy() {
        Log.d(TAG,"onDestroy");
    }
    //#endregion

    //#region Assets Helper
    public static String[] getAssetsFolderFiles(String localPath) {
        AssetManager assetManager = sContext.getAssets();
        String[] tempList = null;
        ArrayList<String> resultCollection= new ArrayList<String>();
        try
        {
            // If listing the folder throws, the outer catch prints the trace and the method falls
            // through to return an empty array.
            tempList = assetManager.list(localPath);
            String tempString = new String();

            for ( int index = 0; index  < tempList.length; ++index )
            {
                // Entry names come back relative to the folder, so the path is rebuilt: for
                // example, localPath "fonts" with entry "a.ttf" is probed as "fonts/a.ttf".
                tempString = localPath + "/" + tempList[index];

                try
                {
                    // will fail out for directories
                    InputStream iStream = assetManager.open(tempString);
                    // The stream is only a probe, so it is closed at once and nothing is read.
                    iStream.close();
                    // only add successes
                    resultCollection.add(tempList[index]);
                }
                catch(IOException e)
                { }
            }




        }catch(IOException e){
            e.printStackTrace();
        }

        // Copies the list into an array; with no matches this gives a zero-length array rather
        // than null.
        String[] resultArray = new String[resultCollection.size()];
        int i = 0;
        for(String element : resultCollection){
            resultArray[i] = element;
            i++;
        }

       return resultArray;
    }


    public static String[] getAssetsFolderDirectories(String localPath) {
        AssetManager assetManager = sContext.getAssets();
        String[] tempList = null;
        ArrayList<String> resultCollection= new ArrayList<String>();

        try
        {
            tempList = assetManager.list(localPath);
            String tempString = new String();

            for ( int index = 0; index  < tempList.length; ++index )
            {
                tempString = localPath + "/" + tempList[index];

                try
                {
                    // will fail out for directories
                    InputStream iStream = assetManager.open(tempString);
                    iStream.close();

                }
                catch(IOException e)
                {
                     // This is the mirror of the file helper: any entry whose open throws is
                     // recorded here as a directory.
                     resultCollection.add(tempList[index]);
                }
            }
        }catch(IOException e){
            e.printStackTrace();
        }

        String[] resultArray = new String[resultCollection.size()];
        int i = 0;
        for(String element : resultCollection){
            resultArray[i] = element;
            i++;
        }

        return resultArray;
    }
    //#endregion
}

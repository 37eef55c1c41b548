/*
 * Copies this app's log, read through the logcat program, line by line into a daily
 * yyyy-MM-dd.log file in the folder named by company under the app's files folder.
 */
package FendaTor;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class LocalCat extends Thread
{
	static String TAG = "LocalCat";

	private File folder;

	public LocalCat(Context context, String company)
	{
		folder = new File(context.getFilesDir(), company);
	}

	@Override
	public void run()
	{
		try
		{
			Process logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time",
					"--pid=" + android.os.Process.myPid() });
			BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				ttce_log.writeString2File(new File(folder, ttce_log.FormatDate.getFormatDate() + ".log"), line, true);
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "logcat not available: " + e.toString());
		}
	}
}

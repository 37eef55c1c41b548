/*
 * Sends tagged messages to Android's logcat and appends them as timestamped lines to a per-day
 * file under one directory. init stores the context, the save flag, the directory and optionally
 * the retention count, then prunes that directory once. Later logging calls all read these shared
 * static fields. The two-argument v, d, w and e methods write to the file on every call, i writes
 * only when m_save is set, and logcat output depends on level.
 */
package FendaTor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class ttce_log
{
	static String TAG = "ttce_log";
	
	static String strpath = "";
	
	static Context m_context = null;
	
	public static boolean m_save = false;
	
	/**
	 * Number of files kept in the log directory when init runs; pruning happens nowhere else.
	 */
	static int max_log_size         = 4;
	
	static String pkgName = "ttce_log";
	
	public static void init(Context context, boolean blSaveFile, String path)
	{
		m_save = blSaveFile;
		m_context = context;
		strpath = path;
		
		// Until init runs, pkgName stays "ttce_log"; after it, every file line carries the
		// application's package name.
		pkgName = m_context.getPackageName();
		
		init_file();
	}
	
	public static void init(Context context, boolean blSaveFile, String path, int maxsize)
	{
		m_save = blSaveFile;
		m_context = context;
		strpath = path;
		
		max_log_size = maxsize;
		
		pkgName = m_context.getPackageName();
		
		init_file();
	}
	
	static SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.getDefault());
	
	
	public static final int VERBOSE = 1;
	public static final int DEBUG 	= 2;
	public static final int INFO 	= 3;
	public static final int WARM 	= 4;
	public static final int ERROR 	= 5;
	
	/**
	 * A message reaches logcat only when level is at or below its constant, so at the default of 6
	 * nothing is sent to logcat.
	 */
	public static int level 		= 6;
	
	public static void v(String TAG, String msg)
	{
		if(level <= VERBOSE)
			Log.v(TAG, msg);
		writelog("VERBOSE/" + TAG, msg);
	}
	public static void d(String TAG, String msg)
	{
		if(level <= DEBUG)
			Log.d(TAG, msg);
		writelog("DEBUG/" + TAG, msg);
	}
	public static void i(String TAG, String msg)
	{
		if(level <= INFO)
			Log.i(TAG, msg);
		if(m_save)
			writelog("INFO/" + TAG, msg);
	}
	public static void w(String TAG, String msg)
	{
		if(level <= WARM)
			Log.w(TAG, msg);
		writelog("WARM/" + TAG, msg);
	}
	public static void e(String TAG, String msg)
	{
		if(level <= ERROR)
			Log.e(TAG, msg);
		writelog("ERROR/" + TAG, msg);
	}
	
	/**
	 * These overloads check level before forwarding, so at the default level of 6 they write
	 * neither to logcat nor to the file.
	 */
	public static void v(String msg)
	{
		if(level <= VERBOSE)
			v(TAG, msg);
	}
	public static void d(String msg)
	{
		if(level <= DEBUG)
			d(TAG, msg);
	}
	public static void i(String msg)
	{
		if(level <= INFO)
			i(TAG, msg);
	}
	public static void w(String msg)
	{
		if(level <= WARM)
			w(TAG, msg);
	}
	public static void e(String msg)
	{
		if(level <= ERROR)
			e(TAG, msg);
	}
	

    @SuppressLint("SimpleDateFormat")
    public static class FormatDate 
    {
        //获得当前日期 Format
        public static String getFormatDate()
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(System.currentTimeMillis());
        }
        
      //获得当前时间 Format
        public static String getFormatTime()
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            return sdf.format(System.currentTimeMillis());
        }
    }
    
    /**
     * Sorts the array in place, oldest modification time first, so init_file can delete from the
     * front.
     */
    private static void orderByTime(File[] files)
    {   
        Arrays.sort(files, new Comparator<File>()
        {   
            public int compare(File f1, File f2)
            {   
                // Reducing the difference to its sign avoids the overflow that casting a long
                // difference to int could cause.
                long diff = f1.lastModified() - f2.lastModified();   
                if (diff > 0)
                {   
                    return 1;
                }   
                else if (diff == 0)
                {
                    return 0;
                }   
                else
                {
                    return -1;
                }   
            }   
            public boolean equals(Object obj){
                Log.i(TAG, "equals: ");
                return true;
            }   
        }); 
    }	

	/**
	 * Keeps only the newest max_log_size files: with 6 files and a limit of 4, the two oldest are
	 * deleted. If the directory is missing, pruning is skipped.
	 */
	private static void init_file()
	{
		File logFile = new File(strpath);
		
		if(!logFile.exists())
		{
			Log.i(TAG, strpath + " is not exists");
			return;
		}
		
		// A zero or negative limit is raised to 1, so the newest file survives pruning.
		if(max_log_size <= 0)
		{
			max_log_size = 1;
		}
        File[] files = logFile.listFiles();
        orderByTime(files);
 
        Log.i(TAG, "size:" + files.length + ", max_log_size:" + max_log_size );
        if(files.length>max_log_size)
        {   
        	int deleteCount = files.length-max_log_size;
            for(int i=0; i<deleteCount; i++)
            {
                File f = files[i];
                boolean is = f.delete();  
                if(is)
                {
                	Log.i(TAG, "delete log file:" + f.getName() + " success");
                }
                else
                {
                	Log.i(TAG, "delete log file:" + f.getName() + " failed");
                }
            }
        }		
	}
	
	public static void writelog(String tag, String msg)
	{
		String logTime = FormatDate.getFormatTime();
		
		// Each line reads timestamp, slash, package name, then the level-prefixed tag and the
		// message.
		String info = logTime + "/" + pkgName + " " + tag + " " + msg;
		
		// The current date in the file name sends each day's lines to their own .log file.
		writeString2File(strpath+"/"+FormatDate.getFormatDate()+".log", info, true);
	}
	
	public static void writeString2File(String filePath, String info, boolean append)
	{
		File myFile =new File(filePath);
		writeString2File(myFile, info, append);
	}
	
	public static void writeString2File(File file, String info, boolean append)
	{
		// Missing parent directories are created so the first write into a new path can succeed.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		BufferedWriter bw = null;		
		try
		{			
			// A new writer is opened for each line and closed after flushing, so every call
			// reaches the file at once. append chooses between adding to the file and overwriting
			// it, and failures are only printed.
			bw = new BufferedWriter(new FileWriter(file, append));
			bw.write(info);
			bw.newLine();
			bw.flush();
			bw.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}		
		finally
		{
			// A writer left open by a failed write or flush is closed here.
			if (bw != null)
				try { bw.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}	
}

/*
 * Reads memory and storage figures, all in kilobytes: free RAM from ActivityManager, total RAM
 * from the first line of /proc/meminfo, and free space on a path from StatFs. getAvailableStore
 * multiplies block count and block size as longs, so large volumes do not overflow int. The
 * external-storage helpers check the mount state first and only then touch the storage directory.
 */
package com.meldarix.app.client.property.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MemInfo {
	 	
	/**
	 * Returns available memory in KB. availMem is in bytes, so 2,097,152 bytes gives 2048.
	 */
	public static long getMem_UnUsed(Context context) {  
        //得到ActivityManager  
        ActivityManager am = (ActivityManager) context  
                .getSystemService(Context.ACTIVITY_SERVICE);  
        //创建ActivityManager.MemoryInfo对象  
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
        // Fills mi in place; availMem is only valid after this call.
        am.getMemoryInfo(mi);   
        //获取当前可用内存，返回数据以KB为单位。  
        return mi.availMem / 1024; 
    } 
	/**
	 * Returns total memory in KB, parsed from the first line of /proc/meminfo, which has the form
	 * "MemTotal:   1024000 kB".
	 */
	public static long getMem_Total() 
	{
		 BufferedReader br = null;
		    String line = null;
		    
		        try {
		            // 读取meminfo第一行，系统总内存大小
		        	br = new BufferedReader(new FileReader("/proc/meminfo"), 8);
		            // Only the first line is read, and that line carries the total.
		            line = br.readLine();
		        } catch (FileNotFoundException e)
		        {
		            e.printStackTrace();
		        } catch (IOException e)
		        {
		            e.printStackTrace();
		        } finally
		        {
		            // The reader is closed in finally, so it is released whether or not the read
		            // succeeded.
		            if (br != null)
		            {
		                try
		                {
		                	br.close();
		                } catch (IOException e) 
		                {
		                    e.printStackTrace();
		                }
		            }
		        }

		        // The number lies between the colon and the first 'k'. trim removes the padding
		        // spaces around it.
		        int begin = line.indexOf(':');
		        // "MemTotal" holds no 'k', so the first 'k' is the one in the unit. For "MemTotal:
		        // 3867124 kB", begin is 8, and the text between the colon and 'k' trims to
		        // 3867124.
		        int end = line.indexOf('k');
		        // 截取字符串信息
		        return Integer.parseInt(line.substring(begin + 1, end).trim());
	}
	public static boolean checkSDCard()
	{
		String status = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
		return status.equals(Environment.MEDIA_MOUNTED);
	}
	public static String getExternalStoragePath() 
	{  
         // 获取SdCard状态    
        String state = android.os.Environment.getExternalStorageState();  
 	   
         // 判断SdCard是否存在并且是可用的  
         if (android.os.Environment.MEDIA_MOUNTED.equals(state)) 
         {  //SD卡可写可读
             // A path is returned only when external storage is mounted and writable. Otherwise
             // the result is null.
             if (android.os.Environment.getExternalStorageDirectory().canWrite()) 
            	 return android.os.Environment.getExternalStorageDirectory().getPath();  
         }   
         // Reached when storage is unmounted or not writable.
         return null;
    } 
	 /**
     * 获取可用空间大小（KB）
     */
    public static long getAvailableStore(String filePath) 
    {
           // Free space in KB counts only the blocks available to the app. For example, 1000
           // blocks of 4096 bytes gives 4000.
           StatFs statFs = new   StatFs(filePath);
           //获取单个区块的大小
           long blockSize = statFs.getBlockSize();
           //获取可用区块的个数
           long availableBlocks = statFs.getAvailableBlocks();
           //计算内存大小
           return   availableBlocks*blockSize/1024;
    }

}

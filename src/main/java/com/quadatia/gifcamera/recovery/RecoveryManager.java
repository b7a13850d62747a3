/*
 * Finds documents left in timestamp-named directories under a recovery path and keeps one
 * RecoveryInfo for each directory that holds a first frame. It can delete those directories and
 * leftover .part files. The list it fills is handed out directly, not copied, so the dialog's
 * adapter reads and edits the same object.
 */
package com.quadatia.gifcamera.recovery;

import com.quadatia.gifcamera.GifCamera;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class RecoveryManager
{
	ArrayList<RecoveryInfo> _recoveryInfos;
	
	public RecoveryManager()
	{
		_recoveryInfos = new ArrayList<RecoveryInfo>();
	}
	
	/**
	 * Each call appends without clearing, so scanning the same path twice lists every directory
	 * twice.
	 */
	public void scanForDocumentsToRecover(final String recoveryPath)
	{
		File dirToScan = new File(recoveryPath);
		
		String[] children = dirToScan.list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				File currentFile = new File(dir.getAbsolutePath() + File.separator + filename);
				if (currentFile.isDirectory())
				{
					try
					{
						Long.parseLong(filename); //directory name sould be a timestamp of creation
						return true;
					}
					catch (NumberFormatException exc)
					{
						
					}
				}
				return false;
			}
		});
		
		if (children != null)
		{
			// Names are compared as strings in descending order, which matches numeric order only
			// for names of equal length; for example "999" sorts before "1000".
			Arrays.sort(children, Collections.reverseOrder());
			
			for (int i = 0; i < children.length; i++)
			{
				Long timestamp = 0L;
				try
				{
					timestamp = Long.parseLong(children[i]);
				}
				catch (NumberFormatException exc)
				{
					// Names reaching here were already parsed in the filter, so this branch is
					// only a guard.
					continue;
				}
				
				// The name is read as milliseconds since the epoch.
				String dateTime = getDate(timestamp, "dd/MM/yyyy HH:mm:ss");
				
				RecoveryInfo recoveryInfo = new RecoveryInfo();
				recoveryInfo._dateTime = dateTime;
				recoveryInfo._directoryPath = recoveryPath + File.separator + children[i];
				
				// only documents with a saved first frame are offered for recovery
				String imagePath = recoveryInfo._directoryPath + File.separator + "0.jpg";
				File imageFile = new File(imagePath);
				if(imageFile.exists())
					_recoveryInfos.add(recoveryInfo);
			}
		}
	}
	
	public boolean hasDocumentsToRecover()
	{
		return _recoveryInfos.size() != 0;
	}
	
	public void clearAllRecoveryDirs()
	{
		// Listed directories go first, then every subdirectory of the output directory, whatever
		// its name or contents; plain files there are kept.
		for (int i = 0; i < _recoveryInfos.size(); i++)
		{
			String directory = _recoveryInfos.get(i)._directoryPath;
			deleteRecursive(new File(directory));
		}
		
		_recoveryInfos.clear();
		
		File globDir = new File(GifCamera.getOutDir());
		
		String[] children = globDir.list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				File currentFile = new File(dir.getAbsolutePath() + File.separator + filename);
				return (currentFile.isDirectory());
			}
		});
		
		if (children == null)
			return;
		
		for (int i = 0; i < children.length; i++)
		{
			String pathToDelete = GifCamera.getOutDir() + File.separator + children[i];
			File dirToDelete = new File(pathToDelete);
			if (dirToDelete.isDirectory())
				deleteRecursive(dirToDelete);
		}
	}
	
	/**
	 * Deletes the directory on disk but keeps its entry in the list; an id outside the list is
	 * ignored.
	 */
	public void deleteId(int id)
	{
		if (id >= 0 && id < _recoveryInfos.size())
		{
			String directory = _recoveryInfos.get(id)._directoryPath;
			deleteRecursive(new File(directory));
		}
	}
	
	/**
	 * An id outside the list throws IndexOutOfBoundsException.
	 */
	public RecoveryInfo getInfo(int id)
	{
		return _recoveryInfos.get(id);
	}
	
	public int getInfoSize()
	{
		return _recoveryInfos.size();
	}
	
	/**
	 * Children are removed before their directory because File.delete cannot remove a non-empty
	 * directory; delete results are not checked.
	 */
	private void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		
		fileOrDirectory.delete();
	}
	
	/**
	 * Uses the device's default locale and time zone.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
	{
		// Create a DateFormatter object for displaying date in specified format.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		
		// Create a calendar object that will convert the date and time value in milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());
	}
	
	public ArrayList<RecoveryInfo> getRecoveryInfos()
	{
		return _recoveryInfos;
	}
	
	public static class RecoveryInfo
	{
		public String _dateTime;
		public String _directoryPath;
	}
	
	/**
	 * Deletes regular files ending in .part directly inside the directory, without going into
	 * subdirectories; if list returns null, nothing is deleted.
	 */
	public void clearPartFiles(String directory)
	{
		File dirToScan = new File(directory);
		
		String[] children = dirToScan.list(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				File currentFile = new File(dir.getAbsolutePath() + File.separator + filename);
				if (!currentFile.isDirectory())
				{
					if (filename.endsWith(".part"))
						return true;
				}
				return false;
			}
		});
		
		if (children == null)
			return;
		
		for (int i = 0; i < children.length; i++)
		{
			String partPath = directory + File.separator + children[i];
			File partFile = new File(partPath);
			partFile.delete();
		}
	}
}

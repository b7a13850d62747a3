/*
 * Shows a dialog listing the recoverable documents held by a RecoveryManager, each row with its
 * time and a first-frame thumbnail. Picking a row opens that directory in the GIF editor and drops
 * the row from the list; once no rows remain the dialog closes. Clear all deletes everything on a
 * background thread. Next time just closes the dialog and removes nothing.
 */
package com.quadatia.gifcamera.recovery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadatia.gifcamera.GifCamera;
import com.quadatia.gifcamera.R;

import java.io.File;
import java.util.ArrayList;

public class RecoveryDialogManager
{
	/**
	 * Set by show() before any click can arrive, and reset to null when the last row is taken.
	 */
	private AlertDialog _dialog;
	
	public void createRecoveryDialog(final Context context, final RecoveryManager recoverManager)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		
		alert.setTitle("Unsaved files detected.");
		
		// The adapter holds the manager's own list, so it is notified after each removal from it.
		final RecoveryInfoAdapter adapter = new RecoveryInfoAdapter(context, recoverManager.getRecoveryInfos());
		
		alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The path is read before the row is removed, because removal shifts later indices
				// down.
				String path = recoverManager.getInfo(which)._directoryPath;
				GifCamera.startGifEditor(context, path, GifCamera.FRAME_RATE);
				
				ArrayList<RecoveryManager.RecoveryInfo> infos = recoverManager.getRecoveryInfos();
				// Only the list entry goes; the directory stays on disk.
				infos.remove(which);
				adapter.notifyDataSetChanged();
				
				if (infos.size() == 0)
				{
					_dialog.cancel();
					_dialog = null;
				}
			}
		});
		
		alert.setPositiveButton("Clear all", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Deleting the directory trees runs on a new thread, so the click handler returns
				// at once.
				new Thread(new Runnable()
				{
					public void run()
					{
						recoverManager.clearAllRecoveryDirs();
					}
				}).start();
			}
		});
		
		alert.setNegativeButton("Next time", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton) { }
		});
		
		_dialog = alert.show();
	}
	
	private static class RecoveryInfoAdapter extends ArrayAdapter<RecoveryManager.RecoveryInfo>
	{
		private final Context context;
		private final ArrayList<RecoveryManager.RecoveryInfo> values;
		
		public RecoveryInfoAdapter(Context context, ArrayList<RecoveryManager.RecoveryInfo> values)
		{
			super(context, R.layout.recovery, values);
			this.context = context;
			this.values = values;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Every call inflates a fresh row and ignores convertView.
			View rowView = inflater.inflate(R.layout.recovery_item, parent, false);
			
			TextView textView = (TextView) rowView.findViewById(R.id.recovery_text);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.recovery_thumbnail);
			
			textView.setText(values.get(position)._dateTime);
			
			Bitmap bmp = null;
			try
			{
				String filePath = values.get(position)._directoryPath + File.separator + "0.jpg";
				bmp = BitmapFactory.decodeFile(filePath);
			}
			catch (OutOfMemoryError ooe)
			{
			}
			// If decoding fails or runs out of memory, bmp stays null and the row shows no
			// thumbnail.
			imageView.setImageBitmap(bmp);
			return rowView;
		}
	}
}

/*
 * Supplies the gallery grid's items. Each item decodes the GIF named in the file list and shows
 * its first frame as a thumbnail. The adapter also tracks which position is selected and which one
 * shows a loading progress bar, and reapplies both states whenever a view is bound.
 */
package com.quadatia.gifcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class ImageAdapter extends BaseAdapter {
		private LayoutInflater _inflater;
		private String[] _fileList;
		private Typeface _font;
		private View _prevSelectedView;
		private View _progressBar;
		/**
		 * Both positions use -1 to mean that no item is selected or in progress.
		 */
		private int _active = -1;
		private int _inProgressPosition = -1;
		/**
		 * One decoder is shared by every getView call, so the files are decoded one at a time on
		 * the calling thread.
		 */
		private GifDecoder _decoder = new GifDecoder();
		private GalleryActivity _context;
		
		public ImageAdapter(GalleryActivity c, String[] fileList) {
			_inflater = (LayoutInflater) c.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
			setFileList(fileList);
			_font = Typeface.createFromAsset (c.getAssets(), "Android-Dev-Icons-2.ttf");
			_context = c;
		}

		public void setFileList(String[] fileList) {
			// A null list is stored as an empty array, so getCount returns 0 instead of failing.
			if(fileList == null) _fileList = new String[0];
			else _fileList = fileList;
			notifyDataSetChanged(); 
		}
		
		
		
		/**
		 * Every bind decodes the whole file again to get frame 0; recycled views are reused, and
		 * their state is set again below.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = _inflater.inflate(R.layout.gallery_item, parent, false);
			}
			CustomCameraPreview imageView = (CustomCameraPreview )convertView.findViewById(R.id.customCameraView);
			imageView.setFillParent(false);
			Bitmap bmp = null;
			FileInputStream is = null;
			try {
				imageView.setGridViewPosition(position);
				//load .gif from given file name
				String path = GifCamera.getOutDir() + _fileList[position];
				is = new FileInputStream (path);
				_decoder.read (is, true);
				//get the first frame
				bmp = _decoder.getFrame (0);
				_decoder.clean(true); //free memory
				is.close();
			} 
			catch (Throwable e) {			
				// On any failure a toast is shown and the thumbnail is set to null, so a recycled
				// view does not keep an older image.
				e.printStackTrace();
				_context.showToast ("Unable to load the gif. It is too big.", Toast.LENGTH_LONG);
				// A decode that threw skipped the close above.
				if (is != null) {
					try {
						is.close();
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
				}
			}
			// Selection and progress visibility are reapplied from the stored positions because a
			// recycled view may carry another item's state.
			convertView.setSelected(position == _active ? true : false);
			View progress = convertView.findViewById(R.id.loadingProgressbar);
			progress.setVisibility(position == _inProgressPosition ? View.VISIBLE : View.INVISIBLE);

			imageView.setThumb(bmp);
			return convertView;
		}

		@Override
		public int getCount() {
			return _fileList.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Clears the selection on the previously selected view before marking the new one; parent
		 * must not be null.
		 */
		public void setActive(int activeItem, View parent) {
			_active = activeItem;
			if(_prevSelectedView != null) _prevSelectedView.setSelected(false);
			_prevSelectedView = parent;
			_prevSelectedView.setSelected(true);
		}
		/**
		 * With a null parent only the position is recorded, and _progressBar keeps the view from
		 * the previous call.
		 */
		public void setInProgress(int currentItem, View parent) {
			_inProgressPosition = currentItem;
			if(parent != null) {
				_progressBar = parent.findViewById(R.id.loadingProgressbar);
				_progressBar.setVisibility(View.VISIBLE);
			}
		}

		public View getProgressView() {			
			return _progressBar;
		}
		
	}

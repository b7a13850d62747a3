package com.quadatia.gifcamera.filters;

import com.quadatia.gifcamera.core.AndroidImage;

/**
 * The filters here write into imageIn itself and return that same object.
 */
public interface IAndroidFilter
{
	/**
	 * takes an image and processes the image
	 *
	 * @param imageIn
	 *            the image to process
	 * @return the processed image
	 */
	public AndroidImage process(AndroidImage imageIn);
}

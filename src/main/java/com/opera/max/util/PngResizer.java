/*
 * Resizes a cached PNG file in place to a target size. A first decode reads only the bounds. If
 * they differ from the target, a second decode scales through inDensity and inTargetDensity, the
 * bitmap is re-encoded as PNG over the same file, and it is then recycled. Decode, bounds and
 * encode failures, and out-of-memory errors, all reach the caller as IOException.
 */
package com.opera.max.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.opera.max.util.IoUtils;

public class PngResizer implements FileCache.Listener {
	private final int width;
	private final int height;

	public PngResizer(int width, int height) {
		this.width = width;
		this.height = height;
	}

	private void resizePng(File file) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// A file already at exactly the target size is left untouched.
		if(options.outWidth != this.width || options.outHeight != this.height) {
			if(options.outWidth > 0 && options.outHeight > 0) {
				options.inJustDecodeBounds = false;
				float widthRatio = (float)options.outWidth / (float)this.width;
				float heightRatio = (float)options.outHeight / (float)this.height;
				// Scale through the decoder's density so the image fits the target size keeping its aspect ratio
				if(widthRatio > 1.0F || heightRatio > 1.0F || widthRatio < 1.0F && heightRatio < 1.0F) {
					// The larger ratio sets the scale. For example, with target 100x100 and source
					// 400x200, the ratios are 4 and 2, so density 400 to 100 gives 100x50. With a
					// 50x25 source, the ratios are 0.5 and 0.25, so 50 to 100 gives 100x50. If one
					// ratio is exactly 1 and the other is at most 1, no scaling is set.
					options.inDensity = widthRatio > heightRatio?options.outWidth:options.outHeight;
					options.inTargetDensity = widthRatio > heightRatio?this.width:this.height;
				}

				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				if(bitmap == null) {
					throw new IOException("png decoding failed");
				}

				BufferedOutputStream stream = null;
				try {
					stream = new BufferedOutputStream(new FileOutputStream(file));
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
						throw new IOException("Failed to compress png");
					}

					stream.flush();
				} catch (IOException e) {
					throw e;
				} catch (Exception e) {
					throw new IOException(e);
				} finally {
					// The stream is closed and the bitmap recycled whether or not the write
					// succeeded.
					IoUtils.close(stream);
					bitmap.recycle();
				}
			} else {
				throw new IOException("Failed to get png bounds");
			}
		}
	}

	@Override
	public void process(File file) throws IOException {
		try {
			this.resizePng(file);
		} catch (OutOfMemoryError e) {
			throw new IOException(e);
		}
	}
}

package selrolor.kultur.frontpage;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a drawable resource scaled to a width, keeping its aspect ratio. A width of 0 or less
 * keeps the natural size. The resource is decoded with a sample size, so a large image is never
 * decoded in full.
 */
public class BitmapScaler {

	private final Bitmap scaled;

	public BitmapScaler(Resources resources, int resId, int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);

		// The largest power of two that still leaves the decoded image at least as wide as asked.
		int sampleSize = 1;
		if (width > 0)
			while (options.outWidth / (sampleSize * 2) >= width)
				sampleSize *= 2;

		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap decoded = BitmapFactory.decodeResource(resources, resId, options);

		if (width <= 0 || decoded.getWidth() == width) {
			scaled = decoded;
		} else {
			int height = Math.max(1, decoded.getHeight() * width / decoded.getWidth());
			scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
			if (scaled != decoded)
				decoded.recycle();
		}
	}

	public Bitmap getScaled() {
		return scaled;
	}
}

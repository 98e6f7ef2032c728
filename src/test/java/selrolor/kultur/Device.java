package selrolor.kultur;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's parts that Robolectric leaves empty: a camera whose picture is a 40x30 JPEG made in code (sky over land),
 * which one client at a time holds, from open to release (registered in robolectric.properties), and a gallery (the MediaStore) that holds one such picture and takes those the app saves.
 */
public class Device {

	private static byte[] jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
			// a blue sky over green land, so that a screen shows that there is a picture
			for (int y = 0; y < 30; y++) {
				for (int x = 0; x < 40; x++) {
					picture.setRGB(x, y, y < 18 ? 0x4682B4 : 0x3C8C3C);
				}
			}
			ImageIO.write(picture, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/** The camera last opened; AppDriver's device starts with none held. */
		public static Camera held;
		@RealObject
		Camera camera;

		@Implementation
		protected static Camera open() {
			if (held != null && !((ShadowCamera) Shadow.extract(held)).isReleased()) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return held = Camera.open(0);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(jpeg(), camera);
		}
	}

	/** The gallery: its pictures are files, and the first is the device's one picture. */
	public static class Gallery extends ContentProvider {
		private final List<File> pictures = new ArrayList<File>();

		public boolean onCreate() {
			insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
			try {
				Files.write(pictures.get(0).toPath(), jpeg());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { picture(uri).getPath() });
			return c;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(picture(uri), ParcelFileDescriptor.parseMode(mode));
		}

		/** The file of the picture that the Uri's id (from 1) names. */
		private File picture(Uri uri) {
			return pictures.get((int) ContentUris.parseId(uri) - 1);
		}

		public Uri insert(Uri uri, ContentValues values) {
			try {
				File file = File.createTempFile("gallery", ".jpg");
				file.deleteOnExit();
				pictures.add(file);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures.size());
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}
	}
}

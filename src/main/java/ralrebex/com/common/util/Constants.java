/*
 * Holds fixed storage locations plus three upload directories that only init fills in, so init
 * must run before the upload fields are read; until then they are null. init also logs, for each
 * location, whether it exists, the outcome of the permission checks and whether a temp file can be
 * created there.
 */
package ralrebex.com.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilePermission;
import java.security.AccessControlException;
import java.security.AccessController;

public class Constants {

	public static final String APPS_ROOT = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.ralrebex.apps";
	public static final File LOG_DIRECTORY = new File(APPS_ROOT + "/logs");

	public static final File DOCUMENTS_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
	public static File FOTO_DIRECTORY = new File("/storage/extSdCard/data/fotos");
	public static File MUSIC_DIRECTORY = new File("/storage/extSdCard/data/music");
	public static File VIDEO_DIRECTORY = new File("/storage/extSdCard/data/video");

	public static File FOTO_DIRECTORY_UPLOAD;
	public static File MUSIC_DIRECTORY_UPLOAD;
	public static File VIDEO_DIRECTORY_UPLOAD;

	public static void init(Context context) {
		FOTO_DIRECTORY_UPLOAD = getExternalDirectory(context, Environment.DIRECTORY_PICTURES);
		MUSIC_DIRECTORY_UPLOAD = getExternalDirectory(context, Environment.DIRECTORY_MUSIC);
		VIDEO_DIRECTORY_UPLOAD = getExternalDirectory(context, Environment.DIRECTORY_MOVIES);
		dump();
	}

	private static final void dump() {
		Logger.info("APPS_ROOT: " + APPS_ROOT);
		dump("LOG_DIRECTORY", LOG_DIRECTORY);
		dump("DOCUMENTS_DIRECTORY", DOCUMENTS_DIRECTORY);
		dump("FOTO_DIRECTORY", FOTO_DIRECTORY);
		dump("MUSIC_DIRECTORY", MUSIC_DIRECTORY);
		dump("VIDEO_DIRECTORY", VIDEO_DIRECTORY);
		dump("FOTO_DIRECTORY_UPLOAD", FOTO_DIRECTORY_UPLOAD);
		dump("MUSIC_DIRECTORY_UPLOAD", MUSIC_DIRECTORY_UPLOAD);
		dump("VIDEO_DIRECTORY_UPLOAD", VIDEO_DIRECTORY_UPLOAD);
	}

	/**
	 * A null directory is reported and skipped. The read and write flags stay true unless
	 * AccessController throws AccessControlException. The create flag comes from actually making a
	 * temp file in the directory, which the finally block deletes right away so the probe leaves
	 * nothing behind.
	 */
	private static final void dump(String name, File directory) {
		if (directory == null) {
			Logger.info(name + ": null");
			return;
		}
		boolean exists = directory.exists();
		boolean read = true;
		try {
			AccessController.checkPermission(new FilePermission(directory.getAbsolutePath(), "read"));
		} catch (AccessControlException e) {
			read = false;
		}
		boolean write = true;
		try {
			AccessController.checkPermission(new FilePermission(directory.getAbsolutePath(), "write"));
		} catch (AccessControlException e) {
			write = false;
		}
		File file = null;
		boolean create = false;
		try {
			file = File.createTempFile("text", ".txt", directory);
			create = true;
		} catch (Exception e) {
			create = false;
		} finally {
			if (file != null) {
				file.delete();
			}
		}
		Logger.info(String.format("\n%s\n\t%s\n\tExists: %s\n\tReadable: %s\n\tWritable: %s\n\tCreate: %s", name, directory.getAbsolutePath(), exists, read,
				write, create));
	}

	/**
	 * Returns the first app-specific external files directory for the type whose lowercased
	 * absolute path contains "ext", or null when none does. Null entries, which stand for
	 * unavailable storage, are skipped. Each iteration calls getExternalFilesDirs again.
	 */
	private static File getExternalDirectory(Context context, String type) {
		for (int i = 0; i < context.getExternalFilesDirs(type).length; i++) {
			File file = context.getExternalFilesDirs(type)[i];
			if (file != null && file.getAbsolutePath().toLowerCase().contains("ext")) {
				return file;
			}
		}
		return null;
	}
}

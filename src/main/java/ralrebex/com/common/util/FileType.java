/*
 * Names each file category with its directory, read from Constants when the enum initializes; the
 * upload entries stay null if that happens before Constants.init runs.
 */
package ralrebex.com.common.util;

import java.io.File;

public enum FileType {

	Document(Constants.DOCUMENTS_DIRECTORY), 
	Foto(Constants.FOTO_DIRECTORY), 
	Music(Constants.MUSIC_DIRECTORY),
	Video(Constants.VIDEO_DIRECTORY),
	FotoUpload(Constants.FOTO_DIRECTORY_UPLOAD), 
	MusicUpload(Constants.MUSIC_DIRECTORY_UPLOAD),
	VideoUpload(Constants.VIDEO_DIRECTORY_UPLOAD);

	private final File directory;

	FileType(File directory) {
		this.directory = directory;
	}

	public File getDirectory() {
		return this.directory;
	}
}

/**
 * Reads the named file through a Decoder, decodes and then re-encodes it into a byte buffer, and
 * writes the bytes to a "prev/" subfolder beside the source. It returns false and stores the
 * exception text in lastError on any Throwable.
 */
public final class BackupWriter {
	static String lastError;

	public static boolean backupFile(String fileName) {
		try {
			Decoder decoder = new Decoder(FileStore.readFile(fileName), (byte) 0);
			ByteBuffer buffer = new ByteBuffer(3);
			decoder.decode(buffer);
			decoder.encode(buffer);
			FileStore.writeFile(new StringBuffer().append(FileStore.parentDir(fileName)).append("prev/").append(FileStore.fileName(fileName)).toString(), buffer.toByteArray());
			return true;
		} catch (Throwable ex) {
			lastError = ex.toString();
			return false;
		}
	}
}

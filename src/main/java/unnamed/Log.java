package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Each message is printed and also appended as its own record to "SandBoxLog". Storage failures
 * are printed and never reach the caller.
 */
public final class Log {

	/**
	 * Informational message. Doesn't affect functionality
	 * @param str in string to print
	 */
	public static void notice(String str) {

		System.out.println("[N]: " + str);
		// write log to RMS
		try {
			saveToRecordStore("[N]: " + str);
		} catch (Exception e) {
			System.out.println("Output.notice: " + e.toString());
		}

	}

	/**
	 * Non fatal error that can break functionality.
	 * @param str error string
	 */
	public static void error(String str) {

		System.out.println("[E]: " + str);
		// write log to RMS
		try {
			saveToRecordStore("[E]: " + str);
		} catch (Exception e) {
			System.out.println("Output.notice: " + e.toString());			
		}

	}

	/**
	 * Non fatal error that doesn't affect functionality
	 */
	public static void warning(String str) {

		System.out.println("[W]: " + str);
		// write log to RMS
		try {
			saveToRecordStore("[W]: " + str);
		} catch (Exception e) {
			System.out.println("Output.notice: " + e.toString());
		}

	}
	
	/**
	 * Saves the log to RMS
	 * @param str The text to save to RMS
	 * @throws Exception if the record store cannot be opened
	 */
	private static synchronized void saveToRecordStore(String str) throws Exception {

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("SandBoxLog", true,
					RecordStore.AUTHMODE_ANY, true);
		} catch (Exception e) {
			System.out.println("Output.saveToRMS(): " + e.toString());
			throw e;
		}

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			DataOutputStream dos = new DataOutputStream(os);

			dos.writeUTF(str);

			dos.close();

			byte[] outArray = os.toByteArray();
			os.close();

			rs.addRecord(outArray, 0, outArray.length);
		} catch (Exception e) {
			System.out.println("Output.saveToRMS(): " + e.toString());
		} finally {
			rs.closeRecordStore();
		}

	}

}

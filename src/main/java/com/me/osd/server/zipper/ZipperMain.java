/*
 * Reads a JSON array of driver entries from the first command-line argument, zips each entry's
 * folder into a timestamp-named archive under that entry's repository path, and prints one JSON
 * object to standard output. Each entry goes from main to compressDriverFolder, which builds the
 * folder path, records folderSize, zipFileName and zipFileSize on the entry object itself, and
 * appends it to a shared result array. Errors are appended to a shared StringBuilder instead of
 * being thrown, so a failing folder does not stop the entries after it.
 */
package com.me.osd.server.zipper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZipperMain {

	private static Logger logger = Logger.getLogger(ZipperMain.class.getName());

	public static void main(String[] args) throws Exception {

		JSONObject finalResponse = new JSONObject();
		StringBuilder errorString = new StringBuilder();
		JSONArray processedDriverPaths = new JSONArray();

		try {
			validateArguments(args);

			// args[0] must parse as a JSON array of objects; a non-object element makes the cast
			// throw, and main's catch then ends the loop, so later entries are skipped.
			JSONArray driverPaths = new JSONArray(args[0]);
			for (int index = 0; index < driverPaths.length(); index++) {
				JSONObject driverPathDetails = (JSONObject) driverPaths.get(index);

				compressDriverFolder(driverPathDetails, processedDriverPaths, errorString);
			}
		}
		catch (Exception e) {
			errorString.append("Exception while compressing drivers" + e.toString() + "\n");
		}

		finalResponse.put("errorString", errorString.toString());
		finalResponse.put("zipFileDetails", processedDriverPaths);

		// Writes straight to the standard output file descriptor rather than through System.out.
		PrintStream myout = new PrintStream(new FileOutputStream(FileDescriptor.out));
		myout.print(finalResponse.toString());
	}

	private static void compressDriverFolder(JSONObject driverPathDetails, JSONArray processedDriverPaths, StringBuilder errorString) throws JSONException {
		
		// These reads sit outside the try below, so a missing key escapes to main and stops the
		// remaining entries.
		String rootFolderPath = driverPathDetails.getString("STORAGE_LOCATION");
		String driverPath = driverPathDetails.getString("DRIVER_LIBRARY_PATH");
		String httpRepositoryPath = driverPathDetails.getString("httpRepositoryPath");

		String absoluteDriverFolderPath = getFolderPath(rootFolderPath, driverPath);

		try {
			File folder = new File(absoluteDriverFolderPath);
			validateWhetherFileExists(folder);

			// folderSize is the total byte length of every file under the folder, summed
			// recursively.
			driverPathDetails.put("folderSize",getFolderSize(folder)); // getting driver folder size
			String zipFilePath = getZipFileAbsolutePath(driverPathDetails, httpRepositoryPath, folder.getName());
			// Entry names are taken relative to rootFolderPath; for example, root "/data" and
			// folder "/data/drv/x" give entries starting "drv/x/".
			createZipFile(new File(rootFolderPath).getPath(), zipFilePath, new File[] { folder }); 
			
			driverPathDetails.put("zipFileSize",new File(zipFilePath).length()); // getting driver zip folder size
			// Only entries that zipped without error reach the result array, carrying the fields
			// added above.
			processedDriverPaths.put(driverPathDetails);
		}
		catch (Exception e) {
			errorString.append("Exception while compressing " + absoluteDriverFolderPath + e.toString() + "\n");
		}
	}

	private static Long getFolderSize(File directory) {
		long length = 0;
		for (File file : directory.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += getFolderSize(file);
		}
		return length;
	}

	private static void validateWhetherFileExists(File folder) throws Exception {
		if (!folder.exists()) {
			throw new Exception("No folder exists with given path : " + folder);
		}
	}

	private static String getZipFileAbsolutePath(JSONObject driverPathDetails, String httpRepositoryPath, String folderName) throws InterruptedException, JSONException {
		if (!httpRepositoryPath.endsWith(File.separator)) {
			httpRepositoryPath = httpRepositoryPath + File.separator;
		}

		// The name is the folder name plus the current milliseconds; while that file exists, it
		// waits 50 ms and tries a fresh timestamp.
		File file = new File(httpRepositoryPath + folderName + "_" + System.currentTimeMillis() + ".zip");
		while (file.exists()) {
			Thread.sleep(50);
			file = new File(httpRepositoryPath + folderName + "_" + System.currentTimeMillis() + ".zip");
		}

		driverPathDetails.put("zipFileName", file.getName());
		
		return file.toString();
	}

	private static void validateArguments(String[] args) throws Exception {

		if (args == null || args.length == 0) {
			throw new Exception("No arguments specified");
		}
	}

	private static void createZipFile(String rootFolderPath, String zipFilePath, File[] files) throws IOException {

		FileOutputStream fileStream = null;
		try {
			fileStream = new FileOutputStream(zipFilePath);

			ZipOutputStream zip = new ZipOutputStream(fileStream);
			addFilesToZip(rootFolderPath, files, zip);
			// Closing the zip stream writes the archive's central directory; the finally block
			// still closes the file stream if zipping fails earlier.
			zip.close();
		}
		finally {
			if (fileStream != null) {
				fileStream.close();
			}
		}
	}

	/**
	 * Adds a separator only when neither side has one; for example, "/data" and "drv" give
	 * "/data/drv", and an empty root returns the relative path unchanged.
	 */
	private static String getFolderPath(String rootFolderPath, String relativePath) {
		if (rootFolderPath.equals("")) {
			return relativePath;
		}
		if (rootFolderPath.endsWith(File.separator) || relativePath.startsWith(File.separator)) {
			return rootFolderPath + relativePath;
		}
		return rootFolderPath + File.separator + relativePath;
	}

	private static void addFilesToZip(String rootFolderPath, File[] files, ZipOutputStream zip) throws IOException {

		byte[] bytes = new byte[1024];
		for (File file : files) {
			if (file.isDirectory()) {
				// A directory gets its own entry ending in "/", so empty folders are kept, and
				// then its children are added recursively; platform separators become '/' in entry
				// names.
				zip.putNextEntry(new ZipEntry(file.toString().substring(rootFolderPath.length() + 1).replace(File.separatorChar, '/') + "/"));
				zip.closeEntry();
				addFilesToZip(rootFolderPath, file.listFiles(), zip);
			}
			else {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					zip.putNextEntry(new ZipEntry(file.toString().substring(rootFolderPath.length() + 1).replace(File.separatorChar, '/')));
					int len;
					// Copies the file in chunks of up to 1024 bytes until read reports no more
					// data.
					while ((len = fis.read(bytes)) > 0) {
						zip.write(bytes, 0, len);
					}
					zip.closeEntry();
				}
				finally {
					if (fis != null) {
						fis.close();
					}
				}
			}
		}
	}
}

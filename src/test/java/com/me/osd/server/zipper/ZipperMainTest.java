/*
 * Tests ZipperMain end to end by running it in a child JVM and parsing the JSON it prints. Each
 * input item names a storage folder, a driver folder relative to it and a repository folder where
 * the zip is written. The first test builds real folders in a temporary directory and checks the
 * zips and sizes reported. The second checks the error reported when no argument is given.
 */
package com.me.osd.server.zipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipperMainTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void zipsEachDriverFolderAndReportsTheMissingOne() throws Exception {
		File hpStore = temp.newFolder("hpStore");
		write(new File(hpStore, "drivers/hp/a.inf"), "hp driver");
		File dellStore = temp.newFolder("dellStore");
		write(new File(dellStore, "drivers/dell/x64/c.inf"), "dell driver in a subfolder");
		File repo = temp.newFolder("repo");
		JSONArray input = new JSONArray()
			.put(item(hpStore.getPath(), "drivers/hp", repo))
			.put(item(dellStore.getPath() + File.separator, "drivers/dell", repo))
			.put(item(hpStore.getPath(), "drivers/missing", repo));

		JSONObject response = runZipper(input.toString());

		JSONArray details = response.getJSONArray("zipFileDetails");
		assertEquals(2, details.length());
		// 9 is the byte length of "hp driver", the only file in the folder.
		assertZip(details.getJSONObject(0), repo, 9, "drivers/hp/", "drivers/hp/a.inf");
		// 26 is the byte length of "dell driver in a subfolder", and the nested x64 folder gets
		// its own directory entry.
		assertZip(details.getJSONObject(1), repo, 26, "drivers/dell/", "drivers/dell/x64/", "drivers/dell/x64/c.inf");
		assertTrue(response.getString("errorString").contains(new File(hpStore, "drivers/missing").getPath()));
	}

	@Test
	public void reportsAMissingArgument() throws Exception {
		JSONObject response = runZipper();

		assertTrue(response.getString("errorString").contains("No arguments specified"));
		assertEquals(0, response.getJSONArray("zipFileDetails").length());
	}

	// main prints on FileDescriptor.out, so it runs in a child JVM as the server starts it
	private static JSONObject runZipper(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), ZipperMain.class.getName()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Stdout is read to the end before waiting, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code is 0 even when errors are reported in the JSON.
		assertEquals(0, process.waitFor());
		return new JSONObject(output);
	}

	private static JSONObject item(String storageLocation, String driverLibraryPath, File repo) {
		return new JSONObject().put("STORAGE_LOCATION", storageLocation).put("DRIVER_LIBRARY_PATH", driverLibraryPath)
				.put("httpRepositoryPath", repo.getPath());
	}

	private static void write(File file, String content) throws Exception {
		// Creates nested folders such as drivers/dell/x64 before writing.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static void assertZip(JSONObject details, File repo, long folderSize, String... entries) throws Exception {
		File zip = new File(repo, details.getString("zipFileName"));
		assertEquals(folderSize, details.getLong("folderSize"));
		assertEquals(zip.length(), details.getLong("zipFileSize"));
		List<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			zipFile.stream().forEach(entry -> names.add(entry.getName()));
		}
		// Entry order counts, so directories must precede their contents.
		assertEquals(Arrays.asList(entries), names);
	}
}

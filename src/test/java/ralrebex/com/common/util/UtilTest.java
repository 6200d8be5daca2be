/*
 * Robolectric tests for the common helper classes: logging to a daily file, plain and ongoing
 * notifications, account lookup, storage directories, screen size, XPath queries and node lookup
 * by address. Several helpers keep static state that an init call fills, so each test calls init
 * before reading that state. Every call uses the test application as its context.
 */
package ralrebex.com.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/**
	 * Robolectric builds the application for each test, and every helper call in this class
	 * receives it as its context.
	 */
	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void loggerWritesTimeStampedLinesToTheDailyFile() throws Exception {
		// init must run first because it sets the static LOG_DIRECTORY that the assertion below
		// compares.
		Logger.init(context);
		Logger.warn("disk almost full");

		assertEquals(context.getExternalFilesDirs(null)[0], Logger.LOG_DIRECTORY);
		// The file name carries today's date as yyyy-MM-dd, so one file collects every line
		// written on the same day.
		File file = new File(Logger.LOG_DIRECTORY, "log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
		List<String> lines = Files.readAllLines(file.toPath());
		// Only the last line is checked because the day's file can already hold earlier lines. The
		// pattern reads as a timestamp to the second, a space, the level, a tab, then the message.
		assertTrue(lines.get(lines.size() - 1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d WARN\tdisk almost full"));
	}

	@Test
	public void notifyShowsPlainAndOngoingNotifications() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notify.notify(context, "Backup", "Backup done", "ticker", 0, android.R.drawable.ic_dialog_info);
		// This is index 0 because nothing has been posted before in this test.
		Notification plain = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Backup", plain.extras.getString(Notification.EXTRA_TITLE));
		// The content PendingIntent must be immutable, as recent Android versions require
		// PendingIntents to state their mutability.
		assertTrue(shadowOf(plain.contentIntent).isImmutable());

		// The returned id keys the notification that Notify keeps for later updates and for
		// getOngoingNotification.
		Integer id = Notify.createOngoingNotificationBuilder(context, "Upload", "0%", "ticker", 0, -1);
		assertTrue((Notify.getOngoingNotification(id).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Passing a null title keeps the earlier title: the next assertions expect "Upload" with
		// the new text "50%".
		Notify.updateOngoingNotificationBuilder(context, id, null, "50%", "ticker", 0, android.R.drawable.ic_dialog_info);
		Notification updated = shadowOf(nm).getNotification(id);
		assertEquals("Upload", updated.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("50%", updated.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(shadowOf(updated.contentIntent).isImmutable());
		// An id that was never created gives null rather than an exception.
		assertNull(Notify.getOngoingNotification(id + 100));
	}

	@Test
	public void accountsAreFoundByUserNameOrDeviceAccount() {
		// Name lookup returns the matching constant. Unknown names and null give null.
		assertEquals(Accounts.Nico, Accounts.getAccount("NICO"));
		assertNull(Accounts.getAccount("nobody"));
		assertNull(Accounts.getAccount((String) null));

		// With no Google account on the device, the lookup gives null. Adding a com.google account
		// with a known address makes it return the constant tied to that address.
		assertNull(Accounts.getAccount(context));
		shadowOf(AccountManager.get(context)).addAccount(new Account("second.user@example.com", "com.google"));
		assertEquals(Accounts.Barbara, Accounts.getAccount(context));
	}

	@Test
	public void initSetsUploadDirectoriesUnderTheExternalDirsAndKeepsUserFiles() throws Exception {
		// The file is written before init so the test can show that init leaves existing files in
		// the documents directory alone.
		Constants.DOCUMENTS_DIRECTORY.mkdirs();
		File userFile = new File(Constants.DOCUMENTS_DIRECTORY, "text.txt");
		Files.write(userFile.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
		Constants.init(context);

		assertEquals("notes", new String(Files.readAllBytes(userFile.toPath()), StandardCharsets.UTF_8));

		// Each upload directory must be the first entry returned for its type, which Robolectric
		// reports for primary external storage.
		assertEquals(context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES)[0], Constants.FOTO_DIRECTORY_UPLOAD);
		assertEquals(context.getExternalFilesDirs(Environment.DIRECTORY_MUSIC)[0], Constants.MUSIC_DIRECTORY_UPLOAD);
		assertEquals(context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)[0], Constants.VIDEO_DIRECTORY_UPLOAD);
		// FileType reads the same directory that Constants holds after init.
		assertEquals(Constants.VIDEO_DIRECTORY_UPLOAD, FileType.VideoUpload.getDirectory());
	}

	@Test
	public void initWithOnlyEmulatedOrUnmountedStorageLeavesUploadDirectoriesUnset() {
		// The wrapper reports a directory under the emulated primary storage first and null
		// second, as for secondary storage that is not mounted.
		final File emulated = new File("/storage/emulated/0/Android/data/ralrebex.com.photowidget/files");
		Constants.init(new ContextWrapper(context) {
			@Override
			public File[] getExternalFilesDirs(String type) {
				return new File[] { new File(emulated, type), null };
			}
		});

		// With only those two entries, init assigns no upload directory, so both fields stay null.
		assertNull(Constants.FOTO_DIRECTORY_UPLOAD);
		assertNull(Constants.VIDEO_DIRECTORY_UPLOAD);
	}

	@Test
	public void largeAndXlargeScreensAreTablets() {
		// setQualifiers changes the screen size class of the running configuration. Only large and
		// xlarge are expected to count as tablets.
		RuntimeEnvironment.setQualifiers("normal");
		assertFalse(DeviceType.isTablet(context));
		RuntimeEnvironment.setQualifiers("large");
		assertTrue(DeviceType.isTablet(context));
		RuntimeEnvironment.setQualifiers("xlarge");
		assertTrue(DeviceType.isTablet(context));
	}

	@Test
	public void xpathReturnsTheMatchingNodes() throws Exception {
		String xml = "<nodes><node ip='1'/><node ip='2'/><other ip='3'/></nodes>";
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		// The union yields node ip='2' and the other element ip='3' in document order. That gives
		// a count of 2, with ip 2 as the first item.
		NodeList nodes = DOMNode.getNodes(document, "//node[@ip='2'] | //other");
		assertEquals(2, nodes.getLength());
		assertEquals("2", nodes.item(0).getAttributes().getNamedItem("ip").getNodeValue());
	}

	@Test
	public void nodesAreFoundByIp() {
		// Lookup needs the exact address: an address no constant has gives null.
		assertEquals(Node.Server, Node.findByIp("192.168.231.12"));
		assertNull(Node.findByIp("10.0.0.1"));
	}
}

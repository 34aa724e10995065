package com.obridor.tracker.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.obridor.tracker.express.activity.PackageTrackerExpress;
import com.obridor.tracker.express.activity.R;
import com.obridor.tracker.model.Shipment;
import com.obridor.tracker.service.TrackingPingService;
import com.obridor.tracker.util.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import trackingserver.TrackingServer;

/**
 * Runs the app as a user does: launched from its manifest's launcher intent, with the tracking
 * server stand-in started once for the whole run on a free port of this machine and a copy of
 * stubs/data, which tests may edit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected static final Path SERVER_DATA;

	static {
		try {
			if (System.getProperty("tracker.server.data") == null) {
				Path data = Files.createTempDirectory("tracker-server");
				try (Stream<Path> files = Files.list(Paths.get("stubs/data"))) {
					for (Path f : (Iterable<Path>) files::iterator) {
						Files.copy(f, data.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				TrackingServer server = new TrackingServer(0, data);
				server.start();
				System.setProperty("tracker.server", "http://127.0.0.1:" + server.port() + "/");
				System.setProperty("tracker.server.data", data.toString());
			}
			SERVER_DATA = Paths.get(System.getProperty("tracker.server.data"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	protected PackageTrackerExpress activity;

	/** Adds a sync account to the server's data, unless it holds one with that email. */
	protected static void serverAccount(String email, String password, String key) throws Exception {
		Path f = SERVER_DATA.resolve("accounts.txt");
		List<String> lines = new ArrayList<String>(Files.readAllLines(f));
		if (lines.stream().noneMatch(l -> l.startsWith(email + " "))) {
			lines.add(email + " " + password + " " + key);
			Files.write(f, lines);
		}
	}

	/** Puts a line for that shipment, with those TrackingInfo fields, into the server's data. */
	protected static void serverShipment(String carrier, String number, String fields) throws Exception {
		Path f = SERVER_DATA.resolve("shipments.txt");
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(f)) {
			if (!line.startsWith(carrier + " " + number + " ")) {
				lines.add(line);
			}
		}
		lines.add(carrier + " " + number + " " + fields);
		Files.write(f, lines);
	}

	/** The app's static state outlives an activity, as in one process; each test starts afresh. */
	@Before
	public void freshProcess() {
		ReflectionHelpers.setStaticField(Settings.class, "instance", null);
		PackageTrackerExpress.currentTab = 1;
		PackageTrackerExpress.pendingTab = 2;
		PackageTrackerExpress.trackInfo = new Shipment();
		TrackingPingService.pendingUpdates.clear();
		TrackingPingService.paused = false;
	}

	protected PackageTrackerExpress launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launcher);
		activity = (PackageTrackerExpress) Robolectric.buildActivity(PackageTrackerExpress.class, launcher).setup().get();
		assertEquals(PackageTrackerExpress.class.getName(), launcher.getComponent().getClassName());
		return activity;
	}

	/** Lets background tasks finish and their results reach the main thread. */
	protected static void waitUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the options menu as the framework does and picks the item, which must be shown. */
	protected void menu(int id) {
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.Tabhost)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertTrue(item.getTitle() + " shown", item.isVisible());
		activity.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a row of the package list and picks an entry of its context menu. */
	protected void longPress(int row, String entry) {
		ListView list = activity.findViewById(R.id.package_list);
		shadowOf(Looper.getMainLooper()).idle();
		View v = list.getChildAt(row);
		v.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + entry);
	}

	protected static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The shown dialog with that title, whichever was shown last. */
	protected static AlertDialog alertTitled(String title) {
		AlertDialog found = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) d).getTitle())) {
				found = (AlertDialog) d;
			}
		}
		assertNotNull("dialog " + title, found);
		return found;
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

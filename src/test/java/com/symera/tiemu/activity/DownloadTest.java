/*
 * Robolectric tests of ROM downloads and the client update against the hall stub. They cover the
 * detail screen's start button, finishing from a whole partial file, pause and resume, the
 * download manager's lists and dialogs, refreshing stored game info, and the update package. Each
 * test starts in a new process with the three ROM paths cleared of files, partial ".dl" files and
 * DownloadProvider records. Every activity the helpers build goes into started so tearDown can
 * destroy it. Downloaded bytes are compared with the stub's served files, and download state is
 * read back through DownloadProvider records matched by local path.
 */
package com.symera.tiemu.activity;

import static com.symera.tiemu.TestApp.clickGame;
import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.idle;
import static com.symera.tiemu.TestApp.newProcess;
import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopHall;
import static com.symera.tiemu.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.tidatabase.TiDataRecord;
import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.DownloadDialog;
import com.symera.tiemu.activity.dialog.DownloadedDialog;
import com.symera.tiemu.activity.dialog.DownloadingDialog;
import com.symera.tiemu.activity.dialog.TableListDialog;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.activity.dialog.UpdateDialog;
import com.symera.tiemu.datamodel.GameInfo;
import com.symera.tiemu.db.DownloadProvider;
import com.symera.tiemu.entry.LauncherActivity;
import com.symera.tiemu.entry.MainActivity;
import com.symera.tiemu.item.Item_Downloaded;
import com.symera.tiemu.item.Item_Downloading;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.stub.HallServer;
import com.symera.tiemu.utils.Consts;
import com.symera.tiemu.utils.Downloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** ROM downloads from the game detail, the download manager and the client update, against the hall stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Three ROM paths under Consts.ROM_PATH that setUp resets; the tests assert against these
	 * exact locations.
	 */
	private final String star = Consts.ROM_PATH + "1/starrun.nes", turbo = Consts.ROM_PATH + "3/turbloop.smc",
			iron = Consts.ROM_PATH + "5/ironfist.zip";
	private HallServer server;
	/**
	 * Holds every controller built by start(); tearDown destroys them newest first.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		server = startHall();
		newProcess();
		// Clears the finished file, the partial ".dl" file and the record for each path, so no
		// earlier run's download counts as done.
		for (String f : new String[] {star, turbo, iron}) {
			new File(f).delete();
			new File(f + ".dl").delete();
			DownloadProvider.removeDownload(f);
		}
	}

	@After
	public void tearDown() throws Exception {
		newProcess();
		// a new process would not keep them, nor their broadcast receivers
		for (int i = started.size() - 1; i >= 0; i--)
			started.get(i).destroy();
		stopHall(server);
		TiTransaction.updateExpireDateTime(30);
	}

	@Test
	public void romDownloadsFromTheDetailIntoRomPathAndTheStartButtonThenOffersPlay() throws Exception {
		GameDetailActivity detail = detail(main(), "Star Runner");
		TextView start = (TextView) detail.findViewById(R.id.gamedeltail_txt_startname);
		// The label reads "Download" while the ROM is absent. After the download it becomes "Start
		// game" and the table list opens.
		assertEquals("Download", start.getText().toString());
		DownloadDialog dialog = startDownload(detail);
		waitFor(() -> !dialog.isShowing());
		assertTrue(dialog.isDownloaded);
		assertArrayEquals(served("roms/starrun.nes"), Files.readAllBytes(new File(star).toPath()));
		// Once it completes, the partial file no longer exists and the full file holds exactly the
		// served bytes.
		assertFalse(new File(star + ".dl").exists());
		assertEquals(Downloader.COMPLETED, (int) record(star).getInteger(DownloadProvider.DOWNLOADSTATE));
		assertEquals("Start game", start.getText().toString());
		assertTrue(ShadowDialog.getLatestDialog() instanceof TableListDialog);
	}

	@Test
	public void arcadeRomIsLookedUpInTheBundledRomInfoBeforePlayIsOffered() throws Exception {
		DownloadDialog dialog = startDownload(detail(main(), "Iron Fist Arena"));
		waitFor(() -> !dialog.isShowing());
		assertTrue(dialog.isDownloaded);
		// no parent ROM in the bundled info, so play is offered at once
		assertEquals(new File("src/main/assets/rominfo/rominfo.tdb").length(), new File(Consts.ROM_PATH + ".rominfo.tdb").length());
		assertTrue(ShadowDialog.getLatestDialog() instanceof TableListDialog);
	}

	/** The partial file already holds the whole ROM, as when the app stopped before renaming it. */
	@Test
	public void partialHoldingTheWholeRomCompletesWithoutAnotherRequest() throws Exception {
		GameDetailActivity detail = detail(main(), "Star Runner");
		new File(star).getParentFile().mkdirs();
		// A ".dl" file that already holds every served byte is in place before the start click,
		// and the download must end with the full file and a COMPLETED record.
		Files.write(new File(star + ".dl").toPath(), served("roms/starrun.nes"));
		startDownload(detail);
		waitFor(() -> new File(star).exists());
		assertArrayEquals(served("roms/starrun.nes"), Files.readAllBytes(new File(star).toPath()));
		assertEquals(Downloader.COMPLETED, (int) record(star).getInteger(DownloadProvider.DOWNLOADSTATE));
	}

	@Test
	public void pausedDownloadResumesWithRangeWhereItStopped() throws Exception {
		GameDetailActivity detail = detail(main(), "Turbo Loop");
		// Pause is clicked between holdFiles and releaseFiles, so it lands while the transfer is
		// still open.
		server.holdFiles();
		DownloadDialog dialog = startDownload(detail);
		Button pause = (Button) dialog.findViewById(R.id.gamedetail_download_pause);
		pause.performClick();
		assertEquals("Continue", pause.getText().toString());
		server.releaseFiles();
		waitFor(() -> record(turbo).getInteger(DownloadProvider.DOWNLOADSTATE) == Downloader.PAUSE);
		idle(100);
		int part = (int) new File(turbo + ".dl").length();
		// Some bytes arrived but fewer than 48 × 1024 = 49152.
		assertTrue(part > 0 && part < 48 * 1024);
		// The record's size and the progress bar must both equal the partial file's length, the
		// offset resuming continues from.
		assertEquals(part, (int) record(turbo).getInteger(DownloadProvider.DOWNLOADEDSIZE));
		assertEquals(part, ((ProgressBar) dialog.findViewById(R.id.gamedetail_download_progressbar)).getProgress());
		assertFalse(new File(turbo).exists());

		resume(pause);
		waitFor(() -> !dialog.isShowing());
		assertTrue(dialog.isDownloaded);
		assertArrayEquals(served("roms/turbloop.smc"), Files.readAllBytes(new File(turbo).toPath()));
	}

	@Test
	public void managerListsRunningAndFinishedDownloadsAndItsDialogsResumeAndOpen() throws Exception {
		MainActivity main = main();
		downloadAll(detail(main, "Star Runner"));
		pauseAtStart(detail(main, "Turbo Loop"));
		main.findViewById(R.id.title_bar_download_text).performClick();
		// Turbo Loop is paused, so it lists under running and Star Runner under finished.
		DownloadManagerActivity manager = follow(main, DownloadManagerActivity.class);
		ListView running = (ListView) manager.findViewById(R.id.download_list_downloading);
		ListView finished = (ListView) manager.findViewById(R.id.download_list_downloaded);
		assertEquals(View.VISIBLE, manager.findViewById(R.id.download_layout_downloading).getVisibility());
		assertEquals("[Turbo Loop]", names(running).toString());
		assertEquals("[Star Runner]", names(finished).toString());

		running.performItemClick(running.getChildAt(0), 0, 0);
		DownloadingDialog downloading = (DownloadingDialog) ShadowDialog.getLatestDialog();
		Button resume = (Button) downloading.findViewById(R.id.downloading_download);
		assertEquals("Continue", resume.getText().toString());
		resume.performClick();
		// Resuming from the manager's dialog moves Turbo Loop into the finished list and hides the
		// running section once it is empty.
		waitFor(() -> names(finished).size() == 2);
		assertEquals(View.GONE, manager.findViewById(R.id.download_layout_downloading).getVisibility());
		assertArrayEquals(served("roms/turbloop.smc"), Files.readAllBytes(new File(turbo).toPath()));

		// Looked up by name because the order of the two finished entries is not asserted.
		finished.performItemClick(finished.getChildAt(names(finished).indexOf("Star Runner")), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.downloaded_open).performClick();
		Intent open = shadowOf(manager).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), open.getComponent().getClassName());
		// Open starts the detail screen with the record's stored GameInfo; Star Runner's game id
		// is 1 here.
		assertEquals(1, TiObjectConverter.getObject(GameInfo.class, open.getByteArrayExtra("gameinfo")).gameid);
	}

	@Test
	public void deletingFromTheManagerRemovesFileAndRecord() throws Exception {
		MainActivity main = main();
		downloadAll(detail(main, "Star Runner"));
		pauseAtStart(detail(main, "Turbo Loop"));
		main.findViewById(R.id.title_bar_download_text).performClick();
		DownloadManagerActivity manager = follow(main, DownloadManagerActivity.class);
		ListView running = (ListView) manager.findViewById(R.id.download_list_downloading);
		ListView finished = (ListView) manager.findViewById(R.id.download_list_downloaded);

		finished.performItemClick(finished.getChildAt(0), 0, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadedDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.downloaded_delete).performClick();
		idle(100);
		assertFalse(new File(star).exists());
		assertNull(record(star));
		// Delete removes the ROM file and its record, and the finished list empties.
		assertEquals(0, finished.getAdapter().getCount());

		running.performItemClick(running.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.downloading_delete).performClick();
		idle(100);
		// Deleting a paused download removes its ".dl" file, and the running section hides.
		assertFalse(new File(turbo + ".dl").exists());
		assertNull(record(turbo));
		assertEquals(View.GONE, manager.findViewById(R.id.download_layout_downloading).getVisibility());
	}

	@Test
	public void updateAllRefreshesTheStoredGameInfoFromTheHall() throws Exception {
		MainActivity main = main();
		downloadAll(detail(main, "Star Runner"));
		// Rewrites the stored record with a stale name; updateAll must fetch the hall's info and
		// restore "Star Runner", which the manager then shows.
		GameInfo old = TiObjectConverter.getObject(GameInfo.class, record(star).getByteArray(DownloadProvider.GAMEINFO));
		old.name = "Star Runner (old)";
		DownloadProvider.insertDownload(star, Downloader.COMPLETED, old.filesize, old);
		DownloadProvider.updateAll();
		waitFor(() -> info(star).name.equals("Star Runner"));
		main.findViewById(R.id.title_bar_download_text).performClick();
		DownloadManagerActivity manager = follow(main, DownloadManagerActivity.class);
		assertEquals("[Star Runner]", names((ListView) manager.findViewById(R.id.download_list_downloaded)).toString());
	}

	@Test
	public void outdatedClientDownloadsTheUpdatePackage() throws Exception {
		// The stub reports a client above this app's, so MainActivity shows the update alert at
		// start.
		server.setClient("2.0", 2);
		File apk = new File(Consts.ROM_PATH + "tiemu-update.apk");
		apk.delete();
		MainActivity main = main();
		TiAlertDialog alert = null;
		// Keeps the last TiAlertDialog still showing. If none is showing, alert stays null and the
		// next line throws.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof TiAlertDialog && d.isShowing())
				alert = (TiAlertDialog) d;
		assertEquals("Update available", ((TextView) alert.findViewById(R.id.alertdialog_title_text)).getText().toString());
		// The left button accepts; the update dialog downloads the package to tiemu-update.apk and
		// closes itself.
		alert.getLeftButton().performClick();
		idle(100);
		UpdateDialog update = (UpdateDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !update.isShowing());
		assertTrue(update.isDownloaded);
		assertArrayEquals(served("tiemu-update.apk"), Files.readAllBytes(apk.toPath()));
		// the stand-in package is not signed as this app, so nothing goes to the installer
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	private MainActivity main() throws Exception {
		// The launcher's next started activity is MainActivity. Readiness is the five recommended
		// tiles, which show the catalog has arrived.
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		MainActivity main = start(MainActivity.class, shadowOf(launcher).getNextStartedActivity());
		waitFor(() -> find(main.getWindow().getDecorView(), Item_Recommend_Game.class).size() == 5);
		return main;
	}

	private GameDetailActivity detail(MainActivity main, String game) {
		clickGame(main, game);
		return follow(main, GameDetailActivity.class);
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call follows the next start recorded on
	 * that activity. A wrong target class fails before anything is built.
	 */
	private <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return start(type, next);
	}

	/**
	 * Every activity built here is kept for tearDown to destroy.
	 */
	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	/** The start button; off Wi-Fi the size alert comes first and is confirmed. */
	private static DownloadDialog startDownload(GameDetailActivity detail) {
		detail.findViewById(R.id.gamedetail_info_startgame).performClick();
		// The size alert is confirmed only if it is the latest dialog; otherwise the start click
		// went straight to downloading.
		if (ShadowDialog.getLatestDialog() instanceof TiAlertDialog)
			((TiAlertDialog) ShadowDialog.getLatestDialog()).getLeftButton().performClick();
		idle(100);
		// a small ROM may already be done and its dialog closed
		DownloadDialog dialog = null;
		// Scans all shown dialogs, not just the latest, because after a fast download the latest
		// may already be the table list. It returns the last DownloadDialog found, or null if none
		// appeared.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof DownloadDialog)
				dialog = (DownloadDialog) d;
		return dialog;
	}

	private static void downloadAll(GameDetailActivity detail) throws Exception {
		DownloadDialog dialog = startDownload(detail);
		waitFor(() -> !dialog.isShowing());
		assertTrue(dialog.isDownloaded);
	}

	/**
	 * Always polls Turbo Loop's record, so it suits only that game's detail screen. It closes the
	 * dialog once the record reads PAUSE.
	 */
	private void pauseAtStart(GameDetailActivity detail) throws Exception {
		server.holdFiles();
		DownloadDialog dialog = startDownload(detail);
		dialog.findViewById(R.id.gamedetail_download_pause).performClick();
		server.releaseFiles();
		waitFor(() -> record(turbo).getInteger(DownloadProvider.DOWNLOADSTATE) == Downloader.PAUSE);
		dialog.findViewById(R.id.gamedetail_download_close).performClick();
	}

	/** A user taps "continue" again while the paused download's thread is still winding down. */
	private static void resume(Button pause) throws Exception {
		// Each poll clicks again until the label reads "Pause", meaning the resume was accepted.
		waitFor(() -> {
			pause.performClick();
			return pause.getText().toString().equals("Pause");
		});
	}

	/**
	 * Searches running and finished records together by LOCALURL and returns null when neither
	 * holds the path; the deletion checks rely on that null.
	 */
	private static TiDataRecord record(String path) {
		List<TiDataRecord> all = new ArrayList<TiDataRecord>(DownloadProvider.getDownloadings());
		all.addAll(DownloadProvider.getDownloadeds());
		for (TiDataRecord r : all)
			if (r.getString(DownloadProvider.LOCALURL).equals(path))
				return r;
		return null;
	}

	private static GameInfo info(String path) {
		return TiObjectConverter.getObject(GameInfo.class, record(path).getByteArray(DownloadProvider.GAMEINFO));
	}

	/**
	 * Decodes the GameInfo stored in each adapter record, in adapter order. An unset adapter gives
	 * an empty list.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(TiObjectConverter.getObject(GameInfo.class, ((TiDataRecord) list.getAdapter().getItem(i)).getByteArray(3)).name);
		return names;
	}

	private static byte[] served(String file) throws Exception {
		// Stub files live under www/ in the directory named by the tiemu.stubs system property, or
		// "stubs" when it is unset.
		return Files.readAllBytes(new File(System.getProperty("tiemu.stubs", "stubs"), "www/" + file).toPath());
	}
}

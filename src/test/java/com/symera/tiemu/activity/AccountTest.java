/*
 * Drives the app's account features under Robolectric against a local HallServer: binding and
 * unbinding a login, buying point packs, unlocking a game with points, collecting message rewards
 * and the about screen. setUp starts the hall, empties the message store and resets the
 * once-a-process model check. Each test then reaches its screen from a fresh launch through
 * main(), and follow() builds every activity the app starts. The looper is advanced by idle and
 * waitFor, while QR and page links are fetched over HTTP by get(). Most checks compare the
 * client's SymeraUser with the server's record of the same user.
 */
package com.symera.tiemu.activity;

import static com.symera.tiemu.TestApp.find;
import static com.symera.tiemu.TestApp.idle;
import static com.symera.tiemu.TestApp.launch;
import static com.symera.tiemu.TestApp.newProcess;
import static com.symera.tiemu.TestApp.startHall;
import static com.symera.tiemu.TestApp.stopHall;
import static com.symera.tiemu.TestApp.text;
import static com.symera.tiemu.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilerix.ticommon.ticonnection.TiTransaction;
import com.brilerix.tidatabase.TiDataRecord;
import com.symera.tiemu.R;
import com.symera.tiemu.activity.dialog.MessageDetailDialog;
import com.symera.tiemu.activity.dialog.TiAlertDialog;
import com.symera.tiemu.db.MessageProvider;
import com.symera.tiemu.entry.MainActivity;
import com.symera.tiemu.entry.SymeraUser;
import com.symera.tiemu.item.Item_Recommend_Game;
import com.symera.tiemu.stub.HallServer;
import com.symera.tiemu.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Account, points, purchases and messages, from the program's start against the hall stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Started in each setUp and stopped in tearDown; tests read the server-side user record from
	 * it and set points on it.
	 */
	private HallServer server;

	@Before
	public void setUp() throws Exception {
		server = startHall();
		// Empties the store so that only the three messages fetched after log-on are listed, which
		// the counts of 3 in the message tests rely on.
		MessageProvider.clearMessage();
		// Must run before launch so that the model check runs again, as it would in a new process.
		newProcess();
	}

	@After
	public void tearDown() {
		// The installed flag is static in WXAPIFactory; tests that set it would otherwise pass it
		// on to later tests, which expect no app.
		WXAPIFactory.setWXAppInstalled(false);
		stopHall(server);
		// Sets the transaction expiry back to 30 so that no test carries a changed value into the
		// next one.
		TiTransaction.updateExpireDateTime(30);
	}

	/** Settings → account: the WeChat app gets the sign-in; without it the QR page, whose scan binds; recharge then opens the packs. */
	@Test
	public void profileBindsWeChatByTheQrPageAndOpensRecharge() throws Exception {
		ProfileActivity profile = profile(main());
		long id = SymeraUser.getInstance().userid;
		assertEquals("Bind WeChat", text(profile, R.id.profile_bind_weixin_btn));
		profile.findViewById(R.id.profile_recharge_btn).performClick();
		// Before binding, recharge starts no activity; after binding, the same click opens
		// ProductActivity.
		assertNull(shadowOf(profile).getNextStartedActivity());
		// with a WeChat app the sign-in goes to it (the stand-in app never answers)
		WXAPIFactory.setWXAppInstalled(true);
		profile.findViewById(R.id.profile_bind_weixin_btn).performClick();
		// The sign-in request sent through the SDK asks for the snsapi_userinfo scope, and the
		// wait overlay stays up because no answer comes.
		assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.getLastReq()).scope);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_wait_framelayout).getVisibility());
		// Switched off again so that bindWeChat takes the QR-page path.
		WXAPIFactory.setWXAppInstalled(false);

		bindWeChat(profile);
		assertEquals("WeChat " + id, text(profile, R.id.profile_name_text));
		assertEquals("Unbind", text(profile, R.id.profile_bind_weixin_btn));
		assertEquals(View.GONE, profile.findViewById(R.id.profile_bind_qq_btn).getVisibility());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.profile_webview_qr_bg_framelayout).getVisibility());
		profile.findViewById(R.id.profile_recharge_btn).performClick();
		assertEquals(ProductActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	/** Binding QQ by its authorisation page and unbinding change the user on both sides. */
	@Test
	public void qqBindAndUnbindChangeTheUser() throws Exception {
		ProfileActivity profile = profile(main());
		long id = SymeraUser.getInstance().userid;
		profile.findViewById(R.id.profile_bind_qq_btn).performClick();
		WebView page = (WebView) profile.findViewById(R.id.profile_qq_qr_webview);
		// The authorisation page loads asynchronously; waitFor advances the looper until the
		// WebView has a URL.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		// what the page's script hands to the app
		Matcher m = Pattern.compile("setUserInfo\\('(.*)'\\)").matcher(get(shadowOf(page).getLastLoadedUrl()));
		// m captures the argument of the setUserInfo('...') call in the fetched page, which is
		// then handed to the JavaScript interface as the page's script would.
		assertTrue(m.find());
		((ProfileActivity.UserInterface) shadowOf(page).getJavascriptInterface("UserInterface")).setUserInfo(m.group(1));
		waitFor(() -> text(profile, R.id.profile_bind_weixin_btn).equals("Unbind"));
		assertTrue(SymeraUser.getInstance().isBinded());
		assertEquals("QQ " + id, text(profile, R.id.profile_name_text));
		// The server stores the openid as "qq" followed by the user id, which shows that the bind
		// reached it.
		assertEquals("qq" + id, server.user(id).openid);

		// The left button of the confirmation dialog confirms the unbind, which clears the
		// server's openid and restores the Player name.
		profile.findViewById(R.id.profile_bind_weixin_btn).performClick();
		((TiAlertDialog) ShadowDialog.getLatestDialog()).getLeftButton().performClick();
		waitFor(() -> text(profile, R.id.profile_bind_weixin_btn).equals("Bind WeChat"));
		assertFalse(SymeraUser.getInstance().isBinded());
		assertNull(server.user(id).openid);
		assertEquals("Player" + id, text(profile, R.id.profile_name_text));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_bind_qq_btn).getVisibility());
	}

	/** A link off the QQ page's host opens in the browser, away from the page that can bind the account. */
	@Test
	public void qqPageLinkToAnotherSiteOpensInTheBrowser() throws Exception {
		ProfileActivity profile = profile(main());
		profile.findViewById(R.id.profile_bind_qq_btn).performClick();
		WebView page = (WebView) profile.findViewById(R.id.profile_qq_qr_webview);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		String auth = shadowOf(page).getLastLoadedUrl();
		// Calls the client's override directly, as the WebView would on a link click; the loaded
		// URL staying on the auth page shows the link was not opened in place.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://help.example.org/");
		assertEquals(auth, shadowOf(page).getLastLoadedUrl());
		Intent browser = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://help.example.org/", browser.getDataString());
	}

	/** The packs list, WeChat pay: a QR code of the order, then the app's signed PayReq; WeChat's cancel answer is shown. */
	@Test
	public void weChatPayShowsTheOrderQrSendsASignedRequestAndShowsTheOutcome() throws Exception {
		ProductActivity products = products();
		ListView list = (ListView) products.findViewById(R.id.product_list);
		assertEquals("100 points", ((TextView) list.getChildAt(0).findViewById(R.id.product_txt_name)).getText().toString());
		assertEquals("Price: 6.0 yuan", ((TextView) list.getChildAt(0).findViewById(R.id.product_txt_description)).getText().toString());
		// Picks the second pack; the dialog's left button chooses the WeChat payment, which opens
		// ProductDetailActivity.
		list.performItemClick(list.getChildAt(1), 1, 0);
		((TiAlertDialog) ShadowDialog.getLatestDialog()).getLeftButton().performClick();
		ProductDetailActivity detail = follow(products, ProductDetailActivity.class);
		ImageView qr = (ImageView) detail.findViewById(R.id.product_detail_qr);
		waitFor(() -> qr.getDrawable() instanceof BitmapDrawable);
		// The order's QR code arrives as a 500-pixel-wide bitmap.
		assertEquals(500, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());

		detail.findViewById(R.id.product_detail_recharge_btn).performClick();
		// Without the app installed, the pay button only shows a toast; the PayReq is sent once
		// the flag is set.
		assertEquals("Please install WeChat first", ShadowToast.getTextOfLatestToast());
		WXAPIFactory.setWXAppInstalled(true);
		detail.findViewById(R.id.product_detail_recharge_btn).performClick();
		waitFor(() -> WXAPIFactory.getLastReq() instanceof PayReq);
		PayReq req = (PayReq) WXAPIFactory.getLastReq();
		// The prepay id starts with "wx" followed by the user id, nonceStr has 32 characters and
		// sign is 32 uppercase hex digits.
		assertTrue(req.prepayId.startsWith("wx" + SymeraUser.getInstance().userid));
		assertEquals(32, req.nonceStr.length());
		assertTrue(req.sign.matches("[0-9A-F]{32}"));

		// Builds the answer intent that WXPayEntryActivity receives, with command type 5 and error
		// code -2; the detail screen shows this as "Payment cancelled".
		Intent answer = new Intent(detail, WXPayEntryActivity.class).putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", -2);
		Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
		idle(100);
		assertEquals("Payment cancelled", text(detail, R.id.pay_waiting_text));
		// After 2000 ms the waiting overlay is hidden, and neither the client nor the server has
		// gained points.
		idle(2000);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.pay_waiting_layout).getVisibility());
		assertEquals(0, SymeraUser.getInstance().point);
		assertEquals(0, server.user(SymeraUser.getInstance().userid).point);
	}

	/** Alipay: without the Alipay app the order's QR page; with it the signed order goes to PayTask, which comes back unpaid. */
	@Test
	public void unpaidAlipayPurchaseChangesNoPoints() throws Exception {
		ProductActivity products = products();
		ListView list = (ListView) products.findViewById(R.id.product_list);
		// The first pack with the right button: without the payment package installed, the order
		// shows in a WebView whose HTML holds the pack name and price.
		list.performItemClick(list.getChildAt(0), 0, 0);
		((TiAlertDialog) ShadowDialog.getLatestDialog()).getRightButton().performClick();
		WebView page = (WebView) products.findViewById(R.id.product_alipay_qr_webview);
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(page).getLastLoadData().data.contains("100 points, 6.0"));

		PackageInfo alipay = new PackageInfo();
		// Installing this package name in the shadow package manager makes the app treat the
		// payment app as present, so the third pack takes the PayTask path.
		alipay.packageName = "com.eg.android.AlipayGphone";
		shadowOf(products.getPackageManager()).installPackage(alipay);
		list.performItemClick(list.getChildAt(2), 2, 0);
		((TiAlertDialog) ShadowDialog.getLatestDialog()).getRightButton().performClick();
		waitFor(() -> "Payment cancelled".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, products.findViewById(R.id.pay_waiting_layout).getVisibility());
		// The extra idle lets any late point update arrive before the checks that none happened.
		idle(500);
		assertEquals(0, SymeraUser.getInstance().point);
		assertEquals(0, server.user(SymeraUser.getInstance().userid).point);
	}

	/** A game's detail → unlock: with the points the test gives, orderGame unlocks it and takes them. */
	@Test
	public void gameUnlockBuysOnlinePlayWithPoints() throws Exception {
		MainActivity main = main();
		bindWeChat(profile(main));
		long id = SymeraUser.getInstance().userid;
		// Points are set on the server only; waitFor holds until the client's SymeraUser shows the
		// new total.
		server.setPoints(id, 130);
		waitFor(() -> SymeraUser.getInstance().point == 130);
		GameUnlockActivity unlock = unlockScreen(main);
		assertEquals("Points: 130", text(unlock, R.id.gameunlock_myinfo));
		assertTrue(text(unlock, R.id.gameunlock_info_description).startsWith("Game pass 30 days"));
		// The unlock costs 100 points here: 130 before and 30 after on both sides, and the detail
		// then reads "Left: 30 days".
		order(unlock);
		waitFor(unlock::isFinishing);
		idle(100);
		assertEquals("Game unlocked", ShadowToast.getTextOfLatestToast());
		assertEquals(30, SymeraUser.getInstance().point);
		assertEquals(30, server.user(id).point);
		// the detail now shows the game unlocked
		GameDetailActivity detail = detail(main);
		waitFor(() -> text(detail, R.id.gamedetail_info_unlock_text).equals("Left: 30 days"));
		assertFalse(detail.findViewById(R.id.gamedetail_info_unlock).isClickable());
	}

	/** Too few points: the server's refusal code shows as its own message, nothing is taken, the game stays locked. */
	@Test
	public void orderGameWithTooFewPointsShowsTheRefusal() throws Exception {
		MainActivity main = main();
		bindWeChat(profile(main));
		long id = SymeraUser.getInstance().userid;
		// 99 is one point short of the 100 that the unlock takes in the previous test.
		server.setPoints(id, 99);
		waitFor(() -> SymeraUser.getInstance().point == 99);
		GameUnlockActivity unlock = unlockScreen(main);
		order(unlock);
		waitFor(unlock::isFinishing);
		idle(100);
		assertEquals("Not enough points", ShadowToast.getTextOfLatestToast());
		assertEquals(99, SymeraUser.getInstance().point);
		assertEquals(99, server.user(id).point);
		GameDetailActivity detail = detail(main);
		// The unlock control keeps its click listener, so the game is still locked; after a
		// successful unlock it is not clickable.
		waitFor(() -> detail.findViewById(R.id.gamedetail_info_unlock).hasOnClickListeners());
	}

	/** Messages fetched after log-on mark the title bar; the list opens, and a reward message's collect adds its points once. */
	@Test
	public void messagesMarkTheTitleBarAndARewardIsCollectedOnce() throws Exception {
		MainActivity main = main();
		TextView mark = (TextView) main.findViewById(R.id.title_bar_message_text);
		// The title bar's message text changes to the message_new string once the messages have
		// arrived after log-on.
		waitFor(() -> main.getString(R.string.message_new).equals(mark.getText().toString()));
		mark.performClick();
		// The new-message flag is already cleared by the click, before the list activity is built.
		assertFalse(SymeraUser.getInstance().hasNewMessage());
		MessageManagerActivity messages = follow(main, MessageManagerActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.messages_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("A gift for new players: collect 50 points.",
				((TextView) list.getChildAt(0).findViewById(R.id.message_txt_description)).getText().toString());

		// Position 0 is the 50-point gift; its dialog shows the OK button, which collects the
		// points and closes the dialog.
		MessageDetailDialog gift = open(list, 0);
		assertEquals(View.VISIBLE, gift.findViewById(R.id.alertdialog_ok_btn).getVisibility());
		gift.findViewById(R.id.alertdialog_ok_btn).performClick();
		assertFalse(gift.isShowing());
		long id = SymeraUser.getInstance().userid;
		waitFor(() -> SymeraUser.getInstance().point == 50);
		assertEquals(50, server.user(id).point);
		// a second collect is refused
		open(list, 0).findViewById(R.id.alertdialog_ok_btn).performClick();
		// Gives the second collect's request 1000 ms to return; both totals must still be 50.
		idle(1000);
		assertEquals(50, SymeraUser.getInstance().point);
		assertEquals(50, server.user(id).point);

		MessageDetailDialog plain = open(list, 1);
		// Position 1 carries no reward, so its dialog hides the collect button.
		assertEquals(View.GONE, plain.findViewById(R.id.alertdialog_ok_btn).getVisibility());
	}

	/** A read message keeps its mark in the store and shows read in a new list. */
	@Test
	public void readMarksPersist() throws Exception {
		MainActivity main = main();
		// Waits until all three messages are stored, then builds the list activity directly
		// instead of going through the title bar.
		waitFor(() -> MessageProvider.getAllMessages().size() == 3);
		MessageManagerActivity messages = Robolectric.buildActivity(MessageManagerActivity.class).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.messages_list);
		// The colour of an unread name, kept for comparison with the new list.
		int unread = ((TextView) list.getChildAt(1).findViewById(R.id.message_txt_name)).getCurrentTextColor();
		open(list, 1).dismiss();
		List<Boolean> read = new ArrayList<Boolean>();
		// The read flag is the READMASK bit of each record's TYPE byte; only message 1, the one
		// opened, has it set.
		for (TiDataRecord r : MessageProvider.getAllMessages())
			read.add((r.getByte(MessageProvider.TYPE) & MessageProvider.READMASK) != 0);
		assertEquals("[false, true, false]", read.toString());
		MessageManagerActivity again = Robolectric.buildActivity(MessageManagerActivity.class).setup().get();
		ListView list2 = (ListView) again.findViewById(R.id.messages_list);
		// A fresh activity reads the store again: message 1 is drawn in gray_message and message 0
		// keeps the unread colour.
		assertEquals(main.getResources().getColor(R.color.gray_message), ((TextView) list2.getChildAt(1).findViewById(R.id.message_txt_name)).getCurrentTextColor());
		assertEquals(unread, ((TextView) list2.getChildAt(0).findViewById(R.id.message_txt_name)).getCurrentTextColor());
	}

	/** Settings → about: the version, and the contact actions. */
	@Test
	public void aboutShowsTheVersionAndTheContacts() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.mycocav_about_image).performClick();
		AboutActivity about = follow(main, AboutActivity.class);
		assertEquals("Version : 1.0", text(about, R.id.about_version_text));
		about.findViewById(R.id.about_qq_text).performClick();
		ClipboardManager clip = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
		// Tapping the QQ line copies its number to the clipboard, and tapping the email line
		// starts an ACTION_SENDTO intent with a mailto URI.
		assertEquals("123456789", clip.getPrimaryClip().getItemAt(0).getText().toString());
		about.findViewById(R.id.about_email_text).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:contact@studio.example", mail.getData().toString());
	}

	// ---- helpers

	private static MainActivity main() throws Exception {
		// Returns only after log-on has finished and the account icon exists, since profile()
		// clicks that icon straight away.
		MainActivity main = launch();
		waitFor(() -> SymeraUser.getInstance() != null && SymeraUser.getInstance().logoned
				&& main.findViewById(R.id.mycocav_account_image) != null);
		return main;
	}

	private static ProfileActivity profile(MainActivity main) {
		main.findViewById(R.id.mycocav_account_image).performClick();
		return follow(main, ProfileActivity.class);
	}

	/** The QR page's link is what scanning the code opens. */
	private static void bindWeChat(ProfileActivity profile) throws Exception {
		profile.findViewById(R.id.profile_bind_weixin_btn).performClick();
		WebView qr = (WebView) profile.findViewById(R.id.profile_wechat_qr_webview);
		waitFor(() -> shadowOf(qr).getLastLoadData() != null);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_webview_qr_bg_framelayout).getVisibility());
		// The QR page's HTML carries the scan link as an href; fetching it over HTTP does what a
		// scan would, and the server then binds the account.
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(qr).getLastLoadData().data);
		assertTrue(m.find());
		get(m.group(1));
		// The bind counts as done on the client once the button reads Unbind.
		waitFor(() -> text(profile, R.id.profile_bind_weixin_btn).equals("Unbind"));
	}

	/**
	 * Binds first, because recharge opens nothing for an unbound account.
	 */
	private ProductActivity products() throws Exception {
		ProfileActivity profile = profile(main());
		bindWeChat(profile);
		profile.findViewById(R.id.profile_recharge_btn).performClick();
		ProductActivity products = follow(profile, ProductActivity.class);
		ListView list = (ListView) products.findViewById(R.id.product_list);
		// Waits for three child views so that callers can use getChildAt(0) to getChildAt(2).
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
		return products;
	}

	private static GameDetailActivity detail(MainActivity main) throws Exception {
		// Retries until the recommended row named Star Runner is on screen; the result of
		// performClick ends the wait.
		waitFor(() -> {
			for (Item_Recommend_Game g : find(main.getWindow().getDecorView(), Item_Recommend_Game.class))
				if (g.getTextView().getText().toString().equals("Star Runner"))
					return g.performClick();
			return false;
		});
		return follow(main, GameDetailActivity.class);
	}

	private static GameUnlockActivity unlockScreen(MainActivity main) throws Exception {
		GameDetailActivity detail = detail(main);
		View unlock = detail.findViewById(R.id.gamedetail_info_unlock);
		// The listener is set only after the screen has loaded, and performClick without a
		// listener does nothing.
		waitFor(unlock::hasOnClickListeners);
		unlock.performClick();
		GameUnlockActivity screen = follow(detail, GameUnlockActivity.class);
		// Waits for the description to be filled in, so the screen has its data before order()
		// clicks.
		waitFor(() -> text(screen, R.id.gameunlock_info_description).length() > 0);
		return screen;
	}

	private static void order(GameUnlockActivity unlock) {
		// The unlock button opens a confirmation dialog, whose left button places the order.
		unlock.findViewById(R.id.gameunlock_unlock_button).performClick();
		((TiAlertDialog) ShadowDialog.getLatestDialog()).getLeftButton().performClick();
	}

	/**
	 * performItemClick needs the laid-out child at that position; the dialog it opens is taken as
	 * the latest one shown.
	 */
	private static MessageDetailDialog open(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, 0);
		return (MessageDetailDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idles 100 ms so that posted startActivity calls run, checks that the next started intent
	 * names the expected class, then builds that activity from it through setup().
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		idle(100);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * A blocking GET that returns the body as UTF-8 text; an HTTP error status makes
	 * getInputStream throw, which fails the test.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}

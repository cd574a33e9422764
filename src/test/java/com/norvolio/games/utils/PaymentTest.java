/*
 * Tests Payment's static routing under Robolectric: Init with a main channel and others, buying by
 * direct call or PAY message, the success, failure and cancel callbacks, quit, more games, and
 * messages passed on to the current channel. Each test registers counting Channel subclasses, sets
 * the SIM operator the TelephonyManager reports, and runs the main looper until idle so posted
 * work is done before asserting. What reached the game is read back from the UnityPlayer log tag,
 * and dialogs from ShadowAlertDialog.
 */
package com.norvolio.games.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	/** A test's own channel: counts what Payment asks of it, and pays only when the test says so. */
	static class Channel extends Payment {
		/**
		 * Call counters for init, payProduct and moreGames. quits is what quit returns, and
		 * received keeps the what of the last message passed on.
		 */
		int inits;
		int payments;
		int moreGames;
		boolean quits;
		int received;

		Channel(PaymentType type) {
			paymentType = type;
		}

		@Override
		protected void init() {
			inits++;
		}

		@Override
		protected void payProduct() {
			payments++;
		}

		@Override
		protected boolean quit() {
			// The quit test shows that true here leaves no dialog, while false makes Payment show
			// its own exit confirmation.
			return quits;
		}

		@Override
		protected boolean moreGames() {
			moreGames++;
			return true;
		}

		@Override
		protected void handleMessage(Message msg) {
			received = msg.what;
		}
	}

	private Activity activity;
	private Handler handler;

	@Before
	public void setUp() throws Exception {
		// paymentList is a private static Vector that all tests share, so it is cleared by
		// reflection before each test; otherwise channels from earlier tests would stay
		// registered.
		Field list = Payment.class.getDeclaredField("paymentList");
		list.setAccessible(true);
		((Vector<?>) list.get(null)).clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Acts as the game's handler: each message posted to it goes to Payment.HandleMessage on
		// the main looper.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Payment.HandleMessage(msg);
			}
		};
	}

	/**
	 * The operator is set before Init because the init tests show that Init picks which channels
	 * to initialise from it.
	 */
	private void init(String simOperator, Payment main, Payment... others) {
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator(simOperator);
		Payment.Init(activity, handler, main, others);
	}

	private static void idle() {
		// Runs everything posted to the main looper, since Payment's results to the game and its
		// dialogs arrive that way.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PaymentData product(PaymentType type) {
		PaymentData pd = new PaymentData();
		pd.paymentType = type;
		pd.productName = "金币";
		pd.productCode = "P001";
		pd.productPrice = "6.00";
		return pd;
	}

	/** The last message the game received through the Unity stand-in. */
	private static String unityMessage() {
		// Takes the newest entry, so each check sees only the latest message; this throws if
		// nothing was logged.
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("UnityPlayer");
		return items.get(items.size() - 1).msg;
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void initRunsTheChannelsThatTheSimCarrierCanUse() {
		Channel cu = new Channel(PaymentType.CU);
		Channel mm = new Channel(PaymentType.MM);
		Channel gb = new Channel(PaymentType.GB);
		Channel ct = new Channel(PaymentType.CT);
		Channel other = new Channel(PaymentType.DEFAULT);
		// With operator 46002, MM, GB and the DEFAULT channel are each expected to initialise
		// once, while CU and CT are not.
		init("46002", cu, mm, gb, ct, other);

		assertEquals(0, cu.inits);
		assertEquals(1, mm.inits);
		assertEquals(1, gb.inits);
		assertEquals(0, ct.inits);
		assertEquals(1, other.inits);
	}

	@Test
	public void unknownOperatorInitsOnlyCarrierFreeChannelsButALoneMainAlways() {
		Channel mm = new Channel(PaymentType.MM);
		Channel other = new Channel(PaymentType.DEFAULT);
		// The operator matches no carrier, so only the DEFAULT channel initialises; a lone main
		// channel of type CT still initialises.
		init("310260", mm, other);
		assertEquals(0, mm.inits);
		assertEquals(1, other.inits);

		Channel lone = new Channel(PaymentType.CT);
		init("310260", lone);
		assertEquals(1, lone.inits);
	}

	@Test
	public void payMessageBuysFromTheFirstChannelOfItsType() {
		Channel main = new Channel(PaymentType.MM);
		Channel first = new Channel(PaymentType.CU);
		Channel second = new Channel(PaymentType.CU);
		// Of two CU channels, only the first gets the purchase and the product fields, and the MM
		// main is not asked.
		init("46001", main, first, second);

		handler.obtainMessage(Payment.PAY, product(PaymentType.CU)).sendToTarget();
		idle();

		assertEquals(0, main.payments);
		assertEquals(1, first.payments);
		assertEquals(0, second.payments);
		assertEquals("金币", first.productName);
		assertEquals("P001", first.productCode);
		assertEquals("6.00", first.productPrice);
	}

	@Test
	public void defaultBuysFromTheFirstRegisteredChannel() {
		Channel main = new Channel(PaymentType.MM);
		Channel other = new Channel(PaymentType.DEFAULT);
		// A DEFAULT product goes to the main channel, the first one given to Init, not to the
		// channel whose own type is DEFAULT.
		init("46000", main, other);

		Payment.PayProduct(product(PaymentType.DEFAULT));
		assertEquals(1, main.payments);
		assertEquals(0, other.payments);
	}

	@Test
	public void buyingFailsWithoutAChannelOfTheTypeOrItsPayProduct() {
		init("46000", new Channel(PaymentType.MM));
		// No CT channel is registered, so the game gets a failure and a dialog shows the same
		// text.
		Payment.PayProduct(product(PaymentType.CT));
		idle();
		assertEquals("EventListener.PurchaseFailedEvent(未注册支付渠道CT)", unityMessage());
		assertEquals("未注册支付渠道CT", dialogMessage());

		// A plain Payment has no payProduct of its own, so the failure text carries an Exception
		// prefix.
		Payment bare = new Payment();
		bare.paymentType = PaymentType.GB;
		init("46000", bare);
		Payment.PayProduct(product(PaymentType.GB));
		idle();
		assertEquals("EventListener.PurchaseFailedEvent(Exception: 未实现支付方法\"payProduct\")",
				unityMessage());
	}

	@Test
	public void successReachesTheGameWithTheDialogWhenAsked() {
		Channel main = new Channel(PaymentType.GB);
		init("46007", main);
		Payment.PayProduct(product(PaymentType.DEFAULT));

		// Without the flag, the game gets type|code and no dialog appears; with true, a dialog
		// names the product from the last purchase.
		main.onSuccess("P001");
		idle();
		assertEquals("EventListener.PurchaseSuccessEvent(GB|P001)", unityMessage());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		main.onSuccess("P001", true);
		idle();
		assertEquals("恭喜您成功支付“金币”", dialogMessage());
	}

	@Test
	public void failureSendsTheMessageOrTheRetryText() {
		Channel main = new Channel(PaymentType.CU);
		init("46001", main);

		// The false flag sends the text with no dialog. The no-argument call and an empty text
		// both fall back to the retry text, and the no-argument call also shows it in a dialog.
		Payment.onFailed("余额不足", false);
		idle();
		assertEquals("EventListener.PurchaseFailedEvent(余额不足)", unityMessage());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Payment.onFailed();
		idle();
		assertEquals("EventListener.PurchaseFailedEvent(暂时无法支付，请稍后重试！)", unityMessage());
		assertEquals("暂时无法支付，请稍后重试！", dialogMessage());

		Payment.onFailed("");
		idle();
		assertEquals("EventListener.PurchaseFailedEvent(暂时无法支付，请稍后重试！)", unityMessage());
	}

	@Test
	public void cancelReachesTheGame() {
		init("46003", new Channel(PaymentType.CT));
		Payment.onCancel();
		idle();
		assertEquals("EventListener.PurchaseCancelEvent()", unityMessage());
	}

	@Test
	public void quitAsksTheMainChannelThenConfirms() {
		Channel main = new Channel(PaymentType.MM);
		main.quits = true;
		init("46000", main);
		// If the main channel's quit returns true, nothing is shown; if it returns false, a
		// confirmation appears and its positive button finishes the activity.
		Payment.HandleMessage(Payment.QUIT);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		main.quits = false;
		Payment.HandleMessage(Payment.QUIT);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出游戏吗？", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moreGamesReachesTheMainChannel() {
		Channel main = new Channel(PaymentType.MM);
		init("46000", main, new Channel(PaymentType.GB));
		// The main channel handles more games, so its counter reaches one.
		Payment.HandleMessage(Payment.MORE_GAMES);
		assertEquals(1, main.moreGames);
	}

	@Test
	public void otherMessagesReachTheCurrentChannel() {
		Channel main = new Channel(PaymentType.MM);
		Channel cu = new Channel(PaymentType.CU);
		init("46001", main, cu);
		// Buying the CU product makes CU the current channel, so message 42 reaches CU and not the
		// main channel.
		Payment.PayProduct(product(PaymentType.CU));

		handler.sendEmptyMessage(42);
		idle();
		assertEquals(0, main.received);
		assertEquals(42, cu.received);
	}
}

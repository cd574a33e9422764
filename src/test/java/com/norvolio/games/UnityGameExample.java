package com.norvolio.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvolio.games.tel.MainActivity;
import com.norvolio.games.utils.Payment;
import com.norvolio.games.utils.PaymentData;
import com.norvolio.games.utils.PaymentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: its activity, its handler and the calls its scripts make, and
 * prints what comes back. It is the example, not a test, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	/** Stands for a carrier's billing SDK, which is not here: every purchase goes unpaid. */
	static class CarrierChannel extends Payment {
		CarrierChannel() {
			paymentType = PaymentType.MM;
		}

		@Override
		protected void payProduct() {
			// Fails with the retry text, so the dialog printed next is the failure dialog.
			onFailed();
		}
	}

	@Test
	public void play() {
		// Sends log output to the console, including what the game receives, since nothing is
		// asserted.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Payment.HandleMessage(msg);
			}
		};
		// With only a main channel, Init runs it whatever the SIM carrier is.
		Payment.Init(activity, handler, new CarrierChannel());

		PaymentData pd = new PaymentData();
		pd.productName = "金币礼包";
		pd.productCode = "001";
		pd.productPrice = "6.00";
		Payment.PayProduct(pd);
		// The failure reaches the game and shows its dialog only after the main looper runs.
		idle();
		showDialog();

		Payment.HandleMessage(Payment.MORE_GAMES);
		idle();

		Payment.HandleMessage(Payment.QUIT);
		idle();
		showDialog();

		MainActivity.AeTel(activity, "tel:10086");
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		System.out.println("Started: " + intent + " " + intent.getDataString());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void showDialog() {
		// This is the newest dialog, which may be an earlier one if the last step showed none.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / "
				+ shadowOf(dialog).getMessage());
	}
}

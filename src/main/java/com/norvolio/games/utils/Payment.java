/*
 * Routes purchase requests to one of several registered payment channel subclasses and reports
 * their results to a Unity scene. Init stores the context and handler, registers every channel and
 * runs init only on those that fit the SIM operator. A PAY message picks the current channel in
 * PayProduct and calls its payProduct. Subclasses report back through onSuccess, onFailed or
 * onCancel, which post result messages to the stored handler; HandleMessage turns those into Unity
 * events and optional dialogs. Init must come first, since every other static call uses the
 * handler or context it sets.
 */
package com.norvolio.games.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Vector;

public class Payment {

	/**
	 * QUIT, MORE_GAMES and PAY are the public request ids; the PAY_* result ids are posted
	 * internally by the report helpers.
	 */
	public static final int QUIT = 7700;
	public static final int MORE_GAMES = 7701;

	protected static final int PAY_RESULT = 7706;
	protected static final int PAY_SUCCESS = 7707;
	protected static final int PAY_FAILED = 7708;
	protected static final int PAY_CANCEL = 7709;
	public static final int PAY = 7705;

	private static final String unityObjectName = "EventListener";
	private static final String unitySuccessEventName = "PurchaseSuccessEvent";
	private static final String unityFailedEventName = "PurchaseFailedEvent";
	private static final String unityCancelEventName = "PurchaseCancelEvent";

	/**
	 * Null until Init runs, so posting or showing a dialog before then throws
	 * NullPointerException.
	 */
	protected static Handler handler = null;
	protected static Context context = null;

	private static Payment mainPayment;
	/**
	 * Channel chosen by the last PayProduct call; PAY_SUCCESS reads its name and type, and
	 * unrecognised messages go to it.
	 */
	private static Payment currPayment = null;
	/**
	 * Holds mp first, then ps in order, whether or not each was initialised; index 0 is the
	 * DEFAULT choice.
	 */
	private static Vector<Payment> paymentList = new Vector<Payment>();

	protected PaymentType paymentType;

	protected String productName = "";
	protected String productCode = "";
	protected String productPrice = "";
	protected String productDesc = "";

	private static boolean signVerifyOK = true;

	public static final void Init(Context c, Handler h, Payment mp,
			Payment... ps) {
		// A non-Activity context throws ClassCastException here; defaultQuit also relies on it
		// being an Activity.
		context = (Activity) c;
		handler = h;
		mainPayment = mp;
		currPayment = mp;

		// Stays DEFAULT when no operator code matches or the lookup throws.
		PaymentType simType = PaymentType.DEFAULT;
		try {
			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Map the SIM operator code (MCC+MNC) to the carrier's payment type
			String operator = telManager.getSimOperator();
			if (operator.equals("46000") || operator.equals("46002")
					|| operator.equals("46007"))
				simType = PaymentType.MM;
			else if (operator.equals("46001") || operator.equals("46006"))
				simType = PaymentType.CU;
			else if (operator.equals("46003") || operator.equals("46005")
					|| operator.equals("46011"))
				simType = PaymentType.CT;
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("Payment", "Sim Type is " + simType);

		paymentList.add(mp);
		// The main channel is initialised when it has no companions, matches the SIM type (GB also
		// counts for MM), or is none of the four carrier types. E.g. operator 46001 gives CU, so
		// an MM main channel with extras is registered but not initialised.
		if (ps == null || ps.length == 0 || mp.paymentType == simType
				|| (simType == PaymentType.MM && mp.paymentType == PaymentType.GB)
				|| (mp.paymentType != PaymentType.MM && mp.paymentType != PaymentType.GB && mp.paymentType != PaymentType.CU && mp.paymentType != PaymentType.CT)) {
			Log.d("Payment", "Init " + mp.paymentType);
			mp.init();
		}

		// Extras get the same test without the no-companions shortcut; a skipped channel can still
		// be selected later by PayProduct.
		for (Payment p : ps) {
			paymentList.add(p);
			if (p.paymentType == simType
					|| (simType == PaymentType.MM && p.paymentType == PaymentType.GB)
					|| (p.paymentType != PaymentType.MM && p.paymentType != PaymentType.GB && p.paymentType != PaymentType.CU && p.paymentType != PaymentType.CT)) {
				Log.d("Payment", "Init " + p.paymentType);
				p.init();
			}
		}
	}

	/**
	 * Returns true only when the hash of the package's first signature equals the fixed constant;
	 * any lookup error is logged and gives false.
	 */
	private static boolean verifySign(Context context, final String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);
			int hash = info.signatures[0].hashCode();
			if (hash == 262522037) {
				return true;
			}
			Log.e("verifySign", "签名验证失败，hashCode=" + hash);
		} catch (Exception e) {
			Log.e("verifySign", e.toString());
		}
		return false;
	}

	protected void init() {
	}

	/**
	 * The wrapped message has a null obj and arg1 0.
	 */
	public static final void HandleMessage(int msgId) {
		HandleMessage(handler.obtainMessage(msgId));
	}

	public static final void HandleMessage(Message msg) {
		switch (msg.what) {
		case QUIT:
			// A channel whose quit returns false gets the default confirm dialog.
			if (!mainPayment.quit())
				defaultQuit();
			break;
		case MORE_GAMES:
			mainPayment.moreGames();
			break;
		case PAY:
			// msg.obj must be a PaymentData or the cast throws.
			PayProduct((PaymentData) msg.obj);
			break;
		case PAY_SUCCESS: {
			String message = "恭喜您成功支付“" + currPayment.productName + "”";
			// Unity gets the channel type and pay code joined by '|', e.g. "MM|P001".
			unitySendMessage(unitySuccessEventName,
					currPayment.paymentType.name() + '|' + msg.obj.toString());
			// arg1 is 1 only through the showResultDialog overload with true.
			if (msg.arg1 == 1) {
				new AlertDialog.Builder(context)
						.setTitle("支付成功")
						.setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", null).show();
			}
			break;
		}
		case PAY_FAILED: {
			String message;
			// Null or empty text falls back to the generic retry message before Unity or the
			// dialog sees it.
			if (msg.obj == null)
				message = "暂时无法支付，请稍后重试！";
			else
				message = msg.obj.toString();
			if (message.equals(""))
				message = "暂时无法支付，请稍后重试！";
			unitySendMessage(unityFailedEventName, message);
			if (msg.arg1 == 1) {
				new AlertDialog.Builder(context)
						.setTitle("支付失败")
						.setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定", null).show();
			}
			break;
		}
		case PAY_CANCEL:
			unitySendMessage(unityCancelEventName, "");
			break;
		default:
			// Lets subclasses define and handle their own message ids.
			if (currPayment != null)
				currPayment.handleMessage(msg);
			break;
		}
	}

	protected boolean quit() {
		return false;
	}

	protected boolean moreGames() {
		return false;
	}

	/**
	 * Confirming finishes the activity, then kills the process; setCancelable(false) blocks
	 * dismissing it any other way.
	 */
	private final static void defaultQuit() {
		new AlertDialog.Builder(context).setTitle("您确定要退出游戏吗？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).finish();
						Process.killProcess(Process.myPid());
					}
				}).setNegativeButton("返回", null).setCancelable(false).show();
	}

	/**
	 * Failures are posted as PAY_FAILED with a dialog rather than thrown.
	 */
	public static final void PayProduct(PaymentData pd) {
		if (paymentList.size() == 0)
			onFailed("未注册任何支付渠道");
		else if (!signVerifyOK)
			onFailed("签名验证失败，请下载官方正版游戏！");
		else {
			// DEFAULT takes the main channel; otherwise the first registered channel of that type
			// wins.
			if (pd.paymentType == PaymentType.DEFAULT)
				currPayment = paymentList.get(0);
			else {
				currPayment = null;
				for (Payment p : paymentList) {
					if (p.paymentType == pd.paymentType) {
						currPayment = p;
						break;
					}
				}
				if (currPayment == null) {
					onFailed("未注册支付渠道" + pd.paymentType.name());
					return;
				}
			}

			// Copied before payProduct so the subclass and its later success report see this
			// order.
			currPayment.productName = pd.productName;
			currPayment.productCode = pd.productCode;
			currPayment.productPrice = pd.productPrice;

			Log.d("Payment", currPayment.paymentType + " PayProduct "
					+ pd.productCode);
			currPayment.payProduct();
		}

	}

	/**
	 * Subclasses override this; the base only reports failure.
	 */
	protected void payProduct() {
		onFailed("Exception: 未实现支付方法\"payProduct\"");
	}

	protected void handleMessage(Message msg) {
	}

	/**
	 * Reports the stored product code with arg1 0, so no dialog is shown.
	 */
	protected final void onSuccess() {
		onSuccess(productCode);
	}

	protected final void onSuccess(String paycode) {
		handler.sendMessage(handler.obtainMessage(PAY_SUCCESS, paycode));
	}

	protected final void onSuccess(String paycode, boolean showResultDialog) {
		handler.sendMessage(handler.obtainMessage(PAY_SUCCESS,
				showResultDialog ? 1 : 0, 0, paycode));
	}

	protected final static void onFailed() {
		onFailed(null);
	}

	protected final static void onFailed(String message) {
		onFailed(message, true);
	}

	/**
	 * Results are queued on the handler, so HandleMessage processes them later on its thread, not
	 * inside the caller.
	 */
	protected final static void onFailed(String message, boolean showResultDialog) {
		handler.sendMessage(handler.obtainMessage(PAY_FAILED,
				showResultDialog ? 1 : 0, 0, message));
	}

	protected final static void onCancel() {
		handler.sendEmptyMessage(PAY_CANCEL);
	}

	/**
	 * Targets the Unity GameObject named EventListener.
	 */
	public final static void unitySendMessage(String methodName,
			String parameter) {
		UnityPlayer.UnitySendMessage(unityObjectName, methodName, parameter);
	}
}

package com.norvolio.games.utils;

/**
 * What the game hands PayProduct, directly or as the obj of a PAY message.
 */
public class PaymentData {

	/**
	 * DEFAULT sends the purchase to the first channel given to Init.
	 */
	public PaymentType paymentType = PaymentType.DEFAULT;

	public String productName = "";
	public String productCode = "";
	public String productPrice = "";
}

package com.norvolio.games.utils;

/**
 * The payment channels a game can route a purchase to. DEFAULT means the main channel; MM and GB
 * are China Mobile's, CU China Unicom's, CT China Telecom's.
 */
public enum PaymentType {
	/**
	 * These names reach the game as text, as in "GB|P001" on success.
	 */
	DEFAULT, MM, GB, CU, CT
}

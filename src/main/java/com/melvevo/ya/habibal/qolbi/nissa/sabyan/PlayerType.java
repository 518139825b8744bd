/*
 * Player kinds; AudioService sends STREAM's ordinal with every state change.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

public enum PlayerType {
	STREAM
}

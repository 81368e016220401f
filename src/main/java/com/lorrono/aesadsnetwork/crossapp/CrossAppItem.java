/*
 * Public mutable fields for one listed app: priority, title, id and icon URL.
 */
package com.lorrono.aesadsnetwork.crossapp;

public class CrossAppItem {
	public int priority;
	public String title;
	public String id;
	public String iconUrl;
}

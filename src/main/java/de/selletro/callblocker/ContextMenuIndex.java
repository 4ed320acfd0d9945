package de.selletro.callblocker;

/**
 * This class contains the item ids for the options menu.
 * 
 */
public class ContextMenuIndex {
	/**
	 * Item ids for menu.add; onOptionsItemSelected switches on them, so keep them distinct.
	 */
	public static final int SETTINGS = 0;
	public static final int CHANGE_GROUP_LIST = 1;
	public static final int CHANGE_SINGLE_CONTACT_LIST = 2;
	public static final int CHANGE_TIME_TABLE = 3;
}

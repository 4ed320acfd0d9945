package de.selletro.callblocker;

/**
 * Permission names declared by this app.
 */

public final class Manifest {

	/**
	 * Shares its name with android.Manifest, so platform permissions in this package are written
	 * fully qualified.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "de.selletro.callblocker.permission.C2D_MESSAGE";
	}

}

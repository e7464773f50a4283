/*
 * Holds the app's custom permission name for receiving cloud push messages.
 */
package ru.priveza;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="ru.priveza.permission.C2D_MESSAGE";
	}
}

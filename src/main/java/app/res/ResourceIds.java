package app.res;

/**
 * Holds a resource ID.
 */
public final class ResourceIds
{
	public static final int resourceId = 2130968805;
}

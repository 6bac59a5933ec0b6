package app.net;

/**
 * Converts GamePadListener's raw pad types (1: none, 2: Microsoft, 3 and 4: Sony, 5 and 6:
 * Nintendo or generic) to the engine's numbering, which counts the same types from 0.
 */
public final class PadPlatformTypes {
	public static int toNativeType(int platformType) {
		return platformType - 1;
	}
}

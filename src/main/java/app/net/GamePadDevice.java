package app.net;

/**
 * A connected pad as GamePadListener sees it. The natural order puts the lower platformType
 * first, and among equal types a listed vendor (genericFlag 0) before a generic one.
 */
public final class GamePadDevice implements Comparable<GamePadDevice> {
	public final int deviceId;
	public int platformType = 1;
	public int genericFlag = 0;
	public boolean hasVibrator = false;
	public boolean hasAmplitudeControl = false;

	public GamePadDevice(int deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public final int compareTo(GamePadDevice other) {
		if (platformType != other.platformType) {
			return Integer.compare(platformType, other.platformType);
		}
		return Integer.compare(genericFlag, other.genericFlag);
	}
}

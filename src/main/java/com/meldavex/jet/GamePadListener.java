/*
 * Detects a connected game controller and reports it to native code. refreshPadConnection scans
 * the input devices and gives each gamepad or joystick a numeric platform type. It picks one,
 * stores its id and type in the shared static fields, and pushes connect state, native type, id
 * and vibration capability through JetJniLib. keyCodeToButtonBit turns key codes into button bits
 * from the mapping table.
 */
package com.meldavex.jet;

import android.hardware.input.InputManager;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.net.GamePadDevice;
import app.net.KeyButtonMapping;
import app.net.PadInputHandler;
import app.net.PadPlatformTypes;

import java.util.ArrayList;
import java.util.Collections;

public class GamePadListener {

	/**
	 * Each key code maps to one bit of a 16-bit button mask; THUMBL and C share 0x4000 and THUMBR
	 * and Z share 0x8000, so either key of a pair sets the same bit.
	 */
	public static final KeyButtonMapping[] KEY_BUTTON_MAPPINGS = new KeyButtonMapping[]{
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_B, 0x0001),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_A, 0x0002),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_Y, 0x0004),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_X, 0x0008),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_L1, 0x0010),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_R1, 0x0020),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_START, 0x0040),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_SELECT, 0x0080),
			new KeyButtonMapping(KeyEvent.KEYCODE_DPAD_UP, 0x0100),
			new KeyButtonMapping(KeyEvent.KEYCODE_DPAD_DOWN, 0x0200),
			new KeyButtonMapping(KeyEvent.KEYCODE_DPAD_LEFT, 0x0400),
			new KeyButtonMapping(KeyEvent.KEYCODE_DPAD_RIGHT, 0x0800),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_L2, 0x1000),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_R2, 0x2000),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_THUMBL, 0x4000),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_C, 0x4000),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_THUMBR, 0x8000),
			new KeyButtonMapping(KeyEvent.KEYCODE_BUTTON_Z, 0x8000),
	};

	/**
	 * Linear search where the first match wins; for example KEYCODE_DPAD_LEFT returns 0x0400, and
	 * a key code absent from the table returns 0.
	 */
	public static int keyCodeToButtonBit(int keyCode) {
		for (KeyButtonMapping m : KEY_BUTTON_MAPPINGS) {
			if (keyCode == m.keyCode) {
				return m.buttonBit;
			}
		}
		return 0;
	}

	public static boolean isDualShockEvent(MotionEvent motionEvent) {
		boolean ret = false;
		// The source must equal SOURCE_MOUSE exactly, not merely contain it, before vendor 0x054C
		// and one of three product ids are checked.
		if (motionEvent.getSource() == InputDevice.SOURCE_MOUSE) {
			InputDevice device = InputDevice.getDevice(motionEvent.getDeviceId());
			if (device.getVendorId() == 0x054C) {
				switch (device.getProductId()) {
					case 0x0CE6:
					case 0x05C4:
					case 0x09CC:
						ret = true;
						break;
					default:
						break;
				}
			}
		}
		return ret;
	}

	/**
	 * accesable from: any
	 */
	public static int padInputDeviceId = 0;
	/**
	 * accesable from: any
	 * 1: no pad connected
	 */
	public static int padPlatformType = 1;
	/**
	 * accesable from: any
	 *
	 */
	public static InputManager inputManager = null;

	public static PadInputHandler padDevice = null;

	public static int padVibrateFlag = 0;

	public static void refreshPadConnection() {
		int[] deviceIds = InputDevice.getDeviceIds();
		boolean needSearch = true;
		// A non-zero id means a pad was chosen earlier; it is kept only while its id is still
		// listed and its type is not 6, so a generic pad triggers a fresh search on every call.
		if (padInputDeviceId != 0) {
			for (int deviceId : deviceIds) {
				if (padInputDeviceId == deviceId) {
					// keep the current pad unless it is a generic one
					if (padPlatformType != 6) {
						needSearch = false;
					}
					break;
				}
			}
		}
		if (needSearch) {
			boolean hasVibrator = false;
			boolean hasAmplitudeControl = false;
			// Reset to the no-pad state (id 0, type 1) so that a scan finding nothing leaves these
			// values.
			padInputDeviceId = 0;
			padPlatformType = 1;
			// デバイス情報の取得
			ArrayList<GamePadDevice> padDevices = new ArrayList<>();
			// Device ids are walked from last to first, skipping non-positive ids; since
			// Collections.sort is stable, this order only decides ties.
			for (int i = deviceIds.length - 1; i >= 0; i--) {
				int deviceId = deviceIds[i];
				if (deviceId <= 0)
					continue;
				InputDevice device = InputDevice.getDevice(deviceId);
				final int sources = device.getSources();
				if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
						|| (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
					GamePadDevice gamePadDevice = new GamePadDevice(deviceId);
					// Types 2 to 5 come from specific vendor and product pairs; other products of
					// one vendor and all unknown vendors get type 6, and only unknown vendors also
					// get genericFlag 1.
					switch (device.getVendorId()) {
						case 0x054C:
							switch (device.getProductId()) {
								case 0x0CE6:
									gamePadDevice.platformType = 4;
									break;
								default:
									gamePadDevice.platformType = 3;
									break;
							}
							break;
						case 0x045E:
							gamePadDevice.platformType = 2;
							break;
						case 0x057E:
							switch (device.getProductId()) {
								case 0x2009:
									gamePadDevice.platformType = 5;
									break;
								default:
									gamePadDevice.platformType = 6;
									break;
							}
							break;
						default:
							gamePadDevice.platformType = 6;
							gamePadDevice.genericFlag = 1;
							break;
					}
					Vibrator vibrator = device.getVibrator();
					gamePadDevice.hasVibrator = vibrator.hasVibrator();
					gamePadDevice.hasAmplitudeControl = vibrator.hasAmplitudeControl();
					padDevices.add(gamePadDevice);
				}
			}
			if (padDevices.size() > 0) {
				// Sorted by GamePadDevice's own ordering; the first entry becomes the active pad.
				Collections.sort(padDevices);
				GamePadDevice gamePadDevice = padDevices.get(0);
				padInputDeviceId = gamePadDevice.deviceId;
				padPlatformType = gamePadDevice.platformType;
				hasVibrator = gamePadDevice.hasVibrator;
				hasAmplitudeControl = gamePadDevice.hasAmplitudeControl;
			}

			// Native state is pushed only when a search ran. Type 1 means no pad, so connect is
			// false and device id 0 is sent.
			JetJniLib.setPadConnect(padPlatformType != 1);
			JetJniLib.setPadPlatformType(PadPlatformTypes.toNativeType(padPlatformType));
			JetJniLib.setPadInputDeviceId(padPlatformType != 1 ? padInputDeviceId : 0);
			JetJniLib.setPadVibrateStatus(0, hasVibrator, hasAmplitudeControl);
		}
	}

}

// Stand-in for the Nokia phone API (com.nokia.mid.ui), which no registry serves. The backlight
// is the phone's own device; the emulated phone has none, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int light, int level)
	{
	}
}

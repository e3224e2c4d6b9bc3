/*
 * The phone's media stand-in: replaces MicroEmulator's Manager (stubs/ comes first on the class
 * path). "capture://video" is the camera, an audio stream plays on a silent speaker; both are
 * DevicePlayer.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		// Null locator: MediaException here, IllegalArgumentException in MMAPI.
		if (!"capture://video".equals(locator))
		{
			throw new MediaException("No player for " + locator);
		}
		return new DevicePlayer("video", true);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		// MIME types are compared without case
		if (type == null || !type.toLowerCase().startsWith("audio/"))
		{
			throw new MediaException("No player for " + type);
		}
		return new DevicePlayer(type, false);
	}
}

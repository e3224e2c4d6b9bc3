/*
 * The phone's media stand-in: a player for the camera and the speaker. The camera's scene is the
 * picture file named by the system property camera.image; there is no speaker, so audio is silent.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class DevicePlayer implements Player, VideoControl
{
	private final String contentType;
	private final boolean camera;
	private int state = UNREALIZED;

	DevicePlayer(String contentType, boolean camera)
	{
		this.contentType = contentType;
		this.camera = camera;
	}

	public void realize() throws MediaException
	{
		checkOpen();
		if (state < REALIZED)
		{
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException
	{
		realize();
		if (state < PREFETCHED)
		{
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException
	{
		prefetch();
		state = STARTED;
	}

	public void stop() throws MediaException
	{
		checkOpen();
		if (state == STARTED)
		{
			state = PREFETCHED;
		}
	}

	public void deallocate()
	{
		if (state == PREFETCHED || state == STARTED)
		{
			state = REALIZED;
		}
	}

	public void close()
	{
		state = CLOSED;
	}

	/**
	 * A closed player gives MediaException here, where the JSR 135 Player throws
	 * IllegalStateException for calls on a closed player.
	 */
	private void checkOpen() throws MediaException
	{
		if (state == CLOSED)
		{
			throw new MediaException("Player is closed");
		}
	}

	public long setMediaTime(long now) throws MediaException
	{
		checkOpen();
		return 0;
	}

	public long getMediaTime()
	{
		// Media time is always 0 here, where a real player reports its playback position.
		return 0;
	}

	public int getState()
	{
		return state;
	}

	public long getDuration()
	{
		return TIME_UNKNOWN;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setLoopCount(int count)
	{
	}

	/**
	 * Listeners are dropped, so no player events ever arrive, unlike JSR 135, which reports events
	 * such as STARTED and CLOSED to them.
	 */
	public void addPlayerListener(PlayerListener listener)
	{
	}

	public void removePlayerListener(PlayerListener listener)
	{
	}

	public Control[] getControls()
	{
		return camera ? new Control[] { this } : new Control[0];
	}

	public Control getControl(String type)
	{
		return camera && type.endsWith("VideoControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg)
	{
		return null;
	}

	public void setDisplayLocation(int x, int y)
	{
	}

	public void setDisplaySize(int width, int height) throws MediaException
	{
	}

	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException
	{
	}

	public void setVisible(boolean visible)
	{
	}

	/**
	 * Reads the picture named by camera.image and encodes it as imageType asks ("encoding=png",
	 * "encoding=jpeg"; null means png). Without camera.image the phone takes no pictures: null.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException
	{
		String path = System.getProperty("camera.image");
		if (path == null)
		{
			return null;
		}
		String format = "png";
		if (imageType != null)
		{
			int begin = imageType.indexOf("encoding=") + 9;
			int end = imageType.indexOf('&', begin);
			format = imageType.substring(begin, end == -1 ? imageType.length() : end).toLowerCase();
		}
		try
		{
			BufferedImage picture = ImageIO.read(new File(path));
			if (picture == null)
			{
				throw new MediaException("Not a picture: " + path);
			}
			// JPEG has no alpha channel
			BufferedImage rgb = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.getGraphics().drawImage(picture, 0, 0, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(rgb, format, out))
			{
				throw new MediaException("Unsupported encoding " + imageType);
			}
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new MediaException(e.getMessage());
		}
	}
}

package unnamed;

import chat.ChatMidlet;

import java.io.OutputStream;

/*class contains procedure for continues sending of image*/
public final class ImageSender extends Thread
{
	public OutputStream out;
	public String recipient = null;
	public byte [] data = null;

	public ImageSender(OutputStream out, String recipient, byte [] data)
	{
		this.out = out;
		this.data = data;
		this.recipient = recipient;
		this.start();
	}

	public final void run()
	{
		try
		{
			// The payload is written in chunks of 256 bytes. Each chunk updates the progress bar
			// and lets a cleared messageWindowOpen stop the upload.
			int chunkSize = 256;//this parameter influence size of pakage sent over streem
			ChatMidlet.canvas.messageWindowOpen = true;//data transfer running
			System.out.println("Im7.canvas.continuesend "+ChatMidlet.canvas.messageWindowOpen);
			//write data to the stream up to server...
			out.write(new StringBuffer().append("<mobile_image to='").append(recipient).append("'><![CDATA[").toString().getBytes("UTF-8"));
			// If the loop is cancelled midway, the closing tag is still written and the partial
			// data goes out as a complete element.
			for(int i = 0; i<data.length && ChatMidlet.canvas.messageWindowOpen; i+=chunkSize)
			{
				// The last chunk is shortened. For example, with 600 bytes the chunks are 256, 256
				// and 88.
				int to_send = i+chunkSize > data.length ? data.length-i : chunkSize;
				out.write(data, i, to_send);
				// This shows the percentage before the chunk, so it never reaches 100 inside the
				// loop.
				ChatMidlet.canvas.updateProgress(i * 100 / data.length);
			}
			out.write("]]></mobile_image>".getBytes("UTF-8"));
			out.flush();
			ChatMidlet.canvas.updateProgress(100);
			ChatMidlet.loggedin = true;
		}
		catch(Exception error)
		{
			// the progress popup gives way to the error
			ChatMidlet.canvas.showErrorPopup("SEND IMAGE" + error.getMessage());
		}
	}
}

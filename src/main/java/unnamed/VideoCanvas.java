/*
 * Shows the live camera image for ChatMidlet.showCamera and takes a picture on the fire key. The
 * constructor binds the player's VideoControl to this canvas inside a 2-pixel margin, falling back
 * to full screen, and paint draws a green two-line frame in that margin. A FIRE press calls
 * midlet.capture, which takes the snapshot and closes the player.
 */
package unnamed;

import chat.ChatMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public final class VideoCanvas extends Canvas {
  private ChatMidlet midlet;

  public VideoCanvas(ChatMidlet midlet, VideoControl videoCtrl) {
    int canvasWidth = getWidth();
    int canvasHeight = getHeight();
    this.midlet = midlet;
    // Direct video must be set up before the location and size calls below.
    videoCtrl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,this);
    try 
    {
    	// A 2-pixel inset on each side leaves room for the frame: on a 176 by 208 canvas the video
    	// is 172 by 204 at (2, 2).
    	videoCtrl.setDisplayLocation(2, 2);
      	videoCtrl.setDisplaySize(canvasWidth - 4, canvasHeight - 4);
    } 
    catch (MediaException me) 
    {
    	try 
    	{
        	// If location or size is refused, full screen is tried; if that fails too, the default
        	// placement stays.
        	videoCtrl.setDisplayFullScreen(true);
      	} 
      	catch (MediaException mee) {} // ignore
	}
    videoCtrl.setVisible(true);
  }

  public final void paint(Graphics g) {
    int canvasWidth = getWidth();
    int canvasHeight = getHeight();
    g.setColor(0x00FF00);
    // A width of w-1 covers pixels 0 to w-1 and the second rectangle covers 1 to w-2, so both
    // lines stay inside the margin.
    g.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
    g.drawRect(1, 1, canvasWidth - 3, canvasHeight - 3);
  }

  public final void keyPressed(int keyCode) 
  {
    	int action = 0;
    	
      		// getGameAction maps the device's own key code to FIRE, so the select key works
      		// whatever code it sends.
      		action = getGameAction(keyCode);
      		if (action == FIRE) { // Fire key captures a picture
        	midlet.capture();
      }
  }
}

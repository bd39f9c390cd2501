/*
 * A small MIDP chat client. startApp builds a form with a drawn chat area above a text field. The
 * first text entered is taken as a username and starts a background thread; that thread opens a
 * socket, sends ".n" plus the name, then reads incoming bytes, splits them at CR or LF and passes
 * each line to addLine. addLine wraps text by pixel width into addLineToBuffer, which stores lines
 * in a circular array with a color flag and redraws the image through drawBuffer. After connected
 * becomes 1, OK sends the field's text plus a newline on the same output stream, while the reader
 * thread keeps writing to the screen buffer.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MobileNaken extends MIDlet implements CommandListener, ItemCommandListener, Runnable
{
  Form chatForm;
  TextField messageTextField;
  int width; 
  int height;
  /**
   * Height of the chat area: the form height minus the text field's minimum height.
   */
  int imageHeight;
  int displayWidth;
  Image displayImage;
  ImageItem displayImageItem;
  Graphics displayGraphics;

  InputStream myInputStream;
  OutputStream myOutputStream;
  StreamConnection myConnection;
  Thread myThread;

  /**
   * totalLines is the ring capacity, bufferCurr is the next slot to write, and screenFlags holds a
   * color index from 0 to 3 for the line in the same slot.
   */
  int totalLines;
  int bufferCurr;
  int bufferEnd;
  String screenBuffer[];
  byte screenFlags[];
  int fontHeight;
  Font currFont;

  String host = "chat.example";
  int port = 6666;
  /**
   * 0 means the text field holds a username and 1 means it holds chat messages; commandAction
   * branches on this.
   */
  int connected = 0;

  public MobileNaken()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    // Closing the connection ends the reader thread's session.
    try
    {
      if (myConnection != null) myConnection.close();
    } catch (Exception e)
    {
      System.out.println(e.toString());
    }
  }

  public void pauseApp()
  {
  }

  public void centerText(Graphics g, String text, int offset_y)
  {
    // x is half the width minus half the text width, so with width 176 and a 60-pixel string the
    // text starts at 58; anchor 0 means top-left.
    g.drawString(text, width/2-Font.getDefaultFont().stringWidth(text)/2, offset_y, 0);
  }

  public void connect()
  {
    myThread = new Thread(this);
    myThread.start();
  }

  public void startApp() 
  {
    chatForm = new Form("Naken Chat");
    messageTextField = new TextField("", "", 255, 0);

    width = chatForm.getWidth();
    height = chatForm.getHeight();
    imageHeight = height - messageTextField.getMinimumHeight();

    displayImage = Image.createImage(width, imageHeight);
    displayGraphics = displayImage.getGraphics();
    displayGraphics.setColor(0, 0, 0);
    displayGraphics.fillRect(0, 0, width, imageHeight);
    displayGraphics.setColor(255, 255, 255);
    centerText(displayGraphics, "Enter username", imageHeight / 2 );
    displayImageItem = new ImageItem("", displayImage, ImageItem.LAYOUT_DEFAULT, "");
    // Lines are wrapped 8 pixels narrower than the image to leave a margin.
    displayWidth = displayImage.getWidth()-8;

    currFont = Font.getDefaultFont();
    // Each line takes the font height plus 2 pixels, so a 180-pixel area with a 16-pixel font
    // holds 180 / 18 = 10 lines.
    fontHeight = currFont.getHeight()+2;
    totalLines = imageHeight / fontHeight;

    screenBuffer = new String[totalLines];
    screenFlags = new byte[totalLines];

    chatForm.append(displayImageItem); // image item fills the area above the text field
    chatForm.append(messageTextField);
    Display.getDisplay(this).setCurrent(chatForm);

    messageTextField.setDefaultCommand(new Command("OK", Command.OK, 0));  
    messageTextField.setItemCommandListener(this);
    chatForm.addCommand(new Command("OK", Command.OK, 0));
    chatForm.setCommandListener(this);

    connected = 0; // we aren't connected, the text field input is for username instead

    Display.getDisplay(this).setCurrentItem(messageTextField);
  }

  public void drawBuffer(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, width, imageHeight);
    g.setColor(255, 255, 255);

    int i, pos = 2;
    int buff_total = 0;
    int buff_pos = bufferCurr;

    if (buff_pos < 0) buff_pos = totalLines - 1;
    // If the slot at bufferCurr is empty, the ring has not wrapped yet and the oldest line is in
    // slot 0. Otherwise that slot holds the oldest line.
    if (screenBuffer[buff_pos] == null) buff_pos = 0;

    // Walk the ring buffer from the oldest line, at most totalLines lines
    for (i = buff_pos; screenBuffer[i] != null; pos += fontHeight, i++)
    {
      if (screenFlags[i] == 0) g.setColor(255, 255, 255);
        else
         if (screenFlags[i] == 1) g.setColor(100, 255, 100);
        else
         if (screenFlags[i] == 2) g.setColor(0, 160, 255);
       else if (screenFlags[i] == 3) g.setColor(255, 100, 100);
      g.drawString(screenBuffer[i], 2, pos, 0);
      // Setting i to -1 lets the i++ step resume at slot 0.
      if (i + 1 >= totalLines) i = -1;
      buff_total++;
      // Once the ring is full no slot is null, so this count is what stops the loop after one
      // pass.
      if (buff_total >= totalLines) break;
    }

    // Setting the image again makes the item show the newly drawn contents.
    displayImageItem.setImage(displayImage);
  }

  void addLineToBuffer(String line, byte flags)
  {
    line = line.trim();
    if (line.length() == 0) return;

    // The flag is stored before bufferCurr advances, so it lands in the same slot as the line.
    screenFlags[bufferCurr] = flags;

    screenBuffer[bufferCurr++] = line;  

    if (bufferCurr >= totalLines) 
    {
      bufferCurr = 0;
    } 

    drawBuffer(displayGraphics);
  }

  void addLine(String text)
  {
    if (text.length() == 0) return;

    // Line color depends on its leading character
    int flags = 0;
    // For example, ">> Connecting to server..." starts with '>' and is drawn green.
    if (text.charAt(0) == '>')
      flags = 1;
    else
    if (text.charAt(0) == '<')
      flags = 2;
    else
    if (text.charAt(0) == '#')
      flags = 3;
    while (true)
    {
      if (currFont.stringWidth(text) < displayWidth)
      {
        // Fits on this line!
        addLineToBuffer(text, (byte)flags);
        break;
      }

      // Doesn't fit on this line, so find out how much will
      int i=0;
      // Grows i to the most characters that still fit within displayWidth.
      while (i < text.length()) {
        // With displayWidth 100 and 10-pixel characters, prefixes of up to 10 characters fit, so i
        // stops at 10.
        if (currFont.substringWidth(text, 0, i + 1)<=displayWidth) {
          i++;
        } else {
          break;
        }
      } // while

      addLineToBuffer(text.substring(0, i), (byte)flags);
      // Trimming drops the space at the break, so the next wrapped line does not start with a
      // blank.
      text = text.substring(i).trim();

      // Quit if we are done
      if (text.length() == 0) break;
    }

  }

  public void run()
  {
    String last = "";
    byte[] buffer = new byte[2048];
    try
    {
      System.out.println("connecting");
      addLine(">> Connecting to server...");
      // Opening the socket blocks, which is why this runs on the thread started by connect.
      myConnection = (StreamConnection)Connector.open("socket://"+host+":"+port);
      myOutputStream = myConnection.openOutputStream();
      myInputStream = myConnection.openInputStream();
      // The name goes out as a ".n" command ended by a newline.
      String name = ".n" + messageTextField.getString() + "\n";
      myOutputStream.write(name.getBytes());
      messageTextField.setString("");
    } catch (Exception e)
    {
      System.out.println(e.toString());
      addLine(">> Problem Connecting: " + e.toString());
      return;
    }

    // This is set only after the name is sent, so later OK presses send chat text rather than a
    // new username.
    connected = 1;

    try
    {
      while (true)
      {
        // read blocks until data arrives and returns -1 when the server closes the stream.
        int ret = myInputStream.read(buffer, 0, buffer.length);
        if (ret == -1) break;
        int last_pos = 0;

        for (int i = 0; i < ret; i++) {
          if ((buffer[i] == 13) || (buffer[i] == 10)) {
            // This skips the empty gap between CR and LF. For "hi\r\n", "hi" is added at the CR,
            // and at the LF last_pos equals i, so nothing is added.
            if (last_pos < i || last.length() != 0) {
              addLine(last + new String(buffer, last_pos, i - last_pos).trim());
              last = "";
            }
            last_pos = i + 1;
          }
        }

        // Keep an unterminated line for the next read
        if (last_pos < ret) last = last + new String(buffer, last_pos, ret - last_pos);
      }
    } 
    catch (Exception e) 
    {
      System.out.println(e.toString());
    }

    try
    {
      myInputStream.close();
      myOutputStream.close();
      myConnection.close();
    } catch (Exception e)
    {
      System.out.println(e.toString());
    }

    addLine(">> Chat session closed!");
  }

  public void commandAction(Command cmd, Displayable disp)
  {
    // OK from the form menu is handled the same as the text field's default command.
    commandAction(cmd, messageTextField);
  }

  public void commandAction(Command cmd, Item i)
  {
    if (i != messageTextField) return;

    System.out.println("Command: " + cmd.getLabel());

    if (connected == 1)
    {
      try
      {
        String message = messageTextField.getString() + "\n";
        myOutputStream.write(message.getBytes());
        messageTextField.setString("");
      } catch (Exception e)
      {
        System.out.println(e.toString());
      }
    } else
    {
      // An empty username is ignored and no connection is started, nor a second one while one is made.
      if (messageTextField.getString().length() == 0) return;
      // While a connection attempt is still running, a second OK does not start another thread.
      if (myThread != null && myThread.isAlive()) return;
      connect();
    }
  }
}

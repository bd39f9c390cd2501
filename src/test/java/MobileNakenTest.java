/*
 * Drives the MIDlet in MicroEmulator's headless host while the test itself plays the chat server
 * on a loopback socket. Each test gets a fresh MIDlet and listener from start, and may call logIn
 * to type a name, press OK and accept the MIDlet's connection. It then writes with serverSends and
 * reads what the MIDlet sent through fromClient. Checks read both midlet.screenBuffer text and
 * displayImage pixels, polling with waitFor because the MIDlet reads and draws on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

// The MIDlet runs in MicroEmulator's Headless host; the test plays the chat server on
// 127.0.0.1:6666, where stubs/hosts points the code's host name chat.example.
public class MobileNakenTest
{
  /**
   * Compared with alpha masked off; per the colouring test, lines starting '>' draw green, '<'
   * blue, '#' red and any other white.
   */
  static final int GREEN = 0x64ff64, BLUE = 0x00a0ff, RED = 0xff6464, WHITE = 0xffffff;

  MobileNaken midlet;
  DisplayAccess display;
  ServerSocket server;
  Socket client;
  BufferedReader fromClient;
  OutputStream toClient;

  @Before
  public void start() throws Exception
  {
    // The 5-second timeout makes accept in logIn fail rather than hang if the MIDlet never
    // connects.
    server = new ServerSocket(6666, 5, InetAddress.getLoopbackAddress());
    server.setSoTimeout(5000);
    // The system class loader is what lets the cast to MobileNaken below succeed, so the test can
    // read the MIDlet's fields directly.
    Headless.main(new String[] {"--appclassloader", "system", "MobileNaken"});
    midlet = (MobileNaken) MIDletBridge.getCurrentMIDlet();
    display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    // Commands and the text field are only usable once the chat form is current; waitFor gives up
    // silently after about 5 seconds.
    waitFor(() -> display.getCurrent() == midlet.chatForm);
  }

  @After
  public void stop() throws Exception
  {
    if (client != null) client.close();
    server.close();
  }

  void logIn() throws Exception
  {
    // Pressing OK with a name set is what makes the MIDlet connect, so accept must come after it.
    midlet.messageTextField.setString("ann");
    pressOk();
    client = server.accept();
    fromClient = new BufferedReader(new InputStreamReader(client.getInputStream()));
    toClient = client.getOutputStream();
  }

  // What a press on the soft key that shows OK does in the host
  void pressOk()
  {
    // Fires the command bound to the soft key labelled OK on the current screen; the test fails if
    // no soft key has one.
    for (Object button : DeviceFactory.getDevice().getSoftButtons())
    {
      Command cmd = ((SoftButton) button).getCommand();
      if (cmd != null && cmd.getLabel().equals("OK"))
      {
        display.commandAction(cmd, display.getCurrent());
        return;
      }
    }
    throw new AssertionError("no soft key shows OK");
  }

  void serverSends(String text) throws Exception
  {
    // No line ending is added, so callers choose CR, LF or none, as the split-line test needs.
    toClient.write(text.getBytes());
    toClient.flush();
  }

  static void waitFor(Callable<Boolean> condition) throws Exception
  {
    // Polls up to 100 times at 50 ms, about 5 seconds, and returns either way, so callers assert
    // afterwards for a useful message.
    for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
  }

  boolean shows(String line)
  {
    return Arrays.asList(midlet.screenBuffer).contains(line);
  }

  void waitForLine(String line) throws Exception
  {
    waitFor(() -> shows(line));
    assertTrue(line + " in " + Arrays.toString(midlet.screenBuffer), shows(line));
  }

  boolean lineDrawnIn(int line, int colour)
  {
    return drawnIn(2 + line * midlet.fontHeight, colour);
  }

  // Whether the line of text drawn from y = top has pixels of the given colour
  boolean drawnIn(int top, int colour)
  {
    // The band is fontHeight - 2 rows tall across the full width; any single matching pixel
    // counts.
    int[] rgb = new int[midlet.width * (midlet.fontHeight - 2)];
    midlet.displayImage.getRGB(rgb, 0, midlet.width, 0, top, midlet.width, midlet.fontHeight - 2);
    for (int pixel : rgb)
    {
      if ((pixel & 0xffffff) == colour) return true;
    }
    return false;
  }

  @Test
  public void startShowsEnterUsernameOverTheField()
  {
    assertEquals(midlet.messageTextField, midlet.chatForm.get(1));
    assertTrue(drawnIn(midlet.imageHeight / 2, WHITE));
  }

  @Test
  public void logInIgnoresEmptyNameThenSendsNameClearsFieldAndShowsConnecting() throws Exception
  {
    // OK on an empty field must not start the network thread.
    pressOk();
    assertNull(midlet.myThread);
    logIn();
    assertEquals(".nann", fromClient.readLine());
    waitFor(() -> midlet.messageTextField.getString().isEmpty());
    assertEquals("", midlet.messageTextField.getString());
    waitForLine(">> Connecting to server...");
    assertTrue(lineDrawnIn(0, GREEN));
  }

  @Test
  public void eachOkAfterLoginSendsTheFieldAndClearsIt() throws Exception
  {
    logIn();
    fromClient.readLine();
    waitFor(() -> midlet.connected == 1);
    midlet.messageTextField.setString("hello all");
    pressOk();
    assertEquals("hello all", fromClient.readLine());
    assertEquals("", midlet.messageTextField.getString());
  }

  @Test
  public void serverLinesEndAtCrOrLfAndAreColouredByFirstCharacter() throws Exception
  {
    logIn();
    // One chunk mixes CRLF, lone CR and LF and ends mid-line; the pause checks "<sp" is held until
    // "lit\n" completes it, and CRLF must give one line, not an extra empty one.
    serverSends(">> green\r\n<ann> blue\r# red\nwhite\n<sp");
    Thread.sleep(300);
    serverSends("lit\n");
    waitForLine("<split");
    assertEquals(Arrays.asList(">> Connecting to server...", ">> green", "<ann> blue", "# red", "white", "<split"),
        Arrays.asList(midlet.screenBuffer).subList(0, 6));
    int[] colours = {GREEN, GREEN, BLUE, RED, WHITE, BLUE};
    for (int line = 0; line < colours.length; line++)
    {
      assertTrue("line " + line, lineDrawnIn(line, colours[line]));
    }
  }

  @Test
  public void longLineWrapsAtTheDisplayWidth() throws Exception
  {
    logIn();
    String text = "<ann> mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm";
    serverSends(text + "\n# done\n");
    waitForLine("# done");
    String joined = "";
    // The pieces between the connecting line and "# done" must each fit displayWidth, stay blue
    // from the first piece's '<', and rejoin to the exact text.
    for (int line = 1; !"# done".equals(midlet.screenBuffer[line]); line++)
    {
      assertTrue(midlet.screenBuffer[line], midlet.currFont.stringWidth(midlet.screenBuffer[line]) <= midlet.displayWidth);
      assertTrue(lineDrawnIn(line, BLUE));
      joined += midlet.screenBuffer[line];
    }
    assertEquals(text, joined);
  }

  @Test
  public void moreLinesThanFitKeepTheNewest() throws Exception
  {
    logIn();
    for (int i = 0; i < midlet.totalLines; i++)
    {
      serverSends("<line " + i + "\n");
    }
    serverSends("# newest\n");
    waitForLine("# newest");
    assertTrue(!shows(">> Connecting to server...") && !shows("<line 0"));
    assertTrue(lineDrawnIn(0, BLUE) && lineDrawnIn(midlet.totalLines - 1, RED));
  }

  @Test
  public void noServerShowsProblemConnecting() throws Exception
  {
    // With no listener the MIDlet's connect fails and shows its error text.
    server.close();
    midlet.messageTextField.setString("ann");
    pressOk();
    waitFor(() -> Arrays.toString(midlet.screenBuffer).contains(">> Problem Connecting: "));
    assertTrue(Arrays.toString(midlet.screenBuffer).contains(">> Problem Connecting: "));
  }

  @Test
  public void serverClosingEndsTheSession() throws Exception
  {
    logIn();
    // Closing this end makes the MIDlet's read reach end of stream.
    client.close();
    waitForLine(">> Chat session closed!");
  }
}

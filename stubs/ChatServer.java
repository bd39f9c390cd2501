// A stand-in for the chat server, which cannot be had here; it does only what the MIDlet needs.
// Run: java stubs/ChatServer.java (listens on 127.0.0.1 port 6666, any number of clients at once).
// A line ".n<name>" names its client and tells every client "# <name> has joined";
// every other line goes to every client as "<name> text"; a client that leaves is dropped.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer
{
  static final List<PrintStream> clients = new CopyOnWriteArrayList<>();

  public static void main(String[] args) throws Exception
  {
    ServerSocket server = new ServerSocket(6666, 50, InetAddress.getLoopbackAddress());
    System.out.println("Chat server stand-in listening on 127.0.0.1:6666");
    while (true)
    {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  static void tellAll(String line)
  {
    System.out.println(line);
    for (PrintStream client : clients)
    {
      client.print(line + "\r\n");
      client.flush();
    }
  }

  static void serve(Socket socket)
  {
    String name = "<" + socket.getPort() + ">";
    PrintStream out = null;
    try
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      out = new PrintStream(socket.getOutputStream());
      clients.add(out);
      String line;
      while ((line = in.readLine()) != null)
      {
        if (line.startsWith(".n"))
        {
          name = "<" + line.substring(2).trim() + ">";
          tellAll("# " + name + " has joined");
        } else
        {
          tellAll(name + " " + line);
        }
      }
    } catch (Exception e)
    {
      System.out.println(e.toString());
    }
    clients.remove(out);
    try
    {
      socket.close();
    } catch (Exception e)
    {
    }
  }
}

/*
 * JUnit tests that drive a NetSocketLog window and its listener thread over real loopback sockets.
 * Before each test a window is built on the event thread with a free port, and a ListenServer is
 * started and awaited until its server socket exists. After each test the listener is ended, the
 * record file closed and the frame disposed. Helpers read private fields by reflection, click menu
 * items on the event thread, find showing dialogs and poll conditions. The 30 second rule bounds
 * every polling loop, none of which has its own deadline.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Drives the window as main() joins it, on a free port, with real sockets, menu items and dialogs. */
public class NetSocketLogTest {

	/**
	 * Matches a timestamp of the form year-month-day hour:minute:second, so tests can check
	 * console and file text without fixed times.
	 */
	static final String TS = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
	@Rule
	public Timeout timeout = Timeout.seconds(30);
	NetSocketLog window;

	@Before
	public void start() throws Exception {
		// The port is taken before the window exists because freePort closes its socket, and it
		// must be set before the listener starts.
		int free = freePort();
		EventQueue.invokeAndWait(() -> {
			window = new NetSocketLog();
			window.port = free;
			frame().setVisible(true);
			window.LS = window.new ListenServer(window);
			window.LS.start();
		});
		// The listener opens its server socket on its own thread, so a connection made before this
		// point could be refused.
		waitFor(() -> window.LS.Ssk != null);
	}

	@After
	public void stop() throws Exception {
		window.LS.end();
		window.CloseFile();
		EventQueue.invokeAndWait(() -> frame().dispose());
	}

	@Test
	public void startShowsWindowMenusAndListens() throws Exception {
		// The title still reads 5000 although the listener uses the free port.
		assertEquals("Socket Server Port 5000", frame().getTitle());
		JMenuBar bar = (JMenuBar) field("menuBar");
		assertTrue(bar.isShowing());
		String menus = "";
		for (Component menu : bar.getComponents())
			menus += ((JMenuItem) menu).getText() + "|";
		assertEquals("File|Port|Record|? |", menus);
		// At start the console holds exactly one timestamped Listening line and nothing else.
		assertTrue(console().matches(TS + " - Listening...\n"));
		send(window.port, "up\n");
		assertTrue(console().contains("\nup\n"));
	}

	@Test
	public void startOnAHeldPortWaitsForIt() throws Exception {
		// Joining makes sure the old listener has released the port before the test binds it.
		window.LS.end();
		window.LS.join();
		ServerSocket held = new ServerSocket(window.port);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Captures what the listener prints to stderr while it keeps failing to bind.
		System.setErr(new PrintStream(err, true));
		try {
			window.LS = window.new ListenServer(window);
			window.LS.start();
			waitFor(() -> err.toString().contains("BindException"));
			Thread.sleep(300);
			// A split length of 2 means exactly one BindException within about 300 ms of the
			// first, so the retries are at least that far apart.
			assertEquals(2, err.toString().split("BindException").length);
			held.close();
			waitFor(() -> window.LS.Ssk != null);
		} finally {
			System.setErr(stderr);
		}
		// Confirms the new listener takes data once the held port is freed.
		send(window.port, "up\n");
	}

	@Test
	public void receivesWholeLinesFromClientsAtOnce() throws Exception {
		Socket a = new Socket("127.0.0.1", window.port), b = new Socket("127.0.0.1", window.port);
		// Each of \n, \r and \r\n ends a line, and a lone \r at the end of the stream still ends
		// the last line.
		a.getOutputStream().write("A1\nA2\rA3\r\n".getBytes());
		b.getOutputStream().write("B1\r\nB2\nB3\r".getBytes());
		a.close();
		b.close();
		// A split length of 3 means both connections have logged their close.
		waitFor(() -> console().split("Socket closed!").length == 3);
		String[] lines = console().replaceAll(TS, "TS").split("\n");
		// Sorting removes the order in which the two connections' lines interleave.
		Arrays.sort(lines);
		assertArrayEquals(new String[] { "A1", "A2", "A3", "B1", "B2", "B3", "TS - Connect with /127.0.0.1",
				"TS - Connect with /127.0.0.1", "TS - Listening...", "TS - Socket closed!", "TS - Socket closed!" },
				lines);
	}

	@Test
	public void fileOpenWritesEachRecordAndCloseStops() throws Exception {
		File file = File.createTempFile("records", ".log");
		// The old content is gone after opening, so opening replaces the file rather than
		// appending.
		Files.writeString(file.toPath(), "old\n");
		openFile(file);
		send(window.port, "one\n");
		assertTrue(Files.readString(file.toPath()).matches(TS + " one\r\n"));
		click("mntmClose");
		// A second Close with no file open must not fail.
		click("mntmClose");
		send(window.port, "two\n");
		// After closing, new messages leave the file unchanged.
		assertTrue(Files.readString(file.toPath()).matches(TS + " one\r\n"));
	}

	@Test
	public void recordTogglesChangeConsoleAndFile() throws Exception {
		File file = File.createTempFile("records", ".log");
		openFile(file);
		// With the console timestamp on, a message shows as the timestamp, " - " and the text.
		click("mTconsole");
		send(window.port, "timed\n");
		assertTrue(console().matches("(?s).*\n" + TS + " - timed\n.*"));
		click("mTime");
		click("mlistvis");
		send(window.port, "bare\n");
		assertFalse(console().contains("bare"));
		// With the file timestamp off, the record is the bare text followed by the platform line
		// separator instead of \r\n.
		assertTrue(Files.readString(file.toPath()).matches(TS + " timed\r\nbare" + System.lineSeparator()));
	}

	@Test
	public void portSelectMovesTheListener() throws Exception {
		int old = window.port, moved = freePort();
		selectPort(Integer.toString(moved));
		assertEquals("Socket Server Port " + moved, frame().getTitle());
		send(moved, "moved\n");
		assertTrue(console().contains("\nmoved\n"));
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", old));
		// A null entry accepts the offered value, which is now the moved port, so the listener
		// restarts on the same port.
		selectPort(null);
		send(moved, "again\n");
		assertTrue(console().contains("\nagain\n"));
	}

	@Test
	public void helpNamesThePort() throws Exception {
		// invokeLater is needed because the modal dialog would block invokeAndWait, and the test
		// thread finds it by polling.
		EventQueue.invokeLater(() -> ((JMenuItem) field("mntmHelp")).doClick());
		JOptionPane pane = find(dialog(), JOptionPane.class);
		assertTrue(pane.getMessage().toString().contains("on port " + window.port + ","));
		EventQueue.invokeAndWait(() -> find(pane, JButton.class).doClick());
	}

	/** Answers the "Port listening" dialog with the given entry, or with the port it offers. */
	void selectPort(String entry) throws Exception {
		EventQueue.invokeLater(() -> ((JMenuItem) field("mntmPortSelect")).doClick());
		JOptionPane pane = find(dialog(), JOptionPane.class);
		assertEquals("Port listening", pane.getMessage());
		JTextField text = find(pane, JTextField.class);
		assertEquals(Integer.toString(window.port), text.getText());
		EventQueue.invokeAndWait(() -> {
			if (entry != null)
				text.setText(entry);
			find(pane, JButton.class).doClick();
		});
		EventQueue.invokeAndWait(() -> {}); // PortSelect() goes on once the dialog has closed
		waitFor(() -> window.LS.Ssk != null);
	}

	void openFile(File file) throws Exception {
		EventQueue.invokeLater(() -> ((JMenuItem) field("mntmOpen")).doClick());
		JFileChooser chooser = find(dialog(), JFileChooser.class);
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		EventQueue.invokeAndWait(() -> {}); // OpenFile() goes on once the dialog has closed
	}

	/** Sends data on one connection and waits until the program has shown it closed. */
	void send(int port, String data) throws Exception {
		// Counting before connecting lets the wait below detect the close caused by this
		// connection alone.
		int closed = console().split("Socket closed!").length;
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(data.getBytes());
		}
		waitFor(() -> console().split("Socket closed!").length > closed);
	}

	void click(String item) throws Exception {
		EventQueue.invokeAndWait(() -> ((JMenuItem) field(item)).doClick());
	}

	/**
	 * Returns the first showing JDialog, polling every 50 ms until one appears.
	 */
	static JDialog dialog() throws Exception {
		while (true) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog) w;
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first search in component order; returns null when no descendant matches.
	 */
	static <T> T find(Container parent, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		while (!condition.call())
			Thread.sleep(20);
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick an unused port, which is released again when the socket
		// closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	Object field(String name) {
		try {
			java.lang.reflect.Field f = NetSocketLog.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(window);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test instead of returning null.
			throw new AssertionError(e);
		}
	}

	JFrame frame() {
		return (JFrame) field("frame");
	}

	String console() {
		return ((JTextArea) field("textArea")).getText();
	}
}

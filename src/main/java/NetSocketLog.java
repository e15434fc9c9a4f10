/*
 * A Swing window runs a TCP server on a chosen port and logs the text lines that clients send.
 * Each line goes to a text area and, when a file is open, to that file. A ListenServer thread
 * binds the port and accepts connections, and each accepted socket gets its own Server thread that
 * reads lines until the peer closes the stream or an error occurs. Menu check items flip the Fvis,
 * Ftime and Ftconsole flags, which the output methods read. File output, console output and the
 * one shared Timestamp go through methods synchronized on the window object. Choosing a new port
 * ends the current listener and starts a fresh one.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Timestamp;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;

public class NetSocketLog {

	private JFrame frame;
	private JTextArea textArea;
	int port = 5000;
	ListenServer LS;
	private JMenuBar menuBar;
	private JMenu mnFile;
	private JMenuItem mntmOpen;
	private JMenuItem mntmClose;
	private JMenu mnPort;
	private JMenuItem mntmPortSelect;
	private JMenu mnShow;
	PrintStream pout = null;
	boolean Fvis = true;
	boolean Ftime = true;
	boolean Ftconsole = false;
	Timestamp timestp;
	private JCheckBoxMenuItem mTime;
	private JCheckBoxMenuItem mlistvis;
	private JCheckBoxMenuItem mTconsole;
	private JMenuItem mntmHelp;
	

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// If the Windows look and feel cannot be loaded, the exception is swallowed and the
		// default look and feel stays.
		try
		{UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");}
		catch (Exception e1){};
		
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					NetSocketLog window = new NetSocketLog();
					window.frame.setVisible(true);
					// Both steps run inside this one event-thread task, so a Port select click
					// cannot reach LS.end() before LS is assigned.
					window.LS = window.new ListenServer(window);
					window.LS.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public NetSocketLog() {
		initialize();
		// One Timestamp object is created here and reused by timest() for every stamp.
		timestp = new Timestamp(System.currentTimeMillis());

	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(100, 100, 608, 593);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout(0, 0));
		frame.setTitle("Socket Server Port " + port);
		
		textArea = new JTextArea();
		((DefaultCaret)textArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		textArea.setEditable(false);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(0, 0, 600, 400);
		scrollPane.setPreferredSize(new Dimension(600, 400));
		frame.getContentPane().add(scrollPane);
		scrollPane.setViewportView(textArea);
		
		menuBar = new JMenuBar();
		// The menu bar sits in the scroll pane's column header, so it stays above the text while
		// the text scrolls.
		scrollPane.setColumnHeaderView(menuBar);
		
		mnFile = new JMenu("File");
		menuBar.add(mnFile);
		
		mntmOpen = new JMenuItem("Open...");
		mntmOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OpenFile();
			}
		});
		mnFile.add(mntmOpen);
		
		mntmClose = new JMenuItem("Close");
		mntmClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CloseFile();
			}
		});
		mnFile.add(mntmClose);
		
		mnPort = new JMenu("Port");
		menuBar.add(mnPort);
		
		mntmPortSelect = new JMenuItem("Port select");
		mntmPortSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PortSelect();
			}
		});
		mnPort.add(mntmPortSelect);
		
		mnShow = new JMenu("Record");
		menuBar.add(mnShow);
		
		mlistvis = new JCheckBoxMenuItem("List on console");
		mlistvis.setSelected(Fvis);
		mlistvis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flag holds the state, and the checkbox is set to match it after each click.
				if (Fvis)
					Fvis=false;
				else
					Fvis=true;
				mlistvis.setSelected(Fvis);
			}
		});
		mnShow.add(mlistvis);
		
		mTime = new JCheckBoxMenuItem("Timestamp");
		mTime.setSelected(Ftime);
		mTime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Ftime)
					Ftime=false;
				else
					Ftime=true;
				mTime.setSelected(Ftime);
			}
		});
		mnShow.add(mTime);
		
		mTconsole = new JCheckBoxMenuItem("Time on console");
		mTconsole.setSelected(Ftconsole);
		mTconsole.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Ftconsole)
					Ftconsole=false;
				else
					Ftconsole=true;
				mTconsole.setSelected(Ftconsole);
			}
		});
		mnShow.add(mTconsole);
		
		mntmHelp = new JMenuItem("? ");
		mntmHelp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				help();
			}
		});
		mntmHelp.setHorizontalAlignment(SwingConstants.CENTER);
		mntmHelp.setHorizontalTextPosition(SwingConstants.CENTER);
		// The width cap stops the help item from stretching across the rest of the menu bar.
		mntmHelp.setMaximumSize(new Dimension(32, Short.MAX_VALUE));
		menuBar.add(mntmHelp);
		frame.pack();
	}
	
	
	/**
	 * There is one listener per port, and end() stops it by clearing frun and closing the server
	 * socket.
	 */
	class ListenServer extends Thread{
		NetSocketLog NSSR;
		ServerSocket Ssk = null;
		Socket Sk = null;
		boolean frun = true;
		ListenServer(NetSocketLog ls){
			NSSR = ls;
		}
		public void run() {
			printlnMess("Listening...");
			cicloServer();
		}
		public void cicloServer(){
			while (frun) {
				// Ssk stays null until binding succeeds, so a failed bind is retried on the next
				// pass of the loop.
				if (Ssk == null) {
					try {
						Ssk = new ServerSocket(port);
					} catch (Exception ex) {
						ex.printStackTrace();
						// a port held by another program is tried again a second later
						delay(1000);
					}
				}
				if (Ssk != null) {
					try {
						// accept() blocks. When end() closes Ssk from another thread, accept()
						// throws, the cleared frun suppresses the trace, and the loop exits.
						Sk = Ssk.accept();
						if (Sk != null) {
							// Each client runs on its own thread, so several clients can log at
							// once.
							Server s = NSSR.new Server(Sk);
							s.start();
						}
					} catch (Exception ex) {
						if (frun) ex.printStackTrace();
					}
				}
			}
		}
		/**
		 * If the bind never succeeded, Ssk is null and the exception is swallowed. Then frun alone
		 * stops the loop once the current one-second wait ends.
		 */
		void end() {
			frun = false;
			try {
				Ssk.close();
			} catch (Exception e) {
			}
		}
	}
	class Server extends Thread {
		
		BufferedReader in = null;
		PrintStream ou = null;
		String mess = null;
		Socket Sk = null;
		boolean frun = true;
		int b;
		int mode = -1;
		boolean startMess = false;
		boolean startData = false;
		boolean firstRec = false;
		boolean endMess = false;
		int datalen=0;
		char adata[];
		String sdata = null;
		String url = null;
		String timestr="";
		/**
		 * end() closes the socket again after ciclo returns, including after the early return when
		 * the streams cannot be opened.
		 */
		public void run() {
			printlnMess("Connect with "+Sk.getInetAddress().toString());
			ciclo();
			end();
		}
		Server(Socket Sk) {
			this.Sk = Sk;
		}
		void ciclo() {
			while (frun) {
				if (Sk == null) {
					delay(100);
					continue;
				}
				if (in == null) {
					try {
						in = new BufferedReader(new InputStreamReader(Sk.getInputStream()));
						ou = new PrintStream(Sk.getOutputStream());
					} catch (IOException ex) {
						ex.printStackTrace();
						return;
					}
				}
				if (in != null) {
					try {
						// readLine strips the terminator and accepts \n, \r or \r\n. It returns
						// null when the peer closes the connection.
						mess = in.readLine();
					} catch (SocketException sex) {
						// A reset connection, or a socket closed by end(), arrives here. Clearing
						// frun ends the loop.
						frun = false;
						printlnMess(sex.getMessage());
						continue;
					} catch (IOException ex) {
						frun = false;
						ex.printStackTrace();
						continue;
					}
					if (mess != null){						
						// One stamp is taken per record, so the console and file copies of a line
						// carry the same time.
						timestr=timest();
						printConsole(mess, timestr);					
						printFile(mess, timestr);					
					}
					if (mess == null) {
						frun = false;
						printlnMess("Socket closed!");
					}
				}
			}
			try {
				in.close();
				ou.close();
				Sk.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		void echo(int b) {
			// A negative value is the end-of-stream result of read(), so nothing is echoed.
			if (b < 0) return;
			char c = (char) b;
			ou.print(c);
			textArea.append(String.valueOf(c));

		}
		void end() {
			frun = false;
			try {
				Sk.close();
				Sk = null;
				in = null;
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Sharing the window lock with OpenFile and CloseFile keeps a record from being written to a
	 * stream while it is being swapped or closed. With Ftime set, a line "abc" becomes "<stamp>
	 * abc" followed by CRLF. Without it, println ends the line with the platform separator.
	 */
	synchronized void printFile(String mess, String tstp){
		if (pout==null) return;
		if (Ftime)
			pout.printf("%s %s\r\n",tstp,mess);
		else
			pout.println(mess);
		pout.flush();
	}
	synchronized void printConsole(String mess, String tstp){
		// This setting hides only the records. Status lines from printlnMess always appear.
		if (!Fvis) return;
		if (Ftconsole)
			textArea.append(tstp+" - "+mess+"\n");
		else
			textArea.append(mess+"\n");		
	}
	/**
	 * Status lines always carry a timestamp, whatever the Ftconsole setting.
	 */
	synchronized void printlnMess(String mess){
		textArea.append(timest()+" - "+mess+"\n");			
	}
	void delay(int ms){
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}
	void PortSelect(){
		String sport = JOptionPane.showInputDialog("Port listening", port);
		try {
			port = Integer.parseInt(sport);
		} catch (NumberFormatException e) {
			// Cancel or a non-number keeps the port and its listener
			return;
		}
		// Entering 0 resets the port to 5000. A number outside 1..65535 makes the new listener's
		// bind fail, so it keeps retrying every second.
		if (port == 0)
			port = 5000;
		// The old listener is closed first so it releases its port. Client threads it already
		// started keep running.
		LS.end();
		LS = new ListenServer(this);
		LS.start();
		frame.setTitle("Socket Server Port " + port);
	}
	void OpenFile(){
		String filename = null;			
		JFileChooser chooser = new JFileChooser();
		int returnVal = chooser.showOpenDialog(frame);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				filename = chooser.getSelectedFile().getCanonicalPath();
				// The stream is opened before the lock is taken, so a bad path throws while the
				// current file is still open and in use. A file that already exists is truncated.
				PrintStream ps = new PrintStream(filename);
				// the file open until now is closed, not left behind; both under the lock printFile takes
				synchronized (this) {
					CloseFile();
					pout = ps;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	synchronized void CloseFile(){
		// This does nothing when no file is open, so OpenFile can call it the first time.
		if (pout!=null) pout.close();
		pout=null;
	}
	synchronized String timest() {		
		timestp.setTime(System.currentTimeMillis());
		// Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.f, so "12:04:33.5" at the end
		// becomes "12:04:33".
		String tstp = timestp.toString();
		// drop the fractional seconds
		int p = tstp.lastIndexOf('.');
		String ts;
		if (p > -1) ts = tstp.substring(0, p);
		else ts = tstp;		
		return ts;
	}
	public void help(){
		// The help text is built on each call, so it shows the port currently chosen.
		String message = "Application receives records from remote ctient on port " + port + ",\n"+			
		"writes records on file open and display on console if option selected.\n"+			
		"It add a timestamp (prefix) if option selected (default).\n"+
		"Timestamp is displayed also in console only if required.\n"+
		"Records are strings terminated by linefeed or cariagereturn+linefeed";
    	JOptionPane.showMessageDialog(frame,message);
	}
	

}

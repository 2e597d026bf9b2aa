/*
 * Runs an applet class named by the first argument inside a plain AWT frame, with this object as
 * its stub. main builds the applet by reflection, loads the remaining name=value arguments into
 * params, sets the stub, adds the applet to the frame, then calls init and start. Closing the
 * window calls stop, destroy and dispose in that order. getParameter reads params, and both base
 * URLs point at the working directory.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

/**
 * The applet host's part for either viewer: the applet class, then its parameters as name=value,
 * e.g. sellerio.reportdesigner.ReportViewer.Viewer FileName=sales.rpt EspressManagerUsed=false
 */
@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
	Hashtable<String, String> params = new Hashtable<String, String>();

	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		AppletHost host = new AppletHost();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			// The split is at the first '=', so FileName=sales.rpt gives key FileName and value
			// sales.rpt, and a value may itself contain '='.
			host.params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		// The stub is set before init so that the applet's getParameter calls during init find the
		// parameters.
		applet.setStub(host);
		Frame frame = new Frame(args[0]);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		frame.add("Center", applet);
		applet.init();
		applet.start();
		frame.setSize(600, 500);
		frame.setVisible(true);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	/** The working directory. */
	public URL getCodeBase() {
		try {
			// The absolute form of an empty path is the working directory, so relative names
			// resolve against it.
			return new File("").getAbsoluteFile().toURI().toURL();
		} catch (Exception e) {
			return null;
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}

/*
 * Test helpers that drive AWT and Swing windows without real user input. Menu items and buttons
 * are fired by calling their listeners directly. Dialogs are answered by daemon threads that check
 * Window.getWindows every 25 ms for up to 400 rounds, about ten seconds, and then act on the event
 * thread. print registers an in-process PrintService that draws each page into an image kept in a
 * static list, which print and installPrinter clear and copy.
 */
package sellerio.reportdesigner;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.JDialog;

import org.junit.jupiter.api.Assumptions;

/** Drives the viewer windows in tests as a user would: menu items, dialogs, the printer. */
public final class GuiDriver {
	private GuiDriver() {
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, which onEdt and print pass on to the
	 * test.
	 */
	public interface Action {
		void run() throws Exception;
	}

	/** Runs the action on the event thread; a modal dialog it opens is answered meanwhile. */
	public static void onEdt(Action a) throws Exception {
		// The one-element array carries an exception out of the lambda; invokeAndWait blocks until
		// the action ends, so the check after it sees the outcome.
		Exception[] failure = new Exception[1];
		EventQueue.invokeAndWait(() -> {
			try {
				a.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/** Once a window of the type shows, hands it to the answer on the event thread. */
	public static <T extends Window> void answer(Class<T> type, Consumer<T> answer) {
		// Call answer before the action that opens the window. The thread answers only the first
		// matching window and then ends, or gives up silently after about ten seconds.
		Thread t = new Thread(() -> {
			for (int i = 0; i < 400; i++) {
				for (Window w : Window.getWindows())
					if (type.isInstance(w) && w.isShowing()) {
						// Answered a moment later, so that a dialog shown from another thread than
						// the event thread has begun to wait for its closing.
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						// The consumer runs on the event thread, where Swing components are meant
						// to be changed.
						EventQueue.invokeLater(() -> answer.accept(type.cast(w)));
						return;
					}
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread that is still polling does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
	}

	/** Fires the menu item with this action command, searching submenus too. */
	public static void click(Menu menu, String command) {
		MenuItem item = item(menu, command);
		if (item == null)
			throw new AssertionError("no menu item " + command);
		// The listeners are called on the caller's thread, not through the event queue, and all of
		// them get the same event.
		for (ActionListener l : item.getActionListeners())
			l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, command));
	}

	/** Presses the button with this label. */
	public static void press(Container bar, String label) {
		// Only direct children of bar are searched; every button with the label is pressed, and
		// finding none is no error.
		for (Component c : bar.getComponents())
			if (c instanceof Button && label.equals(((Button) c).getLabel()))
				for (ActionListener l : ((Button) c).getActionListeners())
					l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
	}

	public static MenuItem item(Menu menu, String command) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem m = menu.getItem(i);
			// An item's own command is checked before its submenu is searched, so the search is
			// depth first in menu order.
			if (command.equals(m.getActionCommand()))
				return m;
			if (m instanceof Menu && (m = item((Menu) m, command)) != null)
				return m;
		}
		return null;
	}

	/**
	 * Depth-first search of c's descendants that returns the first match; c itself is not tested.
	 */
	public static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** The frame opened last with this title. */
	public static Frame frame(String title) {
		// Later frames in getFrames replace earlier ones, so the last showing match wins; the
		// result is null when none matches.
		Frame found = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && title.equals(f.getTitle()))
				found = f;
		return found;
	}

	public static void closeFrames() {
		// Disposes every frame, hidden ones included.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/** Waits up to ten seconds for a file that is written in the background. */
	public static void await(File f) throws InterruptedException {
		// Returns after the timeout even if the file never appears, so the caller must check it.
		for (int i = 0; i < 400 && !f.exists(); i++)
			Thread.sleep(25);
	}

	/** Runs a print action, accepts the page and print dialogs, and returns the printed pages. */
	public static synchronized List<BufferedImage> print(Action a) throws Exception {
		// A JUnit assumption skips the test unless there is no default printer or it is this
		// Printer, so pages are not sent to a real printer.
		PrintService real = PrintServiceLookup.lookupDefaultPrintService();
		Assumptions.assumeTrue(real == null || real instanceof Printer, "a real printer is the default");
		installPrinter();
		// Answers two dialogs in turn, the page dialog and then the print dialog, each found by
		// its JDK class name and accepted with its default button. Waiting until a dialog hides
		// keeps it from being found again as the second one. Any exception, such as no dialog
		// within ten seconds, ends the thread quietly.
		Thread t = new Thread(() -> {
			try {
				for (int dialogs = 0; dialogs < 2; dialogs++) {
					JDialog d = null;
					for (int i = 0; d == null && i < 400; i++) {
						Thread.sleep(25);
						for (Window w : Window.getWindows())
							if (w.isShowing() && w instanceof JDialog && w.getClass().getName().equals("sun.print.ServiceDialog"))
								d = (JDialog) w;
					}
					JDialog shown = d;
					EventQueue.invokeAndWait(() -> shown.getRootPane().getDefaultButton().doClick());
					while (shown.isShowing())
						Thread.sleep(25);
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// The action runs on the calling thread. synchronized keeps two calls from using the
		// static page list at once, and the returned list is a copy.
		a.run();
		return new ArrayList<BufferedImage>(Printer.pages);
	}

	/** Registers the image printer ("Image printer") once, empties its pages and returns them. */
	public static List<BufferedImage> installPrinter() {
		// registerService is called only until it succeeds; the page list is cleared on every
		// call.
		if (!Printer.installed)
			Printer.installed = PrintServiceLookup.registerService(new Printer());
		Printer.pages.clear();
		return Printer.pages;
	}

	/** A printer that renders each page of a job into an image. */
	static class Printer implements PrintService {
		/**
		 * Static, so the pages of every job of every Printer instance end up here.
		 */
		static final List<BufferedImage> pages = new ArrayList<BufferedImage>();
		static boolean installed;

		public String getName() {
			return "Image printer";
		}

		public DocPrintJob createPrintJob() {
			return new DocPrintJob() {
				public PrintService getPrintService() {
					return Printer.this;
				}

				public PrintJobAttributeSet getAttributes() {
					return null;
				}

				public void addPrintJobListener(PrintJobListener l) {
				}

				public void removePrintJobListener(PrintJobListener l) {
				}

				public void addPrintJobAttributeListener(PrintJobAttributeListener l, PrintJobAttributeSet a) {
				}

				public void removePrintJobAttributeListener(PrintJobAttributeListener l) {
				}

				public void print(Doc doc, PrintRequestAttributeSet a) throws PrintException {
					try {
						Pageable p = (Pageable) doc.getPrintData();
						for (int i = 0; i < p.getNumberOfPages(); i++) {
							PageFormat f = p.getPageFormat(i);
							// PageFormat sizes are in 1/72 inch, so one pixel stands for one
							// point; the cast drops fractions.
							BufferedImage img = new BufferedImage((int) f.getWidth(), (int) f.getHeight(), BufferedImage.TYPE_INT_RGB);
							Graphics2D g = img.createGraphics();
							// A white background lets inked count only what the page drew.
							g.setColor(Color.white);
							g.fillRect(0, 0, img.getWidth(), img.getHeight());
							// A page that returns NO_SUCH_PAGE ends the job and is not added.
							if (p.getPrintable(i).print(g, f, i) == Printable.NO_SUCH_PAGE)
								break;
							g.dispose();
							pages.add(img);
						}
					} catch (Exception e) {
						// Any failure, including document data that is not a Pageable, is reported
						// as a PrintException.
						throw new PrintException(e);
					}
				}
			};
		}

		public void addPrintServiceAttributeListener(PrintServiceAttributeListener l) {
		}

		public void removePrintServiceAttributeListener(PrintServiceAttributeListener l) {
		}

		public PrintServiceAttributeSet getAttributes() {
			return new HashPrintServiceAttributeSet();
		}

		public <T extends PrintServiceAttribute> T getAttribute(Class<T> c) {
			return null;
		}

		public DocFlavor[] getSupportedDocFlavors() {
			return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };
		}

		public boolean isDocFlavorSupported(DocFlavor f) {
			return f instanceof DocFlavor.SERVICE_FORMATTED;
		}

		public Class<?>[] getSupportedAttributeCategories() {
			return new Class<?>[0];
		}

		public boolean isAttributeCategorySupported(Class<? extends Attribute> c) {
			return false;
		}

		public Object getDefaultAttributeValue(Class<? extends Attribute> c) {
			return null;
		}

		public Object getSupportedAttributeValues(Class<? extends Attribute> c, DocFlavor f, AttributeSet a) {
			return null;
		}

		public boolean isAttributeValueSupported(Attribute v, DocFlavor f, AttributeSet a) {
			return false;
		}

		public AttributeSet getUnsupportedAttributes(DocFlavor f, AttributeSet a) {
			return null;
		}

		public ServiceUIFactory getServiceUIFactory() {
			return null;
		}
	}

	/** Counts the pixels that are not white. */
	public static int inked(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xffffff) != 0xffffff)
					n++;
		return n;
	}
}

/*
 * Renders a report through an AWT PrintJob. The job's first Graphics is handed to ReportUI at
 * construction, and print then draws every section of every page. The printUsingSwing helpers load
 * PrintReportForSwing by name and call its print method through reflection. They cache the Class
 * objects they look up in static fields.
 */
package sellerio.reportdesigner.report;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.lang.reflect.Method;

import sellerio.common.client.ServerMessage;

public class PrintReport extends ReportUI {

	  /**
	   * A value of -1 means the resolution has not been read yet. toPixel fills it from the print
	   * job on first use.
	   */
	  private int PIXEL_PER_INCH = -1;
	  private PrintJob printJob;
	  private Component component;

	  public PrintReport(ReportUI rui, Component comp) throws Exception {
	    this(rui.report, comp);
	  }

	  public PrintReport(Report rep, Component comp, PrintJob printJob1) throws Exception {
	    // jobGraphics runs before the superclass constructor. A null job, which
	    // Toolkit.getPrintJob returns when the dialog is cancelled, fails with "Printing was
	    // cancelled" before any report setup.
	    super(rep, jobGraphics(printJob1));
	    this.component = comp;
	    this.printJob = printJob1;

	    resetFontTable(); // ensures that it will be updated.
	  }
	  public PrintReport(Report rep, Component comp) throws Exception {
	    this(rep, comp, getPrintJob(comp));
	  }
	  private static Graphics jobGraphics(PrintJob job) throws Exception {
	    if (job == null) throw new Exception("Printing was cancelled");
	    return job.getGraphics();
	  }
	  protected int toPixel(double inch) {
	    // The result is rounded to the nearest pixel. For example, at 72 per inch, 1.5 inches
	    // gives 108 and 0.51 inches gives rint(36.72) = 37.
	    if (PIXEL_PER_INCH<0) PIXEL_PER_INCH = printJob.getPageResolution();
	    return (int) Math.rint(PIXEL_PER_INCH*inch);
	  }
	  public void print() throws Exception {
	    Graphics g=null;
	    if (ServerMessage.getFrame()==null) new Frame();
	    // Pages and sections are both counted from 1. Each pair gets its own page Graphics, which
	    // is disposed after drawing, and the job is ended only after the last pair.
	    for (int page=1; page<=getTotalPages(); page++) {
	      for (int sect=1; sect<=getTotalSections();sect++) {
	        // Only the first section of page 1 may reuse textGraphics instead of requesting
	        // another page from the job.
	        if (page!=1 || sect!=1 || textGraphics==null)
	          g = printJob.getGraphics();
	        else
	          g = textGraphics;
	        draw(g,page,sect);
	        g.dispose();
	      }
	    }
	    printJob.end();
	  }
	  /**
	   * The dialog is owned by ServerMessage's frame if one exists, otherwise by comp if it is a
	   * Frame, otherwise by a new Frame. A cancelled dialog yields null.
	   */
	  static PrintJob getPrintJob(Component comp) {
	    Frame frame = ServerMessage.getFrame();
	    if (frame==null) {
	      if (comp instanceof Frame) frame = (Frame)comp;
	      else frame = new Frame();
	    }
	    return frame.getToolkit().getPrintJob(frame,"report",null);
	  }
	  public static void printUsingSwing(ReportUI rui) throws Exception {
	    Class c = Class.forName("sellerio.reportdesigner.report.PrintReportForSwing");
	    Object report = c.getConstructor(
	        new Class[] { reportUIClass == null ? ( reportUIClass = lookupClass("sellerio.reportdesigner.report.ReportUI") ) : reportUIClass
	        }).newInstance(new Object[] {rui});
	    Method m = c.getMethod("print",new Class[] { });
	    m.invoke(report,new Object[] {});
	  }
	  /**
	   * The target print method must declare Boolean, Integer and Integer parameters, because
	   * getMethod matches these wrapper classes exactly. The flag is always passed as false.
	   */
	  public static void printUsingSwing(ReportUI rui,int i,int j) throws Exception {
	    Class c = Class.forName("sellerio.reportdesigner.report.PrintReportForSwing");
	    Object report = c.getConstructor(
	        new Class[] { reportUIClass ==null ? ( reportUIClass = lookupClass("sellerio.reportdesigner.report.ReportUI" ) ) : reportUIClass
	        }).newInstance(new Object[] {rui});
	    Method m = c.getMethod("print",new Class[] { booleanClass == null ? ( booleanClass = lookupClass("java.lang.Boolean") ) : booleanClass,
	                                                 integerClass == null ? ( integerClass = lookupClass("java.lang.Integer") ) : integerClass,
	                                                 integerClass == null ? ( integerClass = lookupClass("java.lang.Integer") ) : integerClass});
	    m.invoke(report,new Object[] {new Boolean(false),new Integer(i),new Integer(j)});
	  }
	  /**
	   * Same as the three-argument form, with a trailing String parameter passed through.
	   */
	  public static void printUsingSwing(ReportUI rui,int i,int j,String s) throws Exception {
	    Class c = Class.forName("sellerio.reportdesigner.report.PrintReportForSwing");
	    Object report = c.getConstructor(
	        new Class[] { reportUIClass == null ? ( reportUIClass = lookupClass("sellerio.reportdesigner.report.ReportUI") ) : reportUIClass
	        }).newInstance(new Object[] {rui});
	    Method m = c.getMethod("print",new Class[] { booleanClass == null ? ( booleanClass = lookupClass("java.lang.Boolean") ) : booleanClass,
	                                                 integerClass == null ? ( integerClass = lookupClass("java.lang.Integer") ) : integerClass,
	                                                 integerClass == null ? ( integerClass = lookupClass("java.lang.Integer") ) : integerClass,
	                                                 stringClass == null  ? ( stringClass  = lookupClass("java.lang.String") ) : stringClass });
	    m.invoke(report,new Object[] {new Boolean(false),new Integer(i),new Integer(j),s});
	  }
	  /**
	   * The checked ClassNotFoundException is turned into an unchecked NoClassDefFoundError, so
	   * the ternaries above can call this inline.
	   */
	  static Class lookupClass(String s) {
	    try { return Class.forName(s); }
	    catch (ClassNotFoundException cls) { throw new NoClassDefFoundError(cls.getMessage()); }
	  }
	  /**
	   * These are filled the first time a printUsingSwing call needs them and reused afterwards.
	   */
	  static Class reportUIClass;
	  static Class booleanClass;
	  static Class integerClass;
	  static Class stringClass;
	}

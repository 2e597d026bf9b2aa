/*
 * Finds print services by name and lists their names, both through PrinterJob.lookupPrintServices.
 * setPrinter always returns the job it was given; if no name matches or setting the service fails,
 * the job keeps its current printer.
 */
package sellerio.reportdesigner.report;

import java.awt.print.PrinterJob;

import javax.print.PrintService;

/**
 * This class is a utility class used by this package.
 */
public class PrintUtil {
	

	public static PrinterJob setPrinter(PrinterJob PJ,String printerName)
	{
		if (printerName == null) return PJ;
		PrintService pService[] = PrinterJob.lookupPrintServices();
		if (pService == null) return PJ;
		
		for (int i=0;i < pService.length;i++) {
			// The first service whose name equals printerName exactly wins; the error from
			// setPrintService is printed rather than thrown.
			if (pService[i].getName().equals(printerName)) {
				try {
					PJ.setPrintService(pService[i]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return PJ;
			}
		}
		return PJ;	
	}
	
	public static String[] getAvailPrinters()
	{
		String pList[] = null;
		
		PrintService pService[] = PrinterJob.lookupPrintServices();
		if (pService == null) return pList;

		pList = new String[pService.length];
		for (int i=0;i < pService.length;i++) {
			pList[i] = pService[i].getName();
		}
		
		return pList;
	}

}

import sellerio.reportdesigner.ReportAPI.QbReport;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;

/** A summary-break report from the data file sales.dat, exported to CSV and to pages, and saved as a report. */
public class Summary {
	public static void main(String[] args) throws Exception {
		QbReport.setEspressManagerUsed(false); // local files, no report server
		ColInfo[] cols = { new ColInfo(0), new ColInfo(1), new ColInfo(2), new ColInfo(3) };
		cols[0].setRowBreak(true); // one group a region
		cols[1].setAggregation(true, IAggregateConstants.COUNT);
		cols[2].setAggregation(true, IAggregateConstants.SUM);
		cols[3].setAggregation(true, IAggregateConstants.AVG);
		QbReport report = new QbReport(null, QbReport.SUMMARY, QbReport.DATAFILE, "examples/sales.dat", cols, null);
		report.export(QbReport.CSV, "sales.csv");
		report.export(QbReport.RPT, "sales.rpt"); // open it with the report viewer
		report.export(QbReport.VIEW, "sales.view"); // pages for the page viewer, written in the background
		while (!new java.io.File("sales_LAST.page").exists())
			Thread.sleep(100);
		System.exit(0);
	}
}

/*
 * Report type codes 0 to 4 index REPORTTYPENAME, so REPORTTYPENAME[CROSSTAB] is "CrossTab";
 * TOTALTYPE, 5, equals the array's length.
 */
package sellerio.reportdesigner.util;

public interface IReportTypeConstants{
	public static final int COLUMNAR=0;
	public static final int SUMMARY=1;
	public static final int CROSSTAB=2;
	public static final int MASTERDETAILS=3;	
	public static final int MAILINGLABELS=4;
	public static final int TOTALTYPE=5;
	public static final String[] REPORTTYPENAME=new String[]{
		"SimpleColumnar",
		"SummaryBreak",
		"CrossTab",
		"MasterDetails",
		"MailingLabels"
	};
}

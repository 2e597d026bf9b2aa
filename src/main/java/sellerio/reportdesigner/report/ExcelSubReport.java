package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportTable;

public class ExcelSubReport extends ExcelReport {

	/*
	 * ExcelSubReport is for writing the contents of subreports.  It is a subclass of 
	 * ExcelReport. It shares the workbook, formats, colors and fonts of the parent
	 * ExcelReport, creates its own globalGriddedSection and returns it from run().
	 */
	public ExcelSubReport (Report aReport, double leftAdjustment, 
	        double yAdjustment, double newReportWidth, double newReportHeight,
	        double [] xCoordinates, ExcelReport parent) {
		super(aReport);
		
		// The margin is the parent's margin shifted by leftAdjustment.
		leftMargin = parent.leftMargin + leftAdjustment;
		// Shares the parent's workbook and its format, color, palette and font maps, so cells
		// written here land in the same workbook with the same styles.
		reportGraphics = parent.reportGraphics;
	    wb = parent.wb;
		
		// share the formats of the parent
		dataFormat = parent.dataFormat;
		currentCellStyle = parent.currentCellStyle;
		colorMap = parent.colorMap;  
		palette = parent.palette;
		fontMap = parent.fontMap;
        
        xPositions = xCoordinates;
        // A negative height keeps the current reportHeight.
        if (newReportHeight >= 0)   reportHeight = newReportHeight;
        reportWidth = newReportWidth;
        
        double[] rows = null;
        // An offset above the minimum row height gets its own first row, so content starts at
        // yAdjustment; smaller offsets are dropped.
        if (yAdjustment > ROW_MINIMUM_HEIGHT) {
        	rows = new double[2];	//two sections
        	rows[0] = 0;	//the coordinates of the upper left corner of the section
        	rows[1] = yAdjustment;
        	
        	double newGlobalHeight = newReportHeight + yAdjustment;
        } else {
	        rows = new double[1];
	        rows[0] = 0;	//the coordinates of the upper left corner of the section
        }
        
        globalGriddedSection = new ExcelReport.MatrixGriddedSection
        					(0, xCoordinates, rows);
	}
	
	public MatrixGriddedSection run() throws Exception {
		ReportTable aTable = null;
		
		formatTable();
		
		//write the page header and report header
		Vector tableVector = report.getReportTables();
		// Headers use the first table and footers the last; with no tables both get null.
		if (tableVector.size() > 0) aTable = (ReportTable) tableVector.elementAt(0);
		writeSection(report.getPageHeader(), aTable);	/*	using the first table in report header and page header*/
		writeSection(report.getReportHeader(), aTable);
		
		//loop through the tables in the report
   		for (int i = 0; i < tableVector.size(); i++) { 
   			    			
   			aTable = (ReportTable) tableVector.elementAt(i);
   						
  			writeReportTable(aTable);		
 		}
		
		//complete the report
		writeSection(report.getReportFooter(), aTable);	/*	using the last table in report footer and page footer*/
		writeSection(report.getPageFooter(), aTable);
		
		// Failures propagate to the caller; on success the completed section is returned.
		return globalGriddedSection;
	}



}

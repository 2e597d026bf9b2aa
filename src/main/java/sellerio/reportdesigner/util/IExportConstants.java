/*
 * Integer codes for export targets, image types, permission bits and alignment that implementers
 * use by name.
 */
package sellerio.reportdesigner.util;

/** The export constants interface. Implements this interface can directly 
	* reference to the exported constants.
	*/
public interface IExportConstants {
   
   int HTML = 0;
   int DHTML = 4;
   int PDF = 2;
   int CSV = 3;
   int EXCEL = 9;
   int TXT = 5;
   int XML_DATA_AND_FORMAT = 6;
   int XML_PURE_DATA = 7;
   int XML_TEMPLATE = 8;
   int RTF = 13;
   int VIEW = 14;
   int RPT = 1;
   int BARCODE = 12;
   int PAK = 10;

   /**
    * Array position differs from the export codes: PDF is 2, yet "PDF" sits at index 1.
    */
   String EXPORTTYPE[] = {
      "HTML", "PDF", "CSV", "Excel", "DHTML", "TXT", "XML (Data + Format)", "XML (Pure Data)", "Rich Text", "VIEW"
   };
   
   /**
    * Image codes overlap the export codes, e.g. JPEG and XML_PURE_DATA are both 7.
    */
   int JPEG = 7;
   int PNG = 10;
   int GIF = 1;
   int SVG = 14;
   String DHTMLHEADER = "<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" charset=\"Cp1252\">";
   
   /**
    * Bit flags meant for OR-ing; AllowAll 0xf3c is the OR of all eight flags.
    */
   int AllowPrinting = 0x804;
   int AllowModifyContents = 8;
   int AllowCopy = 0x10;
   int AllowModifyAnnotations = 0x20;
   int AllowFillIn = 0x100;
   int AllowScreenReaders = 0x200;
   int AllowAssembly = 0x400;
   int AllowDegradedPrinting = 0x4;
   int AllowAll = 0xf3c;
   
   		int CENTER = 0;
   		int LEFT = 1;
   		int RIGHT = 2;
   		int HORIZONTAL = 0;
   		int VERTICAL = 1;
	
}

package sellerio.reportdesigner.ReportElements;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.swing.OverWriteDialog;
import sellerio.common.util.internal.IChart;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.ReadDataFile;
import sellerio.reportdesigner.report.WriteDataFile;
import sellerio.reportdesigner.util.IChartModifier;

/**
 * Chart object of a report.
 */
public class ReportChartObject extends ReportImage
    implements Serializable {
    IChart chartObject;
    /**
     * XML tag for this document object
     */
    public static final String XMLTAG =
    "REPORTCHARTOBJECT";
    boolean includeSectionData = false;
    boolean useReportData = true;
    boolean exportMapFile = false;

    IChartModifier chartModifier;

    /**
     * Default Constructor.
     */
    public ReportChartObject() {
    }

    /**
     * Construct Document Chart object.
     * 
     * @param text The text string.
     */
    public ReportChartObject(String text) {
        super(text);
    }

    /**
     * Set the chart controller.
     * 
     * @param obj The chart controller object.
     */
    public void setChart(IChart obj) {
        chartObject = obj;
    }

    /**
     * Get the chart controller.
     * 
     * @return IChart The chart controller object.
     */
    public IChart getChart() {
        return chartObject;
    }

    /**
     * Set the chart modifier.
     * 
     * @param ctrl The chart modifier object.
     */
    public void setChartModifier(IChartModifier ctrl) {
        chartModifier = ctrl;
    }

    /**
     * Get the chart modifier of this chart.
     * 
     * @return IChartModifier The chart modifier object.
     */
    public IChartModifier getChartModifier() {
        return chartModifier;
    }

    /**
     * Tests if the section data is included.
     * 
     * @return boolean <b>true</b> if the section data is included,
     * otherwise <b>false</b>.
     */
    public boolean isSectionDataIncluded() {
        return includeSectionData;
    }

    /**
     * Set the property whether section data is included.
     * @param flag <b>true</b> if the section data included.
     */
    public void setSectionDataIncluded(boolean flag) {
        includeSectionData = flag;
    }

    /**
     * Tests whether report data is used in this chart.
     * 
     * @return boolean <b>true</b> if report data is used, otherwise
     * <b>false</b>.
     */
    public boolean isReportDataUsed() {
        return useReportData;
    }

    /**
     * Set the property whether report data is used in this chart.
     * @param flag <b>true</b> if report data is used in this chart.
     */
    public void setReportDataUsed(boolean flag) {
        useReportData = flag;
    }

    /**
     * Tests whether map file is exported from this chart.
     * 
     * @return boolean <b>true</b> if map file is exported, otherwise
     * <b>false</b>.
     */
    public boolean isExportMapFile() {
        return exportMapFile;
    }

    /**
     * Set the property whether map file is exported from this chart.
     * @param flag <b>true</b> if map file is exported from this chart.
     */
    public void setExportMapFile(boolean flag) {
        exportMapFile = flag;
    }

    /**
     * Creates a chart object from a DataInput stream. Return the
     * chart reference object. The application must call readXMLReference to resolve
     * data content reference for this object. (i.e. chart data)
     * 
     * @param in DataInput
     * @param version Chart version
     * 
     * @return ReportChartObject
     * @exception Exception
     */
    public static ReportChartObject createChartObject(DataInput in, int version)
        throws Exception {
        return createChartObject(in, version, false, false);
    }

    /**
     * Creates a chart object from a DataInput stream. Return the
     * chart reference object. The application must call readXMLReference to resolve
     * data content reference for this object. (i.e. chart data)
     * 
     * @param in DataInput
     * @param version Chart version
     * 
     * @return ReportChartObject
     * @exception Exception
     */
    public static ReportChartObject createChartObject(DataInput in, int version,
        boolean allowChartData, boolean converting) throws Exception {
        ReportChartObject reportChart = new ReportChartObject();
        reportChart.read(in, version, allowChartData, converting);

        return reportChart;
    }

     /**
     * Create chart object from XML DOM node.
     * 
     * @param elem XML DOM node.
     * @param version Version number of the node.
     * 
     * @return ReportChartObject Chart reference object.
     * @exception Exception Unable to create chart object properly.
     */
    public static ReportChartObject createChartObject(Node elem, int version)
        throws Exception {

        if (!elem.getNodeName().equalsIgnoreCase(XMLTAG)) {
            throw (new Exception("'" + XMLTAG + "' element expected, but found '" +
                    elem.getNodeName() + "' element."));
        }

        ReportChartObject reportChartObject = new ReportChartObject();
        reportChartObject.readXML(elem, version);

        return reportChartObject;
    }

    /**
     * Reads only the fields for this object from in. The chart controller
     * content will not be loaded.
     *
     * @param in DataInput
     * @param version Chart version
     * @exception Exception
     */
    public void read(DataInput in, int version)
        throws Exception {
        read(in, version, false, false);
    }

    /**
     * Reads the fields for this object from in.
     *
     * @param in DataInput
     * @param version Chart version
     * @param allowChartData boolean
     * @exception Exception
     */
    public void read(DataInput in, int version, boolean allowChartData, boolean converting)
        throws Exception {
        super.read(in, version, false, false);

        if (version >= 34) {
            includeSectionData = in.readBoolean();
        }

        if (version >= 107) {
            useReportData = in.readBoolean();
        }

        if (version >= 108) {
            exportMapFile = in.readBoolean();
        }

        if (allowChartData && in.readBoolean()) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);

            if (converting) {
                WriteDataFile wrt = new WriteDataFile();
                setText(OverWriteDialog.getNextAvailableFileName(getText()));
                wrt.output(bytes, getText());
            } else
                setBytes(bytes);
        }
    }

    /**
     * Writes the fields of this object to out.
     *
     * @param out DataOutput
     * @exception IOException
     */
    public void write(DataOutput out)
        throws IOException {
        write(out, false);
    }

    /**
     * Writes the fields of this object to out.
     * 
     * @param out DataOutput
     * @exception IOException
     */
    public void write(DataOutput out, boolean allowChartData)
        throws IOException {
        super.write(out, false);
        out.writeBoolean(includeSectionData);
        out.writeBoolean(useReportData);
        out.writeBoolean(exportMapFile);

        if (allowChartData)
            writeChartData(out);
    }

    /**
     * Write chart data content to the output stream. 
     *
     * @param out DataOutput
     * @exception IOException
     */
    public void writeChartData(DataOutput out)
        throws IOException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);

            ReadDataFile rdr = new ReadDataFile();
            DataInputStream in = rdr.getInputStream(getText());

            try {
                for (int c = in.read(); c != -1; c = in.read())
                    bout.write(c);
            } finally {
                in.close();
            }
            bout.close();

            byte[] bytes = bout.toByteArray();
            out.writeBoolean(true);
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            out.writeBoolean(false);
        }
    }

    /**
     * Copy properties from source reference object.
     * 
     * @param copy Source report rule object.
     */
    public void deepCopy(ReportChartObject copy) {
        super.deepCopy(copy);
        chartObject = copy.getChart();
        chartModifier = copy.getChartModifier();
        setSectionDataIncluded(copy.isSectionDataIncluded());
        setReportDataUsed(copy.isReportDataUsed());
        setExportMapFile(copy.isExportMapFile());
    }

    /**
     * Copy properties and static content from source reference object (including
     * file reference).
     * 
     * @param copy Source report rule object.
     */
    public void copy(ReportChartObject copy) {
        super.copy(copy);
        chartObject = copy.getChart();
        chartModifier = copy.getChartModifier();
        setSectionDataIncluded(copy.isSectionDataIncluded());
        setReportDataUsed(copy.isReportDataUsed());
        setExportMapFile(copy.isExportMapFile());
    }

    /**
     * Copy properties and static content from source reference object (excluding
     * file reference).
     * 
     * @param template Source document object to be inserted.
     */
    public void copyTemplate(ReportChartObject template) {
        super.copyTemplate(template);

        setSectionDataIncluded(template.isSectionDataIncluded());
        setReportDataUsed(template.isReportDataUsed());
        setExportMapFile(template.isExportMapFile());
    }

    public void applyTemplate(ReportChartObject template) {
        super.applyTemplate(template);

        setSectionDataIncluded(template.isSectionDataIncluded());
        setReportDataUsed(template.isReportDataUsed());
        setExportMapFile(template.isExportMapFile());
    }

    /**
     * Writes the fields of this object to out in XML format.
     * 
     * @param out DataOutput
     * @exception IOException
     */
    public void writeXML(DataOutput out, boolean rootElement)
        throws IOException {
        if (rootElement)
            out.writeBytes("<" + XMLTAG + ">\n");

        super.writeXML(out, false);

        out
            .writeBytes("<" + XMLTAG + "_INCLUDESECTIONDATA>" + isSectionDataIncluded() + "</" +
                XMLTAG + "_INCLUDESECTIONDATA>\n");
        out
            .writeBytes("<" + XMLTAG + "_USEREPORTDATA>" + isReportDataUsed() + "</" +
                XMLTAG + "_USEREPORTDATA>\n");
        out
            .writeBytes("<" + XMLTAG + "_EXPORTMAPFILE>" + isExportMapFile() + "</" +
                XMLTAG + "_EXPORTMAPFILE>\n");

        if (rootElement)
            out.writeBytes("</" + XMLTAG + ">\n");
    }

    /**
     * Read the object in XML form from the Document node.
     * 
     * @param elem Document node
     * @param version Document version
     * @exception Exception
     */
    public void readXML(Node elem, int version)
        throws Exception {
        super.readXML(elem, version);

        boolean hasINCLUDESECTIONDATA = false;
        boolean hasREPORTCHARTOBJECT_USEREPORTDATA = false;
        boolean hasREPORTCHARTOBJECT_EXPORTMAPFILE = false;

        NodeList list = elem.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node c = list.item(i);

            if (c.getNodeName().equalsIgnoreCase(XMLTAG + "_INCLUDESECTIONDATA")) {
                includeSectionData = LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(c));
                hasINCLUDESECTIONDATA = true;
            }

            if (c.getNodeName().equalsIgnoreCase(XMLTAG + "_USEREPORTDATA")) {
                useReportData = LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(c));
                hasREPORTCHARTOBJECT_USEREPORTDATA = true;
            }
            if (c.getNodeName().equalsIgnoreCase(XMLTAG + "_EXPORTMAPFILE")) {
                exportMapFile = LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(c));
                hasREPORTCHARTOBJECT_EXPORTMAPFILE = true;
            }
        }

        if (hasINCLUDESECTIONDATA == false) {
            // default when the element is missing
            includeSectionData = false;
        }

        if (hasREPORTCHARTOBJECT_USEREPORTDATA == false) {
            // default when the element is missing
            useReportData = true;
        }

        if (hasREPORTCHARTOBJECT_EXPORTMAPFILE == false) {
            // default when the element is missing
            exportMapFile = false;
        }
    }

}

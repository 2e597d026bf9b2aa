/*
 * Loads an XML font mapping file and converts it into a byte record of PDF font mappings.
 * getInputStream opens the file through ReadDataFile and parses it with external entities and
 * external DTD loading turned off. It then passes the document to importXMLDocument, which
 * collects Key and Value attributes from the root's PDFFONTMAPPING children. These are written out
 * as an id, a count and encoded string pairs.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.Coder;
import sellerio.common.util.internal.IOUtil;

public class ImportFontMappingHelper {

	/**
	 * A blank name fails before any file is opened; every later failure is printed and rethrown as
	 * an IOException carrying only its message, and the input stream is closed in all cases.
	 */
	public byte[] getInputStream(String filename) throws IOException{

		if (filename==null || filename.trim().equals("")) {
			throw new IOException("No file name selected !");
		}
	    InputStream str = null;
	    try {
			str = new ReadDataFile().getInputStream(filename);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(str);
			return importXMLDocument(doc);
	    }
	    catch (Exception e) {
	    		e.printStackTrace();
	        throw new IOException(e.getMessage());
	    }
	    finally {
	        if (str!=null) {
	            str.close();
	        }
	    }				
	}
	
	private byte[] importXMLDocument(Document doc) throws Exception{
		Hashtable mappings = new Hashtable();
		if ( doc!=null) {
			NodeList nodeList = doc.getDocumentElement().getChildNodes();
			int length = nodeList.getLength();
			for (int i=0;i<length;i++) {
				Node node = nodeList.item(i);
				if (node!=null) {
					// Element and attribute names are matched case-insensitively, and only direct
					// children of the root element are examined.
					if(node.getNodeName().equalsIgnoreCase("PDFFONTMAPPING")){
						NamedNodeMap attrNodeMap = node.getAttributes();
						String key=null,value=null;
						for (int j=0;j<attrNodeMap.getLength();j++){
							if(attrNodeMap.item(j).getNodeName().equalsIgnoreCase("Key")){
								key = attrNodeMap.item(j).getNodeValue();
							} else if(attrNodeMap.item(j).getNodeName().equalsIgnoreCase("Value")){
								value=attrNodeMap.item(j).getNodeValue();
							}
						}
						// An element missing both attributes reports the missing Key.
						if(key==null || value==null){
							if(key==null) throw new Exception("Invalid 'PDFFONTMAPPING' element. Missing 'Key' attribute.");
							throw new Exception("Invalid 'PDFFONTMAPPING' element. Missing 'Value' attribute.");
						}
						// A repeated key replaces the earlier value, so the count written below is
						// the number of distinct keys.
						mappings.put(key, value);						
					}
				}				
			}
		}
		  ByteArrayOutputStream bos = new ByteArrayOutputStream(2*1024);
		  DataOutputStream dos = new DataOutputStream (bos); 
		  // font mapping record id
		  dos.writeInt (148);
		  int mappingCount=0;
		  if(mappings!=null){
			  mappingCount=mappings.size();
		  }
		  dos.writeInt (mappingCount);
		  if(mappings!=null){
			  // Pairs are written in the Hashtable's enumeration order rather than document order,
			  // and each key and value is passed through Coder.encode first.
			  Enumeration keys = mappings.keys();
			  Object nextElement=null;
			  while(keys.hasMoreElements()){
				  nextElement = keys.nextElement();
				  IOUtil.writeString(dos,Coder.encode((String)nextElement));
				  IOUtil.writeString(dos,Coder.encode((String)mappings.get(nextElement)));
			  }
		  }
		  dos.flush();
		  dos.close();
		  bos.close();
		  byte [] serverParams = bos.toByteArray();
		  return serverParams;
	}
}

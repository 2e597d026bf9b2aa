/*
 * Turns a parsed DTD model into a Swing tree of elements and attributes, flattens that tree into
 * XMLFieldInfo records, and reads and writes DTD models in a tagged binary form. getXMLAllFields
 * builds the tree with buildTree, which calls addContent and addAttribute. addContent in turn
 * calls buildTree for each child element, using isExpand to stop at names that repeat an ancestor.
 * The tree is then walked breadth-first, and getXMLFieldInfo turns each leaf into a record. The
 * element objects put in the tree are the shared instances from the model's element table, and the
 * build writes cardinality, expand flags and default data types into them. writeDTDTreeFile and
 * readDTD share one layout: an int tid followed by the model's own serialized data.
 */
package sellerio.common.util.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import sellerio.common.util.dtd.elements.DTD;
import sellerio.common.util.dtd.elements.DTDAny;
import sellerio.common.util.dtd.elements.DTDAttribute;
import sellerio.common.util.dtd.elements.DTDChoice;
import sellerio.common.util.dtd.elements.DTDElement;
import sellerio.common.util.dtd.elements.DTDEmpty;
import sellerio.common.util.dtd.elements.DTDItem;
import sellerio.common.util.dtd.elements.DTDMixed;
import sellerio.common.util.dtd.elements.DTDName;
import sellerio.common.util.dtd.elements.DTDPCData;
import sellerio.common.util.dtd.elements.DTDSequence;
import sellerio.common.util.dtd.parser.DTDParser;
import sellerio.common.util.dtd.parser.ParseException;
import sellerio.reportdesigner.report.WriteDataFile;

/** 
 * Title:        DTD Util
 * Description:  Contains DTD utility functions such as build tree and get xml field information. In Earla, DTD specifies xml structure. Every element has a corresponding xml field.
 */
public class DTDUtil 
{
   public DTDUtil() 
   {}

   /**
    * Fills parent, whose user object must be a DTDElement, with child nodes for that element's
    * content and attributes, and returns the same node. Nothing is added when the table is null or
    * lacks the element's name, which leaves the node a leaf. With expand false, addContent and
    * addAttribute add nothing either.
    */
   public static DefaultMutableTreeNode buildTree(DTDElement parentDTDEl, Hashtable dtdElements, DefaultMutableTreeNode parent, boolean expand)
   {
       DTDElement DTDEl = (DTDElement)parent.getUserObject();
       if(dtdElements == null || !dtdElements.containsKey(DTDEl.getName()))
          return parent;

       // Content children are added before attribute children, so child elements come before
       // attributes in the node's child list and in the breadth-first field order.
       addContent(parentDTDEl,DTDEl,dtdElements,parent,expand);
       addAttribute(parentDTDEl,DTDEl,dtdElements,parent,expand);
       return parent;
   }


   private static void addContent(DTDElement parentDTDEl, DTDElement DTDEl, Hashtable dtdElements, DefaultMutableTreeNode parent, boolean expand)
   {
        // A node built with expand false stays a leaf; this is what ends the recursion for an
        // element that repeats an ancestor's name.
        if(expand == false)
            return;
        DTDItem item = DTDEl.getContent();

        // Only three content kinds add children: mixed content, a sequence and a choice. Any other
        // content leaves the node with no element children.
        if(item instanceof DTDMixed){
            DTDItem[] itemsArr = ((DTDMixed)item).getItems();
            for(int i = 0; i < itemsArr.length; i++){
                if(itemsArr[i] instanceof DTDName){
                    String item_temp = ((DTDName)itemsArr[i]).getValue();
                    if(dtdElements.containsKey(item_temp)){
                        DTDElement dtdel = (DTDElement)dtdElements.get(item_temp);
                        // dtdel is the shared instance from the table, so the cardinality and
                        // expand flag set here are overwritten each time the same name is reached
                        // from another place, and the finished tree sees the last values written.
                        dtdel.setCardinal(((DTDName)itemsArr[i]).getCardinal());
                        dtdel.setExpand(isExpand(item_temp,parent));
                        // A child with the same name as DTDEl or one of its ancestors is added but
                        // not expanded. It is added first, so isExpand can walk up from it.
                        DefaultMutableTreeNode child = new DefaultMutableTreeNode(dtdel);
                        parent.add(child);
                        buildTree(parentDTDEl,dtdElements,child,isExpand(item_temp,parent));
                    }
                    else
                        System.out.println("Dialog, cann't find this DTDName");
                }
                else if(itemsArr[i] instanceof DTDPCData){
                    // Text inside mixed content gives the owning element, not a child, the type
                    // "string" when its type is null or blank. An element of type "date" with no
                    // format gets "MM-DD-YYYY".
                    if(DTDEl.getDataType() == null || DTDEl.getDataType().trim().equals(""))//if the parent does't have a data type, then set the default value
                    {
                        DTDEl.setDataType("string");//set the default is string type
                    }
                    if(DTDEl.getDataType().equals("date") && (DTDEl.getDateFormat() == null || DTDEl.getDateFormat().trim().equals("")))
                    {
                        DTDEl.setDateFormat("MM-DD-YYYY");
                    }
                }
                else
                    System.out.println("Dialog, not DTDName or DTDPCData.");
            }
        }
       else if(item instanceof DTDSequence){
           // A sequence's direct names become children in order. A choice nested one level inside
           // it adds each of its names too, and other nested items are skipped without a message.
           DTDItem[] itemsArr = ((DTDSequence)item).getItems();
           for(int i = 0; i < itemsArr.length; i++){
               if(itemsArr[i] instanceof DTDName){
                   String item_temp = ((DTDName)itemsArr[i]).getValue();
                   if(dtdElements.containsKey(item_temp)){
                        DTDElement dtdel = (DTDElement)dtdElements.get(item_temp);
                        dtdel.setCardinal(((DTDName)itemsArr[i]).getCardinal());
                        dtdel.setExpand(isExpand(item_temp,parent));
                        DefaultMutableTreeNode child = new DefaultMutableTreeNode(dtdel);
                        parent.add(child);
                        buildTree(parentDTDEl,dtdElements,child,isExpand(item_temp,parent));
                    }
               }
               else if(itemsArr[i] instanceof DTDChoice){
                   DTDItem[] itemsArr2 = ((DTDChoice)itemsArr[i]).getItems();
                   for(int j = 0; j < itemsArr2.length; j++){
                       if(itemsArr2[j] instanceof DTDName){
                           String item_temp2 = ((DTDName)itemsArr2[j]).getValue();
                           if(dtdElements.containsKey(item_temp2)){
                                DTDElement dtdel = (DTDElement)dtdElements.get(item_temp2);
                                dtdel.setCardinal(((DTDName)itemsArr2[j]).getCardinal());
                                dtdel.setExpand(isExpand(item_temp2,parent));
                                DefaultMutableTreeNode child = new DefaultMutableTreeNode(dtdel);
                                parent.add(child);
                                buildTree(parentDTDEl,dtdElements,child,isExpand(item_temp2,parent));
                           }
                       }
                   }
               }
           }
        }
       else if(item instanceof DTDChoice){
            // A top-level choice adds every alternative name as a child, not just one of them.
            DTDItem[] itemsArr = ((DTDChoice)item).getItems();
            for(int i = 0; i < itemsArr.length; i++){
                if(itemsArr[i] instanceof DTDName){
                    String item_temp = ((DTDName)itemsArr[i]).getValue();
                    if(dtdElements.containsKey(item_temp)){
                        DTDElement dtdel = (DTDElement)dtdElements.get(item_temp);
                        dtdel.setCardinal(((DTDName)itemsArr[i]).getCardinal());
                        dtdel.setExpand(isExpand(item_temp,parent));
                        DefaultMutableTreeNode child = new DefaultMutableTreeNode(dtdel);
                        parent.add(child);
                        buildTree(parentDTDEl,dtdElements,child,isExpand(item_temp,parent));
                    }
                }
            }
       }           
   }

   /* 
    return whether a child tree should be built for this element
    (false when the element is its own parent or ancestor)
    */
    private static boolean isExpand(String tName, DefaultMutableTreeNode parent)
    {
        // Example: inside element "node", the name "node" gives false and the name "leaf" gives
        // true. A name found further up the path (a inside b inside a) gives false as well.
        boolean flag = true;
        // Walks from parent up to the root. Every node on that chain holds a DTDElement, because
        // attribute nodes are created as leaves and never get children.
        for (TreeNode node = parent; node != null; node = node.getParent())
            if (tName.equals(((DTDElement)((DefaultMutableTreeNode)node).getUserObject()).getName()))
                flag = false;
        return flag;
    }

   /**
    * Adds one leaf per declared attribute, after the content children; a null attribute array adds
    * nothing.
    */
   private static void addAttribute(DTDElement parentDTDEl, DTDElement DTDEl, Hashtable dtdElements, DefaultMutableTreeNode parent, boolean expand)
   {
       if(expand == false)
           return;
       DTDAttribute[] attrArr = DTDEl.getAttributes();
       if(attrArr == null)
           return;
       for(int j = 0; j < attrArr.length; j++){
            // Only CDATA attributes get defaults: a null or empty type becomes "string", and type
            // "date" with no format gets "MM-DD-YYYY". Other attributes keep their type. Here the
            // type is not trimmed, so a type made of spaces stays as it is.
            if(attrArr[j].isCDATAType())
            {
                if(attrArr[j].getDataType() == null || attrArr[j].getDataType().equals(""))//if the parent does't have a data type, then set the default value
                {
                    attrArr[j].setDataType("string");//set the default is string type
                }
                if(attrArr[j].getDataType().equals("date") && (attrArr[j].getDateFormat() == null || attrArr[j].getDateFormat().trim().equals("")))
                {
                    attrArr[j].setDateFormat("MM-DD-YYYY");
                }
            }
           parent.add(new DefaultMutableTreeNode(attrArr[j]));
       }   
   }

   /**
    * Writes an int tag for the item's kind, then the item's own data. The tags must match the ones
    * readItem tests; for example, a sequence is 11 and a name is 8. An item of none of these kinds
    * is written with no tag. Exceptions are printed and not passed on to the caller.
    */
   public static void writeItem(DataOutputStream os, DTDItem item)
   {
       try{
           if(item instanceof DTDPCData){
               os.writeInt(10);
               item = (DTDPCData)item;
           }
           else if(item instanceof DTDName){
               os.writeInt(8);
               item = (DTDName)item;
           }
           else if(item instanceof DTDEmpty){
               os.writeInt(5);
               item = (DTDEmpty)item;
           }
           else if(item instanceof DTDAny){
               os.writeInt(3);
               item = (DTDAny)item;
           }
           else if(item instanceof DTDChoice){
               os.writeInt(4);
               item = (DTDChoice)item;
           }
           else if(item instanceof DTDMixed){
               os.writeInt(7);
               item = (DTDMixed)item;
           }
           else if(item instanceof DTDSequence){
               os.writeInt(11);
               item = (DTDSequence)item;
           }
           
           item.write(os);
       }
       catch(Exception e){
           e.printStackTrace();
       }
   }

   /**
    * Reads the int tag written by writeItem, creates the matching empty item and lets its read
    * fill it, passing tid on unchanged. An unknown tag gives null, as does any exception.
    */
   public static DTDItem readItem(DataInputStream is, int tid)
   {
       try{
           DTDItem item = null;
           int type = is.readInt();
           
           if(type == 10){
               DTDPCData p = new DTDPCData();
               p = (DTDPCData)p.read(is , tid);
               item = p;
           }
           else if(type == 8){
               DTDName n = new DTDName();
               n = (DTDName)n.read(is,tid);
               item = n;
           }
           else if(type == 5){
               DTDEmpty empt = new DTDEmpty();
               empt = (DTDEmpty)empt.read(is,tid);
               item = empt;
           }
           else if(type == 3){
               DTDAny anyy = new DTDAny();
               anyy = (DTDAny)anyy.read(is,tid);
               item = anyy;
           }
           else if(type == 4){
               DTDChoice ch = new DTDChoice();
               ch = (DTDChoice)ch.read(is , tid);
               item = ch;
           }
           else if(type == 7){
               DTDMixed mi = new DTDMixed();
               mi = (DTDMixed)mi.read(is,tid);
               item = mi;
           }
           else if(type == 11){
               DTDSequence se = new DTDSequence();
               se = (DTDSequence)se.read(is,tid);
               item = se;
           }
           return item;
       }
       catch(Exception e){
           e.printStackTrace();
           return null;
       }
   }
   
   /**
    * Get DTD file
    */
   public static DTD getDTDFromParser(String fileName)
      throws ParseException, Exception
   {
     DTD dtd = null;
     // Parse errors and read errors are not caught here and reach the caller.
     DataInputStream filestream = new ReadDataFile().getInputStream(fileName);
     dtd = DTDParser.parse(filestream);
     return dtd;
   }
   
  
   /**
    * Get internal format DTD file from xml file
    */
   public static DTD readDTD(String filename)
   {
      DataInputStream is = null;
      try
      {
          is = new ReadDataFile().getInputStream(filename);
          
          // The first int is the tid written by writeDTDTreeFile; it is handed to DTD.read before
          // the model data is read.
          int tid = is.readInt();
          DTD dtd = (DTD)((new DTD()).read(is,tid));

          is.close();
          return dtd;
      }
      catch(IOException e)
      {
          // Callers get null for any failure and must check for it.
          e.printStackTrace();
          return null;
      }
      catch(Exception e)
      {
          e.printStackTrace();
          return null;
      }
   }
   
   /**
    * Serializes model as an int tid followed by the model's own write output, collects everything
    * in memory, and passes the bytes to WriteDataFile under filename. Errors are printed and the
    * method returns normally, so the caller sees no failure.
    */
   public static void writeDTDTreeFile(DTD model, String filename, int tid){
      DataOutputStream os = null;
      try{
          ByteArrayOutputStream fos = new ByteArrayOutputStream(1024);
          os = new DataOutputStream(fos);
          os.writeInt(tid);
          model.write(os);
          
          // DataOutputStream writes straight through to the byte buffer, so the array already
          // holds every byte before flush is called.
          byte[] buffer = fos.toByteArray();
          new WriteDataFile().output(buffer, filename);
          
          os.flush();
          os.close();
          
      }
      catch(IOException e){
          e.printStackTrace();
          return;
      }
      catch(Exception e){
          e.printStackTrace();
      }
   }
   
   /**
    * Get all fields.
    * 
    */
    public static XMLFieldInfo[] getXMLAllFields(String xmlDTD){
        // readDTD returns null on any read failure, and so does this.
        DTD model = readDTD(xmlDTD);
        if (model == null)
            return null;
        return getXMLAllFields(model);
    }
    
   /**
    * Get all fields.
    * 
    */
    public static XMLFieldInfo[] getXMLAllFields(DTD model){
       
       // Builds a full tree from the root element and returns one record per leaf in breadth-first
       // order. Example: root a has child elements b and c, neither with children of its own, plus
       // attribute x. The tree is a with children b, c, x. The walk visits a, b, c, x, skips a as
       // an inner node, and returns b with path [a, b], c with path [a, c], and x on path [a].
       Vector vectortmp = new Vector();
       
       DTDElement parentDTDEl = model.getRootElement();
       DefaultMutableTreeNode root = new DefaultMutableTreeNode(parentDTDEl);
       Hashtable dtdElements = model.getElements();
       // With false here, the root would get no children and the result would be a single record
       // for the root.
       boolean expand= true;
       
       //1) Firstly, build a tree.
       DefaultMutableTreeNode topTreeNode = DTDUtil.buildTree(parentDTDEl, dtdElements, root ,expand);      

       //2) Second, get all field info by using breadthFirst method that wanting to get.
       Enumeration e = topTreeNode.breadthFirstEnumeration();       
        while(e.hasMoreElements())
        {
            DefaultMutableTreeNode tmpnode = (DefaultMutableTreeNode)e.nextElement();            

            XMLFieldInfo xmlInfo = getXMLFieldInfo(tmpnode);
            // Inner nodes that are not mixed leaves give null and are left out.
            if(xmlInfo == null)
                continue;
            vectortmp.addElement(xmlInfo);
       }
       
       // Copies the records into a typed array, keeping visit order.
       Object[] objarr = vectortmp.toArray();
       XMLFieldInfo[] infoarr = new XMLFieldInfo[objarr.length];
       for(int i=0;i<objarr.length;i++)
       {
           infoarr[i] = (XMLFieldInfo)objarr[i];
       }
       
       return infoarr;
   }

  /**
   * Get XML field information from a tree node
   * 
   */
  public static XMLFieldInfo getXMLFieldInfo(DefaultMutableTreeNode node)
  {
       // Returns null for a node that is neither a leaf nor an element flagged as a mixed leaf,
       // and for a leaf whose object is neither an element nor an attribute.
       Object tmpObj = node.getUserObject();
      
       XMLFieldInfo xmlInfo = null;
       //如果传入的是一个叶子节点Node，
       if((node.isLeaf()) || ((tmpObj instanceof DTDElement) && (((DTDElement)tmpObj).isMixedLeaf())))
       {
           //get the whole path and add current path to vector
           Object tmpobj = node.getUserObjectPath()[node.getUserObjectPath().length-1];
           
           if(tmpobj instanceof DTDElement)//leaf is DTDElement
           {
              // The element path covers every element from the root down to this one, so its last
              // entry is the element's own name.
              String[] pathNames = new String[node.getUserObjectPath().length];
              for(int j=0; j<pathNames.length; j++){
                  if(node.getUserObjectPath()[j] instanceof DTDElement)
                      pathNames[j] = ((DTDElement)node.getUserObjectPath()[j]).getName();
              }
              xmlInfo = new XMLFieldInfo(pathNames);
              
              DTDElement tmpChEls = (DTDElement)tmpobj;

              // Type 1 marks an element record; attribute records use 2.
              xmlInfo.setXMLType(1);

              // Only a null type falls back to "string" here, and the date format is copied only
              // when the type is exactly "date".
              if (tmpChEls.getDataType() == null)
                  xmlInfo.setElementDataType("string");//if don't define the attribute DataType, use "string" as default
              else
                  xmlInfo.setElementDataType(tmpChEls.getDataType());
              if(xmlInfo.getElementDataType().equals("date"))
                  xmlInfo.setDateFormat(tmpChEls.getDateFormat());
              // An element that repeats an ancestor's name was built unexpanded, so it is flagged
              // recursive. For node inside node, the inner leaf gets path [..., node, node] and
              // recursive true.
              if(!tmpChEls.isExpand())
              {
                  xmlInfo.setRecursive(true);
              }
           }
           else if(tmpobj instanceof DTDAttribute)//leaf is DTDAttribute
           {
              // One entry shorter than the object path, which drops the attribute itself:
              // attribute x on element b under a gives path [a, b] with x as the attribute name.
              String[] pathNames = new String[node.getUserObjectPath().length-1];
              for(int j=0; j<pathNames.length; j++){
                  if(node.getUserObjectPath()[j] instanceof DTDElement)
                      pathNames[j] = ((DTDElement)node.getUserObjectPath()[j]).getName();
              }
              
              DTDAttribute tmpCAttr = (DTDAttribute)tmpobj;            

              xmlInfo = new XMLFieldInfo(pathNames,tmpCAttr.getName());

              xmlInfo.setXMLType(2);

              if (tmpCAttr.getDataType() == null)
                  xmlInfo.setAttributeDataType("string");//if don't define the attribute DataType, use "string" as default
              else
                  xmlInfo.setAttributeDataType(tmpCAttr.getDataType().toString());
              if(xmlInfo.getAttributeDataType().equals("date"))
                  xmlInfo.setDateFormat(tmpCAttr.getDateFormat());
           }
       }
       return xmlInfo;
   }
   
   /**
    * Get the display name of a field from its prefix segments and name.
    */
    public static String getXMLFieldFullName(String[] prefixSegments, String name){
        // The display format is decided entirely by XMLFieldInfo.getDisplayName.
        return XMLFieldInfo.getDisplayName(prefixSegments,name);
    }
}

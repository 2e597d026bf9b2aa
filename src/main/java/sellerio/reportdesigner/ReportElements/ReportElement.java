/*
 * Defines the abstract base for every element placed on a report layout. It keeps an element's
 * text, id, script binding, font and colors, alignment, position and size in inches, border, link
 * data and visibility, plus an optional table of element variants keyed by security level.
 * Geometry setters pass values through grid snapping and a clamp at zero. setX and setY are also
 * gated by the snap flags and by GuideLine, while setXX and setYY are not. Static helpers group
 * element arrays into rows or columns, or search neighbours in pixel space, to shift, resize or
 * swap elements. write/read and writeXML/readXML serialize the same fields, with read gating
 * fields by file version; createScriptObject compiles inline scripts and
 * createScriptObjectFromName resolves stored names, each recursing into the security-level
 * variants.
 */
package sellerio.reportdesigner.ReportElements;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.FontTable;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.NewScriptParser;
import sellerio.reportdesigner.report.Script;

/******************************************************************************
   ReportElement is the super-class of all report elements contained in a report.
 ******************************************************************************/

public abstract class ReportElement implements Serializable
{
   /***************************************************************************
      Construct a ReportElement.
    ***************************************************************************/
    
    public ReportElement()
    {
   }
   /***************************************************************************
      Construct a ReportElement.
      @param newText the text of the ReportElement
   ***************************************************************************/

   public ReportElement(String newText)
   {
      // Routes the text through setText, so a subclass that overrides setText handles the initial
      // text too; that override runs before the subclass's own field initializers.
      setText(newText);
   }


   /***************************************************************************
     Copy a ReportElement.
     @param elem the ReportElement to copy
   ***************************************************************************/

   public void copy(ReportElement elem)
   {
      // The script name comes from elem.getScriptName(), which yields the linked Script's name
      // when one is set, and the same Script instance is then shared by both elements. securityMap
      // is assigned by reference, so both elements read and change one table. The id is copied
      // unchanged, so the two elements carry equal ids until setID(prefix, elements) gives one a
      // fresh id.
      setText(elem.getText());
      setID(elem.getID());
      
      setScriptName(elem.getScriptName());
      setScriptObj(elem.getScriptObj());
      setScript(elem.getScript());
      
      setSecurityTextScript(elem.isSecurityTextScript());
      setVisible(elem.isVisible());
      this.securityMap = elem.securityMap;
      applyTemplate(elem);
      
      // applyTemplate's setters have already snapped with this element's earlier grid values
      // before these fields change; the metric flag is not copied here.
      this.snapToGrid = elem.snapToGrid;
      this.InchGridSpace = elem.InchGridSpace;
      this.CmGridSpace = elem.CmGridSpace;
   }
   
   /**
    * In this class deepCopy and copyTemplate do exactly what copy does, including sharing the
    * security map and the Script instance.
    */
   public void deepCopy(ReportElement elem)
   {
      copy(elem);
   }
   
   public void copyTemplate(ReportElement elem)
   {
      copy(elem);
   }

   /***************************************************************************
      Apply a new template to a ReportElement.
      @param elem the ReportElement to apply the template to
   ***************************************************************************/

    public void applyTemplate(ReportElement elem)
    {
      // The font is obtained from FontTable.newFont with the template's name, style and size
      // instead of being assigned directly. Position goes through setXX/setYY, so it is applied
      // even where setX/setY would ignore it for a nonzero snap flag or a GuideLine; grid snapping
      // and the clamp at zero still apply. Link, hint and target are taken as stored, and none of
      // them can be null.
      this.font = FontTable.newFont(elem.font.getName(),
                                    elem.font.getStyle(), 
                                    elem.font.getSize());
      
      this.bgColor = elem.bgColor;
      this.fontColor = elem.fontColor;
      
      setAlign(elem.getAlign());
      setVAlign(elem.getVAlign());
      setNoWrap(elem.isNoWrap());
      setXX(elem.getX());
      setYY(elem.getY());
      setWidth(elem.getWidth());
      setHeight(elem.getHeight());
      this.border = elem.getBorder();
      this.borderColor = elem.getBorderColor();
      this.link = elem.getLink();
      this.hint = elem.getHint();
      this.target = elem.getTarget();
      this.drillDownName = elem.getDrillDownName();
      setResizeToFitContent(elem.isResizeToFitContent());

      // setXX and setYY never read snap or vsnap, so copying these flags after the position has no
      // effect on where the element lands.
      setSnap( elem.getSnap());
      setVSnap( elem.getVSnap());
	  // The grid settings are copied last, so the snapping done by the setters above used this
	  // element's previous grid values.
	  this.snapToGrid= elem.snapToGrid;
	  this.InchGridSpace= elem.InchGridSpace;	  
	  this.CmGridSpace= elem.CmGridSpace;
   }

   /***************************************************************************
      Determine whether two ReportElements are the equal.
      @param elem the ReportElement to compare with
    ***************************************************************************/

   public boolean equals(ReportElement elem)
   {
      // This overloads rather than overrides Object.equals, so it is chosen only when the
      // argument's static type is ReportElement or a subclass. The comparison covers content,
      // script binding, formatting, exact double geometry, border and link data, but not
      // visibility, snap flags, grid settings, bookmark or the security map.
      if (elem == null)
         return false;
      if (elem == this)
         return true;
 
      // Compare elements. If they are not equal, return false 

      if (this.text == null && elem.text != null)
         return false;
      if (this.text != null && !text.equals(elem.getText()))
         return false;

      if (this.scriptName == null && elem.scriptName != null)
         return false;
      if (this.scriptName != null && !this.scriptName.equals(elem.scriptName))
         return false;
      // The Script is compared by identity, so two elements holding separately created but
      // identical scripts differ; the raw script and scriptName fields are compared here, not the
      // getter results that follow the Script.
      if (this.scriptObj != elem.scriptObj )
         return false;
      if (this.script == null && elem.script != null)
         return false;
      if (this.script != null && !this.script.equals(elem.script))
         return false;
      
      if (this.isSecurityTextScript() != elem.isSecurityTextScript())
         return false;
      
      // id, font, link, hint and target are dereferenced without a null check; link, hint and
      // target cannot be null, but id can be after setID(null) or a readXML without an ID tag, and
      // then this line throws NullPointerException.
      if (!id.equals(elem.getID()))
         return false;

      // getRefFont is used so the comparison leaves the other element's stored font in place,
      // which getFont would replace.
      if (!font.equals(elem.getRefFont()))
         return false;

      if (bgColor == null && elem.bgColor != null)
         return false;
      if (bgColor != null && !bgColor.equals(elem.bgColor))
         return false;
      
      if (fontColor == null && elem.fontColor != null)
         return false;
      if (fontColor != null && ! fontColor.equals(elem.fontColor))
         return false;

      if (this.align != elem.getAlign())
         return false;
       
	  if (this.valign != elem.getVAlign())
		 return false;  

      if (this.noWrap != elem.isNoWrap())
         return false;
      if (this.resizeToFitContent!=elem.resizeToFitContent)
         return false;

      // Geometry is compared with exact double equality, so values that differ only by rounding,
      // such as 1.2 and 1.2000000000000002 after grid snapping, count as different.
      if (this.x != elem.getX())
         return false;
       
      if (this.y != elem.getY())
         return false;
      
      if (this.width != elem.getWidth())
         return false;
      
      if (this.height != elem.getHeight())
         return false;

      if (this.border != elem.getBorder())
         return false;

      if (this.borderColor == null && elem.borderColor != null)
         return false;
      
      if (this.borderColor != null && !this.borderColor.equals(elem.getBorderColor()))
         return false;
      
      if (!this.link.equals(elem.getLink()))
         return false;

      if (!this.hint.equals(elem.getHint()))
         return false;

      if (!this.target.equals(elem.getTarget()))
         return false;

      if (this.drillDownName == null && elem.getDrillDownName() != null)
         return false;

      if (this.drillDownName != null && 
         !this.drillDownName.equals(elem.getDrillDownName()))
         return false;

      return true;
   }

   /***************************************************************************
      Determine whether a ReportElement contains a given position.

      @param xPos the X coordinate of the position
      @param yPos the Y coordinate of the position
    ***************************************************************************/

   public boolean contains(double xPos, double yPos)
   {
	   // Edges are inclusive. A negative height is treated as open downwards, so only the top edge
	   // bounds the test: with x=1, width=2, y=0 and height -1 the point (2, 5) is contained,
	   // while with height 1 it is not.
	   if (height<0)
		   return (xPos >= x) && (xPos <= x+width) && (yPos>=y);
		   else  
		   return (xPos >= x) && (xPos <= x+width) &&
					(yPos >= y) && (yPos <= y+height);
   }

   /***************************************************************************
      Determines whether a ReportElement contains a given X position.

      @param xPos the X coordinate of the position
      @param width the width of the element 
    ***************************************************************************/

   public boolean containsX(double xPos, double width)
   {
      // Overlap test of this element's span [x, x+width] against the range [xPos, xPos+width]
      // using strict comparisons; the parameter width shadows the field, hence this.width. With a
      // zero-width range it means x < xPos < x+width, so for x=1 and width 2 the point 1 is
      // outside and 2 is inside.
      return (this.x+this.width >xPos) && (this.x<xPos+width);
   }

   /***************************************************************************
      Determines whether a ReportElement contains a given Y position.

      @param yPos the Y coordinate of the position
      @param height the height of the element 
     ***************************************************************************/

   public boolean containsY(double yPos,double height)
   {
      // Only checks that the range's bottom, yPos+height, reaches this element's top; the
      // element's own height and a range starting below the element are not considered, so y=0.5
      // with yPos=0 and height=0.5 gives true.
      return (yPos+height>=y);
   }

   /***************************************************************************
      Determines whether a ReportElement is contained in the top half of 
      an area with a given Y position.

      @param yPos the Y coordinate of the position
     ***************************************************************************/
   public boolean inTopHalf(double yPos)
   {
      // Compares only against the vertical midpoint with no lower bound: for y=1 and height 0.4
      // the midpoint is 1.2, so any yPos under 1.2, including 0, counts as the top half.
      return (yPos<y+height*0.5);
   }

   /***************************************************************************
      Determines whether a ReportElement is contained in the bottom half of 
      an area with a given Y position.

      @param yPos the Y coordinate of the position
     ***************************************************************************/

   public boolean inBottomHalf(double yPos)
   {
      // Mirror of inTopHalf: true for any yPos at or below the midpoint, even past the bottom
      // edge.
      return (yPos>=y+height*0.5);
   }

   /***************************************************************************
      Determines whether a ReportElement is contained in the left half of 
      an area with a given X position.

      @param xPos the X coordinate of the position
     ***************************************************************************/

   public boolean inLeftHalf(double xPos)
   {
      // Requires xPos strictly inside the horizontal span, via containsX with a zero-width range,
      // and before the midpoint; for x=1 and width 2 that is 1 < xPos < 2.
      return containsX(xPos,0)&&xPos<x+width*0.5;
   }

   /***************************************************************************
      Determines whether a ReportElement is contained in the right half of 
      an area with a given X position.

      @param xPos the X coordinate of the position
     ***************************************************************************/

   public boolean inRightHalf(double xPos)
   {
      // Same span test, then at or past the midpoint; for x=1 and width 2 that is 2 <= xPos < 3.
      return containsX(xPos,0)&&xPos>=x+width*0.5;
   }

   /***************************************************************************
      Determines whether a ReportElement is contained in the left end of 
      an area with a given X position.

      @param xPos the X coordinate of the position
     ***************************************************************************/

   public boolean inLeftEnd(double xPos)
   {
      // containsX(xPos,0) already requires x < xPos, so the result is true exactly when xPos lies
      // strictly inside the span.
      return containsX(xPos,0)&&xPos>=x;
   }

   /***************************************************************************
      Determines whether a ReportElement is contained in the right end of 
      an area with a given X position and a given width.

      @param xPos the X coordinate of the position
     ***************************************************************************/

   public boolean inRightEnd(double xPos, double width)
   {
      // True when the range starts left of this element and its end, xPos+width, falls strictly
      // inside the span. For an element at x=1 with width 2, a range at 0.5 of width 1 ends at 1.5
      // and qualifies; a range at 1.5 does not, because it does not start left of x.
      return containsX(xPos+width,0) && xPos<x;
   }

   /***************************************************************************
      Determines whether the script is a text dependent script 
      when a security level is enabled.

      @return boolean true, if the script is a text dependent script, 
              false otherwise.
    ***************************************************************************/

   public boolean isSecurityTextScript()
   {
      // When true and a Script is linked, write and writeXML store the whole Script object;
      // otherwise only the script name is stored. read and readXML set the flag from what the file
      // holds.
      return securityTextScript;
   }

   /***************************************************************************
      Set the security text script flag.

      @param securityTextScript value of true indicates a text dependent 
              script. false indicates an assigned script.
    ***************************************************************************/

   public void setSecurityTextScript(boolean securityTextScript)
   {
      this.securityTextScript = securityTextScript;
   }

   /***************************************************************************
      Gets the script of this report element.
      @return the script of this report element if it has any
    ***************************************************************************/

   public String getScript()
   {
      // A linked Script takes precedence: its text is returned and the script field is ignored
      // until the Script is unlinked with setScriptObj(null).
      if (scriptObj != null)
         return scriptObj.getText();
      else
         return script;
   }

   /***************************************************************************
      Sets the script of this report element.
      @param script to set.
    ***************************************************************************/

   public void setScript(String script)
   {
      // Holds inline script source; createScriptObject turns it into a Script only while no Script
      // is linked.
      this.script = script;
   }

   /***************************************************************************
      Gets the script name of this report element.
      @return the script name of this report element if it has any.
    ***************************************************************************/

   public String getScriptName()
   {
      // Same precedence as getScript: the linked Script's name wins over the stored scriptName,
      // and write and getSecuredScripts rely on that resolved name.
      if (scriptObj != null)
         return scriptObj.getName();
      else
         return scriptName;
   }

   /***************************************************************************
      Sets the script name of this report element.
      @param scriptName to set
    ***************************************************************************/

   public void setScriptName(String scriptName)
   {
      // The stored name is what createScriptObjectFromName matches against a list of Scripts.
      this.scriptName = scriptName;
   }

   /***************************************************************************
      Gets the script object of this report element.
      @return the script object of this report element if it has any
    ***************************************************************************/

   public Script getScriptObj()
   {
      return scriptObj;
   }

   /***************************************************************************
      Sets the script object of this report element.
      @param s the script object to set.
    ***************************************************************************/

   public void setScriptObj(Script s)
   {
      // Name and text are not synchronised: a non-null Script simply overrides the stored fields
      // in the getters, and null restores them.
      scriptObj = s;
   }

   /***************************************************************************
      Gets the alignment of this report element.
      @return the alignment of this report element
    ***************************************************************************/

   public short getAlign()
   {
      return align;
   }

   /***************************************************************************
      Sets the alignment of this report element.
      @param al the alignment
    ***************************************************************************/

   public void setAlign(short al)
   {
      align = al;
   }

   /***************************************************************************
     Gets  Vertical alignment of this report element.
     @return  Vertical alignment of this report element
    ***************************************************************************/
	public short getVAlign() 
	{
		return valign;
	}
	
   /***************************************************************************
     Sets Vertical alignment of this report element.
     @param vAl the Vertical alignment
    ***************************************************************************/    
    public void setVAlign(short vAl) 
    {
		valign=vAl;
	}  

   /***************************************************************************
     Sets Snap to Left,Right of this report element.
     @param sn Snap  
    ***************************************************************************/

   public void setSnap(short sn)
   {
      // A nonzero snap makes setY and setY(double, boolean) ignore new values, while the X setters
      // test vsnap instead; setXX and setYY bypass both.
      snap = sn;
   }

   /***************************************************************************
     Gets Snap to Left,Right .
     @return Snap to Left,Right of this report element
    ***************************************************************************/
    
   public short getSnap() 
   {
		return snap;
	}
	
	
	/***************************************************************************
     Sets Snap to Up Down .
     @param vsn vertical snap 
    ***************************************************************************/    
     public void setVSnap(short vsn) 
    {
		vsnap= vsn;
	}  

   /***************************************************************************
      Gets Snap to Up Down of this report element.
      @return Snap to Up Down of this report element
    ***************************************************************************/
   
    public short getVSnap()
   {
       return vsnap;
   }
	

   /***************************************************************************
      Gets the background color of this report element.
      @return The background color of this report element
    ***************************************************************************/

   public Color getBgColor()
   {
      return bgColor;
   }

   /***************************************************************************
      Sets the background color of this report element.
      @param color the background color
    ***************************************************************************/

   public void setBgColor(Color color)
   {
      bgColor = color;
   }

   /***************************************************************************
      Gets the font color of this report element.
      @return the font color of this report element
    ***************************************************************************/

   public Color getFontColor()
   {
      return fontColor;
   }

   /***************************************************************************
      Sets the font color of this report element.
      @param color the font color to set
    ***************************************************************************/

   public void setFontColor(Color color)
   {
      fontColor = color;
   }

   /***************************************************************************
      Gets the font of this report element.
      @return the font of this report element
    ***************************************************************************/

   public Font getFont()
   {
      // Each call replaces the stored font with FontTable.clone's result and returns the object
      // now stored; getRefFont returns the stored instance without this step.
      font = FontTable.clone(font);
      return font;
   }

   /***************************************************************************
      Gets the font of this report element.
      @return the font of this report element
    ***************************************************************************/

   public Font getRefFont()
   {
      return font;
   }

   /***************************************************************************
      Sets the font of this report element.
      @param fnt to set the font of this report element
    ***************************************************************************/

   public void setFont(Font fnt)
   {
      font = fnt;
   }

	/**
	 * With the flag false the stored font is returned as is; otherwise a new Font keeps the name
	 * and style and takes its size from QbUtil.resizeViewerFont, which in that branch always
	 * receives true.
	 */
	public Font getRefFontToDraw(boolean applyComputerDPIFactorForPointLikeValues)
	{
		if(applyComputerDPIFactorForPointLikeValues==false)
			return font;
		else
			return new Font(font.getName(), font.getStyle(),
			QbUtil.resizeViewerFont(font.getSize(),applyComputerDPIFactorForPointLikeValues)); 
	}
    
   /***************************************************************************
    Gets the text of this report element.
    @return the text of this report element
    ***************************************************************************/

   public String getText()
   {
      return text;
   }

   //********************************************************************
   // Name: setText
   // Scope: public
   // Return: void
   // Arguments: text - String
   // Description: The accessor method sets the corresponding class member variable to the
   //     value of the argument.
   //********************************************************************

    
   public void setText(String text)
   {
      // Unlike setLink, null is kept as null; writeXML then omits the text tag, and equals handles
      // a null text on either side.
      this.text = text;
   }


   //********************************************************************
   // Name: getID
   // Scope: public
   // Return: String
   // Arguments: none 
   // Description: The accessor method returns the value of the element id.
   //********************************************************************

   public String getID()
   {
      return id;
   }

   //********************************************************************
   // Name: setID
   // Scope: public
   // Return: void
   // Arguments: newID - String
   // Description: The accessor method sets the corresponding class member variable to the
   //     value of the argument.
   //********************************************************************

   public void setID(String newID)
   {
      // No uniqueness check is made here; setID(String, Object[]) generates an id not used in a
      // given array.
      id = newID;
   }
   
   public boolean isNoWrap()
   {
      return noWrap;
   }
   

   
   
   public void setNoWrap(boolean b)
   {
      noWrap = b;
   }

   public boolean isResizeToFitContent()
   {
     return resizeToFitContent;
   }

   public void setResizeToFitContent(boolean b)
   {
      resizeToFitContent=b;
   }

   public String getLink()
   {
      return link;
   }

   public void setLink(String l)
   {
      // Null becomes the empty string, which keeps link non-null for equals and means writeXML
      // always emits the link tag.
      if (l == null)
         l = "";
      link = l;
   }

   public String getHint()
   {
      return hint;
   }

   public void setHint(String h)
   {
      // Same null-to-empty rule as setLink, so hint is never null.
      if (h == null)
         h = "";
      hint = h;
   }

   public String getTarget()
   {
      return target;
   }

   public void setTarget(String h)
   {
      // Same null-to-empty rule, so target is never null.
      if (h == null)
         h = "";
      target = h;
   }

   public String getDrillDownName()
   {
      return drillDownName;
   }

   public void setDrillDownName(String n)
   {
      // The drill-down name may be null; equals treats two nulls as equal and writeXML skips the
      // tag.
      drillDownName = n;
   }

   public double getX()
   {
      return x;
   }

   /**
    * Pixel form of x via QbUtil.toPixel; the neighbour searches below work entirely in these
    * integer pixel values.
    */
   public int getXPos()
   {
      return QbUtil.toPixel(getX());
   }

   public float getXToPoints()
   {
      return QbUtil.toPoints(getX());
   }

   public float getYToPoints()
   {
      return QbUtil.toPoints(getY());
   }

   /**
    * x is held in inches; with fCentimeters it is multiplied by 2.54, so x=2 gives 5.08.
    */
   public double getX(boolean fCentimeters)
   {
      return (fCentimeters ? (x*2.54) : x);
   }

   /**
    * Snaps first, then stores. In inch mode the value is rounded to the nearest multiple of
    * InchGridSpace, e.g. spacing 0.1 turns 1.237 into round(12.37)*0.1, about 1.2; metric mode
    * defers to QbUtil.getPosAfterSnapToGrid. The value is stored only when vsnap is 0 and the
    * element is not a GuideLine, otherwise the call changes nothing; negatives clamp to 0.
    */
   public void setX(double newX)
   {
      if (snapToGrid)
      {
      	if (metric)
			 newX = QbUtil.getPosAfterSnapToGrid(newX);
      	else
         	newX = Math.round(newX/InchGridSpace)*InchGridSpace;
      }
      if ((vsnap==0)&& !(this instanceof GuideLine))
      {
		  x =  (newX < 0 ? 0 : newX);
      }
      
   }

   /**
    * The unit argument, not the metric flag, picks the snapping rule: inch input snaps to
    * InchGridSpace, while centimetre input is first divided by 2.54 (5.08 cm becomes 2.0 in) and
    * then snapped by QbUtil. The vsnap/GuideLine guard and the clamp at zero match setX(double).
    */
   public void setX(double newX, boolean fCentimeters)
   {
      if (! fCentimeters)
      {
         if (snapToGrid)
         	newX = Math.round(newX/InchGridSpace)*InchGridSpace;
      }
      else
      {
		 newX = newX/2.54;
         if (snapToGrid)
			 newX = QbUtil.getPosAfterSnapToGrid(newX);
      }
      
      if ((vsnap==0)&& !(this instanceof GuideLine))
      {
		  x =  (newX < 0 ? 0 : newX);
      }
      
   }

   /**
    * Snaps and clamps like setX but always stores, ignoring vsnap and GuideLine; applyTemplate,
    * readXML and read use it so a copied or loaded position is never dropped.
    */
   public void setXX(double newX)
   {
	  if (snapToGrid)
      {
      	if (metric)
			 newX = QbUtil.getPosAfterSnapToGrid(newX);
      	else
			 newX = Math.round(newX/InchGridSpace)*InchGridSpace;
      
      }
	   x =  (newX < 0 ? 0 : newX);
   }

   public double getY()
   {
      return y;
   }

   public int getYPos()
   {
      return QbUtil.toPixel(getY());
   }

   public double getY(boolean fCentimeters)
   {
      return (fCentimeters ? (y*2.54) : y);
   }

   /**
    * Same snapping as setX, but the store is gated by snap rather than vsnap, plus the GuideLine
    * test; a rejected value is silently discarded.
    */
   public void setY(double newY)
   {
      if (snapToGrid)
      {
      	if (metric)
			 newY= QbUtil.getPosAfterSnapToGrid(newY);
      	else
		 
			 newY = Math.round(newY/InchGridSpace)*InchGridSpace;
    		
      }
		  if( (snap== 0) && !(this instanceof GuideLine))
		  {
			  y = (newY < 0 ? 0 : newY);
		  }
   }

   /**
    * Unconditional counterpart of setY, used by applyTemplate, readXML and read.
    */
   public void setYY(double newY)
   {
	  if (snapToGrid)
      {
      	if (metric)
			 newY= QbUtil.getPosAfterSnapToGrid(newY);
      	else
		 
			 newY = Math.round(newY/InchGridSpace)*InchGridSpace;
    	  
      }
	   y = (newY < 0 ? 0 : newY);
   }
   
   
   /**
    * Centimetre input is converted with /2.54 before QbUtil snapping, inch input snaps to
    * InchGridSpace; the snap and GuideLine guard then decides whether y changes.
    */
   public void setY(double newY, boolean fCentimeters)
   {
      if (! fCentimeters)
      {
         if (snapToGrid)
		 	newY = Math.round(newY/InchGridSpace)*InchGridSpace;
      }
      else
      {
		 newY = newY/2.54;
         if (snapToGrid)
			 newY = QbUtil.getPosAfterSnapToGrid(newY);
      }
		  if( (snap==0) && !(this instanceof GuideLine)) 
		  {
			  y = (newY < 0 ? 0 : newY);
		  }
      
   }

   public double getWidth()
   {
      return width;
   }

   /**
    * Width in pixels through QbUtil.toPixel, as getXPos does for x.
    */
   public int getWidthOfElement()
   {
      return QbUtil.toPixel(width);
   }

   public float getWidthToPoints()
   {
      return QbUtil.toPoints(width);
   }

   public double getWidth(boolean fCentimeters)
   {
      return (fCentimeters ? (getWidth()*2.54) : getWidth());
   }

   /**
    * Snapping applies to every element except a vertical ReportLine, whose width is kept as given.
    * A snapped width replaces w only when positive, so a small width is not rounded away: with
    * spacing 0.1, w=0.04 rounds to 0 and 0.04 is kept, while w=0.26 becomes about 0.3. There is no
    * snap-flag guard and no clamp at zero.
    */
   public void setWidth(double w)
   {
      boolean resize = (snapToGrid &&
                        (!(this instanceof ReportLine) ||
                         !((ReportLine)this).isVertical()));
      
      if (resize)
      {
      	  if (metric)
          {	
			  double  w1 = QbUtil.getPosAfterSnapToGrid(w);
			  if(w1 > 0)
			     w = w1;
          }
      	  else
		  {
        	  double w1 = Math.round(w/InchGridSpace)*InchGridSpace;
        	  if (w1 > 0)
           		w = w1;
          } 
      }
      width = w;
   }

   /**
    * Same rules with the unit chosen by the argument: centimetre input is divided by 2.54 and
    * snapped by QbUtil, inch input snaps to InchGridSpace, and a vertical ReportLine is never
    * snapped.
    */
   public void setWidth(double w, boolean fCentimeters)
   {
      if (! fCentimeters)
      {
         if (snapToGrid &&
             (!(this instanceof ReportLine) ||
              !((ReportLine)this).isVertical()))
         {
           double w1 = Math.round(w/InchGridSpace)*InchGridSpace;
           if (w1 > 0)
           		w = w1;
         }
      }
      else
      {
		  w = w/2.54;
          boolean resize = (snapToGrid &&
							(!(this instanceof ReportLine) ||
							 !((ReportLine)this).isVertical()));
          
          if (resize)
          {
			  double  w1 = QbUtil.getPosAfterSnapToGrid(w);
			  if(w1 > 0)
			     w = w1;
          }
      }
      width = w;
   }

   public double getHeight()
   {
      return height;
   }

   public int getHeightOfElement()
   {
      return QbUtil.toPixel(height);
   }

   public float getHeightToPoints()
   {
      return QbUtil.toPoints(height);
   }

   public double getHeight(boolean fCentimeters)
   {
      return (fCentimeters ? (getHeight()*2.54) : getHeight());
   }

   /**
    * ReportSection and ReportTable heights are stored exactly as given, never snapped. For other
    * elements the ReportLine rule is the reverse of setWidth: only a vertical line has its height
    * snapped. A snapped value is used only when positive, so spacing 0.1 leaves h=0.03 unchanged
    * but turns h=0.27 into about 0.3.
    */
   public void setHeight(double h)
   {
      if (this instanceof ReportSection || this instanceof ReportTable)
      {
         height = h;
      }
      else
      {
         boolean resize = (snapToGrid &&
                           (!(this instanceof ReportLine) ||
                            ((ReportLine)this).isVertical()));
         if (resize)
         {
      	   	if (metric)
            {	
				double  h1 = QbUtil.getPosAfterSnapToGrid(h);
				if(h1 > 0)
				   h = h1;
            }
			else
			{
            	double h1 = Math.round(h/InchGridSpace)*InchGridSpace;
				if (h1 > 0)
               		h = h1;
            }
         }
         height = h;
      }
   }

   /**
    * Sections and tables only get the unit conversion, e.g. 2.54 cm becomes 1.0; other elements
    * follow setHeight's ReportLine and positive-result rules, with the unit argument choosing inch
    * or QbUtil snapping.
    */
   public void setHeight(double h, boolean fCentimeters)
   {
      if (this instanceof ReportSection || this instanceof ReportTable)
      {
         height = (fCentimeters ? h/2.54 : h);
      }
      else
      {
         if (! fCentimeters)
         {
            if (snapToGrid &&
                (!(this instanceof ReportLine) ||
                 ((ReportLine)this).isVertical()))
            {
               double h1 = Math.round(h/InchGridSpace)*InchGridSpace;
               if (h1 > 0)
                  h = h1;
            }
         }
         else
         {
			 h= h/2.54;
             boolean resize = (snapToGrid &&
							   (!(this instanceof ReportLine) ||
								((ReportLine)this).isVertical()));
             
             if (resize)
             {
			  double  h1 = QbUtil.getPosAfterSnapToGrid(h);
			  if(h1 > 0)
			     h = h1;
             }
         }
         height = h;
      }
   }

   /**
    * Scales the fields directly, bypassing snapping, the snap guards and the clamp: with fx=2,
    * x=0.5 and width=1 become 1 and 2.
    */
   public void resize(double fx, double fy)
   {
      x *= fx;
      width *= fx;
      y *= fy;
      height *= fy;
   }

   public int getBorder()
   {
       return this.border;
   }

   public void setBorder(int border)
   {
       this.border=border;
   }

   public Color getBorderColor()
   {
       return this.borderColor;
   }

   public void setBorderColor(Color color)
   {
       this.borderColor=color;
   }

   //********************************************************************
   // Name: SortElement
   // Scope: public
   // Return: ReportElement[]
   // Arguments: elements - ReportElement[], config - int, ascending - boolean
   // Description: The method sorts the array from smaller to bigger (or vise
   //     versa). The second argument specifies whether the array should be
   //     sorted according to Y position or X position. The last argument
   //     specifies ascending or descending order.
   //********************************************************************

   public static ReportElement[] sortElement(ReportElement[] elements, int config, boolean ascending)
   {
      // Selection sort in place; the returned array is the argument itself. Any config other than
      // SORT_Y sorts by X, and with ascending false 'smallest' tracks the largest value. Ascending
      // by Y over [0.5, 0.2, 0.3]: pass 0 swaps in 0.2 giving [0.2, 0.5, 0.3], pass 1 swaps in 0.3
      // giving [0.2, 0.3, 0.5]. Swaps can reorder elements with equal keys.
      int smallest;                // index of the smallest element
      double value = 0;
      double compValue = 0;
      ReportElement temp;
      for (int i = 0; i < elements.length; i++)
      {
         smallest = i;
         if (config == SORT_Y)
                value = elements[i].getY();
            else
                value = elements[i].getX();
         for (int j = i + 1; j < elements.length; j++)
         {
            if (config == SORT_Y)
               compValue = elements[j].getY();
            else
               compValue = elements[j].getX();
            if (ascending ? compValue < value : compValue > value)
            {
               value = compValue;
               smallest = j;
            }
         }
         if (i != smallest)
         {                        // swap the two elements
            temp = elements[i];
            elements[i] = elements[smallest];
            elements[smallest] = temp;
         }
      }
      return elements;
   }

   /***************************************************************************
     Sort the Report Elements (2-D)
    ***************************************************************************/

    public static Vector sortElementHorizontally(ReportElement[] elements)
   {
      // Groups elements into rows and returns a Vector of ReportElement[] rows, each sorted by X;
      // the argument array is reordered by Y in place. A row spans down to the bottom (y+height)
      // of its first element, and every following element whose top lies above that bottom joins
      // it. A(y 0, h 0.3), B(y 0.1, h 0.3), C(y 0.3, h 0.2) give rows {A, B} and {C}. An empty
      // array gives an empty Vector.
      Vector vResult = new Vector();
      int currIndex, endIndex;
      elements = sortElement(elements, SORT_Y, true);
      currIndex = 0;
      endIndex = 0;
      double rowend = 0;
      double minHeight = -1;
      while (endIndex < elements.length)
      {
         // The scan takes rowend and minHeight from the first element with a non-negative height,
         // which for ordinary elements is the one at currIndex.
         minHeight = -1;
         // get the endIndex for this row
         for (int j = currIndex; j < elements.length && minHeight < 0; j++)
         {
            rowend = elements[j].getHeight() + elements[j].getY();
            minHeight = elements[j].getHeight();
         }
         for (int j = currIndex; j < elements.length; j++)
         {
            if (elements[j].getY() >= rowend)
            {
               // A zero-height first element makes rowend equal its own top, so the test fails at
               // once; this increment puts it in a row of its own, and without it endIndex would
               // stay at currIndex and the while loop would never advance.
               if (minHeight == 0)
                  endIndex++;
               break;
            }
            endIndex++;
         }
         if (endIndex > currIndex)
         {
            // sort currIndex..endIndex horizontally
            ReportElement rowElement[] = new ReportElement[endIndex - currIndex];
            for (int j = 0; j < rowElement.length; j++)
                rowElement[j] = elements[currIndex + j];
            rowElement = sortElement(rowElement, SORT_X, true);
            vResult.addElement(rowElement);
         }
         currIndex = endIndex;
      }
      return vResult;
   }



   /**
    * Builds the same rows, by the same steps, as sortElementHorizontally.
    */
   public static Vector sortElement(ReportElement[] elements)
   {
      Vector vResult = new Vector();
      int currIndex, endIndex;
      elements = sortElement(elements, SORT_Y, true);
      currIndex = 0;
      endIndex = 0;
      double rowend = 0;
      double minHeight = -1;
      while (endIndex < elements.length)
      {
         minHeight = -1;
         // get the endIndex for this row
         for (int j = currIndex; j < elements.length && minHeight < 0; j++)
         {
            rowend = elements[j].getHeight() + elements[j].getY();
            minHeight = elements[j].getHeight();
         }
         for (int j = currIndex; j < elements.length; j++)
         {
            if (elements[j].getY() >= rowend)
            {
               if (minHeight == 0)
                  endIndex++;
               break;
            }
            endIndex++;
         }
         if (endIndex > currIndex)
         {
            // sort currIndex..endIndex horizontally
            ReportElement rowElement[] = new ReportElement[endIndex - currIndex];
            for (int j = 0; j < rowElement.length; j++)
                rowElement[j] = elements[currIndex + j];
            rowElement = sortElement(rowElement, SORT_X, true);
            vResult.addElement(rowElement);
         }
         currIndex = endIndex;
      }
      return vResult;
   }


   /***************************************************************************
     Sort the Report Elements (2-D)
    ***************************************************************************/

   public static Vector sortElementVertically(ReportElement[] elements)
   {
      // Column counterpart: the array is sorted by X in place, a column starts at the first
      // remaining element and takes every later element whose left edge lies before that element's
      // right edge, and each column is sorted by Y. A zero-width first element forms a one-element
      // column through the minWidth check, which keeps the loop advancing.
      Vector vResult = new Vector();

      int currIndex = 0, endIndex = 0;

      elements = sortElement(elements, SORT_X, true);

      while (endIndex < elements.length)
      {
         double colend = elements[currIndex].getWidth() +
            elements[currIndex].getX();
         double minWidth = elements[currIndex].getWidth();
         for (int j = currIndex; j < elements.length; j++)
         {
            if (elements[j].getX() >= colend)
            {
               if (minWidth == 0)
                  endIndex++;
               break;
            }
            endIndex++;
         }
         if (endIndex > currIndex)
         {
            // sort currIndex..endIndex vertically
            ReportElement colElement[] =
               new ReportElement[endIndex - currIndex];
            for (int j = 0; j < colElement.length; j++)
               colElement[j] = elements[currIndex + j];

            colElement = sortElement(colElement, SORT_Y, true);
            vResult.addElement(colElement);
         }
         currIndex = endIndex;
      }
      return vResult;
   }

   /**
    * Binary layout, in order: text, id, a flag saying whether a full Script follows, then the
    * Script or the script name, font, background and font colors, align, valign, noWrap,
    * resizeToFitContent, snap, vsnap, x, y, width, height, border, border color, link, hint,
    * target, drill-down name, the security map, visibility. read expects this order for current
    * versions, so the two must change together.
    */
   public void write(DataOutput out) throws IOException
   {
      IOUtil.writeStr(out,getText());
      IOUtil.writeStr(out,getID());
      // The full Script is written only when the element is flagged as text-script and actually
      // has one; otherwise getScriptName() is written, which is the linked Script's name if any.
      if (isSecurityTextScript() && getScriptObj() != null)
      {
         out.writeBoolean(true);
         (getScriptObj()).write(out);
      }
      else
      {
         out.writeBoolean(false);
         IOUtil.writeStr(out,getScriptName());
      }
      IOUtil.writeFont(out,getRefFont());
      IOUtil.writeColor(out,getBgColor());
      IOUtil.writeColor(out,getFontColor());
      out.writeShort(getAlign());
      out.writeShort(getVAlign());
      out.writeBoolean(isNoWrap());
      out.writeBoolean(isResizeToFitContent());
      out.writeShort(getSnap());
      out.writeShort(getVSnap());      
      out.writeDouble(getX());
      out.writeDouble(getY());
      out.writeDouble(getWidth());
      out.writeDouble(getHeight());
      out.writeInt(getBorder());
      IOUtil.writeColor(out,getBorderColor());
      IOUtil.writeStr(out,getLink());
      IOUtil.writeStr(out,getHint());
      IOUtil.writeStr(out,getTarget());
      IOUtil.writeStr(out,getDrillDownName());

	  //Security Map
	  if (securityMap!=null)
      {
         // Presence flag, entry count, then per level its key as a string and its cell; each value
         // is cast to ReportCell, so a map holding another element type fails here. Entries follow
         // Hashtable enumeration order.
         out.writeBoolean(true);
         out.writeInt(securityMap.size());
         String key;
         Object obj;
         ReportCell cell;
         for (Enumeration e = securityMap.keys();e.hasMoreElements(); ) {
       	    obj=e.nextElement();
            key= obj.toString();
       	    IOUtil.writeStr(out,key);
         	cell= (ReportCell)securityMap.get(obj);
       	    cell.write(out);
         }
      }
      else
      {
         out.writeBoolean(false);
      }
      out.writeBoolean(visible);
   }

   /**
    * Writes one child tag per field. Text uses XMLUtil.encodeXML while id, script name, font name
    * and the link fields use encodeCDATA, matching how readXML reads them back. Only the opening
    * REPORTELEMENT tag is written when encapsulate is true; this method writes no closing tag.
    */
   public void writeXML(DataOutput out, boolean encapsulate) throws IOException
   {
      if (encapsulate)
         out.writeBytes("<REPORTELEMENT>\n");
      if (getText() != null)
         out.writeBytes("<REPORTELEMENT_TEXT>"+XMLUtil.encodeXML(getText())+"</REPORTELEMENT_TEXT>\n");
      if (getID() != null)
         out.writeBytes("<REPORTELEMENT_ID>"+XMLUtil.encodeCDATA(getID())+"</REPORTELEMENT_ID>\n");
      // No flag tag is written: readXML decides between Script object and name by whether
      // REPORTELEMENT_SCRIPT contains a SCRIPT child. Any exception from the Script's own writer
      // is rethrown as an IOException carrying only its message.
      if (isSecurityTextScript() && getScriptObj() != null)
      {
         out.writeBytes("<REPORTELEMENT_SCRIPT>");
         try{
            (getScriptObj()).writeXML(out);
         }catch(Exception e1){throw new IOException(e1.getMessage());}
         out.writeBytes("</REPORTELEMENT_SCRIPT>\n");
      }
      else
      {
         if (getScriptName() != null)
            out.writeBytes("<REPORTELEMENT_SCRIPT>"+XMLUtil.encodeCDATA(getScriptName())+"</REPORTELEMENT_SCRIPT>\n");
      }
      // Font name, size and style go into separate tags, and readXML requires all three.
      out.writeBytes("<REPORTELEMENT_FONTNAME>"+XMLUtil.encodeCDATA(getRefFont().getName())+"</REPORTELEMENT_FONTNAME>\n");
      out.writeBytes("<REPORTELEMENT_FONTSIZE>"+getRefFont().getSize()+"</REPORTELEMENT_FONTSIZE>\n");
      out.writeBytes("<REPORTELEMENT_FONTSTYLE>"+getRefFont().getStyle()+"</REPORTELEMENT_FONTSTYLE>\n");
      // Colors are stored as the Color.getRGB integer and read back with new Color(int); a null
      // color produces no tag.
      if (getBgColor() != null)
         out.writeBytes("<REPORTELEMENT_BGCOLOR>"+getBgColor().getRGB()+"</REPORTELEMENT_BGCOLOR>\n");
      if (getFontColor() != null)
         out.writeBytes("<REPORTELEMENT_FONTCOLOR>"+getFontColor().getRGB()+"</REPORTELEMENT_FONTCOLOR>\n");
      out.writeBytes("<REPORTELEMENT_ALIGN>"+getAlign()+"</REPORTELEMENT_ALIGN>\n");
      out.writeBytes("<REPORTELEMENT_VALIGN>"+getVAlign()+"</REPORTELEMENT_VALIGN>\n");
      out.writeBytes("<REPORTELEMENT_NOWRAP>"+isNoWrap()+"</REPORTELEMENT_NOWRAP>\n");
      out.writeBytes("<REPORTELEMENT_RESIZE_TO_FIT_CONTENT>"+isResizeToFitContent()+"</REPORTELEMENT_RESIZE_TO_FIT_CONTENT>\n");
      out.writeBytes("<REPORTELEMENT_SNAP>"+getSnap()+"</REPORTELEMENT_SNAP>");
      out.writeBytes("<REPORTELEMENT_VSNAP>"+getVSnap()+"</REPORTELEMENT_VSNAP>");
      out.writeBytes("<REPORTELEMENT_X>"+getX()+"</REPORTELEMENT_X>\n");
      out.writeBytes("<REPORTELEMENT_Y>"+getY()+"</REPORTELEMENT_Y>\n");
      out.writeBytes("<REPORTELEMENT_WIDTH>"+getWidth()+"</REPORTELEMENT_WIDTH>\n");
      out.writeBytes("<REPORTELEMENT_HEIGHT>"+getHeight()+"</REPORTELEMENT_HEIGHT>\n");
      out.writeBytes("<REPORTELEMENT_VISIBLE>"+isVisible()+"</REPORTELEMENT_VISIBLE>\n");
      out.writeBytes("<REPORTELEMENT_BORDER>"+getBorder()+"</REPORTELEMENT_BORDER>\n");
      if (getBorderColor()!= null)
         out.writeBytes("<REPORTELEMENT_BORDERCOLOR>"+getBorderColor().getRGB()+"</REPORTELEMENT_BORDERCOLOR>\n");
      // link, hint and target are never null, so their tags are always written; only the
      // drill-down name can be skipped.
      if (getLink()!= null)
         out.writeBytes("<REPORTELEMENT_LINK>"+XMLUtil.encodeCDATA(getLink())+"</REPORTELEMENT_LINK>\n");
      if (getHint()!= null)
         out.writeBytes("<REPORTELEMENT_HINT>"+XMLUtil.encodeCDATA(getHint())+"</REPORTELEMENT_HINT>\n");
      if (getTarget()!= null)
         out.writeBytes("<REPORTELEMENT_TARGET>"+XMLUtil.encodeCDATA(getTarget())+"</REPORTELEMENT_TARGET>\n");
      if (getDrillDownName()!= null)
         out.writeBytes("<REPORTELEMENT_DRILLDOWNNAME>"+XMLUtil.encodeCDATA(getDrillDownName())+"</REPORTELEMENT_DRILLDOWNNAME>\n");

      //Security Map
      if (securityMap!=null)
      {
         // Each level becomes a REPORTELEMENT_SECURITYLEVEL with the level as its name attribute
         // and the cell's own XML inside, the form readXML parses back.
         out.writeBytes("<REPORTELEMENT_SECURITYMAP>");
         Object obj;
         ReportCell cell;
         String level;
         for (Enumeration e = securityMap.keys();e.hasMoreElements(); ) {
       	    obj=e.nextElement();
            level=obj.toString();
            out.writeBytes("<REPORTELEMENT_SECURITYLEVEL name=\""+XMLUtil.encodeXML(level)+"\">");
         	cell= (ReportCell)securityMap.get(obj);
       	    cell.writeXML(out, true);
            out.writeBytes("</REPORTELEMENT_SECURITYLEVEL>");
         }
         out.writeBytes("</REPORTELEMENT_SECURITYMAP>");
      }      
   }
   /**
    * Fields that are optional in the XML are reset first: text, id, script name and drill-down
    * name to null, link, hint and target to the empty string. Children are matched by tag name
    * case-insensitively in document order, and unknown tags are ignored. Colors, inline script,
    * Script object, text-script flag, visibility and security map are not reset, so they keep
    * earlier values when their tags are absent.
    */
   public void readXML(Node node, int vVersion) throws Exception
   {
      setText(null);
      setID(null);
      setScriptName(null);
      setLink(null);
      setHint(null);
      setTarget(null);
      setDrillDownName(null);

      int counter;
      boolean hadName, hadSize, hadStyle, hadAlign, hadVAlign, hadNoWrap, hadX, hadY, hadWidth, hadHeight, hadBorder;
      
      hadName = false;
      hadSize = false;
      hadStyle = false;
      hadAlign = false;
      hadVAlign = false;
      hadNoWrap = false;
      hadX = false;
      hadY = false;
      hadWidth = false;
      hadHeight = false;
      hadBorder = false;
      String fontName = null;
      int fontSize = -1, fontStyle = -1;
      NodeList nodeList = node.getChildNodes();
      for (counter=0; counter < nodeList.getLength(); counter ++) {
         Node subNode = nodeList.item(counter);
         if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_TEXT")) {
             String objText = XMLUtil.readCDATA(subNode);
             // Text is taken from a CDATA section when that is non-empty, else from plain text
             // content, so both encodings load.
             if (objText.equals("")) objText = XMLUtil.readText(subNode);
		     setText(objText);
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_ID")) {
            setID( LoadXMLReportHelper.readCDATA(subNode));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_SCRIPT")) {
            NodeList nodeList2 = subNode.getChildNodes();
            // The loop condition reads the field itself, so it stops after the first SCRIPT child;
            // if the flag is already true on entry, no child is parsed and the name branch below
            // is skipped as well.
            for (int counter2=0; counter2 < nodeList2.getLength() && !securityTextScript; counter2 ++) {
                Node subNode2 = nodeList2.item(counter2);
                if (subNode2.getNodeName().equalsIgnoreCase("SCRIPT"))
                {
                   Script script = new Script();
                   script.readXML(subNode2,vVersion,null, null,null);
   		           setScriptObj(script);
                   securityTextScript = true;
                }
            }
            if (!securityTextScript)
            {
                // From version 70 the content is a script name, later resolved by
                // createScriptObjectFromName; earlier files hold the script source, which
                // createScriptObject compiles.
                if (vVersion>=70)
                   setScriptName( LoadXMLReportHelper.readCDATA(subNode));
                else
                   setScript( LoadXMLReportHelper.readCDATA(subNode));
            }
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_FONTNAME")) {
			// Font parts are only collected here; the Font is built after the loop, since the
			// three tags can arrive in any order.
			fontName= LoadXMLReportHelper.readCDATA(subNode);
            hadName = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_FONTSIZE")) {
            // A non-numeric value throws NumberFormatException, which propagates out of readXML.
            fontSize = Integer.parseInt(LoadXMLReportHelper.readText(subNode));
            hadSize = true; 
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_FONTSTYLE")) {
            fontStyle = Integer.parseInt(LoadXMLReportHelper.readText(subNode));
            hadStyle = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_VISIBLE")) {
            setVisible(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(subNode)));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_BGCOLOR")) {
             setBgColor(new Color(Integer.parseInt(LoadXMLReportHelper.readText(subNode))));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_FONTCOLOR")) {
            setFontColor(new Color(Integer.parseInt(LoadXMLReportHelper.readText(subNode))));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_ALIGN")) {
             setAlign(Short.parseShort(LoadXMLReportHelper.readText(subNode)));
             hadAlign = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_VALIGN")) {
             setVAlign(Short.parseShort(LoadXMLReportHelper.readText(subNode)));
             hadVAlign = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_NOWRAP")) {
             setNoWrap(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(subNode)));
             hadNoWrap = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_SNAP")) {
             setSnap(Short.parseShort(LoadXMLReportHelper.readText(subNode)));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_VSNAP")) {
             setVSnap(Short.parseShort(LoadXMLReportHelper.readText(subNode)));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_RESIZE_TO_FIT_CONTENT")) {
             // The tag is ignored for files older than version 32.
             if (vVersion>=32)
                setResizeToFitContent(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(subNode)));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_X")) {
             // setXX/setYY store the position even for a nonzero snap flag or a GuideLine, while
             // setWidth and setHeight below still snap when the grid is on.
             setXX(Double.parseDouble(LoadXMLReportHelper.readText(subNode)));
             hadX = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_Y")) {
             setYY(Double.parseDouble(LoadXMLReportHelper.readText(subNode)));
             hadY = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_WIDTH")) {
             setWidth(Double.parseDouble(LoadXMLReportHelper.readText(subNode)));
             hadWidth = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_HEIGHT")) {
             setHeight(Double.parseDouble(LoadXMLReportHelper.readText(subNode)));
             hadHeight = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_BORDER")) {
             // Border and border color are assigned to the fields directly, with no setter
             // involved.
             border = Integer.parseInt(LoadXMLReportHelper.readText(subNode));
             hadBorder = true;
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_BORDERCOLOR")) {
             borderColor = new Color(Integer.parseInt(LoadXMLReportHelper.readText(subNode)));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_LINK")) {
		     setLink( LoadXMLReportHelper.readCDATA(subNode));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_HINT")) {
		     setHint( LoadXMLReportHelper.readCDATA(subNode));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_TARGET")) {
		     setTarget( LoadXMLReportHelper.readCDATA(subNode));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_DRILLDOWNNAME")) {
		     setDrillDownName( LoadXMLReportHelper.readCDATA(subNode));
         }else if (subNode.getNodeName().equalsIgnoreCase("REPORTELEMENT_SECURITYMAP")) {
	     	// A fresh table replaces any existing map. Levels without a name attribute are
	     	// skipped, only the first REPORTCELL child of a level is used (counter3 is pushed to
	     	// the end to leave the loop), and a repeated level name overwrites the earlier cell.
	     	securityMap = new Hashtable();
		    NodeList nodeList2 = subNode.getChildNodes();
		    for (int counter2=0; counter2 < nodeList2.getLength(); counter2++) {
		       Node subNode2 = nodeList2.item(counter2);
		       if (subNode2.getNodeName().equalsIgnoreCase("REPORTELEMENT_SECURITYLEVEL"))
		       {
                   NamedNodeMap attrs = subNode2.getAttributes();
                   String level;
                   if (attrs!= null && attrs.getNamedItem("name")!=null)
                       level = attrs.getNamedItem("name").getNodeValue();
                   else
                      continue;
		    	   ReportCell cell;
                   NodeList nodeList3 = subNode2.getChildNodes();
                   for (int counter3=0; counter3 < nodeList3.getLength(); counter3 ++) {
                      Node subNode3 = nodeList3.item(counter3);
		    		  if (subNode3.getNodeName().equalsIgnoreCase("REPORTCELL"))
		    		  {
			             cell = ReportCell.createCell(subNode3,vVersion);
                         securityMap.put(level, cell);
                         counter3 = nodeList3.getLength();
		    		  }
                   }
		       }
			}
 		 }
      }

      // Each required tag is one that writeXML writes unconditionally, so a file it produced
      // always passes this check.
      if (! (hadName && hadSize && hadStyle && hadAlign && hadVAlign && hadNoWrap &&
             hadX && hadY && hadWidth && hadHeight &&  hadBorder) )
         throw new Exception("Missing 'REPORTELEMENT' attributes.");
      // -1 is the not-read sentinel, so a stored size or style of -1 is rejected too; the Font is
      // set only after both checks pass.
      if (fontName == null || fontStyle==-1 || fontSize==-1) 
         throw new Exception("Invalid font values.");
      setFont(FontTable.newFont(fontName, fontStyle, fontSize));
      

   }
   /**
    * Reads write's binary layout, skipping fields the file's version predates. A version 150 file
    * supplies text, id, text-script flag with Script or name, font, colors, align, valign, noWrap,
    * resize flag, snap and vsnap, geometry, border, links, drill-down name, security map and
    * visibility; a version 160 or 161 file has no snap values, since those are read only from 144
    * to 159 and from 162 on.
    */
   public void read(DataInput in, int vVersion) throws Exception
   {
      setText(IOUtil.readStr(in));
      if (vVersion > 25)
      {
         setID(IOUtil.readStr(in));
      }
      if (vVersion >= 70)
      {
         if (vVersion >= 136)
         {
            // Between versions 70 and 135 no flag is stored, so the field keeps whatever value it
            // had before read, and that value decides whether a name is read next.
            securityTextScript = in.readBoolean();
            if (securityTextScript)
            {
               Script s = new Script();
               s.read(in,vVersion,null, null, null);
               setScriptObj(s);
            }
         }
         if (!securityTextScript)
         {
            setScriptName(IOUtil.readStr(in));
         }
      }
      else if (vVersion > 26)
      {
         
         setScript(IOUtil.readStr(in));
      }
      setFont(IOUtil.readFont(in));
      setBgColor(IOUtil.readColor(in));
      setFontColor(IOUtil.readColor(in));
      setAlign(in.readShort());
      setVAlign(in.readShort());
      setNoWrap(in.readBoolean());
      if (vVersion >= 32)
      {
         setResizeToFitContent(in.readBoolean());
      }
      
      if (vVersion >= 162||(vVersion >= 144 && vVersion < 160))
      {
	 	 setSnap(in.readShort());
		 setVSnap(in.readShort());
      }
		 

      // Position goes through setXX/setYY so it is stored regardless of the snap flags; width and
      // height still pass through grid snapping.
      setXX(in.readDouble());
      setYY(in.readDouble());
      setWidth(in.readDouble());
      setHeight(in.readDouble());
      border = in.readInt();
      borderColor = IOUtil.readColor(in);
      if (vVersion >= 13)
      {
         setLink(IOUtil.readStr(in));
         setHint(IOUtil.readStr(in));
         setTarget(IOUtil.readStr(in));
      }
      if (vVersion > 20)
      {
         // Versions 21 to 23 stored an integer in this slot; it is read and discarded to keep the
         // stream aligned.
         if (vVersion > 23)
            setDrillDownName(IOUtil.readStr(in));
         else
            in.readInt(); // ignore drilldown
      }
	  if (vVersion >= 134)
	  {	      //Security Map
		  // A false flag clears any existing map, unlike readXML, which leaves the map alone when
		  // its tag is absent.
		  if (in.readBoolean())
		  {
			  securityMap = new Hashtable();
			  int size= in.readInt();
			  String key;
			  ReportCell cell;
			  for (int i = 0;i<size ; i++ ) {
                     key = IOUtil.readStr(in);
         		     cell= ReportCell.createCell(in,vVersion);
					 securityMap.put(key,cell);
			  }
		  }
		  else
		  {
			  securityMap =null;
		  }
	  }
      // Files before version 138 leave visibility unchanged.
      if (vVersion >= 138)
      {
         visible = in.readBoolean();
      }
   }

   /**
    * Checks run in order, so an element matching several tests gets the first label. A ColumnWrap
    * that is a ReportLine is not labelled ReportLine, and an element matching no test gives null.
    * A ReportCell is "Formula" when it has a formula, else "Label".
    */
   public static String getElementType(ReportElement elem)
   {
      if (elem instanceof ReportChartObject)
          return "Chart";
      else if(elem instanceof ReportLine && !(elem instanceof ColumnWrap))
          return "ReportLine";
      else if(elem instanceof ReportGrid)
          return "ReportGrid";
      else if(elem instanceof ReportImage)
          return "Image";
      else if(elem instanceof ReportColumn)
          return "Column";
       else if(elem instanceof ColumnHeader)
          return "ColumnHeader";
      else if(elem instanceof ReportCell)
      {
         if (((ReportCell)elem).getFormula() != null)
            return "Formula";
         else
            return "Label";
      }
      return null;
   }
   
   /**
    * Returns an index into ID_TYPE. Unlike getElementType, any ReportLine, a ColumnWrap included,
    * counts as LINE, and anything matching none of the tests gets COLUMN.
    */
   public static int findElementType(ReportElement elem)
   {
      if (elem instanceof ReportChartObject)
         return CHART;
      else if(elem instanceof ReportLine)
         return LINE; 
      else if(elem instanceof ReportGrid)
         return GRID;
      else if(elem instanceof ReportImage)
         return IMAGE;
      else if(elem instanceof ReportCell)
      {
         if (((ReportCell)elem).getFormula() != null)
            return FORMULA;
         else
            return LABEL;
      }
      else if (elem instanceof ReportSection)
         return SECTION;
      else if (elem instanceof ReportTableElement)
         return TABLE;
      else if (elem instanceof SubReportObject)
        return SUBREPORT;
      return COLUMN;
   }

   public void setID(String prefix, Object[] secondaryElements)
   {
      int i=findElementType(this);
      // The id is prefix, an underscore when the prefix is non-empty, the type code and a counter;
      // prefix must be non-null. For a label with prefix R1 and existing ids R1_LB0 and R1_LB1 the
      // loop settles on R1_LB2; with an empty prefix the first try is LB0. Without a secondary
      // array counter 0 is used unchecked. Every array entry must be a ReportElement, and if this
      // element is in the array its current id counts as taken.
      String defaultID = prefix + (prefix.equals("") ? "" : "_") + ID_TYPE[i];
      int counter = 0;
      if(secondaryElements != null && secondaryElements.length != 0)
      {
          while (true)
          {
             String temp = defaultID + counter;
             if (! idExists(temp, secondaryElements))
             {
                setID(temp);
                return;
             }
             counter++;
          }
      }
      else
          setID(defaultID + counter);
   }

   private boolean idExists(String id, Object[] elements)
   {
      // Linear scan; an entry with a null id never matches because the comparison starts from the
      // candidate string.
      for (int i = 0; i < elements.length; i++)
         if (id.equals(((ReportElement)elements[i]).getID()))
            return true;
      return false;
   }

   public static Vector findSpecificElements(ReportElement[] elements, String type)
   {
      ReportElement temp;
      int arrayLength = Array.getLength(elements);
      Vector group = new Vector();

      for (int b = 0; b < arrayLength; b++)
      {
         temp = (ReportElement) Array.get(elements, b);
         // type is compared with ==, which matches getElementType's results only when type is the
         // same interned string, such as a literal like "Label"; a string built at run time with
         // equal content does not match.
         if (getElementType(temp) == type)
            group.addElement(temp);
      }
      return group;
   }

   /**
    * Orders the pair left to right, then uses shift to grow or shrink each element to the other's
    * width, moving the later elements of its row, and to the other's height, moving the later
    * elements of its column. Positions are then exchanged and both original sizes restored. With
    * widths 1 and 2, elements after the left one in its row move 1 right and those after the right
    * one move 1 left. setX/setY may ignore the exchange for a nonzero snap flag or a GuideLine.
    */
   public static void swapElements(ReportElement obj1, ReportElement obj2, ReportElement[] elements)
   {
      // Get obj1 as the left one and obj2 as the right one
      if (obj1.getX() > obj2.getX())
      {
         ReportElement temp = obj1;
         obj1 = obj2;
         obj2 = temp;
      }
      double w1 = obj1.getWidth();
      double h1 = obj1.getHeight();
      double w2 = obj2.getWidth();
      double h2 = obj2.getHeight();
      // Each shift call regroups the whole array, which also reorders it in place.
      shift(obj1, elements, true, w2 - w1);
      shift(obj2, elements, true, w1 - w2);
      shift(obj1, elements, false, h2 - h1);
      shift(obj2, elements, false, h1 - h2);

      double x1, y1, x2, y2;
      x1 = obj1.getX();
      y1 = obj1.getY();
      x2 = obj2.getX();
      y2 = obj2.getY();
      obj1.setX(x2);
      obj1.setY(y2);
      obj1.setWidth(w1);
      obj1.setHeight(h1);
      obj2.setX(x1);
      obj2.setY(y1);
      obj2.setWidth(w2);
      obj2.setHeight(h2);
   }

   /**
    * Groups elements into rows when horizontally is true, otherwise into columns, and finds the
    * line holding targetElem by reference. The target's width or height grows by dist, and every
    * later element of that line, to its right in a row or below it in a column, moves by dist
    * through setX/setY, so snapping and the snap guards apply; ColumnWrap elements stay put. A
    * target absent from the array leaves everything unchanged, though the array is still
    * reordered.
    */
   public static void  shift(ReportElement targetElem, ReportElement[] elements,
                                  boolean horizontally, double dist)
   {
      Vector vLines = new Vector();
      ReportElement[] iter;

      if (horizontally)
         vLines = sortElementHorizontally(elements);
      else
         vLines = sortElementVertically(elements);

      int i = 0;
      int j = 0;
      boolean elemFound = false;
      int elemLine = 0;
      int elemIndex = 0;

      for (i = 0; i < vLines.size(); i++)
      {
         iter = (ReportElement[]) vLines.elementAt(i);
         int iterSize = Array.getLength(iter);

         for (j = 0; j < iterSize; j++)
         {
            if ((ReportElement) (Array.get(iter, j)) == targetElem)
            {
               elemFound = true;
               break;
            }
         }
         if (elemFound)
         {
            elemLine = i;
            elemIndex = j;
            break;
         }
      }

      if (elemFound)
      {
         // Shift itself
         if (horizontally)
            targetElem.setWidth(targetElem.getWidth() + dist);
         else
            targetElem.setHeight(targetElem.getHeight() + dist);

         // Shift those elements after the target element

         //iter holds the line that contains targetElem
         iter = (ReportElement[]) vLines.elementAt(elemLine);

         ReportElement tempObj;            // used to hold an array element
         int infoLength = Array.getLength(iter);

         for (int b = elemIndex + 1; b < infoLength; b++)
         {
            tempObj = (ReportElement) Array.get(iter, b);
            if (!(tempObj instanceof ColumnWrap))
            {
               if (horizontally)
                  tempObj.setX(tempObj.getX() + dist);
               else
                  tempObj.setY(tempObj.getY() + dist);
            }
         }
      }
   }
   
   /**
    * Same search as shift, but the target itself moves by dist instead of changing size, together
    * with the later elements of its line.
    */
   public static void  shiftOnMove(ReportElement targetElem, ReportElement[] elements,
                                  boolean horizontally, double dist)
   {
      Vector vLines = new Vector();
      ReportElement[] iter;

      if (horizontally)
         vLines = sortElementHorizontally(elements);
      else
         vLines = sortElementVertically(elements);

      int i = 0;
      int j = 0;
      boolean elemFound = false;
      int elemLine = 0;
      int elemIndex = 0;

      for (i = 0; i < vLines.size(); i++)
      {
         iter = (ReportElement[]) vLines.elementAt(i);
         int iterSize = Array.getLength(iter);

         for (j = 0; j < iterSize; j++)
         {
            if ((ReportElement) (Array.get(iter, j)) == targetElem)
            {
               elemFound = true;
               break;
            }
         }
         if (elemFound)
         {
            elemLine = i;
            elemIndex = j;
            break;
         }
      }

      if (elemFound)
      {
         // Shift itself
         if (horizontally)
            targetElem.setX(targetElem.getX() + dist);
         else
            targetElem.setY(targetElem.getY() + dist);

         // Shift those elements after the target element

         //iter holds the line that contains targetElem
         iter = (ReportElement[]) vLines.elementAt(elemLine);

         ReportElement tempObj;            // used to hold an array element
         int infoLength = Array.getLength(iter);

         for (int b = elemIndex + 1; b < infoLength; b++)
         {
            tempObj = (ReportElement) Array.get(iter, b);
            if (!(tempObj instanceof ColumnWrap))
            {
               if (horizontally)
                  tempObj.setX(tempObj.getX() + dist);
               else
                  tempObj.setY(tempObj.getY() + dist);
            }
         }
      }
   }
   
   /**
    * Like shiftOnMove without touching the target: only the later elements of its row or column
    * move by dist.
    */
   public static void  shiftObjectsOnMove(ReportElement targetElem, ReportElement[] elements,
                                  boolean horizontally, double dist)
   {
      Vector vLines = new Vector();
      ReportElement[] iter;

      if (horizontally)
         vLines = sortElementHorizontally(elements);
      else
         vLines = sortElementVertically(elements);

      int i = 0;
      int j = 0;
      boolean elemFound = false;
      int elemLine = 0;
      int elemIndex = 0;

      for (i = 0; i < vLines.size(); i++)
      {
         iter = (ReportElement[]) vLines.elementAt(i);
         int iterSize = Array.getLength(iter);

         for (j = 0; j < iterSize; j++)
         {
            if ((ReportElement) (Array.get(iter, j)) == targetElem)
            {
               elemFound = true;
               break;
            }
         }
         if (elemFound)
         {
            elemLine = i;
            elemIndex = j;
            break;
         }
      }

      if (elemFound)
      {
         // Shift those elements after the target element

         //iter holds the line that contains targetElem
         iter = (ReportElement[]) vLines.elementAt(elemLine);

         ReportElement tempObj;            // used to hold an array element
         int infoLength = Array.getLength(iter);

         for (int b = elemIndex + 1; b < infoLength; b++)
         {
            tempObj = (ReportElement) Array.get(iter, b);
            if (!(tempObj instanceof ColumnWrap))
            {
               if (horizontally)
                  tempObj.setX(tempObj.getX() + dist);
               else
                  tempObj.setY(tempObj.getY() + dist);
            }
         }
      }
   }
   
   /**
    * Smallest left edge in pixels; the first element seeds the minimum, and an empty array returns
    * 0.
    */
   public static int findMinX(ReportElement[] elements)
   {
      int minX = 0;
      double xx;
      for (int i = 0; i <Array.getLength(elements); i++)
      {
         xx=((ReportElement)Array.get(elements,i)).getX();
         int x = QbUtil.toPixel(xx);
         if (i == 0)
            minX = x;
         if (x <= minX)
            minX = x;
      }
      return minX;
   }

   /**
    * Largest right edge, with x+width summed in inches and then converted to pixels; an empty
    * array returns 0.
    */
   public static int findMaxXr(ReportElement[] elements)
   {
      int maxXr = 0;
      for (int i = 0; i < Array.getLength(elements); i++)
      {
         ReportElement re = ((ReportElement)Array.get(elements,i));
         double xx=re.getX()+re.getWidth();
         int x = QbUtil.toPixel(xx);
         if (i == 0)
            maxXr = x;
         if (x >= maxXr)
            maxXr = x;
      }
      return maxXr;
   }

   /**
    * Inch counterpart of findMinX with no pixel conversion.
    */
   public static double getMinX(ReportElement[] elements)
   {
      double minX = 0;
      for (int i = 0; i <Array.getLength(elements); i++)
      {
         double x=((ReportElement)Array.get(elements,i)).getX();
         if (i == 0)
            minX = x;
         if (x <= minX)
            minX = x;
      }
      return minX;
   }

   /**
    * Inch counterpart of findMaxXr.
    */
   public static double getMaxXr(ReportElement[] elements)
   {
      double maxXr = 0;
      for (int i = 0; i < Array.getLength(elements); i++)
      {
         ReportElement re = ((ReportElement)Array.get(elements,i));
         double xx=re.getX()+re.getWidth();
         if (i == 0)
            maxXr = xx;
         if (xx >= maxXr)
            maxXr = xx;
      }
      return maxXr;
   }

   /**
    * Smallest top edge in pixels, with 0 for an empty array.
    */
   public static int findMinY(ReportElement[] elements)
   {
      int minY = 0;
      for (int i = 0; i < Array.getLength(elements) ; i++)
      {
         int y = QbUtil.toPixel(((ReportElement)Array.get(elements,i)).getY());
         if (i == 0)
            minY = y;
         if (y <= minY)
            minY = y;
      }
      return minY;
   }

   /**
    * Same first-element seeding as findMinY; an empty array gives 0.
    */
   public static int findMaxYd(ReportElement[] elements)//yd is the bottom edge, y + height
   {
      int maxYd = 0;
      for (int i = 0; i < Array.getLength(elements); i++)
      {
         ReportElement re=((ReportElement)Array.get(elements,i));
         int yd= QbUtil.toPixel(re.getY()+re.getHeight());
         if (i == 0)
            maxYd = yd;
         if (yd >= maxYd)
            maxYd = yd;
      }
      return maxYd;
   }

   /**
    * Works in pixels. An element qualifies when its left edge is at or past re's horizontal centre
    * and its top or bottom lies strictly between re's top and bottom, or equals re's matching
    * edge. An element extending beyond re at both ends does not qualify, unlike in the array
    * version. Elements equal to re under equals(ReportElement), identical copies included, are
    * then removed. With re spanning 0..100 by 0..50 and centre 50, an element at x 60 spanning y
    * 10..30 qualifies; one spanning y -10..60 does not.
    */
   public static ReportElement[] findElementsToRight(ReportElement re, ReportElement[] allElements)
   {
      int x1 = QbUtil.toPixel(re.getX());
      int y1 = QbUtil.toPixel(re.getY());
      int x2 = QbUtil.toPixel(re.getX()+re.getWidth());
      int y2 = QbUtil.toPixel(re.getY()+re.getHeight());
      Vector vElements = new Vector();
      ReportElement temp;
      int x1Temp, x2Temp, y1Temp, y2Temp;

      int iEleXcenter = x1+QbUtil.toPixel(re.getWidth()/2);

      for (int i = 0; i < Array.getLength(allElements); i++)
      {
         temp=((ReportElement)Array.get(allElements,i));
         x1Temp = QbUtil.toPixel(temp.getX());
         x2Temp = QbUtil.toPixel(temp.getX()+temp.getWidth());
         y1Temp = QbUtil.toPixel(temp.getY());
         y2Temp = QbUtil.toPixel(temp.getY()+temp.getHeight());


         if (((x1Temp >= iEleXcenter) && (y1 < y1Temp) &&
              (y1Temp < y2)) ||
             ((x1Temp >= iEleXcenter) && (y1 < y2Temp) &&
              (y2Temp < y2)) ||
             ((x1Temp >= iEleXcenter) &&
              ((y1Temp == y1) || (y2Temp == y2))))
            vElements.addElement(temp);
      }
      Vector vTemp = new Vector();
      for (int i = 0; i < vElements.size(); i++)
      {
         temp=(ReportElement)vElements.elementAt(i);
         if(!temp.equals(re))
             vTemp.addElement(temp);
      }
      ReportElement[] tempElem = new ReportElement[vTemp.size()];
      for(int i = 0; i < vTemp.size(); i++)
         tempElem[i] = (ReportElement) vTemp.elementAt(i);
      return tempElem;
   }

   /**
    * Uses the group's pixel bounding box: an element qualifies when its left edge is at or past
    * the group's right edge and it overlaps the group's vertical extent by the single version's
    * three tests, or spans that extent entirely. Group members are not filtered out, and the
    * result is a Vector rather than an array.
    */
   public static Vector findElementsToRight(ReportElement[] re, ReportElement[] allElements)
   {
      int iIndMinX = findMinX(re);
      int iIndMinY = findMinY(re);
      int iIndMaxXr = findMaxXr(re);
      int iIndMaxYd = findMaxYd(re);


      Vector vElements = new Vector();
      ReportElement temp;
      int x1Temp, x2Temp, y1Temp, y2Temp;

      for (int i = 0; i < Array.getLength(allElements); i++)
      {
         temp=((ReportElement)Array.get(allElements,i));
         x1Temp = QbUtil.toPixel(temp.getX());
         x2Temp = QbUtil.toPixel(temp.getX()+temp.getWidth());
         y1Temp = QbUtil.toPixel(temp.getY());
         y2Temp = QbUtil.toPixel(temp.getY()+temp.getHeight());
         if (((x1Temp >= iIndMaxXr) && (iIndMinY < y1Temp) &&
              (y1Temp < iIndMaxYd)) ||
             ((x1Temp >= iIndMaxXr) && (iIndMinY < y2Temp) &&
              (y2Temp < iIndMaxYd)) ||
             ((x1Temp >= iIndMaxXr) && ((y1Temp == iIndMinY) ||
                                         (y2Temp == iIndMaxYd))) ||
             ((x1Temp >= iIndMaxXr) && (y1Temp < iIndMinY) &&
              (y2Temp > iIndMaxYd)))
            vElements.addElement(temp);

      }
      return vElements;
   }



   /**
    * Mirror of the single-element findElementsToRight: the element's right edge must be at or left
    * of re's horizontal centre, with the same vertical-overlap tests and the same removal of
    * elements equal to re.
    */
   public static ReportElement[] findElementsToLeft(ReportElement re, ReportElement[] allElements)
   {
      int x1 = QbUtil.toPixel(re.getX());
      int y1 = QbUtil.toPixel(re.getY());
      int x2 = QbUtil.toPixel(re.getX()+re.getWidth());
      int y2 = QbUtil.toPixel(re.getY()+re.getHeight());
      Vector vElements = new Vector();
      ReportElement temp;
      int x1Temp, x2Temp, y1Temp, y2Temp;

      int iEleXcenter = x1+QbUtil.toPixel(re.getWidth()/2);

      for (int i = 0; i < Array.getLength(allElements); i++)
      {
         temp=((ReportElement)Array.get(allElements,i));
         x1Temp = QbUtil.toPixel(temp.getX());
         x2Temp = QbUtil.toPixel(temp.getX()+temp.getWidth());
         y1Temp = QbUtil.toPixel(temp.getY());
         y2Temp = QbUtil.toPixel(temp.getY()+temp.getHeight());

         if (((x2Temp <= iEleXcenter)
               && (y1 < y1Temp) && (y1Temp < y2))
               ||((x2Temp <= iEleXcenter) && (y1 < y2Temp) && (y2Temp < y2))
               ||((x2Temp <= iEleXcenter) && ((y1Temp == y1) || (y2Temp == y2))))
         {
            vElements.addElement(temp);
         }
      }
      Vector vTemp = new Vector();
      for (int i = 0; i < vElements.size(); i++)
      {
         temp=(ReportElement)vElements.elementAt(i);
         if(!temp.equals(re))
             vTemp.addElement(temp);
      }
      ReportElement[] tempElem = new ReportElement[vTemp.size()];
      for(int i = 0; i < vTemp.size(); i++)
         tempElem[i] = (ReportElement) vTemp.elementAt(i);
      return tempElem;
   }

   /**
    * Vertical mirror: the element's bottom must be at or above re's vertical centre, and its left
    * or right edge must lie strictly inside re's horizontal span or equal re's matching edge;
    * elements equal to re are dropped.
    */
   public static ReportElement[] findElementsAbove(ReportElement re, ReportElement[] allElements)
   {
      int x1 = QbUtil.toPixel(re.getX());
      int y1 = QbUtil.toPixel(re.getY());
      int x2 = QbUtil.toPixel(re.getX()+re.getWidth());
      int y2 = QbUtil.toPixel(re.getY()+re.getHeight());
      Vector vElements = new Vector();
      ReportElement temp;
      int x1Temp, x2Temp, y1Temp, y2Temp;

      int iEleYcenter = y1+QbUtil.toPixel(re.getHeight()/2);

      for (int i = 0; i < Array.getLength(allElements); i++)
      {
         temp=((ReportElement)Array.get(allElements,i));
         x1Temp = QbUtil.toPixel(temp.getX());
         x2Temp = QbUtil.toPixel(temp.getX()+temp.getWidth());
         y1Temp = QbUtil.toPixel(temp.getY());
         y2Temp = QbUtil.toPixel(temp.getY()+temp.getHeight());
         if (((y2Temp <= iEleYcenter)
               && (x1 < x1Temp) && (x1Temp < x2))
               ||((y2Temp <= iEleYcenter) && (x1 < x2Temp) && (x2Temp < x2))
               ||((y2Temp <= iEleYcenter) && ((x1Temp == x1) || (x2Temp == x2))))
         {
            vElements.addElement(temp);
         }
      }
      Vector vTemp = new Vector();
      for (int i = 0; i < vElements.size(); i++)
      {
         temp=(ReportElement)vElements.elementAt(i);
         if(!temp.equals(re))
             vTemp.addElement(temp);
      }
      ReportElement[] tempElem = new ReportElement[vTemp.size()];
      for(int i = 0; i < vTemp.size(); i++)
         tempElem[i] = (ReportElement) vTemp.elementAt(i);
      return tempElem;
   }

   /**
    * Uses a different test from findElementsAbove: the element's top must be at or below re's
    * bottom edge, not its centre, and it must overlap re horizontally by starting left of re's
    * left edge and ending past it, or by starting within [left, right). With re 0..100 wide and
    * bottom 50, an element at x 90 with top 50 qualifies and one at x 100 does not.
    */
   static ReportElement[] findElementsBelow(ReportElement re, ReportElement[] allElements)
   {
      int x1 = QbUtil.toPixel(re.getX());
      int y1 = QbUtil.toPixel(re.getY());
      int x2 = QbUtil.toPixel(re.getX()+re.getWidth());
      int y2 = QbUtil.toPixel(re.getY()+re.getHeight());
      Vector vElements = new Vector();
      ReportElement temp;
      int x1Temp, x2Temp, y1Temp, y2Temp;

      for (int i = 0; i < Array.getLength(allElements); i++)
      {
         temp=((ReportElement)Array.get(allElements,i));
         x1Temp = QbUtil.toPixel(temp.getX());
         x2Temp = QbUtil.toPixel(temp.getX()+temp.getWidth());
         y1Temp = QbUtil.toPixel(temp.getY());
         y2Temp = QbUtil.toPixel(temp.getY()+temp.getHeight());
         if (!(temp.equals(re)) && y1Temp >= y2 &&
                    ((x1Temp < x1 && x2Temp > x1) || (x1Temp >= x1 &&
                                                       x1Temp < x2)))

         {
            vElements.addElement(temp);
         }
      }

      ReportElement[] tempElem = new ReportElement[vElements.size()];
      for (int i = 0; i < vElements.size(); i++)
      {
         tempElem[i] = (ReportElement) vElements.elementAt(i);
      }
      return tempElem;
   }

   /**
    * Group form of findElementsBelow using bounding-box tests: the top must be at or below the
    * group's bottom, and the element must overlap, match an edge of, or span the group's
    * horizontal extent.
    */
   public static Vector findElementsBelow(ReportElement[] re, ReportElement[] allElements)
   {
      int iIndMinX = findMinX(re);
      int iIndMinY = findMinY(re);
      int iIndMaxXr = findMaxXr(re);
      int iIndMaxYd = findMaxYd(re);

      Vector vElements = new Vector();
      ReportElement temp;
      int x1Temp, x2Temp, y1Temp, y2Temp;

      for (int i = 0; i < Array.getLength(allElements); i++)
      {
           temp=((ReportElement)Array.get(allElements,i));
           x1Temp = QbUtil.toPixel(temp.getX());
           x2Temp = QbUtil.toPixel(temp.getX()+temp.getWidth());
           y1Temp = QbUtil.toPixel(temp.getY());
           y2Temp = QbUtil.toPixel(temp.getY()+temp.getHeight());
           if (( (y1Temp >= iIndMaxYd) && ((iIndMinX < x1Temp) && (x1Temp < iIndMaxXr)))||
             ((y1Temp >= iIndMaxYd) && ((iIndMinX < x2Temp) && (x2Temp < iIndMaxXr)))||
             ((y1Temp >= iIndMaxYd) && ((x1Temp == iIndMinX) || (x2Temp == iIndMaxXr)))||
             ((y1Temp >= iIndMaxYd) && ((x1Temp < iIndMinX) && (x2Temp > iIndMaxXr))))

         {
            vElements.addElement(temp);
         }
      }
      return vElements;
   }

   /**
    * The elements to shift are found before re is widened, so the search uses re's current
    * geometry. Each is moved with setX, so snapping and the vsnap/GuideLine guard apply, and then
    * re's width grows by dx through setWidth.
    */
   static void resizeHorizontallyAndShift(ReportElement re,
                                               ReportElement[] allElements, double dx)
   {
      ReportElement[] toBeShifted = findElementsToRight(re, allElements);
      for(int i=0; i<Array.getLength(toBeShifted);i++)
      {
          ReportElement obj=(ReportElement)Array.get(toBeShifted,i);
         obj.setX(obj.getX() + dx);
      }
      re.setWidth(re.getWidth() + dx);
   }

   /**
    * Vertical counterpart: elements found by findElementsBelow move down by dy through setY, then
    * re's height grows by dy.
    */
   static void resizeVerticallyAndShift(ReportElement re, ReportElement[] allElements, double dy)
   {
      ReportElement[] toBeShifted = findElementsBelow(re, allElements);
      for(int i=0; i<Array.getLength(toBeShifted);i++)
      {
          ReportElement obj=(ReportElement)Array.get(toBeShifted,i);
         obj.setY(obj.getY() + dy);
      }
      re.setHeight(re.getHeight() + dy);
   }
   
   /**
    * Copies only size and border, leaving position, font, colors and text as they are; the size
    * still goes through snapping.
    */
   public void applyImageTemplate(ReportElement elem)
   {
      setWidth(elem.getWidth());
      setHeight(elem.getHeight());
      this.border = elem.getBorder();
      this.borderColor = elem.getBorderColor();
   }
   
   /**
    * Border-only variant that keeps this element's size.
    */
   public void applyImageTemplateExceptBound(ReportElement elem)
   {      
      this.border = elem.getBorder();
      this.borderColor = elem.getBorderColor();     
   }      


   /**
    * Identity test against the linked Script, then a recursive check of each security-level
    * element, whose values are cast to ReportElement.
    */
   public boolean scriptReferenced(Script s)
   {
      if (scriptObj == s)
         return true;
      //Check SecurityMap
      if (securityMap!=null)
      {
         Object obj;
         ReportElement cell;
       	 for (Enumeration e = securityMap.keys();e.hasMoreElements(); ) {
            obj=e.nextElement();
         	cell= (ReportElement)securityMap.get(obj);
            if (cell.scriptReferenced(s))
            	return true;
         }
      }
      return false;
   }

   /**
    * Only an element with inline source and no linked Script gets a new one, named after the list
    * size: with three Scripts already in vScripts it becomes script4. The Script is linked and
    * added to the list before parsing, so a parse failure, printed to standard output and not
    * rethrown, leaves it there without the parser's result. Security-level elements are processed
    * afterwards the same way.
    */
   public void createScriptObject(Vector vScripts)
   {
      if (scriptObj==null && script != null)
      {
         try
         {
            String name = "script"+(vScripts.size()+1);
            scriptObj = new Script(name,script);
            vScripts.addElement(scriptObj);
            ByteArrayInputStream bais = new ByteArrayInputStream(script.getBytes());
            NewScriptParser parser = new NewScriptParser(bais);
            scriptObj.setScript(parser.parse(null, null,null,name));
         }
         catch (Throwable e)
         {
            System.out.println(script);
            System.out.println(e);
         }
      }

      if (securityMap!=null)
      {
         Object obj;
         ReportElement cell;
         for (Enumeration e = securityMap.keys();e.hasMoreElements(); ) {
            obj=e.nextElement();
            cell= (ReportElement)securityMap.get(obj);
            cell.createScriptObject(vScripts);
         }
      }
   }

   /**
    * The first Script whose name equals scriptName is linked, and setting i to the size ends the
    * loop; with no match the current link is left as is. Each security-level element then resolves
    * its own name the same way.
    */
   public void createScriptObjectFromName(Vector vScripts)
   {
      Script s;
      if (scriptName!=null)
      {
         for (int i = 0; i < vScripts.size(); i++) {
            s = (Script)vScripts.elementAt(i);
            if (scriptName.equals(s.getName()))
            {
               setScriptObj(s);
               i = vScripts.size();
            }
         }
      }

      if (securityMap!=null)
      {
         Object obj;
         ReportElement cell;
         for (Enumeration e = securityMap.keys();e.hasMoreElements(); ) {
            obj=e.nextElement();
            cell= (ReportElement)securityMap.get(obj);
            cell.createScriptObjectFromName(vScripts);
         }
      }
   }
   
   public boolean isSnapToGrid() {
      return snapToGrid;
   }
   
   /**
    * Turns grid snapping on or off and sets the inch spacing; the centimetre spacing goes to
    * QbUtil.setCM_UNIT rather than the CmGridSpace field, and the metric flag is left unchanged.
    */
   public void setSnapToGrid(boolean snapToGrid, double InchGridSpace, double CmGridSpace) {
      this.snapToGrid = snapToGrid;
      this.InchGridSpace = InchGridSpace;
      QbUtil.setCM_UNIT(CmGridSpace);
   }
   
	 /**
	  * Selects inch or metric snapping; value becomes the inch spacing when metric is false and is
	  * handed to QbUtil.setCM_UNIT when true, leaving the other unit's setting as it was.
	  */
	 public void setSnapToGrid(boolean snapToGrid, boolean metric, double value) {
		 this.snapToGrid = snapToGrid;
		 this.metric = metric;
		 if(!metric)
			 InchGridSpace= value;
		 else
			 QbUtil.setCM_UNIT(value);
	 }

   public void setInchGridSpace(double InchGridSpace) {
      this.InchGridSpace = InchGridSpace;
   }
   
   public boolean isVisible()
   {
       return visible;
   }
   
   public void setVisible(boolean visible )
   {
       this.visible = visible;
   }
   
   /**
    * An empty table counts the same as no table: no security levels.
    */
   public boolean isSecurityLevelDefined()
   {
      if (securityMap == null || securityMap.size()==0)
         return false;
      else
         return true;
   }
   
   public ReportElement addSecurityLevel(String level)
   {
      // The new level is a ReportCell copied from this element, whatever this element's own class.
      // It replaces any entry already stored under level and, through copy, shares this element's
      // Script object; it holds no security map of its own.
      if (level == null)
         return null;
      if (securityMap == null)
         securityMap = new Hashtable();
      ReportElement elem = new ReportCell();
      elem.copy(this);
      elem.setSecurityMap(null);
      securityMap.put(level, elem);
      
      return elem;
   }   
   
   /**
    * Returns null for a null level, a missing map or an unknown level.
    */
   public ReportElement getSecurityLevel(String level)
   {
      if (level !=null && securityMap != null)
         return (ReportElement)securityMap.get(level);
      else
         return null;
   }
   
   /**
    * A null level or missing map makes this a no-op; the map itself is kept even when it becomes
    * empty.
    */
   public void removeSecurityLevel(String level)
   {
      if (level == null || securityMap == null)
         return;
      securityMap.remove(level);
   }
   
   /**
    * Keys are cast to String, so every key must be one; the order is the table's enumeration
    * order, and an absent map gives an empty array.
    */
   public String[] getSecurityLevels()
   {
      if (securityMap == null)
         return new String[0];
      
      Enumeration e = securityMap.keys();
      String[] levels = new String[securityMap.size()];
      int i = 0;
      while (e.hasMoreElements()) {
         levels[i] = (String)e.nextElement();
         i ++;
      }
      
      return levels;
   }
   
   /**
    * Collects each distinct script name across the levels in the order first seen; names come from
    * getScriptName, so a linked Script's name counts, and levels without a name are skipped.
    */
   public String[] getSecuredScripts()
   {
      if (securityMap == null)
         return new String[0];
   
      Enumeration e = securityMap.keys();
      Vector vScripts = new Vector();
      while (e.hasMoreElements()) {
         String level = (String)e.nextElement();
         ReportElement re = (ReportElement)securityMap.get(level);
         if (re != null && re.getScriptName() != null && !vScripts.contains(re.getScriptName()))
            vScripts.addElement(re.getScriptName());
      }
      String[] scripts = new String[vScripts.size()];
      for (int i=0;i < vScripts.size();i ++)
         scripts[i] = (String)vScripts.elementAt(i);
      
      return scripts;
   }

   public void setSecurityLevelProperties(String level, ReportElement template)
   {   	
      // copy also assigns the template's security map to the level element, so a template with its
      // own map passes that table on.
      if (securityMap == null)
         return;
      ReportElement elem = getSecurityLevel(level);
      if (elem != null)
         elem.copy(template);
   }
   
   /**
    * Stores the reference, so the caller and this element share one table.
    */
   public void setSecurityMap(Hashtable securityMap1)
   {
   	securityMap = securityMap1;
   }
   
   protected Hashtable getSecurityMap()
   {
   	return securityMap;
   }
   
  /***************************************************************************
     The method swap the security properties of two elements.
     @param elem   element with the properties to be swapped
   ***************************************************************************/
  public void switchSecurityProperties(ReportElement elem)
   {
      // Exchanges visibility, the text-script flag and the script binding between the two
      // elements. getScript and getScriptName return the linked Script's text and name when one is
      // set, so the raw script and scriptName fields receive those resolved values before the
      // Script objects themselves are swapped.
      if (elem == null)
         return;
      
      boolean b;
      String s;
      Script scr;
      
      b = elem.isVisible();
      elem.setVisible(this.isVisible());
      this.setVisible(b);
      
      b = elem.isSecurityTextScript();
      elem.setSecurityTextScript(this.isSecurityTextScript());
      this.setSecurityTextScript(b);
      
      s = elem.getScript();
      elem.setScript(this.getScript());
      this.setScript(s);

      s = elem.getScriptName();
      elem.setScriptName(this.getScriptName());
      this.setScriptName(s);
      
      scr = elem.getScriptObj();
      elem.setScriptObj(this.getScriptObj());
      this.setScriptObj(scr);
   }
   
   /*The given bookmarkID is set.*/
   public void setBookmark(String bookmarkID)
   {
      // The bookmark is not part of copy, equals, write or writeXML.
      this.bookmark=bookmarkID;
   }
   
   /*The bookmark id of this ReportElement is returned. */
   public String getBookmark()
   {
      return this.bookmark;
   }
   
   /**
    * Moves the element stored under oldLevel to newLevel, replacing any entry already there; with
    * no oldLevel entry nothing changes. A null newLevel makes Hashtable.put throw
    * NullPointerException after the old entry has been removed.
    */
   public void renameSecurityLevel(String oldLevel, String newLevel)
   {
      if (oldLevel == null || securityMap == null)
         return;
         
      Enumeration e = securityMap.keys();
      while (e.hasMoreElements()) {
         String level = (String)e.nextElement();
         if (level.equals(oldLevel)) {
            ReportElement elem = (ReportElement)securityMap.get(oldLevel);
            removeSecurityLevel(oldLevel);
            securityMap.put(newLevel, elem);
         }
      }
   }            

   /**
    * text and id start empty and the drill-down name null; equals and writeXML treat a null
    * drill-down name as absent.
    */
   private String text = "",
                  id = "",
                  drillDownName,               // the drill down name
         hint = "" ;                  // textual hint for the element  

   /**
    * Default font: Dialog, plain style, with the size given by QbUtil.getAdjustedFont(12, true).
    */
   private Font font = FontTable.newFont("Dialog", 0, QbUtil.getAdjustedFont(12,true));        

   /**
    * No background color by default; writeXML then omits the tag.
    */
   protected Color bgColor    =null;
   private Color fontColor  = Color.black;

   private short align = 0,  
		 valign = 1;

   private boolean noWrap;
   private boolean resizeToFitContent;
   /**
    * Geometry is in inches: a new element sits at the origin, 1 wide and 0.3 high.
    */
   private double y = 0;
   protected double  x = 0;
   protected double  width = 1;
   private double  height = 0.3;
   protected int border = 0;
   protected Color borderColor = Color.black;
   /**
    * link, hint and target are kept non-null by their setters.
    */
   private String  link = "";      // textual link to an element eg. URL
   private String  target = "EspressReport";      // target attribute of an html like <a target=_blank..>
   /**
    * A nonzero snap blocks setY and a nonzero vsnap blocks setX; both are serialized as raw
    * shorts.
    */
   protected short snap = 0; 
   protected short vsnap =0; 
   /**
    * Grid snapping is off by default; inch snapping uses InchGridSpace, while metric snapping is
    * delegated to QbUtil.
    */
   private boolean snapToGrid = false, metric = false;
   private double InchGridSpace = 0.1, CmGridSpace = 0.25;
   private String bookmark=null; //user given name to ReportElement 
   protected boolean  visible = true; 
   
//== Security related properties
   protected Hashtable securityMap=null;
   /**
    * A linked scriptObj overrides script and scriptName in the getters; script holds inline
    * source, as older files store it, and scriptName a name still to be resolved.
    */
   private String script;
   private String scriptName;
   private Script scriptObj;
   private boolean securityTextScript = false;

   /**
    * Sort keys for sortElement(ReportElement[], int, boolean); any value other than SORT_Y sorts
    * by X.
    */
   public static final int SORT_Y = 0;
   public static final int SORT_X = 1;
   
   /**
    * Type codes returned by findElementType; each is also the index of its id prefix in ID_TYPE,
    * so the two lists must stay in step.
    */
   public static final int CHART = 0;
   public static final int GRID = 1;
   public static final int LINE = 2;
   public static final int IMAGE = 3;
   public static final int COLUMN = 4;
   public static final int FORMULA = 5;
   public static final int LABEL = 6;
   public static final int SECTION = 7;
   public static final int TABLE = 8;
   public static final int SUBREPORT = 9;
   
   public static final String[] ID_TYPE = {"CHT", "GRID", "LINE", "IMG", "COL", "FORM", "LB", "SEC", "TBL", "SRPT"};
}

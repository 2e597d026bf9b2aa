/*
 * parse reads the text as UTF-8 with the wutka parser, then runs each wutka element through
 * convert(DTDElement). That method copies the attributes and passes the content model to
 * convert(DTDItem), which recurses into groups. Converted elements are keyed by name in a
 * Hashtable. A DTDParseException becomes this package's ParseException, while IOException passes
 * through.
 */
package sellerio.common.util.dtd.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import com.wutka.dtd.DTDParseException;

import sellerio.common.util.dtd.elements.DTD;
import sellerio.common.util.dtd.elements.DTDAny;
import sellerio.common.util.dtd.elements.DTDAttribute;
import sellerio.common.util.dtd.elements.DTDChoice;
import sellerio.common.util.dtd.elements.DTDContainer;
import sellerio.common.util.dtd.elements.DTDElement;
import sellerio.common.util.dtd.elements.DTDEmpty;
import sellerio.common.util.dtd.elements.DTDEnumeration;
import sellerio.common.util.dtd.elements.DTDItem;
import sellerio.common.util.dtd.elements.DTDMixed;
import sellerio.common.util.dtd.elements.DTDName;
import sellerio.common.util.dtd.elements.DTDNotationList;
import sellerio.common.util.dtd.elements.DTDPCData;
import sellerio.common.util.dtd.elements.DTDSequence;

/**
 * Reads DTD text with the com.wutka.dtd parser and copies its elements, attributes and content
 * models into the dtd.elements classes. The root element is the one that parser guesses: an
 * element no other element refers to.
 */
public class DTDParser {

	public static DTD parse(InputStream in) throws ParseException, IOException {
		com.wutka.dtd.DTD w;
		try {
			w = new com.wutka.dtd.DTDParser(new InputStreamReader(in, "UTF-8")).parse(true);
		} catch (DTDParseException e) {
			throw new ParseException(e.getMessage());
		}
		Hashtable elements = new Hashtable();
		for (Enumeration e = w.elements.elements(); e.hasMoreElements();) {
			DTDElement el = convert((com.wutka.dtd.DTDElement) e.nextElement());
			elements.put(el.getName(), el);
		}
		// The root is taken from the map rather than converted again, so it is the same object
		// stored under its name; it stays null when wutka finds no root.
		DTDElement root = w.rootElement == null ? null : (DTDElement) elements.get(w.rootElement.getName());
		return new DTD(elements, root);
	}

	private static DTDElement convert(com.wutka.dtd.DTDElement w) {
		DTDElement el = new DTDElement(w.getName());
		el.setContent(convert(w.getContent()));
		for (Enumeration e = w.attributes.elements(); e.hasMoreElements();) {
			com.wutka.dtd.DTDAttribute wa = (com.wutka.dtd.DTDAttribute) e.nextElement();
			DTDAttribute a = new DTDAttribute(wa.getName());
			Object type = wa.getType();
			// Only enumeration and notation types are rebuilt as local classes; any other type
			// object is passed on unchanged.
			if (type instanceof com.wutka.dtd.DTDEnumeration) {
				DTDEnumeration en = new DTDEnumeration();
				en.setItem(((com.wutka.dtd.DTDEnumeration) type).getItems());
				type = en;
			} else if (type instanceof com.wutka.dtd.DTDNotationList) {
				String[] names = ((com.wutka.dtd.DTDNotationList) type).getItems();
				DTDNotationList list = new DTDNotationList();
				for (int i = 0; i < names.length; i++)
					list.add(names[i]);
				type = list;
			}
			a.setType(type);
			// Only the numeric code of the wutka declaration is kept.
			a.setDeclaration(wa.getDecl().type);
			a.setDefaultValue(wa.getDefaultValue());
			el.setAttribute(a.getName(), a);
		}
		return el;
	}

	private static DTDItem convert(com.wutka.dtd.DTDItem w) {
		DTDItem item;
		// Empty content returns null before any cardinal is set, so the element is stored without
		// a content model.
		if (w == null)
			return null;
		if (w instanceof com.wutka.dtd.DTDName)
			item = new DTDName(((com.wutka.dtd.DTDName) w).getValue());
		else if (w instanceof com.wutka.dtd.DTDPCData)
			item = new DTDPCData();
		else if (w instanceof com.wutka.dtd.DTDEmpty)
			item = new DTDEmpty();
		else if (w instanceof com.wutka.dtd.DTDAny)
			item = new DTDAny();
		else {
			// Mixed is tested first, and any other group that is not a choice becomes a sequence.
			// For example, (#PCDATA | a)* gives a DTDMixed holding a DTDPCData and a DTDName.
			DTDContainer c = w instanceof com.wutka.dtd.DTDMixed ? new DTDMixed()
					: w instanceof com.wutka.dtd.DTDChoice ? (DTDContainer) new DTDChoice() : new DTDSequence();
			com.wutka.dtd.DTDItem[] items = ((com.wutka.dtd.DTDContainer) w).getItems();
			for (int i = 0; i < items.length; i++)
				c.add(convert(items[i]));
			item = c;
		}
		// The code is copied without mapping, so DTDItem cardinals carry wutka's numbering.
		item.setCardinal(w.getCardinal().type);
		return item;
	}
}

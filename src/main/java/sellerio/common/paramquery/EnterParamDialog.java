package sellerio.common.paramquery;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import sellerio.common.util.internal.DataType;
import sellerio.reportdesigner.report.Parameter;
import sellerio.reportdesigner.report.Report;

/**
 * Asks for the values of the query parameters of a QueryFileInfo and of formula parameters, one
 * text field each, filled with the current value. Several values of a multi-value parameter are
 * separated by commas. OK stores the values that all parse; Cancel or closing stores none.
 */
public class EnterParamDialog extends Dialog implements ActionListener {
	Vector targets = new Vector();	// QueryInParam or Parameter, one per field
	TextField[] fields;
	Label message = new Label();
	Button ok = new Button("OK"), cancel = new Button("Cancel");
	boolean cancelled = true, queryParamChanged = false;

	/**
	 * The report is the one whose formula parameters are in params; info may be null.
	 */
	public EnterParamDialog(Frame owner, Report report, QueryFileInfo info, Vector params, boolean modal) {
		super(owner, "Enter parameter values", modal);
		init(info, params);
	}

	public EnterParamDialog(Dialog owner, Report report, QueryFileInfo info, Vector params, boolean modal) {
		super(owner, "Enter parameter values", modal);
		init(info, params);
	}

	private void init(QueryFileInfo info, Vector params) {
		if (info != null && info.getInSet() != null) {
			QueryInParam[] q = info.getInSet().getParameter();
			for (int i = 0; i < q.length; i++)
				targets.addElement(q[i]);
		}
		for (int i = 0; params != null && i < params.size(); i++)
			targets.addElement(params.elementAt(i));
		fields = new TextField[targets.size()];
		Panel p = new Panel(new GridLayout(0, 2, 5, 5));
		for (int i = 0; i < fields.length; i++) {
			p.add(new Label(prompt(targets.elementAt(i))));
			p.add(fields[i] = new TextField(toText(targets.elementAt(i)), 20));
		}
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(message);
		buttons.add(ok);
		buttons.add(cancel);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		add("Center", p);
		add("South", buttons);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
		setLocationRelativeTo(getOwner());
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * True when OK changed the value of a query parameter, so the data has to be fetched again.
	 */
	public boolean queryParamHasChanged() {
		return queryParamChanged;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == ok) {
			Object[] values = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				try {
					values[i] = parse(targets.elementAt(i), fields[i].getText().trim());
				} catch (RuntimeException ex) {
					message.setText("Invalid value for " + prompt(targets.elementAt(i)));
					pack();
					return;
				}
			}
			for (int i = 0; i < fields.length; i++)
				store(targets.elementAt(i), values[i]);
			cancelled = false;
		}
		dispose();
	}

	private static boolean isMulti(Object t) {
		return t instanceof QueryMultiValueInParam || (t instanceof Parameter && ((Parameter) t).isMultiValueParam());
	}

	private static String prompt(Object t) {
		String s = t instanceof QueryInParam ? ((QueryInParam) t).getPromptName() : ((Parameter) t).getPromptText();
		return s != null ? s : t instanceof QueryInParam ? ((QueryInParam) t).getParamName() : ((Parameter) t).getName();
	}

	private static String format(Object t) {
		return t instanceof QueryInParam ? ((QueryInParam) t).getDateFormat() : null;
	}

	private static int sqlType(Object t) {
		return t instanceof QueryInParam ? ((QueryInParam) t).getSqlType() : ((Parameter) t).getSQLType();
	}

	private static Object value(Object t) {
		if (isMulti(t)) {
			Vector v = t instanceof QueryInParam ? ((QueryMultiValueInParam) t).getValues() : ((Parameter) t).getValues();
			if (v != null)
				return v;
		}
		return t instanceof QueryInParam ? ((QueryInParam) t).getValue() : ((Parameter) t).getValue();
	}

	private static String toText(Object t) {
		Object v = value(t);
		Vector list = new Vector();
		if (v instanceof Vector)
			list = (Vector) v;
		else if (v != null)
			list.addElement(v);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			sb.append(i > 0 ? ", " : "").append(DataType.toString(list.elementAt(i), format(t)));
		return sb.toString();
	}

	/**
	 * The value of the text: a Vector for a multi-value parameter, null when empty. Throws when
	 * the text does not parse.
	 */
	private static Object parse(Object t, String text) {
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(text, isMulti(t) ? "," : "");
		while (st.hasMoreTokens()) {
			Object o = DataType.createObject(st.nextToken().trim(), DataType.mapType(sqlType(t)), format(t));
			if (o == null)
				throw new IllegalArgumentException(text);
			v.addElement(o);
		}
		if (v.size() == 0)
			return null;
		return isMulti(t) ? v : v.elementAt(0);
	}

	private void store(Object t, Object v) {
		Object old = value(t);
		if (t instanceof QueryInParam) {
			if (old == null ? v != null : !old.equals(v))
				queryParamChanged = true;
			if (t instanceof QueryMultiValueInParam)
				((QueryMultiValueInParam) t).setValues((Vector) v);
			else
				((QueryInParam) t).setValue(v);
		} else if (isMulti(t))
			((Parameter) t).setValues((Vector) v);
		else
			((Parameter) t).setValue(v);
	}
}

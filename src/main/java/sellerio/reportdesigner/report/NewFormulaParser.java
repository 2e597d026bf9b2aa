/*
 * Turns a formula's text into a tree of Operand objects by recursive descent, with one method per
 * precedence level: expression handles OR, andExpression handles AND, and below them come
 * comparisonExpression, additiveExpression, multiplicativeExpression, unaryExpression and operand,
 * so each lower level binds tighter. parse first stores the available formulas, query parameters
 * and formula parameters in fields. operand later resolves names against those fields. Every
 * method reads the same token chain and the cached next kind jj_ntk. Each choice point that finds
 * no match stamps jj_la1 with jj_gen, so generateParseException can list the token kinds that
 * would have been accepted at the failing position.
 */
package sellerio.reportdesigner.report;

import java.io.InputStream;
import java.io.Reader;
import java.util.Calendar;
import java.util.Vector;

import sellerio.common.util.internal.QbUtil;

/**
 * Holds both the name-resolution context set by parse and the current token position, so one
 * instance serves one input at a time and is reset with ReInit before the next.
 */
public class NewFormulaParser implements NewFormulaParserConstants {

  /**
   * Searched by name when the text refers to another formula; parse replaces this initial empty
   * vector with the caller's.
   */
  Vector formulas = new Vector();
  Vector queryParams;
  Vector formulaParams;
  /**
   * Name of the formula being parsed, recorded on every formula parameter that its text uses.
   */
  String formulaName;

  /**
   * Parses a formula string.
   * @param formulas vector object of formulas available
   * @param queryParams vector object of query parameters available
   * @param formulaParams vector object of formula parameters available
   * @param currentFormula current formula name
   * @return Operand object The top level operand which represents the formula created from formula string.
   * @exception ParseException if the formula string is not correct.
   */
  public Operand parse(Vector formulas, Vector queryParams, Vector formulaParams, String currentFormula) throws ParseException {

    this.formulas = formulas;
    this.queryParams = queryParams;
    this.formulaParams = formulaParams;
    this.formulaName = currentFormula;
    // Clearing this formula from every formula parameter first means that, after parsing, only the
    // parameters its current text still names (re-added in operand) are linked to it.
    for(int i = 0; formulaParams != null && i < formulaParams.size(); i++)
	((Parameter) formulaParams.elementAt(i)).removeFormula(currentFormula);
    return parseFormula();

  }

  /**
   * Returns query parameters
   * @return Vector
   */
  public Vector getQueryParams() {
    return queryParams;
  }


  /**
   * Returns formula parameters
   * @return Vector
   */
  public Vector getFormulaParams() {
    return formulaParams;
  }

  public final Operand parseFormula() throws ParseException {

    Operand op;
    op = expression();

    // Requiring end of input after the expression makes trailing text a parse error instead of
    // silently ignoring it.
    jj_consume_token(0);

       {if (true) return op;}

    // Never reached. Java does not treat the statement after if (true) return as unreachable, so a
    // method without this throw would not compile.
    throw new Error("Missing return statement in function");
  }

  public final Operand expression() throws ParseException {

    Operand op;
    Operand op1;

    op = andExpression();
    // Chains OR operands to the left, so three operands joined by OR give OR(OR(a, b), c).
    label_1:
    while (true) {
      // A jj_ntk of -1 means the next kind has not been peeked yet; jj_ntk() fetches it and caches
      // it until the next consume.
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 10:
        ;
	break;
      default:
        // Stamping this choice point with the current generation lets generateParseException
        // report the kinds that could have continued here.
        jj_la1[0] = jj_gen;
        break label_1;
      }
      jj_consume_token(10);
      op1 = andExpression();
      op = new Expression("OR", op, op1);
    }

    {if (true) return op;}

    throw new Error("Missing return statement in function");
  }

  public final Operand andExpression() throws ParseException {

    Operand op;
    Operand op1;

    // Because AND operands are built below OR, a OR b AND c groups as OR(a, AND(b, c)).
    op = comparisonExpression();
    label_2:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 9:
        ;
	break;
      default:
        jj_la1[1] = jj_gen;
        break label_2;
      }
      jj_consume_token(9);
      op1 = comparisonExpression();
      op = new Expression("AND", op, op1);
    }

    {if (true) return op;}

    throw new Error("Missing return statement in function");
  }

  public final Operand comparisonExpression() throws ParseException {

    Operand op;
    Operand op1;
    Token token = null;

    op = additiveExpression();
    // At most one comparison is taken, with no loop. A second comparison operator is left
    // unconsumed, and the caller then fails on it, for example at parseFormula's end-of-input
    // check.
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 34:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 34:
        token = jj_consume_token(34);
	break;
      case 35:
        token = jj_consume_token(35);
	break;
      case 36:
        token = jj_consume_token(36);
	break;
      case 37:
        token = jj_consume_token(37);
	break;
      case 38:
        token = jj_consume_token(38);
	break;
      case 39:
        token = jj_consume_token(39);
	break;
      default:
        jj_la1[2] = jj_gen;
        // Consuming kind -1 does not match the next token, so this throws the detailed exception
        // listing expected kinds; the plain ParseException after it is only a fallback.
        jj_consume_token(-1);
        throw new ParseException();
      }
      op1 = additiveExpression();
	    // The operator token's own text becomes the Expression's operator name; token here is the
	    // local variable, not the field.
	    op = new Expression(token.toString(), op, op1);
      break;
    default:
      jj_la1[3] = jj_gen;
      ;
    }
    {if (true) return op;}

    throw new Error("Missing return statement in function");
  }

  public final Operand additiveExpression() throws ParseException {

    Operand op;
    Operand op1;
    Token token = null;

    op = multiplicativeExpression();
    // Adds and subtracts left to right, so x op y op z builds ((x op y) op z).
    label_3:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 29:
      case 30:
        ;
	break;
      default:
        jj_la1[4] = jj_gen;
        break label_3;
      }
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 29:
        token = jj_consume_token(29);
	break;
      case 30:
        token = jj_consume_token(30);
	break;
      default:
        jj_la1[5] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      op1 = multiplicativeExpression();
	    op = new Expression(token.toString(), op, op1);
    }

    {if (true) return op;}

    throw new Error("Missing return statement in function");
  }

  public final Operand multiplicativeExpression() throws ParseException {

    Operand op;
    Operand op1;
    Token token = null;

    op = unaryExpression();
    // Same left-to-right chaining as the additive level, one precedence step tighter.
    label_4:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 31:
      case 32:
        ;
	break;
      default:
        jj_la1[6] = jj_gen;
        break label_4;
      }
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 31:
        token = jj_consume_token(31);
	break;
      case 32:
        token = jj_consume_token(32);
	break;
      default:
        jj_la1[7] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      op1 = unaryExpression();
	    op = new Expression(token.toString(), op, op1);
    }

    {if (true) return op;}

    throw new Error("Missing return statement in function");
  }

  public final Operand unaryExpression() throws ParseException {

    Operand op;

    // Lists the kinds that can begin an operand. Kind 30 is handled separately as a sign, and
    // since its branch calls operand directly, two signs in a row fail.
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 42:
    case 43:
    case 45:
    case 47:
    case 48:
    case 49:
    case 50:
    case 51:
      op = operand();
      {if (true) return op;}
      break;
    case 30:
      jj_consume_token(30);
      op = operand();
	    // unary minus is represented as 0 - operand
	    {if (true) return new Expression("-", new Constant(0, "0", new Double(0)), op);}
      break;
    default:
      jj_la1[8] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    throw new Error("Missing return statement in function");
  }

  public final Operand operand() throws ParseException {

    Operand op;
    ScriptReportElement sre;

    // Each literal branch below reads the field token, which jj_consume_token has just moved to
    // the consumed token.
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 45:
      op = function();
      {if (true) return op;}
      break;
    case 16:
      jj_consume_token(16);
	    {if (true) return new Constant(6, token.image, new String(token.image));}
      break;
    case 17:
      jj_consume_token(17);
	    {if (true) return new Constant(7, null);}
      break;
    case 18:
      jj_consume_token(18);
	    {if (true) return new Constant(0, token.image, Double.valueOf(token.image));}
      break;
    case 23:
      jj_consume_token(23);
	       // Drops the first and last characters of the literal before the QbUtil conversions; the
	       // Constant keeps the raw text alongside the converted value.
	       String tempStr = token.image;

		    tempStr = tempStr.substring(1, tempStr.length() - 1);
		    tempStr = QbUtil.removeSkipChar(tempStr);
		    tempStr = QbUtil.makeNewLine(tempStr);
	    {if (true) return new Constant(1, token.image, new String(tempStr));}
      break;
    case 24:
      jj_consume_token(24);
	    {if (true) return new Constant(2, token.image, new Boolean(token.image));}
      break;
    case 25:
      jj_consume_token(25);
	       // Calendar.getInstance() starts at the current moment, and set(year, month, day) leaves
	       // the time-of-day fields alone, so the Date carries the clock time at which parsing
	       // happened.
	       Calendar dateCal = Calendar.getInstance();
	       String dateStr = token.image;
	       int dateCount1 = dateStr.indexOf("/");
	       int dateCount2 = dateStr.indexOf("/", dateCount1+1);
	       // Text before the first slash is the month, reduced by one because Calendar months
	       // count from zero.
	       int dateMonth = Integer.parseInt(dateStr.substring(0, dateCount1)) - 1;
	       int dateDay = Integer.parseInt(dateStr.substring(dateCount1+1, dateCount2));
	       int dateYear = Integer.parseInt(dateStr.substring(dateCount2+1));
	       dateCal.set(dateYear, dateMonth, dateDay);

	   {if (true) return new Constant(3, token.image, dateCal.getTime());}
      break;
    case 26:
      jj_consume_token(26);
	       // Only hour, minute and second are set, so the date part is today and the milliseconds
	       // come from the current moment.
	       Calendar timeCal = Calendar.getInstance();
	       String timeStr = token.image;
	       int timeCount1 = timeStr.indexOf(":");
	       int timeCount2 = timeStr.indexOf(":", timeCount1+1);
	       int timeCount3 = timeStr.indexOf(":", timeCount2+1);
	       // For 10:15:30 the colons are at 2 and 5 and there is no third, giving hour 10, minute
	       // 15 and second 30. A part after a third colon is ignored.
	       int hour = Integer.parseInt(timeStr.substring(0, timeCount1));
	       int minute = Integer.parseInt(timeStr.substring(timeCount1+1, timeCount2));
	       int second = 0;
	       if(timeCount3 == -1)
		 second = Integer.parseInt(timeStr.substring(timeCount2+1));
	       else
		 second = Integer.parseInt(timeStr.substring(timeCount2+1, timeCount3));
	       timeCal.set(Calendar.HOUR_OF_DAY, hour);
	       timeCal.set(Calendar.MINUTE, minute);
	       timeCal.set(Calendar.SECOND, second);

	    {if (true) return new Constant(4, token.image, timeCal.getTime());}
      break;
    case 27:
      jj_consume_token(27);
	       // The year is read as exactly four characters right after the second slash. The hour
	       // starts six characters after that slash, leaving one separator character between year
	       // and hour.
	       String dateNTimeStr = token.image;
	       int dateNTCount1 = dateNTimeStr.indexOf("/");
	       int dateNTCount2 = dateNTimeStr.indexOf("/", dateNTCount1+1);
	       int dateNTMonth = Integer.parseInt(dateNTimeStr.substring(0, dateNTCount1)) - 1;
   	       int dateNTDay = Integer.parseInt(dateNTimeStr.substring(dateNTCount1+1, dateNTCount2));
	       int dateNTYear = Integer.parseInt(dateNTimeStr.substring(dateNTCount2+1, dateNTCount2+5));
   	       int timeNTCount1 = dateNTimeStr.indexOf(":");
	       int timeNTCount2 = dateNTimeStr.indexOf(":", timeNTCount1+1);
	       int timeNTCount3 = dateNTimeStr.indexOf(":", timeNTCount2+1);
	       int hourNT = Integer.parseInt(dateNTimeStr.substring(dateNTCount2+6, timeNTCount1));
	       int minuteNT = Integer.parseInt(dateNTimeStr.substring(timeNTCount1+1, timeNTCount2));
	       int secondNT = 0;
	       if(timeNTCount3 == -1)
		 secondNT = Integer.parseInt(dateNTimeStr.substring(timeNTCount2+1));
	       else
		 secondNT = Integer.parseInt(dateNTimeStr.substring(timeNTCount2+1, timeNTCount3));
	       Calendar dateNTCal = Calendar.getInstance();
	       // The seconds follow the same optional-third-colon rule as the time literal;
	       // milliseconds stay those of the current moment.
	       dateNTCal.set(dateNTYear, dateNTMonth, dateNTDay, hourNT, minuteNT, secondNT);
	    {if (true) return new Constant(5, token.image, dateNTCal.getTime());}
      break;
    case 42:
      jj_consume_token(42);
		// After trimming, the first and last characters are dropped. Text up to the last dot
		// becomes the table and text after it the field; with no dot, the table is null.
		String tempStr1 = token.image.trim();
		int index = tempStr1.lastIndexOf(".");
		ScriptReportElement sre1 = null;
		if(index < 0){
			String fldContent = tempStr1.substring(1, tempStr1.length()-1);
			sre1 = new ScriptReportElement(null, fldContent);
		}
		else{
			String tableContent = tempStr1.substring(1, index);
			String fldContent = tempStr1.substring(index+1, tempStr1.length()-1);
			sre1 = new ScriptReportElement(tableContent, fldContent);
		}
      // Optional index suffix: kind 44, an index expression and a closing kind 52 set the
      // element's row index.
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 44:
        jj_consume_token(44);
        op = expression();
        jj_consume_token(52);
	sre1.setRowIndex(op);
        break;
      default:
        jj_la1[9] = jj_gen;
        ;
      }
	{if (true) return sre1;}
      break;
    case 43:
      jj_consume_token(43);
	       String tempStr2 = token.image;
	       // "(column, function)" form wraps the column in a function call
	       if (tempStr2.indexOf(",") >= 0) {
		      // The column part lies between the last opening parenthesis and the first comma, and
		      // the function name lies between that comma and the next closing parenthesis. This
		      // branch reads no index suffix.
		      int commaPosn = tempStr2.indexOf(",");
		      int uParenPosn = tempStr2.lastIndexOf("(");
		      int rParenPosn = tempStr2.indexOf(")", commaPosn);

		      String colPart = tempStr2.substring(uParenPosn + 1, commaPosn).trim();
		      String replFormula = tempStr2.substring(commaPosn + 1, rParenPosn).trim();
		      int colChoice = Integer.parseInt(QbUtil.getIntegerString(colPart));
		      Vector funcArgs = new Vector();
		      funcArgs.addElement(new ScriptReportElement(colChoice));
		{if (true) return new Function(replFormula, funcArgs);}
	       } else {
		      // The column number is the text between the last opening parenthesis and the first
		      // closing one, trimmed.
		      int colIndex = tempStr2.lastIndexOf("(") + 1;
		      int parenIndex = tempStr2.indexOf(")");
		      int colChoice = Integer.parseInt(tempStr2.substring(colIndex,
									  parenIndex).trim());
		      sre = new ScriptReportElement(colChoice);
	      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
	      case 44:
		jj_consume_token(44);
		op = expression();
		jj_consume_token(52);
		sre.setRowIndex(op);
		break;
	      default:
		jj_la1[10] = jj_gen;
		;
	      }
		 {if (true) return sre;}
	       }
      break;
    case 14:
      jj_consume_token(14);
	     sre = new ScriptReportElement(true);
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 44:
        jj_consume_token(44);
        op = expression();
        jj_consume_token(52);
      sre.setRowIndex(op);
        break;
      default:
        jj_la1[11] = jj_gen;
        ;
      }
	 {if (true) return sre;}
      break;
    case 15:
      jj_consume_token(15);
            String colName = token.image;
	    // The column name is the text between the first opening and first closing parenthesis,
	    // trimmed.
	    colName = colName.substring(colName.indexOf("(") + 1, colName.indexOf(")")).trim();
            sre = new ScriptReportElement(colName);
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case 44:
        jj_consume_token(44);
        op = expression();
        jj_consume_token(52);
      sre.setRowIndex(op);
        break;
      default:
        jj_la1[12] = jj_gen;
        ;
      }
	 {if (true) return sre;}
      break;
    case 47:
      jj_consume_token(47);
	       // The name is everything after the first character, trimmed; the first query parameter
	       // with that exact name is returned.
	       String queryParamName = token.image.substring(1).trim();
	       for(int i = 0; queryParams != null && i < queryParams.size(); i++)
		if(((Parameter)queryParams.elementAt(i)).getName().equals(queryParamName))
		{if (true) return (Parameter)queryParams.elementAt(i);}
            throw new ParseException("query parameter \"" + queryParamName + "\" does not exist!");
    case 48:
      jj_consume_token(48);
	       String fromFormulaStr = token.image;
	       // The digits between the parentheses are a zero-based position in queryParams. A
	       // position outside the vector makes elementAt throw ArrayIndexOutOfBoundsException
	       // rather than ParseException.
	       int fromPosn1 = fromFormulaStr.indexOf("(") + 1;
	       int fromPosn2 = fromFormulaStr.indexOf(")");
	       String indexStr = fromFormulaStr.substring(fromPosn1, fromPosn2);
	      int paramPosn = Integer.parseInt(indexStr);
	      {if (true) return (Parameter) queryParams.elementAt(paramPosn);}
      break;
    case 49:
      jj_consume_token(49);
            String formulaParamName = token.image.substring(1).trim();
            // An existing parameter gets the current formula recorded on it. An unknown name
            // creates a new parameter and appends it, creating the vector if needed, so
            // getFormulaParams then returns it.
            for(int i = 0; formulaParams != null && i < formulaParams.size(); i++){
                Parameter p = (Parameter)formulaParams.elementAt(i);
        if(p.getName().equals(formulaParamName)){
			p.addFormula(formulaName);
		        {if (true) return (Parameter)formulaParams.elementAt(i);}
		  }
	    }
	    Parameter p = new Parameter(formulaParamName);
	    p.addFormula(formulaName);
	    if(formulaParams == null)
	  	formulaParams = new java.util.Vector();
	    formulaParams.addElement(p);
	    {if (true) return p;}
      break;
    case 50:
      jj_consume_token(50);
	       // This local shadows the field: here it is the name of the formula being referenced,
	       // not the one being parsed.
	       String formulaName = token.image.substring(1).trim();
	       for(int i = 0; i < formulas.size(); i++)
		 if(((Formula)formulas.elementAt(i)).getName().equals(formulaName))
		   {if (true) return (Formula)formulas.elementAt(i);}

	    throw new ParseException("Formula \"" + formulaName + "\" does not exist!");
    case 51:
      jj_consume_token(51);
      // Parenthesised group: kinds 51 and 52 enclose a full expression, which restarts precedence
      // at OR.
      op = expression();
      jj_consume_token(52);
	    {if (true) return op;}
      break;
    default:
      jj_la1[13] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    throw new Error("Missing return statement in function");
  }

  /**
   * Kinds 9 and 10 appear here as function names and in the AND/OR loops as operators. They are
   * operators after an operand and begin a call where an operand is expected.
   */
  public final Operand function() throws ParseException {

    Vector funcArgs = null;
    Token token;
    Operand op;

    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 7:
      token = jj_consume_token(7);
      break;
    case 8:
      token = jj_consume_token(8);
      break;
    case 9:
      token = jj_consume_token(9);
      break;
    case 10:
      token = jj_consume_token(10);
      break;
    case 11:
      token = jj_consume_token(11);
      break;
    case 45:
      token = jj_consume_token(45);
      break;
    default:
      jj_la1[14] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
		// The function name is the keyword token's text.
		String funcName = token.image;
    jj_consume_token(51);
    // With no arguments, funcArgs stays null rather than an empty vector; the vector is created
    // only once a first argument is parsed.
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 30:
    case 42:
    case 43:
    case 45:
    case 47:
    case 48:
    case 49:
    case 50:
    case 51:
      op = expression();
		       funcArgs = new Vector();
		       funcArgs.addElement(op);
      label_5:
      while (true) {
        switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
        case 57:
          ;
	  break;
        default:
          jj_la1[15] = jj_gen;
          break label_5;
        }
        // Each further argument is preceded by a kind 57 separator and is a full expression.
        jj_consume_token(57);
        op = expression();
		             funcArgs.addElement(op);
      }
      break;
    default:
      jj_la1[16] = jj_gen;
      ;
    }
    jj_consume_token(52);
	    {if (true) return new Function(funcName, funcArgs);}
    throw new Error("Missing return statement in function");
  }

  /**
   * Supplies tokens on demand when the chain from token has no next link yet.
   */
  public NewFormulaParserTokenManager token_source;
  JavaCharStream jj_input_stream;
  /**
   * token is the last consumed token, and its next links hold any tokens already fetched by
   * lookahead.
   */
  public Token token, jj_nt;
  private int jj_ntk;
  /**
   * Counts consumed tokens, so a jj_la1 entry equal to it belongs to the current position.
   */
  private int jj_gen;
  /**
   * One slot per choice point, holding the generation at which that point last found no match.
   */
  private final int[] jj_la1 = new int[17];
  // token kind bit masks (kinds 0-31 and 32-63) expected at each choice point
  static private int[] jj_la1_0;
  static private int[] jj_la1_1;
  static {
      jj_la1_0();
      jj_la1_1();
   }
   private static void jj_la1_0() {
      // Entry i describes the choice point whose default branch writes jj_la1[i].
      jj_la1_0 = new int[] {0x400,0x200,0x0,0x0,0x60000000,0x60000000,0x80000000,0x80000000,0x4f87cf80,0x0,0x0,0x0,0x0,0xf87cf80,0xf80,0x0,0x4f87cf80};
   }
   private static void jj_la1_1() {
      jj_la1_1 = new int[] {0x0,0x0,0xfc,0xfc,0x0,0x0,0x1,0x1,0xfac00,0x1000,0x1000,0x1000,0x1000,0xfac00,0x2000,0x2000000,0xfac00};
   }

  public NewFormulaParser(InputStream stream) {
    jj_input_stream = new JavaCharStream(stream, 1, 1);
    token_source = new NewFormulaParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 17; i++) jj_la1[i] = -1;
  }

  /**
   * Resets the stream, the token chain and the lookahead state so nothing from the previous input
   * leaks in; the fields set by parse are left as they were.
   */
  public void ReInit(InputStream stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 17; i++) jj_la1[i] = -1;
  }

  public NewFormulaParser(Reader stream) {
    jj_input_stream = new JavaCharStream(stream, 1, 1);
    token_source = new NewFormulaParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 17; i++) jj_la1[i] = -1;
  }

  public void ReInit(Reader stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 17; i++) jj_la1[i] = -1;
  }

  public NewFormulaParser(NewFormulaParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 17; i++) jj_la1[i] = -1;
  }

  public void ReInit(NewFormulaParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 17; i++) jj_la1[i] = -1;
  }

  private final Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    // Reuses a token already fetched by lookahead before asking the token manager for a new one.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    // The generation advances only on a match. On a mismatch the position is restored, the
    // expected kind is recorded for the error report, and the exception is thrown.
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /**
   * Advances one token without checking its kind, counting it as consumed.
   */
  public final Token getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /**
   * Looks ahead without consuming: index 0 is the current token and 1 the next. Fetched tokens are
   * linked into the chain, so later consumes reuse them.
   */
  public final Token getToken(int index) {
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Peeks at the next token's kind, fetching and linking it if needed, and caches the kind in
   * jj_ntk.
   */
  private final int jj_ntk() {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private java.util.Vector jj_expentries = new java.util.Vector();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /**
   * Collects the expected kinds into a 58-entry set: the kind a failed consume asked for, plus
   * every kind whose bit is set for choice points stamped at the current generation. Bit j of
   * jj_la1_0 marks kind j and bit j of jj_la1_1 marks kind 32+j. A failure at the start of an
   * operand, for example, lists every operand-starting kind.
   */
  public final ParseException generateParseException() {
    jj_expentries.removeAllElements();
    boolean[] la1tokens = new boolean[58];
    for (int i = 0; i < 58; i++) {
      la1tokens[i] = false;
    }
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      // Resetting jj_kind keeps a recorded expected kind from showing up in a later error.
      jj_kind = -1;
    }
    for (int i = 0; i < 17; i++) {
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
          if ((jj_la1_1[i] & (1<<j)) != 0) {
            la1tokens[32+j] = true;
          }
        }
      }
    }
    // Each expected kind becomes its own one-element sequence, in ascending kind order.
    for (int i = 0; i < 58; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.addElement(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = (int[])jj_expentries.elementAt(i);
    }
    return new ParseException(token, exptokseq, tokenImage);
  }

  /**
   * Does nothing; this parser writes no trace output.
   */
  public final void enable_tracing() {
  }

  public final void disable_tracing() {
  }

}

package sellerio.reportdesigner.report;

/**
 * Token literal values and constants.
 */
public interface NewScriptParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 6;
  /** RegularExpression Id. */
  int PLUS = 7;
  /** RegularExpression Id. */
  int MINUS = 8;
  /** RegularExpression Id. */
  int MULTIPLY = 9;
  /** RegularExpression Id. */
  int DIVIDE = 10;
  /** RegularExpression Id. */
  int ASSIGN = 11;
  /** RegularExpression Id. */
  int GT = 12;
  /** RegularExpression Id. */
  int LT = 13;
  /** RegularExpression Id. */
  int EQ = 14;
  /** RegularExpression Id. */
  int NE = 15;
  /** RegularExpression Id. */
  int LE = 16;
  /** RegularExpression Id. */
  int GE = 17;
  /** RegularExpression Id. */
  int AND = 18;
  /** RegularExpression Id. */
  int OR = 19;
  /** RegularExpression Id. */
  int NOT = 20;
  /** RegularExpression Id. */
  int AGGREGATION = 21;
  /** RegularExpression Id. */
  int FUNCTION = 22;
  /** RegularExpression Id. */
  int ATTRIBUTE = 23;
  /** RegularExpression Id. */
  int CELLATTRIBUTE = 24;
  /** RegularExpression Id. */
  int TABLEELEMENTATTRIBUTE = 25;
  /** RegularExpression Id. */
  int CELLATTRCONSTANT = 26;
  /** RegularExpression Id. */
  int NUMBER = 27;
  /** RegularExpression Id. */
  int STRING = 28;
  /** RegularExpression Id. */
  int BOOLEAN = 29;
  /** RegularExpression Id. */
  int DATE = 30;
  /** RegularExpression Id. */
  int TIME = 31;
  /** RegularExpression Id. */
  int DATETIME = 32;
  /** RegularExpression Id. */
  int IF = 33;
  /** RegularExpression Id. */
  int ELSE = 34;
  /** RegularExpression Id. */
  int WHILE = 35;
  /** RegularExpression Id. */
  int COLUMN = 36;
  /** RegularExpression Id. */
  int ROW = 37;
  /** RegularExpression Id. */
  int COLUMNFIELD = 38;
  /** RegularExpression Id. */
  int COLUMNFIELD_2 = 39;
  /** RegularExpression Id. */
  int ROWSPECIFIC = 40;
  /** RegularExpression Id. */
  int THIS = 41;
  /** RegularExpression Id. */
  int ID = 42;
  /** RegularExpression Id. */
  int REPORTELEMENT = 43;
  /** RegularExpression Id. */
  int REPORTELEMENT_2 = 44;
  /** RegularExpression Id. */
  int CALENDARFIELD = 45;
  /** RegularExpression Id. */
  int NULL = 46;
  /** RegularExpression Id. */
  int NUMCONSTANT = 47;
  /** RegularExpression Id. */
  int FLOAT = 48;
  /** RegularExpression Id. */
  int INTEGER = 49;
  /** RegularExpression Id. */
  int DECIMAL = 50;
  /** RegularExpression Id. */
  int EXPONENT = 51;
  /** RegularExpression Id. */
  int STRCONSTANT = 52;
  /** RegularExpression Id. */
  int BOOLCONSTANT = 53;
  /** RegularExpression Id. */
  int DATECONSTANT = 54;
  /** RegularExpression Id. */
  int TIMECONSTANT = 55;
  /** RegularExpression Id. */
  int TIMESTAMPCONSTANT = 56;
  /** RegularExpression Id. */
  int DIGIT = 57;
  /** RegularExpression Id. */
  int IDENTIFIER = 58;
  /** RegularExpression Id. */
  int LETTER = 59;
  /** RegularExpression Id. */
  int QUERYPARAM = 60;
  /** RegularExpression Id. */
  int OLDQUERYPARAM = 61;
  /** RegularExpression Id. */
  int FORMULAPARAM = 62;
  /** RegularExpression Id. */
  int FORMULA = 63;
  /** RegularExpression Id. */
  int LPAREN = 64;
  /** RegularExpression Id. */
  int RPAREN = 65;
  /** RegularExpression Id. */
  int LBRACE = 66;
  /** RegularExpression Id. */
  int RBRACE = 67;
  /** RegularExpression Id. */
  int LBRACKET = 68;
  /** RegularExpression Id. */
  int RBRACKET = 69;
  /** RegularExpression Id. */
  int COMMA = 70;
  /** RegularExpression Id. */
  int SEMICOLUMN = 71;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "<SINGLE_LINE_COMMENT>",
    "\"+\"",
    "\"-\"",
    "\"*\"",
    "\"/\"",
    "\"=\"",
    "\">\"",
    "\"<\"",
    "\"==\"",
    "\"<>\"",
    "\"<=\"",
    "\">=\"",
    "\"and\"",
    "\"or\"",
    "\"not\"",
    "<AGGREGATION>",
    "<FUNCTION>",
    "<ATTRIBUTE>",
    "<CELLATTRIBUTE>",
    "<TABLEELEMENTATTRIBUTE>",
    "<CELLATTRCONSTANT>",
    "\"Number\"",
    "\"String\"",
    "\"Boolean\"",
    "\"DateVar\"",
    "\"Time\"",
    "\"DateTime\"",
    "\"if\"",
    "\"else\"",
    "\"while\"",
    "<COLUMN>",
    "\"ROW\"",
    "<COLUMNFIELD>",
    "<COLUMNFIELD_2>",
    "<ROWSPECIFIC>",
    "<THIS>",
    "<ID>",
    "<REPORTELEMENT>",
    "<REPORTELEMENT_2>",
    "<CALENDARFIELD>",
    "\"null\"",
    "<NUMCONSTANT>",
    "<FLOAT>",
    "<INTEGER>",
    "<DECIMAL>",
    "<EXPONENT>",
    "<STRCONSTANT>",
    "<BOOLCONSTANT>",
    "<DATECONSTANT>",
    "<TIMECONSTANT>",
    "<TIMESTAMPCONSTANT>",
    "<DIGIT>",
    "<IDENTIFIER>",
    "<LETTER>",
    "<QUERYPARAM>",
    "<OLDQUERYPARAM>",
    "<FORMULAPARAM>",
    "<FORMULA>",
    "\"(\"",
    "\")\"",
    "\"{\"",
    "\"}\"",
    "\"[\"",
    "\"]\"",
    "\",\"",
    "\";\"",
    "\"[]\"",
  };

}

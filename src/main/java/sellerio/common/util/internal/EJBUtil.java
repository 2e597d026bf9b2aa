/*
 * Static helpers that turn type names given as text into JDBC type codes, boxed values and Class
 * objects, plus two parallel tables of naming context property names. mapFieldType, getInputValue
 * and mapTypeToClass key on the same six primitive names: int, double, long, short, float and
 * byte. getRuntimeInputValue keys on the matching wrapper class names instead. Names are compared
 * case-sensitively with equals, so "Int" matches nothing and a null name throws
 * NullPointerException.
 */
package sellerio.common.util.internal;

import javax.naming.Context;

public class EJBUtil
{
    public EJBUtil()
    {
    }

    
    
    /**
     * Parallel to PROP_STRINGS: entry i here is the short label for the Context constant at index
     * i there. There are 15 pairs in the same order, so both arrays must be changed together.
     */
    public static final String PROP_KEYS[] = {
        "APPLET", "AUTHORITATIVE", "BATCHSIZE", "DNS_URL", 
        "INITIAL_CONTEXT_FACTORY", 
        "LANGUAGE", "OBJECT_FACTORIES", "PROVIDER_URL", "REFERRAL", "SECURITY_AUTHENTICATION", 
        "SECURITY_CREDENTIALS", "SECURITY_PRINCIPAL", "SECURITY_PROTOCOL", "STATE_FACTORIES", "URL_PKG_PREFIXES"
    };

    public static final String PROP_STRINGS[] = {
        Context.APPLET, Context.AUTHORITATIVE, Context.BATCHSIZE, Context.DNS_URL,
        Context.INITIAL_CONTEXT_FACTORY,                
        Context.LANGUAGE, Context.OBJECT_FACTORIES, Context.PROVIDER_URL,
        Context.REFERRAL, Context.SECURITY_AUTHENTICATION, Context.SECURITY_CREDENTIALS,
        Context.SECURITY_PRINCIPAL, Context.SECURITY_PROTOCOL, Context.STATE_FACTORIES,
        Context.URL_PKG_PREFIXES
    };

    /**
     * Maps a primitive name to a java.sql.Types code: int gives INTEGER, long gives BIGINT, float
     * gives REAL, short gives SMALLINT and byte gives TINYINT. Every other name, such as "boolean"
     * or "String", gives VARCHAR.
     */
    public static int mapFieldType(String fieldType)
    {
        if(fieldType.equals("int"))
        return java.sql.Types.INTEGER;
        else if(fieldType.equals("double"))
        return java.sql.Types.DOUBLE;
        else if(fieldType.equals("long"))
        return java.sql.Types.BIGINT;
        else if(fieldType.equals("short"))
        return java.sql.Types.SMALLINT;
        else if(fieldType.equals("float"))
        return java.sql.Types.REAL;
        else if(fieldType.equals("byte"))
        return java.sql.Types.TINYINT;
        else
        return java.sql.Types.VARCHAR;
    }
    /**
     * Converts val to the boxed form of the named primitive, for example ("int", "42") to Integer
     * 42. For int, double, long, short, float and byte, a null val gives zero. Text that does not parse
     * throws NumberFormatException.
     */
    public static Object getInputValue(String fieldType, String val)
    {
        if(fieldType.equals("int"))
        {
            if(val ==null)
             return new Integer(0);
            else
            return new Integer(val);
        }
        else if(fieldType.equals("double"))
        {
            if(val ==null)
             return new Double(0.0);
            else
            return new Double(val);
        }
        else if(fieldType.equals("long"))
        {
            if(val ==null)
             return new Long(0);
            else
            return new Long(val);
        }
        else if(fieldType.equals("short"))
        {
            if(val ==null)
             return new Short("0");
            else
            return new Short(val);
        }
        else if(fieldType.equals("float"))
        {
            if(val ==null)
             return new Float(0.0);
            else
            return new Float(val);
        }
        else if(fieldType.equals("byte"))
        {
            if(val ==null)
             return new Byte("0");
            else
            return new Byte(val);
        }
        else
        {
            // Any other type name returns val unchanged. A null val becomes the four-letter string
            // "null", not a null reference.
            if(val ==null)
             return "null";
            else
            return val;
        }
    }

    /**
     * Same conversion as getInputValue, but keyed on fully qualified wrapper names.
     * "java.lang.Integer" with "7" gives Integer 7, while a plain "Integer" falls through and
     * returns the text itself. Numeric text that does not parse throws NumberFormatException.
     */
    public static Object getRuntimeInputValue(String className, String val)
    {
        if(className.equals("java.lang.Integer"))
        {
            if(val ==null)
               return new Integer(0);
            else
               return new Integer(val);
        }
        else if(className.equals("java.lang.Double"))
        {
            if(val ==null)
              return new Double(0.0);
            else
             return new Double(val);
        }
        else if(className.equals("java.lang.Long"))
        {
           if(val ==null)
            return new Long(0);
           else
           return new Long(val);
        }
        else if(className.equals("java.lang.Short"))
        {
            if(val ==null)
              return new Short("0");
            else
            return new Short(val);
        }
        else if(className.equals("java.lang.Float"))
        {
            if(val ==null)
               return new Float(0.0);
            else
            return new Float(val);
        }
        else if(className.equals("java.lang.Byte"))
        {
            if(val ==null)
              return new Byte("0");
            else
            return new Byte(val);
        }
        else
        {
            if(val ==null)
             return "null";
            else
            return val;
        }
    }

    /**
     * Primitive names give the primitive Class objects, such as int.class, not the wrapper
     * classes. Any other name goes to Class.forName and must be fully qualified:
     * "java.lang.String" works, but "String" prints the error and returns null.
     */
    public static Class mapTypeToClass(String fid)
    {
        try{
            if(fid.equals("int"))
                return Integer.TYPE;
            else if(fid.equals("double"))
                return Double.TYPE;
            else if(fid.equals("long"))
                return Long.TYPE;
            else if(fid.equals("short"))
                return Short.TYPE;
            else if(fid.equals("float"))
                return Float.TYPE;
            else if(fid.equals("byte"))
                return Byte.TYPE;
            else
                return Class.forName(fid);
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}

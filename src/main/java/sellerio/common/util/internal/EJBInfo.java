/*
 * Holds what is needed to reach an enterprise bean and call one of its methods: a JNDI name, home
 * and remote names, a method name with its argument values, and an optional naming environment
 * table. Every field has a plain getter and setter, and nothing is checked or copied on the way in
 * or out.
 */
package sellerio.common.util.internal;

import java.util.Hashtable;

/**
 * EJBInfo captures the data to access the EJB:
 */
public class EJBInfo
{
	private String jndiName;
    private String homeName;
    private String remoteName;
    private String selectedMethodName;
    private Object[] selectedMethodParamVal;
    /**
     * Naming environment settings; null means none was set.
     */
    private Hashtable environment = null;

    public static final int VERSION = 2;

    /**
     * For callers with no naming environment; environment stays null.
     */
    public EJBInfo(String jndiName, 
                   String homeName, 
                   String remoteName, 
                   String selectedMethodName, 
                   Object[]selectedMethodParamVal) {
            this(jndiName, homeName, remoteName, selectedMethodName, 
                 selectedMethodParamVal, null); // delegate to full constructor
    }

    /**
     * The complete Constructor.
     */
    public EJBInfo(String jndiName, String homeName, String remoteName, String selectedMethodName, 
                   Object[]selectedMethodParamVal, Hashtable environment) {
            this.jndiName = jndiName;
            this.homeName = homeName;
            this.remoteName = remoteName;
            this.selectedMethodName = selectedMethodName;
            this.selectedMethodParamVal = selectedMethodParamVal;
            this.environment = environment;
    }

    public String getJNDIName(){
            return jndiName;
    }

    public String getHomeName(){
            return homeName;
    }

    public String getRemoteName(){
            return remoteName;
    }

    public String getSelectedMethodName(){
            return selectedMethodName;
    }

    /**
     * Returns the stored array itself, so changing its entries changes this object's arguments.
     */
    public Object[] getSelectedMethodParamVal(){
            return selectedMethodParamVal;
    }
    
    public Hashtable getEnvironment(){
            return environment;
    }

    public void setJNDIName(String jndiName){
            this.jndiName = jndiName;
    }

    public void setHomeName(String homeName){
            this.homeName = homeName;
    }

    public void setRemoteName(String remoteName){
            this.remoteName = remoteName;
    }

    public void setSelectedMethodName(String selectedMethodName){
            this.selectedMethodName = selectedMethodName;
    }

    public void setSelectedMethodParamVal(Object[] selectedMethodParamVal){
            this.selectedMethodParamVal = selectedMethodParamVal;
    }
    
    /**
     * Replaces the stored reference; later changes to the passed table are seen through
     * getEnvironment.
     */
    public void setEnvironment(Hashtable environment){
            this.environment = environment;
    }

}

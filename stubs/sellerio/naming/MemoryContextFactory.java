// Stands in for the JNDI provider of an application server that serves EJB homes, which no
// registry serves: an in-memory naming service. Name this class as Context.INITIAL_CONTEXT_FACTORY
// in the environment, bind a home object under its JNDI name, and lookup returns it.
package sellerio.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class MemoryContextFactory implements InitialContextFactory
{
	/** The bound objects by name, shared by every context of this JVM. */
	static final Hashtable bindings = new Hashtable();

	/**
	 * A context that knows lookup, bind, rebind, unbind, getEnvironment and close; any other
	 * operation throws OperationNotSupportedException.
	 */
	public Context getInitialContext(final Hashtable environment)
	{
		return (Context) Proxy.newProxyInstance(MemoryContextFactory.class.getClassLoader(),
				new Class[] { Context.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args) throws Exception
			{
				if (m.getDeclaringClass() == Object.class)
					return m.invoke(this, args);
				String op = m.getName();
				String name = args != null && args.length > 0 ? String.valueOf(args[0]) : null;
				if (op.equals("lookup"))
				{
					Object o = bindings.get(name);
					if (o == null)
						throw new NameNotFoundException(name);
					return o;
				}
				else if (op.equals("bind") || op.equals("rebind"))
					bindings.put(name, args[1]);
				else if (op.equals("unbind"))
					bindings.remove(name);
				else if (op.equals("getEnvironment"))
					return environment;
				else if (!op.equals("close"))
					throw new OperationNotSupportedException(op);
				return null;
			}
		});
	}
}

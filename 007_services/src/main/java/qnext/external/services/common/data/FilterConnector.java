package qnext.external.services.common.data;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import qnext.external.services.lib.command.core.CommandHost;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.Filter;
import qnext.external.services.lib.util.core.dispose.Disposer;

/**
 * Joins a filter to an intermediate generator by reflection. It looks for a candidate class with a
 * no-argument method that fits the filter's registered setter, feeds that method's result to the
 * setter, then wires the filter's getter value and the owner's getter value into the intermediate.
 */
public class FilterConnector
{
	/**
	 * filter -> table with the "Set" and "Get" method names. registerAccessors must run for a
	 * filter before canConnect or connect is called with it.
	 */
	protected Hashtable	accessors = new Hashtable();
	protected Collection candidateClasses = new Vector();
	/**
	 * filter -> Vector of the intermediate filter, the setter name and the output method name.
	 * disconnect reads this entry.
	 */
	protected Hashtable	connected = new Hashtable();
	protected Object	owner;
	protected String	ownerGetter;
	protected String	outputMethodName;

	public synchronized void registerAccessors(Object filter, String getterName, String setterName)
	{
		Hashtable accessorMethodNames = new Hashtable(2);
		accessorMethodNames.put("Set", setterName);
		accessorMethodNames.put("Get", getterName);
		accessors.put(filter, accessorMethodNames);            
	}

	/**
	 * connectOwner calls this getter on the owner and passes the result to the intermediate.
	 */
	public synchronized void setOwner(Object owner, String getterName)
	{
		this.owner =owner;
		this.ownerGetter = getterName;
	}

	/**
	 * Detaches the filter and its intermediate but keeps both map entries. An unconnected filter
	 * gives false.
	 */
	public synchronized boolean disconnectInput(Object filter)
	{     
		Vector toolSet = (Vector)connected.get(filter); // Find the Vector that holds this tool
		if (null == toolSet)
		{
			(new Exception("Cannot find input filter!")).printStackTrace();
			return false;
		}

		Object inputFilter = toolSet.get(0); // First item is always the first source in the chain
		if (inputFilter instanceof Filter)
		{
			((Filter)inputFilter).detach(); // Detach the input filter
		}

		if (filter instanceof Filter)
		{
			((Filter)filter).detach(); // Detach the current filter
		}

		return true;
	}

	public synchronized boolean disconnect(Object filter)
	{
		boolean success = true;

		Vector toolSet = (Vector)connected.get(filter); // Find the Vector that holds this tool
		if (null == toolSet)
		{
			(new Exception("Cannot find input filter!")).printStackTrace();
			return false;
		}

		// Detaches before the map entries are dropped, and releases only after that. The filter is
		// released before its intermediate.
		success = disconnectInput(filter); // Detach the filter from the source

		connected.remove(filter);
		accessors.remove(filter);            

		Object inputFilter = toolSet.get(0); // First item is always the first source in the chain
		if (filter instanceof Filter)
		{
			((Filter)filter).release(); // Release the current filter
		}

		if (inputFilter instanceof Filter)
		{
			((Filter)inputFilter).release(); // Release the input filter
		}

		return success;
	}

	public synchronized void addCandidateClasses(Class[] classes )
	{
		for (int i = 0; i < classes.length; i++)
		{
			candidateClasses.add(classes[ i ]);
		}

	}

	/**
	 * Performs only the type check from connect. Nothing is instantiated or invoked here.
	 */
	public synchronized boolean canConnect(Object filter)
	{
		Class		filterClass = filter.getClass();
		Method[]	methods		= filterClass.getMethods();
		String		setterName	= (String)((Hashtable)accessors.get(filter)).get("Set");
		for (int i = 0; i < methods.length; i++)
		{
			Method theMethod			= methods[ i ];
			String methodName			= theMethod.getName();
			// Names are compared by content, so a setter matches when the registered name equals
			// the reflected name.
			if (methodName.equals(setterName))
			{
				// Get the type of the single parameter
				Class[] paramTypes	= theMethod.getParameterTypes();
				// The setter must take at least one parameter. Only the first parameter is
				// considered.
				Class	paramType	= paramTypes[ 0 ];
				Collection iterateOver;
				iterateOver = candidateClasses;

				Iterator it = iterateOver.iterator();
				while (it.hasNext())
				{
					Class		candidateClass	= (Class)it.next();
					Method[]	candidateMethods = candidateClass.getMethods(); // Find the first method to return the parameter type and no arguments
					for (int k = 0; k < candidateMethods.length; k++)
					{
						Method					theCandidateMethod = candidateMethods[ k ];
						Class[]					candidateParamTypes = theCandidateMethod.getParameterTypes();
						if (candidateParamTypes.length == 0)
						{
							Class	candidateReturnType = theCandidateMethod.getReturnType();
							// A match means the return type is the parameter type or a subtype
							// of it.
							boolean match = paramType.isAssignableFrom(candidateReturnType); // We're looking for a generator candidate with a return type that is the same or child of what the filter accepts as input
							if (true == match)
							{
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	public synchronized boolean connect(Object filter)
	{
		Class	filterClass		= filter.getClass();
		Method[]	methods		= filterClass.getMethods();
		String		setterName	= (String)((Hashtable)accessors.get(filter)).get("Set");

		for (int i = 0; i < methods.length; i++)
		{
			Method		theMethod	= methods[ i ];
			String methodName		= theMethod.getName();
			if (methodName.equals(setterName))
			{
				try
				{
					Class[]					paramTypes	= theMethod.getParameterTypes();	// Get the type of the single parameter
					Collection iterateOver;
					iterateOver = candidateClasses;

					Iterator it = iterateOver.iterator();

					while (it.hasNext())
					{
						Class	candidateClass	= (Class)it.next();
						Method[]	candidateMethods = candidateClass.getMethods(); // Find the first method to return the parameter type and no arguments
						Class param		= paramTypes[0];
						int	candidateLength = candidateMethods.length;
						for (int k = 0; k < candidateLength; k++)
						{
							try
							{
								Method					theCandidateMethod = candidateMethods[ k ];
								Class[]					candidateParamTypes = theCandidateMethod.getParameterTypes();
								if (candidateParamTypes.length == 0)
								{
									Class	candidateReturnType = theCandidateMethod.getReturnType();
									boolean match = param.isAssignableFrom(candidateReturnType); // We're looking for a generator candidate with a return type that is the same or child of what the filter accepts as input
									if (true == match)
									{
										try
										{
											Object intermediateFilter;
											try
											{
												// Each try builds a fresh instance through the
												// no-argument constructor. When both objects are
												// CommandHosts, the filter's context is copied
												// across.
												intermediateFilter = candidateClass.newInstance();
												if(intermediateFilter instanceof CommandHost && filter instanceof CommandHost)
												{
													Context context = ((CommandHost)filter).getContext();
													((CommandHost)intermediateFilter).setContext(context);
												}
											}
											catch (InstantiationException ex)		// Cannot create an instance - maybe an abstract class or another non-standard definition
											{
												continue;
											}
											catch (IllegalAccessException ex)
											{
												continue;
											}
											Object	result;
											try
											{
												// Any failure of the call counts as a null result.
												// The instance is then disposed and the next method
												// is tried.
												result = theCandidateMethod.invoke(intermediateFilter, (Object[])null);
											}
											catch (IllegalAccessException e)
											{
												result = null;
											}
											catch (IllegalArgumentException e)
											{
												result = null;
											}
											catch (InvocationTargetException e)
											{
												result = null;
											}
											if (null == result)
											{
												Disposer.dispose(intermediateFilter);
											}
											else if(true == param.isAssignableFrom(result.getClass()))
											{
												Object[] value	= new Object[1];
												value[ 0 ]		= result;
												try
												{
													theMethod.invoke(filter, value); // Now assign this to the filter parameter (param)
												}
												catch (Exception ex)
												{
													Disposer.dispose(intermediateFilter);
													throw ex;
												}
												// A failed wiring ends the whole search with false.
												// Later candidates are not tried.
												if(true == connectFilters(filter, intermediateFilter ))
												{
													Vector outTool = new Vector(3);
													outTool.add( intermediateFilter );
													outTool.add( methodName ); // Ensure we will be able to disconnect the parameter filter when we disconnect the final filter
													outTool.add( outputMethodName );
													// The first element must be the intermediate, since
													// disconnect and disconnectInput read index 0.
													connected.put(filter, outTool);                     // Keep tools attached to this input filter in outTool
													((Filter)intermediateFilter).attach(); // Attach to the newly created filter
													return true;
												}
												Disposer.dispose(intermediateFilter);
												return false;
											}
											else
											{
												Disposer.dispose(intermediateFilter);
											}
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									} // of trying generator candidates
								}
							}
							catch (Exception ee)
							{
								// Skip to the next candidate method
							}
						}
					}
				}
				catch (Exception ee)
				{
					// Skip to the next setter
				}
			}
		}
		return false;
	}

	/**
	 * Passes the value from the filter's registered getter to the intermediate, then wires the
	 * owner to it.
	 */
	private boolean connectFilters(Object filter, Object intermediateFilter)
	{
		// Is there a getter for the specified filter?
		Hashtable fndAccessors = (Hashtable)accessors.get(filter);
		String	getterName = (String)fndAccessors.get("Get");
		Class	cls = filter.getClass();
		Object	gotValue = null;
		try
		{
			Method mthd = cls.getMethod(getterName, (Class[])null);
			gotValue = mthd.invoke(filter, (Object[])null);
		}
		catch (Exception ee)
		{
			System.out.println("connectInterFiltersWithInFilter");
			ee.printStackTrace();
		}

		Object[]	invValue = new Object[ 1 ];
		invValue[ 0 ] = gotValue;
		Class		gotClass = gotValue.getClass();

		Class	toolClass	= intermediateFilter.getClass();
		Method[]meths		= toolClass.getMethods();
		// The first one-argument method other than equals that accepts the value is invoked.
		// getMethods has no fixed order, so with several matches the choice is not fixed.
		for (int i = 0; i < meths.length; i++)
		{
			Method	mthd = meths[ i ];
			try
			{
				Class[] setterParms = mthd.getParameterTypes();
				if (setterParms.length != 1 || "equals".equals(mthd.getName()))
				{
					continue;
				}
				try
				{
					Class paramClass = setterParms[0];
					boolean match =	paramClass.isAssignableFrom(gotClass);
					if(true == match)
					{
						mthd.invoke(intermediateFilter, invValue);  
						return connectOwner( intermediateFilter );
					}
				}
				catch (Exception ee)
				{
					System.out.println("connectInterFiltersWithInFilter");
					ee.printStackTrace();
				}
			}
			catch (Exception ee)
			{
			}
		}
		return false;
	}

	/**
	 * setOwner must have been called first. The owner's getter value goes to the tool's first
	 * one-argument method other than equals that accepts it.
	 */
	private boolean connectOwner(Object tool)
	{
		Object toolClass = null;
		try
		{
			Class		cls = owner.getClass();
			Method mthd = cls.getMethod(ownerGetter, (Class[])null);
			toolClass = mthd.invoke(owner, (Object[])null);
			Object[]	invValue = new Object[ 1 ];
			invValue[ 0 ] = toolClass;
			Class		gotClass = toolClass.getClass();

			Method[]meths	= tool.getClass().getMethods();
			for (int i = 0; i < meths.length; i++)
			{
				Method	mtd	= meths[ i ];
				try
				{
					Class[] setterParms = mtd.getParameterTypes();
					if (setterParms.length != 1 || "equals".equals(mtd.getName()))
					{
						continue;
					}
					Class paramClass = setterParms[0];
					boolean match =	paramClass.isAssignableFrom(gotClass);
					if(true == match)
					{
						mtd.invoke(tool, invValue);  
						// connect records this field right after the call returns, within the same
						// synchronized call.
						outputMethodName = mtd.getName();

						return true;
					}
				}
				catch (IllegalAccessException eee)
				{
				}
				catch (IllegalArgumentException eee)
				{
				}
				catch (InvocationTargetException eee)
				{
				}
			}
		}

		catch (Exception ee)
		{
			System.out.println("connectInterFiltersWithOutFilter");
			ee.printStackTrace();
		}
		return false;
	}
}

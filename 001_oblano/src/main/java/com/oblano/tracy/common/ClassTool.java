package com.oblano.tracy.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Provides static methods (a "toolbox" style) to Class and ClassLoader
 * manipulations.
 */
public class ClassTool {

	/** Integer 0, used by defineClass(). */
	private static final Integer INTEGER_ZERO = new Integer( 0 );

	/** Fully Qualified Java ClassLoader class name. */
	public static final String CLASSLOADER_CLASSNAME = "java.lang.ClassLoader";

	/**
	 * The ClassLoader class and its defineClass(String, byte[], int, int,
	 * ProtectionDomain) method, made accessible by reflection.
	 */
	private static final Class m_classLoaderClass;
	/**
	 * Never null after class initialization, because the static block throws an Error instead of
	 * leaving it unset.
	 */
	private static final Method m_classLoaderDefineMethod;

	/**
	 * We use the same protection domain for each class defined by Tracy.
	 */
	private static final ProtectionDomain m_protectionDomain =
	(ProtectionDomain) AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					// Every class defined through defineClass() gets this same domain, the one of
					// ClassTool itself.
					return ClassTool.class.getProtectionDomain();
				}
			}
	);

	/**
	 * Reflection :-( Because 'defineClass' is protected and returns a
	 * Class, we fetch it inside a privileged action.
	 */
	private static interface ILoaderDataFetcher extends PrivilegedAction {

		public Class getClassLoaderClass();

		public Method getClassLoaderDefineMethod();

	}

	/*
	 * _________________________________________________________________
	 * Static initializer bloc (gets the ClassLoader infos).
	 */

	static {
		// A PrivilegedAction returns a single Object, so the class and the method are kept in the
		// fetcher's fields and read back after doPrivileged().
		ClassTool.ILoaderDataFetcher loaderDataFetcher
			= new ClassTool.ILoaderDataFetcher() {
					// Instantiation time variables (obtained by reflection).
					private Class m_clClass;
					private Method m_clDefineMethod;

					public Object run() {
						try {
							// Initialization time reflection data.
							m_clClass = Class.forName(CLASSLOADER_CLASSNAME);
							Class[] paramTypes = {
								String.class
							,	byte[].class
							,	Integer.TYPE
							,	Integer.TYPE
							,	ProtectionDomain.class
							};
							m_clDefineMethod = m_clClass.getDeclaredMethod("defineClass", paramTypes);
							// defineClass is protected in ClassLoader; without this, invoke()
							// throws IllegalAccessException.
							m_clDefineMethod.setAccessible(true);
						} catch (Throwable t) {
							// Any lookup failure aborts ClassTool initialization, so later code
							// never sees a null define method.
							throw new Error(t.toString());
						}
						return null;
					}

					public Class getClassLoaderClass() {
						return m_clClass;
					}

					public Method getClassLoaderDefineMethod() {
						return m_clDefineMethod;
					}
				};
		AccessController.doPrivileged( loaderDataFetcher );
		m_classLoaderClass = loaderDataFetcher.getClassLoaderClass();
		m_classLoaderDefineMethod = loaderDataFetcher.getClassLoaderDefineMethod();
	}

	/**
	 * Return this thread's current context class loader, or the loader of
	 * the ClassLoader class if there is none.
	 *
	 * @see java.lang.Thread#getContextClassLoader()
	 */
	public static ClassLoader getDefaultLoader()
	{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// java.lang.ClassLoader is loaded by the bootstrap loader, so this fallback yields null
		// when the thread has no context loader.
		return (cl != null ? cl : m_classLoaderClass.getClassLoader());
	}

	/**
	 * @return the specified loader if it's not null, the default loader otherwise.
	 *
	 * @see #getDefaultLoader()
	 */
	public static ClassLoader getDefaultLoaderIfNull( ClassLoader loader )
	{
		return (loader != null ? loader : getDefaultLoader());
	}

	/**
	 * Defines a new class inside the specified <code>ClassLoader</code>.
	 *
	 * @param loader The ClassLoader in which defineClass() should be called.
	 */
	public static Class defineClass( ClassLoader loader, String name, byte[] bytecodes )
	{
		try {
			// Order and types must match defineClass(String, byte[], int, int, ProtectionDomain).
			// Offset 0 and the full length define the whole array. A null bytecodes array throws
			// here and is wrapped.
			Object[] params = new Object[] {
				name
			,	bytecodes
			,	INTEGER_ZERO
			,	new Integer( bytecodes.length )
			,	m_protectionDomain
			};
			return (Class)m_classLoaderDefineMethod.invoke(loader, params);
		}
		catch (InvocationTargetException ite )
		{
			// A LinkageError here can mean the name is already defined in this loader. In that
			// case the existing class is returned, looked up without initializing it. Any other
			// failure, or a failed lookup, is rethrown wrapped.
			if( ite.getTargetException() instanceof LinkageError )
			{
				// The class may already be defined in this loader.
				try {
					Class c = Class.forName( name, false,  loader );
					if( c != null ) return c;
				}
				catch (Exception ignoE ) {
				}
			}
			throw new RuntimeWrapperException(ite);
		}
		catch     (Exception e )
		{
			throw new RuntimeWrapperException(e);
		}
	}

	/**
	 * Easy to use method that could replace Class.forName(String) and
	 * ClassLoader.loadClass(String) methods. This method does not initialize
	 * the class (lazy mode).
	 */
	public static Class forName( ClassLoader loader, String cCls ) throws ClassNotFoundException
	{
		return forName( loader, false, cCls );
	}

	/**
	 * Easy to use method that could replace Class.forName(String) and
	 * ClassLoader.loadClass(String) methods. Method's variant that let
	 * you choose to initialize or not the class you load.
	 * Falls back to the default loader if the class is not found.
	 */
	public static Class forName( ClassLoader loader, boolean initialize, String cCls )
		throws ClassNotFoundException
	{
		try {
			return Class.forName( cCls, initialize, loader );
		} catch (ClassNotFoundException cnfEx ) {
			// Avoids a second identical lookup when the caller already passed the default loader.
			if (getDefaultLoader() == loader) throw cnfEx;
			return Class.forName( cCls, initialize, getDefaultLoader() );
		}
	}

	/**
	 * @return The String describing the Class(.class) resource.
	 */
	public static final String resourceNameForClass(String cCls)
	{
		// Example: "a.b.C" gives "a/b/C.class".
		return new StringBuffer(cCls.replace('.', '/')).append(".class").toString();
	}
}

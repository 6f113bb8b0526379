package com.oblano.tracy.common;

import com.oblano.alien.org.objectweb.asm.ClassAdapter;
import com.oblano.alien.org.objectweb.asm.ClassReader;
import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.ClassWriter;
import com.oblano.alien.org.objectweb.asm.MethodAdapter;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.GeneratedClass;
import com.oblano.tracy.aspects.IAspectLocator;
import com.oblano.tracy.aspects.JoinpointHelper;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.aspects.NamingTool;
import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.tracy.aspects.execution.ArroundExecutionTool;
import com.oblano.tracy.aspects.execution.ArroundMethodExecutionJoinpointGenerator;

import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The weaver, called with the arguments of ClassLoader.defineClass() before the class is
 * defined. The configured aspect locator selects methods; each selected method is renamed and
 * replaced by a method of the same declaration that calls the static <code>invoke</code> of a
 * generated join point class, which runs the aspect around the renamed original. The woven
 * class's static initializer first defines its join point classes in its loader.
 */
public class ClassLoaderTransformationHelper {

	private static final String LOG_TRACE_PREFIX = "ClassLoaderTransformationHelper";

	private static final String CLINIT_METHODNAME = "<clinit>";
	private static final String INIT_METHODNAME = "<init>";

	/**
	 * The renamed original of the n-th woven method of class C is
	 * <code>name$tracy$n$C</code>: the class's simple name keeps a woven subclass of the same
	 * package from overriding it.
	 */
	private static final String ORIGINAL_METHOD_INFIX = "$tracy$";

	/** Highest class file major version that ASM 2 can write without stack map frames. */
	private static final int MAX_WOVEN_VERSION = Opcodes.V1_5;

	/**
	 * Name of the aspect locator class that the present locator was created from; null until a
	 * configuration names one. A new name creates a new locator, once.
	 */
	private static String m_aspectLocatorClassName = null;

	/**
	 * This method has the same signature as
	 * {@link java.lang.ClassLoader#defineClass(String, byte[], int, int, java.security.ProtectionDomain)
	 * java.lang.ClassLoader.defineClass(String, byte[], int, int, java.security.ProtectionDomain)}.
	 *
	 * @return the woven class, as a new array of exactly its bytes; or <code>b</code> itself when
	 * the loader is the bootstrap loader, no method is selected, or anything fails.
	 */
	public static byte[] beforeDefineClassCall(ClassLoader loader, String name, byte[] b, int off, int len, ProtectionDomain protectionDomain)
	{
		if( loader == null || b == null ) return b;

		configureAspectLocator();

		// First a cheap read of the header and method declarations, which knows every constant
		// of the present class file format: most classes are not woven, and ASM 2 cannot read
		// Java 7 and later constants.
		ClassDeclarations declarations;
		try
		{
			declarations = new ClassDeclarations( b, off, len );
		}
		catch( Throwable t )
		{
			TracyLog.debug( LOG_TRACE_PREFIX + " - cannot read class " + name + ", left as it is: " + t );
			return b;
		}

		try
		{
			List selections = selectMethods( declarations );
			if( selections.isEmpty() ) return b;

			return weave( loader, b, off, len, declarations, selections );
		}
		catch( Throwable t )
		{
			TracyLog.error( LOG_TRACE_PREFIX + " - cannot weave class " + declarations.m_className + ", left as it is", t );
			return b;
		}
	}

	/**
	 * Creates the aspect locator named by the configuration, once per name, and hands it to
	 * JoinpointHelper. A locator that cannot be created is logged once and selects nothing.
	 */
	private static synchronized void configureAspectLocator()
	{
		if( ! ConfigurationLocator.isConfigurationInitialized() ) return;

		TracyConfiguration cfg = ConfigurationLocator.getConfiguration();
		String locatorClassName = cfg.getAspectLocatorClassName();
		if( locatorClassName == null || locatorClassName.equals( m_aspectLocatorClassName ) ) return;

		m_aspectLocatorClassName = locatorClassName;
		try
		{
			Class locatorClass = ClassTool.forName( ClassLoaderTransformationHelper.class.getClassLoader(), true, locatorClassName );
			JoinpointHelper.setAspectLocator( (IAspectLocator)locatorClass.getDeclaredConstructor().newInstance() );
			TracyLog.debug( LOG_TRACE_PREFIX + " - aspect locator created: " + cfg.logInstanceDesc() );
		}
		catch( Throwable t )
		{
			JoinpointHelper.setAspectLocator( null );
			TracyLog.error( LOG_TRACE_PREFIX + " - cannot create the aspect locator of " + cfg.logInstanceDesc(), t );
		}
	}

	/**
	 * @return the selected concrete methods (not constructors nor static initializers) of a
	 * class that is no interface, as Selection in declaration order. None for a class that is
	 * already woven (a class given to two hooks).
	 */
	private static List selectMethods( ClassDeclarations declarations )
	{
		List selections = new ArrayList();
		if( (declarations.m_access & Opcodes.ACC_INTERFACE) != 0 ) return selections;

		for( Iterator i = declarations.m_methods.iterator(); i.hasNext(); )
		{
			if( ((MethodDeclaration)i.next()).m_name.indexOf( ORIGINAL_METHOD_INFIX ) >= 0 )
			{
				TracyLog.debug( LOG_TRACE_PREFIX + " - " + declarations.m_className + " is already woven" );
				return selections;
			}
		}

		String dottedClassName = declarations.m_className.replace( '/', '.' );
		for( Iterator i = declarations.m_methods.iterator(); i.hasNext(); )
		{
			MethodDeclaration method = (MethodDeclaration)i.next();
			if( (method.m_access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
			||	INIT_METHODNAME.equals( method.m_name ) || CLINIT_METHODNAME.equals( method.m_name ) )
				continue;

			MethodMetadata metadata = new MethodMetadata( dottedClassName, method.m_access, method.m_name, method.m_descriptor, method.m_dottedExceptions );
			AspectDefinition aspect = JoinpointHelper.getArroundExecutionAspect( metadata );
			if( aspect != null )
			{
				selections.add( new Selection( metadata, aspect, selections.size(), declarations.m_className ) );
			}
		}
		return selections;
	}

	/**
	 * Weaves the selected methods, generates their join point classes and registers them under
	 * the class's internal name, which the woven static initializer passes to JoinpointHelper.
	 */
	private static byte[] weave( ClassLoader loader, byte[] b, int off, int len, ClassDeclarations declarations, List selections )
	{
		if( ! declarations.m_isAsmReadable )
			throw new IllegalStateException( "constant pool entries of Java 7 or later, which ASM 2 cannot read" );

		byte[] classBytes = b;
		if( off != 0 || len != b.length )
		{
			classBytes = new byte[ len ];
			System.arraycopy( b, off, classBytes, 0, len );
		}

		Map selectionByMethod = new HashMap();
		for( Iterator i = selections.iterator(); i.hasNext(); )
		{
			Selection s = (Selection)i.next();
			selectionByMethod.put( s.m_metadata.getName() + s.m_metadata.getDescriptor(), s );
		}

		// The writer starts with a copy of the reader's constant pool, so the attributes ASM 2
		// copies without knowing them keep valid constant indexes.
		ClassReader reader = new ClassReader( classBytes );
		ClassWriter writer = new ClassWriter( reader, true );
		WeavingAdapter adapter = new WeavingAdapter( writer, declarations.m_className, selectionByMethod );
		reader.accept( adapter, false );
		if( adapter.m_wovenCount != selections.size() )
			throw new IllegalStateException( adapter.m_wovenCount + " methods woven of " + selections.size() + " selected" );
		byte[] woven = writer.toByteArray();

		GeneratedClass[] joinPoints = new GeneratedClass[ selections.size() ];
		for( int i = 0; i < joinPoints.length; i++ )
		{
			Selection s = (Selection)selections.get( i );
			ArroundMethodExecutionJoinpointGenerator generator =
				new ArroundMethodExecutionJoinpointGenerator( s.m_metadata, s.m_aspect, s.m_renamedName, s.m_index );
			joinPoints[i] = new GeneratedClass( loader, generator.getJoinPointClassName(), generator.createdClassBytes() );
		}
		JoinpointHelper.registerGeneratedJoinPointClasses( declarations.m_className, joinPoints );

		TracyLog.debug( LOG_TRACE_PREFIX + " - woven " + declarations.m_className + ": " + selections.size() + " method(s)" );
		return woven;
	}

	/**
	 * A selected method, the n-th of its class.
	 */
	private static final class Selection
	{
		final MethodMetadata m_metadata;
		final AspectDefinition m_aspect;
		final int m_index;
		final String m_renamedName;
		final String m_joinPointInternalName;

		Selection( MethodMetadata metadata, AspectDefinition aspect, int index, String classInternalName )
		{
			m_metadata = metadata;
			m_aspect = aspect;
			m_index = index;
			m_renamedName = metadata.getName() + ORIGINAL_METHOD_INFIX + index + "$"
				+ classInternalName.substring( classInternalName.lastIndexOf( '/' ) + 1 );
			m_joinPointInternalName = NamingTool.joinPointClassInternalName( metadata, index );
		}
	}

	/**
	 * Writes the class as version 1.5 at most, renames each selected method and adds in its place
	 * a method that calls the join point, and puts the call that attaches the join point classes
	 * at the start of the static initializer, creating one if there is none.
	 */
	private static final class WeavingAdapter extends ClassAdapter
	{
		private final String m_className;
		private final Map m_selectionByMethod;
		private boolean m_hasStaticInitializer = false;
		int m_wovenCount = 0;

		WeavingAdapter( ClassVisitor cv, String className, Map selectionByMethod )
		{
			super( cv );
			m_className = className;
			m_selectionByMethod = selectionByMethod;
		}

		public void visit( int version, int access, String name, String signature, String superName, String[] interfaces )
		{
			// The low 16 bits hold the major version.
			super.visit( (version & 0xFFFF) > MAX_WOVEN_VERSION ? MAX_WOVEN_VERSION : version, access, name, signature, superName, interfaces );
		}

		public MethodVisitor visitMethod( int access, String name, String desc, String signature, String[] exceptions )
		{
			if( CLINIT_METHODNAME.equals( name ) )
			{
				m_hasStaticInitializer = true;
				return new MethodAdapter( super.visitMethod( access, name, desc, signature, exceptions ) ) {
					public void visitCode()
					{
						super.visitCode();
						JoinpointHelper.generateCall2attachJoinPointClasses( mv, m_className );
					}
				};
			}

			Selection s = (Selection)m_selectionByMethod.get( name + desc );
			if( s == null ) return super.visitMethod( access, name, desc, signature, exceptions );

			writeCallToJoinPoint( super.visitMethod( access, name, desc, signature, exceptions ), s );
			m_wovenCount++;
			// The original body, with package access so that the join point class can call it.
			return super.visitMethod( access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED | Opcodes.ACC_PRIVATE),
				s.m_renamedName, desc, signature, exceptions );
		}

		public void visitEnd()
		{
			if( ! m_hasStaticInitializer )
			{
				MethodVisitor mv = super.visitMethod( Opcodes.ACC_STATIC, CLINIT_METHODNAME, AsmTool.NOARGS_INIT_DESCRIPTOR, null, null );
				mv.visitCode();
				JoinpointHelper.generateCall2attachJoinPointClasses( mv, m_className );
				mv.visitInsn( Opcodes.RETURN );
				mv.visitMaxs( 0, 0 );
				mv.visitEnd();
			}
			super.visitEnd();
		}

		/**
		 * The body in place of the original: passes the receiver and the arguments to the join
		 * point's static invoke and returns its result.
		 */
		private static void writeCallToJoinPoint( MethodVisitor mv, Selection s )
		{
			mv.visitCode();
			int slot = 0;
			if( (s.m_metadata.getAccess() & Opcodes.ACC_STATIC) == 0 )
			{
				mv.visitVarInsn( Opcodes.ALOAD, 0 );
				slot = 1;
			}
			Type[] arguments = s.m_metadata.getArgumentTypes();
			for( int i = 0; i < arguments.length; i++ )
				slot = AsmTool.loadedOperandIndex( mv, arguments[i], slot );
			mv.visitMethodInsn( Opcodes.INVOKESTATIC, s.m_joinPointInternalName, "invoke",
				ArroundExecutionTool.invokeMethodDescriptor( s.m_metadata ) );
			AsmTool.returnForType( mv, s.m_metadata.getReturnType() );
			mv.visitMaxs( 0, 0 );
			mv.visitEnd();
		}
	}

	/**
	 * A method declaration read from the class file.
	 */
	private static final class MethodDeclaration
	{
		final int m_access;
		final String m_name;
		final String m_descriptor;
		final String[] m_dottedExceptions;

		MethodDeclaration( int access, String name, String descriptor, String[] dottedExceptions )
		{
			m_access = access;
			m_name = name;
			m_descriptor = descriptor;
			m_dottedExceptions = dottedExceptions;
		}
	}

	/**
	 * Reads a class file's header and method declarations, without the code. Knows every
	 * constant pool tag up to Java 17, and notes whether the pool holds one that ASM 2 cannot
	 * read. A malformed class throws.
	 */
	private static final class ClassDeclarations
	{
		private final byte[] m_b;
		/** Offset of each constant pool entry's tag, by index. */
		private final int[] m_items;

		final int m_access;
		final String m_className;
		final boolean m_isAsmReadable;
		final List m_methods = new ArrayList();

		ClassDeclarations( byte[] b, int off, int len )
		{
			m_b = b;
			if( len < 10 || off < 0 || off + len > b.length || readInt( off ) != 0xCAFEBABE )
				throw new IllegalArgumentException( "not a class file" );

			int count = readUnsignedShort( off + 8 );
			m_items = new int[ count ];
			boolean isAsmReadable = true;
			int p = off + 10;
			for( int i = 1; i < count; i++ )
			{
				m_items[i] = p;
				int tag = b[p] & 0xFF;
				switch( tag )
				{
					case 1: // Utf8
						p += 3 + readUnsignedShort( p + 1 );
						break;
					case 3: case 4: case 9: case 10: case 11: case 12: // Integer, Float, refs, NameAndType
						p += 5;
						break;
					case 5: case 6: // Long, Double: two entries
						p += 9;
						i++;
						break;
					case 7: case 8: // Class, String
						p += 3;
						break;
					case 15: // MethodHandle
						p += 4;
						isAsmReadable = false;
						break;
					case 16: case 19: case 20: // MethodType, Module, Package
						p += 3;
						isAsmReadable = false;
						break;
					case 17: case 18: // Dynamic, InvokeDynamic
						p += 5;
						isAsmReadable = false;
						break;
					default:
						throw new IllegalArgumentException( "unknown constant pool tag " + tag + " at entry " + i );
				}
			}
			m_isAsmReadable = isAsmReadable;

			m_access = readUnsignedShort( p );
			m_className = readClass( readUnsignedShort( p + 2 ) );
			p += 6;
			p += 2 + 2 * readUnsignedShort( p ); // interfaces

			int fields = readUnsignedShort( p );
			p += 2;
			for( int i = 0; i < fields; i++ ) p = skipAttributes( p + 6 );

			int methods = readUnsignedShort( p );
			p += 2;
			for( int i = 0; i < methods; i++ )
			{
				int access = readUnsignedShort( p );
				String name = readUtf8( readUnsignedShort( p + 2 ) );
				String descriptor = readUtf8( readUnsignedShort( p + 4 ) );
				String[] exceptions = new String[0];
				int attributes = readUnsignedShort( p + 6 );
				p += 8;
				for( int j = 0; j < attributes; j++ )
				{
					if( "Exceptions".equals( readUtf8( readUnsignedShort( p ) ) ) )
					{
						exceptions = new String[ readUnsignedShort( p + 6 ) ];
						for( int k = 0; k < exceptions.length; k++ )
							exceptions[k] = readClass( readUnsignedShort( p + 8 + 2 * k ) ).replace( '/', '.' );
					}
					p += 6 + readInt( p + 2 );
				}
				m_methods.add( new MethodDeclaration( access, name, descriptor, exceptions ) );
			}
			if( p > off + len ) throw new IllegalArgumentException( "truncated class file" );
		}

		private int skipAttributes( int p )
		{
			int attributes = readUnsignedShort( p );
			p += 2;
			for( int j = 0; j < attributes; j++ ) p += 6 + readInt( p + 2 );
			return p;
		}

		private int readUnsignedShort( int p )
		{
			return ((m_b[p] & 0xFF) << 8) | (m_b[p + 1] & 0xFF);
		}

		private int readInt( int p )
		{
			return (readUnsignedShort( p ) << 16) | readUnsignedShort( p + 2 );
		}

		private String readClass( int index )
		{
			checkTag( index, 7 );
			return readUtf8( readUnsignedShort( m_items[index] + 1 ) );
		}

		/**
		 * Decodes a Utf8 constant (the class file's modified UTF-8).
		 */
		private String readUtf8( int index )
		{
			checkTag( index, 1 );
			int p = m_items[index] + 3;
			int end = p + readUnsignedShort( p - 2 );
			char[] buf = new char[ end - p ];
			int n = 0;
			while( p < end )
			{
				int c = m_b[p++] & 0xFF;
				if( c < 0x80 )
					buf[n++] = (char)c;
				else if( c < 0xE0 )
					buf[n++] = (char)(((c & 0x1F) << 6) | (m_b[p++] & 0x3F));
				else
				{
					buf[n++] = (char)(((c & 0x0F) << 12) | ((m_b[p] & 0x3F) << 6) | (m_b[p + 1] & 0x3F));
					p += 2;
				}
			}
			return new String( buf, 0, n );
		}

		private void checkTag( int index, int tag )
		{
			if( index <= 0 || index >= m_items.length || m_items[index] == 0 || (m_b[ m_items[index] ] & 0xFF) != tag )
				throw new IllegalArgumentException( "constant pool entry " + index + " is not of tag " + tag );
		}
	}
}

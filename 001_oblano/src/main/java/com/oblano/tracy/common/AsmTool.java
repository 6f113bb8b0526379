package com.oblano.tracy.common;

import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;

/**
 * Provides static methods (a "toolbox" style) to build descriptors and to emit
 * frequent bytecode sequences with ASM.
 */
public class AsmTool {

	/** Descriptor of a constructor or initializer without arguments. */
	public static final String NOARGS_INIT_DESCRIPTOR = "()V";

	public static final String OBJECT_INTERNALNAME = "java/lang/Object";

	public static final String STRING_INTERNALNAME = "java/lang/String";

	public static final String THROWABLE_INTERNALNAME = "java/lang/Throwable";

	/**
	 * Wrapper class internal names and their unwrapping methods, indexed by the Type sort
	 * (BOOLEAN = 1 to DOUBLE = 8; index 0, VOID, has none).
	 */
	private static final String[] WRAPPER_INTERNALNAMES = {
		null
	,	"java/lang/Boolean"
	,	"java/lang/Character"
	,	"java/lang/Byte"
	,	"java/lang/Short"
	,	"java/lang/Integer"
	,	"java/lang/Float"
	,	"java/lang/Long"
	,	"java/lang/Double"
	};

	private static final String[] UNWRAP_METHODNAMES = {
		null
	,	"booleanValue"
	,	"charValue"
	,	"byteValue"
	,	"shortValue"
	,	"intValue"
	,	"floatValue"
	,	"longValue"
	,	"doubleValue"
	};

	// --------------- Descriptors and types.

	public static String methodDescriptor( Class returnType, Class[] argumentTypes )
	{
		Type[] args = new Type[ argumentTypes.length ];
		for( int i = 0; i < args.length; i++ ) args[i] = Type.getType( argumentTypes[i] );
		return Type.getMethodDescriptor( Type.getType( returnType ), args );
	}

	/**
	 * @return the descriptor of a method without arguments.
	 */
	public static String methodDescriptor( Class returnType )
	{
		return methodDescriptor( returnType, new Class[0] );
	}

	public static String descriptor( Class klass )
	{
		return Type.getDescriptor( klass );
	}

	/**
	 * @param className a class name with dots (java.lang.String) or slashes (java/lang/String),
	 * or an array descriptor ([Ljava.lang.String;).
	 */
	public static Type typeFromAnyClassName( String className )
	{
		String internalName = className.replace( '.', '/' );
		return Type.getType( internalName.startsWith( "[" ) ? internalName : "L" + internalName + ";" );
	}

	public static boolean isVoid( Type type )
	{
		return type.getSort() == Type.VOID;
	}

	/**
	 * @return true for boolean, char, byte, short, int, float, long and double.
	 */
	public static boolean isNonVoidPrimitive( Type type )
	{
		return type.getSort() >= Type.BOOLEAN && type.getSort() <= Type.DOUBLE;
	}

	// --------------- Code emitters.

	public static void createField( ClassVisitor cv, int access, String name, String descriptor )
	{
		cv.visitField( access, name, descriptor, null, null ).visitEnd();
	}

	/**
	 * NEW and DUP: leaves two references to the uninitialized object.
	 */
	public static void allocObject( MethodVisitor mv, String internalName )
	{
		mv.visitTypeInsn( Opcodes.NEW, internalName );
		mv.visitInsn( Opcodes.DUP );
	}

	/**
	 * Calls the constructor with that descriptor on the reference below its arguments.
	 */
	public static void invokeConstructor( MethodVisitor mv, String internalName, String descriptor )
	{
		mv.visitMethodInsn( Opcodes.INVOKESPECIAL, internalName, "<init>", descriptor );
	}

	/**
	 * Leaves a new instance made by the constructor without arguments.
	 */
	public static void newInitializedInstance( MethodVisitor mv, String internalName )
	{
		allocObject( mv, internalName );
		invokeConstructor( mv, internalName, NOARGS_INIT_DESCRIPTOR );
	}

	public static void pushIntOnStack( MethodVisitor mv, int value )
	{
		if( value >= -1 && value <= 5 )
			mv.visitInsn( Opcodes.ICONST_0 + value );
		else if( value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE )
			mv.visitIntInsn( Opcodes.BIPUSH, value );
		else if( value >= Short.MIN_VALUE && value <= Short.MAX_VALUE )
			mv.visitIntInsn( Opcodes.SIPUSH, value );
		else
			mv.visitLdcInsn( Integer.valueOf( value ) );
	}

	/**
	 * Leaves a new array of <code>count</code> elements of that class.
	 */
	public static void createObjectArray( MethodVisitor mv, String elementInternalName, int count )
	{
		pushIntOnStack( mv, count );
		mv.visitTypeInsn( Opcodes.ANEWARRAY, elementInternalName );
	}

	/**
	 * Stores the text at that index of the String array on top of the stack, which stays there.
	 */
	public static void initializeStringArrayElement( MethodVisitor mv, int index, String text )
	{
		mv.visitInsn( Opcodes.DUP );
		pushIntOnStack( mv, index );
		mv.visitLdcInsn( text );
		mv.visitInsn( Opcodes.AASTORE );
	}

	/**
	 * First half of boxing a primitive: NEW wrapper and DUP, before the value is pushed.
	 */
	public static void boxPrimitivePrepare( MethodVisitor mv, Type type )
	{
		allocObject( mv, WRAPPER_INTERNALNAMES[ type.getSort() ] );
	}

	/**
	 * Second half of boxing a primitive: the wrapper's constructor, after the value is pushed.
	 */
	public static void boxPrimitiveFinalize( MethodVisitor mv, Type type )
	{
		invokeConstructor( mv, WRAPPER_INTERNALNAMES[ type.getSort() ],
			Type.getMethodDescriptor( Type.VOID_TYPE, new Type[] { type } ) );
	}

	/**
	 * Turns the Object on top of the stack into a value of that type: POP for void, cast and
	 * unwrap for a primitive, cast for a reference.
	 *
	 * @param isAlreadyCast true when the Object is known to be of the type (or of its wrapper
	 * class), so no CHECKCAST is needed.
	 */
	public static void unboxAny( MethodVisitor mv, Type type, boolean isAlreadyCast )
	{
		if( isVoid( type ) )
		{
			mv.visitInsn( Opcodes.POP );
			return;
		}
		String internalName = isNonVoidPrimitive( type ) ? WRAPPER_INTERNALNAMES[ type.getSort() ] : type.getInternalName();
		if( ! isAlreadyCast ) mv.visitTypeInsn( Opcodes.CHECKCAST, internalName );
		if( isNonVoidPrimitive( type ) )
			mv.visitMethodInsn( Opcodes.INVOKEVIRTUAL, internalName, UNWRAP_METHODNAMES[ type.getSort() ],
				Type.getMethodDescriptor( type, new Type[0] ) );
	}

	/**
	 * Emits the return instruction for that type (RETURN for void).
	 */
	public static void returnForType( MethodVisitor mv, Type type )
	{
		mv.visitInsn( isVoid( type ) ? Opcodes.RETURN : type.getOpcode( Opcodes.IRETURN ) );
	}

	/**
	 * Loads the local variable in that slot with the load instruction of that type.
	 *
	 * @return the slot that follows it (two further for long and double).
	 */
	public static int loadedOperandIndex( MethodVisitor mv, Type type, int slot )
	{
		mv.visitVarInsn( type.getOpcode( Opcodes.ILOAD ), slot );
		return slot + type.getSize();
	}
}

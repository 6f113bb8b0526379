/*
 * Generates the bytecode of a joinpoint class for one method that has an around aspect.
 * createdClassBytes drives the steps: a public final class implementing
 * IArroundMethodExecutionJoinpoint, a static MethodMetadata field filled by the class initializer,
 * a receiver field for instance methods and one field per argument, then accessors, proceed and a
 * static invoke. invoke copies its incoming receiver and arguments into a new joinpoint and passes
 * it to the aspect's static handler. proceed pushes those saved values back and calls the original
 * logic under its separate name, boxing the result.
 */
package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.ClassWriter;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.aspects.NamingTool;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.NullArgumentException;
import com.oblano.tracy.common.TracyLog;

public class ArroundMethodExecutionJoinpointGenerator {

   // ------------- Static fields

   private static final String GETMETHODMETADATA_METHODNAME = "getMethodMetadata";
   private static final String GETARGUMENTS_METHODNAME = "getArguments";
   private static final String GETINSTANCE_METHODNAME = "getInstance";
   private static final String PROCEED_METHODNAME = "proceed";
   private static final String METHOD_METADATA_FIELDNAME = "m_methodMetadata";
   private static final String INSTANCE_FIELDNAME = "m_instance";
   private static final String ARGUMENT_FIELDNAME_PREFIX = "m_argument_";

   private static final Class METHOD_METADATA_CLASS = MethodMetadata.class;
   private static final Class ARROUNDMETHODEXECUTION_JOINPOINT_INTERFACE = IArroundMethodExecutionJoinpoint.class;

   private static final String METHOD_METADATA_DESCRIPTOR = AsmTool.descriptor(METHOD_METADATA_CLASS);
   private static final String METHOD_METADATA_INTERNALNAME = Type.getInternalName(METHOD_METADATA_CLASS);
   /**
    * Must agree with the order in which pushMethodMetadataInitArgs pushes values, since the
    * generated class initializer calls the MethodMetadata constructor with this descriptor.
    */
   private static final String METHOD_METADATA_INIT_DESCRIPTOR = AsmTool.methodDescriptor(
               void.class,
               new Class[] {
               String.class, // declaring type.
               int.class, // access.
               String.class, // name.
               String.class, // descriptor.
               String[].class });// exceptions.
   private static final String ARROUND_METHOD_JOINPOINT_INTERFACE_INTERNALNAME = Type.getInternalName(ARROUNDMETHODEXECUTION_JOINPOINT_INTERFACE);
   private static final String[] THROWS_THROWABLE = new String[] { AsmTool.THROWABLE_INTERNALNAME };
   /**
    * Signature every aspect handler must have: static, taking the joinpoint interface and
    * returning Object; invoke calls it by the class and method name from the AspectDefinition.
    */
   private static final String ASPECT_HANDLERMETHOD_METHODDESCRIPTOR  ;
   // ------------- Static init.
   static {
      ASPECT_HANDLERMETHOD_METHODDESCRIPTOR  = AsmTool.methodDescriptor(
               Object.class, // return.
               new Class[] { ARROUNDMETHODEXECUTION_JOINPOINT_INTERFACE } // args.
      );
   }

   // ------------- Attributes

   private final MethodMetadata m_methodMetadata;
   private final AspectDefinition m_aspectDefinition;
   private final String m_joinPointClassInternalName;
   private final String m_joinPointClassName;
   private final String m_originalLogicMethodName;
   private final boolean m_isStaticMethod;
   /**
    * Passed to NamingTool together with the metadata to derive the joinpoint class name.
    */
   private final int m_instrumentedMethodIndex;
   private String[] m_argumentFieldNames; // i.e.: {"m_argument_0", "m_argument_1"}

   // ------------- Constructor
   public ArroundMethodExecutionJoinpointGenerator(
         final MethodMetadata methodMetadata,
         final AspectDefinition aspectDefinition,
         final String originalLogicMethodName,
         final int instrumentedMethodIndex

   ) {
      super();
      if (methodMetadata == null)
         throw new NullArgumentException("methodMetadata");
      if (aspectDefinition == null)
         throw new NullArgumentException("aspectDefinition");
      if (originalLogicMethodName == null)
         throw new NullArgumentException("originalLogicMethodName");

      m_methodMetadata = methodMetadata;
      m_originalLogicMethodName = originalLogicMethodName;
      m_aspectDefinition = aspectDefinition;
      m_instrumentedMethodIndex = instrumentedMethodIndex;
      // Being static shapes the whole class: no receiver field, getInstance returns null, the
      // original is called with INVOKESTATIC, and invoke's arguments start at slot 0.
      m_isStaticMethod = ((m_methodMetadata.getAccess() & Opcodes.ACC_STATIC) != 0);

      m_joinPointClassInternalName = NamingTool.joinPointClassInternalName(
               m_methodMetadata,
               m_instrumentedMethodIndex);
      // Dotted form of the same name, for example com/x/Y becomes com.x.Y.
      m_joinPointClassName = m_joinPointClassInternalName.replace('/', '.');
      TracyLog.debug(
               "Generating joinPoint " + m_joinPointClassName + " for method " + m_methodMetadata);
      TracyLog.debug(
               "  > JoinPoint internal name: '" + m_joinPointClassInternalName + "'");


   }// end Constructor.

   // ------------- Interface

   public String getJoinPointClassInternalName() {
      return m_joinPointClassInternalName;
   }

   public String getJoinPointClassName() {
      return m_joinPointClassName;
   }

   /**
    * Builds the complete class in one pass and returns its bytes; each call rebuilds it from
    * scratch.
    */
   public byte[] createdClassBytes() {
      // true asks the writer to compute max stack and locals, which is why every generated method
      // ends with visitMaxs(0, 0).
      final ClassWriter writer = new ClassWriter(true);

      // Generates class header.
      declareJoinPointClass(writer);

      // Create fields.
      createRegularFields(writer);
      // Only instance methods get a receiver field; getInstance, proceed and invoke skip it for
      // static methods.
      if (!isStaticMethod())
         createFieldForInstance(writer);
      // Must precede the method generators below because it fills m_argumentFieldNames, which
      // getArguments, proceed and invoke index into.
      createFieldsForArguments(writer);

      // Create special methods.
      createStaticInitialization(writer);
      createConstructor(writer);

      // Create API methods
      createMethodGetInstance(writer);
      createMethodGetMethodMetadata(writer);
      createMethodGetArguments(writer);
      createMethodProceed(writer);
      createMethodInvoke(writer);

      // Finalize creation.
      writer.visitEnd();
      return writer.toByteArray();
   }

   private void getFieldVisit(
         final MethodVisitor code,
         final String fieldName,
         final String fieldDescriptor

   ) {
      visitFieldInsn(code, Opcodes.GETFIELD, fieldName, fieldDescriptor);
   }

   private void getStaticFieldVisit(
            final MethodVisitor code,
            final String fieldName,
            final String fieldDescriptor

   ) {
      visitFieldInsn(code, Opcodes.GETSTATIC, fieldName, fieldDescriptor);
   }

   private boolean isStaticMethod() {
      return m_isStaticMethod;
   }

   // --------------- Methods.

   /**
    * This method declares a constructor that simply calls the Object() default
    * constructor.
    *
    * @param writer
    *           The ASM {@link ClassWriter} object to use.
    */
   private void createConstructor(final ClassWriter writer) {
      // Private, so only code inside the generated class, such as invoke, can create instances.
      final MethodVisitor code = writer.visitMethod(
               Opcodes.ACC_PRIVATE,
               "<init>",
               AsmTool.NOARGS_INIT_DESCRIPTOR,
               null,
               null);
      code.visitCode();
      // Loads this from slot 0 for the Object() super call a constructor must make before
      // returning.
      code.visitVarInsn(Opcodes.ALOAD, 0);
      code.visitMethodInsn(
               Opcodes.INVOKESPECIAL,
               AsmTool.OBJECT_INTERNALNAME,
               "<init>",
               AsmTool.NOARGS_INIT_DESCRIPTOR);
      code.visitInsn(Opcodes.RETURN);
      code.visitMaxs(0, 0);
      code.visitEnd();
   }

   private void createFieldForInstance(final ClassWriter classWriter) {
      // Typed as the declaring class, so invoke can store the receiver and proceed can call the
      // original method on it without a cast.
      AsmTool.createField(
               classWriter,
               Opcodes.ACC_PRIVATE,
               INSTANCE_FIELDNAME,
               m_methodMetadata.getDeclaringType().getDescriptor());
   }

   /**
    * This method declares the private fields that will hold the values passed
    * by the original method inovation.
    *
    * @param classWriter
    *           The ASM {@link ClassWriter} object to use.
    */

   private void createFieldsForArguments(final ClassWriter classWriter) {
      // One field per parameter, each with the parameter's own descriptor, so primitive values are
      // stored unboxed.
      final Type[] originalLogicMethodArgumentTypes = m_methodMetadata.getArgumentTypes();

      m_argumentFieldNames = new String[originalLogicMethodArgumentTypes.length];
      for (int i = 0; i < originalLogicMethodArgumentTypes.length; i++) {
         m_argumentFieldNames[i] = ARGUMENT_FIELDNAME_PREFIX + i;
         classWriter.visitField(
                  Opcodes.ACC_PRIVATE,
                  m_argumentFieldNames[i],
                  originalLogicMethodArgumentTypes[i].getDescriptor(),
                  null, null);
      }
   }

   private void createMethodGetArguments(final ClassWriter classWriter) {
      final MethodVisitor methodVisitor = classWriter.visitMethod(
               Opcodes.ACC_PUBLIC,
               GETARGUMENTS_METHODNAME,
               AsmTool.methodDescriptor(Object[].class),
               null,
               null);
      methodVisitor.visitCode();

      // Returns an array of same length and same arguments as original
      // logic method.
      final Type[] methodArguments = m_methodMetadata.getArgumentTypes();
      // Creates array of Object.
      final int count = methodArguments.length;
      // Leaves a new Object[count] on the stack; a method with no arguments yields an empty array,
      // not null.
      AsmTool.createObjectArray(methodVisitor, AsmTool.OBJECT_INTERNALNAME, count);
      Type type;
      boolean isPrimitive;

      // Initialize array content with the values of the argument fields.
      for (int i = 0; i < count; i++) {
         type = methodArguments[i];
         isPrimitive = AsmTool.isNonVoidPrimitive(type);

         // Per element the stack becomes array, array, index, value. AASTORE consumes the top
         // three and leaves the array for the next pass and for the final ARETURN.
         methodVisitor.visitInsn(Opcodes.DUP); // keeps the array pointer.
         AsmTool.pushIntOnStack(methodVisitor, i); // array index.
         // Boxing is split around the field load: the prepare step runs before the primitive is
         // pushed and the finalize step after it, so AASTORE receives a boxed object.
         if (isPrimitive)
            AsmTool.boxPrimitivePrepare(methodVisitor, type);
         methodVisitor.visitVarInsn(Opcodes.ALOAD, 0);
         getFieldVisit(methodVisitor, m_argumentFieldNames[i], type.getDescriptor());
         if (isPrimitive)
            AsmTool.boxPrimitiveFinalize(methodVisitor, type);
         methodVisitor.visitInsn(Opcodes.AASTORE);
      }

      // Returns array.
      methodVisitor.visitInsn(Opcodes.ARETURN);
      methodVisitor.visitMaxs(0, 0);
      methodVisitor.visitEnd();
   }

   private void createMethodGetInstance(final ClassWriter classWriter) {
      final MethodVisitor mv = classWriter.visitMethod(
               Opcodes.ACC_PUBLIC,
               GETINSTANCE_METHODNAME,
               AsmTool.methodDescriptor(Object.class),
               null,
               null);
      mv.visitCode();
      // A static method has no receiver, so getInstance answers null.
      if (isStaticMethod())
         mv.visitInsn(Opcodes.ACONST_NULL);
      else {
         mv.visitVarInsn(Opcodes.ALOAD, 0);
         getFieldVisit(
                  mv,
                  INSTANCE_FIELDNAME,
                  m_methodMetadata.getDeclaringType().getDescriptor());
      }
      mv.visitInsn(Opcodes.ARETURN);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
   }

   private void createMethodGetMethodMetadata(final ClassWriter classWriter) {
      final MethodVisitor methodVisitor = classWriter.visitMethod(
               Opcodes.ACC_PUBLIC,
               GETMETHODMETADATA_METHODNAME,
               AsmTool.methodDescriptor(MethodMetadata.class),
               null,
               null);
      methodVisitor.visitCode();
      // Reads the class-wide metadata built once by the class initializer and shared by all
      // instances.
      getStaticFieldVisit(methodVisitor, METHOD_METADATA_FIELDNAME, METHOD_METADATA_DESCRIPTOR);
      methodVisitor.visitInsn(Opcodes.ARETURN);
      methodVisitor.visitMaxs(0, 0);
      methodVisitor.visitEnd();
   }

   /**
    * Package-private static entry point whose descriptor comes from ArroundExecutionTool; it
    * throws whatever the handler throws.
    */
   private void createMethodInvoke(final ClassWriter writer) {
      final MethodVisitor mv = writer.visitMethod(
               Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
               "invoke",
               ArroundExecutionTool.invokeMethodDescriptor(m_methodMetadata),
               null,
               THROWS_THROWABLE);
      mv.visitCode();
      // Gets some information about original logic method:
      final Type methodReturnType = m_methodMetadata.getReturnType();
      final Type[] methodArgumentTypes = m_methodMetadata.getArgumentTypes();
      final int methodArgumentCount = methodArgumentTypes.length;

      // Initialize set of local variables.
      int lastVar = 0; // this index.
      // Slots follow the JVM parameter layout: for an instance method the receiver in slot 0, then
      // each argument by its size. The code thus treats invoke's parameters as the receiver
      // (instance methods only) followed by the original arguments.
      int lastArg;
      if (!isStaticMethod()) {
         lastArg = lastVar;
         lastVar += m_methodMetadata.getDeclaringType().getSize();
      }
      else
         lastArg = -1; // doesn't exist.
      int firstArg;
      if (methodArgumentCount > 0) {
         firstArg = lastVar;
         for (int i = 0; i < methodArgumentCount; i++)
            lastVar += methodArgumentTypes[i].getSize();
      }
      else
         firstArg = -1; // doesn't exist.

      // Example: an instance method taking (int, long, String) puts the receiver at 0, int at 1,
      // long at 2-3 and String at 4, so lastVar ends at 5. The joinpoint goes in slot 5, the first
      // slot past every parameter.
      final int joinPointStackIndex = lastVar; // position where JoinPointObject
                                               // shall be put.

      AsmTool.newInitializedInstance(mv, m_joinPointClassInternalName);
      mv.visitVarInsn(Opcodes.ASTORE, joinPointStackIndex);
      // Copy this to joinpoint.
      if (!isStaticMethod()) {
         mv.visitVarInsn(Opcodes.ALOAD, joinPointStackIndex);
         // lastArg is 0 here, the receiver parameter.
         mv.visitVarInsn(Opcodes.ALOAD, lastArg);
         putFieldVisit(
                  mv,
                  INSTANCE_FIELDNAME,
                  m_methodMetadata.getDeclaringType().getDescriptor());
      }

      // Sets all arguments in the join point object.
      Type type;
      int argOffSet = firstArg;
      for (int i = 0; i < methodArgumentCount; i++) {
         // Prepares set method.
         mv.visitVarInsn(Opcodes.ALOAD, joinPointStackIndex);
         // now, let's put the right argument.
         type = methodArgumentTypes[i];
         // Emits the load for this argument's type; the returned index is taken as the slot of the
         // next argument.
         argOffSet = AsmTool.loadedOperandIndex(mv, type, argOffSet);
         putFieldVisit(mv, m_argumentFieldNames[i], type.getDescriptor());
      }

      // Invokes handler: creates a call to handler method.
      mv.visitVarInsn(Opcodes.ALOAD, joinPointStackIndex);
      mv.visitMethodInsn(
               Opcodes.INVOKESTATIC,
               Type.getInternalName(m_aspectDefinition.getAspectClass()),
               m_aspectDefinition.getAspectMethodName(),
               ASPECT_HANDLERMETHOD_METHODDESCRIPTOR);
      // Unboxes result if needed.
      AsmTool.unboxAny(mv, methodReturnType, false);
      // Returns with the appropiate return instruction for the original logic
      // method return type.
      AsmTool.returnForType(mv, methodReturnType);

      mv.visitMaxs(0, 0);
      mv.visitEnd();
   }

   private void createMethodProceed(final ClassWriter writer) {
      // public Object proceed() throws Throwable {
      final MethodVisitor mv = writer.visitMethod(
               Opcodes.ACC_PUBLIC,
               PROCEED_METHODNAME,
               AsmTool.methodDescriptor(Object.class),
               null,
               THROWS_THROWABLE);
      mv.visitCode();
      // 0) Gets original logic method information:
      final Type originalLogicMethodReturnType = m_methodMetadata.getReturnType();
      final Type[] originalLogicMethodArgumentTypes = m_methodMetadata.getArgumentTypes();
      final int count = originalLogicMethodArgumentTypes.length;
      final boolean isReturnPrimitiveType = AsmTool.isNonVoidPrimitive(originalLogicMethodReturnType);
      final boolean isReturnVoidType = AsmTool.isVoid(originalLogicMethodReturnType);
      // Need to box primitive types... otherwise we could get some
      // VerifyError.
      if (isReturnPrimitiveType)
         AsmTool.boxPrimitivePrepare(mv, originalLogicMethodReturnType);

      // 1) Puts instance if needed:
      if (!isStaticMethod()) {
         // Receiver first, then the arguments in declaration order, matching the stack shape the
         // original method's call expects.
         mv.visitVarInsn(Opcodes.ALOAD, 0);
         getFieldVisit(
                  mv,
                  INSTANCE_FIELDNAME,
                  m_methodMetadata.getDeclaringType().getDescriptor());
      }
      // 2) Put each one of the arguments:
      for (int i = 0; i < count; i++) {
         mv.visitVarInsn(Opcodes.ALOAD, 0);
         getFieldVisit(
                  mv,
                  m_argumentFieldNames[i],
                  originalLogicMethodArgumentTypes[i].getDescriptor());
      }// end for.
      // 3) Invokes original logic:
      invokeOriginalLogicMethod(mv);

      // 4) Void methods return null, primitive results get boxed.
      if (isReturnVoidType)
         mv.visitInsn(Opcodes.ACONST_NULL);
      else if (isReturnPrimitiveType) {
         AsmTool.boxPrimitiveFinalize(mv, originalLogicMethodReturnType);
      }// end if.

      mv.visitInsn(Opcodes.ARETURN);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
   }

   // --------------- Field blocks.

   /**
    * Declares the static field that holds the MethodMetadata of the original
    * logic method.
    */
   private void createRegularFields(final ClassWriter classWriter) {

               // Static final, so it is set once by the class initializer and shared by every
               // joinpoint instance of this class.
               AsmTool.createField(
               classWriter,
               Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_FINAL,
               METHOD_METADATA_FIELDNAME,
               METHOD_METADATA_DESCRIPTOR);

   }

   /**
    * Declares the static initializer that creates the MethodMetadata instance.
    */
   private void createStaticInitialization(final ClassWriter classWriter) {

      // Static initialization method.
      final MethodVisitor mv = classWriter.visitMethod(
               Opcodes.ACC_STATIC,
               "<clinit>",
               AsmTool.NOARGS_INIT_DESCRIPTOR,
               null,
               null);

      mv.visitCode();

      // Instances MethodMetadata.
      AsmTool.allocObject(mv, METHOD_METADATA_INTERNALNAME);
      // All arguments.
      pushMethodMetadataInitArgs(mv);
      // Calls the constructor.
      AsmTool.invokeConstructor(
               mv,
               METHOD_METADATA_INTERNALNAME,
               METHOD_METADATA_INIT_DESCRIPTOR);

      // Stores the new metadata in the static field that getMethodMetadata reads.
      putStaticFieldVisit(mv, METHOD_METADATA_FIELDNAME, METHOD_METADATA_DESCRIPTOR);

      mv.visitInsn(Opcodes.RETURN);
      mv.visitMaxs(0, 0);
      mv.visitEnd();

   }

   // --------------- Auxiliar stuff.

   private void declareJoinPointClass(final ClassWriter writer) {
      // Generates declaration of joint point class.

      writer.visit(
               Opcodes.V1_3,
               Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER,
               getJoinPointClassInternalName(),
               null,
               AsmTool.OBJECT_INTERNALNAME,
               new String[] { ARROUND_METHOD_JOINPOINT_INTERFACE_INTERNALNAME });
   }

   /**
    * Calls the original logic under m_originalLogicMethodName with the unchanged descriptor, so
    * the values pushed by proceed line up with its parameters; INVOKEVIRTUAL is used for every
    * instance method.
    */
   private void invokeOriginalLogicMethod(final MethodVisitor mv) {
      // Invokes original logic method.
      mv.visitMethodInsn(
               isStaticMethod() ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL,
               m_methodMetadata.getDeclaringType().getInternalName(),
               m_originalLogicMethodName,
               m_methodMetadata.getDescriptor());
   }

   private void pushMethodMetadataInitArgs(final MethodVisitor mv) {

      // Uses getClassName, the dotted form, not the slash-separated internal name used for field
      // owners.
      mv.visitLdcInsn(m_methodMetadata.getDeclaringType().getClassName());
      // The original access flags are pushed as an int constant, so the metadata reports the
      // original modifiers.
      AsmTool.pushIntOnStack(mv, m_methodMetadata.getAccess());
      mv.visitLdcInsn(m_methodMetadata.getName());
      mv.visitLdcInsn(m_methodMetadata.getDescriptor());

      // Exception types become a String[] of class names; a method declaring none gets an empty
      // array.
      final Type[] exceptions = m_methodMetadata.getExceptionTypes();
      final int exceptionCount = exceptions.length;
      AsmTool.createObjectArray(mv, AsmTool.STRING_INTERNALNAME, exceptionCount);
      for (int j = 0; j < exceptionCount; j++)
         AsmTool.initializeStringArrayElement(mv, j, exceptions[j].getClassName());

   }

   private void putFieldVisit(
            final MethodVisitor code,
            final String fieldName,
            final String fieldDescriptor

   ) {
      visitFieldInsn(code, Opcodes.PUTFIELD, fieldName, fieldDescriptor);
   }

   private void putStaticFieldVisit(
            final MethodVisitor code,
            final String fieldName,
            final String fieldDescriptor

   ) {
      visitFieldInsn(code, Opcodes.PUTSTATIC, fieldName, fieldDescriptor);
   }

   private void visitFieldInsn(
            final MethodVisitor mv,
            final int opcode,
            final String fieldName,
            final String fieldDescriptor

   ) {
      // Every field instruction names the joinpoint class as owner, so these helpers reach only
      // fields declared by the generated class.
      mv.visitFieldInsn(
               opcode,
               getJoinPointClassInternalName(),
               fieldName,
               fieldDescriptor);
   }

}// end class.

package com.oblano.tracy.aspects;

import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.NullArgumentException;

import java.util.Arrays;

/**
 * Declaration of a method: declaring type, access flags, name, descriptor and declared
 * exceptions.
 */
public class MethodMetadata {

   private final Type m_declaringType;
   private final int m_access;
   private final String m_name;
   private final String m_descriptor;
   private final Type[] m_exceptionTypes;

   /**
    * @param dottedDeclaringClassName for example java.lang.String.
    * @param access the JVM access flags.
    * @param dottedExceptionClassNames the declared exceptions; an empty array when none.
    */
   public MethodMetadata(
         final String dottedDeclaringClassName,
         final int access,
         final String name,
         final String descriptor,
         final String[] dottedExceptionClassNames

   ) {
      if (dottedDeclaringClassName == null)
         throw new NullArgumentException("dottedDeclaringClassName");
      if (name == null)
         throw new NullArgumentException("name");
      if (descriptor == null)
         throw new NullArgumentException("descriptor");
      m_declaringType = AsmTool.typeFromAnyClassName(dottedDeclaringClassName);
      m_access = access;
      m_name = name;
      m_descriptor = descriptor;
      final int count = (dottedExceptionClassNames == null) ? 0 : dottedExceptionClassNames.length;
      m_exceptionTypes = new Type[count];
      for (int i = 0; i < count; i++)
         m_exceptionTypes[i] = AsmTool.typeFromAnyClassName(dottedExceptionClassNames[i]);
   }

   public Type getDeclaringType() {
      return m_declaringType;
   }

   public int getAccess() {
      return m_access;
   }

   public String getName() {
      return m_name;
   }

   public String getDescriptor() {
      return m_descriptor;
   }

   public Type[] getArgumentTypes() {
      return Type.getArgumentTypes(m_descriptor);
   }

   public Type getReturnType() {
      return Type.getReturnType(m_descriptor);
   }

   public Type[] getExceptionTypes() {
      return m_exceptionTypes.clone();
   }

   /**
    * @return true when the other method has the same declaring type, access flags, name,
    * descriptor and declared exceptions (in any order).
    */
   public boolean equalDeclarationSignature(final MethodMetadata other) {
      return other != null
            && m_declaringType.equals(other.m_declaringType)
            && m_access == other.m_access
            && m_name.equals(other.m_name)
            && m_descriptor.equals(other.m_descriptor)
            && m_exceptionTypes.length == other.m_exceptionTypes.length
            && Arrays.asList(m_exceptionTypes).containsAll(Arrays.asList(other.m_exceptionTypes));
   }

   /**
    * @return for example <code>com.a.B.name(Ljava/lang/String;)V</code> (access 0x1).
    */
   public String toString() {
      final StringBuffer buf = new StringBuffer(m_declaringType.getClassName())
            .append('.').append(m_name).append(m_descriptor)
            .append(" (access 0x").append(Integer.toHexString(m_access)).append(')');
      if (m_exceptionTypes.length > 0) {
         buf.append(" throws");
         for (int i = 0; i < m_exceptionTypes.length; i++)
            buf.append(i == 0 ? " " : ", ").append(m_exceptionTypes[i].getClassName());
      }
      return buf.toString();
   }

}// end class.

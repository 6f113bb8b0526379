package com.oblano.tracy.aspects;

import com.oblano.tracy.common.NullArgumentException;

/**
 * Names an around aspect: a public static method
 * <code>Object name(IArroundMethodExecutionJoinpoint) throws Throwable</code> of a class.
 */
public class AspectDefinition {

   private final Class m_aspectClass;
   private final String m_aspectMethodName;

   public AspectDefinition(final Class aspectClass, final String aspectMethodName) {
      if (aspectClass == null)
         throw new NullArgumentException("aspectClass");
      if (aspectMethodName == null)
         throw new NullArgumentException("aspectMethodName");
      m_aspectClass = aspectClass;
      m_aspectMethodName = aspectMethodName;
   }

   public Class getAspectClass() {
      return m_aspectClass;
   }

   public String getAspectMethodName() {
      return m_aspectMethodName;
   }

}// end class.

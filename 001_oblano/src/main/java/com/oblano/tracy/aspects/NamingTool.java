package com.oblano.tracy.aspects;

/**
 * Names the classes the weaver generates.
 */
public class NamingTool {

   private static final String JOINPOINT_CLASS_INFIX = "$$TracyJoinPoint$";

   /**
    * @return the internal name of the join point class of the n-th woven method of a class. It
    * is in the package of the declaring class, since the join point's invoke has package access
    * and calls the renamed original method.
    */
   public static String joinPointClassInternalName(
         final MethodMetadata method,
         final int instrumentedMethodIndex

   ) {
      return method.getDeclaringType().getInternalName() + JOINPOINT_CLASS_INFIX + instrumentedMethodIndex;
   }

}// end class.

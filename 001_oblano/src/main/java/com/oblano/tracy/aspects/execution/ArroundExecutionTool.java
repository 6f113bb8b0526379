package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.MethodMetadata;

public class ArroundExecutionTool {

   /**
    * @return the descriptor of a join point's static invoke: the method's own descriptor, with
    * the declaring type as first argument for an instance method.
    */
   public static String invokeMethodDescriptor(final MethodMetadata method) {
      final Type[] arguments = method.getArgumentTypes();
      if ((method.getAccess() & Opcodes.ACC_STATIC) != 0)
         return Type.getMethodDescriptor(method.getReturnType(), arguments);

      final Type[] withReceiver = new Type[arguments.length + 1];
      withReceiver[0] = method.getDeclaringType();
      System.arraycopy(arguments, 0, withReceiver, 1, arguments.length);
      return Type.getMethodDescriptor(method.getReturnType(), withReceiver);
   }

}// end class.

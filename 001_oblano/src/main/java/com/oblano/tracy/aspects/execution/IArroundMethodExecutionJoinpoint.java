package com.oblano.tracy.aspects.execution;

import com.oblano.tracy.aspects.MethodMetadata;

/**
 * The join point of a woven method, handed to its around aspect. Implemented by the classes
 * that ArroundMethodExecutionJoinpointGenerator writes.
 */
public interface IArroundMethodExecutionJoinpoint {

   /**
    * @return the declaration of the woven method.
    */
   MethodMetadata getMethodMetadata();

   /**
    * @return the call's arguments, primitives boxed; a new array on every call.
    */
   Object[] getArguments();

   /**
    * @return the receiver, or null for a static method.
    */
   Object getInstance();

   /**
    * Runs the original method with the call's receiver and arguments.
    *
    * @return its result, boxed for a primitive, null for void.
    */
   Object proceed() throws Throwable;

}// end interface.

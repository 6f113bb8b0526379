package com.oblano.tracy.aspects;

/**
 * Selects the methods to weave and the aspect to run around each.
 */
public interface IAspectLocator {

   /**
    * @return the aspect to run around the method, or null to leave the method as it is.
    */
   AspectDefinition locateArroundMethodAspect(MethodMetadata method);

}// end interface.

package com.oblano.tracy.aspects;

/**
 * Tracy's configuration: names the aspect locator class that selects the methods to weave.
 */
public class TracyConfiguration {

   private String m_aspectLocatorClassName = null;

   public synchronized String getAspectLocatorClassName() {
      return m_aspectLocatorClassName;
   }

   /**
    * @param aspectLocatorClassName the dotted name of an {@link IAspectLocator} class with a
    * public constructor without arguments.
    */
   public synchronized void setAspectLocatorClassName(final String aspectLocatorClassName) {
      m_aspectLocatorClassName = aspectLocatorClassName;
   }

   /**
    * @return a one line description of this configuration, for the log.
    */
   public synchronized String logInstanceDesc() {
      return "TracyConfiguration@" + Integer.toHexString(System.identityHashCode(this))
            + "[aspectLocatorClassName=" + m_aspectLocatorClassName + "]";
   }

}// end class.

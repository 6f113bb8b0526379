/*
 * Keeps a registry of generated joinpoint classes, keyed by the name of the class they were
 * generated for, and defines them when asked. Classes are registered with
 * registerGeneratedJoinPointClasses. generateCall2attachJoinPointClasses emits a static call to
 * attachGeneratedClasses into instrumented code, and when that code runs the pending classes are
 * taken out of the registry and defined. A separately set aspect locator decides which around
 * aspect applies to a method.
 */
package com.oblano.tracy.aspects;

import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.ClassTool;
import com.oblano.tracy.common.TracyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JoinpointHelper {

   //------------- Record attach joinpoint classes

   private static final Map m_generatedByClass = new HashMap();
   private static final String ATTACHJOINPOINTCLASSES_METHODNAME = "attachGeneratedClasses";
   /**
    * Descriptor of a void method taking one String, matching attachGeneratedClasses so the emitted
    * INVOKESTATIC resolves to it.
    */
   private static final String ATTACHJOINPOINTCLASSES_DESCRIPTOR;
   static { ATTACHJOINPOINTCLASSES_DESCRIPTOR = AsmTool.methodDescriptor(void.class, new Class[] { String.class }); }
   private static final String JOINPOINT_HELPER_INTERNALCLASSNAME = Type.getInternalName(JoinpointHelper.class);
   private static IAspectLocator m_aspectLocator = null;

   public static synchronized AspectDefinition getArroundExecutionAspect(
         final MethodMetadata method

   ) {
      // With no locator installed, every method is treated as having no around aspect, so null is
      // returned instead of failing.
      return (m_aspectLocator == null) ? 
            null :
            m_aspectLocator.locateArroundMethodAspect(method);
   }

   public static synchronized void setAspectLocator(
            final IAspectLocator aspectLocator

   ) {
      m_aspectLocator = aspectLocator;
   }

   public static void attachGeneratedClasses(
         final String className

   ) {
      TracyLog.trace(
            "Going to attach generated classes for " + className
      );
      List genClasses;
      synchronized (m_generatedByClass) {
         // Removing rather than reading means each registered batch is defined at most once, and a
         // second call for the same name only logs. The lock is released before the loop, so
         // classes are defined without holding it.
         genClasses = (List)m_generatedByClass.remove(className);
      }
      if (genClasses != null) {
         
         GeneratedClass genClass;
         for (final Iterator i = genClasses.iterator(); i.hasNext();) {            
            genClass = (GeneratedClass)i.next();
            TracyLog.trace(
                  "Going to attach class " + genClass.getClassName()
            );
            ClassTool.defineClass(
                  genClass.getLoader(),
                  genClass.getClassName(),
                  genClass.getClassBytes()
            );
            TracyLog.trace(
                  "Done attaching class " + genClass.getClassName()
            );
         }
      }
      TracyLog.trace(
            "Done attaching generated classes for " + className
      );
   }

   public static void generateCall2attachJoinPointClasses(
         final MethodVisitor mv,
         final String inspectedClassInternalName

   ) {
      TracyLog.debug(
            "Injecting on <clinit> a call to JoinpointHelper.attachGeneratedClasses()"
      );
      TracyLog.debug(
            "\tdeclaringClassInternalName='" + inspectedClassInternalName + "'\n" +
            "\t'" + JOINPOINT_HELPER_INTERNALCLASSNAME + "'\n" +
            "\t'" + ATTACHJOINPOINTCLASSES_METHODNAME + "'\n" +
            "\t'" + ATTACHJOINPOINTCLASSES_DESCRIPTOR + "'\n"
      );
      // Pushes the name as a constant that becomes attachGeneratedClasses' String argument; it is
      // used exactly as given and only matches entries registered under the same string.
      mv.visitLdcInsn(inspectedClassInternalName);
      mv.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            JOINPOINT_HELPER_INTERNALCLASSNAME,
            ATTACHJOINPOINTCLASSES_METHODNAME,
            ATTACHJOINPOINTCLASSES_DESCRIPTOR
      );
   }

   public static void registerGeneratedJoinPointClasses(
         final String inspectedClassName,
         final GeneratedClass[] genClasses

   ) {
      // Null input is ignored silently rather than reported.
      if (inspectedClassName == null || genClasses == null) 
         return;

      TracyLog.debug(
            "Registering class " + inspectedClassName
      );
      List classes;
      final int num = genClasses.length;
      // An empty array leaves the map untouched, so no empty entry is created.
      if (num > 0) 
         synchronized (m_generatedByClass) {

            // Registering again under the same name appends to the existing list; duplicates are
            // not filtered.
            classes = (List)m_generatedByClass.get(inspectedClassName);
            if (classes == null) {
               classes = new ArrayList(num + 1);
               m_generatedByClass.put(inspectedClassName, classes);
            }
            for (int i = 0; i < num; i++) {
                    classes.add(genClasses[i]);
                    TracyLog.debug(
                            "   Added generated class " + genClasses[i].getClassName()
                    );
            }
         }
      //end if.
   }

}//end class.

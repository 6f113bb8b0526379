package com.oblano.tracy.common;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ClassToolTest {

	public static class Probe {
	}

	@Test
	public void definesInALoaderAndFindsThroughTheDefaultLoader() throws Exception
	{
		// Sees the bootstrap classes only.
		ClassLoader loader = new ClassLoader( null ) {
		};
		String name = Probe.class.getName();
		byte[] b;
		try( java.io.InputStream in = Probe.class.getResourceAsStream( "ClassToolTest$Probe.class" ) ) {
			b = in.readAllBytes();
		}

		Class<?> defined = ClassTool.defineClass( loader, name, b );
		assertSame( loader, defined.getClassLoader() );
		// Defined already: the loader's class.
		assertSame( defined, ClassTool.defineClass( loader, name, b ) );
		// Unknown to the loader: found by the thread's context loader.
		assertSame( ClassToolTest.class, ClassTool.forName( loader, ClassToolTest.class.getName() ) );
	}
}

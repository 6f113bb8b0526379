package com.oblano.profiler.tracer;

import com.oblano.tracy.aspects.execution.IArroundMethodExecutionJoinpoint;

public abstract class AbstractInvocationProfiler { public static Object aroundInvocation(IArroundMethodExecutionJoinpoint joinpoint) throws Throwable { return joinpoint.proceed(); } }

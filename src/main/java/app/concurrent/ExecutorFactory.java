package app.concurrent;

import app.profiling.CpuProfiler;

/**
 * Creates the CPU sampler that the chains' ResourceMonitor stages share.
 */
public class ExecutorFactory {

    public CpuProfiler create() {
        return new CpuProfiler();
    }
}

// Stand-in for the job scheduler's queue: a queued job is kept, never run.
package com.calvodex.jobscheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobQueue {
    private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());
    private static final List<Object[]> QUEUED = new ArrayList<>();

    public static synchronized void addOneTimeJobToQueue(JobInput input, JobInputObjectStore store, JobExecutorEnum executor) {
        QUEUED.add(new Object[] {input, store, executor});
        LOGGER.log(Level.INFO, "Job {0} queued, not run", executor);
    }
}

// Stand-in for the job scheduler, a server the program hands jobs to (not rebuilt): it reports that it is
// not running, so the program takes its inline path.
package com.calvodex.jobscheduler;

public class JobScheduler {
    public static boolean isJobSchedulerRunning() {
        return false;
    }
}

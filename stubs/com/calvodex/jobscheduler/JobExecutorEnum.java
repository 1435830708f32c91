// Stand-in for the job scheduler: the executors a job can be queued for.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {
    MAIL_NOTIFICATION_JOB
}

// Stand-in for the job scheduler: the parameters of a job.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {
    private final JSONObject input;

    public JobInput(JSONObject input) {
        this.input = input;
    }
}

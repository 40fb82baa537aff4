// Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher.FirebaseJobDispatcher), handing jobs on to android.app.job.JobScheduler.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class FirebaseJobDispatcher {
    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    // Cancels the job scheduled under this tag (job id = tag.hashCode()).
    public int cancel(String tag) {
        scheduler().cancel(tag.hashCode());
        return 0;
    }

    public Builder newJobBuilder() {
        return new Builder();
    }

    public int schedule(JobInfo job) {
        // Passes on JobScheduler's result, 1 on success, where the library returns 0 for success.
        return scheduler().schedule(job);
    }

    // Job.Builder: the built job is the framework's JobInfo.
    public class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Trigger window;
        private int[] constraints = new int[0];

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setTrigger(Trigger window) {
            this.window = window;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public JobInfo build() {
            // Tags with equal hash codes share a job id, so one job replaces the other.
            JobInfo.Builder b = new JobInfo.Builder(tag.hashCode(), new ComponentName(context, service));
            if (window != null) {
                b.setMinimumLatency(window.start * 1000L);
                b.setOverrideDeadline(window.end * 1000L);
            }
            for (int c : constraints) {
                if (c == Constraint.ON_ANY_NETWORK) b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
            return b.build();
        }
    }
}

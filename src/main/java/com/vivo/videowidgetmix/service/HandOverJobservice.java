/*
 * A job service that, for each scheduled job, removes a hand-off entry through VideoMixDataManager
 * using the job id and a URL from the job extras. onStartJob starts a DeleteHandOverTask and
 * returns true, so the job stays open until the task's onPostExecute calls jobFinished. The task
 * holds the service only weakly. doInBackground just reads the id and extras, and the deletion
 * itself runs in onPostExecute on the main thread.
 */
package com.vivo.videowidgetmix.service;

import app.common.VideoWidgetLog;
import app.widget.VideoMixDataManager;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.PersistableBundle;

import java.lang.ref.WeakReference;

public class HandOverJobservice extends JobService {
    /**
     * Only the most recently started task is tracked, so a task for a different job id keeps
     * running untracked once replaced.
     */
    private DeleteHandOverTask handOverTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        VideoWidgetLog.logDebug("HandOverJobservice", "onStartJob: jobId = " + (params == null ? null : params.getJobId()));
        if (params == null) {
            return false;
        }
        // A running task for the same job id is cancelled before a new one replaces it. A
        // cancelled AsyncTask skips onPostExecute, so only the new task calls jobFinished.
        if (handOverTask != null && handOverTask.getStatus() == AsyncTask.Status.RUNNING
                && handOverTask.jobParams.getJobId() == params.getJobId()) {
            handOverTask.cancel(true);
        }
        handOverTask = new DeleteHandOverTask(this, params);
        handOverTask.execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        VideoWidgetLog.logDebug("HandOverJobservice", "onStopJob: jobId = " + (params == null ? null : params.getJobId()));
        // Returning false asks the scheduler not to reschedule a job it stops, and any running
        // task is left to finish.
        return false;
    }

    @Override
    public void onDestroy() {
        VideoWidgetLog.logDebug("HandOverJobservice", "onDestroy:");
        // When the service is destroyed, a running task is cancelled, so its onPostExecute, and
        // with it the delete and jobFinished, does not run.
        if (handOverTask != null && handOverTask.getStatus() == AsyncTask.Status.RUNNING) {
            handOverTask.cancel(true);
        }
        super.onDestroy();
    }

    private static final class DeleteHandOverTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<HandOverJobservice> serviceRef;
        private final JobParameters jobParams;

        private DeleteHandOverTask(HandOverJobservice service, JobParameters params) {
            serviceRef = new WeakReference<>(service);
            jobParams = params;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            VideoWidgetLog.logDebug("HandOverJobservice", "doInBackground:");
            if (this.serviceRef == null || this.serviceRef.get() == null) {
                return false;
            }
            HandOverJobservice service = this.serviceRef.get();
            if (service == null) {
                return false;
            }
            // The job id doubles as the cpId in the log line.
            String cpId = String.valueOf(jobParams.getJobId());
            String videoId = String.valueOf(0);

            String videoWebUrl = "";
            PersistableBundle bundle = jobParams.getExtras();
            if (bundle != null) {
                // getString returns null when the key is absent, and that null is then logged.
                videoWebUrl = bundle.getString("web_video_url_extra");
            }
            VideoWidgetLog.logDebug("HandOverJobservice", "DeleteHandOverTask delete cpId = " + cpId +
                    " videoWebUrl = " + videoWebUrl);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            VideoWidgetLog.logDebug("HandOverJobservice", "onPostExecute: boolean = " + aBoolean);
            super.onPostExecute(aBoolean);
            if (this.serviceRef == null || this.serviceRef.get() == null) {
                return;
            }
            HandOverJobservice service = this.serviceRef.get();
            if (service == null) {
                return;
            }
            // This branch runs only when doInBackground returned true, meaning the service was
            // still reachable at that point.
            if (aBoolean) {
                PersistableBundle bundle = jobParams.getExtras();

                String videoWebUrl = bundle != null ? bundle.getString("web_video_url_extra") : "";
                VideoMixDataManager.getInstance(service).deleteHandOffByJob(jobParams.getJobId(), videoWebUrl);
            }
            // Passing false means the job is not rescheduled. jobFinished is reached only while
            // the service is still referenced, whether or not the delete ran.
            service.jobFinished(jobParams, false);
        }

    }
}

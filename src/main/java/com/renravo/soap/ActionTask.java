/*
 * Runs a caller-supplied TaskAction on a background thread and routes its Result to callbacks on
 * the main thread. Before the run, the start callback is notified or, when there is none, a wait
 * dialog is shown. After the run, that dialog is dismissed or the finish callback is told, and
 * then the result goes to the success or error callback. A Result whose message is null counts as
 * success, and a non-null message marks failure. start builds and executes the task in one call.
 */
package com.renravo.soap;

import android.content.Context;
import android.os.AsyncTask;

import com.renravo.WaitDialog;

public class ActionTask extends AsyncTask<Void, Void, ActionTask.Result> {
	Context context;
	TaskAction action = null;
	SuccessCallback successCallback = null;
	ErrorCallback errorCallback = null;
	StartCallback startCallback = null;
	FinishCallback finishCallback = null;
	String threadName = "MyAsyncTask";
	
	public ActionTask(Context context, TaskAction action, SuccessCallback successCallback, ErrorCallback errorCallback, StartCallback startCallback, FinishCallback finishCallback, String threadName) {
		this.context = context;
		this.action = action;
		this.successCallback = successCallback;
		this.errorCallback = errorCallback;
		this.startCallback = startCallback;
		this.finishCallback = finishCallback;
		this.threadName = threadName;
	}

	static public ActionTask start(Context context, TaskAction action, SuccessCallback successCallback, ErrorCallback errorCallback, StartCallback startCallback, FinishCallback finishCallback, String threadName) {
		return (ActionTask) new ActionTask(context, action, successCallback, errorCallback, startCallback, finishCallback, threadName).execute();
	}
	
    /**
     * Set only when no start callback was given, so onPostExecute dismisses the dialog instead of
     * calling the finish callback; the two paths never both run.
     */
    private boolean showProgress = false;
	
    @Override
   protected void onPreExecute() {
    	if (startCallback != null) {
    		startCallback.onStart(this);
    	} else {
    		showProgress = true;
    		WaitDialog.showWaitDialog(context, this);
    	}
        super.onPreExecute();
    }

    @Override
    protected Result doInBackground(Void... params) {
        Thread.currentThread().setName(threadName);
        Result result = null;
        if (action != null)
        	result = action.run();
        else
        	result = new Result("no task to be done");
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (showProgress) {
        	WaitDialog.dismissWaitDialog();
        } else {
            if (finishCallback != null)
            	finishCallback.onFinish(null);
        }
        
        // Without an error callback every result goes to the success callback
        if ((result != null && result.message == null) || errorCallback == null) {
        	try {
        		if (successCallback != null) 
        			successCallback.onSuccess(result);
        	}
        	catch (Exception ex) {
        		if (errorCallback != null)
        			errorCallback.onError(new Result(ex.getMessage()));
        	}
        } else {
        	// Reached only when errorCallback is non-null and the result is null or has a message,
        	// so onError can receive null.
        	errorCallback.onError(result);
        }
    }

    
	static public class Result {
		public String message = null;
		public Object data = null;

		public Result() {
			
		}

		public Result(Object data) {
			this.data = data;
		}

		public Result(String message) {
			this.message = message;
		}

		public Result(String message, Object data) {
			this.message = message;
			this.data = data;
		}

		/**
		 * Copies the SOAP value into data and its error message into message, so a failed SOAP
		 * call becomes an error Result.
		 */
		public Result(SoapResult soapResult) {
			this.data = soapResult.value;
			this.message = soapResult.errorMessage;
		}
	}

	static public interface StartCallback {
		public void onStart(ActionTask task);
	}
	
	static public interface FinishCallback {
		public void onFinish(Result ret);
	}
	
	static public interface TaskAction {
		public Result run();
	}
	
	static public interface  SuccessCallback {
		public void onSuccess(Result ret);
	}
	
	static public interface  ErrorCallback {
		public void onError(Result ret);
	}
}

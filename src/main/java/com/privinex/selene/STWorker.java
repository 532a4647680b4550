/*
 * Runs work on one shared background thread and hands results to the main thread. The
 * HandlerThread starts when the class loads and is never quit, so posted tasks run one at a time
 * in posting order. post runs onExecuteInBackground there and queues onExecute on the main looper
 * only when it returns true. postDelayed skips the worker.
 */
package com.privinex.selene;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class STWorker {
	private static final HandlerThread workerThread;
	private static final Handler workerHandler;
	private static final Handler mainHandler;
	
	static
	{
		workerThread = new HandlerThread("STWorkerThread");
		workerThread.start();
		workerHandler		= new Handler(workerThread.getLooper());
		mainHandler			= new Handler(Looper.getMainLooper());
	}
	
	public static interface ExecuteListener
	{
		/**
		 * 
		 * @return trueの場合は、メインスレッドのonExecute()が実行される
		 */
		boolean onExecuteInBackground();
		void onExecute();
	}
	
	public static void post(final ExecuteListener listener)
	{
		workerHandler.post(new Runnable()
		{
			@Override public void run()
			{
				if(true == listener.onExecuteInBackground())
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onExecute();
						}
					});
				}
			}
		});
	}
	
	public static void postDelayed(final Runnable runnable, long delay)
	{
		mainHandler.postDelayed(runnable, delay);
	}
}

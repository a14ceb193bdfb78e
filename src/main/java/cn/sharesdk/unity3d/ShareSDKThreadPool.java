/*
 * Runs SafeRunnable tasks one at a time on a single shared scheduled thread, either at once or
 * after a delay in milliseconds. Each task can rename its thread, and any Throwable from safeRun
 * is passed to error and then logged, so it never reaches the executor.
 */
package cn.sharesdk.unity3d;

import android.text.TextUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ShareSDKThreadPool {
	
	public static abstract class SafeRunnable implements Runnable {
		@Override
		public final void run() {
			try {
				if (!TextUtils.isEmpty(threadName())) {
					Thread.currentThread().setName(threadName());
				}
				safeRun();
			}catch (Throwable e) {
				try {
					error(e);
				} catch(Throwable t) {}
				ShareSDKLog.e("",e);
			}
		}
		public String threadName(){
			return "";
		}
		public abstract void safeRun()  ;
		public void error(Throwable e){
		}
	}
	
	private static ScheduledExecutorService singleExecutor = Executors.newSingleThreadScheduledExecutor();
	
	public static final <T extends ShareSDKThreadPool.SafeRunnable> void singleExecute(T runnable) {
		try {
			singleExecutor.execute(runnable);
		} catch (Throwable e) {
			ShareSDKLog.e("singleExecuteError", e);
		}
	}
	
	public static final <T extends ShareSDKThreadPool.SafeRunnable> void singleExecute(T runnable , long delay) {
		try {
			singleExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
		} catch (Throwable e) {
			ShareSDKLog.e("singleExecuteError", e);
		}
	}
	

}

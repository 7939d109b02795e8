/*
 * Lets a task report percent progress and be checked for cancellation.
 */
package com.quarafen.taxicollectif;

public interface IAsyncTaskWithProgress {
	public void onProgressUpdate(Integer... values);
	boolean isCancelled();
}

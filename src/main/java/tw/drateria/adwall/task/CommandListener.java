/*
 * Callbacks a Command invokes as it moves through start, running, success or failure, and finish.
 * All are no-ops by default, so a subclass overrides only what it needs.
 */
package tw.drateria.adwall.task;

/**
 * Listener for command execution state.
 *
 */
public abstract class CommandListener {

	/**
	 * When true, Command.sendState posts states to the main looper instead of calling back on the
	 * running thread.
	 */
	public boolean handleOnMainThread = true;

	public void onStart() {
	}

	public void onRuning(Result result) {
	}

	public void onSuccess(Result result) {
	}

	public void onFailure(Result result) {
	}
	
	public boolean isOnmainThread() {
		return handleOnMainThread;
	}
	
	public void setOnMainThread(boolean handleOnMainThread) {
		this.handleOnMainThread = handleOnMainThread;
	}
	
	public void onFinish() {
	}
}

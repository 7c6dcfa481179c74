/*
 * Base for commands that report their lifecycle to one CommandListener. start() sends the start
 * state and then calls the subclass's run(). run() ends with notifySuccess or notifyFailure, and
 * each of these is followed by finish. States go through a main-looper Handler when the listener
 * asks for main-thread handling; otherwise they are dispatched on the calling thread. The Result
 * is created lazily and shared by every callback.
 */
package tw.drateria.adwall.task;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Asynchronous command.
 * 
 */
@SuppressLint("HandlerLeak")
public abstract class Command {
	
	protected Params params = null;
	protected Result result = null;
	protected CommandListener listener = null;
	protected boolean enabled = false;

	/**
	 * Messages sent here are dispatched on the main thread in the order they were sent.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			dispatch(msg.what);
		}
	};
	
	/**
	 * Maps state numbers to callbacks: 1 start, 2 running, 4 success, 3 failure, 5 finish; other
	 * values are ignored.
	 */
	private void dispatch(int what) {
		switch (what) {
			case 1:
				listener.onStart();
				break;
			case 2:
				listener.onRuning(getResult());
				break;
			case 4:
				listener.onSuccess(getResult());
				break;
			case 3:
				listener.onFailure(getResult());
				break;
			case 5:
				listener.onFinish();
				break;
		}  
	}
	
	public abstract void run();
	
	/**
	 * With no listener set, every state is dropped.
	 */
	protected void sendState(int state) {
		if (listener != null) {
			if (listener.isOnmainThread()) {
				handler.sendEmptyMessage(state);
			}
			else {
				dispatch(state);
			}
		}
	}
	
	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

	public void setParams(Params params) {
		this.params = params;
	}
	
	public void start() {
		notifyStart();
		run();
	}
	
	protected void notifyStart() {
		if (listener != null) {
			sendState(1);
		}
	}

	public void notifySuccess() {
		sendState(4);
		notifyFinish();
	}
	
	public void notifyFailure() {
		sendState(3);
		notifyFinish();
	}
	
	public void notifyFinish() {
		sendState(5);
	}
	
	public Params getParams() {
		return params;
	}
	
	public Result getResult() {
		if (result == null) {
			result = new Result();
		}
		return result;
	}
}

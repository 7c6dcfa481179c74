package tw.drateria.adwall.task;

import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Execute a command asynchronously or not.
 *
 */
public class CommandExecutor {
	
	private static CommandExecutor instance = null;
	private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(10); 
	private int corePoolSize = 5;
	private int maximumPoolSize = 20;
	private ThreadPoolExecutor poolExecutor = null;
	
	private CommandExecutor() {
		
		if (poolExecutor == null) {
			// Worked numbers: 5 core threads run first, the next 10 tasks wait in the queue, then
			// up to 15 extra threads start. A 31st concurrent task is rejected and execute()
			// throws RejectedExecutionException. Extra threads idle for 3 seconds are ended.
			poolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 3, TimeUnit.SECONDS, queue, new NamedThreadFactory("command-pool", Process.THREAD_PRIORITY_BACKGROUND));
		}
	}
	
	/**
	 * Needs a public no-argument constructor. Any failure yields null, and execute() then returns
	 * null without running anything.
	 */
	private Command getCmd(Class<? extends Command> commandClass) {
		Command cmd;
		try {
			cmd = commandClass.newInstance();
		} 
		catch (Exception e) {
			e.printStackTrace();
			cmd = null;
		} 

		return cmd;
	}
	
	
	public static CommandExecutor getInstance() {
		if (instance == null) {
			synchronized (CommandExecutor.class) {
				if (instance == null) {
					instance = new CommandExecutor();
				}
			}
		}
		
		return instance;
	}

	/**
	 * Execute command.
	 * @param cls
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends Command> T execute(Class<? extends Command> cls) {
		return (T) execute(cls, null, null, true);
	}

	/**
	 * Execute command.
	 * @param cls
	 * @param listener
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends Command> T execute(Class<? extends Command> cls, CommandListener listener) {
		return (T) execute(cls, null, listener, true);
	}

	/**
	 * Execute command.
	 * @param cls
	 * @param listener
	 * @param isAsync
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends Command> T execute(Class<? extends Command> cls, CommandListener listener, boolean isAsync) {
		return (T) execute(cls, null, listener, isAsync);
	}

	/**
	 * Execute command.
	 * @param cls
	 * @param params
	 * @param listener
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends Command> T execute(Class<? extends Command> cls, Params params, CommandListener listener) {
		return (T) execute(cls, params, listener, true);
	}

	/**
	 * Execute command.
	 * @param cls
	 * @param params
	 * @param listener
	 * @param isAsync
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends Command> T execute(Class<? extends Command> cls, Params params, CommandListener listener, boolean isAsync) {
		Command cmd = getCmd(cls);
		if (cmd == null) {
			return null;
		}
		
		if (params != null) {
			cmd.setParams(params);
		}
		
		if (listener != null) {
			cmd.setListener(listener);
		}
		
		// The command is returned right away; in async mode it may not have started yet.
		// A command that throws from start() reports failure, then finish, to its listener.
		if (isAsync) {
			poolExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						cmd.start();
					} 
					catch (Exception e) {
						cmd.notifyFailure();
					}
				}
			});
		}
		else {
			try {
				cmd.start();
			} 
			catch (Exception e) {
				cmd.notifyFailure();
			}
		}
		
		return (T) cmd;
	}

	/**
	 * Execute command.
	 * @param cls
	 * @param isAsync
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends Command> T execute(Class<? extends Command> cls, boolean isAsync) {
		return (T) execute(cls, null, null, isAsync);
	}


	/**
	 * A thread factory.
	 * 
	 *
	 */
	class NamedThreadFactory implements ThreadFactory {
		private final AtomicInteger threadNumber = new AtomicInteger();
		private final String prefix;
		private final int priority;

		public NamedThreadFactory(String prefix, int priority) {
			this.prefix = prefix;
			this.priority = priority;
		}
		
		@Override
		public Thread newThread(Runnable r) {
			// Threads are named command-pool-0, command-pool-1, and so on.
			return new Thread(r, prefix + "-" + threadNumber.getAndIncrement()) {
				@Override
				public void run() {
					// Priority is set inside the new thread so it applies to that thread itself.
					Process.setThreadPriority(priority);
					super.run();
				}
			};
		}
	}
}

package tw.drateria.adwall.task;

/**
 * Default command does nothing.
 *
 */
public class DefaultCommand extends Command {

	/**
	 * Does nothing, so start() sends only onStart and never onFinish.
	 */
	@Override
	public void run() {
		
	}

}

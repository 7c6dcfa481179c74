/*
 * Maps a numeric adapter id to the command class that handles it. Ids 246 and 254 resolve to
 * CheckMissionRunCommand. Every other id resolves to CheckMissionSetupCommand, including the three
 * listed explicitly and any id that hits the default branch.
 */
package tw.drateria.adwall.comm;

import tw.drateria.adwall.task.CheckMissionRunCommand;
import tw.drateria.adwall.task.CheckMissionSetupCommand;
import tw.drateria.adwall.task.DefaultCommand;

public class AdapterClassResolver {
    public static Class<? extends DefaultCommand> resolve(final int adapterId) {
        Class<? extends DefaultCommand> clazz;
        switch (adapterId) {
            case 246:
            case 254:
                clazz = CheckMissionRunCommand.class;
                break;
            case 250:
                clazz = CheckMissionSetupCommand.class;
                break;
            case 248:
                clazz = CheckMissionSetupCommand.class;
                break;
            case 238:
                clazz = CheckMissionSetupCommand.class;
                break;
            default:
                clazz = CheckMissionSetupCommand.class;
                break;
        }
        // The result is never null, because each switch branch, including default, assigns clazz.
        return clazz;
    }
}

package com.vmware.vdi.agent.standalone.utility;

class RestartProcessThread extends Thread {
    private ProgramHandler programHandler;

    public RestartProcessThread(ProgramHandler handler) {
        programHandler = handler;
    }

    @Override
    public void run() {
        if (programHandler == null) {
            return;
        }

        // Takes the same lock as the handler's synchronized methods, so a restart cannot
        // interleave with stop or start. The state is checked again because it may have changed
        // after this thread was created.
        synchronized (programHandler) {
            if (programHandler.process == null) {
                // The process has already been stopped; nothing to restart.
                return;
            }
            if (!programHandler.isAvailable) {
                // Try to restart the process
                programHandler.stopProcess(30);
                programHandler.startProcess();
            }
        }
    }
}

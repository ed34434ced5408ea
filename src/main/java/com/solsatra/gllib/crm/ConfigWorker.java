/*
 * Runs one HestiaConfig operation on its own thread, choosing it by master.operation, and stores
 * the operation's return code in HestiaConfig.lastError.
 */
package com.solsatra.gllib.crm;

import com.solsatra.gllib.GLLib;

final class ConfigWorker extends Thread {
    private HestiaConfig master;
    private Object[] args;

    public ConfigWorker(HestiaConfig master, Object[] _args) {
        super();
        this.master = master;
        this.args = _args;
    }

    @Override
    public final void run() {
        // args[0] holds the operation code, so inputs start at args[1]; any other code runs
        // nothing.
        switch (this.master.operation) {
            case 0:
                HestiaConfig.lastError = HestiaConfig.getInstance().initialize(
                        (String) this.args[1], (String) this.args[2]);
                break;
            case 1:
                HestiaConfig.lastError = HestiaConfig.refreshConfigs(((Integer) this.args[1]).intValue());
                break;
        }
        // Clearing running lets startOperation accept a new request; operationDone lets
        // takeOperationResult report completion.
        this.master.running = false;
        this.master.operationDone = true;
        GLLib.log("thread ended");
    }
}

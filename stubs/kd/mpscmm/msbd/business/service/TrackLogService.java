// Stand-in for the shared library's tracking log (not the library's code): writes to the log.
package kd.mpscmm.msbd.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TrackLogService {
    private final Log log;
    private final String app;

    public TrackLogService(Class<?> type, String app) {
        this.log = LogFactory.getLog(type);
        this.app = app;
    }

    public void startInfo(String message) {
        log.info("[" + app + "] start " + message);
    }

    public void endInfo(String message) {
        log.info("[" + app + "] end " + message);
    }

    public void info(String message) {
        log.info("[" + app + "] " + message);
    }

    public void warn(String message) {
        log.warn("[" + app + "] " + message);
    }

    public void error(String message) {
        log.error("[" + app + "] " + message);
    }
}

// Stand-in for the host platform's transaction service base (not the platform's code): its entry
// asks an idempotent service for its idempotency properties, as the transaction host does, then
// runs the service's doExecute.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    public DtxResponse execute(Object param, Object extra) {
        if (this instanceof IdempotentService) {
            ((IdempotentService) this).getIdempotentProperties(param, extra);
        }
        return doExecute(param, extra);
    }

    protected abstract DtxResponse doExecute(Object param, Object extra);
}

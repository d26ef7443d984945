// Stand-in for the shared library's idempotency property builder (not the library's code): the
// service class names the call, the digest of the serialized parameter identifies it.
package kd.mpscmm.msbd.business.helper;

import kd.bos.host.EntityStore;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class DefaultEcServiceIdempotentPropHelper {

    public static IdempotentProperties generate(String className, Object param) {
        return new IdempotentProperties(className, CommonUtils.getSHA256Base64Str(EntityStore.toJson(param)));
    }
}

// Stand-in for the host platform's idempotent transaction service type (not the platform's code).
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object param, Object extra);
}

// Stand-in for the host platform's transaction response type (not the platform's code).
package kd.bos.kdtx.common.invoke;

public interface DtxResponse {
}

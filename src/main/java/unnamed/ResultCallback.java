/*
 * Callback that receives a result object tagged with the integer id of the request that produced
 * it.
 */
package unnamed;

public interface ResultCallback {
    void onResult(int requestId, Object result);
}

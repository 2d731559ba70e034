/*
 * Adapts the ads SDK's query-generation callback to a QueryInfoListener. Failures pass the error
 * string through unchanged. Successes forward the stored ad unit id together with the query string
 * and the QueryInfo it came from.
 */
package app.ads.query;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import com.unity3d.scar.adapter.common.signals.QueryInfoListener;

public class QueryInfoCallback extends QueryInfoGenerationCallback {
    private String adUnitId;
    private QueryInfoListener callback;

    public QueryInfoCallback(String adUnitId, QueryInfoListener callback) {
        this.adUnitId = adUnitId;
        this.callback = callback;
    }

    @Override
    public void onFailure(String error) {
        this.callback.onFailure(error);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        this.callback.onSuccess(this.adUnitId, queryInfo.getQuery(), queryInfo);
    }
}

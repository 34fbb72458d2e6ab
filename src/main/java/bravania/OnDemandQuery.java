/*
 * Immutable pair of a query ID and the query text sent as the request body, which the transporter
 * queues until it is sent.
 */
package bravania;

public class OnDemandQuery {
    private final int queryID_;
    private final String queryStr_;

    public int getQueryID() {
        return queryID_;
    }
    
    public String getQueryStr() {
        return queryStr_;
    }

    public OnDemandQuery(int queryID, String queryStr) {
        queryID_ = queryID;
        queryStr_ = queryStr;
    }
}

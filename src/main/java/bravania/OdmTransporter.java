/*
 * Queues on-demand margin queries and sends each one over HTTP POST to a margin server whose
 * address and headers come from the IA adapter, then reports a result URL or a rejection to
 * registered observers. requestOnDemand adds a numbered query to a shared list, and refresh drains
 * that list on a single daemon downloader thread, while observer callbacks run on a separate
 * single notifier thread. Sending waits until init has found a server URL. A 401 response sends
 * the state back to Initializing, clears the URL and re-queues the query so it goes out again
 * after init succeeds. Both init and the 401 path have retry budgets, and spending either one
 * marks the state Failed.
 */
package bravania;

import com.ib.jolt.util.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import calvarel.Directory;
import calvarel.IaAdapterIf;

import zentalix.DynPsConstants;

import zenlavan.ByteArrayList;

public class OdmTransporter implements OdmTransporterITF {

    private static final boolean DEBUG_ONDEMAND_VAR_QUERIES = false;

    /**
     * Lazily created single instance; getInstance is synchronized on the class, so concurrent
     * first calls build only one transporter.
     */
    private static OdmTransporterITF theInstance_;
    public synchronized static OdmTransporterITF getInstance() {
        if (theInstance_ == null) {
            theInstance_ = new OdmTransporter();
        }
        
        return theInstance_;
    }

    /**
     * Read chunk size and initial capacity for response bodies: 256 * 1024 = 262144 bytes.
     */
    public static final int DOWNLOAD_BUFFER_SIZE = 256 * 1024;
    /**
     * Key looked up in the margin-server Properties, not in System properties; its value replaces
     * the URL entry and chooses HTTP or raw TCP.
     */
    public static final String SYSTEM_PROPERT_CUSTOM_PSCANSRV = "risknav.debug.odmsrvr";
    /**
     * Declared as 2 seconds and 15 minutes; init waits INITIAL_WAITING_TIME between attempts.
     */
    public static final long INITIAL_WAITING_TIME = 2 * 1000;
    public static final long MAX_WAITING_TIME = 15 * 60 * 1000;

    /**
     * Initializing until init finds a URL, OK while requests may be sent, Failed once a retry
     * budget is spent; no shown code moves the state out of Failed.
     */
    private enum State { 
        OK, 
        Failed, 
        Initializing
    };
    
    /**
     * Source of query IDs; incrementAndGet makes them unique per transporter, starting at 1.
     */
    private AtomicInteger counter_ = new AtomicInteger();

    /**
     * Guarded by this object's monitor; the notify methods copy it under that lock before calling
     * any observer.
     */
    private ArrayList<OdmTransporterObserverITF> odmTransporterObservers_;
    private Executor downloader_;
    private Executor notifier_;

    /**
     * Pending queries in FIFO order, shared by caller threads, the downloader thread and init,
     * hence the synchronized wrapper.
     */
    private List<OnDemandQuery> requestList_;

    /**
     * Server URL plus extra entries that are sent as request headers; it is null between a 401 and
     * the next successful init, which makes sendRequest re-queue.
     */
    private volatile Properties url_;
    /**
     * Raw TCP port from a host:port override; -1 after an HTTP override and 0 when no override was
     * read.
     */
    private int port_;
    private boolean useHTTP_;
    private DynPsConstants.PscanEncode encode_;
    private volatile State initialized_;
    /**
     * Remaining init attempts that may find no URL before init marks the state Failed; reset to
     * MAX_INIT_RETRY on success.
     */
    private int maxInit_;
    /**
     * Remaining re-initializations allowed after 401 responses; reset to MAX_INIT_RETRY by every
     * 200 response.
     */
    private int unAuthorizedRetryNo_;

    private static final int MAX_INIT_RETRY = 5;

    private OdmTransporter() {
        
        // Two single-thread daemon executors: one sends all requests in order, the other runs
        // observer callbacks and 401 re-inits apart from sending; daemon threads do not keep the
        // JVM alive.
        downloader_ = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "IA-OndemandMargin-Downloader");
                t.setDaemon(true);
                return t;
            }
        });
        notifier_ = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "IA-OndemandMargin-Notifier");
                t.setDaemon(true);
                return t;
            }
        });
        requestList_ = Collections.synchronizedList(new ArrayList<OnDemandQuery>());

        odmTransporterObservers_ = new ArrayList<>();

        useHTTP_ = true;
        encode_ = DynPsConstants.PscanEncode.XDR;
        initialized_ = State.Initializing;
        
        maxInit_ = MAX_INIT_RETRY;
        unAuthorizedRetryNo_ = MAX_INIT_RETRY;
        // The first init runs on the downloader thread, so a refresh task queued meanwhile runs
        // only after init, retry waits included, has returned.
        downloader_.execute(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    /**
     * Resolves the server address from the IA adapter and moves the state from Initializing to OK
     * or Failed. While no URL entry is found it calls itself again after INITIAL_WAITING_TIME:
     * starting at 5, maxInit_ counts down 5, 4, ... 0, -1 over six unsuccessful lookups, and the
     * seventh call sees -1 and sets Failed. wait releases the monitor during each pause, so
     * observers can be added or removed meanwhile.
     */
    private synchronized void init() {
        
        if (initialized_ == State.OK) {
            LogWriter.Info(this, "Already initialized service...");
            return;
        }
        
        // Because OK has already returned above, a state other than Initializing here can only be
        // Failed.
        if (initialized_ != State.Initializing || maxInit_ < 0) {
            LogWriter.Error(this, "Maximum retry no for Pscan init is sold out...");
            initialized_ = State.Failed;
            return;
        }
        
        IaAdapterIf ia = Directory.getInstance().getIaAdapter();
        if (ia == null) {
            LogWriter.Error(this, "Missing IA!");
            initialized_ = State.Failed;
            return;
        }
        
        url_ = ia.getMarginSrvURL();
        if (url_ == null) {
            LogWriter.Warn(this, "Missing odm URL!");
            url_ = new Properties();
        }
        
        // a custom server address overrides the configured one: "http..." or "host:port" for raw TCP
        String url = url_.getProperty(SYSTEM_PROPERT_CUSTOM_PSCANSRV);
        if (url != null)    {
            LogWriter.Info(this, 
                            "Using custom odm URL", url);
            url_.setProperty("URL", url);
            if (url.toLowerCase().startsWith("http"))  {
                useHTTP_ = true;
                port_ = -1;
            } else  {
                useHTTP_ = false;
                // Example: host:9000 gives URL host and port 9000; a value with no colon makes
                // tags[1] throw out of init, and the state stays Initializing.
                String tags[] = url.split(":");
                url_.setProperty("URL", tags[0]);
                port_ = Integer.parseInt(tags[1]);
            }
        }
        
        // The ERROR entry, if the adapter supplied one, is logged as the reason.
        if (url_.getProperty("URL") == null)    {
            LogWriter.Warn(this, "Abortive odm transporter init, rest retry no: ", maxInit_, url_.getProperty("ERROR"));
            maxInit_--;
            synchronized (this) {
                try {
                    wait(INITIAL_WAITING_TIME);
                } catch (InterruptedException e)   {
                    LogWriter.Warn(this, e);
                }
                init();
            }
        }   else    {
            LogWriter.Info(this, "odm transporter is initialized", 
                            url_, port_, encode_, (useHTTP_?"http":"raw tcp"));
            // The state is set to OK before refresh so that the posted drain task passes its state
            // check.
            initialized_ = State.OK;
            maxInit_ = MAX_INIT_RETRY;
            // Queries whose own refresh tasks found the state not OK are still listed, so one
            // drain is posted here.
            if (requestList_.size() > 0)    {
                refresh();
            }
        }
    }

    public synchronized void addOdmTransporterObserver(OdmTransporterObserverITF observer) {
        odmTransporterObservers_.add(observer);
    }

    public synchronized void removeOdmTransporterObserver(OdmTransporterObserverITF observer) {
        odmTransporterObservers_.remove(observer);
    }

    /**
     * Posts the callback to the notifier thread; observers are copied under this object's lock and
     * called without it, newest registration first, so a callback may add or remove observers.
     */
    private void notifyUrlReady(final int requestID, final String url) {
        notifier_.execute(new Runnable() {
            @Override
            public void run() {
                Object[] observers;
                synchronized (OdmTransporter.this) {
                    observers = odmTransporterObservers_.toArray();
                }

                for (int i = observers.length - 1; i >= 0; i--) {
                    ((OdmTransporterObserverITF)observers[i]).onURLReady(requestID, url);
                }
            }
        });
    }

    /**
     * Works like notifyUrlReady but calls onRequestRejected with the reason text.
     */
    private void notifyQueryRejected(final int requestID, final String reason) {
        notifier_.execute(new Runnable() {
            @Override
            public void run() {
                Object[] observers;
                synchronized (OdmTransporter.this) {
                    observers = odmTransporterObservers_.toArray();
                }

                for (int i = observers.length - 1; i >= 0; i--) {
                    ((OdmTransporterObserverITF)observers[i]).onRequestRejected(requestID,
                                    reason);
                }
            }
        });
    }

    /**
     * Posts a drain task to the downloader thread; if the state is not OK the task leaves the list
     * untouched, and the queries wait until init reaches OK and calls refresh again.
     */
    private void refresh() {
        downloader_.execute(new Runnable() {
            @Override
            public void run() {
                if (initialized_ != State.OK)   {
                    return;
                }

                // Takes from the head of the list, so queries go out in the order they were added.
                while (requestList_.size() > 0)  {
                    OnDemandQuery query = requestList_.remove(0);
                    sendRequest(query);
                }
            }
        });
    } 

    /**
     * Sends one query and reports the outcome; an exception is logged and reported as a rejection.
     */
    private void sendRequest(OnDemandQuery request) {

        // Read once, because a 401 on another request can set url_ to null at any point.
        Properties odmURL = usedURL();

        LogWriter.Info(this, "Request query: "+request.getQueryID());

        // The query goes back at the tail, behind queries that are still waiting.
        if (odmURL == null) {
            LogWriter.Warn(this, "Missing MrgSrv URL, try it later...");
            requestList_.add(request);
            return;
        }

        String requestStr = request.getQueryStr();

        try {
            if (useHTTP_)   {//request
                URL url = new URL(odmURL.getProperty("URL"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                // Every entry other than URL becomes a request header with the same name and
                // value.
                for (Map.Entry<Object, Object> e : odmURL.entrySet()) {
                    if (!"URL".equals(e.getKey()))  {
                        conn.setRequestProperty(e.getKey().toString(), e.getValue().toString());
                    }
                }
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                
                // For these query kinds the whole response body is passed to observers unchanged,
                // with no url attribute parsed out of it.
                boolean isOnlyResponseWithoutUrl = requestStr.contains("lendingyield") 
                                                        || requestStr.contains("request=var");
                
                
                // getBytes with ASCII turns characters outside that set into '?' bytes.
                os.write(requestStr.getBytes("ASCII"));
                os.flush();
                //response
                int responseCode = conn.getResponseCode();
                // A 401 sets off re-initialization and re-queues the request to send again once
                // initialized; once the retry budget is sold out the request is rejected below.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {//unauthorized connection
                    onUnauthorizedResponse();
                    // onUnauthorizedResponse may have just set Failed, or may have left the state
                    // alone because a re-init was already under way; only Failed falls through to
                    // the rejection.
                    if (initialized_ != State.Failed) {
                        requestList_.add(request);
                        return;
                    }
                }

                if (responseCode != HttpURLConnection.HTTP_OK)    {
                    LogWriter.Error(this, "Request error, response code =" + responseCode);
                    notifyQueryRejected(request.getQueryID(), "response code = " + responseCode);
                    return;
                }

                // A successful response renews the 401 budget, so only 401s with no 200 between
                // them spend it.
                unAuthorizedRetryNo_ = MAX_INIT_RETRY;
                InputStream is = (InputStream) conn.getContent();
                processInputAndNotify(is, request, isOnlyResponseWithoutUrl);
            } else {
                // raw TCP transport is not implemented
                requestStr += "\ncmd=END;";
            }

        } catch (Exception e) {
            // Any exception, such as a malformed URL or an I/O failure, becomes a rejection that
            // carries the exception text.
            LogWriter.Error(this, e);
            notifyQueryRejected(request.getQueryID(), e.toString());
        }
    }
    
    /**
     * Reads the whole body, decodes it as ASCII and turns it into one outcome: URL ready,
     * rejection, or only a logged warning with no observer call for that query ID.
     */
    private void processInputAndNotify(InputStream is, OnDemandQuery request, boolean isOnlyResponseWithoutUrl) throws IOException  {
        ByteArrayList byteArrays = new ByteArrayList(DOWNLOAD_BUFFER_SIZE);
        byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
        int len = -1;
        // Reads until end of stream; each pass appends only the len bytes it filled, so the one
        // buffer is reused.
        while ((len = is.read(buffer)) != -1) {
            byteArrays.add(buffer, len);
        }
        byteArrays.trimToSize();
        String responseStr = new String(byteArrays.getBackArray(), "ASCII");
        String urlString = null, errorString = null;
        
        if (isOnlyResponseWithoutUrl)   {
            urlString = responseStr;
        }   else   {
            try {
                // Example: a body with url="abc" info="7" yields abc@7; a body with no url but
                // with reason="busy" gives the rejection reason busy.
                urlString = getAttribute(responseStr, "url");
                if (urlString == null) {
                    int errorMsgStart = responseStr.indexOf("reason=");
                    if (errorMsgStart != -1) {
                        // 8 is the length of reason=" with its opening quote; if no closing quote
                        // is found, substring throws and the empty catch leaves errorString null.
                        int errorEnd = responseStr.indexOf('"', errorMsgStart + 8);
                        errorString = responseStr.substring(errorMsgStart + 8, errorEnd);
                    }
                }   else    {
                    // append the info attribute, if present
                    String infoStr = getAttribute(responseStr, "info");
                    if (infoStr != null && infoStr.length() > 0)    {
                        urlString = urlString + '@' + infoStr;
                    }
                }
                
            } catch (Exception e) {
            }
        }
        
        if (urlString != null)    {
            notifyUrlReady(request.getQueryID(), urlString);
        } else if (errorString != null) {
            notifyQueryRejected(request.getQueryID(), errorString);
        } else {
            LogWriter.Warn(this, 
                            "Cannot parse on demand margin response: ", responseStr);
        }
    }
    
    /**
     * Finds the first occurrence of name=" and returns the text up to the next double quote, or
     * null if either is missing, so a value cannot contain a quote. Example: attribute url in
     * a="1" url="x" gives x.
     */
    private String getAttribute(String responseStr, String attributeName)   {
        String attrNameStart = attributeName + "=\"";
        int valueStart = responseStr.indexOf(attrNameStart);
        if (valueStart == -1) {
            return null;
        }
    
        int valueEnd = responseStr.indexOf('"', valueStart + attrNameStart.length());
        if (valueEnd == -1) {
            return null;
        }
        return responseStr.substring(valueStart + attrNameStart.length(), valueEnd);
    }
    
    /**
     * Synchronized with init and acts only when the state is OK, so several 401s arriving during
     * one re-init spend the budget once. Starting from 5 it allows six re-inits (5 down to 0)
     * before the next 401 sets Failed. init is posted to the notifier thread, so callbacks queued
     * after it wait until it ends.
     */
    private synchronized void onUnauthorizedResponse()  {
        if (initialized_ != State.OK)   {
            return;
        }
        
        if (unAuthorizedRetryNo_ > -1) {
            LogWriter.Warn(this, "Denied service because of unauthorized connection!");
            initialized_ = State.Initializing;
            unAuthorizedRetryNo_--;
            // Clearing the URL makes sendRequest re-queue until init sets it again, and init
            // proceeds only because the state is now Initializing.
            url_ = null;
            
            notifier_.execute(new Runnable()   {
                @Override public void run() {
                    init();
                }
            });
        }   else    {
            initialized_ = State.Failed;
            LogWriter.Error(this, "Max retry no of UnauthorizedResponse is sold out...");
        }
    }

    /**
     * Returns the live Properties, which is null during a re-init.
     */
    @Override
    public Properties usedURL() {
        return url_;
    }
    
    @Override
    public int usedPort() {
        return port_;
    }
    
    @Override
    public boolean isOverHTTP()   {
        return useHTTP_;
    }

    /**
     * Numbers the query, has the register build its text for that ID, queues it and posts a drain;
     * results come later through observers under the same ID.
     */
    @Override
    public void requestOnDemand(OdmRequestRegisterITF register) {
        int id = counter_.incrementAndGet();
        String queryStr = register.getRegisteredRequestQuery(id);
        OnDemandQuery query = new OnDemandQuery(id, queryStr);
        requestList_.add(query);
        refresh();
    }
}

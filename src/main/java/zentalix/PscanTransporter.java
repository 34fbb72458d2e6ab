/*
 * Batches requests for theoretical price sets and closing volatilities by contract id, sends them
 * to a pscan server over HTTP POST or a raw TCP socket, parses the reply and passes the results to
 * registered observers. Callers add subscriptions to one of two synchronized queues, one for
 * DYNAMIC and one for every other type. Each refresh drains the matching queue on that type's
 * single downloader thread, grouping subscriptions by an approximate weight into one request.
 * Published sets, rejections and volatilities reach observers through one notifier thread.
 * Conid/sid pairs left without any answer are rescheduled on a timer with a doubling delay.
 * Initialization runs on the notifier thread and reads the server address and encoding from the IA
 * adapter's properties; queued subscriptions stay pending until it reaches OK, and then both
 * queues are refreshed.
 */
package zentalix;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.time.Expiry;
import com.ib.jolt.util.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import calvarel.Directory;
import calvarel.IaAdapterIf;
import calvarel.ia.TheoreticalPriceSet;

import zentalix.DynPsConstants.PscanEncode;
import zenlavan.ByteArrayList;

public class PscanTransporter implements PscanTransporterITF {

  /**
   * Lazily created shared instance; once it exists, the user and account passed to later
   * getInstance calls are ignored.
   */
  private static PscanTransporterITF theInstance_ = null;
  
  
  /**
   * Synchronized on the class, so concurrent first calls create a single transporter.
   */
  public static synchronized PscanTransporterITF getInstance( String user, String account) {
    if (theInstance_ == null) {
      theInstance_ = new PscanTransporter( user, account);
    }
    return theInstance_;
  }
  
  
  /**
   * When true, download logs request size and timings after every attempt, successful or not.
   */
  private static final boolean LOG_DOWNLOAD_STATISTICS = true;
  
  /**
   * Upper bound of conids per subscription when requestTps splits its map; for example 250 conids
   * become subscriptions of 100, 100 and 50.
   */
  public static final int MAX_CONID_PER_MESSAGE = 100;
  /**
   * Weight threshold in refresh: once the accumulated count exceeds it, the collected
   * subscriptions go out as one request. Price-set conids weigh 1 each and closing volatility
   * conids 0.1.
   */
  public static final int APPROXIMATE_PSCAN_PER_REQUEST = 200;

  /**
   * Looked up in the IA pscan properties; a value overrides the server address given there.
   */
  public static final String SYSTEM_PROPERT_CUSTOM_PSCANSRV = "risknav.debug.pscansrv";
  /**
   * Also read from the IA pscan properties, not from JVM system properties; it must name a
   * PscanEncode constant.
   */
  public static final String SYSTEM_PROPERT_PSCANSRV_ENCODE = "risknav.debug.pscansrv.encode";
  /**
   * Read from JVM system properties as an integer code for the static encodingFormat_.
   */
  public static final String SYSTEM_PROPERT_PSCAN_ENCODE_FORMAT = "risknav.debug.pscansrv.psfmt";
  
  /**
   * Starting delay both for the server back-off and for retrying an unanswered conid/sid pair;
   * each use doubles it.
   */
  public static final long  INITIAL_WAITING_TIME = 2 * 1000; // 2s
  /**
   * Cap for the server back-off, and the limit beyond which an unanswered price-set pair is
   * rejected instead of retried.
   */
  public static final long  MAX_WAITING_TIME = 15 * 60 * 1000; // 15m
  public static final int   DOWNLOAD_BUFFER_SIZE = 512 * 1024; // 512k

  /**
   * Extra attempts allowed when the HTTP response code is -1; with trying starting at 0 this gives
   * up to four attempts.
   */
  private static final int  RETRY_ON_HTTP_HEADER_ERROR = 3;
  /**
   * init runs while maxInit_ is at least zero and decrements it on each failure, so one call chain
   * makes up to six attempts.
   */
  private static final int  MAX_INIT_RETRY = 5;
  /**
   * Minimum time between the starts of consecutive batched requests in refresh.
   */
  private static final long BUFFER_PACING_TIME = 100l; // ms

  /**
   * Static, so it is shared by every instance; init may override it and generateUserConfig
   * receives it for every request.
   */
  private static  DynPsConstants.PscanEncodeFormat encodingFormat_ = DynPsConstants.PscanEncodeFormat.ENCODE_FMT_SHAREUNDER; 
  
  
  /**
   * Cleared when an HTTP 200 reply has zero content length. While it is false, refresh sleeps up
   * to waitingServerTime_ after each dequeued subscription.
   */
  private boolean isServerOK_ = true;
  private long pacingTime_ = BUFFER_PACING_TIME;
  /**
   * Doubled on each empty reply, capped at MAX_WAITING_TIME, and reset to INITIAL_WAITING_TIME
   * when content arrives.
   */
  private long waitingServerTime_ = INITIAL_WAITING_TIME; 

  
  /**
   * Initializing lasts until a server URL is found. OK allows downloads. Failed follows a missing
   * IA adapter or exhausted init attempts. onUnauthorizedResponse moves OK back to Initializing.
   */
  private enum State {
    OK, Failed, Initializing
  }

  
  /**
   * Guarded by this object's monitor; notifiers copy it under the lock, so observers may be added
   * or removed while callbacks run.
   */
  private ArrayList<PscanTransporterObserverITF> observers_ = null;
  
  /**
   * Each server type has its own single daemon thread, so requests of one type are sent one at a
   * time and in order while the other type proceeds in parallel.
   */
  private Executor downloaderCLS_ = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "IA-CLS-Pricescan-Downloader");
      t.setDaemon(true);
      return t;
    }
  });
  private Executor downloaderDYN_ = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread( Runnable r) {
      Thread t = new Thread(r, "IA-DYN-Pricescan-Downloader");
      t.setDaemon(true);
      return t;
    }
  });
  /**
   * One thread for all observer callbacks and for init, so callbacks arrive in submission order
   * and never run on a downloader thread.
   */
  private Executor notifier_ = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread( Runnable r) {
      Thread t = new Thread(r, "IA-Pricescan-Notifier");
      t.setDaemon(true);
      return t;
    }
  });

  
  /**
   * These two lists are synchronized access points, safety list operation can be used without synch block by the nature of the synchronizedList.
   */
  private List<DynPsSubscriptionITF> subscriptionsDYN_ = Collections.synchronizedList(new ArrayList<DynPsSubscriptionITF>());
  /**
   * Every type other than DYNAMIC is queued here, as getSubscriptionListReference shows.
   */
  private List<DynPsSubscriptionITF> subscriptionsCLS_ = Collections.synchronizedList(new ArrayList<DynPsSubscriptionITF>());

  /**
   * Daemon thread for delayed retries; its tasks re-enter through requestTps and
   * requestClosingVols.
   */
  private Timer retrialTimer_ = new Timer( "IA-Pricescan-Retrial", true);
  /**
   * Last retry delay per conid/sid pair. An entry is removed when the server publishes or rejects
   * the pair, so a later miss starts again at INITIAL_WAITING_TIME.
   */
  private Map<ConidWithSid, Long> retrialTimes_ = Collections.synchronizedMap(new HashMap<ConidWithSid, Long>());
  
  /**
   * Holds the "URL" entry plus other entries that download sends as HTTP request headers; set to
   * null after an unauthorized reply.
   */
  private Properties pscansrvUrl_; // protocol dependent
  /**
   * Set to -1 when a custom HTTP URL is configured.
   */
  private int rawPscansrvPort_; // raw tcp
  private boolean useHTTP_ = true;
  /**
   * XDR needs no configure command in the request; any other encoding adds one.
   */
  private PscanEncode encode_ = PscanEncode.XDR;
  
  private State initialized_ = State.Initializing;
  private int maxInit_ = MAX_INIT_RETRY;

  
  private String user_;
  
  private String account_;
  
  
  /**
   * The constructor only schedules init on the notifier thread, so it returns before the server
   * address is known. It then registers an observer that logs every event.
   */
  private PscanTransporter( String user, String account) {
    this.user_ = user;
    this.account_ = account;
    observers_ = new ArrayList<PscanTransporterObserverITF>();
    
    notifier_.execute( new Runnable() {
      @Override
      public void run() {
        init();
      }
    });
    this.addPscanTransporterObserver( new PscanTransporterObserverITF() {
      @Override
      public void onTPSRejected( PscanServerType queryType, String sid, ContractID conid, String reason) {
        LogWriter.Info( PscanTransporter.this,  queryType, "PScan rejected", sid, conid, reason);
      }
      @Override
      public void onTPSReady( PscanServerType queryType, String sid, List<TheoreticalPriceSet> tps) {
        StringBuilder buf = new StringBuilder();
        buf.append('[').append(' ');
        for (TheoreticalPriceSet t : tps) {
          buf.append(t.getConid());
          buf.append(",");
        }
        // Drops the trailing comma. With an empty list it removes the space after '[' instead: "[
        // " becomes "[", and the result is "[]".
        buf.setLength( buf.length() - 1);
        buf.append("]");
        LogWriter.Info( PscanTransporter.this,  queryType, "PScan ready", sid, buf.toString());
      }
      @Override
      public void onClosingVolReady( PscanServerType queryType, Map<ContractID, Double> volByConid) {
        LogWriter.Info( this,  "ClosingVolReady", Arrays.toString( volByConid.keySet().toArray()));
      }
    });
    
  }


  /**
   * Called from download on HTTP 401. It acts only in state OK, so several rejected requests in
   * flight schedule a single re-init. Nulling the URL makes later downloads requeue their
   * subscriptions instead of sending them.
   */
  private synchronized void onUnauthorizedResponse() {
    if (initialized_ == State.OK) {
       LogWriter.Warn( this, "Denied service because of unauthorized connection!");
       initialized_ = State.Initializing;
       this.pscansrvUrl_ = null;
       this.notifier_.execute( new Runnable() {
         @Override
         public void run() {
            init();
         }
       });
    }
  }
  
  
  /**
   * Runs on the notifier thread and resolves server address, encoding and transport. On a missing
   * URL it waits two seconds and calls itself, keeping the monitor for the whole chain, so
   * synchronized methods such as addPscanTransporterObserver wait until it ends. On success it
   * resets the attempt counter and refreshes any queue that filled while initializing.
   */
  private synchronized void init() {
    if (initialized_ == State.OK) {
      LogWriter.Info( this, "Already initialized service...");
      return;
    }
    // A Failed state, or a counter below zero, falls through to the final branch.
    if (initialized_ == State.Initializing && maxInit_ >= 0) {
      // create
      IaAdapterIf ia = Directory.getInstance().getIaAdapter();
      if (ia == null) {
        LogWriter.Error( this, "Missing IA!");
        initialized_ = State.Failed;
        return;
      }
      pscansrvUrl_ = ia.getPscanSrvURL();
      if (pscansrvUrl_ == null) {
        LogWriter.Warn( this, "Missing IA pscan URL!");
        pscansrvUrl_ = new Properties();
      }
     
      // Upper-cased so a lower-case value such as "xdr" still matches the enum constant. The
      // default is the current encoding name.
      String encode = pscansrvUrl_.getProperty(SYSTEM_PROPERT_PSCANSRV_ENCODE,  encode_.name()).toUpperCase();
      String url = pscansrvUrl_.getProperty( SYSTEM_PROPERT_CUSTOM_PSCANSRV);
  
      if (encode != null) {
        try {
          // valueOf throws for an unknown name; encode_ then keeps its previous value.
          this.encode_ = PscanEncode.valueOf( encode);
          LogWriter.Info( this, "PscanTransporter encoding: "+encode_);
        } catch (Exception e) {
          LogWriter.Warn( this, "Abortive trying to override encoding to ", encode, "using default:", encode_);
        }
      } else {
        LogWriter.Info( this, "PscanTransporter using default encoding: "+encode_);
      }
      String psfmt = System.getProperty( SYSTEM_PROPERT_PSCAN_ENCODE_FORMAT);
      if (psfmt != null) {
        try {
          this.encodingFormat_ = DynPsConstants.PscanEncodeFormat.getEncodeFormat( Integer.parseInt(psfmt));
        } catch (Exception e) {
          LogWriter.Warn( this, "Abortive trying to override encoding to ", encode, "using default:", encode_);
        }
      }
      LogWriter.Info( this, "PscanTransporter encodingFormat: "+encodingFormat_.getCode());
     
      // A custom value starting with "http" in any case selects HTTP. Anything else is split as
      // host:port for raw TCP; for example "pshost:7000" stores URL "pshost" and port 7000.
      if (url != null) {
        LogWriter.Info( this, "Using custom pscan URL", url);
        pscansrvUrl_.setProperty( "URL", url);
        if (url.toLowerCase().startsWith("http")) {
          useHTTP_ = true;
          rawPscansrvPort_ = -1;
        } else {
          useHTTP_ = false;
          String[] tags = url.split(":");
          pscansrvUrl_.setProperty( "URL", tags[0]);
          rawPscansrvPort_ = Integer.parseInt( tags[1]);
        }
       }
       // Without a URL the attempt counts as failed and another one follows.
       if (pscansrvUrl_.getProperty("URL") == null) {
         LogWriter.Warn( this, "Abortive pscan transporter init, rest retry no: ",maxInit_, pscansrvUrl_.getProperty("ERROR"));
         maxInit_--;
         synchronized (this) {
           try {
             this.wait( 2000);
           } catch (InterruptedException e) {
             LogWriter.Warn( this, e);
           }
           init();
         }
       } else {
         LogWriter.Info( this, "pscansrv transporter is initialized", pscansrvUrl_, rawPscansrvPort_, encode_, (useHTTP_ ? "http" : "raw tcp"));
         initialized_ = State.OK;
         maxInit_ = MAX_INIT_RETRY;
         // Sends the subscriptions that were queued while initialization was pending.
         if (subscriptionsCLS_.size() > 0) {
           refresh( PscanServerType.CLS);
         }
         if (subscriptionsDYN_.size() > 0) {
           refresh( PscanServerType.DYNAMIC);
         }
       }
    } else {
      // Reached in state Failed or once all attempts are used up.
      LogWriter.Error( this, "Maximum retry no for Pscan init is sold out...");
      initialized_ = State.Failed;
    }
  }
  
  
  @Override
  public void requestTps( PscanServerType queryType, String sid, Expiry baseDate, Double undprice, Map<ContractID, DynPscanParams> paramsByConid) {
    LogWriter.Info( this, sid, (baseDate != null ? baseDate.toYYYYMMDD() : "NOW"), undprice, Arrays.toString( paramsByConid.keySet().toArray()));
    // Each chunk of up to MAX_CONID_PER_MESSAGE conids becomes its own subscription, and a single
    // refresh covers them all.
    List<Map<ContractID, DynPscanParams>> list = splitConidSet(paramsByConid);
    for (Map<ContractID, DynPscanParams> conids : list) {
      if (conids.size() > 0) {
        DynPsSubscription dps = new DynPsSubscription( queryType, sid, baseDate, undprice, conids);
        getSubscriptionListReference( queryType).add( dps);
        LogWriter.Debug( this, "pscansrv request", dps.getCommand());
      }
    }
    refresh( queryType);
  }

  @Override
  public void requestClosingVols( PscanServerType queryType, Set<ContractID> conids) {
    // Queued as one subscription regardless of size; refresh gives each of its conids a weight of
    // 0.1.
    CLVolSubscription sub = new CLVolSubscription( queryType, conids);
    getSubscriptionListReference( queryType).add( sub);
    refresh( queryType);
  }

  // dynamic

  @Override
  public void requestTps( PscanServerType queryType, String sid, Expiry baseDate, Double undprice, Set<ContractID> conids) {
    // Conids without parameters are mapped to DynPscanParams.NULL_PARAM.
    requestTps( queryType, sid, baseDate, undprice, getConidsWithoutVolatility( conids));
  }


  // closing
  
  @Override
  public void requestTps( PscanServerType queryType, String sid, Set<ContractID> conids) {
    // The closing form passes null base date and underlying price.
    requestTps( queryType, sid, null, null, getConidsWithoutVolatility( conids));
  }


  private Map<ContractID, DynPscanParams> getConidsWithoutVolatility( Set<ContractID> conids) {
    HashMap<ContractID, DynPscanParams> map = new HashMap<ContractID, DynPscanParams>( conids.size());
    for (ContractID conid : conids) {
      map.put( conid, DynPscanParams.NULL_PARAM);
    }
    return map;
  }


  @Override
  public synchronized void addPscanTransporterObserver( PscanTransporterObserverITF observer) {
    observers_.add( observer);
  }


  @Override
  public synchronized void removePscanTransporterObserver( PscanTransporterObserverITF observer) {
    observers_.remove( observer);
    
  }

  
  /**
   * Runs on the notifier thread. Observers are copied under the lock and called from last to
   * first, so observers added later hear the event before earlier ones. The constructor's logging
   * observer therefore runs last.
   */
  private void notifyOnTPSReady( final PscanServerType type, final String sid, final List<TheoreticalPriceSet> tps) {
    notifier_.execute( new Runnable() {
      @Override
      public void run() {
        Object[] observers;
        synchronized (PscanTransporter.this) {
          observers = observers_.toArray();
        }
        for (int i = observers.length - 1; i >= 0; --i) {
          ((PscanTransporterObserverITF) observers[i]).onTPSReady( type, sid, tps);
        }
      }
    });
  }


  private void notifyOnTPSRejected( final PscanServerType type, final String sid, final ContractID conid, final String reason) {
    notifier_.execute( new Runnable() {
      @Override
      public void run() {
        Object[] observers;
        synchronized (PscanTransporter.this) {
          observers = observers_.toArray();
        }
        for (int i = observers.length - 1; i >= 0; --i) {
          ((PscanTransporterObserverITF) observers[i]).onTPSRejected( type, sid, conid, reason);
        }
      }
    });
  }
  
  private void notifyOnVolReady( final PscanServerType type, final Map<ContractID, Double> volByConid) {
    notifier_.execute( new Runnable() {
      @Override
      public void run() {
        Object[] observers;
        synchronized (PscanTransporter.this) {
          observers = observers_.toArray();
        }
        for (int i = observers.length - 1; i >= 0; --i) {
          ((PscanTransporterObserverITF) observers[i]).onClosingVolReady( type, volByConid);
        }
      }
    });
  }
  
  /**
   * Any type other than DYNAMIC shares the CLS thread.
   */
  private Executor getExecutor( PscanServerType serverType) {
    if (PscanServerType.DYNAMIC == serverType) {
      return downloaderDYN_;
    }
    return downloaderCLS_;
  }
  
  private List<DynPsSubscriptionITF> getSubscriptionListReference( PscanServerType serverType) {
    if (PscanServerType.DYNAMIC == serverType) {
      return subscriptionsDYN_;
    }
    return subscriptionsCLS_;
  }
  
  
  /**
   * Submits a drain task to the type's downloader. Subscriptions are taken from the head one at a
   * time. Closing volatility and closing price-set subscriptions are merged into sets, so
   * duplicate conids collapse; other subscriptions go in as they are. A batch is sent when the
   * weight passes 200 or the queue is empty. For example, two subscriptions of 100 conids each
   * reach a weight of 200 only with the queue empty, so both travel in one request. Later refresh
   * tasks that find the queue empty return at once.
   */
  private void refresh( final PscanServerType type) {
    getExecutor( type).execute( new Runnable() {
      @Override
      public void run() {
        List<DynPsSubscriptionITF> subscriptions = getSubscriptionListReference( type);
        if (subscriptions.size() == 0) {
          return; // ensure that there is a new thing to retrieve and process
        }
        if (initialized_ == State.OK) {
          List<DynPsSubscriptionITF> toDownload = new ArrayList<DynPsSubscriptionITF>();
          double count = 0;
          Set<ContractID> clsPscanConids = null;
          Set<ContractID> clsVolConids = null;
          while (subscriptions.size() > 0) {
            long startTime = System.currentTimeMillis();
            // Subscriptions requeued by download during this loop keep it running, so they are
            // retried without a new refresh.
            DynPsSubscriptionITF dps = subscriptions.remove( 0);
            if (dps != null) {
              // At 0.1 each, 2001 closing volatility conids alone pass the threshold.
              if (DynPsConstants.CLOSING_SCENARIO_VOL_TAG.equals(dps.getSid())) {
                count += 0.1 * dps.getConids().size();
                if (clsVolConids == null) {
                  clsVolConids = new HashSet<ContractID>( dps.getConids());
                } else {
                  clsVolConids.addAll( dps.getConids());
                }
              } else if (DynPsConstants.CLOSING_SCENARIO_TPS_TAG.equals(dps.getSid())) {
                 count += dps.getConids().size();
                 if (clsPscanConids == null) {
                   clsPscanConids = new HashSet<ContractID>( dps.getConids());
                 } else {
                   clsPscanConids.addAll( dps.getConids());
                 }
              } else {
                count += dps.getConids().size();
                toDownload.add( dps);
              }
              // max conid/request reached
              if (count > APPROXIMATE_PSCAN_PER_REQUEST || subscriptions.size() == 0) {
                if (clsVolConids != null) {
                  toDownload.add( new CLVolSubscription( type, clsVolConids));
                  clsVolConids = null;
                }
                if (clsPscanConids != null) {
                  toDownload.add( new DynPsSubscription( type, DynPsConstants.CLOSING_SCENARIO_TPS_TAG, clsPscanConids));
                  clsPscanConids = null;
                }
                if (toDownload.size() > 0) {
                  download( type, toDownload, 0);
                  // Waits only for the rest of the pacing interval measured from this iteration's
                  // start; a slow download means no sleep.
                  long sleepTime = pacingTime_ + startTime - System.currentTimeMillis();
                  sleep( sleepTime);
                }
                toDownload.clear();
                count = 0;
              }
            }  
            // While the server keeps answering with empty content, every iteration is slowed by
            // the current back-off.
            if (!isServerOK_) {
              long sleepTime = waitingServerTime_ + startTime - System.currentTimeMillis();
              sleep( sleepTime);
            }
          }
        } else {
          // we keep the postponed subscriptions until valid url
          LogWriter.Warn( this, "Pscan is not initialized!", type, "Pending subscriptions", subscriptions.size());
        }
      }

    });
  }



  /**
   * Non-positive durations return at once; an interruption is logged and ends the sleep early.
   */
  private void sleep( long sleepTime) {
    if (sleepTime > 0) {
      try {
        Thread.sleep( sleepTime);
      } catch (InterruptedException e) {
        LogWriter.Warn( this, "Interrupted");
      }
    }
  }


  /**
   * Sends one batched request and handles the reply. On success readAndProcessInput delivers the
   * results. HTTP 401 triggers re-init and an empty 200 triggers back-off; both requeue the batch.
   * Other HTTP errors and I/O exceptions reject every conid of the batch. trying counts the
   * retries after a -1 response code.
   */
  private void download( PscanServerType serverType, List<DynPsSubscriptionITF> toDownload, int trying) {
    long timeStart = 0; // made to catch error
    long timeReq = 0;
    long timeResp = 0;
    int lengthReq = 0;
    long[] downStat = null; 
    LogWriter.Info( this, "Download start");
    // Read once, so a concurrent onUnauthorizedResponse nulling the field does not change this
    // attempt.
    Properties pscansrvUrl = usedURL();
    try {
      if (pscansrvUrl == null) {
        // The requeued batch stays pending, because the new refresh finds the state not OK; init
        // refreshes both queues once it succeeds.
        if (this.initialized_ == State.Initializing) {
          getSubscriptionListReference( serverType).addAll( toDownload);
          refresh( serverType);
          return;
        } else {
          reportGeneralError( serverType, toDownload, "Missing pscansrv URL");
          return;
        }
      }
      timeStart = System.currentTimeMillis();
      if (useHTTP_) {
        // http
        URL url = new URL( pscansrvUrl.getProperty( "URL"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod( "POST");
        
        // Every entry other than "URL" becomes an HTTP request header, including any override keys
        // present in the properties.
        for (Entry<Object, Object> e : pscansrvUrl.entrySet()) {
          if (!"URL".equals(e.getKey())) {
            conn.setRequestProperty( e.getKey().toString(), e.getValue().toString());
          }
        }
        conn.setDoOutput( true);
        OutputStream os = conn.getOutputStream();
        // The body is written before getResponseCode, which sends the request and reads the
        // status.
        String req = sendRequest(serverType, toDownload, os);
        timeReq = System.currentTimeMillis();
        lengthReq = req!= null? req.getBytes().length : 0;
        // HttpURLConnection reports -1 when the reply has no valid HTTP status line.
        int responseCode = conn.getResponseCode();
        timeResp = System.currentTimeMillis();
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
          // sepcial case to unauth
          onUnauthorizedResponse();
          getSubscriptionListReference( serverType).addAll( toDownload);
        } else if (responseCode != HttpURLConnection.HTTP_OK) {
          // Retried recursively with the same batch. After trying reaches 3 the whole batch is
          // rejected.
          if (responseCode == -1) {
            // special case that includes the header issue
            if (trying < RETRY_ON_HTTP_HEADER_ERROR) {
              int nextTry = trying + 1; 
              LogWriter.Warn( this, "HTTP header problem, retry " + nextTry);
              os.close();
              conn.disconnect();
              download( serverType, toDownload, nextTry);
              return;
            } else {
              LogWriter.Error( this, "HTTP header problem / Max trying no is occured");
              reportGeneralError( serverType, toDownload, "Error during server (" + pscansrvUrl + ") connection: " + responseCode + " / " + conn.getResponseMessage());
            }
          } else {
            LogWriter.Error( this, responseCode, (req!=null ? req.length() : "null"), conn.getResponseMessage());
            reportGeneralError( serverType, toDownload, "Error during server (" + pscansrvUrl + ") connection: " + responseCode + " / " + conn.getResponseMessage());
          }
        } else {
          // getContentLength is -1 when the length is unknown, so only an explicit zero length
          // counts as missing content.
          if (conn.getContentLength() != 0) {
            isServerOK_ = true;
            waitingServerTime_ = INITIAL_WAITING_TIME;
            InputStream is = (InputStream) conn.getContent();
            downStat = this.readAndProcessInput( serverType, is, toDownload);
          } else {
            isServerOK_ = false;
            // Back-off sequence 2s, 4s, 8s and so on, clamped to 15 minutes.
            waitingServerTime_ *= 2;
            LogWriter.Warn( this, "Missing content! increased waiting time: ", waitingServerTime_);
            if (waitingServerTime_ > MAX_WAITING_TIME) {
              waitingServerTime_ = MAX_WAITING_TIME;
            }
            getSubscriptionListReference( serverType).addAll( toDownload);
          }
        }
        conn.disconnect();
      } else {
        // raw tcp socket
        Socket socket = new Socket( pscansrvUrl.getProperty( "URL"), rawPscansrvPort_);
        OutputStream os = socket.getOutputStream();
        String req = sendRequest(serverType, toDownload, os);
        timeReq = System.currentTimeMillis();
        lengthReq = req!= null? req.getBytes().length : 0;
        // response
        InputStream is = socket.getInputStream();
        timeResp = System.currentTimeMillis();
        downStat = readAndProcessInput( serverType, is, toDownload);
        socket.close();
      }
    } catch (UnknownHostException e) {
      reportGeneralError( serverType, toDownload, "UnknownHostException: " + e.getMessage());
    } catch (IOException e) {
      reportGeneralError( serverType, toDownload, "IOException: " + e.getMessage());
    }
    // Timing fields left at zero show how far a failed attempt got; for example, a zero timeReq
    // gives a negative request time.
    long timeEnd = System.currentTimeMillis();
    if (LOG_DOWNLOAD_STATISTICS) {
      StringBuilder sb = new StringBuilder();
      sb.append("Dynspssrv ").append(toDownload.size()).append( " ").append( serverType);
      sb.append( " commands | request ").append( lengthReq).append( " bytes / ").append( (timeReq - timeStart)); 
      sb.append( " ms | response ").append( (timeResp - timeReq));
      sb.append( " ms | ");
      if (downStat != null) {
        sb.append( "downloaded ").append( downStat[0]).append( " bytes / ").append( downStat[1]);
        sb.append( " ms | parsed ").append( downStat[2]).append( " ms | ");
      } else {
        sb.append( "missing data! | ");
      }
      sb.append( "Total process ").append( (timeEnd - timeStart)).append(" ms");
      Directory.getInstance().getIaAdapter();
      LogWriter.Info( this, sb.toString());
    }
    LogWriter.Info( this, "Download end");
  }


  /**
   * Writes the complete ASCII request and flushes it. The returned command string is used only for
   * the logged request length.
   */
  private String sendRequest( PscanServerType type, List<DynPsSubscriptionITF> toDownload, OutputStream os) throws IOException, UnsupportedEncodingException {
    // build request
    String command = getRequestMessage( type, toDownload);
    LogWriter.Debug( this, "pscansrv request", type, toDownload);
    byte[] rawCommand = command.getBytes( "ASCII");
    os.write( rawCommand);
    os.flush();
    LogWriter.Info( this, "Pscan request is sent", rawCommand.length, "bytes");
    return command;
  }
  

  /**
   * Returns downloaded bytes, read time and parse time in milliseconds. Each answered conid/sid
   * pair is removed from a lookup built from the batch. Published sets are grouped by sid, and
   * each group is passed to observers once, after all commands. Pairs still unanswered are retried
   * on the timer or rejected.
   */
  private long[] readAndProcessInput( PscanServerType type, InputStream is,List<DynPsSubscriptionITF> toDownload) throws IOException {
    long[] statistics = new long[3];
    long timeStart = 0;
    int input = -1;
    boolean rawTCP = !useHTTP_;
    ByteArrayList downloaded = new ByteArrayList( 1024);
    timeStart = System.currentTimeMillis();
    byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
    // Reads in chunks of DOWNLOAD_BUFFER_SIZE; over HTTP it reads until the server closes the
    // stream.
    while ((input = is.read( buffer)) != -1) {
      downloaded.add( buffer, input);
      if (rawTCP && downloaded.endsWith( PsResponseMessage.SESSION_END)) {
        // on raw tcp the stream is not closed by the server,
        // so reading stops at the END of the session
        break;
      }
    }
    
    long timeEnd = System.currentTimeMillis();
    statistics[0] = downloaded.getSize();
    statistics[1] = timeEnd - timeStart;

    downloaded.trimToSize();
    byte[] inputMessage = downloaded.getBackArray();
    downloaded = null;
    timeStart = System.currentTimeMillis();
    PsResponseMessage rm = new PsResponseMessage( inputMessage, this.encode_);
    // TODO check hasConid in responseMessage to avoid repetition
    long parseEnd = System.currentTimeMillis();
    statistics[2] = parseEnd - timeStart;
    
    // Sids accepted by isClosingSubscriptionTag are keyed under CLOSING_SCENARIO_TPS_TAG. Replies
    // must use that sid to match, or the pair counts as unanswered.
    Map<ConidWithSid, DynPsSubscriptionITF> subscriptions = getConidsWithSids( toDownload); // fast remove

    HashMap<String, List<TheoreticalPriceSet>> resultTPSMap = new HashMap<String, List<TheoreticalPriceSet>>();
    commandLoop:
    for (PsResponseCommand prc : rm.getCommandList()) {
      switch (prc.getType()) {
        case CLVOL:
          Map<ContractID, Double> volByConid = prc.getVolByConid();
          // An empty volatility map notifies no one and answers no pair.
          if (volByConid.size() > 0) {
            this.notifyOnVolReady( type, volByConid);
            // remove calculated closing vols
            for (ContractID conid : volByConid.keySet()) {
              ConidWithSid id = new ConidWithSid( conid, DynPsConstants.CLOSING_SCENARIO_VOL_TAG);
              subscriptions.remove( id);
              retrialTimes_.remove( id);
            }
          }
          break;
        case REJECT:
          // A reply for an unrequested pair is logged, but observers are still notified.
          if (subscriptions.remove( prc.getId()) == null) {
            LogWriter.Warn( this, "pscansrv rejected a not requested sid/conid", prc.getId());
          }
          retrialTimes_.remove( prc.getId());
          this.notifyOnTPSRejected( type, prc.getSid(), prc.getConid(), prc.getReason());
          break;
        case PUBLISH:
          // notify on new Set
          List<TheoreticalPriceSet> tpsList = resultTPSMap.get( prc.getSid());
          if (tpsList == null) {
            tpsList = new ArrayList<TheoreticalPriceSet>();
            resultTPSMap.put( prc.getSid(), tpsList);
          }
          TheoreticalPriceSet tps = prc.getTps();
          // The base price type comes from the server type of this request before the set reaches
          // observers.
          tps.setBasePriceType( type.getBasePriceType());
          tpsList.add( prc.getTps());
          if (subscriptions.remove( prc.getId()) == null) {
            LogWriter.Warn( this, "pscansrv published a not requested sid/conid", prc.getId());
          }
          retrialTimes_.remove( prc.getId());
          break;
        // Commands after END are ignored, so their pairs stay unanswered.
        case END:
          // commands after END are not processed
          break commandLoop;
        default:
          LogWriter.Error( this, "Unknown response", prc.getReason());
          break;
      }
    }
    // handle resolution
    for (Entry<String, List<TheoreticalPriceSet>> tpsBySid : resultTPSMap.entrySet()) {
      String sid = tpsBySid.getKey();
      List<TheoreticalPriceSet> tpsList = tpsBySid.getValue();
      this.notifyOnTPSReady( type, sid, tpsList);
    }
    // For a price-set pair the delays run 2s, 4s and so on up to 512s, which makes nine scheduled
    // retries; the tenth miss yields 1024s, above the 15-minute limit, and the pair is rejected.
    // Unanswered closing volatility conids are never rejected here. They are retried together
    // after the smallest delay among all leftovers of this reply.
    if (subscriptions.size() > 0) {
      Set<ContractID> closingVolConids = new HashSet<ContractID>();
      long closingVolWaitTime = MAX_WAITING_TIME;
      for (Entry<ConidWithSid, DynPsSubscriptionITF> e : subscriptions.entrySet()) {
        ConidWithSid id = e.getKey();
        long waitTime = generateRetrialTime( id);
        closingVolWaitTime = Math.min( waitTime, closingVolWaitTime);
        DynPsSubscriptionITF dps = e.getValue();
        if (DynPsConstants.CLOSING_SCENARIO_VOL_TAG.equals(id.getSid())) {
          closingVolConids.add( id.getConId());
        } else {
          if (waitTime > MAX_WAITING_TIME) {
            // forward negative pscansrv response to the observers
            this.notifyOnTPSRejected( type, id.getSid(), id.getConId(), "Max retrials are exceeded without any response");
            retrialTimes_.remove( id);
          } else {
            // retry
            DynPsSubscription subscription = (DynPsSubscription)dps;
            final String sid = subscription.getSid();
            final Expiry baseDate = subscription.getBaseDate();
            final Double undprice = subscription.getUndPrice();
            final Map<ContractID, DynPscanParams> params = new HashMap<ContractID, DynPscanParams>( 1);
            params.put( id.getConId(), subscription.getParameter( id.getConId()));
            LogWriter.Info( this, "retry pscansrv request", id, "after", waitTime, "ms");
            retrialTimer_.schedule( new TimerTask() {
              @Override
              public void run() {
                requestTps( type, sid, baseDate, undprice, params);
              }
            }, waitTime);
          }
        }
      }
      if (!closingVolConids.isEmpty()) {
        // retry closing vol
        retrialTimer_.schedule( new TimerTask() {
          @Override
          public void run() {
            requestClosingVols( type, closingVolConids);
          }
        }, closingVolWaitTime);
      }
    }
    return statistics;
  }


  /**
   * Builds the request message for the given subscriptions, terminated by an END command.
   */
  private String getRequestMessage( PscanServerType type, List<DynPsSubscriptionITF> toDownload) {
    // The server-type command and query prefix are only sent over HTTP; raw TCP starts directly
    // with the configuration.
    StringBuilder sb = new StringBuilder();
    if (useHTTP_) {
      sb.append( type.command());
      sb.append( DynPsConstants.QUERY_PREFIX);
    }
    if (!PscanEncode.XDR.equals( encode_)) {
      sb.append( encode_.getConfigureCommand());
    }
    // User, account and encoding format are sent with every request.
    sb.append( DynPsConstants.generateUserConfig( encodingFormat_, user_, account_));
    
    for (DynPsSubscriptionITF dps : toDownload) {
      sb.append( dps.getCommand());
    }
    // Closes the command list with a session END command, followed by the message delimiters and
    // the command suffix.
    sb.append( DynPsConstants.COMMAND_TAG).append( DynPsConstants.FIELD_TAG_VALUE_DELIMITER).append( DynPsConstants.COMMAND_SESSION_END);
    sb.append( DynPsConstants.FIELD_DELIMITER);
    sb.append(DynPsConstants.MESSAGE_DELIMITER);
    sb.append( DynPsConstants.COMMAND_SUFFIX);
    return sb.toString();
  }

  
  /**
   * Sends one rejection per conid per subscription, using the subscription's own sid.
   */
  private void reportGeneralError( PscanServerType type, List<DynPsSubscriptionITF> failedSubscriptions, String reason) {
    for (DynPsSubscriptionITF dps : failedSubscriptions) {
      for (ContractID conid : dps.getConids()) {
        this.notifyOnTPSRejected( type, dps.getSid(), conid, reason);
      }
    }
  }

  
  /**
   * Splits the conids into maps of at most MAX_CONID_PER_MESSAGE entries.
   */
  private List<Map<ContractID, DynPscanParams>> splitConidSet( Map<ContractID, DynPscanParams> paramsByConid) {
    // An empty map yields an empty list, so requestTps queues nothing but still schedules a
    // refresh.
    List<Map<ContractID, DynPscanParams>> list = new ArrayList<Map<ContractID, DynPscanParams>>();
    Object[] es = paramsByConid.entrySet().toArray();
    Map<ContractID, DynPscanParams> map = null;
    int m = paramsByConid.size();
    for (int i = 0; i < m; ++i) {
      // A new map starts at i = 0, 100, 200 and so on; 250 entries give maps of 100, 100 and 50.
      if (i % MAX_CONID_PER_MESSAGE == 0) {
        map = new HashMap<ContractID, DynPscanParams>();
        list.add( map);
        
      }
      @SuppressWarnings("unchecked")
      Entry<ContractID, DynPscanParams> e = (Entry<ContractID, DynPscanParams>)es[i]; 
      map.put( e.getKey(), e.getValue());
    }
    return list;
  }

  
  /**
   * Convenient method for conid/sid typed result processing, especially for result diversification
   */
  private Map<ConidWithSid, DynPsSubscriptionITF> getConidsWithSids( List<DynPsSubscriptionITF> subscriptions) {
    // When two subscriptions share a conid/sid pair, the later one overwrites the earlier in this
    // map.
    Map<ConidWithSid, DynPsSubscriptionITF> map = new HashMap<ConidWithSid, DynPsSubscriptionITF>();
    for (DynPsSubscriptionITF dps : subscriptions) {
      List<ContractID> conids = dps.getConids();
      String sid = dps.getSid();
      if (DynPsConstants.isClosingSubscriptionTag( sid)) {
        sid = DynPsConstants.CLOSING_SCENARIO_TPS_TAG;
      }
      for (ContractID conid : conids) {
        map.put( new ConidWithSid( conid, sid), dps);
      }
    }
    return map;
  }


  /**
   * Generates retry time of the subscription, doubling it on each call.
   */
  public long generateRetrialTime( ConidWithSid cws) {
    // The first call for a pair returns 2000 ms, and each later call doubles the stored value:
    // 4000, 8000 and so on.
    Long t = retrialTimes_.get( cws);
    if (t == null) {
      t = INITIAL_WAITING_TIME;
    } else {
      t = 2 * t;
    }
    retrialTimes_.put( cws, t);
    return t;
  }
  
  
  /**
   * Null before init succeeds and after an unauthorized reply.
   */
  public Properties usedURL() {
    return pscansrvUrl_;
  }

  
  /**
   * Meaningful only for raw TCP; set to -1 when a custom HTTP URL is configured.
   */
  public int usedPort() {
    return rawPscansrvPort_;
  }

  
  /**
   * True means the HTTP prefix is included in requests and responses are read until the stream
   * ends.
   */
  public boolean isOverHTTP() {
    return useHTTP_;
  }


}

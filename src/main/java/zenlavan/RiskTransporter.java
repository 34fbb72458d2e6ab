/*
 * Runs one background daemon thread that fetches risk scenarios and per-contract risk metrics from
 * an HTTP risk server and hands them to registered observers. Callers queue contract ids with
 * downloadRiskMetrics or ask for scenarios with downloadRiskScenarios; these calls change shared
 * state and wake the worker. The worker's run loop first initializes: it reads the server and
 * statics URLs, downloads the schema files, builds the two readers and probes the server. It then
 * calls download repeatedly; each call posts all queued ids in one batch, parses the multipart
 * reply, notifies observers and then waits on this monitor until more work arrives. Failed metric
 * batches are rescheduled on a Timer with a doubling delay through DownloadMetricsLater tasks,
 * which later cancellations prune, while cancelling an id of the batch in flight raises a volatile
 * flag that stops reading the response.
 */
package zenlavan;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.util.LogWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import calvarel.Directory;
import calvarel.IaAdapterIf;

import jalvatra.api.RiskMeasureITF;
import jalvatra.api.RiskScenarioITF;

public class RiskTransporter extends Thread implements RiskTransporterITF {
	/**
	 * System property keys. The first replaces the "URL" connection property and the second
	 * replaces the statics base URL. When the third is present at all, its value being "true"
	 * decides the switch-off instead of the marker file.
	 */
	private static final String SYSTEM_PROPERTY_CUSTOM_RISKSRV = "risknav.debug.risksrv";
	private static final String SYSTEM_PROPERTY_CUSTOM_STATICS = "risknav.debug.statics";
	private static final String SYSTEM_PROPERTY_SWITCHED_OFF_RISKSRV = "risknav.debug.risksrv.switchedoff";
	
	/**
	 * Start delay of the metric retry back-off. It doubles after each failed batch and returns
	 * here after a successful batch or in checkState; init uses its own start of 2000 ms.
	 */
	private static final long INITIAL_WAIT_ON_ERROR_TIME = 30*1000; // 30 s
	/**
	 * init pre-decrements this counter before testing it, so 5 allows at most 4 initTransporter
	 * attempts.
	 */
	private static final int INIT_RETRY_TIMES = 5;
	/**
	 * realMetricsDownload re-posts for trying values 0, 1 and 2, so one batch can send up to 4
	 * requests before it gives up on a -1 response code.
	 */
	private static final int RETRY_ON_HTTP_HEADER_ERROR = 3;
	
	/**
	 * Worker life cycle: IDLE until run starts, STARTING while (re)initializing, RUNNING during a
	 * download cycle, SLEEPING while waiting for work, FAILED after init gives up, and STOPPED to
	 * end the loop.
	 */
	public enum RiskTransporterState {
	    IDLE, STOPPED, STARTING, FAILED, RUNNING, SLEEPING;
	    
	    /**
	     * RUNNING and SLEEPING both count as initialized; addRiskTransporterObserver and
	     * resetAuthentication act on this test.
	     */
	    public boolean isInitialized() {
	        return this == RUNNING || this == SLEEPING; 
	    }
	}
	
	private static RiskTransporter me = null;
	/**
	 * @return the risk transporter instance
	 */
	public synchronized static RiskTransporterITF getInstance() {
		if (me == null)
			me = new RiskTransporter();
		return me;
	}
	
	/**
	 * Both readers are built once from the local schema files and kept across re-inits. While
	 * either is null, download discards every request.
	 */
	private ScenarioReader scenarioReader_ = null;
	private MetricReader metricReader_ = null;
	
	// default values
	private static final String SCENARIO_DAT = "scenario.dat";
	private static final String SCENARIO_SCHEMA = "scenario.schema.xml";
	private static final String RISKMETRIC_SCHEMA = "riskmetric.schema.xml";
	
	/**
	 * Each is the statics base with a fixed file name appended, so the base must already end with
	 * its path separator.
	 */
	private String scenarioDatUrl_ = null;
	private String scenarioSchemaUrl_ = null;
	private String riskMetricSchemaUrl_ = null;
	
	/**
	 * The "URL" key is the endpoint and an "ERROR" key marks a lookup failure. Every other entry
	 * is sent as an HTTP request header on both the probe and the metric queries.
	 */
	private Properties riskSrvUrl_ = null; // == Ia adapter's getRiskSrvURL() properties value
	
	private ArrayList<RiskTransporterObserverITF> observers_ = null;
	private RiskTransporterState state_ = RiskTransporterState.IDLE;
	private String errorMsg_ = null;
	
	/**
	 * Written without a lock by caller threads; download reads it again after the fetch so that a
	 * cancel made meanwhile suppresses the notification.
	 */
	private boolean downloadScenarios_ = false;
	
	/**
	 * requestSet_ holds ids queued for the next batch and processing_ holds the batch in flight.
	 * Both are synchronized sets because caller threads and the worker touch them concurrently; a
	 * duplicate request collapses into one entry.
	 */
	private Set<ContractID> requestSet_ = null;
	private Set<ContractID> processing_ = null;
	
	/**
	 * Runs the delayed DownloadMetricsLater tasks on its own thread. It is cancelled when run
	 * leaves its loop.
	 */
	private Timer retryTimer_ = null;
	
	/**
	 * Keeps pending retry tasks reachable so that new requests and cancellations can strip ids
	 * from them. A task removes itself when it fires or becomes empty.
	 */
	private List<DownloadMetricsLater> retryTasks_ = null;
	
	private long waitOnErrorTime_ = INITIAL_WAIT_ON_ERROR_TIME;
	
	// interrupt query : true
	private volatile boolean interruptQuery_ = false;
	
	/**
	 * Set once a schema was fetched or a cached copy was found, so a re-init after
	 * resetAuthentication skips the download.
	 */
	private boolean scenarioSchemaDownloaded_ = false;
	private boolean riskMetricSchemaDownloaded_ = false;
	
	/**
	 * All collections and the timer exist before start(), because run and the public methods use
	 * them at once. The thread is a daemon, so it never keeps the JVM alive.
	 */
	private RiskTransporter() {
		this.observers_ = new ArrayList<RiskTransporterObserverITF>();
		
		this.setName("RiskTransporter");
		this.setDaemon(true);
		
		this.requestSet_ = Collections.synchronizedSet(new HashSet<ContractID>());
		this.processing_ = Collections.synchronizedSet(new HashSet<ContractID>());
		this.retryTimer_ = new Timer("RiskTransporter-Retryier");
		this.retryTasks_ = Collections.synchronizedList(new ArrayList<DownloadMetricsLater>());
		
		this.setPriority(Thread.NORM_PRIORITY-2);
		this.start();
	}
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#downloadRiskMetrics(com.ib.jolt.ref.contract.ContractID[])
     */
	public void downloadRiskMetrics(ContractID[] conId) {
		// A null or empty array changes nothing and wakes nobody.
		if (conId == null || conId.length == 0)
			return;
		
		for (int i = 0, m = conId.length; i < m; i++)
			this.requestSet_.add(conId[i]);
		
		// sync with retryTasks_
		final Object[] retries = retryTasks_.toArray();
		for (int i = 0; i < retries.length; i++)
			((DownloadMetricsLater)retries[i]).notRequired(conId);
		
		// Only a sleeping worker needs a notify. A worker busy in download sees the new ids in its
		// end-of-cycle check and does not go to sleep.
		synchronized (this) {
			if (this.state_ == RiskTransporterState.SLEEPING)
				this.notify();
		}
	}
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#addRiskTransporterObserver(zenlavan.RiskTransporterObserverITF)
     */
	public synchronized void addRiskTransporterObserver(RiskTransporterObserverITF observer) {
		// A late observer gets the current outcome at once: initFailed with the stored message
		// when FAILED, initDone when initialized. While IDLE or STARTING it hears nothing until
		// init finishes.
		this.observers_.add(observer);
		
		if (this.state_ == RiskTransporterState.FAILED)
			observer.initFailed(errorMsg_);
		else if (this.state_.isInitialized())
			observer.initDone();
	}
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#downloadRiskScenarios()
     */
	public synchronized void downloadRiskScenarios() {
		// Same wake pattern as downloadRiskMetrics. The inner block re-enters the monitor this
		// method already holds.
		this.downloadScenarios_ = true;
		synchronized (this) {
			if (this.state_ == RiskTransporterState.SLEEPING)
				this.notify();
		}
	}
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#removeRiskTransporterObserver(zenlavan.RiskTransporterObserverITF)
     */
	public synchronized void removeRiskTransporterObserver(RiskTransporterObserverITF observer) {
		this.observers_.remove(observer);
	}	
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#notRequiredRiskMetrics(com.ib.jolt.ref.contract.ContractID[])
     */
	public void notRequiredRiskMetrics(ContractID[] canceledConIds) {
		// A null or empty array is ignored.
		if (canceledConIds == null || canceledConIds.length == 0)
			return;
		
		boolean shouldInterrupt = false;
		for (int i = 0, m = canceledConIds.length; i < m; i++) {
			this.requestSet_.remove(canceledConIds[i]);
			
			// Removing an id from processing_ does two things: that id is skipped when the reply
			// is parsed, and it is not requeued if the batch fails or is interrupted.
			if (processing_.remove(canceledConIds[i]))
				shouldInterrupt = true;
		}
	
		// sync with retryTasks_
		Object[] retries = retryTasks_.toArray();
		for (int i = 0; i < retries.length; i++)
			((DownloadMetricsLater)retries[i]).notRequired(canceledConIds);
		
		// The flag is raised only when a conid from the batch in flight was cancelled. Cancelling
		// conids that are only queued does not abort the current query, nor lower the flag.
		if (shouldInterrupt)
			interruptQuery_ = true;
	}
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#notRequiredRiskScenarios()
     */
	public void notRequiredRiskScenarios() {
		// A plain write; if a fetch is already running, download drops its result because it
		// re-checks this flag afterwards.
		this.downloadScenarios_ = false;
	}

	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#getAuthenticatedURL()
     */
	public Properties getAuthenticatedURL() {
		// no sync, because not an important info
		return riskSrvUrl_;
	}
	
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#resetAuthentication()
     */
	public void resetAuthentication() {
		// no sync: non-important info
		if (this.state_.isInitialized()) {
			boolean notify = this.state_ == RiskTransporterState.SLEEPING;
			this.state_ = RiskTransporterState.STARTING;
			
			if (notify)
				synchronized (this) {
					this.notify();
				}
		}
	}
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#isReady()
     */
	public boolean isReady() {
		// Same test as RiskTransporterState.isInitialized.
		return this.state_ == RiskTransporterState.RUNNING || this.state_ == RiskTransporterState.SLEEPING;
	}

	@Override
	public void run() {
		this.state_ = RiskTransporterState.STARTING;
		
		// environment variable, which is system wide per application instance
		// -> we should read it only once
		boolean switchedOffGlobalRisk = false;
		// Without the system property, the switch-off depends on a marker file named
		// risknav.noglobalrisk in the adapter's environment directory. With the property set, its
		// value alone decides.
		if (System.getProperty(SYSTEM_PROPERTY_SWITCHED_OFF_RISKSRV) == null) {
			final String userDir = Directory.getInstance().getIaAdapter().getEnvironmentDirectory();
			final File file = new File(userDir, "risknav.noglobalrisk");
			switchedOffGlobalRisk = file.exists();
			if (switchedOffGlobalRisk)
				Directory.getInstance().getIaAdapter().logMessage("ZenlaVan: switched off global risk download based on debug file");
		} else {
			switchedOffGlobalRisk = "true".equals(System.getProperty(SYSTEM_PROPERTY_SWITCHED_OFF_RISKSRV, ""));
			Directory.getInstance().getIaAdapter().logMessage("ZenlaVan: switched off global risk download based on system property");
		}
		// When switched off, init never runs and the state stays STARTING, so checkState turns it
		// to FAILED and sends the message to observers. download then finds no readers, drops all
		// requests and sleeps.
		if (switchedOffGlobalRisk)
			errorMsg_ = "Risk server is switched off!";
		else
			this.init();
			
		this.checkState();
		
		// shutdown() sets STOPPED and wakes a thread asleep in wait(); the retry timer ends with
		// the loop.
		while (this.state_ != RiskTransporterState.STOPPED) {
			// Only resetAuthentication puts the state back to STARTING after startup. Each
			// download call sets RUNNING itself, and whether it can fetch anything depends on the
			// readers having been built.
			if (this.state_ == RiskTransporterState.STARTING) {
				this.init();
				this.checkState();
			}
				
			this.download();
		}
		// Stops the retry timer so that no queued DownloadMetricsLater fires after the worker has
		// ended.
		retryTimer_.cancel();
	}
	
	// stops -> state == FAILED
	private void checkState() {
		// Any state but RUNNING counts as failure here. That includes STARTING left after init
		// used up its attempts or was skipped.
		if (this.state_ != RiskTransporterState.RUNNING) {
			this.state_ = RiskTransporterState.FAILED;
			LogWriter.Warn(this, "Abortive trying to ZenlaVan initialization!", errorMsg_);
			this.notifyAboutFailedMsg();
		}
		
		// init set the delay to 2000 ms and doubled it, so the metric back-off is put back to its
		// 30 s start.
		this.waitOnErrorTime_ = INITIAL_WAIT_ON_ERROR_TIME; // reset
	}
	
	private void init() {
		// Trace for four failed attempts: probe goes 4, 3, 2, 1, and the waits are 2, 4, 8 and 16
		// s. The loop ends early when the state leaves STARTING: success sets RUNNING, a missing
		// adapter sets FAILED and shutdown sets STOPPED.
		int probe = INIT_RETRY_TIMES;
		waitOnErrorTime_ = 2000L;
		
		while (this.state_ == RiskTransporterState.STARTING && --probe > 0) {
			if (!this.initTransporter() && this.state_ == RiskTransporterState.STARTING) {
				LogWriter.Warn(this, "ZenlaVan init failed", errorMsg_, "retry later", waitOnErrorTime_, "ms");
				
				 synchronized (this) {
					try {
						// Waits on this monitor, so the notify in shutdown cuts the pause short.
						this.wait(waitOnErrorTime_);
					} catch (InterruptedException e) {
						// not needed to process
					}
					waitOnErrorTime_ *= 2;
				 }
			}
		}
	}
	
	private void download() {
		synchronized (this) {
			// Each cycle starts as RUNNING under the monitor, even after a FAILED init.
			this.state_ = RiskTransporterState.RUNNING;
		}
		
		// Without the readers init() builds, as when it failed or risk is switched off, nothing can
		// be downloaded: the requests are dropped.
		if (this.metricReader_ == null || this.scenarioReader_ == null) {
			this.requestSet_.clear();
			this.downloadScenarios_ = false;
		}
		
		if (this.downloadScenarios_) {
			// A failed fetch returns null with errorMsg_ set; notifyAboutScenarios ignores null,
			// so observers get nothing for it.
			List<RiskScenarioITF> scenarios = this.realScenarioDownload();
			
			if (this.downloadScenarios_) { // check if it was not canceled
				this.downloadScenarios_ = false; // reset
				this.notifyAboutScenarios(scenarios);
			}
		}
		
		if (this.requestSet_.size() > 0) {
			// Each cycle sends everything queued in one POST. Lowering the flag first means only
			// cancels made from now on affect this batch.
			interruptQuery_ = false;
			
			// The queue is snapshotted and emptied, so ids requested during the download collect
			// in requestSet_ for the next cycle.
			Object[] requests = this.requestSet_.toArray();
			this.requestSet_.clear();
			this.processing_.clear(); // just to be sure
			
			// Ids are joined with a trailing comma, for example "12,144,", and the setLength below
			// trims it to "12,144".
			StringBuilder conids = new StringBuilder();
			ContractID id = null;
			for (int k = 0, m = requests.length; k < m; k++) {
				id = (ContractID)requests[k];
				if (id != null) {
					conids.append(id);
					
					this.processing_.add(id);
					
					conids.append(",");
				}
			}
			
			// remove trailing ",":
			conids.setLength(conids.length()-1);
			try {
				// An interrupt and a 401 both arrive as exceptions. Both handlers put processing_
				// back into the queue, which by then excludes cancelled ids, so the rest of an
				// aborted batch is fetched on the next cycle.
				Map<ContractID, RiskMeasureITF[]> metrics = this.realMetricsDownload(conids.toString(), 0);
				
				if (metrics != null) {
					this.notifyAboutMetrics(metrics);
					waitOnErrorTime_ = INITIAL_WAIT_ON_ERROR_TIME; // reset
				} else {
					Directory.getInstance().getIaAdapter().logMessage("Warn: " + this.getErrorMessage());
					
					// retry:
					// any error occured ->
					// we should retry to load the not loadable conids
					DownloadMetricsLater dml = null;
					
					// Only ids still in processing_ are retried; those cancelled during the failed
					// fetch are left out.
					Object[] ids = processing_.toArray();
					ContractID[] failed = new ContractID[ids.length];
					
					for (int i = 0, idCount = ids.length; i < idCount; i++)
						if (ids[i] instanceof ContractID)
							failed[i] = (ContractID)ids[i];
						else
							Directory.getInstance().getIaAdapter().logMessage("WARN: " + ids[i] + " is not ContractId");
					
					ids = null;
					dml = new DownloadMetricsLater(failed);
					
					// The task is registered before it is scheduled, so requests and cancels
					// arriving at once can already prune it.
					retryTasks_.add(dml);
					
					// Repeated doubling can overflow the long to a negative value, and
					// Timer.schedule rejects a negative delay, so the delay goes back to 30 s.
					if (waitOnErrorTime_ < 0) {
						Directory.getInstance().getIaAdapter().logMessage("Warning! Exponential back off waiting time is overflowed! " + waitOnErrorTime_);
						waitOnErrorTime_ = INITIAL_WAIT_ON_ERROR_TIME;
					}
					
					// Successive failed batches wait 30, 60, 120 s and so on, until a successful
					// batch resets the delay.
					retryTimer_.schedule(dml, waitOnErrorTime_);
					
					waitOnErrorTime_ *= 2;
				}
				
			} catch (UserInterruptedException e) {
				// re-add all conids:
				requestSet_.addAll(processing_);
					
			} catch (UnauthorizedException e) {
				// re-add all conids:
				Directory.getInstance().getIaAdapter().logMessage("Warning! Unatuhorized riskrstp connection...");
				// After a 401, the surviving ids are queued again and resetAuthentication moves
				// the state to STARTING. The final check below then skips sleeping and run
				// re-initializes before the next attempt.
				requestSet_.addAll(processing_);
				
				// reset authentication scheme:
				this.resetAuthentication();
			}
			
		}

		// The state is checked again because resetAuthentication() may have moved it to STARTING
		// during the download. In that case the thread must not sleep, so run() can re-init.
		// Checked under the monitor the request methods hold, so a request made meanwhile is seen.
		synchronized (this) {
			if (this.state_ == RiskTransporterState.RUNNING && this.requestSet_.size() == 0 && !this.downloadScenarios_) {
				this.state_ = RiskTransporterState.SLEEPING;
				try {
					// Waits without a timeout. Only a request method, resetAuthentication,
					// shutdown or a retry task that calls downloadRiskMetrics can wake it.
					this.wait();
				} catch (InterruptedException e) {
					errorMsg_ = e.getMessage();
				}
			}
		}
	}
	
	
	// false : any errors occured
	private boolean initTransporter() {
		// Steps run in order: adapter, URLs, schemas, readers, server probe. Each failure sets
		// errorMsg_ and returns false; only a missing adapter also sets FAILED, which ends init's
		// retry loop at once.
		IaAdapterIf ia = Directory.getInstance().getIaAdapter();
		if (ia == null) {
			errorMsg_ = "Missing IaAdapter";
			state_ = RiskTransporterState.FAILED;
			return false;
		}
		
		// The system property wins over the adapter's statics URL. The adapter is still asked,
		// because the default argument is evaluated first.
		String statics = System.getProperty(SYSTEM_PROPERTY_CUSTOM_STATICS, ia.getRiskNavStaticsURL());
		riskSrvUrl_ = ia.getRiskSrvURL();
		
		String risksrvurl = System.getProperty(SYSTEM_PROPERTY_CUSTOM_RISKSRV);
		if (risksrvurl != null) {
			Directory.getInstance().getIaAdapter().errMessage("Using custom risksrv url: " + risksrvurl);
			riskSrvUrl_.setProperty("URL", risksrvurl);
		}
		
		// A null statics base or an "ERROR" entry fails with the adapter's error text appended; a
		// missing "URL" entry fails separately.
		if (statics == null || riskSrvUrl_.getProperty("ERROR") != null) {
			errorMsg_ = "Missing risk URLs; ";
			if (riskSrvUrl_.getProperty("ERROR") != null)
				errorMsg_ += riskSrvUrl_.getProperty("ERROR");
			return false;
		} else if (riskSrvUrl_.getProperty("URL") == null) {
			errorMsg_ = "Missing risksrvr URL! " + riskSrvUrl_;
			return false;
		}
		else
			Directory.getInstance().getIaAdapter().logMessage("RiskTransporter initialization with risksrv (" + riskSrvUrl_ + ") and statics (" + statics + ")");
		
		scenarioDatUrl_ = statics + SCENARIO_DAT;
		scenarioSchemaUrl_ = statics + SCENARIO_SCHEMA;
		riskMetricSchemaUrl_ = statics + RISKMETRIC_SCHEMA;
		
		final String dir = ia.getEnvironmentDirectory();
		int res = SUCCESS;
		
		// A failed schema download still succeeds if an earlier local copy exists, because
		// downloadFile falls back to it.
		if (!scenarioSchemaDownloaded_) {
			res = this.downloadFile(scenarioSchemaUrl_, this.getLocalFilePath(dir, SCENARIO_SCHEMA));
			if (res == FAILED) {
				errorMsg_ = "Abortive trying to download scenario's schema";
				Directory.getInstance().getIaAdapter().logMessage("Initialization failed: " +errorMsg_);
				return false;
			}
			
			scenarioSchemaDownloaded_ = true;
		}
		
		if (!riskMetricSchemaDownloaded_) {
			res = this.downloadFile(riskMetricSchemaUrl_, this.getLocalFilePath(dir, RISKMETRIC_SCHEMA));
			if (res == FAILED) {
				errorMsg_ = "Abortive trying to download riskmetric's schema";
				Directory.getInstance().getIaAdapter().logMessage("Initialization failed: " +errorMsg_);
				return false;
			}
			
			riskMetricSchemaDownloaded_ = true;
		}
		
		
		// Readers survive re-inits, so after resetAuthentication only the URLs, the missing
		// schemas and the server probe are redone.
		if (this.metricReader_ == null)
			try {
				metricReader_ = new MetricReader(new File(this.getLocalFilePath(dir, RISKMETRIC_SCHEMA)));
			} catch (FileNotFoundException e) {
				errorMsg_ = "Downloaded metric schema is not found";
				Directory.getInstance().getIaAdapter().logMessage("Initialization failed: " +errorMsg_);
				return false;
			} catch (InvalidPropertiesFormatException e) {
				errorMsg_ = "Bad metric schema format";
				Directory.getInstance().getIaAdapter().logMessage("Initialization failed: " +errorMsg_);
				return false;
			} catch (IOException e) {
				errorMsg_ = "Error during the metric schema reading " + e;
				Directory.getInstance().getIaAdapter().logMessage("Initialization failed: " +errorMsg_);
				return false;
			}
		
		if (this.scenarioReader_ == null)
			try {
				scenarioReader_ = new ScenarioReader(new File(this.getLocalFilePath(dir, SCENARIO_SCHEMA)));
			} catch (FileNotFoundException e) {
				errorMsg_ = "Downloaded scenario schema is not found";
				Directory.getInstance().getIaAdapter().logMessage("Initialization failed: " +errorMsg_);
				return false;
			} catch (InvalidPropertiesFormatException e) {
				errorMsg_ = "Bad scenario schema format";
				Directory.getInstance().getIaAdapter().logMessage("Initialization failed: " +errorMsg_);
				return false;
			} catch (IOException e) {
				errorMsg_ = "Error during the scenario schema reading " + e;
				Directory.getInstance().getIaAdapter().logMessage("Initialization failed: " +errorMsg_);
				return false;
			}
		
		// The probe's message is already in errorMsg_.
		if (!this.risksrvConnectionOK()) {
			Directory.getInstance().getIaAdapter().logMessage("Initialization failed: " +errorMsg_);
			return false;
		}
		
		// RUNNING is set before the observers hear initDone, so an observer that checks isReady in
		// its callback sees true.
		this.state_ = RiskTransporterState.RUNNING;
		this.notifyAboutInitDone();
		
		Directory.getInstance().getIaAdapter().logMessage("Initialization done");
		return true;
	}
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#shutdown()
     */
	public void shutdown() {
		// Sets STOPPED under the monitor and wakes a worker sleeping in download or pausing in
		// init. A worker in the middle of a download finishes that cycle, finds the state is not
		// RUNNING, does not sleep, and leaves the loop.
		synchronized (this) {
			this.state_ = RiskTransporterState.STOPPED;
			errorMsg_ = "Stopped";
			this.notify();
		}
	}
	
	private void notifyAboutFailedMsg() {
		Object[] observers;
		synchronized (this) {
			// The list is snapshotted under the lock and the callbacks run outside it, on the
			// worker thread. This lets an observer add or remove observers from within a callback;
			// the newest observer is called first.
			observers = this.observers_.toArray();
		}
		for (int i = observers.length-1; i >= 0 ; i--)
			((RiskTransporterObserverITF)observers[i]).initFailed(errorMsg_);
	}
	
	private void notifyAboutInitDone() {
		Object[] observers; 
		synchronized (this) {
			observers = this.observers_.toArray();
		}
		for (int i = observers.length-1; i >= 0 ; i--)
			((RiskTransporterObserverITF)observers[i]).initDone();
	}
	
	private void notifyAboutScenarios(List<RiskScenarioITF> scenarioList) {
		if (scenarioList == null)
			return;
		
		Object[] observers;
		synchronized (this) {
			observers = this.observers_.toArray();
		}
		for (int i = observers.length-1; i >= 0 ; i--)
			((RiskTransporterObserverITF)observers[i]).onRiskScenarioDownloaded(scenarioList);
	}
	
	/**
	 * All observers receive the same map instance.
	 */
	private void notifyAboutMetrics(Map<ContractID, RiskMeasureITF[]> metrics) {
		if (metrics == null)
			return;
		
		Object[] observers;
		synchronized (this) {
			observers = this.observers_.toArray();
		}
		// map => no sync modification -> no need to clone 
		for (int i = observers.length-1; i >= 0 ; i--)
			((RiskTransporterObserverITF)observers[i]).onRiskMetricsDownloaded(metrics);
	}
	
	/**
	 * Result codes compared against the return value of the adapter's downloadFileIfNewer.
	 */
	private static final int FAILED = 1;
	private static final int SUCCESS = 0;
	
	private int downloadFile(String url, String file) {
		final IaAdapterIf ia = Directory.getInstance().getIaAdapter();
		
		int ret = FAILED;
		try {
			// An exception from the adapter counts as FAILED.
			ret = ia.downloadFileIfNewer(url, file);
		} catch (Exception e) {
			ia.logMessage("ERROR: " + e);
		}
		
		if (ret == FAILED) {
			// check if here is a cached file 
			final File local = new File(file);
			
			// An existing earlier copy counts as success, so init and scenario loading keep
			// working while the server is unreachable.
			if (local.exists()) {
				Directory.getInstance().getIaAdapter().logMessage("Warning! Using local copy... " + url + " is not available, but " + file + " exists.");
				ret = SUCCESS;
			}
		}
		
		return ret;
	}
	
	private String getLocalFilePath(String dir, String file) {
		return new File(dir, file).getAbsolutePath();
	}
	
	// false : any errors occured
	private boolean risksrvConnectionOK() {
		try {
			final URL url = new URL(riskSrvUrl_.getProperty("URL"));
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			
			// set authentication and other attributes:
			for (Map.Entry<Object, Object> e: riskSrvUrl_.entrySet()) {
				if (!"URL".equals(e.getKey()))
					conn.setRequestProperty(e.getKey().toString(), e.getValue().toString());
			}
				
			conn.setDoOutput(true);
			final OutputStream os = conn.getOutputStream();
			// The body is "conids=0" followed by a blank line.
			os.write(("conids=" + 0 + "\r\n\r\n").getBytes("ASCII")); // check params
			os.flush(); // should do this before closing, somehow it function on teh server
			
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorMsg_ = "Error during risksrv (" + riskSrvUrl_ + ") connection: " + conn.getResponseCode() + " / " + conn.getResponseMessage();
				return false;
			}
			os.close();
			return true;
		} catch (UnknownHostException e) {
			errorMsg_ = "Unknown host: " + riskSrvUrl_;
			return false;
		} catch (ConnectException e) {
			errorMsg_ = "Connection problem with risksrv: " + e.toString();
			return false;
		} catch (IOException e) {
			errorMsg_ = "Error with risksrv: " + e.toString();
			return false;
		} 
	}
	
	// null : any errors occured
	private List<RiskScenarioITF> realScenarioDownload() {
		final IaAdapterIf ia = Directory.getInstance().getIaAdapter();
		// scenario.dat is saved into the environment directory, or an older copy there is used,
		// and then parsed by scenarioReader_.
		final String file = this.getLocalFilePath(ia.getEnvironmentDirectory(), SCENARIO_DAT);
		
		int res = downloadFile(scenarioDatUrl_, file);
		
		if (res == SUCCESS) {
			try {
				return scenarioReader_.getScenariosFromFile(new File(file));
			} catch (FileNotFoundException e) {
				errorMsg_ = "Don't find the downloaded file: " + file;
				return null;
			}
		} else
			errorMsg_ = "Abortive trying to download scenario.dat";
		
		return null;
	}
	
	// null : any errors occured
	private Map<ContractID,RiskMeasureITF[]> realMetricsDownload(final String conids, // format: "12,144,233,-12" ...
																final int trying) throws UserInterruptedException, UnauthorizedException {
			// Timing fields stay 0 unless the body is read, so a failed call logs zeros.
			long startTime = System.currentTimeMillis();
			long downloadTime = 0;
			int downloadSize = 0;
			long parseTime = 0;
			int conidNo = 0;
		
			Map<ContractID,RiskMeasureITF[]> result = null;
			
			try {
				final URL url = new URL(riskSrvUrl_.getProperty("URL"));
	
				final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				
				// set authentication and other attributes:
				for (Map.Entry<Object, Object> e: riskSrvUrl_.entrySet()) {
					if (!"URL".equals(e.getKey()))
						conn.setRequestProperty(e.getKey().toString(), e.getValue().toString());
				}
				conn.setDoOutput(true);
				
				final OutputStream os = conn.getOutputStream();
				os.write(("conids=" + conids + "\r\n\r\n").getBytes("ASCII")); // check params
				os.flush(); // should do this before closing, somehow it function on teh server
				
				final int response = conn.getResponseCode();
				
				// A 401 leaves through UnauthorizedException so that download can requeue the
				// batch and reset authentication.
				if (response == HttpURLConnection.HTTP_UNAUTHORIZED) {
					conn.disconnect();
					throw new UnauthorizedException();
				}
				
				if (response != HttpURLConnection.HTTP_OK)
					if (response == -1) { // Important HTTP_HEADER problem!
						if (trying < RETRY_ON_HTTP_HEADER_ERROR) { // check it on the server side too!!!
							Directory.getInstance().getIaAdapter().logMessage("Warning: HTTP header problem, retry " + (trying+1));
							os.close();
							conn.disconnect();
							return realMetricsDownload(conids, trying+1);
						} else {
							Directory.getInstance().getIaAdapter().logMessage("Error: HTTP header problem");
							errorMsg_ = "Max trying no is occured";
						}
					} else {
						Directory.getInstance().getIaAdapter().logMessage("Error: " + conn.getResponseMessage());
						errorMsg_ = "Error during server (" + riskSrvUrl_ + ") connection: " + conn.getResponseCode() + " / " + conn.getResponseMessage();
					}
				else {
					// The multipart boundary is taken from the Content-Type header; without
					// "boundary=" the result is null with the header in the message.
					String boundary = conn.getContentType();
					final int boundaryIndex = boundary.indexOf("boundary=");
					if (boundaryIndex >= 0) {
						final int closingQuoteIndex = boundary.lastIndexOf('"');
						// The offset 10 skips "boundary=" plus the opening quote, and the text
						// ends at the last '"'. Example: multipart/mixed; boundary="abc" gives
						// abc. An unquoted boundary runs from offset 9 to the next ';' or the end.
						if (closingQuoteIndex > boundaryIndex)
							boundary = boundary.substring(boundaryIndex+10, closingQuoteIndex);
						else
							boundary = boundary.substring(boundaryIndex+9).split(";")[0].trim();
						
						final InputStream is = (InputStream)conn.getContent();
						
						// TODO: get content length during MetricReader & reuse it!
						
						int input = -1;
						ByteArrayList downloaded = new ByteArrayList(1024);
						// stop reading as soon as the query is interrupted
						while (!interruptQuery_ && (input = is.read()) != -1)
							downloaded.add((byte)input);
						
						if (interruptQuery_)
							throw new UserInterruptedException();
						
						downloaded.trimToSize();
						byte[] inputMessage = downloaded.getBackArray();
						downloaded = null;
						
						long t = System.currentTimeMillis();
						downloadTime = t - startTime;
						downloadSize = inputMessage.length;
						
						startTime = System.currentTimeMillis();
						
						// The reply is split at the boundary into parts, indexed from 0 to
						// getPartNo()-1, each giving a contract id and a data stream.
						ResponseMessage rm = new ResponseMessage(inputMessage, boundary.getBytes());
						
						result = new HashMap<ContractID, RiskMeasureITF[]>();
						
						for (int p = 0, m = rm.getPartNo(); p < m; p++) {
							final ContractID id = rm.getContractID(p);
							
							// skip the unrequired conids !!!
							// do not assemble it since:
							// - query can oversteped the size limit
							if (processing_.contains(id)) {
								final InputStream data = rm.getBinaryStream(p);
								List<RiskMeasureITF[]> list = null;
								
								if (data != null)
									list = metricReader_.getRiskMeasuresFromStream(data);

								// An id whose part has no data or no measures maps to null; an id
								// missing from the reply has no entry at all.
								result.put(id, (list != null && list.size() > 0) ? list.get(0) : null);
							}
						}
						
						t = System.currentTimeMillis();
						parseTime = t - startTime;
						conidNo = result.size();
					} else {
						// ERROR
						errorMsg_ = "Unknown content type: " + boundary;
					}
				}
			} catch (UnknownHostException e) {
				// UnknownHostException is an IOException; both paths return null so that download
				// schedules a retry.
				errorMsg_ = e.getMessage();
				result = null;
			} catch (IOException e) {
				errorMsg_ = e.getMessage();
				result = null;
			}
			
			// Logged on every call, including failures and each header retry.
			Directory.getInstance().getIaAdapter().logMessage("Risk Metrics: " + conidNo
					+ " conids; retry: " + trying
					+ "; downloaded: " + downloadTime + " ms / " + downloadSize + " bytes"
					+ "; Parsed: " + parseTime + " ms");
			
			return result;
	}
	
	/* (non-Javadoc)
     * @see zenlavan.RiskTransporterITF#getErrorMessage()
     */
	public String getErrorMessage() { return errorMsg_; }
	
	/**
	 * Timer task holding the ids of one failed batch. When it fires it queues them again, unless
	 * requests or cancels have emptied it first.
	 */
	private class DownloadMetricsLater extends TimerTask
	{
		// guarded by this
		private HashSet<ContractID> failedIds = new HashSet<ContractID>();

		public DownloadMetricsLater(final ContractID[] conids) {
			for (int i = 0, m = conids.length; i < m; i++)
				this.failedIds.add(conids[i]);
		}
		
		/**
		 * Locks the task so that pruning and firing never interleave. An empty argument changes
		 * nothing; once no ids remain, the task deregisters and cancels so it never fires.
		 */
		public void notRequired(final ContractID[] conids) {
			synchronized (this) {
				if (conids.length == 0)
					return;
				
				for (int i = 0, m = conids.length; i < m; i++) 
					failedIds.remove(conids[i]);
				
				if (failedIds.size() == 0) { // notify the retryTasks of remove
					RiskTransporter.this.retryTasks_.remove(this);
					this.cancel();
				}
			}
		}
		
		@Override
		public void run() {
			 synchronized (this) {
				 if (this.failedIds.size() > 0) {
					 Object[] ids = this.failedIds.toArray();
					 ContractID[] conids = new ContractID[ids.length];
					 
					 for (int i = 0, m = ids.length; i < m; i++) {
						if (ids[i] instanceof ContractID) {
							conids[i] = (ContractID)ids[i];
						} else {
							Directory.getInstance().getIaAdapter().logMessage("WARN: " + ids[i] + " is not ContractId");
						}
					 }
					 
					 ids = null;
					 
					 RiskTransporter.this.retryTasks_.remove(this);
					 RiskTransporter.this.downloadRiskMetrics(conids);
				 } else {
					 // notify the retryTasks of remove
					 RiskTransporter.this.retryTasks_.remove(this);
				 }
			 }
		}
	}
	
	/**
	 * Thrown when interruptQuery_ stops the response read; download then requeues the remaining
	 * ids.
	 */
	private static class UserInterruptedException extends Exception {
		public UserInterruptedException() {
			super("Cancelled Query");
		}
	}
	
	/**
	 * Thrown on HTTP 401; download then requeues the batch and calls resetAuthentication.
	 */
	private static class UnauthorizedException extends Exception {
		public UnauthorizedException() {
			super("Unauthorized connection...");
		}
	}
}

/*
 * Picks which Joram server should host new producers or consumers of a cluster queue, and adds
 * servers when none has room. A private FScript engine, built in the constructor, walks the
 * component architecture to find sibling cluster-queue and server components. Their ids seed two
 * in-memory tables: per-server Stats and per-queue-per-server Stats. getLocation refreshes these
 * tables, ranks the servers by how balanced producers and consumers would be, and picks one
 * through a chain of fallbacks. It then adds the requested weights to both tables, and
 * remove/update later subtract or move them. FScript global variables and both tables are shared,
 * so queries and weight changes run while holding the lock object.
 */
package org.ow2.jasmine.jade.control.joram.analyser;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.objectweb.fractal.adl.Factory;
import org.objectweb.fractal.adl.FactoryFactory;
import org.objectweb.fractal.api.Component;
import org.objectweb.fractal.api.NoSuchInterfaceException;
import org.objectweb.fractal.api.control.BindingController;
import org.objectweb.fractal.api.control.ContentController;
import org.objectweb.fractal.api.control.IllegalBindingException;
import org.objectweb.fractal.api.control.IllegalLifeCycleException;
import org.objectweb.fractal.api.control.LifeCycleController;
import org.objectweb.fractal.fscript.FScript;
import org.objectweb.fractal.fscript.FScriptEngine;
import org.objectweb.fractal.fscript.FScriptException;
import org.objectweb.fractal.fscript.ScriptLoader;
import org.objectweb.fractal.fscript.model.Node;
import org.objectweb.fractal.fscript.model.fractal.ComponentNode;
import org.objectweb.fractal.fscript.model.fractal.NodeFactory;
import org.objectweb.fractal.rmi.registry.NamingService;
import org.objectweb.fractal.rmi.registry.Registry;
import org.objectweb.fractal.util.Fractal;
import org.objectweb.jasmine.jade.osgi.JadeProperties;
import org.objectweb.jasmine.jade.service.allocator.Allocator;
import org.objectweb.jasmine.jade.util.Logger;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.tcp.TopicTcpConnectionFactory;
import org.ow2.jasmine.jade.control.joram.api.JoramManagerJMX;
import org.ow2.jasmine.jade.control.joram.sensor.JMXProbe;
import org.ow2.jasmine.jade.control.joram.util.JoramManagerProxy;
import org.ow2.jasmine.jade.control.joram.util.MonitoredClusterQueues;
import org.ow2.jasmine.jade.control.joram.util.Stats;
import org.ow2.jasmine.jade.control.joram.util.UnknownClusterQueueException;
import org.ow2.jasmine.jade.fractal.api.control.GenericAttributeController;
import org.ow2.jasmine.jade.fractal.api.control.NoSuchAttributeException;
import org.ow2.jasmine.jade.fractal.util.FractalUtil;
import org.ow2.jasmine.jade.resources.joram.JoramOptimizationManager;

public class JoramOptimizationManagerImpl implements JoramOptimizationManager,JoramManagerJMX, LifeCycleController, BindingController, GenericAttributeController{
	/**
	 * Capacity given to each newly discovered or newly allocated server, used as the limit in the
	 * producer checks of findOptimalLocation.
	 */
	private static int DEFAULT_MAX_PROD_WEIGHT = 500;
	private static int DEFAULT_MAX_CONS_WEIGHT = 500;
	/**
	 * Base of the Joram admin port: a server with sid 3 is reached on 16020 + 3 = 16023.
	 */
	private static final int PORT_NUMBER_START=16020;
	/**
	 * FScript queries match server components by this name prefix.
	 */
	private final String SERVER_PREFIX="JoramServer_";
	/**
	 * Cluster-queue components are the siblings whose names start with this prefix.
	 */
	private final String CLUSTER_QUEUE_PREFIX="ClusterQueue_";
	
	//Sinchronization object
	private Object lock = new Object();
	
	// life cycle FcState
	private boolean started = false;

	// Controllers 
	final static String[]  attList = { "policyFlexibilityPercentage", "activatedJMXProbe", "messageCountThreshold"};

	//Controller default value
	private float policyFlexibilityPercentage = 0.5f;
	/**
	 * Read by the JMX filter in serversSort and by WeightedServer.compareTo; settable as an
	 * attribute.
	 */
	private int messageCountThreshold = 450;

	// Client Interface
	private Component 		myself;
	/**
	 * Shared by every query below; it is used through global variables such as "self", which is
	 * one reason queries hold the lock.
	 */
	private FScriptEngine 	engine;
	/**
	 * Wraps Fractal components as FScript nodes so they can be bound to engine variables.
	 */
	private NodeFactory 	nf;
	/**
	 * Loads the script file in the constructor; the loaded definitions become callable through
	 * engine.invoke.
	 */
	private ScriptLoader 	sl;

	/**
	 * Any failure while building the engine is only printed, so construction still completes but
	 * engine, nf or sl may stay unset.
	 */
	public JoramOptimizationManagerImpl(){
		super();
		monitoredServers=new HashMap<String,Stats>();
		monitoredCQs=new MonitoredClusterQueues();
		// Set before the read on the next lines, so the FScriptJade definition is the one
		// instantiated.
		System.setProperty("fscript.engine", "org.objectweb.fractal.fscript.FScriptJade");
		// TODO Move all this stuff to a GlobalInitializer class (singleton) if any...
		try {
			Factory fact = FactoryFactory.getFactory("org.objectweb.fractal.adl.FractalBackend");
			String engineDef = System.getProperty("fscript.engine", "org.objectweb.fractal.fscript.FScript");
			Component fscript = (Component)fact.newComponent(engineDef, Collections.emptyMap());
			Fractal.getLifeCycleController(fscript).startFc();
			FScript.loadStandardLibrary(fscript);
			engine = FScript.getFScriptEngine(fscript);
			nf = FScript.getNodeFactory(fscript);
			sl = FScript.getScriptLoader(fscript);

			// The script engine gets the Jade RMI naming service as the global "*rmiregistry*",
			// with host and port taken from the Jade properties.
			JadeProperties jadeProps = JadeProperties.getInstance();
			NamingService ns = Registry.getRegistry( jadeProps.getJadeRegistryHost(), Integer.parseInt(jadeProps.getJadeRegistryPort()));
			engine.setGlobalVariable("*rmiregistry*", ns);
			// Relative path, resolved against the process working directory; the reader is closed
			// by try-with-resources.
			try (FileReader reader = new FileReader("./fscript/joramFelix.fscript")) {
				sl.load(reader);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the shared static array itself, so callers see all three attribute names, including
	 * the read-only "activatedJMXProbe".
	 */
	public String[] listFcAtt() {
		return attList;
	}	
	
	// Controller's interface:
	
	public String getAttribute(String name) throws NoSuchAttributeException {
		
		// Values are returned as their Java string forms, e.g. the default flexibility reads back
		// as "0.5".
		if( name.equals( "policyFlexibilityPercentage" ) ){
			return Float.toString(policyFlexibilityPercentage);
		}
		else if (name.equals("activatedJMXProbe") ){
			return Boolean.toString(activatedJMXProbe);
		}
		else if (name.equals("messageCountThreshold") ){
			return Integer.toString(messageCountThreshold);
		}

		throw new NoSuchAttributeException( name );
	}

	/**
	 * Unparsable numbers leave the previous value in place and print a warning instead of
	 * throwing.
	 */
	public void setAttribute(String name, String value) throws NoSuchAttributeException {
		
		if( name.equals( "policyFlexibilityPercentage" ) ){

			try {
				// Any float is accepted; findOptimalLocation uses 1 + this value as a multiplier,
				// so 0.5 allows 150% of a server's maximum weight.
				policyFlexibilityPercentage = Float.parseFloat( value );
			} catch (NumberFormatException nfe){
				nfe.printStackTrace();
				System.out.println("Warning! The policyFlexibilityPercentage value was not modified.");
			}
		}
		else if (name.equals("activatedJMXProbe") ){
			// ignored here: the value is changed through enableJMXProbe/disableJMXProbe
		}
		else if (name.equals("messageCountThreshold") ){
			try {
				messageCountThreshold = Integer.parseInt( value );
			} catch (NumberFormatException nfe){
				nfe.printStackTrace();
				System.out.println("Warning! The messageCountThreshold value was not modified.");
			}
		}
		else {
			throw new NoSuchAttributeException( name );
		}
	}

	// Client's interface:
	public String[] listFc() {
		// Built from a HashSet, so the order of the two names is not fixed.
		Set<String> keys = new HashSet<String>();
		keys.add("component");
		keys.add("allocator");

		return keys.toArray(new String[keys.size()]);

	}
	
	public Object lookupFc( final String itfName ) throws NoSuchInterfaceException {
		if (itfName.equals("component")) {
			return myself;
		}
		if (itfName.equals("allocator")) {
			return allocator;
		}
		throw new NoSuchInterfaceException(itfName);

	}
	
	/**
	 * "component" must be bound before startFc, which asks it for the JoramOptimizationManager
	 * interface.
	 */
	public void bindFc( final String itfName, final Object itfValue ) throws NoSuchInterfaceException, IllegalBindingException, IllegalLifeCycleException {

		if (itfName.equals("component")) {
			myself = (Component)itfValue;
		}
		else if (itfName.equals("allocator")) {
			allocator = (Allocator) itfValue;
		}

		else{
			throw new NoSuchInterfaceException(itfName);
		}
	}
	
	/**
	 * Unbinding only clears the reference; the lifecycle state is not checked.
	 */
	public void unbindFc( final String itfName ) throws NoSuchInterfaceException, IllegalBindingException, IllegalLifeCycleException {
		
		if (itfName.equals("component")) {
			myself = null;
		}
		else if (itfName.equals("allocator")) {
			allocator = null;
		
		}
		else{
			throw new NoSuchInterfaceException(itfName);
		}
	}

	
	// lifeCycleController's interface:

	public String getFcState() {
		if (started)
			return STARTED;
		else
			return STOPPED;
	}

	/**
	 * Starting twice without a stop is rejected.
	 */
	public void startFc() throws IllegalLifeCycleException {
		if (started) throw new IllegalLifeCycleException("Component [JoramOptimizationManager] already started");
		started = true;
		try {
			// Hands this component's own server interface to the static proxy; a failure here is
			// printed and startup continues.
			JoramManagerProxy.init((JoramOptimizationManager) myself.getFcInterface("JoramOptimizationManager"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.println(true,"[JoramOptimizationManager] started");
		// The query runs twice: once here to detect failure (null), then again for the loop.
		if (getAllClusterQueuesComps()==null) return;
		for (Component cq : getAllClusterQueuesComps()) {
			try {
				updateCQStats(cq);
			} catch (UnknownClusterQueueException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the proxy is released here; an enabled JMX probe keeps running until disableJMXProbe.
	 */
	public void stopFc() throws IllegalLifeCycleException {
		if (! started) throw new IllegalLifeCycleException("Component [JoramOptimizationManager] already stopped");
		started = false;
		JoramManagerProxy.destroy();
		Logger.println(true,"[JoramOptimizationManager] stopped");
	}

	// JoramOptimizationManager's interface:

	public String getLocation (String cQName, int prodWeight, int consWeight) throws Exception {
		// An unknown name raises UnknownClusterQueueException. Stats are refreshed before choosing
		// so that newly added servers and queues are considered.
		Component cq=getServerOrClusterQueueCompFromName(cQName);
		updateCQStats(cq);
		return findOptimalLocation(cQName, prodWeight, consWeight);
	}

	/**
	 * The lock is re-entrant, which lets update call this while already holding it.
	 */
	public void remove(String cQName, String serverName, int prodWeight, int consWeight) throws Exception {
		
			synchronized(lock){
				try{
				System.out.println("remove - prodWeight = "+prodWeight + " consWeight = "+consWeight);
				//Aggiornamento delle statistiche
				Stats queueStats = monitoredCQs.getQueueStats(cQName, serverName);	
				// Subtracts the weights from the queue's entry on that server, then from the
				// server-wide totals. Any failure, such as a missing entry, is reported as
				// UnknownClusterQueueException.
				queueStats.setProdWeight(queueStats.getProdWeight()-prodWeight);
				queueStats.setConsWeight(queueStats.getConsWeight()-consWeight);

				Stats serverStats=monitoredServers.get(serverName);
				serverStats.setProdWeight(serverStats.getProdWeight()-prodWeight);
				serverStats.setConsWeight(serverStats.getConsWeight()-consWeight);
				}catch (Exception e){
					// The original exception is dropped, so its cause is not visible to callers.
					throw new UnknownClusterQueueException();
				}

				System.out.println(monitoredCQs);
		}
	}

	/**
	 * Moves an already placed weight from server1 to server2 on the same cluster queue.
	 */
	public void update(String cQName, String server1, String server2, int prodWeight, int consWeight) throws Exception {
		synchronized(lock){
				// The weights are taken off server1 first, then added to server2 in both tables
				// below; this call has no exception wrapping of its own.
				remove(cQName, server1, prodWeight, consWeight);

				Stats queueStats = monitoredCQs.getQueueStats(cQName, server2);	
				queueStats.setProdWeight(queueStats.getProdWeight()+prodWeight);
				queueStats.setConsWeight(queueStats.getConsWeight()+consWeight);

				Stats serverStats=monitoredServers.get(server2);
				serverStats.setProdWeight(serverStats.getProdWeight()+prodWeight);
				serverStats.setConsWeight(serverStats.getConsWeight()+consWeight);

				System.out.println(monitoredCQs);
			}

	}

	//
	// JMXProbe implementations 
	//
	
	private boolean activatedJMXProbe = false;
	/**
	 * Non-null exactly while polling is active; allocateNewServer registers new servers with it.
	 */
	private JMXProbe probe = null;
	/**
	 * Kept from enableJMXProbe so that servers allocated later are probed on the same port.
	 */
	private int jMXPort = 0;
	
	//Tengo l'ultimo stato registrato dei server con i seguenti dati: ID,ProdWeight,ConsWeight,Max Prod Weight, Max Cons Weight
	private HashMap<String,Stats> monitoredServers=null;
	
	//Dati aggiornati dai messaggi di update per ogni ClusterQueue
	private MonitoredClusterQueues monitoredCQs=null;
	
	//Allocatore
	private Allocator allocator = null;

	/**
	 * If a probe already exists, only the flag that enables JMX filtering in serversSort is
	 * switched. The probe is created only when none exists, so a new port or interval is ignored
	 * while one runs.
	 */
	public synchronized void enableJMXProbe(int port, int pollingInterval, boolean policyJMX) {
		if (probe!=null && activatedJMXProbe!=policyJMX)
			activatedJMXProbe=policyJMX;
		else if (probe==null) {
			jMXPort=port;
			activatedJMXProbe=policyJMX;
			probe = new JMXProbe(pollingInterval);
			// Only cluster queues already seen by updateCQStats are probed, so calling getLocation
			// or startFc first fills this list.
			String[] listCQ=monitoredCQs.listCQ();
			
			for (int i=0; i<listCQ.length;i++) {
				Component compCQ= null;
				try {
					// On failure compCQ stays null, and the content-controller call below then
					// fails for this queue; that error is printed and the loop moves on.
					compCQ=getServerOrClusterQueueCompFromName(listCQ[i]);
				}
				catch (UnknownClusterQueueException e) {
					e.printStackTrace();
				}
				try {
					ContentController cc = Fractal.getContentController(compCQ);
					Component[] subComp= cc.getFcSubComponents();
					for (int j=0; j<subComp.length;j++) {
						try {
							// Each member queue of the cluster lives inside a server component,
							// whose "sid" and "host" attributes address the probe.
							Component server=getParentServerCompFromComp(subComp[j]);
							String qName=Fractal.getNameController(subComp[j]).getFcName();
							String sid=FractalUtil.getGenericAttributeController(server).getAttribute("sid");
							String serverHostName=FractalUtil.getGenericAttributeController(server).getAttribute("host");

							// The probe receives the same Stats object held in monitoredCQs, for
							// that queue and server.
							probe.addServer(sid, serverHostName, jMXPort, qName, monitoredCQs.getQueueStats(listCQ[i], sid));
						}
						catch (Exception e) {
							  e.printStackTrace(); 
						}
					}

				}
			
				catch (Exception e) {
					e.printStackTrace(); 
				}

			}
			// Starts polling only after all known servers are registered.
			probe.start();
		}
	}
	
	/**
	 * Safe to call when no probe exists; the flag is cleared either way.
	 */
	public synchronized void disableJMXProbe() {
		if (probe!=null)
			probe.stopJMXProbe();
		activatedJMXProbe = false;
		probe = null;
	}
	
	public synchronized void setJMXPollingInterval(int interval) {
		if (probe!=null)
			probe.setPollingInterval(interval);
		}
	
	//
	// Other internal methods
	//

	private String printServers(){
		// Builds a text dump of every monitored server and its Stats.
		String result="\tMonitored Servers";
		
		Iterator<String> it=monitoredServers.keySet().iterator();
		while (it.hasNext()){
			String serverName=it.next();
			result=result+"\nServer "+serverName+"\n"+monitoredServers.get(serverName);
		}
		return result;
	}
	
	/**
	 * Returns this cluster queue's servers, best first, scored by the producer/consumer balance
	 * each would have if it took the request.
	 */
	private WeightedServer[] serversSort(String cQName, int prodWeight, int consWeight){
		Iterator<String> serverList=monitoredCQs.listServers(cQName);
		ArrayList<BalanceProdConsServer> workList = new ArrayList<BalanceProdConsServer>();
		WeightedServer[] result = null;
	
		synchronized (lock) {

				while (serverList.hasNext()){
					String serverId=serverList.next();
					Stats queueStats = monitoredCQs.getQueueStats(cQName, serverId);		
					// Net balance after placing the request. For example, a request of prod 10,
					// cons 0 on a queue with prod 5, cons 20 gives 10 + 5 - 0 - 20 = -5.
					int balanceAfter = (prodWeight + queueStats.getProdWeight() - consWeight - queueStats.getConsWeight());
					// prodWeight - consWeight tells the comparator whether this is a net producer
					// (positive) or a net consumer (negative) request.
					workList.add(new BalanceProdConsServer(serverId, balanceAfter, (prodWeight-consWeight)));
				}
			
				// Order comes from BalanceProdConsServer.compareTo: zero balance first, then
				// balances nearest zero on the side the request favours.
				Collections.sort(workList);
			
				result= new WeightedServer[workList.size()];
				
				for (int i=0;i<workList.size();i++){
					String serverName=workList.get(i).getServerName();
					// The msgCount slot of WeightedServer receives the queue Stats'
					// getMaxProdWeight value; the JMX filtering below compares it with
					// messageCountThreshold.
					result[i]=new WeightedServer(serverName, monitoredCQs.getQueueStats(cQName, serverName).getMaxProdWeight(),workList.get(i).getBalanceAfter());
			}
		}
		
		if (activatedJMXProbe) {
			ArrayList<WeightedServer> jmxServerList = new ArrayList<WeightedServer>();
			
			// For producer requests, servers below messageCountThreshold are kept; if none
			// qualify, the full balance-sorted list is kept.
			if (prodWeight>0) {
				for (int i=0;i<result.length;i++) {
					if (result[i].getMsgCount() < messageCountThreshold) {
						jmxServerList.add(result[i]);
					}
				}
				// The filter keeps the balance order of the survivors.
				if (jmxServerList.size()>0) {
					result=jmxServerList.toArray(new WeightedServer[0]);
				}
			}
			
			else {
				for (int i=0;i<result.length;i++) {
					jmxServerList.add(result[i]);
				}
				// For requests without producers, WeightedServer.compareTo moves servers at or
				// over the threshold to the front, the fullest first. Collections.sort is stable,
				// so servers below the threshold keep their balance order.
				Collections.sort(jmxServerList);
				result=jmxServerList.toArray(new WeightedServer[0]);
			}
		}
		
		return result;
	}
	
	/**
	 * Requires at least one server for the queue, since serverList[0] is read unconditionally. The
	 * server it returns has the weights already added to its stats.
	 */
	private String findOptimalLocation(String cQName, int prodWeight, int consWeight) {
		WeightedServer[] serverList=serversSort(cQName,prodWeight,consWeight);
		Stats serverStats;
		String result=null;
	
		synchronized(lock) {

			// Fallback chain: (1) the best-ranked server, if its balance stays on the right side
			// of zero (for prod 10 on a balance of -5, it is taken at once); (2) a loaded server
			// within its maximum weights; (3) any server within its maximum weights; (4) a newly
			// allocated server; (5) a server within maximum times (1 + flexibility), e.g. 500 *
			// 1.5 = 750; (6) the first server.
			float policyFactor= 1 + policyFlexibilityPercentage;
			
			
			//Prendo il primo server con saldo migliore e che migliori la situazione)
			if ((serverList[0].getBalanceAfter() <=0 && prodWeight>0) || 
					(serverList[0].getBalanceAfter() >=0 && consWeight>0))
						result=serverList[0].getServerName();

			//Scelgo il primo server che ha in carico piu' entità di prod/cons, rischiando di eccedere Whishes, purche' riesca a soddisdare
			//la richiesta nelle Weight impostate
			for (int i=0; i< serverList.length && result==null; i++){
				// Capacity is checked on the server-wide totals, not the per-queue ones. Idle
				// servers, with both weights zero, are skipped so that load is concentrated on
				// servers already in use.
				serverStats=monitoredServers.get(serverList[i].getServerName());
				if ((((prodWeight>0 && ((serverStats.getProdWeight()+prodWeight) <= serverStats.getMaxProdWeight())) || 
					(consWeight>0 && ((serverStats.getConsWeight()+consWeight) <= serverStats.getMaxConsWeight()))) &&
					(serverStats.getProdWeight()>0 || serverStats.getConsWeight()>0))){
							result=serverList[i].getServerName();
					} 
			}

			//Scelgo il primo server con saldo minore, che soddisdi la Weight impostata (compresi quelli che non hanno in carico niente)
			for (int i=0; i< serverList.length && result==null; i++){
				// Same check as the previous loop, but idle servers are accepted too.
				serverStats=monitoredServers.get(serverList[i].getServerName());
				if (((prodWeight>0 && ((serverStats.getProdWeight()+prodWeight) <= serverStats.getMaxProdWeight())) || 
						(consWeight>0 && ((serverStats.getConsWeight()+consWeight) <= serverStats.getMaxConsWeight()))))
					result=serverList[i].getServerName();
			}

			//Nessun server disponibile, allochiamone uno nuovo
			if (result==null) {
				// Runs still holding the lock, which covers its own engine calls and table
				// updates. A null result lets the overflow steps below try.
				result=allocateNewServer(cQName);
			}

			//Scelgo il primo server che ha in carico piu' entità di prod/cons, rischiando di eccedere Whishes e Weight
			for (int i=0; i< serverList.length && result==null; i++){
				// Accepts overshooting the maximum by the flexibility factor, checked in the same
				// sorted order.
				serverStats=monitoredServers.get(serverList[i].getServerName());
				if ((((prodWeight>0 && ((serverStats.getProdWeight()+prodWeight) <= (serverStats.getMaxProdWeight()*policyFactor))) || 
					(consWeight>0 && ((serverStats.getConsWeight()+consWeight) <= (serverStats.getMaxConsWeight() * policyFactor))))))
						result=serverList[i].getServerName();
			}


			//In caso non ci sia disponibilita', usiamo il primo server della lista
			if (result==null){
                                // Last resort, ignoring all limits.
                                result=serverList[0].getServerName();
                        }

			//Aggiornamento delle statistiche
			Stats updatedCQ = monitoredCQs.getQueueStats(cQName, result);	
			// The Stats lookups rely on the chosen server being registered in both tables, which
			// updateCQStats or allocateNewServer ensure.
			updatedCQ.setProdWeight(updatedCQ.getProdWeight()+prodWeight);
			updatedCQ.setConsWeight(updatedCQ.getConsWeight()+consWeight);

			Stats updatedServer=monitoredServers.get(result);
			updatedServer.setProdWeight(updatedServer.getProdWeight()+prodWeight);
			updatedServer.setConsWeight(updatedServer.getConsWeight()+consWeight);
		}

		// Printed after the lock is released.
		System.out.println(monitoredCQs);
		System.out.println("Returned location: "+result);

		return result;
	}


	/**
	 * Returns null when the FScript query fails, and an empty array when there are no matching
	 * siblings.
	 */
	private Component[] getAllClusterQueuesComps() {
		synchronized(lock){
		try {
			// The engine variable is set and used while holding the lock, so concurrent queries
			// cannot overwrite "self" in between.
			engine.setGlobalVariable("self", nf.createComponentNode(myself));
			// Selects components that share a parent with this manager and whose name starts with
			// "ClusterQueue_".
			Set<Node> nodes = (Set<Node>) engine.execute("$self/sibling::*[starts-with(name(.), '"+CLUSTER_QUEUE_PREFIX+"')]");
			Component[] res = new Component[nodes.size()];
			int i = 0;
			for (Node node : nodes) {
				ComponentNode cnode = (ComponentNode) node;
				res[i] = cnode.getComponent();
				i++;
			}

			return res;
		} catch (FScriptException e1) {e1.printStackTrace(); return null;}
		}
	}

	/**
	 * A queue component can sit in more than one composite; only a parent named with the server
	 * prefix is returned, the first one if several match.
	 */
	private Component getParentServerCompFromComp(Component subcomp) throws UnknownClusterQueueException {
		synchronized(lock){
		try {
			engine.setGlobalVariable("self", nf.createComponentNode(subcomp));
			Set<Node> nodes = (Set<Node>) engine.execute("$self/parent::*[starts-with(name(.), '"+SERVER_PREFIX+"')]");
			// Having no server parent is reported as an unknown cluster queue; an FScript failure
			// instead yields null.
			if (nodes.isEmpty()) throw new UnknownClusterQueueException();
			ComponentNode cnode = (ComponentNode) nodes.iterator().next();
			return cnode.getComponent();
		} catch (FScriptException e1) {e1.printStackTrace(); return null;}
		}
	}

	/**
	 * Looks up any sibling with exactly this name, so both server and cluster-queue names resolve
	 * here.
	 */
	private Component getServerOrClusterQueueCompFromName(String name) throws UnknownClusterQueueException {
		synchronized(lock){
		try {
			engine.setGlobalVariable("name",name);
			engine.setGlobalVariable("self", nf.createComponentNode(myself));
			// FScript variable "$name" carries the requested name into the path step.
			Set<Node> nodes = (Set<Node>) engine.execute("$self/sibling::$name");
			if (nodes.isEmpty()) throw new UnknownClusterQueueException();
			ComponentNode cnode = (ComponentNode) nodes.iterator().next();
			return cnode.getComponent();
		} catch (FScriptException e1) {e1.printStackTrace(); return null;}
		}
	}

	/**
	 * Updates both tables, without ever removing entries: first every sibling server, then this
	 * cluster queue's membership.
	 */
	private void updateCQStats(Component clusterQueue) throws UnknownClusterQueueException {
		synchronized(lock){
		try {

			engine.setGlobalVariable("self", nf.createComponentNode(myself));
			// Every sibling server is registered, not only those hosting this queue, so
			// monitoredServers covers the whole architecture.
			Set<Node> nodes = (Set<Node>) engine.execute("$self/sibling::*[starts-with(name(.), '"+SERVER_PREFIX+"')]");

			for (Node node : nodes) {
				ComponentNode cnode = (ComponentNode) node;
				Component server = cnode.getComponent();
				String sid = FractalUtil.getGenericAttributeController(server).getAttribute("sid");
				// Entries already present keep their weights; only unseen sids get zero load and
				// the default maximum weights.
				if (!(monitoredServers.containsKey(sid))){
					monitoredServers.put(sid, new Stats(0,0,DEFAULT_MAX_PROD_WEIGHT, DEFAULT_MAX_CONS_WEIGHT));
					// The returned text is not used.
					printServers();
				}
			}	
		}
		catch (Exception e) {
			e.printStackTrace(); 
		}

		}
		
		// Stays empty if the name cannot be read, and the queue is then recorded under "".
		String cqName ="";
		try {
			cqName = Fractal.getNameController(clusterQueue).getFcName();
		} catch (NoSuchInterfaceException e1) {
			e1.printStackTrace();
		}
		try {
		// Subcomponents of the cluster queue are its member queues, each hosted by a server.
		Component[] queueList = Fractal.getContentController(clusterQueue).getFcSubComponents();
		synchronized (lock){
		
			// Registration is idempotent: existing queues and server links are left untouched.
			if (!(monitoredCQs.containsCQ(cqName)))
				monitoredCQs.addClusterQueue(cqName);
		
			for (int i=0;i<queueList.length;i++){
				try{
					engine.setGlobalVariable("queue", nf.createComponentNode(queueList[i]));
					// Same parent-server query as getParentServerCompFromComp, done inline; a
					// queue with no server parent is skipped silently.
					Set<Node> nodes = (Set<Node>) engine.execute("$queue/parent::*[starts-with(name(.), '"+SERVER_PREFIX+"')]");
		
					if (!nodes.isEmpty()){
						ComponentNode cnode = (ComponentNode) nodes.iterator().next();
						Component server = cnode.getComponent();
						String sid = FractalUtil.getGenericAttributeController(server).getAttribute("sid");
						if (!monitoredCQs.containsServer(cqName, sid))
							monitoredCQs.addServer(cqName, sid);
					}
			
				}
				catch (Exception e) {
					   e.printStackTrace(); 
				}
			}
		}

		}
		catch (Exception e){e.printStackTrace();}
	}

	/**
	 * Returns null when the allocator has no free host, no server exists to copy settings from, or
	 * the admin query or a script call fails.
	 */
	private String allocateNewServer(String cQName) {
		//Allocate new Server
		String[] freeHostNames = allocator.getFreeComponentName();

		// No free host means no new server.
		if (freeHostNames.length<=0)
			return null;

		//Create new server based on the current server configuration
		Component server=null;
		try {

			engine.setGlobalVariable("self", nf.createComponentNode(myself));
			// The first sibling server serves as a template for domain, persistence, admin
			// credentials and the admin endpoint.
			Set<Node> nodes = (Set<Node>) engine.execute("$self/sibling::*[starts-with(name(.), '"+SERVER_PREFIX+"')]");

			if (!nodes.isEmpty()){
				ComponentNode cnode = (ComponentNode) nodes.iterator().next();
				server = cnode.getComponent();

			}

		}
		catch (Exception e) {
			  e.printStackTrace(); 
		}

		if (server==null)
			return null;

		//Set up parameter for the new Server to be created
		String domainName="";
		Integer serverId=-1;
		String persistence="";

		try{
			String serverHost=FractalUtil.getGenericAttributeController(server).getAttribute("host");
			// Only the part before the first "_" is kept as the host to connect to.
			if (serverHost.contains("_"))
				serverHost=serverHost.split("_")[0];


			domainName=FractalUtil.getGenericAttributeController(server).getAttribute("domain");
			// Admin port derived from the template's sid, e.g. sid 2 gives 16022.
			int serverPort= PORT_NUMBER_START + Integer.parseInt(FractalUtil.getGenericAttributeController(server).getAttribute("sid"));
			String serverAdminName=FractalUtil.getGenericAttributeController(server).getAttribute("userAdmin");
			String serverAdminPass=FractalUtil.getGenericAttributeController(server).getAttribute("passAdmin");
			persistence=FractalUtil.getGenericAttributeController(server).getAttribute("persistence");

			Integer Id;

			// Reach existing servers and find an avaliable ID for the new server
			AdminModule.connect(TopicTcpConnectionFactory.create(serverHost, serverPort), serverAdminName, serverAdminPass);

			// Server ids come from the live Joram domain, so ids unknown to monitoredServers are
			// also counted.
			List <Integer> serversIDs=AdminModule.getServersIds();
			AdminModule.disconnect();
		
			// The new id is one above the highest existing id. If the admin query fails, no server
			// is allocated.
			for(Iterator <Integer> it=serversIDs.iterator(); it.hasNext();){
				// serverId starts at -1 and ends as the highest id; the increment below makes the
				// new id one higher, e.g. ids 0, 1, 2 give 3, and an empty list gives 0.
				Id=it.next();
				if (serverId<Id){
					serverId=Id;
				}
			}
		}
		catch (Exception e){e.printStackTrace(); return null;}

		serverId++;
		//Add the new server to fractal composite
		String hostName=freeHostNames[0];
		// Strips the suffix after the last "_" of the free host name; a name with no "_" makes
		// substring throw here.
		hostName=hostName.substring(0, hostName.lastIndexOf('_'));

		try {
			// Order matters: the server must exist before its connection factory, user and queue
			// are added, and the queue and factory before they join the cluster.
			engine.invoke("addServer", new Object[] {hostName,domainName,serverId.toString(),persistence});
			engine.invoke("addConnectionFactory", new String[] {serverId.toString(),"cf"+serverId.toString(),"true"});
			engine.invoke("addUser", new String[] {serverId.toString(),"user","user"});
			engine.invoke("addQueue", new String[] {serverId.toString(),"queue"+serverId.toString(),"","all","all","yes"});
			engine.invoke("addQueueToCluster", new String[] {cQName,serverId.toString(),"queue"+serverId.toString()});
			engine.invoke("addConnectionFactoryToCluster", new String[] {"ccf"+cQName,serverId.toString(),"cf"+serverId.toString()});

		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			return null;
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		

		// Registers the new server with zero load so that findOptimalLocation can add the
		// request's weights to it.
		if (!(monitoredServers.containsKey(serverId.toString()))){
                	monitoredServers.put(serverId.toString(), new Stats(0,0,DEFAULT_MAX_PROD_WEIGHT, DEFAULT_MAX_CONS_WEIGHT));
        	}
			
		if (!(monitoredCQs.containsServer(cQName, serverId.toString())))
			monitoredCQs.addServer(cQName, serverId.toString());
		
		// Only probed if monitoring is active; a failure is printed and the new id is still
		// returned.
		try {
			if (probe!=null)
				probe.addServer(serverId.toString(), hostName, jMXPort, "queue"+serverId.toString(), monitoredCQs.getQueueStats(cQName, serverId.toString()));
		}
		catch (Exception e) {
			  e.printStackTrace(); 
		}
		
		return serverId.toString();
	}




	/**
	 * Candidate server in serversSort, carrying the balance from the ranking plus a count compared
	 * against messageCountThreshold.
	 */
	private class WeightedServer implements Comparable{
	
	private String serverName;
	private int msgCount;
	private int balanceAfter;



	public WeightedServer(String serverName, int msgCount, int balanceAfter){
                this.serverName=serverName;
		this.msgCount=msgCount;
		this.balanceAfter=balanceAfter;
        }

	/**
	 * Puts servers at or above messageCountThreshold first, higher counts first. With a threshold
	 * of 450, counts 500 and 600 compare as 600 - 500 > 0, so 600 comes first; 500 against 100
	 * returns -1.
	 */
	public int compareTo(Object obj) throws ClassCastException {
		if (!(obj instanceof WeightedServer)) throw new ClassCastException();
		WeightedServer comparedObject = (WeightedServer) obj;

		if (getMsgCount() >= messageCountThreshold) {
			if (comparedObject.getMsgCount() < messageCountThreshold)
				return -1;
			else 
				return comparedObject.getMsgCount()-getMsgCount();
		}
		else { // getMsgCount() < messageCountThreshold
			// Two servers below the threshold are equal, so the stable sort keeps their earlier
			// order.
			if (comparedObject.getMsgCount() < messageCountThreshold)
				return 0;
			else 
				return 1;
		}
	}

	public String getServerName() {return serverName;}
	public String toString() {return "server name: " + serverName + ", msgCount: " + msgCount;}
	public void setServerName(String serverName) {this.serverName = serverName;}

	public int getMsgCount() {return msgCount;}
	public void setMsgCount(int msgCount) {this.msgCount = msgCount;}

	public int getBalanceAfter() {return balanceAfter;}
}



	/**
	 * Sort key for serversSort: the balance after placement plus the sign of the request
	 * (prodConsFlag).
	 */
	private class BalanceProdConsServer implements Comparable{
		
		private String serverName=null;
		private int balanceAfter=0;
		private int prodConsFlag=0;

		/**
		 * Only the sign of prodConsFlag matters to compareTo, and a value of 0 makes mixed-sign
		 * pairs compare as equal.
		 */
		public BalanceProdConsServer(String serverName,int balanceAfter, int prodConsFlag){
			this.serverName=serverName;
			this.balanceAfter=balanceAfter;
			this.prodConsFlag=prodConsFlag;
		}

		/**
		 * Orders by how close the balance stays to zero; ties across signs are broken by the
		 * request direction.
		 */
		public int compareTo(Object obj) throws ClassCastException {
			if (!(obj instanceof BalanceProdConsServer)) throw new ClassCastException();
			BalanceProdConsServer comparedObject = (BalanceProdConsServer) obj;

			// A zero balance is a perfect fit and goes first; this returns -1 even when both
			// balances are zero.
			if (balanceAfter==0)
				return -1;
			if (comparedObject.balanceAfter==0)
				return 1;

			// Two negatives sort nearest to zero first: -5 against -10 gives -10 - (-5) = -5, so
			// -5 comes first. Against a positive, a net producer request (flag > 0) puts the
			// negative first.
			if (balanceAfter<0) {
				if (comparedObject.balanceAfter<0)
					return comparedObject.balanceAfter-balanceAfter; 
				else 
					return -prodConsFlag;
			} else {//balanceAfter>0
				// Two positives sort ascending; against a negative, a net consumer request (flag <
				// 0) puts the positive first.
				if (comparedObject.balanceAfter>0)
					return balanceAfter - comparedObject.balanceAfter;
				else 
					return prodConsFlag;
			}
		}

		public int getBalanceAfter() {	return balanceAfter;}
		public void setBalanceAfter(int balanceAfter) {this.balanceAfter = balanceAfter;}

		public int getProdConsFlag() {return prodConsFlag;}
		public void setProdConsFlag(int prodConsFlag) {this.prodConsFlag = prodConsFlag;}

		public String getServerName() {return serverName;}
		public void setServerName(String serverName) {this.serverName = serverName;}
	}

}

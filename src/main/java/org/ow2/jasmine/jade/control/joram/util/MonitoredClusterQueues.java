/*
 * Maps each cluster queue name to its servers by sid, each server with its own Stats.
 * LinkedHashMap keeps insertion order, so listCQ, listServers and toString follow the order of the
 * add calls.
 */
package org.ow2.jasmine.jade.control.joram.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For each cluster queue name, the Stats of its queue on each server, by server sid.
 */
public class MonitoredClusterQueues {
	private final Map<String, Map<String, Stats>> clusterQueues = new LinkedHashMap<String, Map<String, Stats>>();

	public String[] listCQ() {
		return clusterQueues.keySet().toArray(new String[0]);
	}

	public Iterator<String> listServers(String cQName) {
		// Unlike getQueueStats, an unknown cluster queue throws NullPointerException here, so
		// callers check containsCQ first.
		return clusterQueues.get(cQName).keySet().iterator();
	}

	/** Returns null when the cluster queue or the server is unknown. */
	public Stats getQueueStats(String cQName, String sid) {
		Map<String, Stats> servers = clusterQueues.get(cQName);
		return servers == null ? null : servers.get(sid);
	}

	public boolean containsCQ(String cQName) {
		return clusterQueues.containsKey(cQName);
	}

	public void addClusterQueue(String cQName) {
		// Adding a name that already exists replaces its map, which drops the Stats of its
		// servers.
		clusterQueues.put(cQName, new LinkedHashMap<String, Stats>());
	}

	public boolean containsServer(String cQName, String sid) {
		return containsCQ(cQName) && clusterQueues.get(cQName).containsKey(sid);
	}

	public void addServer(String cQName, String sid) {
		// The cluster queue must have been added first. Adding the same sid again resets its Stats
		// to all zeros.
		clusterQueues.get(cQName).put(sid, new Stats(0, 0, 0, 0));
	}

	public String toString() {
		StringBuilder result = new StringBuilder("\tMonitored Cluster Queues");
		for (Map.Entry<String, Map<String, Stats>> cq : clusterQueues.entrySet()) {
			result.append("\nCluster queue ").append(cq.getKey());
			for (Map.Entry<String, Stats> server : cq.getValue().entrySet())
				result.append("\n server ").append(server.getKey()).append(server.getValue());
		}
		return result.toString();
	}
}

package org.ow2.jasmine.jade.control.joram.util;

/**
 * The booked producer and consumer weights of a server or of a queue, and their maxima. The max
 * producer weight of a queue holds its pending message count read by the JMX probe.
 */
public class Stats {
	private volatile int prodWeight;
	private volatile int consWeight;
	private volatile int maxProdWeight;
	private volatile int maxConsWeight;

	public Stats(int prodWeight, int consWeight, int maxProdWeight, int maxConsWeight) {
		this.prodWeight = prodWeight;
		this.consWeight = consWeight;
		this.maxProdWeight = maxProdWeight;
		this.maxConsWeight = maxConsWeight;
	}

	public int getProdWeight() {return prodWeight;}
	public void setProdWeight(int prodWeight) {this.prodWeight = prodWeight;}

	public int getConsWeight() {return consWeight;}
	public void setConsWeight(int consWeight) {this.consWeight = consWeight;}

	public int getMaxProdWeight() {return maxProdWeight;}
	public void setMaxProdWeight(int maxProdWeight) {this.maxProdWeight = maxProdWeight;}

	public int getMaxConsWeight() {return maxConsWeight;}

	public String toString() {
		return "\tprodWeight: " + prodWeight + ", consWeight: " + consWeight
			+ ", maxProdWeight: " + maxProdWeight + ", maxConsWeight: " + maxConsWeight;
	}
}

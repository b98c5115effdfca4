/*
 * Keeps one named metric's values grouped into time slots and turns finished slots into output
 * lines. The add methods fold a value into its slot's accumulator through forSlot, which creates
 * the slot the first time it is used. applyBefore then emits each slot older than a cutoff, in
 * ascending slot order, through GraphiteMetricsLog.getLogLine, and drops it. In the code shown,
 * GraphiteMetricsLog makes every call while holding its BUFFERS lock.
 */
package eu.prideno.metrics.graphite;

import eu.prideno.common.files.StringList;
import eu.prideno.common.logging.Log;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Buffers data within 1-minute granulation, so that all data which is older then 1 minute can be flushed
 */
class GraphiteMetricsBuffer {
	
	String name;

	public GraphiteMetricsBuffer(String name) {
		this.name = name;
	}
	
	/**
	 * value is the running total or maximum, count is how many values were added, and result is
	 * the number that gets sent.
	 */
	class ValueForTimeSlot {
		
		long slot = 0;
		long result = 0;
		long value = 0;
		long count = 0;
		
	}
	
	/**
	 * Keyed by slot start, so values() goes through the slots oldest first and the output lines
	 * come out in time order.
	 */
	TreeMap<Long, ValueForTimeSlot> slots = new TreeMap<>();

	void addAverage(long value, long slot) {
		
		ValueForTimeSlot vfts = forSlot(slot);
		
		vfts.value += value;
		vfts.count += 1;
		// Integer division truncates: adding 3 and then 4 gives value 7, count 2 and result 3.
		vfts.result = vfts.value / vfts.count;

		if (GraphiteMetricsLog.debug) {
			Log.debug(Log.BLUE + "Buffered AVG metrics \"" + name + "\" time: " + slot + " added: " + value + " result: " + vfts.result + Log.RESET);
		}

	}

	void addSum(long value, long slot) {

		ValueForTimeSlot vfts = forSlot(slot);

		vfts.value += value;
		vfts.count += 1;
		vfts.result = vfts.value;

		if (GraphiteMetricsLog.debug) {
			Log.debug(Log.BLUE + "Buffered SUM metrics \"" + name + "\" time: " + slot + " added: " + value + " result: " + vfts.result + Log.RESET);
		}

	}

	void addMax(long value, long slot) {

		ValueForTimeSlot vfts = forSlot(slot);

		if (value > vfts.value) {
			vfts.value = value;
		}

		vfts.count += 1;
		vfts.result = vfts.value;

		if (GraphiteMetricsLog.debug) {
			Log.debug(Log.BLUE + "Buffered MAX metrics \"" + name + "\" time: " + slot + " added: " + value + " result: " + vfts.result + Log.RESET);
		}

	}

	private ValueForTimeSlot forSlot(long slot) {

		ValueForTimeSlot vfts = slots.get(slot);
		if (vfts == null) {
			vfts = new ValueForTimeSlot();
			vfts.slot = slot;
			slots.put(slot, vfts);
		}

		return vfts;

	}

	void applyBefore(StringList slToSend, long beforeSlot) {

		// Emitted slots are collected and removed after the loop, because removing from the map
		// while iterating values() would throw ConcurrentModificationException.
		ArrayList<Long> al = new ArrayList<>();

		for (ValueForTimeSlot vfts: slots.values()) {
			
			// The cutoff is exclusive, so the slot starting at beforeSlot, which is the current
			// minute, stays open and keeps collecting values.
			if (vfts.slot >= beforeSlot) continue;

			al.add(vfts.slot);
			
			slToSend.add(GraphiteMetricsLog.getLogLine(name, vfts.result, vfts.slot));

			if (GraphiteMetricsLog.debug) {
				Log.debug(Log.MAGENTA + "Applied SUM metrics \"" + name + "\" time: " + vfts.slot + " result: " + vfts.result + Log.RESET);
			}

		}
		
		for (Long slotToRemove: al) {
			slots.remove(slotToRemove);
		}
	}
	
}
